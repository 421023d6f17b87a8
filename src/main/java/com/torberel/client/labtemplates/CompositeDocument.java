/*
 * Composite product document that adds nothing to Album's loading or construction: every
 * constructor passes straight to the matching Album constructor. canAccept returns false for every
 * layer, and point clicks and action events go to handlers that take no action.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.AlbumModel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;

// This class is instantiated by CompositeDialog.newComposite

public class CompositeDocument extends Album {

	
	
	public CompositeDocument( ImageProject project, AlbumModel model) {
		super ( project, model);
	}
	public CompositeDocument (AlbumModel model, ImageProject owner, File xmlFile) throws Exception{
		super (model, owner, xmlFile);

	}

	public CompositeDocument (AlbumModel model, ImageProject owner, File xmlFile, int version) throws Exception{
		super (model, owner, xmlFile, version);
	}

	public boolean canAccept (AbstractLayer layer) {
		return false;
	}
	
	protected void onPointClick (Point point) {
		
	}

	
	public void actionPerformed (ActionEvent event) {
		 event.getActionCommand();   
 	}


}
