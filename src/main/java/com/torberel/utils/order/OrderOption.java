/*
 * Describes one selectable order option, mostly built from an XML element by fromElement.
 * fromElement reads attributes and nested exclusive-id and size elements, using the constant names
 * below. It turns them into prices, button groups, flags and lists, then passes them to the full
 * constructor. The object keeps no other state after construction, and createView wraps it in an
 * OptionView for a given Order.
 */
package com.torberel.utils.order;

import com.torberel.client.Order;
import com.torberel.utils.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderOption {

    /**
     * These are the attribute and child-element names that fromElement reads. The one exception is
     * ORDER_LEVEL_ONLY_MARKER, which is a value searched for among the size texts.
     */
    public static final String BUTTON_GROUP = "button-group";
    public static final String UNSELECTABLE_BUTTON_GROUP = "unselectable-button-group";
    public static final String DESCRIPTION = "description";
    public static final String EXCLUSIVE_ID = "exclusive-id";
    public static final String PRICE = "price";
    public static final String ID = "id";
    public static final String INITIALLY_SELECTED = "initially-selected";
    public static final String MUTUALLY_EXCLUSIVE_TO = "mutually-exclusive-to";
    public static final String EXCLUDE_SIZE = "exclude-size";
    public static final String INCLUDE_SIZE = "include-size";
    public static final String SIZE = "size";
    public static final String ORDER_LEVEL_ONLY_MARKER = "ORDER_LEVEL_ONLY";
    public static final String GROUP = "group";
    public static final String SIZE_LEVEL_ONLY = "size-level-only";
    public static final String DISABLED_ON_SIZE_LEVEL = "disabled-on-size-level";
    public static final String OFFERED_ON_CROP_LEVEL = "offered-on-crop-level";
    public static final String MASTER_PAPER_TYPE = "master-paper-type";
    public static final String PAPER_TYPE = "paper-type";
    public static final String ACTION = "action";
    public static final String PRINT_LEVEL_ONLY = "print-level-only";

	/**
	 * Each list holds the text of the matching child elements, in document order. Both are null
	 * when the two-argument constructor is used.
	 */
	protected ArrayList exclusiveIds = null;
    protected ArrayList sizes = null;
	protected String text = null;
    private String id = null;
    private int buttonGroup = 0;
    private double price = 0;
	private boolean orderLevelAvailable = true;
    public boolean initiallySelected = false;
    private int unselectableButtonGroup = 0;
    private String group = null;
    private boolean sizeLevelOnly = false;
    private boolean disabledOnSizeLevel = false;
    private boolean offeredOnCropLevel = false;
    private boolean paperType = false;
    private boolean masterPaperType = false;
    private boolean printLevelOnly = false;
    private String action = null;

	/**
	 * The lists are stored as given. Every other value is copied as passed, apart from action.
	 */
	public OrderOption (String d, String i, int bg, double p, boolean init, ArrayList excl, ArrayList s, boolean orderLevel, String g, String act, int ubg,
                         boolean sizeOnly, boolean disabledOnSize, boolean offering, boolean pt, boolean masterPt, boolean printOnly) {
		text = d;
        id = i;
        price = p;
        buttonGroup = bg;
        initiallySelected = init;
		sizes = s;
        exclusiveIds = excl;
		orderLevelAvailable = orderLevel;
        group = g;
        // A null action becomes "", so getAction does not return null for options built here.
        action = (act == null) ? "" : act;
        unselectableButtonGroup = ubg;
        sizeLevelOnly = sizeOnly;
        disabledOnSizeLevel = disabledOnSize;
        offeredOnCropLevel = offering;
        paperType = pt;
        masterPaperType = masterPt;
        printLevelOnly = printOnly;
	}

    /**
     * Sets only the text and id. The lists and action stay null, the numbers stay 0, the flags
     * stay false and orderLevelAvailable stays true, so callers of getSizes, getExclusiveIds or
     * getAction must allow for null.
     */
    public OrderOption (String d, String i) {
       	text = d;
        id = i;
    }

    public boolean isOfferedOnCropLevel () {
        return offeredOnCropLevel;
    }

    public boolean isDisabledOnSizeLevel () {
        return disabledOnSizeLevel;
    }

    public boolean isPaperType () {
        return paperType;
    }

    public boolean isMasterPaperType () {
        return masterPaperType;
    }

    public boolean isSizeLevelOnly () {
        return sizeLevelOnly;
    }

    public String getAction () {
        return action;
    }

    public ArrayList getExclusiveIds () {
        return exclusiveIds;
    }

    public ArrayList getSizes () {
        return sizes;
    }

    public String getId () {
        return id;
    }

    public String getText () {
        return text;
    }

	public String toString () {
		return text;
	}

    public int getButtonGroup () {
        return buttonGroup;
    }

    public int getUnselectableButtonGroup () {
        return unselectableButtonGroup;
    }

    public String getGroup () {
        return group;
    }

    public double getPrice () {
        return price;
    }

    public boolean isInitiallySelected () {
        return initiallySelected;
    }

    public boolean isOrderLevelAvailable () {
        return orderLevelAvailable;
    }

    public boolean isPrintLevelOnly () {
        return printLevelOnly;
    }

    /**
     * The comparison is exact and case-sensitive against the spelling shown. A null text gives
     * false.
     */
    public boolean isSeparator () {
        return "SEPERATOR".equals(text);
    }

    public OptionView createView (OptionView.ServiceDisplay d, Order c) {
        return new OptionView(this, d, c);
    }

    /**
     * A missing numeric attribute gives 0. A present but non-numeric one throws
     * NumberFormatException from parseInt or parseDouble.
     */
    public static OrderOption fromElement (Element e) {
        String buttonGroup = XmlUtil.getAttribute(e, BUTTON_GROUP);
        // For example, button-group="2" gives 2, and no attribute gives 0.
        int bg = (buttonGroup == null) ? 0 : Integer.parseInt(buttonGroup);

        String unselectable = XmlUtil.getAttribute(e, UNSELECTABLE_BUTTON_GROUP);
        int unbg = (unselectable == null) ? 0 : Integer.parseInt(unselectable);

        String price = XmlUtil.getAttribute(e, PRICE);
        double dprice = (price == null) ? 0 : Double.parseDouble(price);

        String desc = XmlUtil.getAttribute(e, DESCRIPTION);

        String id = XmlUtil.getAttribute(e, ID);

        String group = XmlUtil.getAttribute(e, GROUP);

        String acts = XmlUtil.getAttribute(e, ACTION);

        // Each flag is true only when the attribute equals "true" ignoring case, so "TRUE" counts.
        // A missing attribute, "yes" or "1" all give false.
        boolean initiallySelected = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, INITIALLY_SELECTED));

        boolean sizeLevelOnly = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, SIZE_LEVEL_ONLY));

        boolean disabledOnSizeLevel = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, DISABLED_ON_SIZE_LEVEL));

        boolean offeredOnCropLevel = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, OFFERED_ON_CROP_LEVEL));

        boolean paperType = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, PAPER_TYPE));

        boolean masterPaperType = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, MASTER_PAPER_TYPE));

        boolean printLevelOnly = "true".equalsIgnoreCase(XmlUtil.getAttribute(e, PRINT_LEVEL_ONLY));

        boolean orderLevelAvailable = true;

        ArrayList eids = parseExclusiveIds(e);

        ArrayList sizes = parseSizes(e);

        // If any size text equals the marker, the option is not order-level available and the
        // whole size list is dropped. For example, sizes ["4x6", "ORDER_LEVEL_ONLY"] give
        // orderLevelAvailable false and an empty list, losing "4x6" as well.
        if (sizes.contains(ORDER_LEVEL_ONLY_MARKER)) {
            orderLevelAvailable = false;
            sizes = new ArrayList();
        }

        return new OrderOption(desc, id, bg, dprice, initiallySelected, eids, sizes, orderLevelAvailable, group, acts, unbg,
                sizeLevelOnly, disabledOnSizeLevel, offeredOnCropLevel, paperType, masterPaperType, printLevelOnly);
    }

    /**
     * getElementsByTagName matches every descendant with that name, not only direct children, so
     * deeper exclusive-id elements are collected too. Duplicates are kept. The early return gives
     * the same empty list the loop would.
     */
    private static ArrayList parseExclusiveIds (Element e) {
        ArrayList array = new ArrayList();
        NodeList nodes = e.getElementsByTagName(EXCLUSIVE_ID);
        int num = nodes.getLength();

        if (num == 0) {
            return array;
        }

        for (int i = 0; i < num; i++) {
            Element node = (Element) nodes.item(i);
            array.add(XmlUtil.getText(node));
        }

        return array;
    }

    /**
     * This uses the same descendant-wide search as parseExclusiveIds. Its texts are later checked
     * against ORDER_LEVEL_ONLY_MARKER by fromElement.
     */
    private static ArrayList parseSizes (Element e) {
        ArrayList array = new ArrayList();
        NodeList nodes = e.getElementsByTagName(SIZE);
        int num = nodes.getLength();

        if (num == 0) {
            return array;
        }

        for (int i = 0; i < num; i++) {
            Element node = (Element) nodes.item(i);
            array.add(XmlUtil.getText(node));
        }

        return array;
    }

}
