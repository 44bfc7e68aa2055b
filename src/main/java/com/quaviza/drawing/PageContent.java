/*
 * Draws a page node whose background and overlay can come lazily from a PageRenderer, which is
 * then run on every draw. findElement returns the background, or asks the parent when the
 * background is marked delegating. The renderer exists only after setConfig has been called, and
 * until then only the fields themselves are drawn.
 */
package com.quaviza.drawing;

import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.render.engine.PageRenderer;
import com.quaviza.render.engine.RenderConfig;

public final class PageContent extends PageNode {
	private RenderElement background = null;
	private Stroke overlay = null;
	private PageRenderer renderer = null;
	private boolean initialized = false;

	@Override
	public RenderElement findElement(Node node) {
		if(background != null) {
			if(background.delegating && parent != null)
				return parent.findElement(node);
			else 
				return background;
		}
		return null;
	}

	/**
	 * Creates a new renderer on every call.
	 */
	public void setConfig(RenderConfig config) {
		renderer = new PageRenderer();
		renderer.setConfig(config);
	}

	@Override
	public void draw(PageCanvas canvas) {
		if(hidden) return;

		canvas.save();

		try {
			transform.applyTo(canvas);

			RectF bounds = new RectF(0, 0, transform.width, transform.height);

			// Background and overlay are fetched from the renderer only while still null, so the
			// first values obtained are kept for later draws.
			if (background == null && renderer != null) {
				background = renderer.background();
			}

			if (overlay == null && renderer != null) {
				overlay = renderer.overlay();
			}

			if (background != null) {
				background.draw(canvas, bounds);
			}

			if (overlay != null) {
				overlay.drawRect(canvas, bounds);
			}

			if (renderer != null) {
				renderer.setBounds(bounds);

				// Before the one-time init, the tile modes are copied from the canvas state's
				// shader settings when state is present. Later draws skip this step.
				if(!initialized) {
					if(canvas.state != null) {
						renderer.tileY = canvas.state.shaderSettings.tileY;
						renderer.tileX = canvas.state.shaderSettings.tileX;
					}

					renderer.init();
					initialized = true;
				}

				// On every draw the renderer gets the current bounds and then begin, end and draw
				// in that order.
				renderer.begin();
				renderer.end();
				renderer.draw(canvas);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		canvas.restore();
	}

}
