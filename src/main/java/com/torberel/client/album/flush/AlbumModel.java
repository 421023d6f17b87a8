package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.labtemplates.CompositeDialog;
import com.torberel.client.labtemplates.CompositeDocument;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The composite editor: the open composite of the current project, creating, opening and saving
 * composites, and the templates they are made from. AlbumCanvas shows and edits it.
 */
public class AlbumModel extends JPanel implements AlbumApp {

	/** Longest side of a template's thumbnail, in pixels. */
	private static final int THUMB_SIZE = 120;

	protected ImageMain main = null;
	protected AlbumWorkspace workspace = null;
	protected Album album = null;
	protected boolean modified = false;
	protected ArrayList compositeListeners = new ArrayList();
	protected Map settings = new HashMap();
	/** The template a composite being created is made from, while its dialog is open. */
	private Album pendingTemplate = null;

	public AlbumModel(AlbumWorkspace workspace, ImageMain main) {
		this.workspace = workspace;
		this.main = main;
		settings.put("DefaultDPI", Integer.valueOf(Album.IMAGE_DPI));
	}

	/** The open composite, or null. */
	public Album getComposite() {
		return album;
	}

	/** Makes album the open composite (null closes it). */
	public void setAlbum(Album album) {
		this.album = album;
		modified = false;
		refresh();
	}

	/** Repaints the editor. */
	public void refresh() {
		repaint();
	}

	/**
	 * Asks for a new composite (NewCompositeDialog), offering width and height (inches; null for
	 * the last ones used). The open composite may be saved first.
	 */
	public void loadComposite(String width, String height) {
		if (getSession() == null) {
			DialogUtils.showMessage(this, "Please open a project first.", "No Project", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!canClose())
			return;
		new NewCompositeDialog(this, getFrame(), getSession(), width, height);
	}

	/**
	 * Makes a composite from template: the name and size are asked (CompositeDialog for a lab
	 * product), then the template's layers and files go into the new composite.
	 */
	public void useTemplate(TemplateItem template, boolean labProduct) {
		if (getSession() == null || !canClose())
			return;
		try {
			pendingTemplate = new Album(this, getSession(), template.getTemplateFile());
			pendingTemplate.lid = template.getLid();
			String w = String.valueOf(pendingTemplate.getWidth());
			String h = String.valueOf(pendingTemplate.getHeight());
			if (labProduct)
				new CompositeDialog(this, getFrame(), getSession(), w, h);
			else
				new NewCompositeDialog(this, getFrame(), getSession(), w, h);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(this, "<html>The template could not be read:<p>" + e, "Template Error",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			pendingTemplate = null;
		}
	}

	/** Takes a new composite (made by the new-composite dialog): it opens and is saved. */
	public void addComposite(Album newAlbum) {
		if (pendingTemplate != null) {
			for (Iterator it = pendingTemplate.getLayers().iterator(); it.hasNext(); ) {
				AbstractLayer layer = (AbstractLayer) it.next();
				layer.page = newAlbum;
				newAlbum.layers.add(layer);
			}
			newAlbum.lid = pendingTemplate.lid;
			File[] files = pendingTemplate.getFolder().listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String n = files[i].getName();
				if (files[i].isFile() && !n.equals(Album.TEMPLATE_FILE) && !n.equals("thumb.jpg") && !n.equals("description.txt")) {
					try {
						FileUtils.copyFile(files[i], new File(newAlbum.getFolder(), n));
					} catch (IOException e) {
						System.err.println("Could not copy " + files[i] + ": " + e);
					}
				}
			}
		}
		setAlbum(newAlbum);
		saveComposite();
	}

	/** Saves the open composite in the project and tells the listeners. */
	public void saveComposite() {
		if (album == null)
			return;
		try {
			album.save();
			modified = false;
			fireCompositeUpdated(album);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(this, "<html>The composite could not be saved:<p>" + e, "Save Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves album (the page shown), when it is a composite of the project. */
	public void savePage(Album page) {
		if (page == album && page != null && page.getImageId() != null)
			saveComposite();
	}

	protected void fireCompositeUpdated(Album selected) {
		Object[] copy = compositeListeners.toArray();
		for (int i = 0; i < copy.length; i++)
			((CompositeUpdated) copy[i]).refresh(selected);
	}

	public void addCompositeListener(CompositeUpdated listener) {
		if (!compositeListeners.contains(listener))
			compositeListeners.add(listener);
	}

	/** Opens the saved composite whose template.xml this is; the open one may be saved first. */
	public void openTemplate(File templateFile) {
		if (templateFile == null || !canClose())
			return;
		try {
			Album opened = new Album(this, getSession(), templateFile);
			// A composite made from a lab's product keeps the product's layout.
			if (opened.isLabTemplate())
				opened = new CompositeDocument(this, getSession(), templateFile);
			setAlbum(opened);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(this, "<html>The composite could not be opened:<p>" + e, "Open Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Closes the open composite without saving it. */
	public void closeAlbum() {
		setAlbum(null);
	}

	/**
	 * True when the open composite may be left: it is unchanged, or the user saved it or chose
	 * not to. False when the user cancelled.
	 */
	public boolean canClose() {
		if (album == null || !modified)
			return true;
		String[] options = {"Save", "Don't Save", "Cancel"};
		int choice = JOptionPane.showOptionDialog(this, "<html>Do you want to save the changes to the composite <p>"
				+ album.getName() + "?", "Save Composite?", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (choice == 0)
			saveComposite();
		return choice == 0 || choice == 1;
	}

	/**
	 * Saves the open composite as a template (without its photos) in the templates folder, with a
	 * thumbnail and a description, so that any project can make composites from it.
	 */
	public void saveAsTemplate() {
		if (album == null) {
			DialogUtils.showMessage(this, "Please create or open a composite first.", "No Composite",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		String name = JOptionPane.showInputDialog(this, "Please enter a name for the template:", album.getName());
		if (name == null || name.trim().length() == 0)
			return;
		saveComposite();
		try {
			File dir = new File(AppSettings.getTemplatesFolder(), String.valueOf(System.currentTimeMillis()));
			dir.mkdirs();
			File[] files = album.getFolder().listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile() && !files[i].getName().equals(Album.TEMPLATE_FILE))
					FileUtils.copyFile(files[i], new File(dir, files[i].getName()));
			}
			album.write(new File(dir, Album.TEMPLATE_FILE), false);
			BufferedImage page = album.render(Album.IMAGE_DPI / 4);
			double s = Math.min(1.0, (double) THUMB_SIZE / Math.max(page.getWidth(), page.getHeight()));
			BufferedImage thumb = new BufferedImage(Math.max(1, (int) (page.getWidth() * s)),
					Math.max(1, (int) (page.getHeight() * s)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.drawImage(page, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
			g.dispose();
			ImageIO.write(thumb, "jpg", new File(dir, "thumb.jpg"));
			int count = 0;
			for (Iterator it = album.getLayers().iterator(); it.hasNext(); ) {
				if (((AbstractLayer) it.next()).getContent() != null)
					count++;
			}
			Writer out = new FileWriter(new File(dir, "description.txt"));
			try {
				out.write(name.trim() + TemplateItem.NEWLINE);
				out.write(album.getWidth() / album.getHeight() + TemplateItem.NEWLINE);
				out.write(count + TemplateItem.NEWLINE);
				out.write(album.lid + TemplateItem.NEWLINE);
			} finally {
				out.close();
			}
			main.getTemplateSource().getAllTemplatesGroup().addTemplate(dir);
			if (workspace != null && workspace.getTemplatesPanel() != null)
				workspace.getTemplatesPanel().refresh();
			DialogUtils.showMessage(this, "The template " + name.trim() + " was saved.", "Template Saved",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(this, "<html>The template could not be saved:<p>" + e, "Save Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The project's folder of saved composites. */
	public File getTemplatesDirectory() {
		return getSession().getTemplatesDir();
	}

	public AlbumWorkspace getController() {
		return workspace;
	}

	/** The editor of the composites: this model. */
	public AlbumModel getEditor() {
		return this;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	public JFrame getFrame() {
		return main;
	}

	/** The current project. */
	public ImageProject getSession() {
		return ImageMain.session;
	}

	/** The current project's lab, whose getFlipHorizontal/getFlipVertical name its flip services. */
	public Lab getLab() {
		return getSession().getLab();
	}

	/** The editor's settings: "DefaultDPI" (Integer) is the resolution of composite images. */
	public Map getSettings() {
		return settings;
	}

	public TemplateGroup getAllTemplatesGroup() {
		return main.getTemplateSource().getAllTemplatesGroup();
	}

	public ArrayList getTemplateGroups() {
		return main.getTemplateSource().getTemplateGroups();
	}

	public TemplateGroup getDigitalProducts() {
		return main.getTemplateSource().getDigitalProducts();
	}

	public Collection getProductGroups() {
		return main.getTemplateSource().getProductGroups();
	}

	/** Reads the templates again after they were imported, deleted or regrouped. */
	public void templatesChanged() {
		main.getTemplateSource().reload();
	}

	public void handleOutOfMemory() {
		DialogUtils.showMessage(this, "<html>There is not enough memory for this. Please close other <p>"
				+ "programs or restart " + ImageMain.programName + " and try again.", "Out Of Memory",
				JOptionPane.ERROR_MESSAGE);
	}
}
