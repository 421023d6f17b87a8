package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Shows a group's images one after the other on the whole screen, a new one every few seconds.
 * A click, the right arrow or the space bar shows the next image at once, the left arrow the one
 * before; Escape ends the show.
 */
public class SlideShow extends JFrame implements ActionListener {

	/** Milliseconds each image is shown. */
	private static final int DELAY = 4000;

	private ArrayList images = null;
	private int index = 0;
	private CompareWindow.ImagePane pane = new CompareWindow.ImagePane();
	private JLabel caption = new JLabel("", SwingConstants.CENTER);
	private Timer timer = new Timer(DELAY, this);

	public SlideShow(ArrayList images) {
		super("Slide Show");
		this.images = new ArrayList(images);
		if (this.images.isEmpty())
			return;
		setUndecorated(true);
		getContentPane().setBackground(Color.BLACK);
		getContentPane().add(pane, BorderLayout.CENTER);
		caption.setForeground(Color.WHITE);
		getContentPane().add(caption, BorderLayout.SOUTH);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					close();
				else if (e.getKeyCode() == KeyEvent.VK_LEFT)
					show(index - 1);
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_SPACE)
					show(index + 1);
			}
		});
		pane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				show(index + 1);
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		show(0);
		setVisible(true);
		timer.start();
	}

	/** Shows the image at i; the show wraps around at both ends. */
	private void show(int i) {
		index = (i + images.size()) % images.size();
		ImageItem image = (ImageItem) images.get(index);
		pane.setImage(image.getPreviewImage());
		caption.setText(image.getName() + "   (" + (index + 1) + " of " + images.size() + ")");
		timer.restart();
	}

	/** The timer: the next image. */
	public void actionPerformed(ActionEvent e) {
		show(index + 1);
	}

	private void close() {
		timer.stop();
		dispose();
	}
}
