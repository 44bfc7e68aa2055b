/*
 * Places a node's box on a canvas. applyTo translates, rotates about the box centre, mirrors
 * within the box and then shifts by the scaled origin. copyFrom copies every public field.
 */
package com.quaviza.drawing;

import android.graphics.Canvas;

public class Transform {
	public float anchorX = 0;
	public float anchorY = 0;
	public float translateX = 0;
	public float translateY = 0;
	public float height = 0;
	public float width = 0;
	public boolean flipHorizontal = false;
	public boolean flipVertical = false;
	public float rotation = 0;
	
	public float originX = 0;
	public float originY = 0;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	
	private float cachedWidth = -1;
	private float cachedHeight =-1;

	/**
	 * The steps are applied in a fixed order, and reordering them changes the result. Each flip
	 * translates by the size and then negates that axis, so the box maps onto itself. Example:
	 * with width 100, x 10 lands at 90. scaleX and scaleY do not scale the canvas; they only
	 * multiply the origin shift, so originX 5 with scaleX 2 shifts by -10.
	 */
	public void applyTo(Canvas canvas) {

		// translate
		canvas.translate(translateX, translateY);
		
		// visual rotate
		if(rotation != 0.0f) {
			canvas.rotate(rotation, width / 2, height / 2);
		}
		
		// flip 
		if(flipHorizontal) {
			canvas.translate(width, 0);
			canvas.scale(-1.0f, 1.0f);
		}
		if(flipVertical) {
			canvas.translate(0, height);
			canvas.scale(1.0f, -1.0f);
		}

		// x, y
		canvas.translate(-originX * scaleX,
				-originY * scaleY);
	}

	/**
	 * The private cached sizes are not copied.
	 */
	public void copyFrom(Transform t) {
		 anchorX = t.anchorX;
		 anchorY = t.anchorY;
		 translateX = t.translateX;
		 translateY = t.translateY;
		 height = t.height;
		 width = t.width;
		 flipHorizontal = t.flipHorizontal;
		 flipVertical = t.flipVertical;
		 rotation = t.rotation;
		
		 originX = t.originX;
		 originY = t.originY;
		 scaleX = t.scaleX;
		 scaleY = t.scaleY;
	}
}
