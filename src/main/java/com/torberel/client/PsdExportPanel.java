/*
 * Shows the project's saved composites as a grid of checkable thumbnails and exports the checked
 * ones to PSD files. refresh rebuilds the button row and the grid on the event thread. selectedIds
 * and knownIds keep each composite's checked state across rebuilds, and a newly seen composite
 * starts checked. The export button starts a background thread that picks an output folder and
 * warns before overwriting. For each checked composite it then opens the template in the editor,
 * makes sure the source images can be found, and runs a PsdWriter to completion before moving on.
 * The progress dialog's close listener sets cancelRequested, which the loop reads before each
 * composite.
 */
package com.torberel.client;

import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.Background;
import com.torberel.client.album.flush.CompositeTemplates;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.network.NetworkChecker;
import com.torberel.ui.FileChooser;
import com.torberel.ui.FlowPanel;
import com.torberel.utils.AppPaths;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Dialogs;
import com.torberel.utils.ImageItem;
import com.torberel.utils.PsdWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

public class PsdExportPanel extends JPanel implements ComponentListener {
   private ImageProject project = null;
   private ImageMain imageMain;

   public JToolBar toolBar = null;

   /**
    * Static, so the flag that refresh sets is shared by every instance of the panel.
    */
   protected static boolean exporting = false;

   /**
    * IDs of the composites currently checked; the export loop writes only images whose id is in
    * this list.
    */
   ArrayList selectedIds = null;

   /**
    * IDs of every composite seen so far; an id found in neither list is new and is checked by
    * default.
    */
   ArrayList knownIds = null;

   /**
    * Set to this panel in the constructor, and used by the inner classes and runnables to reach
    * the panel's state.
    */
   public PsdExportPanel content = null;

   /**
    * Volatile because the export thread reads it while ExportCloseListener sets it on the event
    * thread.
    */
   volatile boolean cancelRequested = false;

   public PsdExportPanel(ImageMain imageMain) {

      super();
      this.content = this;
      this.selectedIds = new ArrayList();
      this.knownIds = new ArrayList();
      double border = 10;
      // Ten-pixel margins; row 1 (175 px) holds the button panel, and row 3 fills the rest with
      // the thumbnail grid.
      double[][] size = { { border, TableLayout.FILL, border }, { 0, 175, 5, TableLayout.FILL, border } };

      this.imageMain = imageMain;

      this.setLayout(new TableLayout(size));

      // Listens to its own resizes so that componentResized can rebuild the grid for the new
      // width.
      this.addComponentListener(this);
   }

   public void refresh() {

      // Keeps the last known project when the main window reports none; if there never was one,
      // nothing is built.
      if (imageMain.getProject() != null) {

         this.project = imageMain.getProject();
      }

      if (project != null) {

         ArrayList views = project.getCompositeGroup().getImages();

         // add toolbar
         this.toolBar = new JToolBar();

         toolBar.setFloatable(false);
         toolBar.add(Box.createHorizontalGlue());

         // Old children are removed as the new button panel and thumbnails are added, later on the
         // event thread, one refresh at a time, so that refreshes close together leave one set.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {

               content.removeAll();

               content.add(buildButtonPanel(), "1,1");

               addComposites(views, "1,3");

               content.validate();

               content.repaint();
            }
         });

         // The panel is shown and the flag is set at once, before the queued runnable rebuilds the
         // children.
         this.setVisible(true);
         this.exporting = true;
      }
   }

   private JPanel buildButtonPanel() {

      double bw = .5;

      // In TableLayout, values below 1 are fractions of the free space. The
      // export button therefore sits centred in column 2, with half the spare width on each side.
      double[][] sizes3 = { { 10, bw, TableLayout.PREFERRED, bw, 10 }, { 10, bw, TableLayout.PREFERRED, .4, TableLayout.PREFERRED, 10 } };

      JPanel buttonPanel = new JPanel(new TableLayout(sizes3));

      JButton exportButton = new JButton("Export Selected Composites to PSD");

      exportButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {

            // Export proceeds only when registration is already known or the registration check
            // passes.
            if (RegistrationManager2.isRegistered() || RegistrationManager2.checkRegistration(imageMain)) {

               // Two guards run before exporting, first for no saved composites at all and then
               // for none checked; each shows a warning and stops.
               if (imageMain.getProject().getCompositeGroup().getImages().size() == 0) {
                  DialogUtils.showMessage(content,
                        "<html>You do not have any saved composites to export. Please go to Composites <p>"
                              + "on the main menu, and select New Composite, or create a new composite from <p>"
                              + "an existing template. <p><p>", "No Composites to Export", JOptionPane.WARNING_MESSAGE);
                  return;
               }

               if (selectedIds.size() == 0) {
                  DialogUtils.showMessage(content,
                        "<html>You have not selected any saved composites to export. Please select at <p>"
                              + "least one composite below before continuing.", "No Composites Selected",
                        JOptionPane.WARNING_MESSAGE);
                  return;
               }

               exportPsd();
            }
         }
      });

      buttonPanel.add(exportButton, "2,2");

      // Two fixed columns of 100 and 120 px with a 10 px gap, for the Select All and Select None
      // buttons.
      double[][] sizes = { { 100, 10, 120 }, { TableLayout.PREFERRED } };

      JPanel bSizer = new JPanel(new TableLayout(sizes));

      JButton selectAllButton = new JButton("Select All");

      selectAllButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {

            selectAll();
         }
      });

      bSizer.add(selectAllButton, "0,0");

      JButton unSelectButton = new JButton("Select None");

      unSelectButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {

            selectNone();
         }
      });

      bSizer.add(unSelectButton, "2,0");

      buttonPanel.add(bSizer, "1,4");

      return buttonPanel;
   }

   private void selectAll() {

      // Adds each known id not yet selected, so no id appears twice; refresh then redraws every
      // tile as checked.
      Iterator i = knownIds.iterator();
      while (i.hasNext()) {

         String id = (String) i.next();

         if (selectedIds.contains(id) == false) {
            selectedIds.add(id);
         }
      }

      this.refresh();
   }

   private void selectNone() {

      // knownIds is kept, so after refresh no composite counts as new and every tile comes back
      // unchecked.
      selectedIds.clear();

      this.refresh();

   }

   private void addComposites(ArrayList views, String position) {

      FlowPanel contentPanel = new FlowPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));

      // The tile area's height is estimated by wrapping the summed tile widths into rows of the
      // panel width less 30. For a 630 px panel, 100 px thumbnails and 10 composites: width 600,
      // total 10 × 177 = 1770, rows ceil(2.95) = 3, height 3 × 152 = 456.
      int contentWidth = (int) this.getSize().getWidth() - 30;

      int height = (77 + AppSettings.getThumbnailSize()) * views.size();

      int rows = (int) Math.ceil((double) height / contentWidth);

      int contentHeight = rows * (52 + AppSettings.getThumbnailSize());

      Dimension smallSize = new Dimension(contentWidth, contentHeight);

      contentPanel.setPreferredSize(smallSize);

      contentPanel.setScrollIncrement(50);

      contentPanel.setBackground(Color.WHITE);

      int currentHeight = 10;

      Iterator j = views.iterator();
      while (j.hasNext()) {

         ImageItem image = (ImageItem) j.next();

         ImageSelectPanel panel = null;

         // A tile is checked if its id is already selected, and checked and recorded if it was
         // never seen before; a known but unselected composite shows unchecked.
         if (content.selectedIds.contains(image.getId())) {

            panel = new ImageSelectPanel(image, true);

         } else if (content.knownIds.contains(image.getId()) == false) {

            content.knownIds.add(image.getId());

            content.selectedIds.add(image.getId());

            panel = new ImageSelectPanel(image, true);

         } else {

            panel = new ImageSelectPanel(image, false);
         }

         contentPanel.add(panel);

         currentHeight += panel.getPreferredSize().height + 10;
      }

      JScrollPane contentKeeper = new JScrollPane(contentPanel);
      // Only vertical scrolling is offered; the preferred size set above decides how tall the
      // scrolled area is.
      contentKeeper.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      contentKeeper.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

      contentKeeper.setBackground(Color.WHITE);
      contentKeeper.getViewport().setBackground(Color.WHITE);

      content.add(contentKeeper, position);
   }

   /**
    * One tile shows a thumbnail in a square cell of thumbnail size plus 10, with a check box
    * beside it and the name below. Checking it, by the box or by clicking the tile, turns the
    * background blue and adds the id to selectedIds. Unchecking restores the default colour and
    * removes the id.
    */
   private class ImageSelectPanel extends JPanel implements MouseListener, ItemListener {

      private JCheckBox checkBox = new JCheckBox();

      private ImageItem image = null;

      private int size = AppSettings.getThumbnailSize() + 10;

      /**
       * Default panel colour, taken from a fresh JPanel, which restores the tile when it is
       * unchecked.
       */
      private final Color background = (new JPanel()).getBackground();

      public ImageSelectPanel(ImageItem image, boolean check) {

         this.image = image;

         // Columns are the thumbnail cell, a 5 px gap and 20 px for the check box; rows are the
         // thumbnail cell and a 22 px name strip spanning all columns.
         double[][] layout = { { size, 5, 20 }, { size, 22, } };

         this.setLayout(new TableLayout(layout));

         if (check) {

            checkBox.setSelected(true);
            this.setBackground(Color.blue);

         }

         this.add(checkBox, "2,0");

         this.setBorder(new LineBorder(Color.darkGray, 1, true));

         this.addMouseListener(this);

         checkBox.addItemListener(this);

         JPanel descriptionPanel = new JPanel();
         double[][] description = { { TableLayout.FILL }, { TableLayout.FILL } };
         descriptionPanel.setLayout(new TableLayout(description));
         descriptionPanel.add(new JLabel(image.getName(), JLabel.CENTER), "0,0");

         this.add(descriptionPanel, "0,1,2,1");
      }

      public boolean isChecked() {

         return checkBox.isSelected();
      }

      public void paint(Graphics g) {

         // The thumbnail is drawn after the normal painting, so it sits on top of the tile's
         // background.
         super.paint(g);

         // draw the thumbnail
         int leftSide = size / 2 - image.getThumbnail().getWidth() / 2;
         // Centres the thumbnail in the square cell: with size 110 and a 100 × 80 thumbnail, left
         // = 55 − 50 = 5 and top = 55 − 40 = 15.
         int topSide = size / 2 - image.getThumbnail().getHeight() / 2;

         g.drawImage(image.getThumbnail(), leftSide, topSide, null);

      }

      public ImageItem getImage() {

         return this.image;
      }

      public void mousePressed(MouseEvent e) {

      }

      public void mouseReleased(MouseEvent e) {

      }

      public void mouseEntered(MouseEvent e) {

      }

      public void mouseExited(MouseEvent e) {

      }

      public void mouseClicked(MouseEvent e) {

         // Toggling the box here also fires itemStateChanged, which repeats the same update; the
         // contains checks keep the id from being added twice.
         checkBox.setSelected(!checkBox.isSelected());

         if (checkBox.isSelected()) {

            setBackground(Color.blue);

            if (selectedIds.contains(getImage().getId()) == false) {

               content.selectedIds.add(getImage().getId());
            }

         } else {

            setBackground(background);

            content.selectedIds.remove(getImage().getId());
         }
      }

      public void itemStateChanged(ItemEvent e) {

         // Handles both clicks on the box itself and the toggles made in code by mouseClicked.
         if (checkBox.equals(e.getSource())) {

            if (checkBox.isSelected()) {

               setBackground(Color.blue);

               if (selectedIds.contains(getImage().getId()) == false) {

                  content.selectedIds.add(getImage().getId());
               }

            } else {

               setBackground(background);

               content.selectedIds.remove(getImage().getId());
            }
         }
      }
   }

   private void exportPsd() {

      // All the export steps run on this new thread, so the event thread stays free to show the
      // progress dialog and the cancel prompt.
      Thread thread = new Thread(new Runnable() {
         public void run() {

            try {

               FileChooser fileChooser = new FileChooser(AppSettings.getLastFolder());
               fileChooser.setApproveText("Save In Folder");
               fileChooser.setTitle("Choose a folder to save PSD");
               fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
               int result = fileChooser.showChooser(content);

               if (result != JFileChooser.APPROVE_OPTION) {

                  return;
               }

               File outputFolder = fileChooser.getSelectedFile();

               // If the chooser returns something that is not a directory, its parent folder is
               // used.
               if (outputFolder.isDirectory() == false)
                  outputFolder = outputFolder.getParentFile();

               AppSettings.setLastFolder(outputFolder);

               Album album = null;

               // The editor's open composite is marked saved and unmodified and held in album. If
               // no template is opened later, this is the composite closed at the end.
               if (imageMain.getCompositePanel().getEditor().getComposite() != null) {

                  imageMain.getCompositePanel().getEditor().getComposite().setSaved(true);

                  imageMain.getCompositePanel().getEditor().setModified(false);

                  album = imageMain.getCompositePanel().getEditor().getComposite();
               }

               boolean overwrite = false;

               // Maps each non-deleted composite image to the template.xml in its template folder.
               // The Images folder, entries without an image id and folders that are not template
               // folders are skipped.
               File[] files = imageMain.getCompositePanel().getEditor().getTemplatesDirectory().listFiles();

               Map templateMap = new HashMap();

               if (files != null) {
                  for (int i = 0; i < files.length; i++) {

                     File file = files[i];
                     if (file.getName().equals("Images") == false) {

                        String imageId = CompositeTemplates.getImageId(file);

                        if (imageId != null) {

                           ImageItem image = project.getImageById(imageId);

                           if (image != null && CompositeTemplates.isTemplateDirectory(file)) {

                              if (!(image.isDeleted())) {

                                 templateMap.put(image, new File(file, "template.xml"));

                                 String compositeName = image.getName();

                                 // The PSD name is the composite name up to its last .comp, so
                                 // Beach.comp becomes Beach.PSD in the output folder.
                                 compositeName = compositeName.substring(0, compositeName.lastIndexOf(".comp"));

                                 String psdName = compositeName + ".PSD";

                                 File psdFile = new File(outputFolder, psdName);

                                 // Only an existing PSD that belongs to a checked composite
                                 // triggers the overwrite prompt.
                                 if (psdFile.exists()) {

                                    if (selectedIds.contains(image.getId())) {

                                       overwrite = true;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               if (overwrite) {
                  String message = "<html>You are attempting to save one or more composites that already exist in the folder"
                        + "<p>that you have chosen. If you would like to overwrite these PSD files, click Continue."
                        + "<p>If you would like to cancel this operation, click Cancel." + "<p>";

                  Object[] options = { "Continue", "Cancel" };

                  // Options index 1 is Cancel and is the default. Closing the prompt returns -1,
                  // which cancels like Cancel.
                  int choice = JOptionPane.showOptionDialog(ImageMain.instance, message,
                        "Overwrite PSD File(s)?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
                        options[1]);

                  if (choice != 0) {
                     return;
                  }
               }

               Dialogs.ThreadDialog dialog = showProgressDialog();

               // Starts at 1 and rises only after a checked composite is processed, so it is the
               // 1-based position shown in the progress bar.
               int exportCount = 1;

               cancelRequested = false;

               boolean skippedComposites = false;

               Iterator i = project.getCompositeGroup().getImages().iterator();

               // Cancel is seen only here, between composites; a PsdWriter already running is
               // joined to its end.
               while (i.hasNext() && cancelRequested == false) {

                  ImageItem image = (ImageItem) i.next();

                  // This branch sets up the dialog. While unchecked composites come first,
                  // exportCount is still 1, so the branch runs again for each of them.
                  if (dialog != null && exportCount == 1) {

                     int exportSize = selectedIds.size();

                     String typeString = (exportSize == 1 ? " Composite" : " Composites");

                     dialog.setVisible(true);

                     dialog.setMaximum(exportSize);
                     dialog.setMessage("Exporting " + image.getName() + "...");
                     dialog.setTitle("Exporting " + exportSize + typeString);
                     dialog.setProgress(exportCount);

                  } else if (dialog != null) {

                     dialog.setProgress(exportCount);

                     dialog.setMessage("Exporting " + image.getName() + "...");
                  }

                  // Unchecked images are passed over without changing exportCount.
                  if (selectedIds.contains(image.getId())) {

                     File templateFile = (File) templateMap.get(image);

                     // The PsdWriter below is given the editor, so the composite just opened here
                     // is the one written.
                     imageMain.getCompositePanel().getEditor().openTemplate(templateFile);

                     album = imageMain.getCompositePanel().getEditor().getComposite();

                     // If an image cannot be found or fetched, the whole export stops: the dialog
                     // and the opened composite are closed, and no further composites are written.
                     if (ensureImagesAvailable(album) == false) {

                        dialog.dispose();

                        if (album != null) {

                           imageMain.getCompositePanel().getEditor().closeAlbum();
                           album = null;
                        }

                        return;
                     }

                     // Composites whose template reports isLabTemplate are not written; a note
                     // about them is shown after the loop.
                     if (imageMain.getCompositePanel().getEditor().getComposite().isLabTemplate()) {

                        skippedComposites = true;

                     } else {

                        String compositeName = image.getName();

                        compositeName = compositeName.substring(0, compositeName.lastIndexOf(".comp"));

                        String psdName = compositeName + ".PSD";

                        File psdFile = new File(outputFolder, psdName);

                        PsdWriter psdWriter = new PsdWriter(psdFile, imageMain.getCompositePanel().getEditor());

                        // The writer runs on its own low-priority thread, but join makes this loop
                        // wait for it, so PSD files are written one at a time.
                        psdWriter.setPriority(Thread.MIN_PRIORITY);
                        psdWriter.start();

                        try {
                           psdWriter.join();
                        } catch (InterruptedException e) {
                           // An interrupt while waiting shows an error for this composite, and the
                           // loop carries on to the next.
                           String title = "Error Saving as PSD";
                           String message = "<html>There was a problem saving this composite as a Photoshop <p>"
                                 + "(PSD) file. Please contact Acme Imaging with the following error: <p><p>"
                                 + e.toString();
                           DialogUtils.showMessage(content, message, title, JOptionPane.ERROR_MESSAGE);
                           System.gc();
                        }
                     }

                     exportCount++;

                  }
               }

               // run the garbage collector
               System.gc();
               System.gc();

               // Closes the composite left open in the editor: the last template opened, or the
               // one open before the export if none was opened.
               if (album != null) {

                  imageMain.getCompositePanel().getEditor().closeAlbum();
                  album = null;
               }

               if (skippedComposites) {

                  String message = "<html>Your PSD export was completed successfully.<br><br>"
                        + "PLEASE NOTE: One or more composites were skipped during <p>"
                        + "the export because they were based off of a lab's template.";

                  DialogUtils.showMessage(content, message, "Skipped Composties", JOptionPane.INFORMATION_MESSAGE);
               }

               // Reached only when the loop ends normally or after a cancel; a failed image check
               // has already disposed the dialog and returned.
               dialog.dispose();

            } catch (IOException e) {
               // An IOException from any step in the try is shown to the user with its text.
               String message = "<html>There was an error saving as PSD :<p><p>" + e.toString();
               DialogUtils.showMessage(content, message, "Error Saving as PSD", JOptionPane.ERROR_MESSAGE);
               e.printStackTrace();
            }
         }
      });

      thread.start();

   }

   /**
    * Makes every image placed on the album's non-background layers point at an existing file, and
    * returns false as soon as one cannot be resolved. A missing file is first looked for by name
    * in the last folder the user chose during this call. Failing that, it is downloaded when
    * running as a remote client; otherwise the user is asked to locate it. This runs on the export
    * thread, so the locate prompt runs on the event thread through invokeAndWait, which blocks
    * until it returns.
    */
   protected boolean ensureImagesAvailable(Album album) {

      int result = LocateImageText.CONTINUE_OPTION;
      boolean useRemote = AppSettings.isRemoteClient();
      File newFolder = null;

      ArrayList spreads = album.getLayers();
      Iterator i = spreads.iterator();
      while (i.hasNext()) {
         AbstractLayer spread = (AbstractLayer) i.next();
         if (spread instanceof Background == false) {
            Collection layers = spread.getItems();
            Iterator j = layers.iterator();
            while (j.hasNext()) {

               Layer layer = (Layer) j.next();
               ImageItem image = layer.getImageItem();

               if (image != null) {
                  File highres = image.getFile();

                  if (highres == null || highres.exists() == false) {
                     // A folder picked for an earlier missing image is tried first, so images
                     // moved together need locating only once.
                     if (newFolder != null && highres != null) {
                        highres = new File(newFolder, highres.getName());
                     }

                     if (highres != null && highres.exists()) {
                        image.setFile(highres);
                        image.updateOriginalInfo();
                     } else {

                        // A remote client downloads the file instead of prompting, and a failed
                        // download ends the check with false.
                        if (useRemote && highres != null) {
                           // fetch the file from the networked computer
                           File networkFile = fetchRemoteFile(image);

                           if (networkFile == null) {
                              return false;
                           }

                           image.setFile(networkFile);
                           continue;
                        }

                        // have to search for file..

                        if (result != LocateImageText.CANCEL_OPTION) {

                           LocateImageMessage message = new LocateImageMessage(
                                 (Frame) content.getRootPane().getParent(), highres, image, new LocateImageText(), false);

                           try {
                              // wait for it to disappear
                              SwingUtilities.invokeAndWait(message);
                           } catch (InterruptedException e) {

                           } catch (InvocationTargetException e) {

                           }

                           // The prompt's result, chosen folder and file are read only after
                           // invokeAndWait has returned.
                           result = message.getResult();

                           if (message.getDirectory() != null) {

                              newFolder = message.getDirectory();
                           }

                           highres = message.getSelectedFile();

                           // Continuing with an existing file accepts it; any other outcome shows
                           // the error below and ends the check.
                           if (result == LocateImageText.CONTINUE_OPTION && highres != null && highres.exists()) {

                              image.setFile(highres);
                              image.updateOriginalInfo();

                              continue;
                           }

                           // show message, return
                           DialogUtils.showMessage(content, "Because the image's High-Res Original file\n"
                                 + "could not be found, the save to PSD process\n"
                                 + "cannot Continue. If you would still like to\n"
                                 + "save this composite as a PSD, you will have to\n"
                                 + "locate the missing image.", "Can't locate image", JOptionPane.ERROR_MESSAGE);
                           return false;
                        }
                     }
                  }
               }
            }
         }
      }
      return true;

   }

   /**
    * Downloads the image's recorded file from the networked computer into Remote Images under the
    * data directory, keeping the file name, and returns the local copy. On failure it shows an
    * error and returns null.
    */
   private File fetchRemoteFile(ImageItem image) {

      File remoteLocation = new File(AppPaths.DATA_DIR + File.separator + "Remote Images", image.getFileName());

      boolean success = NetworkChecker.downloadFile(image.getFile(), remoteLocation);

      if (success == false) {

         String message = "<html>An error occurred while reading the image from the networked <p>"
               + "computer. Please make sure " + ImageMain.programName + " is running on the <p>"
               + "networked computer and try again.";
         DialogUtils.showMessage(imageMain, message, "Unable to Read File", JOptionPane.ERROR_MESSAGE);
         return null;
      }

      return remoteLocation;
   }

   private Dialogs.ThreadDialog showProgressDialog() {

      Dialogs.ThreadDialog progressDialog = null;

      progressDialog = new Dialogs.ThreadDialog(imageMain, 100, false);
      Rectangle bounds = imageMain.getBounds();
      // Places the dialog 340 px left of the main window's right edge and 30 px below its top; a
      // window at x 100 that is 1200 wide puts it at x 960.
      progressDialog.setLocation((int) (bounds.getWidth() - 340 + bounds.getX()), (int) (30 + bounds.getY()));

      SwingUtilities.invokeLater(progressDialog);
      // The close button does nothing by itself; ExportCloseListener handles it and asks before
      // setting cancelRequested.
      progressDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      progressDialog.setCancelable(true);
      progressDialog.addWindowListener(new ExportCloseListener(this, progressDialog));

      return progressDialog;
   }

   public void componentResized(ComponentEvent e) {
      // Rebuilds only when this panel is the selected tab, since the grid's size depends on the
      // current width.
      if (this.imageMain.getTabbedPane().getSelectedComponent() == this) {
         this.refresh();
      }
   }

   public void componentHidden(ComponentEvent e) {

   }

   public void componentMoved(ComponentEvent e) {

   }

   public void componentShown(ComponentEvent e) {

   }

   /**
    * Text for the prompt shown when the user tries to cancel locating a file. CONTINUE_OPTION and
    * CANCEL_OPTION match the indexes of getOptions. Both the default and closing the prompt mean
    * continue locating.
    */
   private class LocateImageText implements LocateImageMessage.CancelDialogText {

      public static final int CONTINUE_OPTION = 0;
      public static final int CANCEL_OPTION = 1;

      public String getTitle() {
         return "Cancel Renaming?";
      }

      public String getMessage() {
         return "Are you sure you want to cancel?\n" + "By cancelling, the High-Res Original image\n"
               + "file will not be located. As a result, the\n"
               + "process of saving this composite to a PSD\n" + "file will be cancelled.";
      }

      public String[] getOptions() {
         return new String[] { "Continue locating file", "Cancel" };
      }

      public int getDefaultOption() {
         return CONTINUE_OPTION;
      }

      public int getCancelOption() {
         return CONTINUE_OPTION;
      }

   }
}
