/*
 * Renders a foil as a plain colour with no 2D textures, used directly and as the fallback for
 * other foil materials. One constructor takes an explicit RGBA colour, needs no texture cache and
 * marks the material non-glossy. The other builds from a ColourCard like the textured materials
 * do. Binding sets the colour, a glossy flag and any environment or specular cube maps on units 3
 * and 4. Unbinding clears those two units again.
 */
package com.meldenex.common.gl.materials;

import android.opengl.GLES20;

import com.meldenex.common.R;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;

import static android.opengl.GLES20.*;

public class MateColorFoilMaterial extends BaseFoilMaterial {
    public MateColorFoilMaterial(ShaderCache shaderCache, float diffuseRed, float diffuseGreen, float diffuseBlue, float diffuseAlpha) {
        // Passing null as the texture cache works here because this material never looks up
        // textures; the window size is fixed at 256 by 256.
        super(null, shaderCache, 256f, 256f);
        createMaterial(diffuseRed, diffuseGreen, diffuseBlue, diffuseAlpha);
    }

    public MateColorFoilMaterial(TextureCache textureCache, ShaderCache shaderCache, ColourCard card,
                                 float windowWidth, float windowHeight) {
        super(textureCache, shaderCache, card, windowWidth, windowHeight);

        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_mate4_color_fragment);

        // Same out-of-range rule as the textured materials but with 0.02; a material that owns
        // this one as its fallback may overwrite the value afterwards.
        if(card.metalizedStrength < 0f || card.metalizedStrength >= 1.0f) {
            environmentStrength = 0.02f;
        }
    }

    private void createMaterial(float colRed, float colGreen, float colBlue, float colAlpha) {
        // Only this colour-only path forces non-glossy; the card constructor keeps whatever
        // isGlossy the base class set.
        isGlossy = false;
        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_mate4_color_fragment);

        diffuseColor[0] = colRed;
        diffuseColor[1] = colGreen;
        diffuseColor[2] = colBlue;
        diffuseColor[3] = colAlpha;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentLightTex, TextureInfo specularMapTex, float bendedEffectStrength) {
        if(!glIsProgram(glslProgram)) {
            return;
        }

        // This shader reads the colour as MATERIAL_COLOR_DIFFUSE, whereas the textured materials
        // set a uniform named diffuseColor.
        glUniform4fv(glGetUniformLocation(glslProgram, "MATERIAL_COLOR_DIFFUSE"), 1, diffuseColor, 0);

        GLUtils.checkGlErrorWithComment("bind diffuse color");

        glUniform1f(glGetUniformLocation(glslProgram, "isGlossy"), this.isGlossy ? 1.0f : 0.0f);

        GLUtils.checkGlErrorWithComment("bind glossy check");

        // A null cube map leaves units 3 and 4 and their samplers unchanged, unlike
        // IridescentFoilMaterial, which binds texture 0 in that case.
        if(environmentLightTex != null) {
            glActiveTexture(GLES20.GL_TEXTURE3);
            glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, environmentLightTex.name.get(0));
            GLUtils.checkGlErrorWithComment("bind environment cube map");

            glUniform1i(glGetUniformLocation(glslProgram, "tex_environment"), 3);
            GLUtils.checkGlErrorWithComment("set environment map");
        }

        if(specularMapTex != null) {
            glActiveTexture(GLES20.GL_TEXTURE4);
            glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, specularMapTex.name.get(0));
            GLUtils.checkGlErrorWithComment("bind specular cube map");

            glUniform1i(glGetUniformLocation(glslProgram, "tex_specular_cube"), 4);
            GLUtils.checkGlErrorWithComment("set specular map");
        }
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {
        // Clears both cube-map units so the environment and specular maps bound above do not
        // remain attached for the next draw.
        glActiveTexture(GLES20.GL_TEXTURE3);
        glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);

        glActiveTexture(GLES20.GL_TEXTURE4);
        glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }

    @Override
    public boolean isReady() {
        // There are no textures to wait for, so the material is usable immediately after
        // construction.
        return true;
    }
}
