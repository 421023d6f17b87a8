package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The album builder (ImageMain.getAlbumPanel(), in the "Album Builder" window): the album of the
 * current project, once it is opened, in a scrolling view.
 */
public class AlbumPanel extends JPanel {

	private ImageMain main = null;
	private AlbumEditor editor = null;
	private JScrollPane scroller = new JScrollPane();

	public AlbumPanel(ImageMain main) {
		super(new BorderLayout());
		this.main = main;
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		add(scroller, BorderLayout.CENTER);
	}

	/** The album shown, or null while none is open. */
	public AlbumEditor getEditor() {
		return editor;
	}

	public ImageProject getProject() {
		return (editor == null) ? null : editor.getProject();
	}

	/** Shows the project's album (its pages read from the project's layouts folder). */
	public void open(ImageProject project) {
		if (editor != null && editor.getProject() == project) return;
		close();
		editor = new AlbumEditor(main, project);
		JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
		holder.setBackground(Color.gray);
		holder.add(editor);
		scroller.setViewportView(holder);
	}

	public void close() {
		if (editor == null) return;
		main.getFullScreenHost().close();
		if (editor.layoutChooser != null) editor.layoutChooser.dispose();
		editor = null;
		scroller.setViewportView(null);
	}
}
