/*
 * Represents one frame on an album page as a layer that owns an ordered list of image areas and at
 * most one image shadow. The layer is built either from bounds and a color or from an XML element.
 * When saving, it writes the FrameImageArea and ImageShadow element names that the reading
 * constructor looks for. Drawing puts the shadow first, then every area's background, then every
 * area's content, all inside the layer's rotation, and restores the graphics clip and transform
 * afterwards.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A layer holding frame image areas and an optional image shadow.
 */

public class FrameLayer extends AbstractLayer {
    public FrameLayer(Album page, int _sequence,
                      Rectangle2D _bounds, ImageProject _composite, Color _color) {
        // Builds a layer that is not editable.
        this(page, _sequence, _bounds, _composite, _color, false);
    }

    public FrameLayer(Album page, int _sequence,
                      Rectangle2D _bounds, ImageProject _composite, Color _color,
                      boolean editable) {
        this.page = page;
        this.sequence = _sequence;

        area = _bounds;
        composite = _composite;
        color = _color;
        this.editable = editable;
    }

    /**
     * Reads the layer from its XML node.
     */
    public FrameLayer(Album page, ImageProject _composite,
                      Element compositeNode, boolean legacy, boolean editable) throws
        Exception {
        this.page = page;
        // Sequence is read before the shared layer fields; a value that is not an integer string
        // makes the constructor throw.
        sequence = Integer.parseInt(XmlUtil.readValue(compositeNode, "Sequence"));
        this.editable = editable;
        super.readLayerXml(compositeNode);

        // Only red, green and blue are stored, so the loaded color is always fully opaque.
        int red = Integer.parseInt(XmlUtil.readValue(compositeNode, "ColorR"));
        int green = Integer.parseInt(XmlUtil.readValue(compositeNode, "ColorG"));
        int blue = Integer.parseInt(XmlUtil.readValue(compositeNode, "ColorB"));
        color = new Color(red, green, blue);
        opacity = Float.parseFloat(XmlUtil.readValue(compositeNode, "Opacity"));
        composite = _composite;

        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so the areas are added in the order they were saved.
        NodeList imageAreaList = compositeNode.getElementsByTagName("FrameImageArea");

        for (int i = 0; i < imageAreaList.getLength(); i++) {
            Element imageAreaNode = (Element) imageAreaList.item(i);
            FrameImageArea imageArea = new FrameImageArea(_composite,
                    imageAreaNode, this, legacy);
            addLayer(imageArea);
        }

        NodeList imageShadowList = compositeNode.getElementsByTagName("ImageShadow");

        // Each ImageShadow element replaces the one before it, so the last one in the document
        // wins; with none, imageShadow is left unchanged.
        for (int i = 0; i < imageShadowList.getLength(); i++) {
            Element imageShadowNode = (Element) imageShadowList.item(i);
            imageShadow = new ImageShadow(imageShadowNode, this, legacy);
        }
    }

    public void draw(Graphics2D g) {
        // The clip is saved so it can be restored whatever the areas do to it.
        Shape clip = g.getClip();
        Rectangle2D rect = getFrameBounds();

        // A turned frame gets its selection only below, in the turned drawing.
        if (page.isSelected(this) && rotation == 0)
            drawSelection(g, rect);

        AffineTransform saveAt = null;

        // applyRotation returns the transform that was in place before, which is restored at the
        // end.
        if (rotation != 0)
            saveAt = applyRotation(g);

        // The shadow is drawn before any area, so it lies beneath them.
        if (imageShadow != null)
            imageShadow.drawShadow(g);

        // All backgrounds are drawn before any content, and both passes run from the last area to
        // the first, so the first area added ends up on top. With areas A, B and C, the
        // backgrounds are drawn C, B, A, and then the contents C, B, A.
        Object[] layerArray = imageAreas.toArray();

        for (int i = layerArray.length; i > 0; i--)
            ((Layer) layerArray[i - 1]).drawBackground(g);

        for (int i = layerArray.length; i > 0; i--)
            ((Layer) layerArray[i - 1]).draw(g);

        // This drawing happens inside the rotation, so a turned frame's selection turns with it; a
        // selected frame that is not turned also gets its outline drawn here.
        if (page.isSelected(this))
            drawSelection(g, rect);

        //restore clipping & transform
        if (saveAt != null)
            g.setTransform(saveAt);

        g.setClip(clip);
    }

    protected boolean shouldClip(float scale) {
        return false;
    }

    public void onResize(Rectangle area) {
    }

    public void onNameChanged(String newName) {
    }

    /**
     * Accepts any layer, but recycleImages and getFirstImageArea cast each entry to FrameImageArea
     * and throw ClassCastException for anything else.
     */
    public void addLayer(Layer layer) {
        imageAreas.add(layer);
    }

    /**
     * Recycles the images of all image areas.
     */
    public void recycleImages() {
        for (Iterator it = imageAreas.iterator(); it.hasNext(); ) {
            FrameImageArea imageArea = (FrameImageArea) it.next();
            FileUtils.recycleImage(imageArea.getImageName());
        }
    }

    public FrameImageArea getFirstImageArea() {
        Iterator it = imageAreas.iterator();

        // Returns null when the layer has no areas.
        if (it.hasNext())
            return (FrameImageArea) it.next();
        else
            return null;
    }

    public String getLayerName() {
        return "Frame Layer";
    }

    public void saveToXml(Document doc, Element image,
                          boolean exportAll, boolean forPreview) throws ParserConfigurationException,
        IOException {
        // The element is attached to the given parent before its children are filled in.
        Element newNode = doc.createElement(getXmlTag());
        image.appendChild(newNode);
        newNode.appendChild(XmlUtil.createTextElement(doc, "LayerType",
                "type-frame"));

        Rectangle2D bounds = area;
        newNode.appendChild(XmlUtil.createTextElement(doc, "X", String.valueOf(bounds.getX())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Y", String.valueOf(bounds.getY())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Width",
                String.valueOf(bounds.getWidth())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Height",
                String.valueOf(bounds.getHeight())));

        // maxSize is set from the current frame bounds the first time it is needed; MaxX and MaxY
        // then hold its width and height.
        if (maxSize == null) {
            updateMaxSize(getFrameBounds());
        }

        newNode.appendChild(XmlUtil.createTextElement(doc, "MaxX",
                String.valueOf(maxSize.getWidth())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "MaxY",
                String.valueOf(maxSize.getHeight())));

        newNode.appendChild(XmlUtil.createTextElement(doc, "ColorR",
                String.valueOf(color.getRed())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "ColorG",
                String.valueOf(color.getGreen())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "ColorB",
                String.valueOf(color.getBlue())));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Opacity", String.valueOf(opacity)));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Rotation",
                String.valueOf(rotation)));
        newNode.appendChild(XmlUtil.createTextElement(doc, "Sequence",
                String.valueOf(sequence)));

        //save image areas
        for (Iterator it = imageAreas.iterator(); it.hasNext(); ) {
            // Each area writes into its own FrameImageArea wrapper element, the tag the reading
            // constructor looks for.
            Element childNode = doc.createElement("FrameImageArea");
            newNode.appendChild(childNode);

            Layer imageArea = (Layer) it.next();
            imageArea.saveToXml(doc, childNode, exportAll, forPreview);
        }

        //save image shadow
        if (imageShadow != null) {
            Element shadowNode = doc.createElement("ImageShadow");
            newNode.appendChild(shadowNode);
            imageShadow.writeXml(doc, shadowNode, exportAll, forPreview);
        }
    }
}
