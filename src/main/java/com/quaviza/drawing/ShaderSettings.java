/*
 * Tile placement for a bitmap shader. It holds an offset, factors that resize the bitmap before
 * tiling, and a tile mode per axis. The defaults are unscaled, unshifted repeating tiles.
 */
package com.quaviza.drawing;

import android.graphics.Shader;

public final class ShaderSettings {
	public float  translateX = 0;
	public float  translateY = 0;
	public float  scaleX = 1.0f;
	public float  scaleY = 1.0f;
	public Shader.TileMode tileX = Shader.TileMode.REPEAT;
	public Shader.TileMode tileY = Shader.TileMode.REPEAT;
}
