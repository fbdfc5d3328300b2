/*
 * A foil material that reuses the base class for colour, lighting and quad or bent-grid geometry,
 * and adds only its own shader program, built from the anisotropic vertex and fragment resources.
 */
package com.meldenex.common.gl.materials;

import android.content.Context;

import com.meldenex.common.R;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;

public class AnisotropicFoilMaterial extends BaseFoilMaterial {


    public AnisotropicFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float width, float height) {
        super(textureCache, shaderCache, colour, width, height);
        // The cached program handle replaces the base default of 0, and bindGlslProgram and
        // bindAttributes both make it current.
        this.glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_anisotropic_vertex, R.raw.foil_anisotropic_fragment);
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo cubeTextureInfo, TextureInfo cubeSpecularTextureInfo, float bendedEffectStrength) {

    }


    @Override
    public void unbindMaterialSpecificShaderUniforms() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

}
