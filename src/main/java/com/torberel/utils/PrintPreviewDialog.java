package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PrintPreviewDialog extends JDialog implements ActionListener {

    /**
     * One shared dialog is used by display(). The owner from the first call is kept, and owners
     * passed later are ignored.
     */
    private static PrintPreviewDialog instance = null;

    // dashed stroke
    private static Stroke dashedStroke =
            new BasicStroke(1,
                    BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL,
                    0,
                    new float[]{5, 5},
                    0);


    private static final String PREVIOUS_LABEL = "Previous";
    private static final String NEXT_LABEL = "Next";
    private static final String PRINT_LABEL = "Print";
    /**
     * View mode, page is visible - printing controls are not visible - only a "close" button
     */
    public static final int MODE_VIEW = 1;
    /**
     * Print mode, only one print button will be shown - "PRINT"
     */
    public static final int MODE_PRINT = 2;

    private Pageable pageable;
    private int pageIndex;

    private JLabel imageLabel;
    private JLabel pageCountLabel;
    private JButton nextButton;
    private JButton previousButton;
    private JButton printButton;
    private JScrollPane scrollPane;

    private BufferedImage pageImage;

    /**
     * The pageable must have at least one page, because setPageable renders page 0 at once.
     */
    public static PrintPreviewDialog display(Pageable p, JFrame owner) {
        if (instance == null) {
            if (owner == null) instance = new PrintPreviewDialog();
            else instance = new PrintPreviewDialog(owner);
        }
        instance.setPageable(p);
        instance.setVisible(true);
        return instance;
    }

    public static PrintPreviewDialog display(Pageable p) {
        return display(p, null);
    }

    /**
     * printMode must be set before initLayout runs, because initLayout chooses between the Print
     * and Close buttons.
     */
    private boolean printMode = true;
    private Window owner = null;

    public PrintPreviewDialog(JFrame owner) {
        super(owner);
        this.owner = owner;
        initLayout();
    }

    public PrintPreviewDialog(JDialog owner) {
        super(owner);
        this.owner = owner;
        initLayout();
    }

    public PrintPreviewDialog(JDialog owner, int mode) {
        super(owner);
        this.owner = owner;
        // Any mode other than MODE_PRINT gives a Close button in place of Print.
        printMode = (mode == MODE_PRINT);
        initLayout();
    }

    /**
     * Without an owner the dialog is not positioned.
     */
    public PrintPreviewDialog() {
        initLayout();
    }

    private void initLayout() {
        setTitle("Print Preview");

        Container contentPane = getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        contentPane.setLayout(gbl);

        // Add the navigation buttons
        // This panel fills the width of the whole window,
        //     but only 1 vertical cell.
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row for component
        c.weightx = 1.0;


        JPanel navigatePanel = new JPanel();
        // if print mode is set only add print button
        if (printMode) {
            printButton = new JButton(PRINT_LABEL);
            printButton.setActionCommand(PRINT_LABEL);
            printButton.addActionListener(this);
        } else {  // close button
            printButton = new JButton("Close");
            printButton.setActionCommand("close");
            printButton.addActionListener(this);

        }
        pageCountLabel = new JLabel();
        previousButton = new JButton(PREVIOUS_LABEL);
        previousButton.setActionCommand(PREVIOUS_LABEL);
        previousButton.addActionListener(this);

        nextButton = new JButton(NEXT_LABEL);
        nextButton.setActionCommand(NEXT_LABEL);
        nextButton.addActionListener(this);

        navigatePanel.add(printButton);
        navigatePanel.add(pageCountLabel);
        navigatePanel.add(previousButton);
        navigatePanel.add(nextButton);

        gbl.setConstraints(navigatePanel, c);
        contentPane.add(navigatePanel);

        // Add a scroll pane to contain the displayed image
        // This will fill the rest of the window
        c.gridheight = GridBagConstraints.REMAINDER; //end column for component
        c.weighty = 1.0;

        imageLabel = new JLabel();

        scrollPane = new JScrollPane(imageLabel);
        imageLabel.setHorizontalAlignment(JLabel.CENTER);

        gbl.setConstraints(scrollPane, c);
        contentPane.add(scrollPane);
        this.setSize(800, 700);

        if (owner != null) {
            // When the owner is the light table tool box, the dialog is placed relative to the
            // main frame instead.
            if (owner.getClass().getName().equals("com.torberel.client.ImageGroupPanel$ToolBox")) {
                this.setLocation(DialogUtils.getCenteredLocation(this, ImageMain.instance));
            } else {
                this.setLocation(DialogUtils.getCenteredLocation(this, owner));
            }
        }

        // The dialog becomes visible during construction, before any pageable is set.
        this.setVisible(true);

    }

    public void setPageable(Pageable p) {
        pageable = p;
        // A new pageable always starts at the first page.
        pageIndex = 0;
        renderPage();

    }

    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();
        if (cmd.equals(PREVIOUS_LABEL)) {
            // The buttons are disabled at either end, which keeps pageIndex within 0 to
            // pageCount-1.
            pageIndex--;
            renderPage();
        } else if (cmd.equals(NEXT_LABEL)) {
            pageIndex++;
            renderPage();
        } else if (cmd.equals(PRINT_LABEL)) {
            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPageable(pageable);

            // The job prints only if the user confirms the printer dialog.
            if (printJob.printDialog()) {

                try {
                    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                    printJob.print();

                } catch (PrinterException e) {
                    System.err.println("Error printing: " + e);
                }
                this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        } else if (cmd.equals("close")) {
            setVisible(false);
        }

    }

    private void renderPage() {

        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        Printable p = pageable.getPrintable(pageIndex);
        PageFormat pageFormat = pageable.getPageFormat(pageIndex);
        int pageCount = pageable.getNumberOfPages();

        // If we are at the first page,
        //     disable the "Previous" button
        // Else make sure "Previous" is enabled
        if (pageIndex == 0) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }

        // If we are at the last page,
        //     disable the "Next" button
        // Else make sure "Next" is enabled
        if (pageIndex == (pageCount - 1)) {
            // With a single page, both Previous and Next are disabled.
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }

        // Get the full page width (in points)
        double width = pageFormat.getWidth();

        // Get the full page height (in points)
        double height = pageFormat.getHeight();

        double imageableX, imageableY, imageableWidth, imageableHeight;
        imageableX = pageFormat.getImageableX();
        imageableY = pageFormat.getImageableY();
        imageableWidth = pageFormat.getImageableWidth();
        imageableHeight = pageFormat.getImageableHeight();

        // Make sure that pageImage is instantiated
        // and it's the same size as the full page
        if (pageImage == null) {
            pageImage =
                    new BufferedImage((int) width,
                            (int) height,
                            BufferedImage.TYPE_INT_RGB);
        }

        // in case of re-size, we need to reflect the page size
        if ((pageImage.getWidth(null) != (int) width) ||
                (pageImage.getHeight(null) != (int) height)) {

            // The buffer is reallocated only when the page size changes. Pages of the same size
            // reuse it.
            pageImage.flush();
            pageImage = null;

            System.gc();

            pageImage =
                    new BufferedImage((int) width,
                            (int) height,
                            BufferedImage.TYPE_INT_RGB);
        }

        // Get a Graphics2D object that we can work with
        Graphics2D g2 = pageImage.createGraphics();

        // Set the page count label
        pageCountLabel.setText(String.valueOf(pageIndex + 1) +
                "/" + String.valueOf(pageCount));
        try {

            // Make the page entirely white
            g2.clearRect(0, 0,
                    (int) width,
                    (int) height);
            g2.setColor(Color.white);
            // The reused buffer still holds the previous page, so it is cleared to white first.
            g2.fill(new Rectangle2D.Double(0, 0, width, height));

            // Have the page paint itself.
            // If the printable supports page specific rendering it is used,
            // otherwise the printable's print method renders the page.
            if (p instanceof PageRenderer) {
                ((PageRenderer) p).renderPage(g2, pageFormat, pageIndex);
            } else {
                // The return value of print is not checked.
                p.print(g2, pageFormat, pageIndex);
            }

            // Get a Graphics2D object that we can work with
            g2 = pageImage.createGraphics();

            // Fill the page margins with white
            g2.setColor(Color.white);
            // Margins are painted after the page, so anything drawn outside the imageable area is
            // covered.
            g2.fill(new Rectangle2D.Double(0, 0, imageableX, height));
            g2.fill(new Rectangle2D.Double(0, 0, width, imageableY));
            g2.fill(new Rectangle2D.Double(imageableX + imageableWidth, 0, width - (imageableX + imageableWidth), height));
            g2.fill(new Rectangle2D.Double(0, imageableY + imageableHeight, width, height - (imageableY + imageableHeight)));

            // Draw a box around the entire page
            g2.setColor(Color.black);
            // Width and height are reduced by 1 so the right and bottom edges fall inside the
            // image.
            g2.draw(new Rectangle2D.Double(0, 0, width - 1, height - 1));

            // Switch to the dashed stroke and back again
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(dashedStroke);
            g2.setStroke(oldStroke);

            // Set the image on the image label
            imageLabel.setIcon(new ImageIcon(pageImage));
            imageLabel.setText("");

            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } catch (PrinterException e) {

            // Something went wrong
            imageLabel.setIcon(null);
            // The exception text is shown in place of the page image.
            imageLabel.setText(e.toString());
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }


}
