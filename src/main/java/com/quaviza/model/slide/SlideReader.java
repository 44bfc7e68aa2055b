/*
 * Turns one presentation slide into a page of drawing nodes plus the list of its editable text
 * nodes. read collects nodes in order (master, layout, then slide shapes), and addShapes walks
 * groups recursively, carrying a transform from group-child coordinates to slide coordinates.
 * addShape then maps each shape's outline into box-local coordinates and builds its fill, stroke
 * and text through fill, picture, stroke and text. One Graphics2D and the media folder are shared
 * by every call on an instance, and picture files written there are reused by later calls.
 */
package com.quaviza.model.slide;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.quaviza.arrow.ArrowHead;
import com.quaviza.drawing.ColorElement;
import com.quaviza.drawing.ImageElement;
import com.quaviza.drawing.Insets;
import com.quaviza.drawing.LayeredContent;
import com.quaviza.drawing.PageContent;
import com.quaviza.drawing.PageNode;
import com.quaviza.drawing.RenderElement;
import com.quaviza.drawing.ShaderSettings;
import com.quaviza.drawing.Stroke;
import com.quaviza.drawing.TextNode;
import com.quaviza.drawing.Transform;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.render.engine.RenderConfig;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.sl.draw.DrawPaint;
import org.apache.poi.sl.draw.DrawSimpleShape;
import org.apache.poi.sl.draw.geom.Outline;
import org.apache.poi.sl.usermodel.ColorStyle;
import org.apache.poi.sl.usermodel.FillStyle;
import org.apache.poi.sl.usermodel.Insets2D;
import org.apache.poi.sl.usermodel.LineDecoration;
import org.apache.poi.sl.usermodel.PaintStyle;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFColor;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSimpleShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xslf.usermodel.XSLFTexturePaint;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Builds a Slide from POI's XSLFSlide as the project's drawing nodes, in slide units (points):
 * the background; each shape as a LayeredContent whose background is its fill (a solid colour,
 * or a picture through ImageElement with the crop, tiling and colour effects the file asks for)
 * and whose overlay is its outline (a Stroke, with ArrowHead ends on lines); each shape's text as
 * a TextNode. A shape's geometry is POI's outline of its preset or custom path. Layout and master
 * graphics come first when the slide shows them; only the slide's own text is editable. Picture
 * data is written to files in the media folder, named as in the package. A shape POI cannot read
 * is left out and the rest of the slide is built.
 */
public final class SlideReader {
    private static final String DRAWINGML = "http://schemas.openxmlformats.org/drawingml/2006/main";
    /**
     * XPath for any blipFill element in the DrawingML namespace at any depth below the shape's
     * XML; fill takes only the first match.
     */
    private static final String BLIP_FILL = "declare namespace a='" + DRAWINGML + "' .//a:blipFill";
    /**
     * Used for runs with no font size, and for the text paint when no run carries text.
     */
    private static final float DEFAULT_FONT_SIZE = 18;
    /** A tile at 100 % shows each picture pixel as one pixel at 96 dpi, in points. */
    private static final float POINTS_PER_PIXEL = 72f / 96f;

    /**
     * Handed to every ImageElement this reader creates.
     */
    private final DisplayConfig config;
    /**
     * Picture data is written here under its package file name; write skips files that already
     * exist.
     */
    private final File mediaDir;
    /**
     * A one-pixel image's graphics, used only to let POI compute outlines; the same object serves
     * every shape.
     */
    private final Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    public SlideReader(DisplayConfig config, File mediaDir) {
        this.config = config;
        this.mediaDir = mediaDir;
    }

    /**
     * width and height size the page content and the returned Slide; shape positions come from the
     * file as they are. Nodes are appended in the order master, layout, slide, so master shapes
     * sit earliest in page.nodes. Master shapes are added only when both the slide and its layout
     * follow the master. The slide's own shapes are the only ones given the texts list, so only
     * their text ends up in it.
     */
    public Slide read(XSLFSlide slide, float width, float height) {
        RenderConfig page = new RenderConfig();
        List<TextNode> texts = new ArrayList<>();
        page.background = background(slide.getBackground());
        XSLFSlideLayout layout = slide.getSlideLayout();
        if (slide.getFollowMasterGraphics() && layout != null) {
            if (layout.getFollowMasterGraphics()) {
                // Passing null for texts both skips placeholders and keeps this text out of the
                // editable list.
                addShapes(layout.getSlideMaster().getShapes(), new AffineTransform(), page.nodes, null);
            }
            addShapes(layout.getShapes(), new AffineTransform(), page.nodes, null);
        }
        addShapes(slide.getShapes(), new AffineTransform(), page.nodes, texts);

        PageContent content = new PageContent();
        content.transform.width = width;
        content.transform.height = height;
        content.setConfig(page);
        return new Slide(width, height, content, texts);
    }

    /**
     * The background is read as a shape with a null path; any failure, or a fill that yields
     * nothing, falls back to white.
     */
    private RenderElement background(XSLFBackground background) {
        RenderElement fill = null;
        try {
            if (background != null) fill = fill(background, null);
        } catch (RuntimeException | IOException e) {
            fill = null;
        }
        return fill != null ? fill : new ColorElement(Color.WHITE);
    }

    /**
     * Adds the nodes of shapes; group maps a group's child coordinates onto the slide. texts is
     * null for layout and master shapes, whose placeholders are not drawn on slides.
     */
    private void addShapes(List<XSLFShape> shapes, AffineTransform group, List<PageNode> nodes, List<TextNode> texts) {
        // Each shape is tried on its own; an exception skips it, or a whole group if the group's
        // own anchors fail, and the loop goes on. Shapes that are neither groups nor simple shapes
        // are passed over.
        for (XSLFShape shape : shapes) {
            // Master and layout placeholders are skipped; on the slide itself (texts non-null)
            // they are kept.
            if (texts == null && shape.isPlaceholder()) continue;
            try {
                if (shape instanceof XSLFGroupShape) {
                    XSLFGroupShape groupShape = (XSLFGroupShape) shape;
                    Rectangle2D outer = groupShape.getAnchor();
                    Rectangle2D inner = groupShape.getInteriorAnchor();
                    // child = group, then translate to outer, scale outer/inner, translate by
                    // -inner. Example: outer at (100,50) sized 200x100, inner at (0,0) sized
                    // 400x200; child point (400,200) scales to (200,100) and moves to (300,150).
                    AffineTransform child = new AffineTransform(group);
                    child.translate(outer.getX(), outer.getY());
                    // A zero-width or zero-height interior skips scaling, so children are only
                    // shifted.
                    if (inner.getWidth() > 0 && inner.getHeight() > 0) {
                        child.scale(outer.getWidth() / inner.getWidth(), outer.getHeight() / inner.getHeight());
                    }
                    child.translate(-inner.getX(), -inner.getY());
                    // Nested groups compose, since child starts as a copy of the enclosing
                    // transform.
                    addShapes(groupShape.getShapes(), child, nodes, texts);
                } else if (shape instanceof XSLFSimpleShape) {
                    addShape((XSLFSimpleShape) shape, group, nodes, texts);
                }
            } catch (RuntimeException | IOException e) {
                // left out: the rest of the slide still draws
            }
        }
    }

    /**
     * box is the anchor's bounds on the slide; local maps POI's anchor-placed outlines into
     * box-local coordinates whose origin is the box corner. Example: anchor (10,20) sized 100x50
     * in a group scaling by 2 gives box width 200; local moves (110,70) to (100,50), then scales
     * it to (200,100).
     */
    private void addShape(XSLFSimpleShape shape, AffineTransform group, List<PageNode> nodes, List<TextNode> texts)
            throws IOException {
        Rectangle2D anchor = shape.getAnchor();
        Rectangle2D box = group.createTransformedShape(anchor).getBounds2D();
        // A zero anchor size keeps scale 1 on that axis and avoids dividing by zero.
        AffineTransform local = AffineTransform.getScaleInstance(
                anchor.getWidth() > 0 ? box.getWidth() / anchor.getWidth() : 1,
                anchor.getHeight() > 0 ? box.getHeight() / anchor.getHeight() : 1);
        local.translate(-anchor.getX(), -anchor.getY());

        LayeredContent node = new LayeredContent();
        Transform transform = node.transform;
        transform.translateX = (float) box.getX();
        transform.translateY = (float) box.getY();
        transform.width = (float) box.getWidth();
        transform.height = (float) box.getHeight();
        // Rotation and flips are stored on the transform; the paths below are mapped by local
        // only.
        transform.rotation = (float) shape.getRotation();
        transform.flipHorizontal = shape.getFlipHorizontal();
        transform.flipVertical = shape.getFlipVertical();

        Path fillPath = new Path();
        Path linePath = new Path();
        List<PointF> linePoints = new ArrayList<>();
        // An outline can feed both paths; only stroked ones record points, which stroke uses for
        // arrow ends.
        for (Outline outline : new Geometry(shape).outlines(graphics)) {
            if (outline.getPath().isFilled()) append(outline.getOutline(), local, fillPath, null);
            if (outline.getPath().isStroked()) append(outline.getOutline(), local, linePath, linePoints);
        }

        // A picture shape takes its image from its own blipFill; the fill path is not used for it.
        if (shape instanceof XSLFPictureShape) {
            node.background = picture(shape, ((CTPicture) shape.getXmlObject()).getBlipFill());
        } else {
            node.background = fill(shape, fillPath);
        }
        java.awt.Color lineColor = shape.getLineColor();
        // A stroke is made only when there is a line colour and some stroked geometry.
        if (lineColor != null && !linePath.isEmpty()) {
            node.overlay = stroke(shape, lineColor, linePath, linePoints);
        }
        nodes.add(node);

        // The text node follows its shape's node in nodes; only the slide's own text nodes also go
        // into texts.
        if (shape instanceof XSLFTextShape) {
            TextNode text = text((XSLFTextShape) shape, transform);
            if (text != null) {
                nodes.add(text);
                if (texts != null) texts.add(text);
            }
        }
    }

    /** A fill as the file gives it; path null fills the whole bounds (a background). */
    private RenderElement fill(XSLFSimpleShape shape, Path path) throws IOException {
        // A null fill style or paint ends with null, meaning no background.
        FillStyle style = shape.getFillStyle();
        PaintStyle paint = style == null ? null : style.getPaint();
        // A picture fill is read from the shape's XML; with no blipFill found the result is null.
        if (paint instanceof PaintStyle.TexturePaint) {
            XmlObject[] found = shape.getXmlObject().selectPath(BLIP_FILL);
            return found.length == 0 ? null : picture(shape, (CTBlipFillProperties) found[0]);
        }
        ColorStyle color = null;
        if (paint instanceof PaintStyle.SolidPaint) {
            color = ((PaintStyle.SolidPaint) paint).getSolidColor();
        } else if (paint instanceof PaintStyle.GradientPaint) {
            // A gradient is reduced to its first colour; an empty gradient gives null.
            ColorStyle[] colors = ((PaintStyle.GradientPaint) paint).getGradientColors();
            if (colors.length > 0) color = colors[0];
        }
        if (color == null) return null;
        // Colour transforms in the file (such as tints or shades) are applied before taking the
        // ARGB value.
        ColorElement element = new ColorElement(DrawPaint.applyColorTransform(color).getRGB());
        element.path = path;
        return element;
    }

    /**
     * Line widths of zero or less fall back to 0.75. Arrow ends need at least two recorded points
     * (last > 0). Ends are rounded to whole coordinates, and each angle points from the end into
     * the line. Example: points (0,0),(10,0) give headAngle atan2(0,10) = 0 and tailAngle
     * atan2(0,-10) = π. Because points includes curve control points, the neighbour used for an
     * angle may be a control point.
     */
    private static Stroke stroke(XSLFSimpleShape shape, java.awt.Color color, Path path, List<PointF> points) {
        Stroke stroke = new Stroke();
        stroke.color = color.getRGB();
        stroke.width = shape.getLineWidth() > 0 ? (float) shape.getLineWidth() : 0.75f;
        stroke.path = path;
        int last = points.size() - 1;
        String head = arrowStyle(shape.getLineHeadDecoration());
        if (head != null && last > 0) {
            stroke.head = new ArrowHead(head);
            stroke.headPoint.set(Math.round(points.get(0).x), Math.round(points.get(0).y));
            stroke.headAngle = Math.atan2(points.get(1).y - points.get(0).y, points.get(1).x - points.get(0).x);
        }
        String tail = arrowStyle(shape.getLineTailDecoration());
        if (tail != null && last > 0) {
            PointF end = points.get(last);
            PointF before = points.get(last - 1);
            stroke.tail = new ArrowHead(tail);
            stroke.tailPoint.set(Math.round(end.x), Math.round(end.y));
            stroke.tailAngle = Math.atan2(before.y - end.y, before.x - end.x);
        }
        return stroke;
    }

    /** The ArrowHead style for a line end, or null for none. */
    private static String arrowStyle(LineDecoration.DecorationShape decoration) {
        // No decoration, and any shape not listed below, gives no ArrowHead.
        if (decoration == null) return null;
        switch (decoration) {
            case TRIANGLE: return "Triangle";
            case STEALTH: return "Stealth";
            case DIAMOND: return "Diamond";
            case OVAL: return "Oval";
            case ARROW: return "Arrow";
            default: return null;
        }
    }

    /** An ImageElement for a blip fill: its picture file, crop, stretch insets, tiling and effects. */
    private ImageElement picture(XSLFShape shape, CTBlipFillProperties fill) throws IOException {
        // null is returned when there is no blip, or when its relation does not point to picture
        // data.
        if (fill == null || !fill.isSetBlip()) return null;
        XSLFSheet sheet = shape.getSheet();
        CTBlip blip = fill.getBlip();
        POIXMLDocumentPart part = sheet.getRelationById(blip.getEmbed());
        if (!(part instanceof XSLFPictureData)) return null;

        ImageElement image = new ImageElement(config);
        // The file is written, or an existing one is reused, before the image settings are read.
        image.sourcePath = write((XSLFPictureData) part);
        XSLFTexturePaint paint = new XSLFTexturePaint(shape, fill, sheet.getPackagePart(), null, sheet.getTheme(), sheet);
        Insets2D crop = paint.getInsets();
        if (crop != null) {
            // Crop values are divided by 100000, so 25000 on a side becomes 0.25.
            image.cropRect = new RectF((float) crop.left / 100000f, (float) crop.top / 100000f,
                    (float) crop.right / 100000f, (float) crop.bottom / 100000f);
        }
        // Stretch insets use the same scale as the crop.
        Insets2D stretch = paint.getStretch();
        if (stretch != null) {
            image.insets = new Insets();
            image.insets.left = (float) stretch.left / 100000f;
            image.insets.top = (float) stretch.top / 100000f;
            image.insets.right = (float) stretch.right / 100000f;
            image.insets.bottom = (float) stretch.bottom / 100000f;
        }
        // A scale is present only for tiled fills, so only tiles get ShaderSettings. Tile scale is
        // the file's scale times 0.75; a scale of 1 gives 0.75.
        Dimension2D scale = paint.getScale();
        if (scale != null) {
            ShaderSettings tile = new ShaderSettings();
            tile.scaleX = (float) scale.getWidth() * POINTS_PER_PIXEL;
            tile.scaleY = (float) scale.getHeight() * POINTS_PER_PIXEL;
            Point2D offset = paint.getOffset();
            if (offset != null) {
                // Offsets are copied unchanged.
                tile.translateX = (float) offset.getX();
                tile.translateY = (float) offset.getY();
            }
            PaintStyle.FlipMode flip = paint.getFlipMode();
            // Mirroring X or Y is set per axis; XY sets both.
            if (flip == PaintStyle.FlipMode.X || flip == PaintStyle.FlipMode.XY) tile.tileX = Shader.TileMode.MIRROR;
            if (flip == PaintStyle.FlipMode.Y || flip == PaintStyle.FlipMode.XY) tile.tileY = Shader.TileMode.MIRROR;
            image.shaderSettings = tile;
        }
        effects(image, blip, sheet);
        return image;
    }

    /** The colour effects of a blip: grayscale, duotone, brightness/contrast, colour change, bi-level, alpha. */
    private static void effects(ImageElement image, CTBlip blip, XSLFSheet sheet) {
        // Each direct child of the blip is matched by local name; unknown effects are ignored. Bad
        // attribute text throws NumberFormatException, which drops the whole shape in addShapes or
        // gives white for a background.
        try (XmlCursor cursor = blip.newCursor()) {
            for (boolean more = cursor.toFirstChild(); more; more = cursor.toNextSibling()) {
                switch (cursor.getName().getLocalPart()) {
                    case "grayscl":
                        image.grayscale = true;
                        break;
                    case "alphaModFix":
                        image.opacity = fraction(cursor, "amt", 1);
                        break;
                    case "lum":
                        float contrast = fraction(cursor, "contrast", 0);
                        image.brightness = fraction(cursor, "bright", 0) * 255;
                        // Positive contrast c becomes 1/(1-c), capped at c = 0.99, and negative c
                        // becomes 1+c. Examples: 0.5 gives 2, 1 gives 100, -0.5 gives 0.5.
                        // Brightness 20000 becomes 0.2 × 255 = 51.
                        image.contrast = contrast >= 0 ? 1 / (1 - Math.min(contrast, 0.99f)) : 1 + contrast;
                        break;
                    case "biLevel":
                        // The threshold goes back to 100000-based units; a missing value gives
                        // 50000.
                        image.threshold = Math.round(fraction(cursor, "thresh", 0.5f) * 100000);
                        break;
                    case "clrChange":
                        // A missing from or to colour stays transparent, yet replacement is still
                        // enabled.
                        image.replaceFrom = color(cursor, "clrFrom", sheet);
                        image.replaceTo = color(cursor, "clrTo", sheet);
                        image.replaceColorEnabled = true;
                        break;
                    case "duotone":
                        // push and pop return the cursor to the duotone element, so the sibling
                        // loop continues from there instead of from a child.
                        cursor.push();
                        if (cursor.toFirstChild()) {
                            image.duotoneColorA = new XSLFColor(cursor.getObject(), sheet.getTheme(), null, sheet).getColor().getRGB();
                            if (cursor.toNextSibling()) {
                                image.duotoneColorB = new XSLFColor(cursor.getObject(), sheet.getTheme(), null, sheet).getColor().getRGB();
                                // Duotone is enabled only when a second colour is present; with
                                // one colour, only colour A is set.
                                image.duotoneEnabled = true;
                            }
                        }
                        cursor.pop();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** A percentage attribute ("50000" or "50%") as a fraction. */
    private static float fraction(XmlCursor cursor, String name, float missing) {
        // Percent text divides by 100 and plain text by 100000, so "50%" and "50000" both give
        // 0.5. An attribute that is not there gives missing.
        String value = cursor.getAttributeText(new QName(name));
        if (value == null) return missing;
        if (value.endsWith("%")) return Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
        return Integer.parseInt(value) / 100000f;
    }

    /** The colour held by the child element name of the cursor's element. */
    private static int color(XmlCursor cursor, String name, XSLFSheet sheet) {
        // push and pop keep the caller's cursor on the same element whatever happens here.
        cursor.push();
        int color = Color.TRANSPARENT;
        if (cursor.toChild(new QName(DRAWINGML, name))) {
            color = new XSLFColor(cursor.getObject(), sheet.getTheme(), null, sheet).getColor().getRGB();
        }
        cursor.pop();
        return color;
    }

    private String write(XSLFPictureData data) throws IOException {
        // Pictures are keyed by package file name, so a second picture with the same name reuses
        // the first file.
        File file = new File(mediaDir, data.getFileName());
        if (!file.exists()) {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data.getData());
            }
        }
        return file.getPath();
    }

    /** The shape's text with its sizes, colours, bold, italic, underline and paragraph alignment. */
    private static TextNode text(XSLFTextShape shape, Transform box) {
        // Text boxes always get a node, even when empty; other shapes without text get null.
        if (!(shape instanceof XSLFTextBox) && shape.getText().isEmpty()) return null;
        StringBuilder string = new StringBuilder();
        List<Object[]> spans = new ArrayList<>();
        float firstSize = 0;
        for (XSLFTextParagraph paragraph : shape.getTextParagraphs()) {
            // Paragraphs are joined by '\n'; each alignment span runs from the paragraph start to
            // its end, excluding the separator.
            if (string.length() > 0) string.append('\n');
            int start = string.length();
            for (XSLFTextRun run : paragraph.getTextRuns()) {
                String raw = run.getRawText();
                // Runs with no text add no spans, so the sizes of empty runs never count.
                if (raw == null || raw.isEmpty()) continue;
                int runStart = string.length();
                string.append(raw);
                int runEnd = string.length();
                float size = run.getFontSize() == null ? DEFAULT_FONT_SIZE : run.getFontSize().floatValue();
                // firstSize is 0 until the first run with text, then holds that run's size for the
                // base paint.
                if (firstSize == 0) firstSize = size;
                // Sizes are rounded to whole units; 10.5 becomes 11.
                spans.add(new Object[] {new AbsoluteSizeSpan(Math.round(size)), runStart, runEnd});
                PaintStyle color = run.getFontColor();
                // Only solid font colours get a span; other paints leave the text at the paint's
                // black.
                if (color instanceof PaintStyle.SolidPaint) {
                    int rgb = DrawPaint.applyColorTransform(((PaintStyle.SolidPaint) color).getSolidColor()).getRGB();
                    spans.add(new Object[] {new ForegroundColorSpan(rgb), runStart, runEnd});
                }
                int style = (run.isBold() ? Typeface.BOLD : 0) | (run.isItalic() ? Typeface.ITALIC : 0);
                if (style != 0) spans.add(new Object[] {new StyleSpan(style), runStart, runEnd});
                if (run.isUnderlined()) spans.add(new Object[] {new UnderlineSpan(), runStart, runEnd});
            }
            TextParagraph.TextAlign align = paragraph.getTextAlign();
            // Only CENTER and RIGHT are mapped; every other alignment, justify included, is
            // treated as normal.
            Layout.Alignment alignment = align == TextParagraph.TextAlign.CENTER ? Layout.Alignment.ALIGN_CENTER
                    : align == TextParagraph.TextAlign.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE
                    : Layout.Alignment.ALIGN_NORMAL;
            spans.add(new Object[] {new AlignmentSpan.Standard(alignment), start, string.length()});
        }
        // Spans are set once the text is complete: inclusive spans would grow over later appends.
        SpannableStringBuilder text = new SpannableStringBuilder(string);
        for (Object[] span : spans) {
            text.setSpan(span[0], (Integer) span[1], (Integer) span[2], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTextSize(firstSize > 0 ? firstSize : DEFAULT_FONT_SIZE);
        paint.setColor(Color.BLACK);

        TextNode node = new TextNode(text, paint);
        // The text box copies the shape's position, size and rotation, with flips cleared so text
        // is never mirrored.
        node.transform.copyFrom(box);
        node.transform.flipHorizontal = false;
        node.transform.flipVertical = false;
        node.insets.set((float) shape.getLeftInset(), (float) shape.getTopInset(),
                (float) shape.getRightInset(), (float) shape.getBottomInset());
        VerticalAlignment vertical = shape.getVerticalAlignment();
        // Top, middle and bottom map to 0, 0.5 and 1; any other value is treated as top.
        node.verticalPosition = vertical == VerticalAlignment.MIDDLE ? 0.5f : vertical == VerticalAlignment.BOTTOM ? 1 : 0;
        node.wordWrap = shape.getWordWrap();
        // Runs after insets, vertical position and wrapping are set.
        node.relayout();
        return node;
    }

    /** Adds a java.awt outline, mapped by local, to path; points gets each point it passes. */
    private static void append(java.awt.Shape outline, AffineTransform local, Path path, List<PointF> points) {
        float[] coords = new float[6];
        // The iterator applies local itself, so every coordinate comes out already in box-local
        // units.
        for (PathIterator it = outline.getPathIterator(local); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                path.moveTo(coords[0], coords[1]);
            } else if (type == PathIterator.SEG_LINETO) {
                path.lineTo(coords[0], coords[1]);
            } else if (type == PathIterator.SEG_QUADTO) {
                path.quadTo(coords[0], coords[1], coords[2], coords[3]);
            } else if (type == PathIterator.SEG_CUBICTO) {
                path.cubicTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
            } else {
                path.close();
                continue;
            }
            // All coordinate pairs of a segment, control points included, are recorded; a cubic
            // adds three points. With points null (the fill path) nothing is recorded.
            int count = type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_QUADTO ? 4 : 2;
            for (int i = 0; points != null && i < count; i += 2) {
                points.add(new PointF(coords[i], coords[i + 1]));
            }
        }
    }

    /** POI's outlines of a shape's geometry, at the shape's anchor. */
    private static final class Geometry extends DrawSimpleShape {
        Geometry(XSLFSimpleShape shape) {
            super(shape);
        }

        Collection<Outline> outlines(Graphics2D graphics) {
            return computeOutlines(graphics);
        }
    }
}
