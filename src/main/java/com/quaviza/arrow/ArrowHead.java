/*
 * Draws a decoration at the end of a line onto a PageCanvas, with the shape chosen by a style
 * name. An ArrowHead holds that name plus two scale factors that copy and clone carry over. draw
 * takes the stroke width from the caller's paint and sizes the shape from it. It then builds an
 * android Path, or an oval's bounding rectangle, around the given point and strokes it with the
 * caller's paint; closed shapes are then filled with a fresh paint of the same colour.
 */
package com.quaviza.arrow;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import com.quaviza.canvas.PageCanvas;

public final class ArrowHead
{
private float widthScale = 1.0F;
/**
 * draw matches this case-insensitively, and a null or unrecognised name makes draw paint nothing.
 * The field is public, so it can change after construction.
 */
public String style = null;
private float heightScale = 1.0F;

//
//	Access methods
//
@Override
public final Object clone()
	{
	return copy();
	}

/**
 * Builds a new head from the same style and copies both scale factors; clone delegates here.
 */
public final ArrowHead copy()
	{
	ArrowHead copy = new ArrowHead(style);
	copy.widthScale = widthScale;
	copy.heightScale = heightScale;
	return(copy);
	}

//
//	Constructors
//
public ArrowHead(String aStyle)
	{
	super();
	style = aStyle;
	}

/**
 * arrowAngle is in radians and points from the tip back toward the line's body, because the wings
 * are placed at arrowAngle plus and minus 45 degrees from arrowPoint.
 */
public final void draw(PageCanvas aCanvas, Point arrowPoint, double arrowAngle, Paint aPaint)
	{
	// Sanity check
	if ((aPaint == null) || (arrowPoint == null) || (style == null))
		return;
	
		// Any exception raised while drawing, including one from a null aCanvas, is caught and
		// discarded, so a failed draw returns quietly after drawing nothing or part of the shape.
		try {
	double arrowX = arrowPoint.x;
	double arrowY = arrowPoint.y;
	// Every head size is derived from this, so thicker lines get larger heads.
	double pixelWidth = aPaint.getStrokeWidth();

	// Draw us
	if (style.equalsIgnoreCase("None"))
		{
		return;
		}
	else if (style.equalsIgnoreCase("Arrow"))
		{
		// Example: a stroke of 2 gives an arrowWidth of 12. With the tip at (100,100) and
		// arrowAngle 0, the wings land at about (108.49,108.49) and (108.49,91.51).
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		// The path runs left wing, tip, right wing and is left open. It is drawn only with the
		// caller's paint, with no fill pass.
		Path path = new Path();
		path.moveTo((float) leftX, (float) leftY);
		path.lineTo((float) arrowX, (float) arrowY);
		path.lineTo((float) rightX, (float) rightY);
		aCanvas.drawPath(path, aPaint);
		}
	else if (style.equalsIgnoreCase("Triangle"))
		{
		// Uses the same wing points as Arrow, but the path is closed into a triangle.
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		Path path = new Path();
		path.moveTo((float) arrowX, (float) arrowY);
		path.lineTo((float) leftX, (float) leftY);
		path.lineTo((float) rightX, (float) rightY);
		path.close();
		aCanvas.drawPath(path, aPaint);
		
		// This second pass fills the closed path. The new anti-aliased FILL paint takes only the
		// caller's colour, including its alpha, so the outline above keeps the stroke width while
		// the interior is solid.
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawPath(path, aBrush);
		}
	else if (style.equalsIgnoreCase("Stealth"))
		{
		// Four-point head made of the tip, the left wing, a notch on the axis and the right wing.
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		// Distance from the tip to the notch at the back of the head (15 degree tangent)
		double notch = arrowWidth * Math.cos(Math.PI / 4.0) - Math.sin(Math.PI / 4.0) * arrowWidth * Math.tan(Math.PI / 12.0);
		// The notch sits on the axis about 0.5176 x arrowWidth from the tip, nearer than the wings
		// at 0.7071 x arrowWidth. For an arrowWidth of 12 that is 6.21 against 8.49, so each back
		// edge rises 2.27 over the wing's 8.49 offset, a 15 degree slant.
		double baseX = arrowX + (notch * Math.cos(arrowAngle));
		double baseY = arrowY + (notch * Math.sin(arrowAngle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		Path path = new Path();
		path.moveTo((float) arrowX, (float) arrowY);
		path.lineTo((float) leftX, (float) leftY);
		path.lineTo((float) baseX, (float) baseY);
		path.lineTo((float) rightX, (float) rightY);
		path.close();
		aCanvas.drawPath(path, aPaint);
		
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawPath(path, aBrush);
		}
	else if (style.equalsIgnoreCase("Open"))
		{
		// Geometry and drawing match Arrow: an open V, stroked only.
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		Path path = new Path();
		path.moveTo((float) leftX, (float) leftY);
		path.lineTo((float) arrowX, (float) arrowY);
		path.lineTo((float) rightX, (float) rightY);
		aCanvas.drawPath(path, aPaint);
		}
	else if (style.equalsIgnoreCase("Block"))
		{
		// Geometry and drawing match Triangle: closed, stroked, then filled.
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		Path path = new Path();
		path.moveTo((float) arrowX, (float) arrowY);
		path.lineTo((float) leftX, (float) leftY);
		path.lineTo((float) rightX, (float) rightY);
		path.close();
		aCanvas.drawPath(path, aPaint);
		
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawPath(path, aBrush);
		}
	else if (style.equalsIgnoreCase("Classic"))
		{
		// Geometry and drawing match Stealth.
		double arrowWidth = pixelWidth + 10.0;
		double angle = arrowAngle + Math.PI / 4.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		// Distance from the tip to the notch at the back of the head (15 degree tangent)
		double notch = arrowWidth * Math.cos(Math.PI / 4.0) - Math.sin(Math.PI / 4.0) * arrowWidth * Math.tan(Math.PI / 12.0);
		double baseX = arrowX + (notch * Math.cos(arrowAngle));
		double baseY = arrowY + (notch * Math.sin(arrowAngle));
		angle = arrowAngle - Math.PI / 4.0;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
		
		Path path = new Path();
		path.moveTo((float) arrowX, (float) arrowY);
		path.lineTo((float) leftX, (float) leftY);
		path.lineTo((float) baseX, (float) baseY);
		path.lineTo((float) rightX, (float) rightY);
		path.close();
		aCanvas.drawPath(path, aPaint);
		
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawPath(path, aBrush);
		}
	else if (style.equalsIgnoreCase("Diamond"))
		{
		// This diamond is centred on arrowPoint instead of tipped at it. Its vertices lie
		// arrowWidth away at arrowAngle plus 0, 90, 180 and 270 degrees, so a stroke of 2 gives
		// diagonals of 14 px.
		double arrowWidth = pixelWidth + 5.0;
		double angle = arrowAngle;
		double rearX = arrowX + (arrowWidth * Math.cos(angle));
		double rearY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle + Math.PI / 2.0;
		double leftX = arrowX + (arrowWidth * Math.cos(angle));
		double leftY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle + Math.PI;
		double frontX = arrowX + (arrowWidth * Math.cos(angle));
		double frontY = arrowY + (arrowWidth * Math.sin(angle));
		angle = arrowAngle + 3.0 / 2.0 * Math.PI;
		double rightX = arrowX + (arrowWidth * Math.cos(angle));
		double rightY = arrowY + (arrowWidth * Math.sin(angle));
	
		Path path = new Path();
		path.moveTo((float) rearX, (float) rearY);
		path.lineTo((float) leftX, (float) leftY);
		path.lineTo((float) frontX, (float) frontY);
		path.lineTo((float) rightX, (float) rightY);
		path.close();
		aCanvas.drawPath(path, aPaint);
		
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawPath(path, aBrush);
		}
	else if (style.equalsIgnoreCase("Oval"))
		{
		// Circle of radius stroke width plus 5, centred on arrowPoint. A stroke of 2 about
		// (100,100) gives the bounds (93,93) to (107,107).
		double arrowWidth = 5.0 + pixelWidth;
		double aL = arrowX - arrowWidth;
		double aT = arrowY - arrowWidth;
		double aR = arrowX + arrowWidth;
		double aB = arrowY + arrowWidth;
		RectF aRect = new RectF((float) aL, (float) aT, (float) aR, (float) aB);

		// A full 360 degree sweep with useCenter false draws the whole ellipse inscribed in aRect.
		// It is stroked here, then filled with the second paint.
		aCanvas.drawArc(aRect, 0.0f, 360.0f, false, aPaint);
		Paint aBrush = new Paint();
		aBrush.setAntiAlias(true);
		aBrush.setColor(aPaint.getColor());
		aBrush.setStyle(Paint.Style.FILL);
		aCanvas.drawArc(aRect, 0.0f, 360.0f, false, aBrush);
		}
		} catch (Exception e)
		{}
	}
}
