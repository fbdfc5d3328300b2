/*
 * Holds one foil's colour, lights and shader program, and draws it across the window either as a
 * flat four-vertex quad or as a 16-unit grid bent along y by a half sine wave. bindGlslProgram
 * makes the program current and uploads the first light, and subclasses bind their textures in
 * bindMaterialSpecificShaderUniforms. bindAttributes builds the geometry on first use and points
 * the attributes at it. renderFullScreen must then get the same bent flag, because the bent draw
 * reads the index buffer that bindAttributes leaves bound. In the bent grid, texture V follows arc
 * length along the wave.
 */
package com.meldenex.common.gl.materials;

import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.VertexFull;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseFoilMaterial {


    /**
     * Left null here; BrushedMetalFoilMaterial fills it with a MateColorFoilMaterial that copies
     * its environment strength.
     */
    public BaseFoilMaterial fallbackMaterial;
    protected boolean isGlossy;
    /**
     * Taken from the card's metalizedStrength only when it lies in [0, 1); otherwise it stays 0
     * unless a subclass sets it. bindGlslProgram sends it as ENVIRONMENT_STRENGTH.
     */
    protected float environmentStrength;
    protected ShaderCache shaderCache;

    protected TextureCache textureCache;
    /**
     * {width, height}; both geometry builders span exactly this size and use it as the fallback
     * image size.
     */
    protected float[] windowSize;
    /**
     * 0 until a subclass constructor assigns a program from the shader cache.
     */
    protected int glslProgram;
    /**
     * Read only through getTextureScale; 140 here, and subclasses may overwrite it after super()
     * returns.
     */
    protected float textureScale;
    /**
     * Maps a texture role or uniform name to a file Uri. Only the entry the HashMap yields first
     * sizes the texture coordinates, so with several entries the deciding texture is not chosen by
     * insertion order.
     */
    protected HashMap<String, Uri> texturesPaths;
    /**
     * GL buffer names for the bent grid: 0 until the first bent bind, then deleted and regenerated
     * on every later one.
     */
    protected int bendedVbo;
    protected int bendedEbo;
    /**
     * Strip indices of the bent grid, indicesCount long; built once in createBendedBuffers and
     * uploaded again on each bent bind.
     */
    private short[] eboBuffer;
    /**
     * Client-side direct buffers of the flat quad, one per attribute, each with its position reset
     * to 0 so GL reads from the start.
     */
    private FloatBuffer vertexBuffer, normalBuffer, tangBuffer, texBuffer;
    private int verticesCount;
    /**
     * Interleaved bent-grid vertices, 11 floats each, laid out by the VertexFull index helpers.
     */
    private float[] vertices;
    private int indicesCount;
    /**
     * Lazy-build flags. Nothing here resets them, so each geometry keeps the window and image size
     * seen on first use.
     */
    private boolean flatBuffersCreated=false;
    private boolean bendedBuffersCreated;
    /**
     * Copied from the colour card; only the first element reaches the shader.
     */
    private List<LightData> lights=new ArrayList<LightData>();

    /**
     * RGBA tint with alpha set to 1 in both constructor branches; subclasses upload it, as
     * BrushedMetalFoilMaterial does.
     */
    protected float[] diffuseColor =new float[4];

    public BaseFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, float width, float height) {
        this.windowSize = new float[]{width, height};
        texturesPaths = new HashMap<String, Uri>();
        this.textureCache = textureCache;
        this.shaderCache = shaderCache;
    }

    public BaseFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float width, float height) {
        this(textureCache,shaderCache,width,height);
        // A null card leaves isGlossy false, adds no lights, keeps environment strength 0 and
        // tints opaque yellow (1, 1, 0, 1).
        if (colour != null) {
            this.isGlossy = colour.glossy;

            diffuseColor[0] = colour.colorRed;
            diffuseColor[1] = colour.colorGreen;
            diffuseColor[2] = colour.colorBlue;
            diffuseColor[3] = 1;

            // A null or empty list is skipped, so ensureLighting later supplies the default light.
            if (colour.lights!=null && colour.lights.size()>0)
                this.lights.addAll(colour.lights);

            if (colour.metalizedStrength >= 0 && colour.metalizedStrength < 1)
                this.environmentStrength = colour.metalizedStrength;

        } else {
            diffuseColor[0] = 1;
            diffuseColor[1] = 1;
            diffuseColor[2] = 0;
            diffuseColor[3] = 1;

        }


        // Set on both branches; BrushedMetalFoilMaterial replaces it afterwards with 120.
        this.textureScale = 140;
    }

    /**
     * Guarantees that lights.get(0) in bindGlslProgram finds an element: with no lights it adds
     * one white diffuse and specular light with exponent 20. It runs on every bind but adds only
     * once, since the list is then non-empty.
     */
    private void ensureLighting() {
        if (this.lights.isEmpty()) {
            LightData data=new LightData();
            data.diffuseRed=1;data.diffuseGreen=1;data.diffuseBlue=1;
            data.specularRed=1;data.specularGreen=1;data.specularBlue=1;
            data.specularExponent=20;
            this.lights.add(data);
        }
    }

    public void loadTexture(Uri texturePath, String textureUniformName) {
        if (texturePath == null || textureUniformName == null || textureUniformName.length()==0)
            return;
    }

    /**
     * Makes the program current, uploads the shared lighting uniforms and returns the handle.
     * Locations are looked up by name on every call; a name the shader lacks yields -1, and GL
     * ignores glUniform on location -1, so a shader may omit any of these. It must run before the
     * material-specific uniforms, because glUniform writes to the current program.
     */
    public int bindGlslProgram() {
        GLES20.glUseProgram(glslProgram);
        GLUtils.checkGlErrorWithComment("glUseProgram");

        ensureLighting();
        LightData data=this.lights.get(0);

        //lighting uniforms
        GLES20.glUniform4f(
                GLES20.glGetUniformLocation(glslProgram, "LIGHT_COLOUR_DIFFUSE"),
                data.diffuseRed, data.diffuseGreen, data.diffuseBlue,
                1.0f);
        GLES20.glUniform4f(
                GLES20.glGetUniformLocation(glslProgram, "LIGHT_COLOUR_SPECULAR"),
                data.specularRed, data.specularGreen, data.specularBlue,
                1.0f);
        GLES20.glUniform1f(
                GLES20.glGetUniformLocation(glslProgram, "LIGHT_SPECULAR_EXPONENT"),
                data.specularExponent);
        // Position scale is fixed at 1 for every material.
        GLES20.glUniform1f(
                GLES20.glGetUniformLocation(glslProgram, "POSITION_SCALE"),
                1.0f);

        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "ENVIRONMENT_STRENGTH"), environmentStrength);

        return glslProgram;
    }

    public abstract void bindMaterialSpecificShaderUniforms(TextureInfo cubeTextureInfo, TextureInfo cubeSpecularTextureInfo, float bendedEffectStrength);

    public abstract boolean isReady();

    /**
     * Draws the geometry set up by the last bindAttributes call. The flag must match that call,
     * since each path reads a different source; blending is off on both paths.
     */
    public void renderFullScreen(boolean bended) {


        // Bent: a single strip of indicesCount indices, with rows joined by repeated indices that
        // form zero-area triangles.
        if (bended) {
            GLES20.glDisable(GLES20.GL_BLEND);
            // The indices come from the element buffer bound in bindAttributes, at offset 0.
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indicesCount, GLES20.GL_UNSIGNED_SHORT, 0);

        } else {
            GLES20.glDisable(GLES20.GL_BLEND);

			/* draw rect */
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Checked right after the draw so an error is tagged with it; the attribute arrays are
            // then disabled so later draws do not read the client-side pointers set by
            // bindAttributes.
            GLUtils.checkGlErrorWithComment("render foil");

            //disable vertex
            GLES20.glDisableVertexAttribArray(GLUtils.AttribVertexPosition);
            //clear normal, tangent and texture state
            GLES20.glDisableVertexAttribArray(GLUtils.AttribNormalPosition);

            GLES20.glDisableVertexAttribArray(GLUtils.AttribTangentPosition);


            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord0Position);

            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);

            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);


        }
    }

    public abstract void unbindMaterialSpecificShaderUniforms();

    /**
     * Geometry is built once per material on first use. The flat path points attributes at
     * client-side arrays. The bent path uploads vertex and index data again on every call, points
     * the attributes into the vertex buffer and leaves the index buffer bound for the draw.
     */
    public void bindAttributes(boolean pageBended) {
        if (pageBended) {

            // The grid data is built on first bent use, while the VBO and EBO below are still
            // created again on every call.
            if (!bendedBuffersCreated) createBendedBuffersForWindowSize();


            GLES20.glUseProgram(glslProgram);

            // Deletes the previous VBO so that regenerating it on every bind does not pile up
            // buffers; glIsBuffer is false for 0 on the first call.
            if (GLES20.glIsBuffer(bendedVbo)) {
                GLES20.glDeleteBuffers(1, new int[]{bendedVbo}, 0);
            }


            // GL copies from a direct buffer in native byte order, at 4 bytes per float.
            ByteBuffer vb = ByteBuffer.allocateDirect(vertices.length * 4);
            vb.order(ByteOrder.nativeOrder());
            FloatBuffer floatBuffer = vb.asFloatBuffer();
            floatBuffer.put(vertices);
            floatBuffer.position(0);

            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            bendedVbo = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bendedVbo);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, floatBuffer, GLES20.GL_STATIC_DRAW);
            GLUtils.checkGlErrorWithComment("bended foil VBO");

            // Same attribute indices as the flat path, read from the VertexFull layout (11 floats
            // per vertex). The tangent has three floats here, so GL supplies w = 1.
            GLES20.glEnableVertexAttribArray(GLUtils.AttribVertexPosition);
            // Stride is 44 bytes; offsets 0, 12, 24 and 36 select position, normal, tangent and
            // texture coordinates, and must match the VertexFull getters used in
            // createBendedBuffers.
            GLES20.glVertexAttribPointer(GLUtils.AttribVertexPosition, 3, GLES20.GL_FLOAT, false, 11 * 4, 0);
            GLES20.glEnableVertexAttribArray(GLUtils.AttribNormalPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribNormalPosition, 3, GLES20.GL_FLOAT, false, 11 * 4, 3 * 4);
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTangentPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribTangentPosition, 3, GLES20.GL_FLOAT, false, 11 * 4, 6 * 4);
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTexCoord0Position);
            GLES20.glVertexAttribPointer(GLUtils.AttribTexCoord0Position, 2, GLES20.GL_FLOAT, false, 11 * 4, 9 * 4);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);
            // The pointers keep the buffer; unbinding it lets the flat path use client-side arrays.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLUtils.checkGlErrorWithComment("bended foil attributes");


            // The index buffer is replaced the same way, but unlike the VBO it stays bound after
            // this method, and renderFullScreen draws from it at offset 0.
            if (GLES20.glIsBuffer(bendedEbo)) {
                GLES20.glDeleteBuffers(1, new int[]{bendedEbo}, 0);
            }


            ByteBuffer ib = ByteBuffer.allocateDirect(eboBuffer.length * 4);
            ib.order(ByteOrder.nativeOrder());
            ShortBuffer shortBuffer = ib.asShortBuffer();
            shortBuffer.put(eboBuffer);
            shortBuffer.position(0);

            GLES20.glGenBuffers(1, ids, 0);
            bendedEbo = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bendedEbo);
            // The byte size is two per index, matching the GL_UNSIGNED_SHORT type that
            // renderFullScreen draws with.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, eboBuffer.length * 2, shortBuffer, GLES20.GL_STATIC_DRAW);

            GLUtils.checkGlErrorWithComment("bended foil EBO");


        } else {
            // The flat quad is built once; its buffers stay client-side, so nothing is uploaded
            // here.
            if (!flatBuffersCreated) createFlatBuffersForWindowSize();

            GLES20.glUseProgram(glslProgram);

            //attribute 0: position
            GLES20.glEnableVertexAttribArray(GLUtils.AttribVertexPosition);
            // Separate, tightly packed arrays, so the stride is one element, e.g. 3 floats = 12
            // bytes for positions.
            GLES20.glVertexAttribPointer(GLUtils.AttribVertexPosition, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
            GLUtils.checkGlErrorWithComment("vertex");

            //attribute 1: normal
            GLES20.glEnableVertexAttribArray(GLUtils.AttribNormalPosition);
            GLES20.glVertexAttribPointer(GLUtils.AttribNormalPosition, 3, GLES20.GL_FLOAT, false, 3 * 4, normalBuffer);
            GLUtils.checkGlErrorWithComment("normal");

            //attribute 5: tangent
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTangentPosition);
            // The flat tangent has four components, (1, 0, 0, 1) per vertex, while the bent VBO
            // supplies three.
            GLES20.glVertexAttribPointer(GLUtils.AttribTangentPosition, 4, GLES20.GL_FLOAT, false, 4 * 4, tangBuffer);
            GLUtils.checkGlErrorWithComment("tangent");

            //attribute 3: texture coordinates
            GLES20.glEnableVertexAttribArray(GLUtils.AttribTexCoord0Position);
            GLES20.glVertexAttribPointer(GLUtils.AttribTexCoord0Position, 2, GLES20.GL_FLOAT, false, 2 * 4, texBuffer);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
            GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);

            GLUtils.checkGlErrorWithComment("texture");
        }
    }

    /**
     * Picks the image size that scales the texture coordinates: the width and height of the first
     * texture in texturesPaths when the cache returns it with loaded data, otherwise windowSize.
     */
    private void createFlatBuffersForWindowSize() {

        GLTexture texture = null;
        float[] imageSize = null;
        if (!this.texturesPaths.isEmpty() && (texture = this.textureCache.getTexture((Uri) this.texturesPaths.values().toArray()[0],true)) != null && texture.tex != null)
            imageSize = new float[]{texture.tex.width, texture.tex.height};

        if (imageSize == null)
            imageSize = windowSize;

        createFlatBuffers(imageSize);
    }

    /**
     * Makes the same size choice as createFlatBuffersForWindowSize, but feeds the bent grid.
     */
    private void createBendedBuffersForWindowSize() {
        GLTexture texture = null;
        float[] imageSize = null;
        if (!this.texturesPaths.isEmpty() && (texture = this.textureCache.getTexture((Uri) this.texturesPaths.values().toArray()[0],true)) != null && texture.tex != null)
            imageSize = new float[]{texture.tex.width, texture.tex.height};

        if (imageSize == null)
            imageSize = windowSize;

        createBendedBuffers(imageSize);

    }

    /**
     * Builds a four-vertex strip covering the window, (0, h), (0, 0), (w, h), (w, 0), all with
     * normal +z and tangent (1, 0, 0, 1).
     */
    private void createFlatBuffers(float[] imageSize) {


        float vArr[] = new float[]{0, windowSize[1], 0, 0, 0, 0, windowSize[0], windowSize[1], 0, windowSize[0], 0, 0};
        float nArr[] = new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};

        float tArr[] = new float[]{1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1};


        // Coordinates span 2w/W across and 2h/H down from v = 1, where W and H are the image size.
        // Example: a 540 by 960 window with a 1080 by 1920 image gives u from 0 to 1 and v from 1
        // to 0; with no texture the image size equals the window, so u runs 0 to 2 and v runs 1 to
        // -1.
        float[] tcArr = {0, 1, 0, 1 - windowSize[1] * 2.0f / imageSize[1], windowSize[0] * 2.0f / imageSize[0], 1, windowSize[0] * 2.0f / imageSize[0], 1 - windowSize[1] * 2.0f / imageSize[1]};

        // Each array gets its own direct native-order buffer so GL can read it as a client-side
        // attribute array.
        ByteBuffer b = ByteBuffer.allocateDirect(vArr.length * 4);
        b.order(ByteOrder.nativeOrder());
        this.vertexBuffer = b.asFloatBuffer();
        vertexBuffer.put(vArr);
        vertexBuffer.position(0);

        b = ByteBuffer.allocateDirect(nArr.length * 4);
        b.order(ByteOrder.nativeOrder());
        this.normalBuffer = b.asFloatBuffer();
        normalBuffer.put(nArr);
        normalBuffer.position(0);

        b = ByteBuffer.allocateDirect(tArr.length * 4);
        b.order(ByteOrder.nativeOrder());
        this.tangBuffer = b.asFloatBuffer();
        tangBuffer.put(tArr);
        tangBuffer.position(0);

        b = ByteBuffer.allocateDirect(tcArr.length * 4);
        b.order(ByteOrder.nativeOrder());
        this.texBuffer = b.asFloatBuffer();
        texBuffer.put(tcArr);
        texBuffer.position(0);

        flatBuffersCreated = true;
    }

    /**
     * Places vertices on a 16-by-16 lattice, takes depth and normals from a half sine along y, and
     * sets V from arc length, so the texture is spread by distance along the curved surface rather
     * than by flat y.
     */
    private void createBendedBuffers(float[] imageSize) {

        float eWidth = 16; //size of grid element
        float eHeight = 16; //size of grid element

        // Cell counts round to the nearest whole cell, so the lattice can end up to half a cell
        // short of or past the window edge. Example: 1080 by 1920 gives 68 by 120 cells, so 69 ×
        // 121 = 8349 vertices.
        short horizontalEl = (short) (windowSize[0] / eWidth + 0.5f); //element count
        short verticalEl = (short) (windowSize[1] / eHeight + 0.5f);

        // Indices are drawn as unsigned shorts, so the vertex count must stay below 65536.
        verticesCount = (horizontalEl + 1) * (verticalEl + 1);

        //11 floats per vertex
        vertices = new float[verticesCount * 11];

        // Same texture span as the flat quad, so both paths reach the same coordinates at the
        // window edges.
        float texW = windowSize[0] * 2.0f / imageSize[0];
        float texH = windowSize[1] * 2.0f / imageSize[1];


        // Arc length of 0.2·sin(0.5·a) for a from 0 to about 2π, i.e. half a period rising to the
        // peak and back to 0; each row's length below is divided by it.
        float wavelengthFull = sineWaveLengthFrom(0, 6.283184f, 0.5f, 0.2f);

        //Position
        for (int y = 0; y < verticalEl + 1; ++y) {
            for (int x = 0; x < horizontalEl + 1; ++x) {
                int cellId = y * (horizontalEl + 1) + x;
                // U is linear in x, from 0 at the left edge to texW at x = w; the tangent is (1,
                // 0, 0) everywhere.
                vertices[VertexFull.getX(cellId)] = x * eWidth;
                vertices[VertexFull.getY(cellId)] = y * eHeight;
                vertices[VertexFull.getU(cellId)] = vertices[VertexFull.getX(cellId)] / windowSize[0] * texW;

                vertices[VertexFull.getTX(cellId)] = 1;
                vertices[VertexFull.getTY(cellId)] = 0;
                vertices[VertexFull.getTZ(cellId)] = 0;

                // The bend depends only on y, so every vertex after the first in a row copies its
                // depth, normal and V.
                if (x > 0) {
                    vertices[VertexFull.getZ(cellId)] = vertices[VertexFull.getZ(cellId - 1)];
                    vertices[VertexFull.getNX(cellId)] = vertices[VertexFull.getNX(cellId - 1)];
                    vertices[VertexFull.getNY(cellId)] = vertices[VertexFull.getNY(cellId - 1)];
                    vertices[VertexFull.getNZ(cellId)] = vertices[VertexFull.getNZ(cellId - 1)];

                    vertices[VertexFull.getV(cellId)] = vertices[VertexFull.getV(cellId - 1)];
                } else {
                    // The angle runs from 0 at y = 0 to about 2π at y = h. z = 0.2·sin(angle/2)·h
                    // is 0 at both ends and peaks at 0.2·h mid-window, e.g. 384 for h = 1920.
                    float angle = 6.283184f * (vertices[VertexFull.getY(cellId)] / windowSize[1]);

                    vertices[VertexFull.getZ(cellId)] = (float) (0.2f * Math.sin(angle * 0.5f)) * windowSize[1];
                    vertices[VertexFull.getNX(cellId)] = 0;
                    // The normal starts as (0, 0.1·cos(angle/2), -1) and is then negated and
                    // normalised, giving (0, -0.1, 1)/1.005 at y = 0 and (0, 0, 1) mid-window.
                    vertices[VertexFull.getNY(cellId)] = (float) (0.1f * Math.cos(angle * 0.5f));
                    vertices[VertexFull.getNZ(cellId)] = -1;

                    vertices[VertexFull.getNY(cellId)] *= -1;
                    vertices[VertexFull.getNZ(cellId)] *= -1;

                    float nl = (float) Math.sqrt(vertices[VertexFull.getNY(cellId)] * vertices[VertexFull.getNY(cellId)] + vertices[VertexFull.getNZ(cellId)] * vertices[VertexFull.getNZ(cellId)]);
                    vertices[VertexFull.getNY(cellId)] /= nl;
                    vertices[VertexFull.getNZ(cellId)] /= nl;

                    // Arc length from this row's angle to the end of the wave. V = 1 -
                    // remaining/full·texH gives 1 - texH at y = 0 and 1 at y = h, the same end
                    // values as the flat quad, while the rows between are spaced by surface
                    // length.
                    float actualWaveLength = sineWaveLengthFrom(angle, 6.283184f, 0.5f, 0.2f);
                    vertices[VertexFull.getV(cellId)] = 1 - actualWaveLength / wavelengthFull * texH;

                }
            }
        }


        // Each of the verticalEl rows uses 2·(horizontalEl + 1) indices, and each of the
        // verticalEl - 1 joins between rows adds 4. Example with 2 by 2 cells: 12 + 4 = 16
        // indices.
        int eboSize = verticesCount * 2 - (horizontalEl + 1) * 2 + (verticalEl - 1) * 4;
        indicesCount = eboSize;
        eboBuffer = new short[eboSize];

        int eboIndex = 0;

        //triangle strip per row, joined to the next row by degenerate triangles
        for (int y = 0; y < verticalEl; y++) {
            // Rows run right to left, pairing each vertex with the one below it. With 2 by 2 cells
            // the sequence is 2,5,1,4,0,3, 3,3,5,5, 5,8,4,7,3,6; the repeated 3 and 5 make
            // zero-area triangles that jump from the end of one row to the right edge of the next.
            for (int x = horizontalEl; x >=0; x--) {
                int cellId = y * (horizontalEl + 1) + x;
                eboBuffer[eboIndex] = (short) cellId;
                eboBuffer[eboIndex + 1] = (short) (cellId + (horizontalEl + 1));

                if (x == 0) {

                    // On the last row these extra writes would fall past the array, and the length
                    // checks skip them.
                    if (eboBuffer.length>eboIndex+2)eboBuffer[eboIndex + 2] = (short) (cellId + (horizontalEl + 1));
                    if (eboBuffer.length>eboIndex+3)eboBuffer[eboIndex + 3] = (short) (cellId + (horizontalEl + 1));

                    if (y<verticalEl-1){
                        // cellId + (horizontalEl + 1) + horizontalEl is the rightmost vertex of
                        // the next row, where that row's strip begins.
                        if (eboBuffer.length>eboIndex+4)eboBuffer[eboIndex + 4] = (short) (cellId + (horizontalEl + 1) + horizontalEl);
                        if (eboBuffer.length>eboIndex+5)eboBuffer[eboIndex + 5] = (short) (cellId + (horizontalEl + 1) + horizontalEl);

                        eboIndex+=4;
                    }else{
                        eboIndex+=2;
                    }



                }

                eboIndex += 2;
            }
        }

        bendedBuffersCreated = true;

    }






    /**
     * Calculates the arc length of the sine wave depth * sin(frequency * x) between angle1 and angle2,
     * expressed in terms of elliptic integrals of the second kind.
     *
     * @param angle1 the starting angle in radians
     * @param angle2 the ending angle in radians
     * @return the arc length from angle1 to angle2
     */
    private float sineWaveLengthFrom(float angle1, float angle2, float frequency, float depth) {
        // The integrand sqrt(1 + f²d²cos²(f·x)) is rewritten as sqrt(1 + k2)·sqrt(1 - k·sin²),
        // with parameter k = k2/(1 + k2), which stays below 1. For f = 0.5 and d = 0.2, k2 = 0.01
        // and k ≈ 0.0099, so the wave is barely longer than its run.
        double k2 = (double) (frequency * frequency) * (depth * depth);
        double k = k2 / (1 + k2);
        double[] fe1 = ellipticIntegralSecondKind(frequency * angle1, k, 0, 0);
        double[] fe2 = ellipticIntegralSecondKind(frequency * angle2, k, fe1[0], fe1[1]);
        // Length = sqrt(1 + k2)/f × (E(f·angle2) - E(f·angle1)); the 1/f undoes the substitution t
        // = f·x.
        return (float) (Math.sqrt(1 + k2) * fe2[1] / frequency - Math.sqrt(1 + k2) * fe1[1] / frequency);
    }

    /**
     * <b>Elliptic Integral of second kind</b>, reduced to the range of the Landen transformation
     * by whole multiples of &pi;.
     *
     * @param phi
     * @param k
     * @return {complete part, Fe}
     */
    static double[] ellipticIntegralSecondKind(double phi, double k,
                                                       double phic, double ek) {
        double[] rf;

        // j counts whole multiples of π, rounded to the nearest. Example: phi = π gives j = 1 and
        // a reduced phi of 0.
        int j = (int) ((phi + Math.PI / 2.0) / Math.PI);
        phi = phi - j * Math.PI;    //puts phi in range [-PI/2,PI/2)
        rf = landenTransform(Math.abs(phi), k, 0, 0, ek, phic);

        int j2 = j + j;
        double fe;
        // Uses E(φ + jπ) = E(φ) + 2j·E(complete) and the oddness of E in φ, because
        // landenTransform only receives |phi|. For phi = π this gives 0 + 2·E, twice the complete
        // integral.
        if (phi >= 0)
            fe = rf[0] + j2 * rf[1];
        else
            fe = j2 * rf[1] - rf[0];
        return new double[]{rf[1], fe};
    }

    /**
     * <b>Landen's Transformation of the Incomplete Elliptic integral</b>
     * computes descending Landen Transformations (similar to the AGM algorithm).
     * Only phi and k are used by the iteration.
     * <p/>
     * Use:
     * RF[0] <-- incomplete value, RF[1] <-- complete value
     */
    static double[] landenTransform(double phi, double k, double phip, double k2, double ek, double phic) {
        // The loop stops once a and b agree to within double machine epsilon relative to a. The
        // gap shrinks quadratically, so only a few passes are needed.
        final double EPS = 2.220446049250313e-16; // requested in accuracy

        double scale = 1.0;
        // The mean iteration starts from a = 1 and b = sqrt(1 - k), so k must lie in [0, 1]; sum
        // collects the terms of the complete value.
        double b = Math.sqrt(1.0 - k);
        double sine = 0.0;
        double sum = (2.0 - k) * 2.0;
        double a = 1.0;

        while (true) {
            double tan = Math.tan(scale * phi);
            double c = a - b;
            sum -= scale * c * c;
            scale += scale;
            // Each pass doubles scale, corrects the angle and adds to the sine terms of the
            // incomplete value. Example: k = 0 makes b = 1 and c = 0 at once, and the result is
            // {phi, π/2}, the exact E(φ, 0) and complete E(0).
            phi -= Math.tan(c * tan / (a + b * tan * tan)) / scale;
            sine += Math.sin(scale * phi) * c;
            double aNext = (b + a) * 0.5;
            b = Math.sqrt(b * a);
            if (Math.abs(c) <= a * EPS) {
                return new double[]{sine * 0.5 + 0.25 * sum * phi / b, Math.PI / 4.0 / aNext * sum / 2.0};
            }
            a = aNext;
        }
    }

    /**
     * Returns the scale set in the constructor: 140 by default, 120 for BrushedMetalFoilMaterial.
     */
    public float getTextureScale(){
        return textureScale;
    }
}
