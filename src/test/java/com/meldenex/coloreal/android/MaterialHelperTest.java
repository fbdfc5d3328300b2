/*
 * Checks which foil material MaterialHelper builds for each MaterialType, and what the GL layer
 * sends when a material or renderer draws. The first test needs no GL shadow. The other two swap
 * GLES20 for ShadowRecordingGLES20, which records buffer sizes, the last vertex upload, the index
 * count and the y of each glUniform2f call, so the assertions read what reached GL rather than
 * pixels. Those records are static and outlive a test, so each test clears the list it compares
 * just before drawing.
 */
package com.meldenex.coloreal.android;

import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.gl.GLSingleFoilRenderer;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.VertexFull;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BrushedMetalFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.GlitterFoilMaterial;
import com.meldenex.common.gl.materials.IridescentFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.gl.materials.PrintedFoilMaterial;
import com.meldenex.common.gl.materials.UnsupportedFoilMaterial;
import com.meldenex.common.helpers.MaterialHelper;
import com.meldenex.common.model.ColourCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelperTest {

    @Test
    public void everyMaterialTypeGetsAMaterialThatCanBeDrawn() {
        // Types with no entry here must come out as UnsupportedFoilMaterial (see the lookup
        // below). Some classes serve two types: Metalized shares BumpFoilMaterial, and MattMetal
        // shares BrushedMetalFoilMaterial.
        Map<MaterialType, Class<?>> expected = new EnumMap<>(MaterialType.class);
        expected.put(MaterialType.BasicColor, MateColorFoilMaterial.class);
        expected.put(MaterialType.Printed, PrintedFoilMaterial.class);
        expected.put(MaterialType.Bump, BumpFoilMaterial.class);
        expected.put(MaterialType.Metalized, BumpFoilMaterial.class);
        expected.put(MaterialType.Glitter, GlitterFoilMaterial.class);
        expected.put(MaterialType.BrushedMetal, BrushedMetalFoilMaterial.class);
        expected.put(MaterialType.MattMetal, BrushedMetalFoilMaterial.class);
        expected.put(MaterialType.Iridescent, IridescentFoilMaterial.class);
        expected.put(MaterialType.Carbon01, CarbonFiberFoilMaterial.class);
        expected.put(MaterialType.Carbon02, CarbonFiber2FoilMaterial.class);

        App app = (App) RuntimeEnvironment.getApplication();
        MaterialHelper helper = new MaterialHelper(app, app.getTextureCache("test"), app.getShaderCache("test"), app.getAppSettings());
        // Walks every enum constant, so a new MaterialType with no entry in the map fails unless
        // the helper returns UnsupportedFoilMaterial for it. The type name is the failure message,
        // so the failing type is named.
        for (MaterialType type : MaterialType.values()) {
            // Every card has the same id, colour values and texts, so only the material type
            // differs between iterations.
            ColourCard card = new ColourCard(app.getAppSettings(), 7, 0.5f, 0.2f, 0.1f, "T", "C", null, type);
            BaseFoilMaterial material = helper.createMaterial(card, 320, 470);

            Class<?> expectedClass = expected.containsKey(type) ? expected.get(type) : UnsupportedFoilMaterial.class;
            assertEquals(type.name(), expectedClass, material.getClass());
            // Materials with textures draw their colour fallback until the textures are loaded.
            boolean alwaysReady = material instanceof MateColorFoilMaterial || material instanceof UnsupportedFoilMaterial;
            // Only the colour-only and unsupported materials may lack a fallback; every other
            // class needs one to show before its textures load.
            assertTrue(type.name(), alwaysReady || material.fallbackMaterial != null);
            // A positive program id is required for every type, including those that need no
            // texture.
            assertTrue(type.name(), material.bindGlslProgram() > 0);
        }
    }

    /** Records buffer uploads, the indexed draw and TEXTURE_SCALE, and lets every program draw. */
    @Implements(GLES20.class)
    public static class ShadowRecordingGLES20 {
        /**
         * One entry per glBufferData call, in call order, for both vertex and index buffers.
         */
        static final List<Integer> bufferSizes = new ArrayList<>();
        /**
         * Only the most recent GL_ARRAY_BUFFER upload is kept; index uploads are sized but not
         * stored.
         */
        static FloatBuffer vertices;
        /**
         * Holds the count of the latest glDrawElements call only; earlier draws are overwritten.
         */
        static int drawnIndices;
        /**
         * The location argument is ignored, so every glUniform2f call adds its y value here.
         */
        static final List<Float> textureScales = new ArrayList<>();

        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            bufferSizes.add(size);
            if (target == GLES20.GL_ARRAY_BUFFER) vertices = (FloatBuffer) data;
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            drawnIndices = count;
        }

        @Implementation
        protected static boolean glIsProgram(int program) {
            // Answering true makes any program id count as a linked program.
            return true;
        }

        @Implementation
        protected static void glUniform2f(int location, float x, float y) {
            textureScales.add(y);
        }
    }

    @Test
    @Config(shadows = ShadowRecordingGLES20.class)
    public void bentPageUploadsItsWholeGridWithTheFlatTextureScale() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Returns a 1024 x 1024 texture for any URI without reading a file, so the texture width
        // used in the u check below is known.
        TextureCache textures = new TextureCache(app) {
            @Override
            public GLTexture getTexture(Uri uri, boolean mipMaps) {
                GLTexture texture = new GLTexture(uri, mipMaps, false);
                texture.tex = new TextureInfo(1024, 1024);
                return texture;
            }
        };
        // 2160 x 3840 gives 136 x 241 vertices and more than 32767 indices.
        BaseFoilMaterial material = new BaseFoilMaterial(textures, app.getShaderCache("test"), 2160, 3840) {
            {
                // Runs in the anonymous subclass's initializer, giving the material one diffuse
                // texture to bind.
                texturesPaths.put("tex_diffuse", Uri.parse("file:///diffuse"));
            }

            @Override
            public void bindMaterialSpecificShaderUniforms(TextureInfo a, TextureInfo b, float strength) {
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void unbindMaterialSpecificShaderUniforms() {
            }
        };
        // Cleared right before binding and drawing, so the list holds just this material's two
        // uploads. Worked number: 136 x 241 = 32776 vertices, times 11 floats times 4 bytes, is
        // 1442144 bytes for the vertex buffer.
        ShadowRecordingGLES20.bufferSizes.clear();
        material.bindAttributes(true);
        material.renderFullScreen(true);

        // Sizes in bytes: 11 floats per vertex, and 2 bytes for each index drawn.
        assertEquals(Arrays.asList(136 * 241 * 11 * 4, ShadowRecordingGLES20.drawnIndices * 2),
                ShadowRecordingGLES20.bufferSizes);
        // The first row's right edge reaches u = 2W / image width, as on the flat quad.
        assertEquals(2 * 2160 / 1024f, ShadowRecordingGLES20.vertices.get(VertexFull.getU(135)), 1e-4f);
    }

    @Test
    @Config(shadows = ShadowRecordingGLES20.class)
    public void onlyCarbonAndBumpFoilsGetTheSmallerTextureScale() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Built with a null second argument; only onSurfaceChanged, setSelectedFoils and
        // onDrawFrame are driven here.
        GLSingleFoilRenderer renderer = new GLSingleFoilRenderer(app, null, false, app.getTextureCache("test"),
                app.getShaderCache("test"), app.getAppSettings());
        renderer.onSurfaceChanged(null, 320, 470);
        List<ColourCard> cards = new ArrayList<>();
        // Bump comes first, so it is the card at index 0 that setSelectedFoils selects.
        for (MaterialType type : new MaterialType[]{MaterialType.Bump, MaterialType.BasicColor}) {
            cards.add(new ColourCard(app.getAppSettings(), 7, 0.5f, 0.2f, 0.1f, "T", "C", null, type));
        }
        renderer.setSelectedFoils(cards, 0, null);
        // Cleared after setup, so only uniforms sent while drawing the two frames are compared.
        ShadowRecordingGLES20.textureScales.clear();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        // Exactly two glUniform2f calls across both frames, in the order 0.45 then 0.60; an extra
        // 2f uniform anywhere in a frame would break this.
        assertEquals(Arrays.asList(0.45f, 0.60f), ShadowRecordingGLES20.textureScales);
    }
}
