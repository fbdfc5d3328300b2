/*
 * Static helpers that decode images with BitmapLoader and upload them into newly generated GL
 * textures with linear min and mag filtering, returning a TextureInfo holding the size and the
 * texture name. After each group of GL calls GLUtils.checkGlErrorThrowWithComment is run, and
 * every decoded bitmap is recycled in finally whether the upload succeeds or throws. As with any
 * GLES20 call, they must run on a thread with a current GL context, and the new texture stays
 * bound to its target afterwards.
 */
package com.meldenex.common.gl.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.utils.BitmapLoader;

import java.util.logging.Logger;

public class TextureLoader {

	private static final Logger LOG = Logger.getLogger(TextureLoader.class.getName());

	private TextureLoader() {
	}

	/**
	 * Returns a new 2D texture left bound to GL_TEXTURE_2D. The bitmap is recycled in every case,
	 * and GLException is rethrown as BitmapLoadException after the texture name is deleted.
	 */
	public static TextureInfo textureWithContentsOfUri(Context context, Uri asset) throws BitmapLoader.BitmapLoadException {
		Bitmap bitmap = null;
		TextureInfo result = null;

		try {
			bitmap = BitmapLoader.load(context, asset);
			result = new TextureInfo(bitmap.getWidth(), bitmap.getHeight());
			GLES20.glGenTextures(1, result.name);
			GLUtils.checkGlErrorThrowWithComment("Can't create OGL texture");
			// glGenTextures giving name 0 means no texture was created, which is reported as a
			// load failure.
			if (result.name.get(0) == 0) {
				throw new BitmapLoader.BitmapLoadException("Invalid OGL texture");
			}

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, result.name.get(0));
			GLUtils.checkGlErrorThrowWithComment("Can't bind OGL texture");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.checkGlErrorThrowWithComment("Can't setup OGL texture parameters");
			// Uploads mip level 0 only, with format and type taken from the bitmap.
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			GLUtils.checkGlErrorThrowWithComment("Can't load OGL texture from bitmap");

			return result;
		} catch (GLException e) {
			// The texture name generated before the failed step is freed; deleting 0 is ignored.
			if (result != null) GLES20.glDeleteTextures(1, result.name);
			throw new BitmapLoader.BitmapLoadException("Can't create GL texture", e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	public static TextureInfo cubeMapWithContentsOfUris(Context context, Uri[] assets) throws BitmapLoader.BitmapLoadException {
		// Exactly six images are required, in the order posx, negx, posy, negy, posz, negz.
		if (assets.length != 6) {
			throw new IllegalArgumentException("There must be exactly 6 cube maps. Was: " + assets.length);
		}

		// All images are decoded before any GL call; if one fails, those already decoded are
		// recycled in finally.
		Bitmap[] bitmaps = new Bitmap[assets.length];
		try {
			for (int i = 0; i < assets.length; i++) {
				bitmaps[i] = BitmapLoader.load(context, assets[i]);
			}
			// Width and height come from the first, positive X image alone.
			TextureInfo result = new TextureInfo(bitmaps[0].getWidth(), bitmaps[0].getHeight());
			GLES20.glGenTextures(1, result.name);
			GLUtils.checkGlErrorThrowWithComment("Can't create OGL texture");
			if (result.name.get(0) == 0) {
				throw new RuntimeException("Invalid OGL texture");
			}

			GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, result.name.get(0));
			GLUtils.checkGlErrorThrowWithComment("Can't bind OGL texture");
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.checkGlErrorThrowWithComment("Can't setup OGL texture parameters");
			// Even indices hold positive faces and odd ones negative, in x, y, z order, so index 1
			// is -X and index 4 is +Z.
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, bitmaps[1], 0);
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, bitmaps[0], 0);
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, bitmaps[3], 0);
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, bitmaps[2], 0);
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, bitmaps[5], 0);
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, bitmaps[4], 0);
			// One check covers all six uploads, so an error does not say which face failed.
			GLUtils.checkGlErrorThrowWithComment("Can't load OGL texture from bitmap");

			return result;
		} finally {
			for (Bitmap bitmap : bitmaps) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

}
