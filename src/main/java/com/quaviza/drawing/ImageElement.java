/*
 * Loads an image file into a bitmap and draws it onto a PageCanvas. It either tiles the image
 * through a BitmapShader when shaderSettings is set, or stretches it into the bounds. WMF and EMF
 * files go through WmfDecoder, TIFF files through BitmapFallbackLoader, and the rest through
 * BitmapFactory with downsampling. The result is cropped by cropRect and then run through the
 * pixel effects and a color filter. The public draw entry points save the canvas, clip it, choose
 * the tiled or stretched path, swallow exceptions and restore. Nothing is cached, so every draw
 * decodes the file again under the instance lock.
 */
package com.quaviza.drawing;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.quaviza.canvas.PageCanvas;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.imaging.BitmapFallbackLoader;
import com.quaviza.metafile.decoder.WmfDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageElement extends RenderElement {
	private DisplayConfig config;

	public String sourcePath = null;
	private byte[] imageBytes = null;
	private InputStream imageStream = null;
	public Insets insets = null;
	public ShaderSettings shaderSettings = null;
	public RectF cropRect = null;


	public boolean grayscale = false;
	public boolean duotoneEnabled = false;
	public int duotoneColorA = 0;
	public int duotoneColorB = 0;
	public float brightness = 0.0f;
	public float contrast = 1.0f;
	public boolean replaceColorEnabled = false;
	public int replaceFrom = 0;
	public int replaceTo = 0;
	public int threshold = -1;
	public float opacity = 1.0f;
	public boolean flipVertical = false;

	public ImageElement(DisplayConfig config) {
		this.config = config;
	}

	/**
	 * Returns a power-of-two decode step that keeps both sides at or above the requested size.
	 * Example: a 4000x3000 image with 500x400 requested halves to 2000x1500. The loop doubles the
	 * step to 2 and then 4, and stops because 2000/4 is not greater than 500. Images under 2000
	 * pixels on both sides keep step 1. Step 1 is also forced when either side is under 700 and
	 * the step is below 3.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if(options.outHeight > reqHeight || options.outWidth > reqWidth) {
			if (options.outHeight < 2000 && options.outWidth < 2000) {
				return inSampleSize;
			}
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		if ((options.outHeight < 700 || options.outWidth < 700) && inSampleSize < 3) {
			return 1;
		}

		return inSampleSize;
	}

	/**
	 * Page scale is used as pixels per unit, so the required pixel size is the destination rect
	 * times page.scaleX and page.scaleY. Vector formats are rendered straight at the needed width.
	 * Raster files are sampled down to it. Any bitmap that is produced is then cropped.
	 */
	private Bitmap decodeImage(String path, RectF destRect, PageCanvas page) throws IOException {
		Bitmap bitmap = null;
		if(path == null) return null;

		float dpiX = page.scaleX;
		float dpiY = page.scaleY;

		AssetManager assets = null;
		if(config != null) {
			assets = config.getAssets();
		}

		int lastDot = path.lastIndexOf(".");
		boolean triedFallback = false;

		if(lastDot >= 0) {
			String extension = path.substring(lastDot + 1, path.length());
			if(extension.equalsIgnoreCase("wmf")) {
				// The width is divided by the visible fraction so that the cropped part still
				// fills destRect. Example: width 100, scale 2, crop left 0.1 and right 0.1 gives
				// 0.8, so 200/0.8 renders 250 pixels wide.
				float crop = cropRect != null ? 1.0f - cropRect.right - cropRect.left : 1;
				int scaledWidth = Math.round((dpiX * destRect.width()) / crop);

				InputStream fileIS = new FileInputStream(path);

				WmfDecoder wmfDecoder = new WmfDecoder(assets, fileIS, WmfDecoder.TYPE_WMF, scaledWidth, 0);
				bitmap = wmfDecoder.decode();
				fileIS.close();
			} else if(extension.equalsIgnoreCase("emf")) {
				float crop = cropRect != null ? 1.0f - cropRect.right - cropRect.left : 1;
				int scaledWidth = Math.round((dpiX * destRect.width()) / crop);

				InputStream fileIS = new FileInputStream(path);

				WmfDecoder wmfDecoder = new WmfDecoder(assets, fileIS, WmfDecoder.TYPE_EMF, scaledWidth, 0);
				bitmap = wmfDecoder.decode();
				fileIS.close();
			} else if((extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) &&	page != null) {
				bitmap = BitmapFallbackLoader.load(config.getContext(), path);
				triedFallback = true;
			}
		}

		if(bitmap==null) {
			// A bounds-only pass reads the file's size without allocating pixels. Sampling is set
			// only when both sides exceed the requested size and that size is positive.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			
			int reqHeight = (int) (destRect.height() * dpiY);
			int reqWidth = (int) (destRect.width() * dpiX);
			if(reqWidth > 0 && reqHeight > 0 &&
						options.outHeight > reqHeight && options.outWidth > reqWidth) {
				options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
			}
			
			bitmap =  BitmapFactory.decodeFile(path, options);
			// The fallback loader is tried only if the TIFF branch has not already used it. Its
			// failures, including errors, leave the bitmap null.
			if(bitmap == null && !triedFallback) {
				try {
					bitmap = BitmapFallbackLoader.load(config.getContext(), path);
				} catch(Throwable ex) { bitmap = null; }
			}
		}

		// cropRect values are fractions trimmed from each edge. Example: a bitmap 1000 wide with
		// left 0.1 and right 0.2 starts at x 100 and keeps 700 pixels.
		if (cropRect != null && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			int x = (int)(bitmap.getWidth() * cropRect.left);
			int y = (int)(bitmap.getHeight() * cropRect.top);

			int cWidth = (int) (bitmap.getWidth() * (1.0f - cropRect.right - cropRect.left));
			int cHeight = (int) (bitmap.getHeight() * (1.0f - cropRect.bottom - cropRect.top));

			Bitmap croppedBitmap;
			// A negative crop fraction reaches past the bitmap. The image is then drawn at an
			// offset onto a transparent bitmap, which leaves the area outside it clear.
			if (bitmap.getWidth() < x + cWidth || bitmap.getHeight() < y + cHeight ||
					x < 0 || y < 0) {
				croppedBitmap = Bitmap.createBitmap(cWidth, cHeight, Bitmap.Config.ARGB_8888);
				croppedBitmap.eraseColor(Color.TRANSPARENT);

				Canvas canvas = new Canvas(croppedBitmap);

				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				canvas.drawBitmap(bitmap, -x, -y, paint);

			} else {
				croppedBitmap = Bitmap.createBitmap(bitmap, x, y,
						cWidth, cHeight);
			}
			// Bitmap.createBitmap may hand back the same instance, and that instance must not be
			// recycled.
			if (bitmap != croppedBitmap) {
				bitmap.recycle();
			}
			return croppedBitmap;
		}
		return bitmap;
	}

	private void drawTiled(PageCanvas page, RectF bounds, int filterMode) {
		drawTiledBitmap(page, bounds, filterMode, null);
	}

	/**
	 * When sourcePath is non-empty, the decoded file replaces the bitmap argument. Color
	 * replacement and duotone run in that order, but threshold does not run here. The bitmap is
	 * then resized by the scale factors and wrapped in a shader offset by the translation. Any
	 * exception or OutOfMemoryError skips drawing.
	 */
	private void drawTiledBitmap(PageCanvas page, RectF bounds, int filterMode, Bitmap bitmap) {
		Paint shaderPaint = null;
		if(shaderSettings == null) return;

		try {

			synchronized(this) {
				if(!TextUtils.isEmpty(sourcePath)) {
					bitmap = decodeImage(sourcePath, bounds, page);
				}
			}

			if (bitmap == null) {
				return;
			}

			if(replaceColorEnabled) {
				bitmap = replaceColor(bitmap, replaceFrom, replaceTo);
			}

			if(duotoneEnabled) {
				bitmap = duotone(bitmap, duotoneColorA, duotoneColorB);
			}

			if(bitmap == null) return;

			// Scaling is done once on the bitmap, not in the shader matrix, so each tile is the
			// scaled size.
			if(shaderSettings.scaleX != 1.0f || shaderSettings.scaleY != 1.0f) {
				float w = bitmap.getWidth();
				float h = bitmap.getHeight();

				bitmap = Bitmap.createScaledBitmap(bitmap,
						(int)(w * shaderSettings.scaleX),
						(int)(h * shaderSettings.scaleY),
						false);
			}

			shaderPaint = new Paint();
			shaderPaint.setAntiAlias(true);
			shaderPaint.setFilterBitmap(true);

			shaderPaint.setShader(
					new BitmapShader(bitmap,
							shaderSettings.tileX,
							shaderSettings.tileY));

			// Opacity maps to alpha, so 0.5 gives 128, and values above 1 are capped at 255.
			shaderPaint.setAlpha(Math.min(255, Math.round(255.0f *opacity)));
			Matrix matrix = new Matrix();
			matrix.postTranslate(shaderSettings.translateX,
					shaderSettings.translateY);
			shaderPaint.getShader().setLocalMatrix(matrix);

			ColorFilter colorFilter = createColorFilter(filterMode, null);
			if (colorFilter != null) {
					shaderPaint.setColorFilter(colorFilter);
				}


		} catch(Exception |OutOfMemoryError ex) {
			shaderPaint = null;
		}

		if(shaderPaint == null) return;

		page.drawRect(bounds, shaderPaint);
	}

	private void drawInRect(PageCanvas page, RectF bounds, int filterMode, RectF destOverride) {
		drawImage(page, bounds, filterMode, destOverride, null);
	}

	/**
	 * The image is always decoded from sourcePath, and the bitmap argument is replaced. Threshold,
	 * color replacement and duotone are applied in that order. Each of them returns null when
	 * cancelled, which ends the draw.
	 */
	private void drawImage(PageCanvas page, RectF bounds, int filterMode, RectF destOverride, Bitmap bitmap) {
		Bitmap destBitmap = null;

		try {
			synchronized(this) {
				bitmap = decodeImage(sourcePath, bounds, page);
			}

			if (bitmap == null) {
				return;
			}

			float left = bounds.left;
			float right = bounds.right;
			float top = bounds.top;
			float bottom = bounds.bottom;

			if (threshold > 0) {
				bitmap = applyThreshold(bitmap, threshold);
			}

			if(replaceColorEnabled) {
				bitmap = replaceColor(bitmap, replaceFrom, replaceTo);
			}

			if(duotoneEnabled) {
				bitmap = duotone(bitmap, duotoneColorA,
						duotoneColorB);
			}

			if(bitmap == null) return;

			if (insets != null && (insets.left != 0 || insets.right != 0 ||
					insets.top != 0 || insets.bottom != 0)) {
				// Insets are fractions of the bounds size, measured from bounds.left and bounds.top.
				left = bounds.left + bounds.width() * insets.left;
				right = bounds.left + bounds.width() * (1.0f - insets.right);
				top = bounds.top + bounds.height() * insets.top;
				bottom = bounds.top + bounds.height() * (1.0f - insets.bottom);
			}

			if(bitmap.getWidth() != (int)(right - left) ||
					bitmap.getHeight() != (int) (bottom - top)) {
				bitmap.getWidth();
				bitmap.getHeight();
			}

			destBitmap = bitmap;

		} catch(Exception |OutOfMemoryError ex) {
			destBitmap = null;
		}
		
		if(destBitmap == null) return;

		// The inset rectangle is worked out again here because the earlier locals live only inside
		// the try block. Example: bounds 0 to 200 wide with insets left 0.1 and right 0.25 gives
		// left 20 and right 150.
		float left = bounds.left;
		float right = bounds.right;
		float top = bounds.top;
		float bottom = bounds.bottom;

		if (insets != null && (insets.left != 0 || insets.right != 0 ||
				insets.top != 0 || insets.bottom != 0)) {
			left = bounds.left + bounds.width() * insets.left;
			right = bounds.left + bounds.width() * (1.0f - insets.right);
			top = bounds.top + bounds.height() * insets.top;
			bottom = bounds.top + bounds.height() * (1.0f - insets.bottom);
		}


		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAlpha(Math.min(255, Math.round(255.0f *opacity)));

		ColorFilter colorFilter = createColorFilter(filterMode, null);
		if (colorFilter != null) {
			paint.setColorFilter(colorFilter);
		}

		// Flipping is done by translating the canvas by top plus bottom and then mirroring it, so
		// the drawn area mirrors about its own middle. It works on the canvas the caller has
		// saved, and only applies when no destOverride is given.
		if(destOverride == null) {
			if(flipVertical) {
				page.translate(0,
						bottom + top);
				page.scale(1.0f, -1.0f);
			}

			page.drawBitmap(destBitmap,
					null,
					new RectF(left, top, right, bottom),
					paint);
		} else {
			// An explicit destination is drawn exactly as given, without insets or vertical flip.
			page.drawBitmap(destBitmap,
					null,
					destOverride,
					paint);
		}
	}

	/**
	 * Grayscale takes priority over contrast and brightness, and neither path uses filterMode.
	 * With both unchanged, the base-class filter modes apply. The gamma matrix halves each channel
	 * and adds 128.
	 */
	@Override
	public ColorFilter createColorFilter(int filterMode, ColorMatrixColorFilter gammaFilter) {
		if(grayscale) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);

			if(gammaFilter != null) {
				ColorMatrix gammaMatrix = new ColorMatrix(
						new float[] {
								0.5f, 0, 0, 0, 128.0f,
								0, 0.5f, 0, 0, 128.0f,
								0, 0, 0.5f, 0, 128.0f,
								0, 0, 0, 1, 0f
						});
				cm.postConcat(gammaMatrix);
			}

			return new ColorMatrixColorFilter(cm);
		} else if (contrast != 1.0f || brightness != 0) {
			// Change contrast and brightness
			float scale = contrast;
			// Contrast scales around mid-grey 128, and brightness is weighted by the mean of 1 and
			// contrast. Example: contrast 1.5 and brightness 20 give -64 + 25 = -39.
			float translate = (128 * (1-contrast) + (brightness * ((1 + contrast)/2)));
			float[] matrix = new float[] {
					scale, 0, 0, 0, translate,
					0, scale, 0, 0, translate,
					0, 0, scale, 0, translate,
					0, 0, 0, 1, 0 };

			ColorMatrix cm = new ColorMatrix(matrix);
			if(gammaFilter != null) {
				ColorMatrix gammaMatrix = new ColorMatrix(
						new float[] {
							0.5f, 0, 0, 0, 128.0f,
							0, 0.5f, 0, 0, 128.0f,
							0, 0, 0.5f, 0, 128.0f,
							0, 0, 0, 1, 0f
						});
				cm.postConcat(gammaMatrix);
			}

			return new ColorMatrixColorFilter(cm);
		} else {
			return super.createColorFilter(filterMode, gammaFilter);
		}
	}

	/**
	 * Clips to bounds. The catch block lets restore run after any exception, so the save and
	 * restore stay balanced.
	 */
	@Override
	public void draw(PageCanvas page, RectF bounds) {

		page.save();

		try {
			page.clipRect(bounds);

			if(shaderSettings != null) {
				drawTiled(page, bounds, FilterMode.PLAIN);
			} else {
				drawInRect(page, bounds, FilterMode.PLAIN, null);
			}
		} catch(Exception ex) {

		}


		page.restore();
	}

	/**
	 * Clips to the given path while the image is still placed within bounds.
	 */
	@Override
	public void drawClipped(PageCanvas page, RectF bounds,
			Path clipPath) {

		page.save();
		
		try {
			page.clipPath(clipPath);

			if(shaderSettings != null) {
				drawTiled(page, bounds, FilterMode.PLAIN);
			} else {
				drawInRect(page, bounds, FilterMode.PLAIN, null);
			}

		} catch(Exception ex) {

		}

		page.restore();
	}

	/**
	 * The same as drawClipped, except that the caller's filter mode is passed through to the color
	 * filter.
	 */
	@Override
	public void drawClippedAt(PageCanvas page, RectF bounds, Path clipPath, int filterMode) {
		page.save();

		try {
			page.clipPath(clipPath);

			if(shaderSettings != null) {
				drawTiled(page, bounds, filterMode);
			} else {
				drawInRect(page, bounds, filterMode, null);
			}

		} catch(Exception ex) {

		}

		page.restore();
	}

	/**
	 * An explicit destination skips the clip, and the untiled case uses filter mode 0.
	 */
	public void drawWithin(PageCanvas pageCanvas, RectF bounds, RectF destOverride) {
		pageCanvas.save();

		try {
			// Without an explicit destination the image is clipped to its bounds
			if(destOverride == null) pageCanvas.clipRect(bounds);


			if(shaderSettings != null) {
				drawTiled(pageCanvas, bounds, FilterMode.PLAIN);
			} else {
				drawInRect(pageCanvas, bounds, 0, destOverride);
			}
		} catch(Exception ex) {

		}


		pageCanvas.restore();
	}

}
