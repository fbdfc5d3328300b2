package com.meldenex.common.gl.core;

import android.net.Uri;
import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;
import com.meldenex.common.gl.TextureInfo;

import java.io.Closeable;
import java.nio.IntBuffer;
import java.util.logging.Logger;

/**
 * RAII wrapper for GL texture
 */
public class GLTexture implements Closeable {

	private static final Logger LOG = Logger.getLogger(GLTexture.class.getName());

	public TextureInfo tex;

	/**
	 * Reference to the origin image resource.
	 */
	public final Uri uri;

	public boolean inCache;

	public boolean ready;

	public boolean loadingFinished;

	public final boolean mipMaps;

	public final boolean isCubeMap;

	public GLTexture(Uri uri, boolean mipMaps, boolean isCubeMap) {
		this.uri = uri;
		this.mipMaps = mipMaps;
		this.isCubeMap = isCubeMap;
	}

	/**
	 * Flags are cleared first so the wrapper reads as not ready even when there is no GL name to
	 * delete.
	 */
	public void recycle() {
		//inCache is false even when only cube maps cache is used but this check is not important in this case
		ready = false;
		inCache = false;
		// A texture that is still loading or failed to load owns no GL name, so nothing is
		// deleted.
		if (!loadingFinished || tex == null) return;
		IntBuffer name = tex.name;
		if (GLES20.glIsTexture(name.get(0))) {
			GLES20.glDeleteTextures(1, name);
			// Blocks until the GPU has processed the deletion.
			GLES20.glFinish();
		}
		tex = null;
	}

	@Override
	public void close() {
		recycle();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// recycle() clears tex after deleting it, so a non-null tex here means the GL texture was
		// never released.
		if (tex != null) {
			LOG.severe("Texture memory leak!!!");
			Crashlytics.logException(new Exception("Texture memory leak"));
		}
	}

}
