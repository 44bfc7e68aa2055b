/*
 * Base class for page elements. It has empty draw and setup hooks for subclasses, a default color
 * filter built from a filter mode, and pixel effects that produce new bitmaps. Each effect checks
 * the volatile cancelled flag at every pixel and returns null as soon as it is set.
 */
package com.quaviza.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.canvas.PageCanvas;

public class RenderElement {
	public boolean delegating = false;

	public void reset() {}



	public void prepare(RectF bounds) {

	}

	/**
	 * Returns null for PLAIN or UNTINTED without gamma. Otherwise each RGB channel becomes channel
	 * times scale plus offset, and alpha is left unchanged. Example with channel 200: DIMMED gives
	 * 120, SHADED 160, FADED 222, and WHITED_OUT 255. Any other mode keeps the channel unchanged.
	 */
	public ColorFilter createColorFilter(int filterMode, ColorMatrixColorFilter gammaFilter) {
		if((filterMode == FilterMode.PLAIN
				|| filterMode == FilterMode.UNTINTED) && gammaFilter == null) {
			return null;
		}

		float scale = 0.6f;
		float offset;

		if (filterMode == FilterMode.DIMMED) {
			offset = 0.0f;
		} else if(filterMode == FilterMode.SHADED) {
			scale = 0.8f;
			offset = 0.0f;
		} else if(filterMode == FilterMode.FADED) {
			offset = 102.0f;
		} else if(filterMode == FilterMode.WHITED_OUT) {
			offset = 255.0f;
			scale = 0.0f;
		} else {
			offset = 0.0f;
			scale = 1.0f;
		}

		ColorMatrix cm = new ColorMatrix(
				new float[] {
						scale, 0, 0, 0, offset,
						0, scale, 0, 0, offset,
						0, 0, scale, 0, offset,
						0, 0, 0, 1, 0f
				});

		// The gamma step maps channels 0 to 255 onto 128 and up, for example 0 becomes 128 and 100
		// becomes 178.
		if(gammaFilter != null) {
			cm.postConcat(
					new ColorMatrix(
							new float[] {
									0.5f, 0, 0, 0, 128.0f,
									0, 0.5f, 0, 0, 128.0f,
									0, 0, 0.5f, 0, 128.0f,
									0, 0, 0, 1, 0f
							}));
		}

		return new ColorMatrixColorFilter(cm);
	}

	public void draw(PageCanvas page, RectF bounds) {
	}

	public void drawClipped(PageCanvas page, RectF bounds, Path clipPath) {
	}


	public void drawClippedAt(PageCanvas pageCanvas, RectF bounds,
			Path clipPath, int filterMode) {

	}


	/**
	 * Sets each pixel to black or white by luminance and keeps its alpha. The pixels are rewritten
	 * in the same array, and src is not recycled.
	 */
	protected final Bitmap applyThreshold(Bitmap src, int threshold) {
		int w = src.getWidth();
		int h = src.getHeight();
		
		int[] originalBitmapPixels = new int[w * h];

		int newBitmapPixels[] = originalBitmapPixels;
		int alpha;

		// Integer division means any value below 1000 becomes 0, and then every pixel with nonzero
		// luminance turns white. Example: 50000 gives 50, so pixels brighter than half turn white.
		threshold = threshold / 1000;

		src.getPixels(originalBitmapPixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (cancelled)
					return null;

				int pixel = originalBitmapPixels[(y * w) + x];
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				double pixelValue = 0.2126 * red
						+ 0.7152 * green + 0.0722 * blue;
				alpha = Color.alpha(pixel);

				if ((pixelValue / 255.0) > (threshold / 100.0)) {
					newBitmapPixels[(y * w) + x] = Color.argb(alpha, 255, 255, 255);
				} else {
					newBitmapPixels[(y * w) + x] = Color.argb(alpha, 0, 0, 0);
				}
			}
		}

		return Bitmap.createBitmap(newBitmapPixels, w, h,
				Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Replaces pixels whose four ARGB channels each differ from fromColor by less than 11. The
	 * input is recycled only when the loop finishes without cancellation.
	 */
	protected final Bitmap replaceColor(Bitmap bitmap, int fromColor, int replColor) {
		int fromA = 0;
	    int fromR = 0;
	    int fromG = 0;
	    int fromB = 0;
	    
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    
	    int[] originalBitmapPixels = new int[w * h];
	    
	    fromA = Color.alpha(fromColor);
	    fromR = Color.red(fromColor);
	    fromG = Color.green(fromColor);
	    fromB = Color.blue(fromColor);
	    
	    int pixel = 0;
	    int newBitmapPixels[] = originalBitmapPixels;

	    bitmap.getPixels(originalBitmapPixels, 0, w, 0, 0, w, h);
	    for (int y = 0; y < h; y ++) {
	    	for (int x = 0; x < w; x ++) {
	    		if(cancelled) return null;

	    		pixel = originalBitmapPixels[y * w + x];

	    		int deltaA = Math.abs(fromA - Color.alpha(pixel));
	            int deltaR = Math.abs(fromR - Color.red(pixel));
	            int deltaG = Math.abs(fromG - Color.green(pixel));
	            int deltaB = Math.abs(fromB - Color.blue(pixel));

	            // Example: with fromColor 0xFF808080, red 0x8A differs by 10 and is replaced,
	            // while 0x8B differs by 11 and is kept.
	            if (deltaA < 11
	                    && deltaR < 11
	                        && deltaG < 11
	                            && deltaB < 11) {
	                newBitmapPixels[(y * w) + x] = replColor;
	            } else
	            	newBitmapPixels[(y * w) + x] = pixel;
	    	}
	    }
	    
	    bitmap.recycle();

		return Bitmap.createBitmap(newBitmapPixels, w, h,
				Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Maps each pixel's luminance onto a 256-entry ramp between colorA and colorB, keeping the
	 * source alpha. It recycles the input, unless its pixels could not be read or changed; then
	 * the input comes back unchanged.
	 */
	protected final Bitmap duotone(Bitmap sourceBitmap, int colorA, int colorB) {
		int DUOTONE_LEVEL = 256;
		
	      int[] levels = new int[DUOTONE_LEVEL];

		  int redA = (colorA >> 16) & 0xFF;
		  int greenA = (colorA >>  8) & 0xFF;
		  int blueA = (colorA) & 0xFF;

		  int redB = (colorB >> 16) & 0xFF;
		  int greenB = (colorB >>  8) & 0xFF;
		  int blueB = (colorB) & 0xFF;

		  for (int i = 0; i < DUOTONE_LEVEL; i++)
		  {
		    // Index 0 is pure colorA and index 255 is almost pure colorB, so dark pixels take
		    // colorA and bright ones take colorB.
		    float percent = (DUOTONE_LEVEL - i) / 256.0f;

		    float ratio = 1 - percent;
		    int red = (int)(redA * percent + redB * ratio);
		    int green = (int)(greenA * percent + greenB * ratio);
		    int blue = (int)(blueA * percent + blueB * ratio);

		    int rampColor = Color.rgb(red, green, blue);
		    // Alpha is stripped from the ramp so that each source pixel's alpha can be ORed in.
		    rampColor = rampColor & 0xFFFFFF;

		    levels[i] = rampColor;
		  }

		  int width = sourceBitmap.getWidth();
		  int height = sourceBitmap.getHeight();
		  int destColor, srcColor, i;
		  int luminance;

		  int[] destPixels;
		  int pixelCount = width * height;
		  
		 destPixels = new int[pixelCount];
		 
		 try {
			 
		  int[] srcPixels = new int[pixelCount];
		  sourceBitmap.getPixels(srcPixels, 0, width, 0, 0,
				  width, height);

		for(int y = 0; y < height; y ++) {
			 for(int x = 0; x < width; x ++)
			{
		      if(cancelled) return null;

		      i = y * width + x;
		      srcColor = srcPixels[i];

			      // weighted luminance
			      luminance = (28*(srcColor&0xFF)
					      + 151*((srcColor >> 8)&0xFF)
					      + 77*((srcColor >> 16)&0xFF)) >> 8;

			  // The weights add up to 256, so the shift gives 0 to 255, with white giving exactly
			  // 255. The index therefore stays within the ramp. A cancelled run returns null and
			  // leaves the source unrecycled.
			  destColor =
					  (srcColor >>> 24) << 24 | levels[luminance & 0xFF];

		      destPixels[i] = destColor;
			  }
			}

		 } catch(Throwable ex) {
			 // The source is kept as it is when its pixels cannot be read or changed.
			 ex.printStackTrace();
			 return sourceBitmap;
		 }

		 sourceBitmap.recycle();

		  return Bitmap.createBitmap(destPixels, width, height,
		 		  Bitmap.Config.ARGB_8888);
	}

	/**
	 * The base version returns null.
	 */
	public Paint createPaint(RectF writeBounds, int filterMode,
			ColorMatrixColorFilter gammaFilter) {
		return null;
	}


	/**
	 * Set from another thread to abort the pixel effects, which check it at every pixel.
	 */
	public volatile boolean cancelled = false;
}
