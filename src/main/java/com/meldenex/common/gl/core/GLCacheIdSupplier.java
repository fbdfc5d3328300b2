package com.meldenex.common.gl.core;

/**
 * Implemented by objects that can be looked up in GL caches by a string ID.
 */
public interface GLCacheIdSupplier {

	/**
	 * An ID for identifying a specific GL program/texture/etc in GL caches.
	 *
	 * @return unique ID string
	 */
	String getGLCacheId();

}
