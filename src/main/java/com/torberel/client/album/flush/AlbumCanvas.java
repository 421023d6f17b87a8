/*
 * Shows the open composite scaled to fit the canvas and edits it with the mouse. Each paint works
 * out the scale and the page's corner from the component size and the page size, and toPage,
 * onHandle and the drag code all use the values from the last paint. A press picks the layer and a
 * drag mode. Each drag applies the total pointer offset since the press to the area or crop saved
 * at the press, and release ends the drag. Menu items send their commands back to actionPerformed,
 * which passes the commands it does not know to the album. The ruler, guide and snap settings are
 * read from the preferences when the canvas is made and written back on each change.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.prefs.Preferences;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Shows the open composite and edits it with the mouse: click selects a layer, dragging moves it
 * (or its image, while that is being moved), the corner handle resizes it, a double click edits a
 * text layer or the crop of a photo, and the right button opens the layer menu. Rulers (inches),
 * layer guides and snapping to an eighth of an inch can be switched on.
 */
public class AlbumCanvas extends AlbumModel implements ActionListener {

	/** Width of the rulers, in pixels. */
	private static final int RULER = 20;
	/**
	 * Gap in pixels left on each side of the page, inside the rulers.
	 */
	private static final int MARGIN = 16;
	/** The snapping grid, in inches. */
	private static final double GRID = 0.125;

	/** The tool that adds and edits text layers. */
	public class TextTool {
		/**
		 * The text layer that addText is adding; addText sets it directly, and it is cleared when
		 * editing ends.
		 */
		private Background layer = null;
		private boolean editing = false;

		/**
		 * Ends (false) or starts editing. A text layer that is left without text (its dialog was
		 * cancelled) is removed.
		 */
		public void setEditing(boolean editing) {
			// Only a change from editing to not editing removes anything; the text is trimmed, so
			// text made only of spaces counts as empty.
			if (!editing && this.editing && layer != null && album != null
					&& layer.getTextImage().getText().trim().length() == 0)
				album.removeLayer(layer);
			this.editing = editing;
			// Clearing the layer means a later setEditing(false) cannot remove it again.
			if (!editing)
				layer = null;
			repaint();
		}

		public boolean isEditing() {
			return editing;
		}
	}

	/**
	 * The constructor casts the "Ruler", "LayerGuides" and "SnapToGrid" values to Boolean, so each
	 * of those keys must hold a Boolean.
	 */
	private Preferences preferences = new Preferences();
	private boolean rulersVisible;
	private boolean layerGuidesVisible;
	private boolean snapEnabled;
	private boolean editingEnabled = true;
	/**
	 * When true, paintComponent adds the antialiasing and quality rendering hints.
	 */
	private boolean quality = true;
	private TextTool textTool = new TextTool();

	/** Pixels per page unit, and the page's corner on the canvas, from the last paint. */
	private double scale = 1;
	/**
	 * Pixel position of the page's top-left corner; toPage and onHandle reverse the paint
	 * transform with these values.
	 */
	private double originX = 0;
	private double originY = 0;

	/** The drag going on: 0 none, 1 move, 2 resize, 3 move the image inside its area. */
	private int dragMode = 0;
	/**
	 * These are taken at the press: the press point in page units, the layer's box as fractions of
	 * the page, and the crop. Each drag event starts again from them and the total offset, so
	 * snapping rounds once per event and its error does not add up over many events.
	 */
	private Point2D dragStart = null;
	private Rectangle2D startArea = null;
	private Rectangle2D startCrop = null;

	public AlbumCanvas(AlbumWorkspace workspace, ImageMain main) {
		super(workspace, main);
		rulersVisible = ((Boolean) preferences.get("Ruler")).booleanValue();
		layerGuidesVisible = ((Boolean) preferences.get("LayerGuides")).booleanValue();
		snapEnabled = ((Boolean) preferences.get("SnapToGrid")).booleanValue();
		setBackground(Color.gray);
		// The same adapter is added as both listener kinds, because drag events come only to
		// motion listeners.
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressed(e);
			}

			public void mouseDragged(MouseEvent e) {
				dragged(e);
			}

			public void mouseReleased(MouseEvent e) {
				released(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public Preferences getPreferences() {
		return preferences;
	}

	/** Display setting 0 draws fast, anything else smooth. */
	public void applyDisplaySetting(int setting) {
		quality = setting != 0;
		repaint();
	}

	public void setRulersVisible(boolean visible) {
		rulersVisible = visible;
		preferences.put("Ruler", visible);
		repaint();
	}

	public void setLayerGuidesVisible(boolean visible) {
		layerGuidesVisible = visible;
		preferences.put("LayerGuides", visible);
		repaint();
	}

	public void setSnapEnabled(boolean enabled) {
		snapEnabled = enabled;
		preferences.put("SnapToGrid", enabled);
	}

	public boolean isRulersVisible() {
		return rulersVisible;
	}

	public boolean isLayerGuidesVisible() {
		return layerGuidesVisible;
	}

	public boolean isSnapEnabled() {
		return snapEnabled;
	}

	/**
	 * With editing off, pressed ignores all presses and the empty canvas asks the user to open a
	 * project.
	 */
	public void disableEditing() {
		editingEnabled = false;
		closeAlbum();
	}

	public void enableEditing() {
		editingEnabled = true;
		repaint();
	}

	public TextTool getTextTool() {
		return textTool;
	}

	/** The editing context of the current project. */
	public EditorContext getEditorContext() {
		// A new context is built from the session on each call; nothing is cached.
		return new EditorContext(getSession(), null);
	}

	/** The page shown: the open composite. */
	public Album getPage() {
		return album;
	}

	public void refreshView() {
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		// Painting on a copy keeps the hints and transforms away from Swing's own graphics; the
		// copy is disposed on both return paths.
		Graphics2D g = (Graphics2D) graphics.create();
		if (quality) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
		if (album == null) {
			g.setColor(Color.white);
			g.setFont(new Font("SansSerif", Font.PLAIN, 14));
			String text = editingEnabled ? "No composite is open: create a new one, or double-click a saved one below."
					: "Open a project to design composites.";
			g.drawString(text, 20, 30);
			g.dispose();
			return;
		}
		// The ruler width is taken off both axes. For example, an 852x652 canvas with rulers gives
		// w = 800 and h = 600; a 10x8 page then gets min(80, 75) = 75 pixels per inch, originX =
		// 36 + (800 - 750) / 2 = 61, and originY = 36. The 0.01 floor keeps the scale above zero,
		// which toPage divides by, when the canvas is smaller than its rulers and margins.
		int left = rulersVisible ? RULER : 0;
		double w = getWidth() - left - 2 * MARGIN;
		double h = getHeight() - left - 2 * MARGIN;
		scale = Math.max(0.01, Math.min(w / album.getWidth(), h / album.getHeight()));
		originX = left + MARGIN + (w - album.getWidth() * scale) / 2;
		originY = left + MARGIN + (h - album.getHeight() * scale) / 2;

		// After the translate and scale the page draws in inches, and the clip keeps layers that
		// reach past the page off the grey surround.
		Graphics2D page = (Graphics2D) g.create();
		page.translate(originX, originY);
		page.scale(scale, scale);
		page.clip(new Rectangle2D.Double(0, 0, album.getWidth(), album.getHeight()));
		album.draw(page);
		if (layerGuidesVisible) {
			page.setColor(Color.gray);
			// Dividing by the scale keeps guide lines one pixel wide, with three-pixel dashes, at
			// any zoom.
			page.setStroke(new BasicStroke((float) (1 / scale), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
					new float[] {(float) (3 / scale), (float) (3 / scale)}, 0));
			for (Iterator it = album.getLayers().iterator(); it.hasNext(); )
				page.draw(((AbstractLayer) it.next()).getFrameBounds());
		}
		page.dispose();
		// The rulers use the untransformed graphics and are drawn after the page, so they lie over
		// it.
		if (rulersVisible)
			drawRulers(g);
		g.dispose();
	}

	/** Rulers along the top and left in inches, marked every quarter inch. */
	private void drawRulers(Graphics2D g) {
		g.setColor(Color.lightGray);
		g.fillRect(0, 0, getWidth(), RULER);
		g.fillRect(0, 0, RULER, getHeight());
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		// q counts quarter inches. Every fourth tick is long and carries the whole inch q / 4, so
		// a page 10 wide gets ticks 0 to 40 labelled 0 to 10; a width of 8.5 stops at q = 34.
		for (int q = 0; q <= album.getWidth() * 4; q++) {
			int x = (int) Math.round(originX + q * 0.25 * scale);
			int len = (q % 4 == 0) ? 10 : 4;
			g.drawLine(x, RULER - len, x, RULER);
			if (q % 4 == 0)
				g.drawString(String.valueOf(q / 4), x + 2, 9);
		}
		for (int q = 0; q <= album.getHeight() * 4; q++) {
			int y = (int) Math.round(originY + q * 0.25 * scale);
			int len = (q % 4 == 0) ? 10 : 4;
			g.drawLine(RULER - len, y, RULER, y);
			if (q % 4 == 0)
				g.drawString(String.valueOf(q / 4), 2, y + 10);
		}
	}

	/** A canvas point in page units. */
	public Point2D toPage(Point p) {
		// Before the first paint the scale is 1 and the origin is 0, so this returns the pixel
		// values unchanged.
		return new Point2D.Double((p.x - originX) / scale, (p.y - originY) / scale);
	}

	private double snap(double inches) {
		// Rounds to the nearest eighth of an inch: 1.3 / 0.125 = 10.4, which rounds to 10, giving
		// 1.25.
		return snapEnabled ? Math.round(inches / GRID) * GRID : inches;
	}

	private void pressed(MouseEvent e) {
		if (album == null || !editingEnabled)
			return;
		Point2D p = toPage(e.getPoint());
		AbstractLayer selected = album.getSelected();
		AbstractLayer hit = album.layerAt(p.getX(), p.getY());
		// A press on the selected layer's handle targets that layer even when another layer lies
		// on top of it there.
		if (selected != null && selected.isEditable() && onHandle(selected, e.getPoint()))
			hit = selected;
		// Image editing stops on the layer that was selected before the selection is cleared or
		// moved.
		if (hit == null) {
			stopImageEditing();
			album.onPointClick(e.getPoint());
		} else if (hit != selected) {
			stopImageEditing();
			album.setSelected(hit);
		}
		repaint();
		// The popup appears after the selection changes, so its commands act on the layer under
		// the pointer, and no drag starts.
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
			showPopup(e.getPoint());
			return;
		}
		if (hit == null)
			return;
		if (e.getClickCount() == 2) {
			openLayer(hit);
			return;
		}
		// A layer that is not editable and has no crop being edited leaves dragMode at 0, so it is
		// only selected.
		dragStart = p;
		startArea = hit.getArea();
		LayerContent content = hit.getContent();
		// Moving the crop takes precedence over moving the box whenever the photo area is in
		// editing mode, even on a layer that is not editable.
		if (content != null && content.isEditing() && content.getCrop() != null) {
			dragMode = 3;
			startCrop = content.getCrop();
		} else if (hit.isEditable())
			dragMode = onHandle(hit, e.getPoint()) ? 2 : 1;
	}

	private boolean onHandle(AbstractLayer layer, Point p) {
		Rectangle2D r = layer.getFrameBounds();
		double x = originX + r.getMaxX() * scale;
		double y = originY + r.getMaxY() * scale;
		// The handle counts only on unrotated layers, because this pixel box ignores rotation. It
		// is a square HANDLE_SIZE + 2 pixels wide inside the corner: a corner at (400, 300) takes
		// presses from 390 to 400 across and from 290 to 300 down.
		return layer.getRotation() == 0 && p.x <= x && p.y <= y && p.x >= x - AbstractLayer.HANDLE_SIZE - 2
				&& p.y >= y - AbstractLayer.HANDLE_SIZE - 2;
	}

	private void dragged(MouseEvent e) {
		AbstractLayer layer = (album == null ? null : album.getSelected());
		if (dragMode == 0 || layer == null)
			return;
		Point2D p = toPage(e.getPoint());
		double dx = p.getX() - dragStart.getX();
		double dy = p.getY() - dragStart.getY();
		double pw = album.getWidth();
		double ph = album.getHeight();
		if (dragMode == 1) {
			// The new left edge is snapped in inches and then turned back into a fraction. On a
			// page 10 wide, a start of 0.2 (2 inches) moved 0.3 gives 2.3, which snaps to 2.25, so
			// x becomes 0.225.
			double x = snap(startArea.getX() * pw + dx) / pw;
			double y = snap(startArea.getY() * ph + dy) / ph;
			layer.setArea(new Rectangle2D.Double(x, y, startArea.getWidth(), startArea.getHeight()));
		} else if (dragMode == 2) {
			// The top-left corner stays put while the right and bottom edges are snapped; each
			// side stays at least 0.1 inch long.
			double right = snap((startArea.getMaxX()) * pw + dx) / pw;
			double bottom = snap((startArea.getMaxY()) * ph + dy) / ph;
			double min = 0.1;
			layer.setArea(new Rectangle2D.Double(startArea.getX(), startArea.getY(),
					Math.max(min / pw, right - startArea.getX()), Math.max(min / ph, bottom - startArea.getY())));
		} else {
			// The image moves with the pointer, so the crop moves the other way.
			LayerContent content = layer.getContent();
			Rectangle2D r = content.getBounds(false);
			// Moving the pointer by the area's full width shifts the crop by one crop width. With
			// an area 4 wide and a crop width of 0.5, a 1-inch drag lowers cx by 0.125. The clamp
			// keeps the crop inside the image.
			double cx = startCrop.getX() - dx / r.getWidth() * startCrop.getWidth();
			double cy = startCrop.getY() - dy / r.getHeight() * startCrop.getHeight();
			cx = Math.max(0, Math.min(1 - startCrop.getWidth(), cx));
			cy = Math.max(0, Math.min(1 - startCrop.getHeight(), cy));
			content.setCrop(new Rectangle2D.Double(cx, cy, startCrop.getWidth(), startCrop.getHeight()));
		}
		// Set on every drag event, including events that change nothing.
		modified = true;
		repaint();
	}

	private void released(MouseEvent e) {
		dragMode = 0;
		// The popup trigger is checked on release as well, since some platforms report it there
		// and not on press.
		if (album != null && editingEnabled && e.isPopupTrigger())
			showPopup(e.getPoint());
	}

	private void stopImageEditing() {
		if (album == null || album.getSelected() == null || album.getSelected().getContent() == null)
			return;
		album.getSelected().getContent().stopEditing();
	}

	/** A double click: edits a text layer's text, or the crop of a layer's photo. */
	private void openLayer(AbstractLayer layer) {
		if (layer instanceof Background) {
			editText((Background) layer);
			return;
		}
		LayerContent content = layer.getContent();
		// Crop editing opens in the workspace's layout panel, and only for an area that holds an
		// image.
		if (content != null && content.getImageItem() != null && workspace != null)
			workspace.showLayoutPanel(content.getImageItem(), content.getCropMask(), content);
	}

	/** Puts image in the selected layer, or in a new layer when none with a photo area is selected. */
	public void placeImage(ImageItem image) {
		if (album == null || image == null)
			return;
		AbstractLayer layer = album.getSelected();
		// The new layer is built first so that canAccept can judge it; a refused layer is never
		// added and the image is not placed.
		if (layer == null || layer.getContent() == null) {
			layer = new AbstractLayer(album, album.nextSequence(), new Rectangle2D.Double(0.3, 0.3, 0.4, 0.4),
					getSession(), new Color(0, 0, 0, 0));
			if (!album.canAccept(layer)) {
				DialogUtils.showMessage(this, "<html>Please select an image area of this composite first.",
						"Select An Image Area", JOptionPane.WARNING_MESSAGE);
				return;
			}
			album.addLayer(layer);
			album.setSelected(layer);
		}
		layer.getContent().setImage(image);
		modified = true;
		repaint();
	}

	/** Adds a text layer and opens its text for editing; it is removed if no text is given. */
	public void addText() {
		if (album == null)
			return;
		Background layer = new Background(album, album.nextSequence(), new Rectangle2D.Double(0.1, 0.1, 0.3, 0.1),
				getSession());
		if (!album.canAccept(layer)) {
			DialogUtils.showMessage(this, "This composite does not take new layers.", "Layout Fixed",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		album.addLayer(layer);
		album.setSelected(layer);
		// addText sets the tool's state directly. setEditing(false) then runs once editText
		// returns and removes the layer if its text is still blank at that point.
		textTool.layer = layer;
		textTool.editing = true;
		editText(layer);
		textTool.setEditing(false);
	}

	private void editText(Background layer) {
		EditorContext ctx = layer.getTextImage();
		// An empty text opens with a placeholder in the dialog.
		new TextEditDialog(getFrame(), ctx, ctx.getColor(), ctx.getFontName(), ctx.getStyle(), ctx.isAntialias(),
				ctx.getFontSize(), ctx.getText().length() == 0 ? "Enter text here" : ctx.getText(), ctx.getAlignment());
	}

	private void showPopup(Point p) {
		JPopupMenu popup = new JPopupMenu();
		AbstractLayer layer = album.getSelected();
		// An empty throwaway layer tests whether the composite takes new layers. When it does not,
		// the add, shadow, order and delete items are hidden.
		boolean fixed = !album.canAccept(new AbstractLayer());
		if (!fixed) {
			popup.add(item("Add Image Layer", "addimagelayer"));
			popup.add(item("Add Text Layer", "addtextlayer"));
		}
		if (layer != null) {
			popup.addSeparator();
			if (layer instanceof Background)
				popup.add(item("Edit Text...", "edittext"));
			LayerContent content = layer.getContent();
			if (content != null && content.getImageItem() != null) {
				popup.add(item("Move Image In Its Area", "moveimage"));
				popup.add(item("Remove Image", "removeimage"));
			}
			if (!fixed) {
				popup.add(item(layer.hasShadow() ? "Remove Shadow" : "Add Shadow", "shadow"));
				popup.add(item("Bring Forward", "bringforward"));
				popup.add(item("Send Backward", "sendbackward"));
				if (layer.isEditable())
					popup.add(item("Delete Layer", "deletelayer"));
			}
		}
		popup.addSeparator();
		popup.add(item("Save Composite", "savecomposite"));
		popup.show(this, p.x, p.y);
	}

	private JMenuItem item(String text, String command) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	/**
	 * Saving returns without setting modified. Commands not handled here, such as bringforward,
	 * sendbackward and deletelayer, go to the album, which handles its own modified flag and
	 * repaint.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (album == null || cmd == null)
			return;
		AbstractLayer layer = album.getSelected();
		if (cmd.equals("addimagelayer")) {
			AbstractLayer added = new AbstractLayer(album, album.nextSequence(), new Rectangle2D.Double(0.3, 0.3, 0.4, 0.4),
					getSession(), new Color(200, 200, 200));
			album.addLayer(added);
			album.setSelected(added);
		} else if (cmd.equals("addtextlayer")) {
			addText();
		} else if (cmd.equals("edittext") && layer instanceof Background) {
			editText((Background) layer);
		} else if (cmd.equals("moveimage") && layer != null) {
			layer.getContent().startEditing();
		} else if (cmd.equals("removeimage") && layer != null) {
			layer.getContent().setImage(null);
		} else if (cmd.equals("shadow") && layer != null) {
			// Shadow works as a toggle. Text layers get a ShapedTextElement that covers the whole
			// box and follows their shape; other layers get an ImageShadow.
			if (layer.hasShadow())
				layer.setShadow(null);
			else if (layer instanceof Background)
				layer.setShadow(new ShapedTextElement(new Rectangle2D.Double(0, 0, 1, 1), ((Background) layer).getShape(),
						(Background) layer));
			else
				layer.setShadow(new ImageShadow(layer));
		} else if (cmd.equals("savecomposite")) {
			saveComposite();
			return;
		} else {
			album.actionPerformed(e);
			return;
		}
		modified = true;
		repaint();
	}
}
