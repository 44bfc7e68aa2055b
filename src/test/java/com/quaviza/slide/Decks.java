/*
 * Builds small PowerPoint decks with Apache POI for the rendering and view tests and saves each to
 * a temporary .pptx file. The factory methods share the helpers textBox, shape and picture, which
 * anchor shapes in points on a 720 x 540 slide, and end with save. pictures() and metafiles()
 * embed images made in memory: quadrants() draws a four-colour picture, and wmf() and emf() write
 * metafiles byte by byte. pictures() also adds raw DrawingML image effects through add(), because
 * it works on the DOM node under the picture's blip. await() polls a condition while running the
 * Robolectric main looper.
 */
package com.quaviza.slide;

import org.apache.poi.sl.usermodel.LineDecoration;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import org.apache.poi.xslf.usermodel.*;

import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Builds the test decks (720 x 540 points) with POI and writes them to temporary files. */
public final class Decks {
    /** A text box holding one paragraph per text. */
    public static XSLFTextBox textBox(XSLFSlide slide, double x, double y, double w, double h, String... texts) {
        XSLFTextBox box = slide.createTextBox();
        box.setAnchor(new Rectangle2D.Double(x, y, w, h));
        // clearText drops any paragraph the new box starts with, so paragraph i holds texts[i];
        // shapes() relies on this when it styles paragraphs 0 and 1.
        box.clearText();
        for (String text : texts) box.addNewTextParagraph().addNewTextRun().setText(text);
        return box;
    }

    /**
     * An auto shape of the given type, anchored in points and filled with a solid colour;
     * pictures() later replaces that fill on one shape with a tiled picture.
     */
    public static XSLFAutoShape shape(XSLFSlide slide, ShapeType type, double x, double y, double w, double h, Color fill) {
        XSLFAutoShape shape = slide.createAutoShape();
        shape.setShapeType(type);
        shape.setAnchor(new Rectangle2D.Double(x, y, w, h));
        shape.setFillColor(fill);
        return shape;
    }

    /** Idles the main looper until ready says so or five seconds pass. */
    public static void await(java.util.function.BooleanSupplier ready) throws InterruptedException {
        // A timeout throws nothing; the loop just stops, and callers check the condition with
        // their own assertions afterwards.
        long deadline = System.currentTimeMillis() + 5000;
        while (!ready.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted to the main thread, such as render
            // notifications, which would otherwise never reach ready.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The file is deleted when the JVM exits, and try-with-resources closes the stream so the
     * whole deck is on disk before the file is returned.
     */
    public static File save(XMLSlideShow ppt) throws IOException {
        File file = File.createTempFile("deck", ".pptx");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ppt.write(out);
        }
        return file;
    }

    /** Three slides: two text boxes on the first ("alpha beta alpha", "second box"), one on the second, none on the third. */
    public static File threeSlides() throws IOException {
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFSlide first = ppt.createSlide();
        textBox(first, 40, 40, 640, 80, "alpha beta alpha");
        textBox(first, 40, 300, 640, 80, "second box");
        textBox(ppt.createSlide(), 40, 40, 640, 80, "page two");
        // The third slide gets only a rectangle, so it has no text box.
        shape(ppt.createSlide(), ShapeType.RECT, 100, 100, 200, 100, Color.GRAY);
        return save(ppt);
    }

    /** Job 1: background, styled text, filled and outlined shapes, a rotated bar and an arrow line. */
    public static File shapes() throws IOException {
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFSlide slide = ppt.createSlide();
        slide.getBackground().setFillColor(new Color(0xCC, 0xE0, 0xFF));
        XSLFTextBox box = textBox(slide, 20, 10, 680, 100, "Big red title", "small italic line");
        XSLFTextParagraph title = box.getTextParagraphs().get(0);
        title.setTextAlign(TextAlign.CENTER);
        XSLFTextRun run = title.getTextRuns().get(0);
        run.setFontSize(40.0);
        run.setFontColor(Color.RED);
        run.setBold(true);
        XSLFTextRun small = box.getTextParagraphs().get(1).getTextRuns().get(0);
        small.setFontSize(16.0);
        small.setItalic(true);
        // A 4-point black outline runs along x = 40, the rectangle's left edge, where the
        // rendering test samples black.
        outline(shape(slide, ShapeType.RECT, 40, 140, 180, 110, Color.GREEN), Color.BLACK);
        outline(shape(slide, ShapeType.ELLIPSE, 260, 140, 180, 110, Color.ORANGE), Color.BLUE);
        // A 90 degree turn about the centre (580, 195) makes the 200 x 30 bar span x 565 to 595
        // and y 95 to 295. The sample at (580, 270) therefore falls inside it, and the one at
        // (490, 195) falls outside.
        shape(slide, ShapeType.RECT, 480, 180, 200, 30, Color.MAGENTA).setRotation(90);
        XSLFConnectorShape line = slide.createConnector();
        // A zero-height anchor gives a horizontal line at y = 400 from x = 80 to 640, with
        // decorations at both ends.
        line.setAnchor(new Rectangle2D.Double(80, 400, 560, 0));
        outline(line, Color.BLACK);
        line.setLineHeadDecoration(LineDecoration.DecorationShape.TRIANGLE);
        line.setLineTailDecoration(LineDecoration.DecorationShape.OVAL);
        return save(ppt);
    }

    /** A 40 x 40 picture: red top left, white top right, blue bottom left, black bottom right. */
    public static byte[] quadrants(String format) throws IOException {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] colors = {Color.RED, Color.WHITE, Color.BLUE, Color.BLACK};
        for (int i = 0; i < 4; i++) {
            g.setColor(colors[i]);
            // Quadrant i starts at column i % 2 and row i / 2: for i = 3 (black) the square starts
            // at (20, 20), the bottom right.
            g.fillRect(i % 2 * 20, i / 2 * 20, 20, 20);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Picture i of a grid of four columns (160 x 120 points each, 180 apart, rows at 40 and 300). */
    static XSLFPictureShape picture(XSLFSlide slide, XSLFPictureData data, int i) {
        XSLFPictureShape picture = slide.createPicture(data);
        // For i = 5: x = 20 + 1 * 180 = 200 and y = 40 + 1 * 260 = 300, the second picture in the
        // second row.
        picture.setAnchor(new Rectangle2D.Double(20 + i % 4 * 180, 40 + i / 4 * 260, 160, 120));
        return picture;
    }

    /** Adds the DrawingML element name with attribute pairs to parent. */
    static Element add(Node parent, String name, String... attributes) {
        // The element gets the DrawingML main namespace with the "a" prefix, matching the blip
        // children POI writes.
        Element element = parent.getOwnerDocument().createElementNS(
                "http://schemas.openxmlformats.org/drawingml/2006/main", "a:" + name);
        // Attributes are read in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < attributes.length; i += 2) element.setAttribute(attributes[i], attributes[i + 1]);
        parent.appendChild(element);
        return element;
    }

    /** Job 2: crop, tiled fill, grayscale, duotone, brightness, colour change, bi-level, half alpha. */
    public static File pictures() throws IOException {
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFSlide slide = ppt.createSlide();
        slide.getBackground().setFillColor(Color.GRAY);
        XSLFPictureData data = ppt.addPicture(quadrants("png"), PictureType.PNG);
        ((CTPicture) picture(slide, data, 0).getXmlObject()).getBlipFill().addNewSrcRect().setL(50000);
        XSLFAutoShape tiled = shape(slide, ShapeType.RECT, 200, 40, 160, 120, Color.GRAY);
        // The blip fill goes on the shape properties of the rectangle, and the solid grey from
        // shape() is then unset so the picture fill is used.
        CTBlipFillProperties fill = ((CTShape) tiled.getXmlObject()).getSpPr().addNewBlipFill();
        ((CTShape) tiled.getXmlObject()).getSpPr().unsetSolidFill();
        // The picture must be related to the slide, and the embed attribute names that
        // relationship's id.
        fill.addNewBlip().setEmbed(slide.addRelation(null, XSLFRelation.IMAGES, data).getRelationship().getId());
        // Tile scales are also thousandths of a percent: 100000 means the picture tiles at full
        // size on each axis.
        fill.addNewTile().setSx(100000);
        fill.getTile().setSy(100000);
        // Each row holds an element name followed by attribute name/value pairs. Row i goes on
        // picture slot i + 2, so grayscale sits at (380, 40) and the half alpha at (560, 300).
        String[][] effects = {{"grayscl"}, {"duotone"}, {"lum", "bright", "50000"}, {"clrChange"},
                {"biLevel", "thresh", "50000"}, {"alphaModFix", "amt", "50000"}};
        for (int i = 0; i < effects.length; i++) {
            // Slot 0 holds the cropped picture and slot 1's position (200, 40) holds the tiled
            // rectangle, so the effects start at slot 2.
            Node blip = ((CTPicture) picture(slide, data, i + 2).getXmlObject()).getBlipFill().getBlip().getDomNode();
            String[] effect = effects[i];
            Element element = add(blip, effect[0], java.util.Arrays.copyOfRange(effect, 1, effect.length));
            // The duotone effect gets its two colours as children, and the colour change gets a
            // from colour and a to colour, each wrapping an sRGB colour.
            if (i == 1) {
                add(element, "srgbClr", "val", "000080");
                add(element, "srgbClr", "val", "FFFF00");
            } else if (i == 3) {
                add(add(element, "clrFrom"), "srgbClr", "val", "FF0000");
                add(add(element, "clrTo"), "srgbClr", "val", "00FF00");
            }
        }
        return save(ppt);
    }

    /** Job 3: a WMF, an EMF and a TIFF picture, a picture that cannot be decoded, then a shape. */
    public static File metafiles() throws IOException {
        XMLSlideShow ppt = new XMLSlideShow();
        XSLFSlide slide = ppt.createSlide();
        picture(slide, ppt.addPicture(wmf(), PictureType.WMF), 0);
        picture(slide, ppt.addPicture(emf(), PictureType.EMF), 1);
        picture(slide, ppt.addPicture(quadrants("tiff"), PictureType.TIFF), 2);
        // These eight bytes are not a valid image even though they are labelled PNG. They fill
        // slot 3 at (560, 40), where the page is expected to stay white.
        picture(slide, ppt.addPicture(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, PictureType.PNG), 3);
        // A shape after the broken picture shows that drawing continues past it.
        shape(slide, ShapeType.RECT, 20, 300, 160, 120, Color.GREEN);
        return save(ppt);
    }

    /** A placeable WMF: a 100 x 100 red rectangle (1440 units an inch). */
    static byte[] wmf() {
        // Little-endian order is how WMF stores its integers. The allocated size must equal the
        // bytes written, because array() returns the whole backing array.
        ByteBuffer b = ByteBuffer.allocate(22 + 18 + 10 + 10 + 14 + 8 + 14 + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 100).putShort((short) 100).putShort((short) 1440).putInt(0).putShort((short) 0);
        b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(40).putShort((short) 1)
                .putInt(7).putShort((short) 0);
        b.putInt(5).putShort((short) 0x20B).putShort((short) 0).putShort((short) 0);
        b.putInt(5).putShort((short) 0x20C).putShort((short) 100).putShort((short) 100);
        b.putInt(7).putShort((short) 0x2FC).putShort((short) 0).putInt(0x0000FF).putShort((short) 0);
        b.putInt(4).putShort((short) 0x12D).putShort((short) 0);
        b.putInt(7).putShort((short) 0x41B).putShort((short) 100).putShort((short) 100).putShort((short) 0).putShort((short) 0);
        b.putInt(3).putShort((short) 0);
        return b.array();
    }

    /** An EMF: a 100 x 100 blue rectangle. */
    static byte[] emf() {
        // EMF also stores little-endian integers, and as in wmf() every allocated byte is written
        // before array() is returned.
        ByteBuffer b = ByteBuffer.allocate(88 + 24 + 12 + 24 + 20).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(88).putInt(0).putInt(0).putInt(100).putInt(100).putInt(0).putInt(0).putInt(2646).putInt(2646)
                .putInt(0x464D4520).putInt(0x10000).putInt(168).putInt(5).putShort((short) 2).putShort((short) 0)
                .putInt(0).putInt(0).putInt(0).putInt(1024).putInt(768).putInt(320).putInt(240);
        b.putInt(39).putInt(24).putInt(1).putInt(0).putInt(0xFF0000).putInt(0);
        b.putInt(37).putInt(12).putInt(1);
        b.putInt(43).putInt(24).putInt(0).putInt(0).putInt(100).putInt(100);
        b.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20);
        return b.array();
    }

    /**
     * Sets the line colour and a 4-point line width; connector lines use the same helper.
     */
    private static void outline(XSLFSimpleShape shape, Color color) {
        shape.setLineColor(color);
        shape.setLineWidth(4);
    }
}
