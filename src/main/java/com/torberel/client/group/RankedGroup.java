package com.torberel.client.group;

// A ranking: a group saved as a "Ranking - " file with a rank number, and optionally filled with
// every newly imported image (auto-add).

import com.torberel.client.ImageProject;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;

public class RankedGroup extends ImageGroup {

	private static final String PREFIX = "Ranking - ";

	private static final String RANK_ATTR = "rank";
	private static final String AUTO_ADD_ATTR = "auto-add";

	/** The default rankings: one to five stars. */
	private static final String[] DEFAULT_NAMES = {"1 Star", "2 Stars", "3 Stars", "4 Stars", "5 Stars"};

	/**
	 * Orders groups by rank, then by name ignoring case. Groups that are not rankings count as
	 * rank 0.
	 */
	public static class RankedComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			int r1 = (o1 instanceof RankedGroup) ? ((RankedGroup)o1).rank : 0;
			int r2 = (o2 instanceof RankedGroup) ? ((RankedGroup)o2).rank : 0;
			if (r1 != r2) return (r1 < r2 ? -1 : 1);
			return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
		}
	}

	// No initial values: readAttributes sets these while ImageGroup's constructor runs, and an
	// initialiser here would run after it and overwrite them.
	private int rank;
	private boolean autoAdd;
	// the rank's icon (rank<n>.png), read once
	private ImageIcon icon;
	private boolean iconRead;

	public RankedGroup(File groupFile, ImageProject project) {
		super(groupFile, project);
	}

	private RankedGroup(String name, int rank, ImageProject project) {
		super(name, project);
		this.rank = rank;
	}

	/**
	 * The default rankings of a project. ImageProject adds those it does not have yet, and so
	 * writes their files.
	 */
	public static Set loadDefaults(ImageProject project) {
		Set ret = new LinkedHashSet();
		for (int i = 0; i < DEFAULT_NAMES.length; i++) {
			ret.add(new RankedGroup(PREFIX + DEFAULT_NAMES[i], i + 1, project));
		}
		return ret;
	}

	/** True when newly imported images go into this group. */
	public boolean isAutoAdd() {
		return autoAdd;
	}

	/** The icon the light table draws on the images of this rank, or null when it has none. */
	public synchronized ImageIcon getIcon() {
		if (!iconRead) {
			iconRead = true;
			icon = IconLoader.getIcon("rank" + rank + ".png");
		}
		return icon;
	}

	/** The hot key of a rank from 1 to 9 is its digit, on the main keys or the keypad. */
	public boolean isRankKey(int keyCode) {
		return rank > 0 && rank < 10 && (keyCode == KeyEvent.VK_0 + rank || keyCode == KeyEvent.VK_NUMPAD0 + rank);
	}

	/** An image has one rank. */
	public boolean isExclusive() {
		return true;
	}

	/** Ranking images takes them out of the rankings this one is exclusive with. */
	public void addImages(ImageItem[] items) {
		for (Iterator i = project.getRankedGroups().iterator(); i.hasNext();) {
			ImageGroup other = (ImageGroup)i.next();
			if (other != this && isExclusiveWith(other)) other.removeImages(items);
		}
		super.addImages(items);
	}

	protected void readAttributes(Element root) {
		String r = root.getAttribute(RANK_ATTR);
		try {
			rank = (r == null || "".equals(r)) ? 0 : Integer.parseInt(r);
		} catch (NumberFormatException e) {
			rank = 0;
		}
		autoAdd = "true".equalsIgnoreCase(root.getAttribute(AUTO_ADD_ATTR));
	}

	protected void writeAttributes(Element root) {
		root.setAttribute(RANK_ATTR, String.valueOf(rank));
		root.setAttribute(AUTO_ADD_ATTR, String.valueOf(autoAdd));
	}
}
