/*
 * Draws a node's background element and then its overlay stroke inside the node's local box after
 * applying its transform. When a compositor is set, both are handed to the compositor instead.
 * findElement always returns null here. Exceptions are printed, and the canvas is still restored.
 */
package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

public final class LayeredContent extends PageNode {
	public  RenderElement background = null;
	public  Stroke overlay  = null;
	public  Compositor compositor = null;


	@Override
	public RenderElement findElement(Node node) {
		return null;
	}

	@Override
	public void draw(PageCanvas canvas) {
		if(hidden) return;

		canvas.save();

		try {
			transform.applyTo(canvas);

			// Bounds are in local coordinates, starting at the origin after the transform has been
			// applied.
			RectF bounds = new RectF(0, 0, transform.width, transform.height);

			if(compositor == null) {
				if (background != null) {
					background.draw(canvas, bounds);
				}

				if (overlay != null) {
					overlay.drawRect(canvas, bounds);
				}
			} else {
				compositor.draw(canvas, background, overlay, bounds);
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		canvas.restore();
	}

}
