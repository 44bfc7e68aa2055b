/*
 * Wraps a slide document behind ReaderExtension. open builds the document from a file and, on
 * SUCCESS, keeps its slide array and page size; renderPage and renderTo scale one slide onto a
 * bitmap; close drops everything. Reads and writes of document, slides and pageSize all sit inside
 * the one lock object, except flush, which copies the field to a local first. getWidth returns 0
 * when no slides are loaded, and both render paths stop on that 0. Failures while opening become
 * ResultCode values, chosen first by exception type and then by message prefix.
 */
package com.LorriLor;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import com.quaviza.engine.DisplayConfig;
import com.quaviza.common.ErrorFormatter;
import com.quaviza.common.ResultCode;
import com.quaviza.canvas.PageCanvas;

import org.apache.poi.a_2;

/**
 * Handle PPT file IO and rendering.
 */
public final class PPTCodec implements ReaderExtension {
	private final String tag = "PPTCodec";

	private org.apache.poi.hslf.c.c document = null;
	private org.apache.poi.hslf.model.s[] slides = null;
	private Object lock = new Object();
	private boolean loaded = false;
	private org.apache.poi.b.a.a.b pageSize;
	private DisplayConfig options;
	private LorriLor reader = null;
	/**
	 * Holds the formatted exception text from the last failed open; empty until then.
	 */
	public String errorMessage = "";

	public PPTCodec(DisplayConfig options, LorriLor reader) {
		this.options = options;
		this.reader = reader;
	}
	
	@Override
	public final int getPageCount() {
		synchronized (lock) {
			return slides == null ? 0 : slides.length;
		}
	}
	
	@Override
	public final Bitmap renderPage(int index, int width, int height) {
		// The slide count is 0 while nothing is loaded, so every index returns null then.
		if (index < 0 || index >= getPageCount()) return null;

		// A fresh PPTPage is owned by this call alone, so the bitmap it returns is not shared with
		// any on-screen page.
		PPTPage pageRenderer = new PPTPage();
		pageRenderer.setSize(width, height);
		pageRenderer.setState(PageState.UNLOADED);

		try {
			int pageWidth = getWidth();
			if (pageWidth == 0) return null;
			
			// prepareBitmap allocates a white bitmap of the requested size and returns false if
			// memory runs out.
			if (!pageRenderer.prepareBitmap()) return null;
			
			Bitmap bitmap = pageRenderer.getBitmap();
			// Converts slide units to pixels, e.g. a 720-wide slide drawn into a 1440-wide bitmap
			// gives 2.0; the same ratio is used on both axes, so the aspect is kept and the height
			// follows the width.
			float ratio = bitmap.getWidth() / (float)pageWidth;
			PageCanvas canvas = new PageCanvas(pageRenderer);
			canvas.setBitmap(bitmap);
			canvas.scaleX = ratio;
			canvas.scaleY = ratio;
			org.apache.poi.b.b.a.a.b graphics = new org.apache.poi.b.b.a.a.b(canvas, pageRenderer, null);
			// save and restore bracket the scale, so the canvas is back in its unscaled state
			// after the slide is drawn.
			canvas.save();
			canvas.scale(ratio, ratio);
			// Locks on lock, so rendering serialises against other renders and against open(),
			// close() and reload().
			synchronized (lock) {
				slides[index].a(ratio, ratio);
				slides[index].a(graphics);
			}
			canvas.restore();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return pageRenderer.getBitmap();
	}

	@Override
	public final ResultCode open(String filePath) {
		synchronized (lock) {
			// close clears reader, so a closed codec refuses to reopen and returns NO_READER.
			if (reader == null) return ResultCode.NO_READER;
		}

		try {
			// The document is created and set under the lock, but its fields are only filled in
			// below once loading reports SUCCESS.
			synchronized (lock) {
				document = new org.apache.poi.hslf.c.c(options);
				// On any code other than SUCCESS, slides and pageSize keep their earlier values
				// and the code is returned unchanged.
				ResultCode error = document.a(new File(filePath));
				if (error == ResultCode.SUCCESS) {
					slides = document.d();
					pageSize = document.h();
					loaded = true;
				}
				return error;
			}
		} catch (Exception ex) {
			// Once the reader reports finished, any exception is reported as SUCCESS and
			// errorMessage is left unchanged.
			if (reader.isFinished()) {
				return ResultCode.SUCCESS;
			}
			errorMessage = ErrorFormatter.format(ex);
			// Types are tested in this order and the first match wins; only exceptions that match
			// none of them go on to the message checks.
			if (ex instanceof org.apache.poi.hslf.b.a) return ResultCode.SLIDESHOW_ERROR;
			else if (ex instanceof org.apache.poi.d.c.r) return ResultCode.CONTAINER_ERROR;
			else if (ex instanceof org.apache.poi.hslf.b.d) return ResultCode.SLIDE_ERROR;
			else if (ex instanceof org.apache.poi.hslf.b.b
					|| ex instanceof a_2)
				return ResultCode.DOCUMENT_ERROR;
			else if (ex instanceof IOException
					|| ex instanceof org.apache.poi.hslf.b.c
					|| ex instanceof IllegalArgumentException
					|| ex instanceof IllegalStateException)
				return ResultCode.READ_ERROR;
			
			String msg = ex.getMessage();
			// A null or empty message gives FAILED; otherwise the message prefix decides, and an
			// unknown prefix also gives FAILED.
			if (msg == null || msg.length() == 0) return ResultCode.FAILED;
			if (msg.startsWith("PFFE")) return ResultCode.SLIDESHOW_ERROR;
			else if (msg.startsWith("PFFOE")) return ResultCode.SLIDE_ERROR;
			else if (msg.startsWith("PFEE")) return ResultCode.DOCUMENT_ERROR;
			else if (msg.startsWith("PPFE")) return ResultCode.READ_ERROR;
			else if (msg.startsWith("PPPE")) return ResultCode.PARSE_ERROR;
			else if (msg.startsWith("PPRE")) return ResultCode.RENDER_ERROR;
			else if (msg.startsWith("ppt interrupt for checkQuit"))
				return ResultCode.INTERRUPTED;
			else return ResultCode.FAILED;
			
		} catch (OutOfMemoryError ex) {
			// OutOfMemoryError is an Error, not an Exception, so the catch above does not see it
			// and it gets its own code.
			return ResultCode.OUT_OF_MEMORY;
		}
	}
	
	@Override
	public final boolean renderTo(PPTPage renderer, PageLoadListener listener) {
		try {
			int pageWidth = getWidth();
			// Returns false without drawing when no slides are loaded.
			if (pageWidth == 0) return false;

			// A renderer without a bitmap, or an out-of-range index, throws inside this try and is
			// reported as false.
			int index = renderer.getPageIndex();
			Bitmap bitmap = renderer.getBitmap();
			float ratio = bitmap.getWidth() / (float)pageWidth;
			PageCanvas canvas = new PageCanvas(renderer);
			canvas.setBitmap(bitmap);
			canvas.scaleX = ratio;
			canvas.scaleY = ratio;
			// Unlike renderPage, the caller's listener is handed on together with the renderer.
			org.apache.poi.b.b.a.a.b graphics = new org.apache.poi.b.b.a.a.b(canvas, renderer, listener);
			canvas.save();
			canvas.scale(ratio, ratio);
			synchronized (lock) {
				slides[index].a(ratio, ratio);
				slides[index].a(graphics);
			}
			canvas.restore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	@Override
	public final int getWidth() {
		synchronized (lock) {
			// A document with no slides, or none yet, reports 0; callers treat 0 as "cannot render".
			if (slides == null || slides.length == 0) return 0;
			return pageSize.a;
		}
	}
	
	@Override
	public final boolean validate(String filePath) {
		boolean result = false;
		synchronized (lock) {
			// With no document created, validation returns false.
			result = document != null ? document.a(filePath) : false;
		}
		return result;
	}
	
	@Override
	public final int getHeight() {
		synchronized (lock) {
			if (slides == null || slides.length == 0) return 0;
			return pageSize.b;
		}
	}

	@Override
	public final void close() {
		// Afterwards isClosed is true and the page count, width and height all read 0.
		synchronized (lock) {
			if (document != null) document.b();
			document = null;
			slides = null;
			reader = null;
		}
	}
	
	@Override
	public final void flush() {
		// The field is read once into a local, so a concurrent close that sets it to null between
		// the check and the call cannot cause a null dereference; no lock is taken here.
		org.apache.poi.hslf.c.c document = this.document;
		if (document != null) document.c();
	}
	
	@Override
	public final boolean isClosed() {
		synchronized (lock) {
			// A document created by an open that did not succeed still counts as closed if no
			// earlier load has set slides.
			return document == null || slides == null;
		}
	}

	@Override
	public final void reload() {
		synchronized (lock) {
			if (document != null) {
				// Refreshes slides and pageSize from the existing document; with no document
				// nothing changes.
				document.a();
				slides = document.d();
				pageSize = document.h();
				loaded = true;
			}
		}
	}
}
