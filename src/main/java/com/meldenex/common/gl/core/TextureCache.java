/*
 * Caches GL textures per image URI. 2D textures sit in an LRU cache bounded by an estimated byte
 * size, and its removal hook recycles the GL texture; cube maps built from six asset images sit in
 * a plain map. Keys are the URI plus mip-map and cube-map query flags, so one image with and
 * without mip maps makes two entries. getTexture reloads an entry whose GL name is no longer a
 * texture, and tracks keys being loaded so a second request meanwhile gets a placeholder.
 */
package com.meldenex.common.gl.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.LruCache;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.utils.BitmapLoader;
import com.meldenex.common.utils.Util;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextureCache {

	private static final Logger LOG = Logger.getLogger(TextureCache.class.getName());

	private final Context context;
	private final TextureLruCache texturesCache;
	private final Map<String, GLTexture> cubeMapsCache;
	private final Set<Object> currentlyLoadingTextures;

	@Deprecated
	public TextureCache(Context context) {
		this.context = context;
		// getMemoryClass is in megabytes; for example 64 gives a limit of 64*1024*1024/2 =
		// 33554432, counted in the units of sizeOf.
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use half of the app's memory class (in bytes) for this memory cache.
		texturesCache = new TextureLruCache(memClass * 1024 * 1024 / 2);
		this.cubeMapsCache = new HashMap<String, GLTexture>();
		this.currentlyLoadingTextures = new HashSet<Object>();
	}

	/**
	 * evictAll fires entryRemoved for each entry, which recycles its GL texture; the cube map map
	 * is left as it is.
	 */
	public void clearCache() {
		texturesCache.evictAll();
		GLES20.glFinish();
	}

	public GLTexture getTexture(Uri uri, boolean mipMaps) {
		if (uri == null) {
			return null;
		}

		final String key = getKey(uri, mipMaps, false);
		GLTexture tex = texturesCache.get(key);
		if (tex != null && tex.loadingFinished && //Texture loading is finished,
				(tex.tex == null || !GLES20.glIsTexture(tex.tex.name.get(0)))) { //but not a valid opengl texture
			//this could happen if context was reloaded, we must reload texture then
			removeTexture(tex);
			tex = null;
		}

		if (tex == null) {
			tex = new GLTexture(uri, mipMaps, false);
			tex.inCache = true;
			// The key is already loading: return an uncached placeholder with ready and
			// loadingFinished both false.
			if (this.currentlyLoadingTextures.contains(key)) {
				return tex;
			}
			this.currentlyLoadingTextures.add(key);
			try {
				// A failed load leaves tex.tex null; the entry is still cached, but the validity
				// check above makes the next call for this key load again.
				tex.tex = GLUtils.loadTexture(context, uri, mipMaps);
			} catch (BitmapLoader.BitmapLoadException e) {
				LOG.log(Level.SEVERE, "Can't load texture: " + uri, e);
			}
			tex.ready = tex.tex != null;
			tex.loadingFinished = true;
			this.currentlyLoadingTextures.remove(key);
			if (tex.loadingFinished) {
				// put the texture into cache even if it has not been loaded
				// so only certain number of threads will try to load the same texture simultaneously
				texturesCache.put(key, tex);
			}
		}

		return tex;
	}

	public GLTexture getCubeMapTexture(String name) {
		if (name == null) {
			return null;
		}

		Uri cube = Uri.parse("cube://" + name);
		final String key = getKey(cube, true, true);
		GLTexture tex = cubeMapsCache.get(key);
		if (tex == null) {
			Uri posx = Util.getAssetUri(name, "posx.png");
			Uri negx = Util.getAssetUri(name, "negx.png");
			Uri posy = Util.getAssetUri(name, "posy.png");
			Uri negy = Util.getAssetUri(name, "negy.png");
			Uri posz = Util.getAssetUri(name, "posz.png");
			Uri negz = Util.getAssetUri(name, "negz.png");
			// Index order posx, negx, posy, negy, posz, negz is the order
			// cubeMapWithContentsOfUris maps to faces.
			Uri[] uris = new Uri[]{posx, negx, posy, negy, posz, negz};
			tex = new GLTexture(cube, true, true);
			try {
				tex.tex = TextureLoader.cubeMapWithContentsOfUris(context, uris);
			} catch (BitmapLoader.BitmapLoadException e) {
				LOG.log(Level.SEVERE, "Can't load cube map texture: " + name, e);
			}
			tex.ready = tex.tex != null;
			tex.loadingFinished = true;
			// Only successful cube maps are cached, so a failed one is loaded again on every call.
			if (tex.ready) {
				IntBuffer textureName = tex.tex.name;
				if (GLES20.glIsTexture(textureName.get(0))) {
					// Wrap mode is set through texture unit 3 and the target is then unbound,
					// leaving GL_TEXTURE3 active.
					GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureName.get(0));
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
					GLES20.glFinish();
				}
				cubeMapsCache.put(key, tex);
			}
		}

		return tex;
	}

	public void removeTexture(Uri uri, boolean mipMaps) {
		final String key = getKey(uri, mipMaps, false);
		texturesCache.remove(key);
	}

	public void removeTexture(GLTexture tex) {
		final String key = getKey(tex.uri, tex.mipMaps, tex.isCubeMap);
		texturesCache.remove(key);
	}

	private static String getKey(Uri uri, boolean mipMaps, boolean cubeMap) {
		return uri.buildUpon()
				.appendQueryParameter("mip-maps", String.valueOf(mipMaps))
				.appendQueryParameter("cube-map", String.valueOf(cubeMap))
				.toString();
	}

	private static class TextureLruCache extends LruCache<String, GLTexture> {

		public TextureLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, GLTexture oldValue, GLTexture newValue) {
			// LruCache calls this on eviction, remove and replacing put, so the GL texture is
			// freed whenever an entry leaves the cache.
			oldValue.recycle();
		}

		@Override
		protected int sizeOf(String key, GLTexture texture) {
			// Estimated at 4 bytes per pixel, so 512x256 counts 524288; entries without a texture
			// count 1.
			return texture.tex == null ? 1 : Math.max(texture.tex.width * texture.tex.height * 4, 1);
		}

	}
}
