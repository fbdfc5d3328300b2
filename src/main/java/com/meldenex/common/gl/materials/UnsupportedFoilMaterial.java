/*
 * Renders a foil type with no dedicated look, using the plain-colour shader with no environment
 * contribution. Its program is compiled directly through GLUtils with the stored context rather
 * than taken from the shader cache. Binding and unbinding do nothing, and isReady is always true.
 * loadTexture loads an image synchronously and sets nearest-neighbour filtering on it.
 */
package com.meldenex.common.gl.materials;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.R;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.BitmapLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

import static android.opengl.GLES20.*;

public class UnsupportedFoilMaterial extends BaseFoilMaterial {
    private static final Logger LOG = Logger.getLogger(UnsupportedFoilMaterial.class.getName());
    private final Context context;

    public UnsupportedFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard card,
                                   float windowWidth, float windowHeight) {
        super(textureCache, shaderCache, card, windowWidth, windowHeight);
        this.context = context;
        // Built directly from the context instead of through the ShaderCache.
        glslProgram = GLUtils.createProgramFromShadersFile(context, R.raw.foil_shared_vertex, R.raw.foil_mate4_color_fragment);
        // Zero environment strength removes environment reflection for this material.
        environmentStrength = 0f;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTex, TextureInfo specularMapTex, float bendedEffectStrength) {

    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {

    }

    @Override
    public void loadTexture(Uri texturePath, String textureUniformName) {
        // Null paths and null or empty uniform names are ignored without loading anything.
        if(texturePath == null || textureUniformName == null || textureUniformName.length() == 0) {
            return;
        }

        try {
            // Loading uses the context kept by the constructor and happens immediately on the
            // calling thread, not through the texture cache.
            TextureInfo tex = GLUtils.loadTexture(context, texturePath, false);
            // Filter parameters are set only on a valid texture object; glBindTexture attaches it
            // to whichever texture unit is currently active.
            if(glIsTexture(tex.name.get(0))) {
                glBindTexture(GL_TEXTURE_2D, tex.name.get(0));
                glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_NEAREST);
                glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_NEAREST);
            }
        } catch (BitmapLoader.BitmapLoadException e) {
            // A failed load is logged and swallowed, so callers get no exception and no texture.
            LOG.log(Level.SEVERE, "Can't load texture: " + texturePath, e);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
