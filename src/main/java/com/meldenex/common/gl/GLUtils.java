/*
 * Wraps common OpenGL ES 2.0 chores: reporting glGetError, configuring a freshly loaded 2D
 * texture, compiling and linking shader programs with fixed attribute slots, and packing an
 * integer into three colour channels and back. Program creation compiles each stage with
 * compileShader, binds attribute locations before linkProgram, then detaches and deletes the
 * shaders. Every GL call needs a GL context current on the calling thread. The throwing error
 * check turns a pending GL error into a GLException, while the other two checks only log it.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLException;

import com.meldenex.common.gl.core.TextureLoader;
import com.meldenex.common.helpers.TextResourceReader;
import com.meldenex.common.utils.BitmapLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

import static android.opengl.GLES20.*;

public class GLUtils {

    private static final Logger LOG = Logger.getLogger(GLUtils.class.getName());

    /**
     * Attribute slots bound by createProgramFromShadersString; vertex arrays must be fed through
     * these same indices, since a linked program expects, e.g., normals at index 1.
     */
    public final static int AttribVertexPosition = 0;
    public final static int AttribNormalPosition = 1;
    public final static int AttribColorPosition = 2;
    public final static int AttribTexCoord0Position = 3;
    public final static int AttribTexCoord1Position = 4;
    public final static int AttribTangentPosition = 5;

    /**
     * Reads one pending error flag and logs it with a stack trace without throwing; GL can hold
     * several flags, so one call may not clear them all.
     */
    public static void checkGlError() {
        int error = glGetError();

        if (error != GL_NO_ERROR) {
            GLException exception = new GLException(error);
            LOG.log(Level.SEVERE, "glError (" + Integer.toHexString(error) + ")", exception);
        }
    }

    public static void checkGlErrorWithComment(String comment) {
        int error = glGetError();

        if (error != GL_NO_ERROR) {
            String message = comment + " (" + Integer.toHexString(error) + ")";
            GLException exception = new GLException(error);
            LOG.log(Level.SEVERE, message, exception);
        }
    }

    /**
     * Logs like checkGlErrorWithComment but then throws the GLException, so the caller's sequence
     * stops at the first failing GL step.
     */
    public static void checkGlErrorThrowWithComment(String comment) {
        int error = glGetError();

        if (error != GL_NO_ERROR) {
            String message = comment + " (" + Integer.toHexString(error) + ")";
            GLException exception = new GLException(error);
            LOG.log(Level.SEVERE, message, exception);

            throw exception;
        }
    }

    /**
     * A failing image load throws BitmapLoadException before any parameter is set; glFinish then
     * blocks until GL has executed every queued command, so the texture is complete on return.
     */
    public static TextureInfo loadTexture(Context activity, Uri bitmapUri, boolean mipmap) throws BitmapLoader.BitmapLoadException {
        TextureInfo info = TextureLoader.textureWithContentsOfUri(activity, bitmapUri);
        initBaseTextureParams(info, mipmap);
        GLES20.glFinish();
        return info;
    }

    /**
     * Does nothing if slot 0 of info.name is not a live texture name; a GL error during the bind
     * or the parameter setup throws.
     */
    private static void initBaseTextureParams(TextureInfo info, boolean mipmap) {
        if (glIsTexture(info.name.get(0))) {
            glBindTexture(GL_TEXTURE_2D, info.name.get(0));
            GLUtils.checkGlErrorThrowWithComment("Can't bind OGL texture");

            // LINEAR_MIPMAP_LINEAR samples between mip levels, so the mip chain must be generated
            // while the texture is still bound.
            if (mipmap) {

            /* Configure the texture's minification and magnification filters to use mipmaps.*/
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            /* Configure the texture's wrapping to use repeating.*/
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

            /* Generate mipmap to the last bound texture.*/
                glGenerateMipmap(GL_TEXTURE_2D);
            } else {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
            }

            GLUtils.checkGlErrorThrowWithComment("Can't setup OGL texture parameters");
        }
    }

    /**
     * Reads both sources from resource ids; returns 0 on failure, like
     * createProgramFromShadersString.
     */
    public static int createProgramFromShadersFile(Context context, int vShaderId, int fShaderId) {
        String vertexCode = TextResourceReader.readTextFileFromResource(context, vShaderId);
        String fragCode = TextResourceReader.readTextFileFromResource(context, fShaderId);
        return createProgramFromShadersString(vertexCode, fragCode);
    }

    /**
     * Returns a linked program handle, or 0 when either compile status or the link status is
     * false; each of those failure paths deletes the shader objects.
     */
    public static int createProgramFromShadersString(String vShaderCode, String fShaderCode) {
        boolean error = false;
        // Both stages are compiled even if the first fails, so every failure gets logged.
        int vertexShader = compileShader(GL_VERTEX_SHADER, vShaderCode);
        if (vertexShader == 0) {
            LOG.severe("Failed to compile vertex shader");
            error = true;
        }

        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fShaderCode);
        if (fragmentShader == 0) {
            LOG.severe("Failed to compile fragment shader");
            error = true;
        }

        if (error) {
            // The shader that did compile is freed too; deleting 0 is ignored.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlErrorWithComment("create program");
        GLES20.glAttachShader(program, vertexShader);
        checkGlErrorWithComment("attach vert shader");
        GLES20.glAttachShader(program, fragmentShader);
        checkGlErrorWithComment("attach frag shader");

        // Attribute locations only take effect at link time, so they are bound before linkProgram;
        // position is always bound to slot 0.
        GLES20.glBindAttribLocation(program, GLUtils.AttribVertexPosition, "position");
        GLUtils.checkGlErrorWithComment("bind attrib position");

        // An attribute is bound only when its name directly followed by a semicolon appears in the
        // vertex source; e.g. "attribute vec2 texCoord0;" matches, but "texCoord0 ;" does not.
        if (vShaderCode.contains("texCoord0" + ";")) {
            GLES20.glBindAttribLocation(program, GLUtils.AttribTexCoord0Position, "texCoord0");
            GLUtils.checkGlErrorWithComment("bind attrib texCoord0");
        }

        if (vShaderCode.contains("texCoord1" + ";")) {
            GLES20.glBindAttribLocation(program, GLUtils.AttribTexCoord1Position, "texCoord1");
            GLUtils.checkGlErrorWithComment("bind attrib texCoord1");
        }

        if (vShaderCode.contains("normal" + ";")) {
            GLES20.glBindAttribLocation(program, GLUtils.AttribNormalPosition, "normal");
            GLUtils.checkGlErrorWithComment("bind attrib normal");
        }

        if (vShaderCode.contains("tangent" + ";")) {
            GLES20.glBindAttribLocation(program, GLUtils.AttribTangentPosition, "tangent");
            GLUtils.checkGlErrorWithComment("bind attrib tangent");
        }

        if (vShaderCode.contains("color" + ";")) {
            GLES20.glBindAttribLocation(program, GLUtils.AttribColorPosition, "color");
            GLUtils.checkGlErrorWithComment("bind attrib color");
        }

        // On link failure the shaders and the program are all deleted and 0 is returned.
        if (!linkProgram(program)) {
            LOG.severe("Failed to link program: " + program);

            if (vertexShader > 0) {
                GLES20.glDeleteShader(vertexShader);
            }

            if (fragmentShader > 0) {
                GLES20.glDeleteShader(fragmentShader);
            }

            if (program > 0)
                GLES20.glDeleteProgram(program);

            return 0;
        }

        // A linked program keeps its executable, so the shader objects can be detached and
        // deleted.
        if (vertexShader > 0) {
            GLES20.glDetachShader(program, vertexShader);
            GLES20.glDeleteShader(vertexShader);
        }
        if (fragmentShader > 0) {
            GLES20.glDetachShader(program, fragmentShader);
            GLES20.glDeleteShader(fragmentShader);
        }

        return program;
    }

    /**
     * Returns 0 for null or empty source without creating a GL object, or when the compile status
     * is false, after deleting the object; any GL error on create, source, compile or status query
     * throws instead.
     */
    public static int compileShader(int type, String shaderSource) {
        if (shaderSource == null || shaderSource.length() == 0) {
            // Any type other than GL_VERTEX_SHADER is reported as FRAGMENT.
            LOG.severe("Failed to load shader: " + (type == GL_VERTEX_SHADER ? "VERTEX" : "FRAGMENT"));
            return 0;
        }
        int handle = GLES20.glCreateShader(type);
        checkGlErrorThrowWithComment("Can't create shader");

        GLES20.glShaderSource(handle, shaderSource);
        checkGlErrorThrowWithComment("Can't set shader source");

        GLES20.glCompileShader(handle);
        checkGlErrorThrowWithComment("Can't compile shader");

        int[] compileStatus = new int[1];

        GLES20.glGetShaderiv(handle, GL_COMPILE_STATUS, compileStatus, 0);
        checkGlErrorThrowWithComment("Can't get shader compile status");

        if (compileStatus[0] == GL_FALSE) {

            LOG.severe("Shader compilation failed. Deleting shader...");

            GLES20.glDeleteShader(handle);
            checkGlErrorWithComment("Can't delete shader");

            handle = 0;
        }

        return handle;
    }

    /**
     * Returns false when the link status is false; the info log is not read, so the cause is not
     * logged.
     */
    public static boolean linkProgram(int program) {
        GLES20.glLinkProgram(program);
        checkGlErrorThrowWithComment("Can't link program");

        // Get the link status.
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        checkGlErrorThrowWithComment("Can't get link program status");

        return linkStatus[0] != GL_FALSE;
    }

    /**
     * Packs the low 24 bits of number into num[0..2], highest byte first, each scaled to 0..1; num
     * needs at least three elements and higher bits are dropped. Example: 0x0A0B0C gives 10/255,
     * 11/255, 12/255.
     */
    public static void encodeNumber(int number, float[] num) {
        for (int i = 0; i < 3; ++i) {
            int value = (number >>> (16 - i * 8)) & 255;
            num[i] = value / 255.0f;
        }
    }

    /**
     * Inverse of encodeNumber for channels read back as bytes; masking with 0xFF turns signed
     * bytes into 0..255, so r = (byte) 0x80 adds 128 << 16 rather than a negative value.
     */
    public static int decodeNumber(byte r, byte g, byte b) {
        return (r & 0xFF) << 16 |
                (g & 0xFF) << 8 |
                (b & 0xFF);
    }
}
