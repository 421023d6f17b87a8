package com.torberel.client.album.flush;

import java.io.File;

/**
 * What the composite panels (the new-composite dialog, the saved-composites strip) ask of the
 * composite editor they work for. AlbumModel is the editor.
 */
public interface AlbumApp {

	/** Told when a composite was created, saved or opened, with the one to select (or null). */
	public interface CompositeUpdated {
		public void refresh(Album albumToSelect);
	}

	/** Takes a newly created composite: it becomes the open one and is saved in the project. */
	public void addComposite(Album album);

	public void addCompositeListener(CompositeUpdated listener);

	/** The project's folder of saved composites (one folder with a template.xml each). */
	public File getTemplatesDirectory();

	/** The workspace the editor is shown in (it imports Photoshop files and holds the panels). */
	public AlbumWorkspace getController();

	/** Saves the open composite as a template that any project can use. */
	public void saveAsTemplate();

	/** Opens the saved composite whose template.xml this is. */
	public void openTemplate(File templateFile);

	public void handleOutOfMemory();
}
