/*
 * Shows a modal Swing dialog for writing and styling a text layer. Font family, size, alignment,
 * color, bold, italic and antialias controls sit above a text area, with OK and Cancel below. The
 * constructor copies the starting values into fields and builds the dialog, and the listener
 * methods update those fields as the user changes controls. On OK, applyText strips trailing
 * spaces from each line, pushes every field into the EditorContext and refreshes the edit canvas,
 * after which any shadow on the layer is rebuilt. Cancel only ends the text tool's editing state
 * and closes the dialog.
 */
package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;

import com.torberel.ui.ColorChooserDialog;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FontUtils;
import com.torberel.utils.IconLoader;
import info.clearthought.layout.TableLayout;

/**
 * Serves as the listener for all of its own controls and for its window, telling controls apart by
 * component name or action command.
 */
public class TextEditDialog implements ItemListener,
        ActionListener, WindowListener 
    {

    private Color color = Color.black;

    private String fontName = null;

    private int style = Font.PLAIN;

    private boolean antialias = true;

    /**
     * Kept as a float because a typed size such as "12.5" is parsed with Float.parseFloat in
     * itemStateChanged.
     */
    private float fontSize = 12f;

    private JDialog dialog = null;

    private EditorContext editorContext = null;

    private JTextField textField = null;

    private String initialText = "Enter text here";

    private JTextArea textArea = null;

    private JButton colorButton = new JButton();

    private Window parentWindow = null;

    // 0 = left, 1 = center, 2 = right
    private int alignment = 0;

    /**
     * Because buildDialog makes a modal dialog visible, the constructor returns only after the
     * dialog has been hidden or disposed, for example by OK or Cancel.
     */
    public TextEditDialog(Window 				parentWindow, 
    					  EditorContext 		editorContext,
                          Color 				color, 
                          String 				fontName, 
                          int 					style, 
                          boolean 				antialias, 
                          float 				fontSize, 
                          String 				str, 
                          int					alignment
                          ) 
    {
        this.editorContext = editorContext;
        this.parentWindow = parentWindow;
        this.color = color;
        this.fontName = fontName;
        this.style = style;
        this.antialias = antialias;
        this.fontSize = fontSize;
        this.initialText = str;
        this.alignment = alignment;
        buildDialog();
    }
    
    
    private void buildDialog() {
        // The parent window is cast to JFrame, so this dialog can only be opened over a frame; the
        // true argument makes it modal.
        dialog = new JDialog((JFrame)parentWindow, "Edit Text",true);

        // Columns give 10-pixel margins around one filling column. Rows hold the font row (25),
        // the style row (23), the text area that takes the remaining height, and the button row
        // (28), with spacers between. Cell strings such as "1,5" name the column and then the row.
        double[][] dlgSize = { 
        						{ 10.0, TableLayout.FILL , 10.0 }, 
        						{ 10.0, 25.0, 10.0,	23.0, 5.0, TableLayout.FILL, 5.0, 28.0, 10.0}
                             };

        Container ctn = dialog.getContentPane();

        ctn.setLayout(new TableLayout(dlgSize));

        // The font chooser fills the leftover width in column 0, the size box takes 65 pixels in
        // column 2, and the three 35-pixel alignment buttons go in columns 4, 6 and 8.
        double[][] formSize = { 
				                { TableLayout.FILL, 10.0, 65.0, 10.0, 35.0, 5.0, 35.0, 5.0, 35.0 },
				                { TableLayout.FILL }
                             };

        JPanel formPanel = new JPanel(new TableLayout(formSize));

        String[] fontNames = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();

        ArrayList installedFamilies = new ArrayList();

        ArrayList fontList = new ArrayList(Arrays.asList(FontUtils.getFontNames()));
        for (int i = 0; i < fontNames.length; i++) {
            installedFamilies.add(fontNames[i]);
        }

        JComboBox fontChooser = new JComboBox(installedFamilies.toArray());

        // When the given name is not in the list, the first family ends up shown. fontName keeps
        // the given value until the user picks a family, because the listener is attached only
        // after this selection is made.
        fontChooser.setSelectedItem(fontName);
        if (fontChooser.getSelectedIndex() < 0)
            fontChooser.setSelectedIndex(0);
        fontChooser.setName("font");
        fontChooser.addItemListener(this);
        formPanel.add(fontChooser, "0,0");

        // Offers the sizes 8 through 107 as strings, and the box is editable so other values can
        // be typed. The current size is rounded for display, so 12.6 shows as "13" while fontSize
        // keeps 12.6 until a selection changes it.
        Object[] fontSizes = new Object[100];
        int st = 8;
        String initialSize = String.valueOf(Math.round(fontSize));
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizes[i] = String.valueOf(st++);
        }
        JComboBox fontSizeChooser = new JComboBox(fontSizes);
        fontSizeChooser.setEditable(true);
        fontSizeChooser.setSelectedItem(initialSize);
        fontSizeChooser.setName("size");
        fontSizeChooser.addItemListener(this);

        formPanel.add(fontSizeChooser, "2,0");

        ctn.add(formPanel, "1,1");

        ButtonGroup alignButtonGroup = new ButtonGroup();

        JToggleButton leftAlignButton = new JToggleButton(IconLoader
                .getIcon("text_left.gif"));
        leftAlignButton.addActionListener(this);
        leftAlignButton.setActionCommand("alignleft");
        // Only the button whose index matches alignment starts selected, and the ButtonGroup keeps
        // at most one selected afterwards.
        if (alignment == 0)
            leftAlignButton.setSelected(true);
        formPanel.add(leftAlignButton, "4,0");
        alignButtonGroup.add(leftAlignButton);

        JToggleButton centerAlignButton = new JToggleButton(IconLoader
                .getIcon("text_center.gif"));
        centerAlignButton.addActionListener(this);
        centerAlignButton.setActionCommand("aligncenter");
        if (alignment == 1)
            centerAlignButton.setSelected(true);
        formPanel.add(centerAlignButton, "6,0");
        alignButtonGroup.add(centerAlignButton);

        JToggleButton rightAlignButton = new JToggleButton(IconLoader
                .getIcon("text_right.gif"));
        rightAlignButton.addActionListener(this);
        rightAlignButton.setActionCommand("alignright");
        if (alignment == 2)
            rightAlignButton.setSelected(true);
        formPanel.add(rightAlignButton, "8,0");
        alignButtonGroup.add(rightAlignButton);

        double[][] formSize2 = { 
				                 { 50.0, 28.0, 20.0, 70.0, 2.0, 70.0, 15.0, TableLayout.FILL },
				                 { TableLayout.FILL }
                               };

        JPanel formPanel2 = new JPanel(new TableLayout(formSize2));

        formPanel2.add(new JLabel("Color:  ", JLabel.RIGHT), "0,0");
        // The button shows the current color as its background. Content-area filling is off and
        // opacity is on so that the background is painted instead of the usual button face.
        colorButton = new JButton();
        colorButton.setContentAreaFilled(false);
        colorButton.setOpaque(true);
        colorButton.setBorder(new LineBorder(Color.black));
        colorButton.setBackground(color);
        colorButton.addActionListener(this);
        colorButton.setActionCommand("color");
        formPanel2.add(colorButton, "1,0");

        JToggleButton boldButton = new JToggleButton("<html><b>Bold");
        boldButton.addActionListener(this);
        boldButton.setActionCommand("bold");
        // Bold starts on for BOLD or BOLD+ITALIC; with BOLD = 1 and ITALIC = 2 these are the
        // styles 1 and 3.
        boldButton.setSelected((style == Font.BOLD)
                || (style == (Font.BOLD + Font.ITALIC)));
        formPanel2.add(boldButton, "3,0");

        JToggleButton italicButton = new JToggleButton("<html><i>Italic");
        italicButton.addActionListener(this);
        italicButton.setActionCommand("italic");
        italicButton.setSelected((style == Font.ITALIC)
                || (style == (Font.BOLD + Font.ITALIC)));
        formPanel2.add(italicButton, "5,0");

        JCheckBox antialiasCheckBox = new JCheckBox("Antialias");
        antialiasCheckBox.addActionListener(this);
        antialiasCheckBox.setActionCommand("antialias");
        antialiasCheckBox.setSelected(antialias);
        formPanel2.add(antialiasCheckBox, "7,0");

        ctn.add(formPanel2, "1,3");

        textArea = new JTextArea(initialText);
        ctn.add(new JScrollPane(textArea), "1,5");

        // The two 0.5 columns split the leftover width equally, which centers OK (column 1) and
        // Cancel (column 3) with a 25-pixel gap.
        double[][] btnPnlSize = { 
				                  { .5, 100.0, 25.0, 90.0, .5 },
				                  { TableLayout.FILL }
                                };
        JPanel btnPnl = new JPanel(new TableLayout(btnPnlSize));
        JButton jb = new JButton("Cancel");
        jb.addActionListener(this);
        jb.setActionCommand("cancel");
        btnPnl.add(jb, "3,0");

        jb = new JButton("OK");
        jb.addActionListener(this);
        jb.setActionCommand("ok");
        btnPnl.add(jb, "1,0");
        ctn.add(btnPnl, "1,7");
        
        // The size is fixed at 400 by 300 and the dialog is centered on the parent. setVisible
        // comes last because it blocks until the modal dialog closes.
        dialog.setSize(400, 300);
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog, parentWindow));
        dialog.setResizable(false);
        dialog.addWindowListener(this);
        dialog.setVisible(true);
    }

    @Override
	public void itemStateChanged(ItemEvent e) {
        // A combo box also fires DESELECTED for the item it leaves; only the SELECTED event for
        // the new item is used.
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;
        // The two combo boxes are told apart by the names "font" and "size" set in buildDialog.
        String source = ((Component) e.getSource()).getName();
        if (source == null)
            return;
        if (source.equals("font")) {
            fontName = (String) e.getItem();

        } else if (source.equals("size")) {
            // A typed size that is no number leaves the size as it was.
            try {
                fontSize = Float.parseFloat((String) e.getItem());
            } catch (NumberFormatException nfe) {
            }
        }

    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd == null)
            return;
        if (cmd.equals("bold")) {
            if (((JToggleButton) ae.getSource()).isSelected()) {
                // Adds bold to the style kept in the field, e.g. ITALIC (2) becomes BOLD+ITALIC
                // (3); a style that is already bold stays unchanged.
                switch (style) {
                case Font.ITALIC:
                    style = Font.ITALIC + Font.BOLD;
                    break;
                case Font.PLAIN:
                    style = Font.BOLD;
                }
            } else {
                // Removes bold, so 3 becomes 2 and 1 becomes 0.
                switch (style) {
                case Font.ITALIC + Font.BOLD:
                    style = Font.ITALIC;
                    break;
                case Font.BOLD:
                    style = Font.PLAIN;
                    break;
                }
            }

        } else if (cmd.equals("italic")) {
            if (((JToggleButton) ae.getSource()).isSelected()) {
                // Mirrors the bold case with italic, so BOLD (1) becomes 3 and PLAIN (0) becomes
                // 2.
                switch (style) {
                case Font.BOLD:
                    style = Font.ITALIC + Font.BOLD;
                    break;
                case Font.PLAIN:
                    style = Font.ITALIC;
                }
            } else {
                switch (style) {
                case Font.ITALIC + Font.BOLD:
                    style = Font.BOLD;
                    break;
                case Font.ITALIC:
                    style = Font.PLAIN;
                    break;
                }
            }

        } else if (cmd.equals("cancel")) {
        	// The EditorContext is left untouched; only the text tool's editing state is switched
        	// off before closing.
        	editorContext.getLayer().getEditCanvas().getTextTool().setEditing(false);
            dialog.dispose();
            
        } else if (cmd.equals("ok")) {
            // When applyText refuses blank text it returns false, and the dialog stays open so the
            // user can correct it.
            if (applyText()) {
                dialog.dispose();
                final AbstractLayer layer = editorContext.getLayer();
                final ImageShadow shadow = layer.getShadow();
                // A layer with a shadow gets a new ShapedTextElement built over the unit rectangle
                // and the layer's shape. It copies color, opacity, size and offsets from the old
                // shadow and is rebuilt before it replaces the old one. The casts require the
                // layer to be a Background.
                if (null != shadow) {
                    final Rectangle2D.Double unit = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
                    final Shape shape = ((Background) layer).getShape();
                    final ImageShadow newShadow = new ShapedTextElement(unit, shape, (Background) layer);
                    newShadow.setColor(shadow.getColor());
                    newShadow.setOpacity(shadow.getOpacity());
                    newShadow.setSize(shadow.getSize());
                    newShadow.setOffsetX(shadow.getOffsetX());
                    newShadow.setOffsetY(shadow.getOffsetY());
                    newShadow.rebuild();
                    layer.setShadow(newShadow);
                }
                parentWindow.repaint();
            }
        } else if (cmd.equals("antialias")) {
            antialias = ((JCheckBox) ae.getSource()).isSelected();
        } else if (cmd.equals("color")) {
            openColorChooser();
        } else if (cmd.equals("alignleft")) {
            alignment = 0;
        } else if (cmd.equals("aligncenter")) {
            alignment = 1;
        } else if (cmd.equals("alignright")) {
            alignment = 2;
        } else if (cmd.equals("OK")) {
            applyChosenColor();
        }

    }
    
    /**
     * Because the field is static, one chooser reference is shared by all instances. Each
     * openColorChooser call replaces it, and applyChosenColor reads the one opened last.
     */
    private static ColorChooserDialog colorChooser = null;

    private void openColorChooser() {
        // Opens over this dialog, starting from the button's current background color.
        colorChooser = new ColorChooserDialog(colorButton, "Choose Shadow Color",
                true, this, this, colorButton.getBackground(), dialog, true, false, true);
    }

    private void applyChosenColor() {
        java.awt.Color colorChosen = colorChooser.getSelectedColor();
        // A null selection leaves both the button and the color field unchanged.
        if (colorChosen == null)
            return;
        colorButton.setOpaque(true);
        colorButton.setContentAreaFilled(false);
        colorButton.setBackground(colorChosen);

        colorButton.setOpaque(true);
        colorButton.setContentAreaFilled(false);
        color = colorChosen;
    }

    @Override
	public void windowActivated(WindowEvent e) {
        // Each time the dialog becomes active, the text area gets focus with all of its text
        // selected, so typing replaces the starting text.
        textArea.requestFocusInWindow();
        textArea.selectAll();        
    }

    @Override
	public void windowClosed(WindowEvent e) {
    }

    @Override
	public void windowClosing(WindowEvent e) {
    }

    @Override
	public void windowDeactivated(WindowEvent e) {
    }

    @Override
	public void windowDeiconified(WindowEvent e) {
    }

    @Override
	public void windowIconified(WindowEvent e) {
    }

    @Override
	public void windowOpened(WindowEvent e) {
    }
    /**
     * Returns false with a warning when the text is blank. Otherwise it copies every setting into
     * the EditorContext, runs updateText and updateBounds, refreshes the canvas, marks it modified
     * and returns true.
     */
    private boolean applyText() {

        String str = textArea.getText();

        // Text made only of whitespace counts as empty.
        if ("".equals(str.trim())) {
            DialogUtils.showMessage(dialog,
                            "<html>Please enter in some text. <p><p>If you would like to remove the text layer <p>please use the \"-\" button on the layers panel.",
                            "Enter Text", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        String newString = "";
        
        // strip trailing spaces from each line
        StringTokenizer tok = new StringTokenizer(str, "\n", true);
        // The tokenizer also returns the "\n" delimiters as tokens, so line breaks are kept while
        // each line loses its trailing spaces: "ab  \ncd " becomes "ab\ncd". Only spaces are
        // removed, so trailing tabs stay.
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();
            for (int i = s.length() - 1; i >= 0
                    && s.substring(i, i + 1).equals(" "); i--) {
                s = s.substring(0, i);
            }
            if (s.length() == 0) {
                s = "";
            }
            newString = newString + s;
        }

        // ADD TEXT LAYER TO EDITOR CONTEXT
        str = newString;
        // All properties are set before updateText and updateBounds are called.
        editorContext.setAntialias(antialias);
        editorContext.setColor(color);
        editorContext.setFontSize(fontSize);
        editorContext.setStyle(style);
        editorContext.setText(str);
        editorContext.setFontName(fontName);
        editorContext.setAlignment(alignment);
        editorContext.updateText();

        editorContext.updateBounds();

        editorContext.getLayer().getEditCanvas().refresh();

        editorContext.getLayer().getEditCanvas().setModified(true);
        return true;
    }

}
