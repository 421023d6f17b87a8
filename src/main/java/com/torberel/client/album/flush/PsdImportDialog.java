/*
 * Lets the user pick one PSD, TIFF or JPEG file and import it into the composite held by the given
 * album model. The constructor first makes sure a composite is open, then shows a modal dialog
 * whose Locate, Import and Cancel buttons all go through actionPerformed. Locate checks the file's
 * extension and existence and keeps it in selectedFile. Import disables the dialog, shows a
 * progress dialog and runs the import on a new thread, which hands closing and re-enabling of the
 * dialogs back to the event thread. On success or an out-of-memory error both dialogs close; on
 * any other exception the error is shown and the dialog is re-enabled for another try.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.ui.FileChooser;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.PsdImporter;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

/**
 Dialog that imports PSD, TIFF or JPEG files into the open composite.

 @see PsdImporter
 */

public class PsdImportDialog implements ActionListener {
    public static final String HIGH_RES_PREFIX = "HR_";
    public static final String LOW_RES_PREFIX = "LR_"; //for low res

    /**
     * The model whose getComposite returns the open composite; it is passed to whichever importer
     * runs.
     */
    private AlbumModel composite = null;
    private Window owner = null;
    private javax.swing.JDialog dialog = null;
    private File selectedFile = null;
    private ImageMain imageMain = null;
    /**
     * Shows the chosen file's name and is cleared whenever a choice is rejected.
     */
    private JLabel fileNameLabel = new JLabel("", JLabel.CENTER);

    /**
     @param composite Composite the file is imported into.
     @param owner Owner window, used to place the dialog.
     @param imageMain Main application window.
     */
    public PsdImportDialog(AlbumModel composite, Window owner, ImageMain imageMain) {
        this.composite = composite;
        this.owner = owner;
        this.imageMain = imageMain;

        // When no composite can be opened, the dialog is never shown. Because the dialog is modal,
        // showDialog blocks, and the constructor returns only after the dialog is disposed.
        if (!ensureComposite())
            return;

        showDialog();
    }

    /**
     Returns true if a composite is open, trying to open one first.
     Else returns false.
     */
    private boolean ensureComposite() {
        // If no composite is open, the model is asked to load one with both arguments null, and
        // the result is checked again.
        if (composite.getComposite() != null)
            return true;
        else
            composite.loadComposite(null, null);

        if (composite.getComposite() != null)
            return true;
        else
            return false;

    }

    private void showDialog() {
        // The owner must be a Frame or a Dialog; any other kind of Window fails the cast.
        if (owner instanceof java.awt.Frame)
            dialog = new javax.swing.JDialog((Frame) owner, "Import Template Files", true);
        else
            dialog = new javax.swing.JDialog((Dialog) owner, "Import Template Files", true);

        double border = 10;
        // The columns are margins around two 120-pixel columns and a filling column. The rows hold
        // the title at 1, the description at 3, the file row at 5, a filling space at 6 and the
        // buttons at 7.
        double[][] size = {{border, 120, border, 120, TableLayout.FILL, border}, //x axis
            {
                    border, 40, border, 50, 40, 28, TableLayout.FILL, 28,
                    border
            }
        }; //y axis

        Container containerPanel = dialog.getContentPane();
        containerPanel.setLayout(new TableLayout(size));

        // The cell "1,1,4,1" spans columns 1 to 4 of row 1, and the description below spans the
        // same columns in row 3.
        containerPanel.add(new JLabel("<html><font size=5><b>Import Photoshop PSD & Background Files"), "1,1,4,1");

        containerPanel.add(new JLabel(new StringBuffer("<html>This will allow you to import PSD, TIFF, or JPEG files into your ")
                .append("template. For PSD files, please rasterize your layers with effects to have them ")
                .append("displayed correctly.").toString()), "1,3,4,3");

        //browse buttons
        containerPanel.add(new JLabel("<html>Locate image file: "), "1,5");

        JButton locate = new JButton("Locate...");
        locate.addActionListener(this);
        // The action commands set on the three buttons are the strings that actionPerformed
        // compares.
        locate.setActionCommand("locate");

        containerPanel.add(locate, "3,5");
        containerPanel.add(fileNameLabel, "4,5");

        JPanel optionPanel = null;

        //create option panel at bottom
        double[][] optionTableSize = {{.5, 120, 20, 100, .5}, {TableLayout.FILL}};
        // In TableLayout the two 0.5 columns split the leftover width equally, which centers the
        // 120-pixel Cancel button and the 100-pixel Import button with a 20-pixel gap between
        // them.
        optionPanel = new JPanel(new TableLayout(optionTableSize));

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cancel.setActionCommand("cancel");
        optionPanel.add(cancel, "1,0");

        JButton importButton = new JButton("Import");
        importButton.addActionListener(this);
        importButton.setActionCommand("ok");
        optionPanel.add(importButton, "3,0");

        containerPanel.add(optionPanel, "1,7,4,7");

        dialog.setSize(450, 270);

        //place dialog in centre position
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     Lets user select the file to import. Checks
     for image type, as well.
     */
    public void chooseFile() {
        FileChooser fileChooser = new FileChooser(new File(AppSettings.getImportDirectory()));
        fileChooser.setApproveText("Choose");
        fileChooser.setTitle("Locate Image File");
        fileChooser.setSelectionMode(JFileChooser.FILES_ONLY);

        // Any result other than approval, including closing the chooser, leaves the earlier
        // selection as it was.
        int returnValue = fileChooser.showChooser(owner);

        if (returnValue != JFileChooser.APPROVE_OPTION)
            return; //cancel button hit

        File file = fileChooser.getSelectedFile();

        // The extension check comes first. Both failures clear selectedFile and the label, so a
        // rejected choice can never be imported.
        if (!(new PsdImportDialog.MyFilter()).accept(file)) {
            DialogUtils.showMessage(dialog, new StringBuffer("Please select psd, jpeg, ")
                    .append("jpg, tif, or tiff files only.")
                    .toString(),
                    "Image files only",
                    JOptionPane.WARNING_MESSAGE);
            selectedFile = null;
            fileNameLabel.setText("");

            return;
        }

        if (!file.exists()) {
            DialogUtils.showMessage(dialog, new StringBuffer("<html>We could not locate the file you specified, <p>")
                    .append("please try locating the file again.").toString(),
                    "Locate again",
                    JOptionPane.WARNING_MESSAGE);
            fileNameLabel.setText("");
            selectedFile = null;

            return;
        }

        fileNameLabel.setText(file.getName());
        selectedFile = file;
    }

    /**
     Imports the selected file.
     */
    private void readFile(final JDialog progressDialog) throws Exception, OutOfMemoryError {
        // Runs on the import thread, so the title change is handed to the event thread.
        DialogUtils.runOnEventThread(new Runnable() {
            public void run() {
                progressDialog.setTitle("Reading Image file");
            }
        });

        //save directory for future import use
        AppSettings.setImportDirectory(selectedFile.getParent());
        // The folder set just above is saved before importing, so the next chooser opens there
        // even if the import fails.
        AppSettings.save();

        // The test is on the upper-cased full path ending in PSD, so "scan.psd" goes to
        // PsdImporter. Every other file the filter accepted, TIFF or JPEG, is loaded and then
        // placed by the background importer.
        if (selectedFile.getAbsolutePath().toUpperCase().endsWith("PSD")) {
            PsdImporter importer = new PsdImporter(selectedFile, composite);
            importer.importFile();
        } else {
            //do new TIFF or JPG import
            BackgroundImporter backgroundImporter = new BackgroundImporter(selectedFile,
                    composite);
            backgroundImporter.loadImage();
            backgroundImporter.placeImage();
        }

        System.gc();
        System.gc();
        System.gc();

        //repaint the composite
        composite.getComposite().repaint();
    }

    /**
     * The Mac text differs from the one shown elsewhere.
     */
    private void showFileTooBig() {
        String messpage = new StringBuffer(
                "<html>This PSD file is too big for the amount of memory allocated <p>to ")
            .append(ImageMain.programName).append(" (this program). If you wish to allocate <p>")
            .append("more memory to Digital Studio please see Preferences on the <p>")
            .append("under Setup on the main menu, and then select System <p>")
            .append("Options.").toString();

        if (AppSettings.isMac)
            messpage = new StringBuffer(
                    "<html>This PSD file is too big for the amount of memory allocated <p>to ")
                .append(ImageMain.programName).append(" (this program). If you wish to allocate <p>")
                .append("more memory to Digital Studio, and know how to edit a program's <p>")
                .append("Info.plist file please do so. For assistance on this topic <p>")
                .append("please contact our customer support (contact information <p>")
                .append("available at http://www.brightfield-imaging.example).").toString();

        // The album model is used as the parent component of the message.
        DialogUtils.showMessage(composite, messpage, "File Too Big!",
            JOptionPane.ERROR_MESSAGE);
    }

    private void startImport() {
        // No file has been chosen yet, or the last choice was rejected.
        if (selectedFile == null) {
            DialogUtils.showMessage(dialog, new StringBuffer("Please press the ")
                    .append("Locate... button to select a PSD file.")
                    .toString(),
                    "Select File",
                    JOptionPane.WARNING_MESSAGE);

            return;
        }

        // Checked again at import time, since the file may have been moved or deleted after it was
        // chosen.
        if (!selectedFile.exists()) {
            DialogUtils.showMessage(dialog, new StringBuffer(
                    "<html>We could not locate the file you specified, <p>")
                    .append("please try locating the file again.").toString(),
                    "Locate again",
                    JOptionPane.WARNING_MESSAGE);

            return;
        }

        //set to progress cursor
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        //disable contents
        DialogUtils.setEnabledAll(dialog.getContentPane(),
            false);

        // The dialog's contents were just disabled so that no second import can start while this
        // one runs; they are re-enabled only on the exception path.
        final javax.swing.JDialog progressDialog = new com.torberel.ui.ProgressDialog(dialog, "Opening PSD file",
                "Importing " + selectedFile.getName() + "...", null, false);
        progressDialog.setTitle("Opening PSD file");
        progressDialog.setLocation(DialogUtils.getCenteredLocation(progressDialog, dialog));
        progressDialog.setVisible(true);

        progressDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // The import runs on its own thread so the event thread stays free; startImport returns at
        // once.
        new Thread(new Runnable() {
            public void run() {
                try {
                    readFile(progressDialog);
                } catch (final Exception e) {
                    // The dialogs are changed on the event thread.
                    DialogUtils.runOnEventThread(new Runnable() {
                        public void run() {
                            progressDialog.dispose();

                            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            StringBuffer messPage = new StringBuffer();
                            messPage.append(
                                "<html>There was an error importing your PSD file. Please make sure <p>")
                                .append(
                                "the file you are importing has a background layer. If you <p>")
                                .append(
                                "continue to have problems, try to save the PSD file as an earlier <p>")
                                .append("version of a Photoshop file (e.g. V 6.0 or below).<p><p>")
                                .append(
                                "If you continue to have problems, please notify Brightfield Imaging of the <p>")
                                .append("following error:<p><p>").append(e.toString());

                            DialogUtils.showMessage(dialog,
                                messPage.toString(), "Error Importing PSD",
                                JOptionPane.ERROR_MESSAGE);
                            e.printStackTrace();

                            //re-enable contents
                            DialogUtils.setEnabledAll(dialog.getContentPane(),
                                true);
                        }
                    });

                    // Returning skips the closing block below, so the import dialog stays open for
                    // another try.
                    return;
                } catch (OutOfMemoryError e) {
                    // The out-of-memory message is shown, then the code falls through, so both
                    // dialogs close as they would on success.
                    showFileTooBig();
                    e.printStackTrace();
                    System.out.println(new StringBuffer(" OUT OF DSLP MEMORY ").append(e)
                                                                               .toString());
                    System.gc();
                    System.gc();
                    System.gc();
                }

                // Reached after success or an out-of-memory error; disposing the modal dialog ends
                // the wait in the constructor.
                DialogUtils.runOnEventThread(new Runnable() {
                    public void run() {
                        dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                        progressDialog.dispose();
                        dialog.dispose();
                    }
                });
            }
        }).start();
    }

    private void closeDialog() {
        dialog.dispose();
    }

    public void actionPerformed(ActionEvent evt) {
        String s = evt.getActionCommand();

        // Commands are those set on the three buttons in showDialog; any other value is ignored.
        if (s == null)
            return;

        if (s.equals("cancel"))
            closeDialog();
        else if (s.equals("ok"))
            startImport();
        else if (s.equals("locate"))
            chooseFile();
    }

    //image filters
    //**********************************************************************************
    private class MyFilter {
        /**
         * Decides by the text after the last dot, ignoring case: "photo.TIFF" passes,
         * "archive.psd.zip" fails on ".zip", and "README" fails because it has no dot.
         */
        public boolean accept(File file) {
            if (file == null)
                return false;

            String name = file.getName();

            //names without an extension are not image files
            if (name.lastIndexOf(".") < 0)
                return false;

            if (name.substring(name.lastIndexOf(".")).equalsIgnoreCase(".psd"))
                return true;
            else if (name.substring(name.lastIndexOf(".")).equalsIgnoreCase(".tif"))
                return true;
            else if (name.substring(name.lastIndexOf(".")).equalsIgnoreCase(".tiff"))
                return true;
            else if (name.substring(name.lastIndexOf(".")).equalsIgnoreCase(".jpg"))
                return true;
            else if (name.substring(name.lastIndexOf(".")).equalsIgnoreCase(".jpeg"))
                return true;

            return false;
        }
    }
}
