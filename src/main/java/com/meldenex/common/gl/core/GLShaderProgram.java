/*
 * Owns one GL program handle and deletes it on recycle or close; a handle of 0 makes the wrapper
 * not ready from the start. Because recycle sets the handle to 0, finalize reports a leak to the
 * log and Crashlytics only when an object is collected without being recycled.
 */
package com.meldenex.common.gl.core;

import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;

import java.io.Closeable;
import java.util.logging.Logger;

/**
 * RAII wrapper for GL shader programs
 */
public class GLShaderProgram implements Closeable {

	private static final Logger LOG = Logger.getLogger(GLShaderProgram.class.getName());

	private boolean ready;
	private int program;

	public GLShaderProgram(int program) {
		this.program = program;
		this.ready = program != 0;
	}

	public int getProgram() {
		return program;
	}

	public boolean isReady() {
		return ready;
	}

	public void recycle() {
		ready = false;
		if (GLES20.glIsProgram(program)) {
			GLES20.glDeleteProgram(program);
		}
		program = 0;
	}

	@Override
	public void close() {
		recycle();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (program != 0) {
			LOG.severe("Shader memory leak!!! ");
			Crashlytics.logException(new Exception("Shader memory leak"));
		}
	}

}
