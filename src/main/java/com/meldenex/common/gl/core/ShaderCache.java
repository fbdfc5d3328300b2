/*
 * Memoizes GL shader programs by their pair of vertex and fragment shader resource IDs, so each
 * pair is built once, until clearCache recycles every cached program and empties the map.
 */
package com.meldenex.common.gl.core;

import android.content.Context;
import android.opengl.GLES20;

import com.meldenex.common.gl.GLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShaderCache {

	private final Context context;
	private final Map<String, GLShaderProgram> shaderCache;

	@Deprecated
	public ShaderCache(Context context) {
		this.context = context;
		this.shaderCache = new HashMap<>();
	}

	public void clearCache() {
		// The values are copied first so recycling runs over a stable list after the map is
		// cleared.
		List<GLShaderProgram> shaders = new ArrayList<GLShaderProgram>(shaderCache.values());
		shaderCache.clear();
		for (GLShaderProgram p : shaders) {
			p.recycle();
		}
		//free native resources
		GLES20.glFinish();
	}

	public int getProgramFromShadersFile(int vertexShaderRes, int fragmentShaderRes) {
		String key = getKey(vertexShaderRes, fragmentShaderRes);
		GLShaderProgram shaderProgramHolder = shaderCache.get(key);

		if (shaderProgramHolder == null) {
			int program = GLUtils.createProgramFromShadersFile(context, vertexShaderRes, fragmentShaderRes);
			// A program ID of 0 is cached as well, so later calls for that pair return 0 without
			// building again.
			shaderProgramHolder = new GLShaderProgram(program);
			shaderCache.put(key, shaderProgramHolder);
		}
		return shaderProgramHolder.getProgram();
	}

	public static String getKey(int vertexShaderRes, int fragmentShaderRes) {
		// Example: resources 0x7f0b0001 and 0x7f0b0002 give the key 7f0b0001$7f0b0002.
		return Integer.toHexString(vertexShaderRes) + "$" + Integer.toHexString(fragmentShaderRes);
	}

}
