package com.quaviza.slide;

import org.apache.poi.sl.usermodel.LineDecoration;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import org.apache.poi.xslf.usermodel.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds the test decks (720 x 540 points) with POI and writes them to temporary files. */
public final class Decks {
    /** A text box holding one paragraph per text. */
    public static XSLFTextBox textBox(XSLFSlide slide, double x, double y, double w, double h, String... texts) {
        XSLFTextBox box = slide.createTextBox();
        box.setAnchor(new Rectangle2D.Double(x, y, w, h));
        box.clearText();
        for (String text : texts) box.addNewTextParagraph().addNewTextRun().setText(text);
        return box;
    }

    public static XSLFAutoShape shape(XSLFSlide slide, ShapeType type, double x, double y, double w, double h, Color fill) {
        XSLFAutoShape shape = slide.createAutoShape();
        shape.setShapeType(type);
        shape.setAnchor(new Rectangle2D.Double(x, y, w, h));
        shape.setFillColor(fill);
        return shape;
    }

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
        outline(shape(slide, ShapeType.RECT, 40, 140, 180, 110, Color.GREEN), Color.BLACK);
        outline(shape(slide, ShapeType.ELLIPSE, 260, 140, 180, 110, Color.ORANGE), Color.BLUE);
        shape(slide, ShapeType.RECT, 480, 180, 200, 30, Color.MAGENTA).setRotation(90);
        XSLFConnectorShape line = slide.createConnector();
        line.setAnchor(new Rectangle2D.Double(80, 400, 560, 0));
        outline(line, Color.BLACK);
        line.setLineHeadDecoration(LineDecoration.DecorationShape.TRIANGLE);
        line.setLineTailDecoration(LineDecoration.DecorationShape.OVAL);
        return save(ppt);
    }

    private static void outline(XSLFSimpleShape shape, Color color) {
        shape.setLineColor(color);
        shape.setLineWidth(4);
    }
}
