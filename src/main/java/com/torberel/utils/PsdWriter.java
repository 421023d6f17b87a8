/*
 * Exports one album page as a layered PSD file on a background thread. writeFile emits the
 * sections in file order: header, empty colour mode data, one resolution resource, the layer and
 * mask section, then a flat white merged image, and it closes the stream even when a write fails.
 * The layer section is built in two passes over the same layer list. computeLayerInfo fills one
 * LayerInfo per layer and adds up every byte length; writeLayers then writes records, effects and
 * channel pixels that must total exactly those lengths. Page coordinates become pixels through
 * scaleToPixels, using either the project's DefaultDPI setting or the app DPI as
 * ImageMain.useAppDpi chooses, while small helpers write big-endian numbers and descriptor items
 * and TdtaWriter renders a text dictionary into a fixed buffer.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationManager2;
import com.torberel.client.album.flush.Album;
import com.torberel.client.album.flush.AbstractLayer;
import com.torberel.client.album.flush.AlbumModel;
import com.torberel.client.album.flush.Background;
import com.torberel.client.album.flush.EditorContext;
import com.torberel.client.album.flush.FrameImageArea;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageShadow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.LayerContent;
import com.torberel.utils.order.OrderOption;

import javax.swing.JOptionPane;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance does one export: the constructor already opens, and so creates or truncates, the
 * target file, and run does the work once the thread is started. The fields below are shared
 * between the length pass and the write pass, so they belong to that one export.
 */
public class PsdWriter extends Thread {
    public static int version = 2;
    /**
     * Single output for every write helper; closeStream sets it to null once writeFile finishes,
     * so a write after that would throw a NullPointerException.
     */
    protected BufferedOutputStream out = null;
    public static final int bufferSize = 250;
    private AlbumModel project = null;
    /**
     * page is project.getComposite(), taken once in the constructor; its size in inches and in
     * page units drives every pixel conversion, and its layers are what gets exported.
     */
    private Album page = null;
    /**
     * Last image loaded while writing channel data; writeMaskChannel also reuses it to hold a text
     * or frame mask.
     */
    private BufferedImage currentImage = null;

    /**
     * channels, width and height are set by writeHeader and reused by writeWhiteImage for the
     * merged image size; depth is set by initDepth and written as the image resources length, not
     * as a bit depth.
     */
    protected int channels, width, height, depth;
    protected class ImageResources {
        int uid, resourceSize;

        String resourceName;

        public String toString() {
            return new StringBuffer("ImageResource -uid ").append(uid).append(" name ").append(resourceName)
                    .append(" size ").append(resourceSize).toString();
        }
    }

    protected ArrayList layers = null;

    /**
     * Byte lengths summed by computeLayerInfo and computeMaskInfoLength before any layer bytes go
     * out; writeLayers writes them as section headers, so every byte it writes afterwards has to
     * have been counted here first.
     */
    protected int sectionLength, layerInfoLength, maskInfoLength;

    /**
     * Size of the list given to computeLayerInfo, which includes the added white layer and the
     * colour layers, not only the page's own layers.
     */
    protected int layerCount;

    protected boolean writeMergedImage = true;
    /**
     * Set true while computeLayerInfo handles a layer, and the list always holds at least the
     * white layer; it makes computeMaskInfoLength count the 16-byte global mask block and
     * writeLayers write it.
     */
    protected boolean hasExtraChannels = false;
    /**
     * One entry per layer, in the list order used by both passes; writeLayers indexes it in step
     * with its own walk over that same list.
     */
    protected LayerInfo[] layerInfos = null;
    protected int layerIndex;

    /**
     * Per-layer state produced by computeLayerInfo and read by writeLayers, writeEffects and the
     * channel writers: pixel geometry, channel ids and lengths, blending ranges, effect settings
     * and the byte size of each part of the record.
     */
    protected class LayerInfo {
        /**
         * extraDataFieldLen is the total written as the layer's extra data length; layerMaskLen,
         * layerBlendingRangesLen and effectsLayerInfoLen are sizes of parts inside it, and each
         * compute method also adds its own 4-byte length fields to that total. textLayerInfoLen is
         * zeroed for Background layers.
         */
        int extraDataFieldLen = 0, layerBlendingRangesLen = 0, layerMaskLen = 0, effectsLayerInfoLen = 0,
                textLayerInfoLen = 0, tdtaLen = 0;
        //project image
        boolean hasFile = false;
        /**
         * Image file of a regular layer, which writeMaskChannel reloads to build the mask; hasFile
         * is true only when the layer's first item had one.
         */
        File file = null;
        /**
         * The item's image scale; writeMaskChannel rescales the reloaded file by it unless it is
         * 0.
         */
        float imageScale = 0f;
        //user's
        ImageItem imageItem;
        //borders (frames/text and layer)
        Shape shape = null;
        /**
         * Crop as fractions of the whole image; text and frame layers get a full 0,0,1,1 crop.
         */
        CropMask cropMask = null;
        //flipping
        boolean flippedH = false, flippedV = false;
        //bounds
        int x = 0, y = 0, w = 0, h = 0/*bounds of rotated area*/, posX = 0, posY = 0, posW = 0, posH = 0;
        /**
         * Page-unit bounds of the whole content (the uncropped photo, the text image or the frame
         * area), converted to pixels where needed.
         */
        Rectangle2D originalBounds = null;
        /**
         * Rotation in degrees used for geometry; computeLayerInfo forces it to 0 for text and
         * frame layers, while rotation keeps the layer's value so the shadow offset can still be
         * turned.
         */
        double angle;
        /**
         * Copies of w and h taken in writeLayers before any pixel data is written; for unrotated
         * layers writeLayerImage scales to them when the content's own pixel size differs.
         */
        int sourceW, sourceH;

        /**
         * nChan is 5 for every layer (alpha, red, green, blue and the layer mask), and chanID and
         * chanImgLen are sized from it.
         */
        int nChan = 0;
        int[] chanID = null;
        int[] chanImgLen = null;

        /**
         * Blending range values, all set by computeBlendingRanges to the full 0 to 65535 span.
         */
        int compWhiteSource = 0, compBlackSource, compWhiteDest, compBlackDest;
        int[] chanWhiteSource = null, chanWhiteDest = null, chanBlackSource = null, chanBlackDest = null;

        /**
         * bgColor is the layer colour as given; layerColor is the same colour, or null when its
         * alpha is 0, and a non-null layerColor adds a colour fill effect.
         */
        Color bgColor = null, layerColor;
        /**
         * opacity is the layer opacity scaled to 0..255; effectNo counts the fill, stroke and drop
         * shadow effects written for the layer.
         */
        int opacity = 100, effectNo = 0;
        int strokeSize = 0;
        Color strokeColor;
        /**
         * Shadow settings from the layer, turned by the layer rotation and converted to pixels in
         * computeEffects; shadowOpacity is a percentage.
         */
        int shadowLength = 0, shadowOpacity = 100, shadowX = 0, shadowY = 0;
        Color shadowColor;
        //text
        double rotation;
        /**
         * isText marks Background layers, whose content comes from textImage; isFrame marks
         * FrameLayer layers, whose content comes from frameImageArea.
         */
        boolean isText;
        EditorContext textImage;
        //frame
        boolean isFrame;
        FrameImageArea frameImageArea;

        //extra info on the layer image mask
        int alpha = 0;
        /**
         * hasMask is set by computeMaskLength; maskX..maskH is the pixel rectangle written as the
         * layer mask bounds and sizes the mask channel.
         */
        boolean hasMask = false;
        int maskX = 0, maskY = 0, maskW = 0, maskH = 0;
        /**
         * Debug dump of the fields; the arrays print as object references, not as their contents.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("\nLayer ************************/n");
            sb.append(new StringBuffer("extraDataFieldLen: ").append(extraDataFieldLen).append("\n").toString());
            sb.append(new StringBuffer("layerBlendingRangesLen: ").append(layerBlendingRangesLen).append("\n")
                    .toString());
            sb.append(new StringBuffer("layerMaskLen: ").append(layerMaskLen).append("\n").toString());
            sb.append(new StringBuffer("effectsLayerInfoLen: ").append(effectsLayerInfoLen).append("\n").toString());
            sb.append(new StringBuffer("textLayerInfoLen: ").append(textLayerInfoLen).append("\n").toString());
            sb.append(new StringBuffer("tdtaLen: ").append(tdtaLen).append("\n").toString());
            sb.append(new StringBuffer("x: ").append(x).append("\n").toString());
            sb.append(new StringBuffer("y: ").append(y).append("\n").toString());
            sb.append(new StringBuffer("w: ").append(w).append("\n").toString());
            sb.append(new StringBuffer("h: ").append(h).append("\n").toString());
            sb.append(new StringBuffer("posX: ").append(posX).append("\n").toString());
            sb.append(new StringBuffer("posY: ").append(posY).append("\n").toString());
            sb.append(new StringBuffer("posW: ").append(posW).append("\n").toString());
            sb.append(new StringBuffer("posH: ").append(posH).append("\n").toString());
            sb.append(new StringBuffer("nChan: ").append(nChan).append("\n").toString());
            sb.append(new StringBuffer("chanID: ").append(chanID).append("\n").toString());
            sb.append(new StringBuffer("chanImgLen: ").append(chanImgLen).append("\n").toString());
            sb.append(new StringBuffer("compWhiteSource: ").append(compWhiteSource).append("\n").toString());
            sb.append(new StringBuffer("compBlackSource: ").append(compBlackSource).append("\n").toString());
            sb.append(new StringBuffer("compWhiteDest: ").append(compWhiteDest).append("\n").toString());
            sb.append(new StringBuffer("compBlackDest: ").append(compBlackDest).append("\n").toString());
            sb.append(new StringBuffer("chanWhiteSource: ").append(chanWhiteSource).append("\n").toString());
            sb.append(new StringBuffer("chanWhiteDest: ").append(chanWhiteDest).append("\n").toString());
            sb.append(new StringBuffer("chanBlackSource: ").append(chanBlackSource).append("\n").toString());
            sb.append(new StringBuffer("chanBlackDest: ").append(chanBlackDest).append("\n").toString());
            sb.append(new StringBuffer("bgColor: ").append(bgColor).append("\n").toString());
            sb.append(new StringBuffer("opacity: ").append(opacity).append("\n").toString());
            sb.append(new StringBuffer("effectNo: ").append(effectNo).append("\n").toString());
            sb.append(new StringBuffer("strokeSize: ").append(strokeSize).append("\n").toString());
            sb.append(new StringBuffer("strokeColor: ").append(strokeColor).append("\n").toString());
            sb.append(new StringBuffer("shadowLength: ").append(shadowLength).append("\n").toString());
            sb.append(new StringBuffer("shadowOpacity: ").append(shadowOpacity).append("\n").toString());
            sb.append(new StringBuffer("shadowX: ").append(shadowX).append("\n").toString());
            sb.append(new StringBuffer("shadowY: ").append(shadowY).append("\n").toString());
            sb.append(new StringBuffer("shadowColor: ").append(shadowColor).append("\n").toString());
            sb.append(new StringBuffer("isText: ").append(isText).append("\n").toString());
            sb.append(new StringBuffer("textImage: ").append(textImage).append("\n").toString());
            sb.append(new StringBuffer("alpha: ").append(alpha).append("\n").toString());
            sb.append(new StringBuffer("hasMask: ").append(hasMask).append("\n").toString());
            sb.append(new StringBuffer("maskX: ").append(maskX).append("\n").toString());
            sb.append(new StringBuffer("maskY: ").append(maskY).append("\n").toString());
            sb.append(new StringBuffer("maskW: ").append(maskW).append("\n").toString());
            sb.append(new StringBuffer("maskH: ").append(maskH).append("\n").toString());
            sb.append(new StringBuffer("angle: ").append(angle).append("\n").toString());
            sb.append("******************************\n");
            return sb.toString();
        }
    }

    protected BufferedImage[] mergedImages = null;
    protected boolean hasPreview = false;
    /**
     * Width of the value blocks packBits cuts each row into, so no run or literal produced from
     * one block can cover more than 128 values.
     */
    public static final int blockSize = 128;
    /**
     * Buffers filled by packBits, per-row byte counts and compressed data; the two positions say
     * how many bytes of each are valid, and only that many are written by writeRleChannels.
     */
    protected byte[] channelBytes, channelRleBytes;
    protected int channelBytesPos, rleBytesPos;

    /**
     * Opens the output at once with a 4 KB buffer; if that throws, no instance exists and nothing
     * else has been set up.
     */
    public PsdWriter(File f, AlbumModel project) throws IOException {
        this.project = project;
        this.page = project.getComposite();
        out = new BufferedOutputStream(new FileOutputStream(f), 4096);
    }

    /**
     * Two System.gc calls come first to free memory for the large images loaded later. Only an
     * IOException is reported, as an HTML dialog with its text plus a stack trace; any other
     * exception ends the thread without a dialog, though writeFile still closes the stream.
     */
    public void run() {
        for (int i = 0; i < 2; i++)
            System.gc();
        try {
            writeFile();
        } catch (IOException ex) {
            String msg = (new StringBuffer("<html>There was an error saving as PSD :<p><p>")).append(ex.toString())
                    .toString();
            DialogUtils.showMessage(project.getEditor().getFrame(), msg,
                    "Error Saving PSD", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * The calls must stay in this order because each writes the next section straight to the
     * stream. The finally closes the stream on success and on failure alike, so a failed export
     * leaves a partly written file behind.
     */
    protected void writeFile() throws IOException {
        try {
            writeHeader();
            writeColorModeData();
            writeImageResources();
            writeLayersAndMasks();
            writeImageData();
        } finally {
            closeStream();
        }
    }

    /**
     * Pixel size is page inches times DPI, truncated: 8.5 by 11 inches at 300 dpi gives 2550 by
     * 3300. The header is the 8BPS signature, version 1, six reserved zero bytes, 3 channels,
     * height before width, 8 bits per channel and colour mode 3, RGB.
     */
    protected void writeHeader() throws IOException {
        channels = 3;
        // scaleToPixels and scaleLength make the same DPI choice, so the canvas and the layer
        // coordinates share one scale.
        if (!ImageMain.useAppDpi) {
            width = (int) (page.getWidthInches() * ((Integer) project.getSettings().get("DefaultDPI")).intValue());
            height = (int) (page.getHeightInches() * ((Integer) project.getSettings().get("DefaultDPI")).intValue());
        } else {
            width = (int) (page.getWidthInches() * AppSettings.getDpi());
            height = (int) (page.getHeightInches() * AppSettings.getDpi());
        }
        writeAscii("8BPS");
        writeShort(1);
        writeZeros(6);
        writeShort(channels);
        writeInt(height);
        writeInt(width);
        writeShort(8);
        writeShort(3);
    }

    /**
     * Colour mode data is just its length, 0, since RGB has none.
     */
    protected void writeColorModeData() throws IOException {
        writeInt(0);
    }

    /**
     * initDepth must come first, because writeResolutionInfo writes depth as this section's
     * length.
     */
    protected void writeImageResources() throws IOException {
        initDepth();
        writeResolutionInfo();
    }

    /**
     * Builds the list that becomes the file's layers: a copy of the page's layers, a white layer
     * added at index 0, and a colour layer inserted just before each layer whose first item has an
     * image file and whose colour is visible. The list is then measured and written in that same
     * order.
     */
    protected void writeLayersAndMasks() throws IOException {
        ArrayList alLayers = new ArrayList(page.getLayers());
        // Unit-size bounds for the white layer, which still goes through scaleToPixels like every
        // other layer.
        Rectangle2D r = new Rectangle2D.Double(0, 0, 1, 1);
        //white background layer
        AbstractLayer newBg = new AbstractLayer(page, page.getLayers().size(), r, project.getSession(),
                Color.WHITE);
        // Opacity 0 becomes LayerInfo.opacity 0, which feeds the iOpa fill byte and the colour
        // fill percentage, not the record's opacity byte.
        newBg.setOpacity(0.0f);
        alLayers.add(0, newBg);
        //colour layer below each image layer
        int c = 1;
        int inserted = 0;
        for (Iterator i = page.getLayers().iterator(); i.hasNext(); c++) {
            AbstractLayer layer = (AbstractLayer) i.next();
            if (layer instanceof Background)
                continue;
            // Only the layer's first item is checked; a layer with no image file, or with a fully
            // transparent colour, gets no colour layer.
            if (( (Layer)layer.getItems().iterator().next() ).getImageFile() == null
                    || layer.getColor().getAlpha() == 0)
                continue;
            AbstractLayer img = new AbstractLayer(page, c, layer.getArea(),
                    project.getSession(), layer.getColor());
            // The colour layer's rotation is truncated to whole degrees, so 12.7 becomes 12.
            img.setRotation((int) layer.getRotation());
            img.setOpacity(0f);
            alLayers.add(c+inserted, img);
            inserted++;
        }
        // computeLayerInfo fills layerInfos and every length writeLayers writes first, so it must
        // run before writeLayers and on the same list.
        computeLayerInfo(alLayers);
        writeLayers(alLayers);
    }

    /**
     * Hook setting the resource section length; it has to equal the bytes writeResolutionInfo
     * emits after writing it.
     */
    protected void initDepth() {
        depth = 28;
    }

    /**
     * The 28 from initDepth is written as the image resources section length. It equals the one
     * block that follows: 4 signature, 2 id, 2 empty name, 4 size and 16 data bytes (each
     * resolution a 16.16 fixed-point number, then its two unit shorts).
     * Any added or resized resource changes that total.
     */
    protected void writeResolutionInfo() throws IOException {
        //some info for Adbe to use (not much)
        writeInt(depth);
        writeAscii("8BIM");
        // Resource id 1005 holds resolution info; the short after it is the empty name, padded to
        // an even length.
        writeShort(1005);
        writeShort(0);
        writeInt(16);
        // Shifting left by 16 makes a 16.16 fixed-point value: 300 dpi gives 300 * 65536 =
        // 19660800. This always uses AppSettings.getDpi, whichever DPI writeHeader used for the
        // pixel size.
        writeInt(AppSettings.getDpi() << 16);
        // Resolution unit 1, pixels per inch, then display unit 1, inches; the same pair follows
        // the vertical value.
        writeShort(1);
        writeShort(1);
        writeInt(AppSettings.getDpi() << 16);
        writeShort(1);
        writeShort(1);
    }

    /**
     * Returns the axis-aligned box around the bounds rotated by angle degrees about the centre of
     * the crop, which is in pixels relative to the bounds' origin. Example: bounds 0,0,100,50 with
     * a full crop 0,0,100,50 at 90 degrees turn about 50,25; the corners land at 75,-25, 75,75,
     * 25,75 and 25,-25, giving x 25, y -25, width 50, height 100.
     */
    private Rectangle2D rotatedBounds(Rectangle2D theoreticalBounds, Dimension imageDim, CropMask cropMask, float angle,
            double borderWidth) {
        //taking into account borders, image cropping and rotation
        //  calculate new bounds
        Rectangle2D crop = cropMask.getCropRect();
        Point2D rect[] = new Point2D[] {
                new Point2D.Double(theoreticalBounds.getMinX(), theoreticalBounds.getMinY()),
                new Point2D.Double(theoreticalBounds.getMaxX(), theoreticalBounds.getMinY()),
                new Point2D.Double(theoreticalBounds.getMaxX(), theoreticalBounds.getMaxY()),
                new Point2D.Double(theoreticalBounds.getMinX(), theoreticalBounds.getMinY() + theoreticalBounds.getHeight()) };
        // Rotation centre is the bounds origin plus the middle of the crop rectangle, so a cropped
        // photo turns about the part that is shown.
        Point2D p = new Point2D.Double(theoreticalBounds.getX() + crop.getX() + crop.getWidth() / 2,
                theoreticalBounds.getY() + crop.getY() + crop.getHeight() / 2);
        //rotate contours
        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(angle), p.getX(), p.getY());//in radians
        // Only the first four slots are filled by the transform below.
        Point2D[] corners = new Point2D[8];
        at.transform(rect, 0, corners, 0, 4);
        double[] x = { corners[0].getX(), corners[1].getX(), corners[2].getX(), corners[3].getX() };
        double[] y = { corners[0].getY(), corners[1].getY(), corners[2].getY(), corners[3].getY() };
        //get the enclosing rectangle
        java.util.Arrays.sort(x);
        java.util.Arrays.sort(y);
        double finalX = x[0];
        double finalY = y[0];
        double width = Math.abs(x[3] - x[0]);
        double height = Math.abs(y[3] - y[0]);
        return new Rectangle2D.Double(finalX, finalY, width, height);
    }

    /**
     * For each layer it treats Background as text, FrameLayer as frame and any other as a regular
     * layer with one Layer item, then works out pixel bounds, mask bounds and channel lengths and
     * adds its record size to layerInfoLength. A record is 16 bounds + 2 channel count + 6 per
     * channel + 4 signature + 4 blend key + 4 single bytes + 4 extra length + the extra data. A
     * second loop then adds all channel data, which follows the records in the same block.
     */
    protected void computeLayerInfo(ArrayList layers) throws IOException {
        sectionLength = 0;
        layerInfoLength = 0;
        // This 4 counts the layer info length int that writeLayers writes after the section
        // length; computeMaskInfoLength adds 4 more for the mask info length int, so sectionLength
        // ends up equal to the bytes that follow its own field.
        sectionLength += 4;//section length
        this.layerCount = layers.size();
        // The layer count short belongs to the layer info block and is counted in its length.
        layerInfoLength += 2;//layer count
        layerInfos = new LayerInfo[layerCount];
        Iterator i = layers.iterator();
        for (int c = 0; c < layerCount; c++) {
            AbstractLayer layer = (AbstractLayer) i.next();
            layerInfos[c] = new LayerInfo();
            // Background layers are handled as text layers from here on; later code tests isText
            // and isFrame, not the layer class.
            if (layer instanceof Background)
                layerInfos[c].isText = true;
            else if (layer instanceof FrameLayer)
                layerInfos[c].isFrame = true;

            layerInfos[c].bgColor = layer.getColor();
            // Text and frame layers are measured unrotated, while rotation keeps the layer's value
            // so computeEffects can turn the shadow offset.
            if (layerInfos[c].isText || layerInfos[c].isFrame)
                layerInfos[c].angle = 0.0;//no rotation
            else
                layerInfos[c].angle = layer.getRotation();
            layerInfos[c].rotation = layer.getRotation();

            // Work on a clone so scaleToPixels changes only this copy, not the layer's own bounds.
            Rectangle2D rect = (Rectangle2D) layer.getBounds().clone();
            scaleToPixels(rect);

            // The area's rotated extent around the same centre; it becomes the layer rectangle of
            // a colour-only layer and the mask of any unrotated regular layer.
            Rectangle2D adjRect = rotatedCenteredBounds(rect, layerInfos[c].angle);
            ImageItem img = null;
            if (!layerInfos[c].isText && !layerInfos[c].isFrame) {//regular layer
                // Regular layers are read through their first item only.
                Layer l = (Layer) layer.getItems().iterator().next();//first (only) layer
                //image
                File imgFile = l.getImageFile();
                if (imgFile != null) {
                    // hasFile makes writeMaskChannel reload this file to build the mask.
                    layerInfos[c].hasFile = true;//required
                    layerInfos[c].file = imgFile;
                    layerInfos[c].imageScale = l.getImageScale();
                }
                //border
                Shape b = l.getShape();
                layerInfos[c].shape = b;
                //user's own image
                img = l.getImageItem();
                layerInfos[c].imageItem = img;
                //cropping
                CropMask cm = l.getCropMask();
                // A composite's photo area keeps the part of the photo it shows as a crop
                // (fractions of the photo).
                if (cm == null && l instanceof LayerContent && ((LayerContent) l).getCrop() != null)
                    cm = new CropMask(((LayerContent) l).getCrop(), CropMask.HORIZONTAL, 0, 0);
                layerInfos[c].cropMask = cm;
                //flipping
                ArrayList al = l.getOptions();
                // The loop stops at the first flip option it finds, so at most one of flippedH and
                // flippedV is set; options are matched by comparing their ids with the lab's flip
                // ids.
                if (al != null) {
                    for (Iterator j = al.iterator(); j.hasNext();) {
                        OrderOption option = (OrderOption) j.next();
                        if (project.getLab().getFlipHorizontal().equals(option.getId())) {
                            layerInfos[c].flippedH = true;
                            break;
                        } else if (project.getLab().getFlipVertical().equals(option.getId())) {
                            layerInfos[c].flippedV = true;
                            break;
                        }
                    }
                }
                //not simply upper left corner of position
                if (img != null) {
                    // The whole photo, placed so that its crop fills the area (a flipped photo's
                    // crop is mirrored with it).
                    Rectangle2D a = l.getBounds(false), k = cm.getCropRect();
                    // Example: area 10,20,40,30 with crop x 0.25 and width 0.5 gives kx 0.25 and a
                    // whole-photo x of 10 - 0.25 * 40 / 0.5 = -10 with width 80, whose crop part
                    // starts at -10 + 0.25 * 80 = 10. With flippedH and crop x 0.1, width 0.5, kx
                    // is 1 - 0.6 = 0.4.
                    double kx = layerInfos[c].flippedH ? 1 - k.getMaxX() : k.getX();
                    double ky = layerInfos[c].flippedV ? 1 - k.getMaxY() : k.getY();
                    layerInfos[c].originalBounds = new Rectangle2D.Double(a.getX() - kx * a.getWidth() / k.getWidth(),
                            a.getY() - ky * a.getHeight() / k.getHeight(), a.getWidth() / k.getWidth(),
                            a.getHeight() / k.getHeight());
                }
            } else if (layerInfos[c].isText) {//text layer
                // Text layers take the Background's shape, a full crop, and the text image's own
                // bounds as content bounds.
                layerInfos[c].shape = ((Background) layer).getShape();
                layerInfos[c].cropMask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), CropMask.HORIZONTAL, 1, 1);
                layerInfos[c].textImage = ((Background) layer).getTextImage();
                layerInfos[c].originalBounds = layerInfos[c].textImage.getBounds(false);
            } else {//frame
                layerInfos[c].frameImageArea = ((FrameLayer) layer).getFirstImageArea();
                layerInfos[c].shape = layerInfos[c].frameImageArea.getShape();
                //mask & file
                layerInfos[c].cropMask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), CropMask.VERTICAL, 1, 1);
                // The full crop is also stored back into the frame image area, so the export
                // changes that model object.
                layerInfos[c].frameImageArea.setCropMask(layerInfos[c].cropMask);
                layerInfos[c].originalBounds = layerInfos[c].frameImageArea.getBounds(false);
            }
            // posX..posH keep the unrotated pixel area; the rotated mask code and writeColorLayer
            // start from these.
            layerInfos[c].posX = (int) rect.getX();
            layerInfos[c].posY = (int) rect.getY();
            layerInfos[c].posW = (int) rect.getWidth();
            layerInfos[c].posH = (int) rect.getHeight();

            if (!layerInfos[c].isText && !layerInfos[c].isFrame) {
                // Colour-only layer: its rectangle is the rotated extent of the area itself.
                if (img == null) {//if no image
                    layerInfos[c].x = (int) adjRect.getX();
                    layerInfos[c].y = (int) adjRect.getY();
                    layerInfos[c].w = (int) adjRect.getWidth();
                    layerInfos[c].h = (int) adjRect.getHeight();
                    layerInfoLength += 16;
                    layerInfos[c].nChan = 5;
                    layerInfoLength += 2;
                } else {//if image
                    //find masks/bounds because of image rotation
                    Rectangle2D imgBounds = new Rectangle2D.Double();
                    // Photo layer: the whole photo rectangle in pixels, with the crop turned from
                    // fractions into pixels of that rectangle and rotated about the crop centre;
                    // the resulting box is the layer rectangle and sets the pixel count of every
                    // colour channel.
                    imgBounds.setRect(layerInfos[c].originalBounds);
                    scaleToPixels(imgBounds);
                    Dimension d = new Dimension((int) imgBounds.getWidth(), (int) imgBounds.getHeight());
                    //calculate mask relative to resized image
                    Rectangle2D imgCrop = new Rectangle2D.Double();
                    imgCrop.setRect(layerInfos[c].cropMask.getCropRect());
                    // Example: a photo rectangle 800 by 600 pixels with crop 0.25,0,0.5,1 gives a
                    // crop of 200,0,400,600.
                    imgCrop.setRect(imgBounds.getWidth() * imgCrop.getX(), imgBounds.getHeight() * imgCrop.getY(),
                            imgBounds.getWidth() * imgCrop.getWidth(), imgBounds.getHeight() * imgCrop.getHeight());
                    int orientation = layerInfos[c].cropMask.getOrientation();
                    Rectangle2D imgAdjRect = rotatedBounds(imgBounds, d, new CropMask(imgCrop, orientation, 1, 1),
                            (float) layerInfos[c].angle, 0.0);
                    layerInfos[c].x = (int) imgAdjRect.getX();
                    layerInfos[c].y = (int) imgAdjRect.getY();
                    layerInfos[c].w = (int) imgAdjRect.getWidth();
                    layerInfos[c].h = (int) imgAdjRect.getHeight();
                    layerInfoLength += 16;
                    layerInfos[c].nChan = 5;
                    layerInfoLength += 2;
                }
            } else {
                // Text and frame layers: the content bounds in pixels, unrotated, since their
                // angle is 0.
                Rectangle2D imgBounds = new Rectangle2D.Double();
                imgBounds.setRect(layerInfos[c].originalBounds);
                scaleToPixels(imgBounds);
                layerInfos[c].x = (int) imgBounds.getX();
                layerInfos[c].y = (int) imgBounds.getY();
                layerInfos[c].w = (int) imgBounds.getWidth();
                layerInfos[c].h = (int) imgBounds.getHeight();
                layerInfoLength += 16;
                layerInfos[c].nChan = 5;
                layerInfoLength += 2;
            }
            layerInfos[c].chanID = new int[layerInfos[c].nChan];
            layerInfos[c].chanImgLen = new int[layerInfos[c].nChan];
            layerInfos[c].chanWhiteSource = new int[4];
            layerInfos[c].chanWhiteDest = new int[4];
            layerInfos[c].chanBlackSource = new int[4];
            layerInfos[c].chanBlackDest = new int[4];

            //channel ids -1, 0, 1, 2, then -2 for the layer mask
            int ch;
            // Each colour channel length is w*h raw bytes plus the 2-byte compression code and one
            // pad byte when w*h is odd, matching what writeLayerImage and writeChannels emit.
            // Example: w 3 and h 5 give 15 bytes, padding 3, length 18.
            for (ch = 0; ch < 4; ch++) {
                layerInfos[c].chanID[ch] = ch - 1;
                layerInfoLength += 2;
                int maskPadding = 2;
                if ((layerInfos[c].w * layerInfos[c].h) % 2 != 0)//word aligned
                    maskPadding++;
                layerInfos[c].chanImgLen[ch] = layerInfos[c].w * layerInfos[c].h + maskPadding;
                layerInfoLength += 4;
            }
            // After the loop ch is 4, so mask id -2 lands in the last slot, and the mask length
            // further down is stored at that same index.
            hasExtraChannels = true;
            layerInfos[c].chanID[ch] = -2;
            layerInfoLength += 2;
            //get masks for the layers
            if (layerInfos[c].isText || layerInfos[c].isFrame) {
                // Text and frame masks cover exactly the layer rectangle.
                layerInfos[c].maskX = layerInfos[c].x;
                layerInfos[c].maskY = layerInfos[c].y;
                layerInfos[c].maskW = layerInfos[c].w;
                layerInfos[c].maskH = layerInfos[c].h;
            } else {
                // An unrotated regular layer uses adjRect, the area's own extent, as its mask.
                if (layerInfos[c].angle == 0.0) {//no rotation
                    layerInfos[c].maskX = (int) adjRect.getX();
                    layerInfos[c].maskY = (int) adjRect.getY();
                    layerInfos[c].maskW = (int) adjRect.getWidth();
                    layerInfos[c].maskH = (int) adjRect.getHeight();
                } else {
                    // The unrotated area is turned about its centre and its rounded corners sorted
                    // per axis; a same-sized copy at the origin is turned the same way and shifted
                    // so no corner is negative, and the bounds of that shifted copy, offsetXY,
                    // move the page box back by its offset and widen it by twice that. Example:
                    // area 200,100,100,50 at 90 degrees gives page box 225,75,50,100; the origin
                    // copy reaches y -25, is shifted by 25 and has bounds x 25, y 0, so the mask
                    // is 200,75,100,100.
                    Rectangle2D r = new Rectangle2D.Double(layerInfos[c].posX, layerInfos[c].posY, layerInfos[c].posW,
                            layerInfos[c].posH);
                    Point2D rect2D[] = new Point2D[] { new Point2D.Double(r.getMinX(), r.getMinY()),
                            new Point2D.Double(r.getMaxX(), r.getMinY()), new Point2D.Double(r.getMaxX(), r.getMaxY()),
                            new Point2D.Double(r.getMinX(), r.getMinY() + r.getHeight())
                    };
                    double midX, midY;
                    midX = r.getX() + r.getWidth() / 2;
                    midY = r.getY() + r.getHeight() / 2;
                    //rotate contours
                    AffineTransform at = new AffineTransform();
                    at.rotate(Math.toRadians(layerInfos[c].angle), midX, midY);
                    Point2D[] modCorners = new Point2D[8];
                    at.transform(rect2D, 0, modCorners, 0, 4);
                    int[] x = { Math.round((float) modCorners[0].getX()), Math.round((float) modCorners[1].getX()),
                            Math.round((float) modCorners[2].getX()), Math.round((float) modCorners[3].getX()) };
                    int[] y = { Math.round((float) modCorners[0].getY()), Math.round((float) modCorners[1].getY()),
                            Math.round((float) modCorners[2].getY()), Math.round((float) modCorners[3].getY()) };
                    java.util.Arrays.sort(x);
                    java.util.Arrays.sort(y);
                    Rectangle2D newPos = new Rectangle2D.Double();
                    newPos.setRect(0, 0, layerInfos[c].posW, layerInfos[c].posH);
                    rect2D = new Point2D[] { new Point2D.Double(newPos.getMinX(), newPos.getMinY()),
                            new Point2D.Double(newPos.getMaxX(), newPos.getMinY()),
                            new Point2D.Double(newPos.getMaxX(), newPos.getMaxY()),
                            new Point2D.Double(newPos.getMinX(), newPos.getMinY() + newPos.getHeight()) };
                    midX = newPos.getX() + newPos.getWidth() / 2;
                    midY = newPos.getY() + newPos.getHeight() / 2;
                    at = new AffineTransform();
                    at.rotate(Math.toRadians(layerInfos[c].angle), midX, midY);
                    modCorners = new Point2D[8];
                    at.transform(rect2D, 0, modCorners, 0, 4);
                    int[] x0 = { Math.round((float) modCorners[0].getX()), Math.round((float) modCorners[1].getX()),
                            Math.round((float) modCorners[2].getX()), Math.round((float) modCorners[3].getX()) };
                    int[] y0 = { Math.round((float) modCorners[0].getY()), Math.round((float) modCorners[1].getY()),
                            Math.round((float) modCorners[2].getY()), Math.round((float) modCorners[3].getY()) };
                    int[] mXInit = new int[x0.length];
                    System.arraycopy(x0, 0, mXInit, 0, x0.length);
                    int[] mYInit = new int[y0.length];
                    System.arraycopy(y0, 0, mYInit, 0, y0.length);
                    java.util.Arrays.sort(x0);
                    java.util.Arrays.sort(y0);
                    //shift into positive coordinates
                    int offsetX = 0, offsetY = 0;
                    if (x0[0] < 0) {
                        offsetX = Math.abs(x0[0]);
                        for (int i0 = 0; i0 < x0.length; i0++) {
                            x0[i0] += offsetX;
                            mXInit[i0] += offsetX;
                        }
                    }
                    if (y0[0] < 0) {
                        offsetY = Math.abs(y0[0]);
                        for (int i0 = 0; i0 < y0.length; i0++) {
                            y0[i0] += offsetY;
                            mYInit[i0] += offsetY;
                        }
                    }
                    Polygon initPoly = new Polygon(mXInit, mYInit, 4);
                    Rectangle2D offsetXY = initPoly.getBounds2D();
                    Polygon modPoly = new Polygon(x, y, 4);
                    Rectangle2D framePoly = modPoly.getBounds2D();
                    framePoly.setFrame(framePoly.getX() - offsetXY.getX(), framePoly.getY() - offsetXY.getY(),
                            framePoly.getWidth() + offsetXY.getX() * 2, framePoly.getHeight() + offsetXY.getY() * 2);
                    layerInfos[c].maskX = Math.round((float) framePoly.getX());
                    layerInfos[c].maskY = Math.round((float) framePoly.getY());
                    layerInfos[c].maskW = Math.round((float) framePoly.getWidth());
                    layerInfos[c].maskH = Math.round((float) framePoly.getHeight());
                }
            }

            // Same length rule as the colour channels, applied to the mask size: a 101 by 51 mask
            // has 5151 bytes, odd, so its length is 5154.
            int alphaMaskPadding = 2;
            if ((layerInfos[c].maskW * layerInfos[c].maskH) % 2 != 0)
                alphaMaskPadding++;
            layerInfos[c].chanImgLen[ch] = layerInfos[c].maskW * layerInfos[c].maskH + alphaMaskPadding;
            layerInfoLength += 4;
            layerInfoLength += 4;//mode
            layerInfoLength += 4;//blend mode
            // Layer opacity 0..1 becomes 0..255, rounded: 0.5 gives 128. The record's opacity byte
            // is always 255, so this value reaches the file only through iOpa and the colour fill
            // effect.
            layerInfos[c].opacity = Math.round(layer.getOpacity() * 255);
            // Opacity, clipping, flags and filler, one byte each; the 4 after them is the extra
            // data length int.
            layerInfoLength++;
            layerInfoLength++;//clipping
            layerInfoLength++;//flags
            layerInfoLength++;//filler
            layerInfoLength += 4;
            layerInfos[c].extraDataFieldLen = 0;

            // Each compute method adds its own 4-byte length field to extraDataFieldLen and sets
            // the size of its part, which the caller then adds, so the mask contributes 4 + 20 and
            // the blending ranges 4 + 40.
            computeMaskLength(layer, c);
            layerInfos[c].extraDataFieldLen += layerInfos[c].layerMaskLen;

            computeBlendingRanges(layer, c);
            layerInfos[c].extraDataFieldLen += layerInfos[c].layerBlendingRangesLen;

            // The layer name is written as 4 zero bytes.
            layerInfos[c].extraDataFieldLen += 4;//name
            // Besides the effects body, computeEffects adds the 48 bytes of the infx, tsly and
            // iOpa blocks for non-Background layers and, when there are effects, the 12-byte lfx2
            // header.
            computeEffects(layer, c);
            layerInfos[c].extraDataFieldLen += layerInfos[c].effectsLayerInfoLen;
            // The whole extra data block is part of the layer record, so it counts toward the
            // layer info length.
            layerInfoLength += layerInfos[c].extraDataFieldLen;

            layerInfos[c].posW = (int) rect.getWidth();
            layerInfos[c].posH = (int) rect.getHeight();
        }

        // Channel data sits inside the layer info block after all records, so its lengths are
        // added only once every record has been counted.
        for (int c = 0; c < layerCount; c++) {
            for (int ch = 0; ch < layerInfos[c].nChan; ch++) {
                layerInfoLength += layerInfos[c].chanImgLen[ch];
                layerInfoLength += layerInfos[c].chanImgLen[ch] % 2;//word alignment
            }
        }
        // Besides maskInfoLength, this adds 4 to sectionLength for the mask info length int.
        computeMaskInfoLength();

        sectionLength += layerInfoLength + maskInfoLength;
    }

    /**
     * Converts page units to pixels in place, with the ratio DPI times page inches over page
     * units, worked out for x and y separately. Example: a page 850 units and 8.5 inches wide at
     * 300 dpi has ratio 3, so x 10.4 becomes round(31.2) = 31. Each value is rounded on its own,
     * so a right edge can differ by one pixel from scaling x plus width.
     */
    private void scaleToPixels(Rectangle2D r) {
        double adjustX = 0, adjustY = 0;
        double ratioX = 1.0, ratioY = 1.0;
        if (!ImageMain.useAppDpi) {
            ratioX = ((Integer) project.getSettings().get("DefaultDPI")).intValue() * page.getWidthInches() / page.getWidth();
            ratioY = ((Integer) project.getSettings().get("DefaultDPI")).intValue() * page.getHeightInches() / page.getHeight();
        } else {
            ratioX = AppSettings.getDpi() * page.getWidthInches() / page.getWidth();
            ratioY = AppSettings.getDpi() * page.getHeightInches() / page.getHeight();
        }
        r.setRect(Math.round(r.getX() * ratioX + adjustX), Math.round(r.getY() * ratioY + adjustY),
                Math.round(r.getWidth() * ratioX), Math.round(r.getHeight() * ratioY));
    }

    /**
     * Scales a length with the horizontal ratio only, rounded through float: with ratio 3, 2.5
     * becomes round(7.5) = 8. Used for the border width, shadow offsets and shadow blur.
     */
    private int scaleLength(double toAdjust) {
        double adjustX = 0;
        double ratioX = 1.0;
        if (!ImageMain.useAppDpi) {
            ratioX = ((Integer) project.getSettings().get("DefaultDPI")).intValue() * page.getWidthInches() / page.getWidth();
        } else {
            ratioX = AppSettings.getDpi() * page.getWidthInches() / page.getWidth();
        }
        return Math.round((float) (toAdjust * ratioX));
    }

    /**
     * Keeps the rectangle's centre and takes the rotated size from ImageLoader.rotatedSize. The
     * halves use int division, so a width of 101 puts x at the centre minus 50.
     */
    private Rectangle2D rotatedCenteredBounds(Rectangle2D r, double theta) {
        Rectangle2D r2;
        double p0 = r.getX();
        double p1 = r.getY();
        double newX = p0 + r.getWidth() / 2, newY = p1 + r.getHeight() / 2;
        Dimension adjD = ImageLoader.rotatedSize(r.getWidth(), r.getHeight(), theta);
        r2 = new Rectangle2D.Double(newX - adjD.width / 2, newY - adjD.height / 2, adjD.width, adjD.height);
        return r2;
    }

    /**
     * The channel parameter is the layer index. Every layer gets a mask: the 4 for its length
     * field goes into extraDataFieldLen here, and the 20-byte part (16 for the rectangle, a colour
     * byte, a flags byte, 2 padding) is added by the caller and matches what writeLayers writes.
     */
    protected void computeMaskLength(AbstractLayer layer, int channel) {
        layerInfos[channel].layerMaskLen = 0;//no mask by default
        layerInfos[channel].extraDataFieldLen += 4;
        layerInfos[channel].hasMask = true;
        layerInfos[channel].layerMaskLen += 16;//top,left,bottom,right
        layerInfos[channel].layerMaskLen++;//color
        layerInfos[channel].layerMaskLen++;//flags
        layerInfos[channel].layerMaskLen += 2;//padding
    }

    /**
     * The channel parameter is the layer index. Every range is full, black 0 and white 65535, for
     * the composite and for each of four channels, source and destination, so the part is 8 + 4 *
     * 8 = 40 bytes, written as 20 shorts in writeLayers; its 4-byte length field goes straight
     * into extraDataFieldLen.
     */
    protected void computeBlendingRanges(AbstractLayer layer, int channel) {
        layerInfos[channel].layerBlendingRangesLen = 0;//for source/dest
        layerInfos[channel].extraDataFieldLen += 4;

        //composite gray, source
        layerInfos[channel].compBlackSource = 0;
        layerInfos[channel].compWhiteSource = 65535;
        layerInfos[channel].layerBlendingRangesLen += 4;

        //composite gray, destination
        layerInfos[channel].compBlackDest = 0;
        layerInfos[channel].compWhiteDest = 65535;
        layerInfos[channel].layerBlendingRangesLen += 4;

        for (int c = 0; c < 4; c++) {
            //source
            layerInfos[channel].chanBlackSource[c] = 0;
            layerInfos[channel].chanWhiteSource[c] = 65535;

            layerInfos[channel].layerBlendingRangesLen += 4;

            //destination
            layerInfos[channel].chanBlackDest[c] = 0;
            layerInfos[channel].chanWhiteDest[c] = 65535;
            layerInfos[channel].layerBlendingRangesLen += 4;
        }
    }

    /**
     * Gathers the fill, stroke and shadow settings, converts them to pixels, counts the effects
     * and adds the byte size of everything writeEffects and writeLayers will write for them. Each
     * addend mirrors one write: a four-character key costs 8 (zero length int plus 4 chars), a
     * longer key 4 plus its length, a type tag 4, a double 8 and a boolean 1.
     */
    protected void computeEffects(AbstractLayer layer, int channel) {
        layerInfos[channel].layerColor = layer.getColor();
        if (layer.getColor().getAlpha() == 0)
            layerInfos[channel].layerColor = null;

        layerInfos[channel].effectsLayerInfoLen = 0;
        if (layer instanceof Background) {
            layerInfos[channel].textLayerInfoLen = 0;

            // Text layers take the stroke colour from the text image, but strokeSize stays 0, so
            // no stroke effect is counted or written for them.
            layerInfos[channel].strokeColor = layerInfos[channel].textImage.getColor();

            layerInfos[channel].strokeSize = 0;

            ImageShadow shad = ((Background) layer).getShadow();
            if (shad != null) {
                layerInfos[channel].shadowColor = shad.getColor();
                layerInfos[channel].shadowLength = shad.getSize();
                // Opacity 0..1 becomes a truncated percent: 0.756 gives 75.
                layerInfos[channel].shadowOpacity = (int) (shad.getOpacity() * 100);
                layerInfos[channel].shadowX = shad.getOffsetX();
                layerInfos[channel].shadowY = shad.getOffsetY();
            }
        } else {//=regular layer
            Layer l = (Layer) layer.getItems().iterator().next();//first (only) layer
            layerInfos[channel].strokeColor = l.getBorderColor();
            // Border width goes through the page's length conversion and then scaleLength; frame
            // layers are reset to no stroke.
            layerInfos[channel].strokeSize = scaleLength(page.convertLength(l.getBorderWidth()));
            if (layer instanceof FrameLayer)
                layerInfos[channel].strokeSize = 0;
            if (layer.hasShadow()) {
                ImageShadow shad = layer.getShadow();
                layerInfos[channel].shadowColor = shad.getColor();
                layerInfos[channel].shadowLength = shad.getSize();
                layerInfos[channel].shadowOpacity = (int) (shad.getOpacity() * 100);
                layerInfos[channel].shadowX = shad.getOffsetX();
                layerInfos[channel].shadowY = shad.getOffsetY();
            }
            // Three 16-byte blocks that writeLayers writes for non-Background layers, infx, tsly
            // and iOpa: signature 4, key 4, length 4, one value byte and 3 zero bytes each.
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen++;
            layerInfos[channel].extraDataFieldLen += 3;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen++;
            layerInfos[channel].extraDataFieldLen += 3;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen += 4;
            layerInfos[channel].extraDataFieldLen++;
            layerInfos[channel].extraDataFieldLen += 3;
        }
        //adjust shadow as necessary
        if (layerInfos[channel].rotation != 0) {
            // A rotated layer turns its shadow offset by the same angle about the origin and
            // rounds it: offset 10,0 at 90 degrees becomes 0,10.
            Point2D[] p = { new Point2D.Double(layerInfos[channel].shadowX, layerInfos[channel].shadowY) };
            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(layerInfos[channel].rotation), 0, 0);// rotate shadow relative to origin
            Point2D[] translatedP = new Point2D[2];
            at.transform(p, 0, translatedP, 0, 1);
            double x = translatedP[0].getX();
            double y = translatedP[0].getY();
            layerInfos[channel].shadowX = Math.round((float) x);
            layerInfos[channel].shadowY = Math.round((float) y);
        }
        // Offsets and blur are converted to pixels after the rotation; the blur is first
        // multiplied by 0.75, so size 8 with ratio 3 becomes 18.
        layerInfos[channel].shadowX = scaleLength(layerInfos[channel].shadowX);
        layerInfos[channel].shadowY = scaleLength(layerInfos[channel].shadowY);
        layerInfos[channel].shadowLength = scaleLength(layerInfos[channel].shadowLength * 0.75);

        //count effects
        layerInfos[channel].effectNo = 0;
        // One effect each for a visible fill colour, a non-zero stroke and a shadow; writeEffects
        // gives the lfx2 descriptor 2 + effectNo items.
        if (layerInfos[channel].layerColor != null)
            layerInfos[channel].effectNo++;
        if (layerInfos[channel].strokeSize != 0)
            layerInfos[channel].effectNo++;
        if (layer.hasShadow())
            layerInfos[channel].effectNo++;

        // With no effects neither the lfx2 header nor its body is counted, and writeEffects writes
        // nothing either.
        if (layerInfos[channel].effectNo <= 0)
            return;
        else {
            // The signature, key and size int of the lfx2 block count toward the extra data, not
            // toward effectsLayerInfoLen, which is the value written in that size field.
            layerInfos[channel].extraDataFieldLen += 4;//sig
            layerInfos[channel].extraDataFieldLen += 4;//id
        }

        //main
        layerInfos[channel].extraDataFieldLen += 4;//size
        layerInfos[channel].effectsLayerInfoLen = 0;
        // Body start: version 4, descriptor version 4, a class with an empty name 4, key null 8
        // and item count 4; then Scl as key 8, UntF 4, unit 4 and double 8; then masterFXSwitch as
        // key 4 + 14, bool 4 and value 1.
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 8;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 8;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 8;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen += 14;
        layerInfos[channel].effectsLayerInfoLen += 4;
        layerInfos[channel].effectsLayerInfoLen++;
        //drop shadow
        if (layer.hasShadow()) {
            // Drop shadow object header: key 8, Objc 4, empty name 4, class key 8, count 4; then
            // each item in writeEffects order: enab, Md, Clr with its three colour doubles, Opct,
            // uglg, lagl, Dstn, Ckmt, blur, Nose, AntA, TrnS with Nm and Crv, two contour point
            // objects, and layerConceals.
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            // Each colour component is key 8, doub 4 and the double 8, 20 bytes.
            for (int i = 0; i < 3; i++) {//colors
                layerInfos[channel].effectsLayerInfoLen += 8;
                layerInfos[channel].effectsLayerInfoLen += 4;
                layerInfos[channel].effectsLayerInfoLen += 8;
            }
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            // The Nm text is a 4-byte length plus 2 bytes per char of the 7-char value Linear with
            // its trailing space: 18.
            layerInfos[channel].effectsLayerInfoLen += 18;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            // layerConceals is a 13-char key, so it costs 4 + 13.
            layerInfos[channel].effectsLayerInfoLen += 17;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
        }
        //colour fill
        if (layerInfos[channel].layerColor != null) {
            // Colour fill: object header (8, 4, 4, 8, 4), enab, the Md enum with two keys, Opct,
            // then the Clr object and its three doubles, in the order writeEffects writes them.
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            for (int i = 0; i < 3; i++) {//colors
                layerInfos[channel].effectsLayerInfoLen += 8;
                layerInfos[channel].effectsLayerInfoLen += 4;
                layerInfos[channel].effectsLayerInfoLen += 8;
            }
        }
        //stroke
        if (layerInfos[channel].strokeSize != 0) {
            // Stroke: object header, enab, the Styl, PntT and Md enums (8 + 4 + 8 + 8 each), the
            // Opct and Sz unit floats (8 + 4 + 4 + 8 each), then the Clr object with three
            // doubles.
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen++;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 4;
            layerInfos[channel].effectsLayerInfoLen += 8;
            layerInfos[channel].effectsLayerInfoLen += 4;
            for (int i = 0; i < 3; i++) {//colors
                layerInfos[channel].effectsLayerInfoLen += 8;
                layerInfos[channel].effectsLayerInfoLen += 4;
                layerInfos[channel].effectsLayerInfoLen += 8;
            }
        }
    }

    /**
     * Counts the global mask block that writeLayers writes last when hasExtraChannels is set:
     * overlay colour space 2, four colour components 8, opacity 2, kind 1 and 3 filler bytes, 16
     * in all. Its length int goes into sectionLength, not into maskInfoLength.
     */
    protected void computeMaskInfoLength() {
        maskInfoLength = 0;
        sectionLength += 4;
        if (hasExtraChannels) {
            maskInfoLength += 2;
            maskInfoLength += 8;
            maskInfoLength += 2;
            maskInfoLength++;
            maskInfoLength += 3;
        }
    }

    /**
     * Writes the section and layer info lengths, one record per layer, every layer's channel data
     * in the same order, then the global mask info. Nothing here measures bytes, so each write
     * must match what computeLayerInfo counted for it.
     */
    protected void writeLayers(ArrayList layers) throws IOException {
        writeInt(sectionLength);
        writeInt(layerInfoLength);
        writeShort(layerCount);
        for (int c = 0; c < layerCount; c++) {
            // Bounds are written top, left, bottom, right.
            writeInt(layerInfos[c].y);
            writeInt(layerInfos[c].x);
            writeInt(layerInfos[c].y + layerInfos[c].h);
            writeInt(layerInfos[c].x + layerInfos[c].w);
            // Taken now, before any channel data is written, because writeLayerImage reads them.
            layerInfos[c].sourceW = layerInfos[c].w;
            layerInfos[c].sourceH = layerInfos[c].h;
            writeShort(layerInfos[c].nChan);
            for (int ch = 0; ch < layerInfos[c].nChan; ch++) {
                // writeShort keeps the low 16 bits, so ids -1 and -2 go out as FFFF and FFFE.
                writeShort(layerInfos[c].chanID[ch]);
                writeInt(layerInfos[c].chanImgLen[ch]);
            }
            // Blend mode signature followed by the normal blend key.
            writeAscii("8BIM");//head
            writeAscii("norm");//mode
            // The record's opacity is always 255; the layer's opacity reaches the file through
            // iOpa and the colour fill.
            writeByte(255);//opacity
            writeByte(0);//clipping
            writeByte(0x28);//flags (bits 3 and 5)
            writeByte(0);//filler
            // Must equal the sum computed for this layer: 4 + 20 mask, 4 + 40 ranges, 4 name, plus
            // the effect and info blocks.
            writeInt(layerInfos[c].extraDataFieldLen);//extra length
            writeInt(layerInfos[c].layerMaskLen);//layermasklen
            // Always true after computeMaskLength, so the 20 mask bytes are always written.
            if (layerInfos[c].hasMask) {//if nonzero, follows longs+bytes
                writeInt(layerInfos[c].maskY);
                writeInt(layerInfos[c].maskX);
                writeInt(layerInfos[c].maskY + layerInfos[c].maskH);
                writeInt(layerInfos[c].maskX + layerInfos[c].maskW);
                writeByte(0);
                writeByte(0);
                writeZeros(2);
            }
            // Blending ranges: two composite pairs, then four channels with a source and a
            // destination pair each, 20 shorts.
            writeInt(layerInfos[c].layerBlendingRangesLen);
            writeShort(layerInfos[c].compBlackSource);
            writeShort(layerInfos[c].compWhiteSource);
            writeShort(layerInfos[c].compBlackSource);
            writeShort(layerInfos[c].compWhiteSource);
            for (int k = 0; k < 4; k++) {
                writeShort(layerInfos[c].chanBlackSource[k]);
                writeShort(layerInfos[c].chanWhiteSource[k]);
                writeShort(layerInfos[c].chanBlackDest[k]);
                writeShort(layerInfos[c].chanWhiteDest[k]);
            }
            //finally, start writing name
            writeInt(0);
            writeEffects(layerInfos[c]);
            // Background layers get none of these blocks, matching computeEffects, which counts
            // their 48 bytes only for other layers.
            if (!layerInfos[c].isText) {
                writeAscii("8BIM");
                writeAscii("infx");
                writeInt(4);
                writeByte(1);
                writeZeros(3);
                writeAscii("8BIM");
                writeAscii("tsly");
                writeInt(4);
                writeByte(0);
                writeZeros(3);
                writeAscii("8BIM");
                writeAscii("iOpa");//layer fill opacity
                writeInt(4);

                // Fill opacity byte: 0 with no crop and no colour, the layer opacity with no crop
                // but a colour, 255 with a crop and a colour, and the layer opacity with a crop
                // but no colour. writeByte keeps the low 8 bits, so the byte cast leaves the value
                // unchanged: 255 still writes FF.
                if (layerInfos[c].cropMask == null && layerInfos[c].layerColor == null)
                    writeByte(0);
                else if (layerInfos[c].cropMask == null && layerInfos[c].layerColor != null)
                    writeByte((byte) layerInfos[c].opacity);
                else if (layerInfos[c].layerColor != null)
                    writeByte(255);
                else
                    writeByte((byte) layerInfos[c].opacity);
                writeZeros(3);
            }

        }

        //channel image data for each layer
        int c = 0;
        // Channel data in list order: text and frame layers load their image file when it exists,
        // and other layers write, for each item, either a plain colour layer or the item's image.
        for (Iterator i = layers.iterator(); i.hasNext(); c++) {
            AbstractLayer layer = (AbstractLayer) i.next();
            File file = null;
            if (layer instanceof Background) {
                file = ((Background) layer).getTextImage().getImageFile();
                if (file.exists()) {
                    this.currentImage = ImageLoader.loadImage(file);
                    writeLayerImage(currentImage, layerInfos[c]);
                }
            } else if (layer instanceof FrameLayer) {
                file = ((FrameLayer) layer).getFirstImageArea().getFile();
                if (file.exists()) {
                    this.currentImage = ImageLoader.loadImage(file);
                    writeLayerImage(currentImage, layerInfos[c]);
                }
            } else {
                for (Iterator j = layer.getItems().iterator(); j.hasNext();) {
                    Layer l = (Layer) j.next();
                    ImageItem img = l.getImageItem();
                    if (img == null) {
                        writeColorLayer(layerInfos[c], layer.getColor());
                    } else {
                        this.currentImage = img.getImage();
                        if (currentImage != null)
                            writeLayerImage(this.currentImage, layerInfos[c]);
                    }
                }
            }
        }
        //mask info
        writeInt(maskInfoLength);
        //overlay color/transparencies
        if (hasExtraChannels) {
            // Global mask block of 16 bytes counted by computeMaskInfoLength: colour space 0,
            // components 65535, 0, 0, 0, opacity 50, kind 128 and 3 zero bytes.
            writeShort(0);
            writeShort(65535);
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeShort(50);
            writeByte(128);
            writeZeros(3);
        }
    }

    static int instanceCounter = 0;

    /**
     * Writes the lfx2 block whose body size computeEffects counted. The descriptor holds Scl and
     * masterFXSwitch and then each present effect, so its item count is 2 + effectNo, and every
     * object item's count must equal the items written inside it.
     */
    protected void writeEffects(LayerInfo lInfo) throws IOException {
        //layer effects via the lfx2 descriptor
        if (lInfo.effectNo > 0) {
            writeAscii("8BIM");
            writeAscii("lfx2");
            writeInt(lInfo.effectsLayerInfoLen);
            writeInt(0);//version
            writeInt(16);
            writeClass("", "null", 2 + lInfo.effectNo);
            writeUnitFloatItem("Scl ", "#Prc", 100.0);
            writeBooleanItem("masterFXSwitch", true);

            //=DropShadow
            if (lInfo.shadowColor != null) {
                // 13 items: enab, Md, Clr, Opct, uglg, lagl, Dstn, Ckmt, blur, Nose, AntA, TrnS
                // and layerConceals.
                writeObjectItem("DrSh", "", "Drsh", 13);
                writeBooleanItem("enab", true);//enabled
                writeEnumItem("Md  ", "BlnM", "Nrml");//blend mode normal
                writeObjectItem("Clr ", "", "RGBC", 3);
                writeDoubleItem("Rd  ", lInfo.shadowColor.getRed());
                writeDoubleItem("Grn ", lInfo.shadowColor.getGreen());
                writeDoubleItem("Bl  ", lInfo.shadowColor.getBlue());
                writeUnitFloatItem("Opct", "#Prc", lInfo.shadowOpacity);
                writeBooleanItem("uglg", false);//global light angle/altitude
                // Shadow angle from the offset: atan gives -90..90 degrees, a positive x then maps
                // to 180 minus its size with the sign kept, and a negative x flips the sign.
                // Example: offset 10,10 gives 45, then 135; offset -10,10 gives -45, then 45;
                // offset 10,0 gives 180. An x of 0 leaves the atan result of plus or minus 90.
                double degrees = Math.toDegrees(Math.atan((double) lInfo.shadowY / (double) lInfo.shadowX));
                if (degrees > 180)
                    degrees = (360 - degrees) * -1;
                else if (degrees == 0 && lInfo.shadowX > 0)
                    degrees = 180;
                else if (lInfo.shadowX > 0) {
                    boolean goneNeg = false;
                    if (degrees < 0)
                        goneNeg = true;
                    degrees = 180 - Math.abs(degrees);
                    if (goneNeg)
                        degrees *= -1;//to make it -
                } else if (lInfo.shadowX < 0)
                    degrees = degrees * -1;
                writeUnitFloatItem("lagl", "#Ang", degrees);
                // Distance is the length of the pixel offset: 3,4 gives 5.
                writeUnitFloatItem("Dstn", "#Pxl", Math.sqrt(lInfo.shadowX * lInfo.shadowX + lInfo.shadowY * lInfo.shadowY));
                writeUnitFloatItem("Ckmt", "#Pxl", 0.0);
                // Blur is the shadow length already scaled in computeEffects.
                writeUnitFloatItem("blur", "#Pxl", lInfo.shadowLength);
                writeUnitFloatItem("Nose", "#Prc", 0.0);
                writeBooleanItem("AntA", false);
                // Transfer curve object with a name and a two-point list, 0,0 and 255,255.
                writeObjectItem("TrnS", "", "ShpC", 2);
                writeTextItem("Nm  ", "Linear ");
                writeListItem("Crv ", 2);

                writeAscii("Objc");//contour point
                writeClass("", "CrPt", 2);
                writeDoubleItem("Hrzn", 0.0);
                writeDoubleItem("Vrtc", 0.0);

                writeAscii("Objc");
                writeClass("", "CrPt", 2);
                writeDoubleItem("Hrzn", 255.0);
                writeDoubleItem("Vrtc", 255.0);
                writeBooleanItem("layerConceals", true);
            }

            //=ColorFill
            if (lInfo.layerColor != null) {
                // 4 items: enab, Md, Opct and Clr.
                writeObjectItem("SoFi", "", "SoFi", 4);
                writeBooleanItem("enab", true);//enabled
                writeEnumItem("Md  ", "BlnM", "Nrml");//blend mode normal
                // Opacity 0..255 as a rounded percent: 128 gives 50. With a crop the fill opacity
                // written is 100 minus that, so 50; without a crop it is 0.
                int trans = Math.round((float) ((double) lInfo.opacity / 255 * 100));
                //fill opac is inverse of alpha
                if (lInfo.cropMask != null)
                    writeUnitFloatItem("Opct", "#Prc", 100 - trans);
                else
                    writeUnitFloatItem("Opct", "#Prc", 0.0);
                writeObjectItem("Clr ", "", "RGBC", 3);
                writeDoubleItem("Rd  ", lInfo.layerColor.getRed());
                writeDoubleItem("Grn ", lInfo.layerColor.getGreen());
                writeDoubleItem("Bl  ", lInfo.layerColor.getBlue());
            }

            //=Stroke
            if (lInfo.strokeSize != 0) {
                // 7 items: enab, Styl, PntT, Md, Opct, Sz and Clr.
                writeObjectItem("FrFX", "", "FrFX", 7);
                writeBooleanItem("enab", true);//enabled
                writeEnumItem("Styl", "FStl", "CtrF");
                writeEnumItem("PntT", "FrFl", "SClr");
                writeEnumItem("Md  ", "BlnM", "Nrml");//blend mode normal
                writeUnitFloatItem("Opct", "#Prc", 100.0);
                writeUnitFloatItem("Sz  ", "#Pxl", lInfo.strokeSize);
                writeObjectItem("Clr ", "", "RGBC", 3);
                writeDoubleItem("Rd  ", lInfo.strokeColor.getRed());
                writeDoubleItem("Grn ", lInfo.strokeColor.getGreen());
                writeDoubleItem("Bl  ", lInfo.strokeColor.getBlue());
            }
        }
    }

    //descriptor key, length 0 for four-character ids
    protected void writeKey(String text) throws IOException {
        // A four-character key such as Opct writes 0 and then its chars, 8 bytes; masterFXSwitch
        // writes 14 and then its 14 chars, 18 bytes. computeEffects counts keys the same way.
        if (text.length() == 4) {
            writeInt(0);
            writeAscii(text);
        } else {
            writeInt(text.length());
            writeAscii(text);
        }
    }

    /**
     * Key, Objc tag, then a class header; numItems tells the reader how many items follow, so the
     * caller must write exactly that many next.
     */
    protected void writeObjectItem(String text, String idKey, String classId, int numItems) throws IOException {
        writeKey(text);
        writeAscii("Objc");
        writeClass(idKey, classId, numItems);
    }

    /**
     * Key, VlLs tag and the element count; each element follows with its own type tag, as the Objc
     * contour points do.
     */
    protected void writeListItem(String idKey, int numItems) throws IOException {
        writeKey(idKey);
        writeAscii("VlLs");
        writeInt(numItems);
    }

    /**
     * Unicode name (empty at every call here, so 4 zero bytes), the class id as a key, then the
     * item count.
     */
    protected void writeClass(String idKey, String classId, int numItems) throws IOException {
        writeUnicodeString(idKey);
        writeKey(classId);
        writeInt(numItems);
    }

    /**
     * Key, UntF tag, a four-character unit such as #Prc, #Ang or #Pxl, then the big-endian double.
     */
    protected void writeUnitFloatItem(String text, String idKey, double value) throws IOException {
        writeKey(text);
        writeAscii("UntF");
        writeAscii(idKey);
        writeDouble(value);
    }

    /**
     * Key, bool tag, then one byte, 1 or 0.
     */
    protected void writeBooleanItem(String text, boolean value) throws IOException {
        writeKey(text);
        writeAscii("bool");
        if (value)
            writeByte(1);
        else
            writeByte(0);
    }

    /**
     * Key, enum tag, then the enum type and its value, each written as a key.
     */
    protected void writeEnumItem(String text, String idKey, String value) throws IOException {
        writeKey(text);
        writeAscii("enum");
        writeKey(idKey);
        writeKey(value);
    }

    /**
     * Key, doub tag, then the 8-byte double.
     */
    protected void writeDoubleItem(String text, double value) throws IOException {
        writeKey(text);
        writeAscii("doub");
        writeDouble(value);
    }

    /**
     * Key, TEXT tag, then the value as a length-prefixed two-byte-per-char string.
     */
    protected void writeTextItem(String text, String value) throws IOException {
        writeKey(text);
        writeAscii("TEXT");
        writeUnicodeString(value);
    }

    /**
     * Writes the key, the tdta tag and the given length, then TdtaWriter.write emits its whole
     * 16384-byte buffer straight to out.
     */
    protected void writeTextDataItem(String text, int value, EditorContext textImage) throws IOException {
        writeKey(text);
        writeAscii("tdta");//sig
        writeInt(value);
        new TdtaWriter(textImage, out).write();
    }

    /**
     * Merged image data is always a flat white canvas.
     */
    protected void writeImageData() throws IOException {
        writeWhiteImage();
    }

    /**
     * A 0 compression code, then width * height * channels bytes of 255; at 2550 by 3300 with 3
     * channels that is 25,245,000 bytes, each passed singly through the buffered stream.
     */
    protected void writeWhiteImage() throws IOException {
        writeShort(0);//raw, not RLE
        int b = width * height * channels;
        for (int c = 0; c < b; c++)
            writeByte(255);
    }

    /**
     * Same layout as writeWhiteImage but with 0 bytes, a black canvas.
     */
    protected void writeBlackImage() throws IOException {
        writeShort(0);//raw, not RLE
        int b = width * height * channels;
        for (int c = 0; c < b; c++)
            writeByte(0);
    }

    /**
     * The compression argument is written first as the 2-byte compression code, and callers pass 0 for
     * raw. Then come the mask bytes: maskW by maskH, or the rotated grid when angle is not 0. A
     * pad byte follows when the count is odd.
     */
    protected void writeMaskChannel(LayerInfo lInfo, int compression, boolean includeMask) throws IOException {
        // In the rotated case the grid is framePoly's width plus twice its x by its height plus
        // twice its y; otherwise it is maskW by maskH.
        Polygon modPoly = null;
        Rectangle2D framePoly = null;
        BufferedImage imgadj = null;
        // Turns the 0,0,posW,posH rectangle about its centre, rounds the corners and shifts them
        // so none is negative; modPoly is that turned rectangle and framePoly its bounds. Example:
        // 100 by 50 at 90 degrees reaches y -25, is shifted by 25, so framePoly is 25,0,50,100 and
        // the grid is 100 by 100.
        if (lInfo.angle != 0.0) {
            Rectangle2D rect = new Rectangle2D.Double(0, 0, lInfo.posW, lInfo.posH);
            Point2D rect2D[] = new Point2D[] { new Point2D.Double(rect.getMinX(), rect.getMinY()),
                    new Point2D.Double(rect.getMaxX(), rect.getMinY()), new Point2D.Double(rect.getMaxX(), rect.getMaxY()),
                    new Point2D.Double(rect.getMinX(), rect.getMinY() + rect.getHeight())
            };
            double midX, midY;
            midX = rect.getX() + rect.getWidth() / 2;
            midY = rect.getY() + rect.getHeight() / 2;
            //rotate contours
            AffineTransform at = new AffineTransform();
            at.rotate(Math.toRadians(lInfo.angle), midX, midY);
            Point2D[] modCorners = new Point2D[8];
            at.transform(rect2D, 0, modCorners, 0, 4);
            int[] x = { Math.round((float) modCorners[0].getX()), Math.round((float) modCorners[1].getX()),
                    Math.round((float) modCorners[2].getX()), Math.round((float) modCorners[3].getX()) };
            int[] y = { Math.round((float) modCorners[0].getY()), Math.round((float) modCorners[1].getY()),
                    Math.round((float) modCorners[2].getY()), Math.round((float) modCorners[3].getY()) };
            int[] mXInit = new int[x.length];
            System.arraycopy(x, 0, mXInit, 0, x.length);
            int[] mYInit = new int[y.length];
            System.arraycopy(y, 0, mYInit, 0, y.length);
            java.util.Arrays.sort(x);
            java.util.Arrays.sort(y);
            int offsetX = 0, offsetY = 0;
            if (x[0] < 0) {
                offsetX = Math.abs(x[0]);
                for (int i0 = 0; i0 < x.length; i0++) {
                    x[i0] += offsetX;
                    mXInit[i0] += offsetX;
                }
            }
            if (y[0] < 0) {
                offsetY = Math.abs(y[0]);
                for (int i0 = 0; i0 < y.length; i0++) {
                    y[i0] += offsetY;
                    mYInit[i0] += offsetY;
                }
            }
            modPoly = new Polygon(mXInit, mYInit, 4);
            framePoly = modPoly.getBounds2D();
            writeShort(compression);
            //print image in bounds
            if (lInfo.hasFile) {//single image
                // Photo with a file: reload it, apply imageScale, stretch it to posW by posH,
                // rotate it to framePoly's size and draw it into a canvas at framePoly's offset.
                BufferedImage image = ImageLoader.loadImage(lInfo.file);
                if (lInfo.imageScale != 0f)
                    image = ImageLoader.scale(image, lInfo.imageScale, lInfo.imageScale);

                int imgWidth = image.getWidth();
                int imgHeight = image.getHeight();
                imgadj = ImageLoader.scale(image, rect.getWidth() / imgWidth, rect.getHeight() / imgHeight);

                //calculate and rotate adjusted frames size
                Dimension d = new Dimension((int) framePoly.getWidth(), (int) framePoly.getHeight());
                imgadj = ImageLoader.rotateToSize(imgadj, (float) lInfo.angle, d);
                //get coordinates the same as in Polygon framePoly
                imgWidth = Math.round((float) (image.getWidth() + framePoly.getX() * 2));
                imgHeight = Math.round((float) (image.getHeight() + framePoly.getY() * 2));
                //create image the same size as the border for easy access
                BufferedImage imgBorder = new BufferedImage(imgWidth, imgHeight, image.getType());
                Graphics2D g2 = (Graphics2D) imgBorder.getGraphics();
                //in imgBorder, img will be centered at the adjusted coordinates
                g2.drawImage(imgadj, (int) framePoly.getX(), (int) framePoly.getY(), imgadj.getWidth(), imgadj
                        .getHeight(), null);
                g2.dispose();
                int imgWidth0 = imgBorder.getWidth();
                int imgHeight0 = imgBorder.getHeight();
                for (int y0 = 0; y0 < framePoly.getHeight() + framePoly.getY() * 2; y0++) {
                    for (int x0 = 0; x0 < framePoly.getWidth() + framePoly.getX() * 2; x0++) {
                        // getRGB returns packed ARGB and writeByte keeps the low 8 bits, so the
                        // mask byte is the blue component: 0xFF336699 writes 0x99.
                        if (x0 < imgWidth0 && y0 < imgHeight0)
                            writeByte(imgBorder.getRGB(x0, y0));
                        else
                            writeByte(0);
                    }
                }
            } else if (lInfo.shape instanceof java.awt.geom.Ellipse2D) {
                //new coords should be based on original position, not adjRect
                double midX0 = rect.getX() + rect.getWidth() / 2;
                double midY0 = rect.getY() + rect.getHeight() / 2;
                // The area-sized ellipse, placed at the shift offsets, is turned about its centre
                // and every grid point is tested: inside writes 255, outside 0.
                Ellipse2D.Double ellipse = new Ellipse2D.Double(offsetX, offsetY, rect.getWidth(), rect.getHeight());
                at = new AffineTransform();
                at.rotate(Math.toRadians(lInfo.angle), offsetX + midX0, offsetY + midY0);
                GeneralPath path = new GeneralPath(ellipse);
                path.transform(at);

                //rasterize (adjusted) bounds
                for (int y0 = 0; y0 < framePoly.getHeight() + framePoly.getY() * 2; y0++) {
                    for (int x0 = 0; x0 < framePoly.getWidth() + framePoly.getX() * 2; x0++) {
                        if (path.contains(x0, y0))
                            writeByte(255);
                        else
                            writeByte(0);
                    }
                }
            } else if (lInfo.shape instanceof Rectangle2D) {
                //rasterize (adjusted) bounds
                for (int y0 = 0; y0 < framePoly.getHeight() + framePoly.getY() * 2; y0++) {
                    for (int x0 = 0; x0 < framePoly.getWidth() + framePoly.getX() * 2; x0++) {
                        // Grid points inside the turned rectangle write 255, all others 0.
                        if (modPoly.contains((double) x0, (double) y0))
                            writeByte(255);
                        else
                            writeByte(0);
                    }
                }
            }
            // One pad byte when framePoly's width times height is odd.
            if (framePoly.getWidth() * framePoly.getHeight() % 2 != 0.0)
                writeByte(0);
        } else {
            // Unrotated: the compression code, then maskW * maskH bytes chosen by the kind of
            // layer, then a pad byte when that count is odd.
            writeShort(compression);
            if (lInfo.isFrame || lInfo.isText) {
                //check for text/frame mask file and write it
                File maskFile = null;
                // Text layers use the text image's mask file; frame layers use a sibling file
                // named after the frame image plus _mask, so photo.png looks for photo.png_mask.
                if (lInfo.isText)
                    maskFile = lInfo.textImage.getMaskFile();
                else {
                    File f = lInfo.frameImageArea.getFile();
                    maskFile = new File(f.getParent(), new StringBuffer(f.getName()).append("_mask").toString());
                }
                // Without a mask file a new zero-filled gray image of the mask size is used
                // instead; its getRGB is 0xFF000000, whose low byte 0 inverts to 255, so the whole
                // mask comes out opaque.
                if (!maskFile.exists()) {
                    currentImage = new BufferedImage(lInfo.maskW, lInfo.maskH, BufferedImage.TYPE_BYTE_GRAY);
                    currentImage.getGraphics().setColor(Color.BLACK);
                } else
                    currentImage = ImageLoader.loadImage(maskFile);
                //resize mask as necessary
                int imgWidth0 = currentImage.getWidth();
                int imgHeight0 = currentImage.getHeight();
                // The mask image is scaled to exactly maskW by maskH so the loops below can read
                // every cell.
                double ratioX = ((double) lInfo.maskW / (double) imgWidth0);
                double ratioY = ((double) lInfo.maskH / (double) imgHeight0);
                BufferedImage img = ImageLoader.scale(currentImage, ratioX, ratioY);

                //inverted mask values
                for (int y0 = 0; y0 < lInfo.maskH; y0++) {
                    // XOR with 0xFF inverts the low byte, the blue component: 0x00 becomes 0xFF
                    // and 0x40 becomes 0xBF.
                    for (int x0 = 0; x0 < lInfo.maskW; x0++)
                        writeByte(img.getRGB(x0, y0) ^ 0xFF);
                }
            } else if (lInfo.hasFile) {
                // Photo file: reload it, apply imageScale, scale it to the mask size and write
                // each pixel's blue byte, as in the rotated case.
                BufferedImage img = ImageLoader.loadImage(lInfo.file);
                if (lInfo.imageScale != 0f)
                    img = ImageLoader.scale(img, lInfo.imageScale, lInfo.imageScale);

                int imgWidth = img.getWidth();
                int imgHeight = img.getHeight();
                BufferedImage imgadj0 = ImageLoader.scale(img, (double) lInfo.maskW / (double) imgWidth,
                        (double) lInfo.maskH / (double) imgHeight);
                for (int y0 = 0; y0 < lInfo.maskH; y0++) {
                    for (int x0 = 0; x0 < lInfo.maskW; x0++)
                        writeByte(imgadj0.getRGB(x0, y0));
                }
            } else if (lInfo.shape instanceof Ellipse2D) {
                // Unrotated ellipse filling the mask rectangle; grid points inside it write 255.
                Ellipse2D ellipse = new Ellipse2D.Double(0, 0, lInfo.maskW, lInfo.maskH);
                for (int y0 = 0; y0 < lInfo.maskH; y0++) {
                    for (int x0 = 0; x0 < lInfo.maskW; x0++) {
                        if (ellipse.contains(x0, y0))
                            writeByte(255);
                        else
                            writeByte(0);
                    }
                }
            } else if (lInfo.shape instanceof Rectangle2D) {
                // Unrotated rectangle: every mask byte is 255.
                for (int y0 = 0; y0 < lInfo.maskH; y0++) {
                    for (int x0 = 0; x0 < lInfo.maskW; x0++)
                        writeByte(255);
                }
            }
            //word aligned
            if ((lInfo.maskW * lInfo.maskH) % 2 != 0)
                writeByte(0);
        }
    }

    /**
     * Writes a plain layer filled with bgColor, posW by posH turned by angle when rotated, else w
     * by h, as four raw ARGB channels followed by the mask channel.
     */
    protected void writeColorLayer(LayerInfo lInfo, Color theColor) throws IOException {
        BufferedImage imgadj0 = null;
        if (lInfo.angle != 0.0) {
            BufferedImage rimg = new BufferedImage(lInfo.posW, lInfo.posH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = rimg.createGraphics();
            g2.setColor(lInfo.bgColor);
            g2.fillRect(0, 0, rimg.getWidth(), rimg.getHeight());
            g2.dispose();
            imgadj0 = ImageLoader.rotateToSize(rimg, (float) lInfo.angle, null);
        } else {//no angle
            imgadj0 = new BufferedImage(lInfo.w, lInfo.h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = imgadj0.createGraphics();
            g2.setColor(lInfo.bgColor);
            g2.fillRect(0, 0, imgadj0.getWidth(), imgadj0.getHeight());
            g2.dispose();
        }
        // writeChannels writes alpha, red, green and blue, each with its own compression code and
        // pad, the layout writeLayerImage also uses.
        writeChannels(imgadj0, 4);
        writeMaskChannel(lInfo, 0, false);
    }

    //raw channel data of a layer image, followed by its mask
    protected void writeLayerImage(BufferedImage img, LayerInfo info) throws IOException {
        // Steps: convert the content bounds to pixels, turn by the item's own rotation, scale,
        // flip, possibly make transparent, then write alpha, red, green and blue, and finally the
        // mask.
        boolean framedOrText = info.isFrame || info.isText;

        //adjust for image size
        Rectangle2D initBounds = info.originalBounds;
        Rectangle2D r = new Rectangle2D.Double();
        r.setRect(initBounds);
        scaleToPixels(r);

        BufferedImage imgadj0 = img;
        // The image item's own rotation is applied before scaling, separately from the layer angle
        // applied further down.
        if (info.imageItem != null && info.imageItem.getRotation() != 0.0)
            imgadj0 = ImageLoader.rotateImage(imgadj0, (float) info.imageItem.getRotation());

        //resize once more
        double ratioX, ratioY;
        //if angle, there'll be corners to calculate accurately
        if (info.angle != 0.0) {
            // Rotated layers scale to the content bounds in pixels; the rotation below then sets
            // the final extent.
            Rectangle2D adjBounds = new Rectangle2D.Double();
            adjBounds.setRect(info.originalBounds);
            scaleToPixels(adjBounds);

            ratioX = adjBounds.getWidth() / imgadj0.getWidth();
            ratioY = adjBounds.getHeight() / imgadj0.getHeight();
        }//see if resize is necessary
        else if (info.sourceW != 0 && info.sourceH != 0 && (r.getWidth() != info.sourceW || r.getHeight() != info.sourceH)) {
            // Unrotated layers whose content size differs from the recorded w by h scale to w by
            // h, so the pixel count matches the channel lengths already written. Example: content
            // 801 wide with sourceW 800 gives a ratio of 800 over the image width.
            ratioX = (double) info.sourceW / imgadj0.getWidth();
            ratioY = (double) info.sourceH / imgadj0.getHeight();
        }//regular
        else {
            ratioX = r.getWidth() / imgadj0.getWidth();
            ratioY = r.getHeight() / imgadj0.getHeight();
        }
        // After this one scaling, at most one flip is applied, horizontal first; when the
        // registration check fails, photo layers also go through ImageLoader.makeTransparent,
        // while text and frame layers do not.
        imgadj0 = ImageLoader.scale(imgadj0, ratioX, ratioY);

        //flipping
        if (info.flippedH)
            imgadj0 = ImageLoader.flipHorizontal(imgadj0);
        else if (info.flippedV)
            imgadj0 = ImageLoader.flipVertical(imgadj0);

        //transparent if not registered
        if (!RegistrationManager2.isProductionStudioRegistered() && !framedOrText)
            imgadj0 = ImageLoader.makeTransparent(imgadj0);

        //one channel per byte of ARGB
        int compression = 0;
        int[] rgb0 = null;
        if (info.angle != 0.0) {
            BufferedImage rotated = ImageLoader.rotateToSize(imgadj0, (float) info.angle, null);
            int imgW = rotated.getWidth();
            int imgH = rotated.getHeight();
            // Reads exactly w by h pixels from the rotated image's top left, the count
            // computeLayerInfo used; getRGB throws if the rotated image is smaller.
            rgb0 = rotated.getRGB(0, 0, info.w, info.h, null, 0, info.w);
            rotated.flush();
        } else {
            //start offset
            int imgW = imgadj0.getWidth();
            int imgH = imgadj0.getHeight();
            // Unrotated: every pixel of the scaled image is written, so its size has to be w by h.
            rgb0 = imgadj0.getRGB(0, 0, imgW, imgH, null, 0, imgW);
        }
        // The shift (3 - c) * 8 takes alpha, red, green and blue in turn, matching channel ids -1,
        // 0, 1, 2. compression is 0, raw.
        for (int c = 0; c < 4; c++) {
            // Example of the shift: pixel 0x80FF4020 gives 0x80 for alpha, 0xFF for red, 0x40 for
            // green and 0x20 for blue.
            writeShort(compression);
            //shift
            for (int p = 0; p < rgb0.length; p++)
                writeByte((byte) ((rgb0[p] >> ((3 - c) * 8)) & 255));
            //word aligned
            if (rgb0.length % 2 != 0)
                writeByte(0);
        }
        // Releases the scaled image's resources; it is not read after this.
        imgadj0.flush();//free memory

        // The mask comes last, matching chanID -2 in the last slot.
        writeMaskChannel(info, compression, true);
    }

    /**
     * Writes numArgbBytes channels from the top byte down, each with a 0 compression code and a
     * pad when the pixel count is odd; 4 gives alpha, red, green, blue.
     */
    protected void writeChannels(BufferedImage img, int numArgbBytes) throws IOException {
        //start offset
        int imgW = img.getWidth();
        int[] rgb0 = img.getRGB(0, 0, imgW, img.getHeight(), null, 0, imgW);
        int compression = 0;
        for (int c = 0; c < numArgbBytes; c++) {
            writeShort(compression);
            //shift
            for (int p = 0; p < rgb0.length; p++)
                writeByte((byte) ((rgb0[p] >> ((3 - c) * 8)) & 255));
            //word aligned
            if (rgb0.length % 2 != 0)
                writeByte(0);
        }
    }

    /**
     * One 0 compression code for all channels, then planes taken with shift (2 - c) * 8, so 3
     * channels give red, green and blue, with no pad between planes.
     */
    protected void writeRawChannels(BufferedImage img, int numArgbBytes) throws IOException {
        //start offset
        int imgW = img.getWidth();
        int[] rgb0 = img.getRGB(0, 0, imgW, img.getHeight(), null, 0, imgW);
        writeShort(0);//raw, not RLE
        for (int c = 0; c < numArgbBytes; c++) {
            //shift
            for (int p = 0; p < rgb0.length; p++)
                writeByte((byte) ((rgb0[p] >> ((2 - c) * 8)) & 255));
        }
    }

    //PackBits compression per channel: the row byte counts first, then the compressed data
    protected void writeRleChannels(BufferedImage image, int numChannels) throws IOException {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int[] rgb0 = image.getRGB(0, 0, imgW, imgH, null, 0, imgW);

        // One row count per row per channel, one byte each. The data buffer is w*h plus (w*h +
        // 127) % 128: 100 by 10 gives 1000 + 103 = 1103.
        channelBytes = new byte[imgH * numChannels];
        channelRleBytes = new byte[(imgW * imgH) + (((imgW * imgH) + (blockSize) - 1) % blockSize)];
        packBits(rgb0, imgW, imgH, numChannels, channelBytes, channelRleBytes);
        // Compression 1 marks RLE; the row counts and the data follow, each only up to the
        // position packBits reached.
        writeShort(1);//1=RLE 0=RAW

        writeBytes(channelBytes, channelBytesPos);
        writeBytes(channelRleBytes, rleBytesPos);
    }

    //has packbits logic
    protected void packBits(int[] rgb0, int imgW, int imgH, int numChannels, byte[] channelBytes, byte[] channelRleBytes) {
        channelBytesPos = 0;
        rleBytesPos = 0;

        //for each channel
        for (int c = 0; c < numChannels; c++) {
            //for each line
            for (int y = 0; y < imgH; y++) {
                int lineChanBytes = 0;
                //break into blockSize len arrays
                int numBlocks;
                int[][] rgbRows;
                // Example: width 300 gives 3 blocks of 128, 128 and 44 values.
                if (imgW > blockSize) {
                    numBlocks = (imgW + blockSize - 1) / blockSize;
                    int lastBlockSize = imgW % blockSize;
                    rgbRows = new int[numBlocks][];
                    for (int b = 0; b < (numBlocks - 1); b++) {
                        rgbRows[b] = new int[blockSize];
                        System.arraycopy(rgb0, y * imgW + (blockSize * b), rgbRows[b], 0, blockSize);
                    }
                    rgbRows[numBlocks - 1] = new int[lastBlockSize];
                    System.arraycopy(rgb0, y * imgW + (blockSize * (numBlocks - 1)), rgbRows[numBlocks - 1], 0,
                            lastBlockSize);
                } else {
                    numBlocks = 1;
                    rgbRows = new int[1][];
                    rgbRows[0] = new int[imgW];
                    System.arraycopy(rgb0, y * imgW, rgbRows[0], 0, imgW);
                }

                //for each line block
                for (int b = 0; b < rgbRows.length; b++) {
                    int rleLineLen = 0;
                    int repeatLine = 0;
                    int[] rleRow = new int[blockSize];

                    //run headers: negative for repeats, positive for literals
                    {
                        int dataLen = 0;
                        boolean nxtMatch, curMatch = false;
                        byte nxtByte, dataByte = 0, prevByte = 0;
                        {
                            for (int i = 0; i < rleRow.length; i++)
                                rleRow[i] = 0;
                            for (int i = 0; i < rgbRows[b].length; i++) {
                                // Picks channel c from the top byte down: with 3 channels, c 0, 1
                                // and 2 shift by 16, 8 and 0, giving red, green and blue.
                                dataByte = (byte) ((rgbRows[b][i] >> ((numChannels - 1 - c) * 8)) & 255);
                                //matches previous byte?
                                curMatch = dataByte == prevByte;
                                // Last value: it continues a repeat when it equals the previous
                                // byte, starts a literal at 1 right after a repeat, and otherwise
                                // extends the literal.
                                if (i == rgbRows[b].length - 1) {
                                    if (curMatch)
                                        rleRow[i] = rleRow[i - 1] - 1;
                                    else if (dataLen != 0)
                                        rleRow[i] = 1;
                                    else
                                        rleRow[i] = rleRow[i - 1] + 1;
                                } else {
                                    nxtByte = (byte) ((rgbRows[b][i + 1] >> ((numChannels - 1 - c) * 8)) & 255);
                                    //matches next byte?
                                    nxtMatch = nxtByte == dataByte;
                                    // First value: a repeat starts when the next byte is equal,
                                    // otherwise a literal of 1.
                                    if (i == 0) {//initialize
                                        if (nxtMatch) {
                                            rleRow[i] = -1;
                                            dataLen = 1;
                                        } else {
                                            rleRow[i] = 1;
                                            dataLen = 0;
                                        }
                                        prevByte = dataByte;
                                    } else {//all other cases
                                        if (curMatch)
                                            rleRow[i] = rleRow[i - 1] - 1;
                                        else if (nxtMatch)
                                            rleRow[i] = -1;
                                        else if (dataLen != 0)
                                            rleRow[i] = 1;
                                        else
                                            rleRow[i] = rleRow[i - 1] + 1;
                                        // dataLen records whether this byte repeated the previous
                                        // one, which decides whether the next literal restarts at
                                        // 1.
                                        dataLen = dataByte == prevByte ? 1 : 0;
                                        prevByte = dataByte;
                                    }
                                }
                            }
                        }
                    }

                    //write block
                    {
                        int dataByte = 0;
                        for (int i = 0; i < rgbRows[b].length; i++) {
                            dataByte = (byte) ((rgbRows[b][i] >> ((numChannels - 1 - c) * 8)) & 255);
                            int headerByte = rleRow[i];

                            //if last byte
                            if (i == (rgbRows[b].length - 1)) {
                                // A repeat header is written as label + 1, so -2, two copies,
                                // becomes FF, which PackBits reads as repeat twice; a literal
                                // header is its length minus 1.
                                if (rleRow[i] < 0) {
                                    channelRleBytes[rleBytesPos++] = (byte) (headerByte + 1);
                                    channelRleBytes[rleBytesPos++] = (byte) dataByte;
                                    lineChanBytes += 2;
                                } //literal run
                                else {
                                    //write length
                                    channelRleBytes[rleBytesPos++] = (byte) (headerByte - 1);
                                    //write bytes
                                    for (int y0 = 0; y0 < rgbRows[b].length - headerByte; y0++)
                                        channelRleBytes[rleBytesPos++] = (byte) ((rgbRows[b][rgbRows[b].length
                                                - headerByte + y0 + 1] >> ((numChannels - 1 - c) * 8)) & 255);
                                    lineChanBytes += headerByte + 1;
                                }
                                continue;
                            }
                            // A run ends here when the next label restarts; a literal copies the
                            // headerByte values that end at this index. In the A B C C example, at
                            // B the label 2 writes 01 and then A B.
                            int nextHeaderByte = rleRow[i + 1];
                            //a run ends here
                            if (nextHeaderByte == -1 || nextHeaderByte == 1) {
                                //literal run
                                if (headerByte >= 0) {
                                    //write length
                                    channelRleBytes[rleBytesPos++] = (byte) (headerByte - 1);
                                    //write bytes
                                    for (int y0 = 0; y0 < headerByte; y0++)
                                        channelRleBytes[rleBytesPos++] = (byte) ((rgbRows[b][i - headerByte + y0 + 1] >> ((numChannels - 1 - c) * 8)) & 255);
                                    lineChanBytes += headerByte + 1;
                                } //repeat run
                                else {
                                    channelRleBytes[rleBytesPos++] = (byte) (headerByte + 1);
                                    channelRleBytes[rleBytesPos++] = (byte) dataByte;
                                    lineChanBytes += 2;
                                }
                            }
                        }
                    }
                }
                // The row's compressed byte total over all its blocks, stored as one byte, the low
                // 8 bits of the count.
                channelBytes[channelBytesPos++] = (byte) lineChanBytes;
            }
        }
    }

    /**
     * Closes once and then sets out to null, so a second call does nothing; a failure to close is
     * only printed.
     */
    protected void closeStream() {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            out = null;
        }
    }

    //write array
    protected void writeBytes(byte[] a, int len) throws IOException {
        // Writes the first len bytes; a null array writes nothing.
        if (a == null)
            return;
        out.write(a, 0, len);
    }

    protected void writeAllBytes(byte[] a) throws IOException {
        out.write(a, 0, a.length);
    }

    //write one byte
    protected void writeByte(int i) throws IOException {
        // OutputStream.write keeps only the low 8 bits, which callers rely on: a packed ARGB pixel
        // writes its blue byte, and 255 and (byte) 255 both write FF.
        out.write(i);
    }

    //write int, four bytes
    protected void writeInt(int i) throws IOException {
        // Big-endian: 0x01020304 writes 01 02 03 04, and a negative value writes its two's
        // complement bytes.
        out.write((i >> 24) & 0xFF);
        out.write((i >> 16) & 0xFF);
        out.write((i >> 8) & 0xFF);
        out.write(i & 0xFF);
    }

    //write double, eight bytes
    protected void writeDouble(double d) throws IOException {
        // IEEE 754 bits, most significant byte first: 100.0 writes 40 59 00 00 00 00 00 00.
        long ld = Double.doubleToLongBits(d);
        out.write((byte) ((ld >> 56) & 0xFF));
        out.write((byte) ((ld >> 48) & 0xFF));
        out.write((byte) ((ld >> 40) & 0xFF));
        out.write((byte) ((ld >> 32) & 0xFF));
        out.write((byte) ((ld >> 24) & 0xFF));
        out.write((byte) ((ld >> 16) & 0xFF));
        out.write((byte) ((ld >> 8) & 0xFF));
        out.write((byte) (ld & 0xFF));
    }

    //write short, two bytes
    protected void writeShort(int i) throws IOException {
        // Low 16 bits, big-endian: 65535 and -1 both write FF FF.
        out.write((i >> 8) & 0xFF);
        out.write(i & 0xFF);
    }

    //write string, length then two bytes per character
    protected void writeUnicodeString(String str) throws IOException {
        // Character count as an int, then a zero byte and each char's low byte: é (0xE9) writes 00
        // E9, and a char above 0xFF loses its high byte. The 7-char Linear value with its space
        // writes 4 + 14 = 18 bytes.
        writeInt(str.length());
        for (int c = 0; c < str.length(); c++) {
            writeByte(0);
            writeByte(str.charAt(c));
        }
    }

    //write the string's bytes
    protected void writeAscii(String str) throws IOException {
        // Uses the platform default charset; every string passed here is ASCII, so each char is
        // one byte, which all the length counts assume.
        writeAllBytes(str.getBytes());
    }

    //write zeros
    protected void writeZeros(int num) throws IOException {
        // Writes num zero bytes; 0 or less writes nothing.
        for (int c = 0; c < num; c++)
            out.write(0);
    }

    //create zeroed array of len, then fill it
    protected byte[] filledArray(int len, int fill) {
        // fill is cut to a byte, so 256 fills with 0 and 255 with 0xFF; a fill of 0 returns the
        // array as Java already zeroed it.
        byte[] results = new byte[len];
        if (fill != 0) {
            byte cfill = (byte) fill;
            for (int c = 0; c < len; c++)
                results[c] = cfill;
            return results;
        } else
            return results;
    }

    /**
     * Builds a text data dictionary as ASCII text in a zeroed 16384-byte buffer and writes the
     * whole buffer to the given stream. Every writer method wraps its content through
     * beginDict/endDict or beginList/endList, so each open must be closed within the same method.
     * append has no check of its own, so text longer than the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    class TdtaWriter {
        byte[] buffer;

        int pos;
        EditorContext textData = null;

        OutputStream out = null;

        List values;

        TdtaWriter(EditorContext textImage, OutputStream out) {
            textData = null;
            this.out = null;
            this.textData = textImage;
            this.out = out;
            pos = 0;
            // 2 to the 14th is 16384 bytes; the written size does not depend on how much of it
            // append filled.
            buffer = new byte[(int) Math.pow(2, 14)];
            for (int c = 0; c < buffer.length; c++)
                buffer[c] = 0;
        }

        /**
         * An outer dictionary holding EngineData and then Resources; the full buffer goes out,
         * unused zero tail included.
         */
        public void write() throws IOException {
            beginDict();
            writeEngineData();
            writeResources();
            endDict();
            out.write(buffer, 0, buffer.length);
        }

        /**
         * Each section writer opens and closes its own dictionary inside this one.
         */
        private void writeEngineData() {
            beginDict();
            writeEditor();
            writeParagraphRun();
            writeStyleRun();
            writeGridInfo();
            writeRendered();
            endDict();
        }

        /**
         * Empty Kinsoku and Mojikumi sets and normal sheet indices 0, then the paragraph sheet,
         * style sheet and font sets.
         */
        private void writeResources() {
            beginDict();
            append("/KinsokuSet [  ] ");
            append("/MojikumiSet [  ] ");
            entry("TheNormalStyleSheet", 0);
            entry("TheNormalParagraphSheet", 0);
            writeParagraphSheetSet();
            writeStyleSheetSet();
            writeFontSet();
            endDict();
        }

        private void writeEditor() {
            beginDict();
            key("editor");
            beginDict();
            // The text goes between ( and ) exactly as returned, after two spaces.
            entry("Text", new StringBuffer("(  ").append(textData.getText()).append(")").toString());
            endDict();
            endDict();
        }

        /**
         * Default run data with empty paragraph properties, then one run whose spacing, adjustment
         * and run length lists are all written empty by listEntry.
         */
        private void writeParagraphRun() {
            beginDict();
            key("ParagraphRun");
            beginDict();
            key("DefaultRunData");
            beginDict();
            key("ParagraphSheet");
            beginDict();
            key("Properties");
            beginDict();
            endDict();
            endDict();
            endDict();
            key("RunArray");
            beginList();
            beginDict();
            key("ParagraphSheet");
            beginDict();
            key("Properties");
            beginDict();
            listEntry("WordSpacing", values);
            listEntry("LetterSpacing", values);
            listEntry("GlyphSpacing", values);
            endDict();
            endDict();
            key("Adjustments");
            beginDict();
            listEntry("Axis", values);
            listEntry("XY", values);
            endDict();
            endDict();
            endList();
            listEntry("RunLengthArray", values);
            entry("IsJoinable", 1);
            endDict();
            endDict();
        }

        /**
         * Only FontSize comes from the text; baseline direction, colour types, fill flag, outline
         * width and font index 0 are fixed.
         */
        private void writeStyleRun() {
            beginDict();
            key("StyleRun");
            beginDict();
            key("DefaultRunData");
            beginDict();
            key("StyleSheet");
            beginDict();
            key("StyleSheetData");
            endDict();
            endDict();
            endDict();
            endDict();
            key("RunArray");
            beginList();
            beginDict();
            key("StyleSheet");
            beginDict();
            key("StyleSheetData");
            beginDict();
            // FontSize is printed with Java's default number formatting.
            entry("FontSize", textData.getFontSize());
            entry("BaselineDirection", 1);
            key("FillColor");
            beginDict();
            entry("Type", 1);
            listEntry("Values", values);
            endDict();
            key("StrokeColor");
            beginDict();
            entry("Type", 1);
            listEntry("Values", values);
            endDict();
            entry("FillFlag", true);
            entry("OutlineWidth", 1.0);
            entry("Font", 0);
            endDict();
            endDict();
            endDict();
            endList();
            listEntry("RunLengthArray", values);
            entry("IsJoinable", 2);
            endDict();
            endDict();
        }

        /**
         * Grid colour and grid leading fill colour, each colour type 1 with an empty value list.
         */
        private void writeGridInfo() {
            beginDict();
            key("GridInfo");
            beginDict();
            key("GridColor");
            beginDict();
            entry("Type", 1);
            listEntry("Values", values);
            endDict();
            key("GridLeadingFillColor");
            beginDict();
            entry("Type", 1);
            listEntry("Values", values);
            endDict();
            endDict();
            endDict();
        }

        /**
         * Fixed layout data: line top, leading, advance and a character count of 6 are constants,
         * not taken from textData. The nesting runs Shapes, Children, Lines, Children, Segments,
         * Children, Words, Children, Strikes, Children, plus a Cookie dictionary of transform
         * point lists, each level closed in reverse order.
         */
        private void writeRendered() {
            beginDict();
            key("Rendered");
            beginDict();
            entry("Version", 1);
            key("Shapes");
            beginDict();
            entry("WritingDirection", 0);
            key("Children");
            beginList();
            beginDict();
            entry("ShapeType", 0);
            entry("Procession", 0);
            key("Lines");
            beginDict();
            entry("WritingDirection", 0);
            key("Children");
            beginList();
            beginDict();
            entry("Procession", 0);
            entry("LineTop", -21.84082);
            entry("Leading", 36.0);
            listEntry("WordStarts", values);
            entry("CharacterCount", 6);
            key("Segments");
            beginDict();
            entry("WritingDirection", 0);
            key("Children");
            beginList();
            beginDict();
            listEntry("Range", values);
            key("Words");
            beginDict();
            entry("WritingDirection", 0);
            key("Children");
            beginList();
            beginDict();
            entry("Type", 0);
            key("Base");
            beginDict();
            entry("CharacterCount", 6);
            entry("Advance", 81.67969);
            entry("TrailingAdvance", 8.33496);
            entry("Leading", 36.0);
            entry("TrailingCharacterCount", 0);
            entry("StyleRunAlignment", 2);
            key("Strikes");
            beginDict();
            entry("WritingDirection", 0);
            key("Children");
            beginList();
            beginDict();
            entry("Font", 0);
            entry("Direction", 0);
            entry("GlyphDirection", 0);
            listEntry("Scale", values);
            entry("Tracking", 0.0);
            entry("AntiAlias", 4);
            listEntry("Origin", values);
            listEntry("GlyphMaps", values);
            listEntry("LigatureMaps", values);
            entry("Flags", 0x44);
            key("FillColor");
            beginDict();
            entry("Type", 1);
            listEntry("Values", values);
            endDict();
            listEntry("OriginEnd", values);
            endDict();
            endList();
            endDict();
            endDict();
            endDict();
            endList();
            endDict();
            endDict();
            endList();
            endDict();
            endDict();
            endList();
            endDict();
            key("Cookie");
            beginDict();
            key("Photoshop");
            beginDict();
            entry("ShapeType", 0);
            listEntry("PointBase", values);
            key("Base");
            beginDict();
            entry("ShapeType", 0);
            listEntry("TransformPoint0", values);
            listEntry("TransformPoint1", values);
            listEntry("TransformPoint2", values);
            endDict();
            endDict();
            endDict();
            endDict();
            endList();
            endDict();
            endDict();
            endDict();
        }

        /**
         * One paragraph sheet with empty properties.
         */
        private void writeParagraphSheetSet() {
            beginDict();
            key("ParagraphSheetSet");
            beginList();
            beginDict();
            key("Properties");
            beginDict();
            endDict();
            endDict();
            endList();
            endDict();
        }

        /**
         * One style sheet with empty style data.
         */
        private void writeStyleSheetSet() {
            beginDict();
            key("StyleSheetSet");
            beginList();
            beginDict();
            key("StyleSheetData");
            beginDict();
            endDict();
            endDict();
            endList();
            endDict();
        }

        /**
         * One font, named from textData between ( and ), with font type 1.
         */
        private void writeFontSet() {
            beginDict();
            key("FontSet");
            beginList();
            beginDict();
            entry("Name", new StringBuffer("(  ").append(textData.getFontName()).append(")").toString());
            entry("FontType", 1);
            endDict();
            endList();
            endDict();
        }

        /**
         * Writes the key as a name token with a space on each side.
         */
        private void key(String key) {
            append(new StringBuffer(" /").append(key).append(" ").toString());
        }

        /**
         * Writes the key and an empty list; the values argument is not read, so every list here
         * comes out as [ ] whatever is passed.
         */
        private void listEntry(String key, List values) {
            append(new StringBuffer(" /").append(key).append(" ").toString());
            beginList();
            endList();
        }

        /**
         * Writes key and value with Java's default text for the value, such as 36.0 for a double
         * or true for a boolean.
         */
        private void entry(String key, String value) {
            append(new StringBuffer(" /").append(key).append("  ").append(value).append(" ").toString());
        }

        private void entry(String key, int value) {
            append(new StringBuffer(" /").append(key).append("  ").append(value).append(" ").toString());
        }

        private void entry(String key, double value) {
            append(new StringBuffer(" /").append(key).append("  ").append(value).append(" ").toString());
        }

        private void entry(String key, boolean value) {
            append(new StringBuffer(" /").append(key).append("  ").append(value).append(" ").toString());
        }

        //start list
        private void beginList() {
            append(" [ ");
        }

        //end list
        private void endList() {
            append(" ] ");
        }

        //start record
        private void beginDict() {
            append(" << ");
        }

        //end record
        private void endDict() {
            append(" >> ");
        }

        //write string at the current position of the buffer
        private void append(String str) {
            // Stores each char's low 8 bits at pos and advances it; pos is also how much of the
            // buffer holds text.
            for (int b0 = 0; b0 < str.length(); b0++)
                buffer[pos++] = (byte) str.charAt(b0);
        }
    }
}
