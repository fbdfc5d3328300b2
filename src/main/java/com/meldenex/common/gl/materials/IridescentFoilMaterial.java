/*
 * Builds an iridescent foil material whose texture set and fragment shader depend on which foil
 * files exist on disk. The constructor picks one of two modes. If an "iridescent" file exists, it
 * uses that single texture. Otherwise it uses two diffuse textures. Independently, it adds a
 * glitter texture if that file exists. The choice is recorded in the advancedIridescent and
 * hasGlitter flags, which isReady and bindMaterialSpecificShaderUniforms read to decide which
 * texturesPaths keys to look up. Binding uses texture units 0–2 for the foil textures, unit 3 for
 * the environment cube map and unit 4 for the specular cube map.
 */
package com.meldenex.common.gl.materials;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.R;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.FileManager;

import java.io.File;

import static android.opengl.GLES20.*;

public class IridescentFoilMaterial extends BaseFoilMaterial {
    /**
     * True when no "iridescent" file was found, so "diffuse" and "diffuse_2" are the keys in
     * texturesPaths instead of "iridescent"; it also selects the advanced fragment shader.
     */
    private boolean advancedIridescent = false;
    private boolean hasGlitter = false;

    /**
     * Allocated only when a glitter file exists, with alpha fixed at 1.0; it stays null otherwise,
     * which is why the no-glitter branch of binding sends zeros through glUniform4f instead of
     * this array.
     */
    float[] glitterColour;

    public IridescentFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard card,
                                  float windowWidth, float windowHeight) {
        super(textureCache, shaderCache, card, windowWidth, windowHeight);

        FileManager fileManager = new FileManager(context);
        File iridFile = fileManager.getFoilFile(card.selectorId, card.id, "iridescent");
        // The presence of this one file decides the mode; only the paths for the chosen mode are
        // registered, so later lookups must follow the same flag.
        if(iridFile.exists()) {
            Uri iridUri = Uri.fromFile(iridFile);
            texturesPaths.put("iridescent", iridUri);
        }
        else {
            // The diffuse paths are registered without an existence check; whether they load is
            // reported later through the texture's ready flag.
            Uri diffUri = Uri.fromFile(fileManager.getFoilFile(card.selectorId, card.id, "diffuse"));
            texturesPaths.put("diffuse", diffUri);
            Uri diff2Uri = Uri.fromFile(fileManager.getFoilFile(card.selectorId, card.id, "diffuse_2"));
            texturesPaths.put("diffuse_2", diff2Uri);
            advancedIridescent = true;
        }

        File glitterFile = fileManager.getFoilFile(card.selectorId, card.id, "glitter");
        if(glitterFile.exists()) {
            hasGlitter = true;
            Uri glitterUri = Uri.fromFile(glitterFile);
            texturesPaths.put("glitter", glitterUri);
        }

        // The fragment shader must match the registered textures: the advanced shader samples
        // tex_diffuse and tex_diffuse_2, the other samples tex_iridescent.
        if(advancedIridescent) {
            glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_iridescent_advanced_fragment);
        }
        else {
            glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_iridescent_fragment);
        }

        if(hasGlitter) {
            glitterColour = new float[4];
            glitterColour[0] = card.glitterColourRed;
            glitterColour[1] = card.glitterColourGreen;
            glitterColour[2] = card.glitterColourBlue;
            glitterColour[3] = 1.0f;
        }

        // A metalizedStrength outside [0, 1) replaces the inherited environment strength with
        // 0.05; for example, 1.0 or -0.5 gives 0.05, while 0.5 keeps the value set by the base
        // constructor.
        if(card.metalizedStrength < 0f || card.metalizedStrength >= 1.0f) {
            environmentStrength = 0.05f;
        }

        // Fallback material is a MateColorFoilMaterial sharing this material's environment strength
        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, card, windowWidth, windowHeight);
        // MateColorFoilMaterial's own constructor sets 0.02 for the same out-of-range card values,
        // so this assignment overwrites that with the value computed above; it must run after the
        // adjustment at the previous step.
        fallbackMaterial.environmentStrength = environmentStrength;
    }

    @Override
    public boolean isReady() {
        GLTexture diffuse = null;
        GLTexture diffuse2 = null;
        GLTexture iridescent = null;
        GLTexture glitter = null;

        // Only the keys registered for the current mode are looked up; the other mode's keys are
        // absent from texturesPaths.
        if(advancedIridescent) {
            diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
            diffuse2 = textureCache.getTexture(texturesPaths.get("diffuse_2"), true);
        }
        else {
            iridescent = textureCache.getTexture(texturesPaths.get("iridescent"), true);
        }

        if(hasGlitter) {
            glitter = textureCache.getTexture(texturesPaths.get("glitter"), true);
        }

        if(advancedIridescent && (!diffuse.ready || !diffuse2.ready)) {
            return false;
        }
        else if(!advancedIridescent && !iridescent.ready) {
            return false;
        }

        // Checked last, after the mode-specific textures; with no glitter the material is ready as
        // soon as those are.
        return !hasGlitter || glitter.ready;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTex, TextureInfo specularMapTex, float bendedEffectStrength) {
        // Skips all binding when the cached program is not a valid GL program object.
        if(!glIsProgram(glslProgram)) {
            return;
        }

        GLTexture diffuse = null;
        GLTexture diffuse2 = null;
        GLTexture iridescent = null;
        GLTexture glitter = null;

        if(advancedIridescent) {
            diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
            diffuse2 = textureCache.getTexture(texturesPaths.get("diffuse_2"), true);
        }
        else {
            iridescent = textureCache.getTexture(texturesPaths.get("iridescent"), true);
        }

        if(hasGlitter) {
            glitter = textureCache.getTexture(texturesPaths.get("glitter"), true);
        }

        // If any required texture is still loading, the method returns before binding anything, so
        // no uniform or unit of this material is updated this frame.
        if(advancedIridescent && (!diffuse.ready || !diffuse2.ready)) {
            return;
        }
        else if(!advancedIridescent && !iridescent.ready) {
            return;
        }
        else if(hasGlitter && !glitter.ready) {
            return;
        }

        if(advancedIridescent) {
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, diffuse.tex.name.get(0));
            glUniform1i(glGetUniformLocation(glslProgram, "tex_diffuse"), 0);

            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, diffuse2.tex.name.get(0));
            glUniform1i(glGetUniformLocation(glslProgram, "tex_diffuse_2"), 1);
        }
        else {
            // In single-texture mode unit 0 is cleared so it holds no texture left over from an
            // earlier material, and the iridescent texture goes on unit 1.
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, 0);

            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, iridescent.tex.name.get(0));
            glUniform1i(glGetUniformLocation(glslProgram, "tex_iridescent"), 1);
        }

        // Unit 2 is reserved for glitter in both modes and is made active before either branch
        // binds to it.
        int glitterTextureUnit = 2;
        glActiveTexture(GLES20.GL_TEXTURE0 + glitterTextureUnit);
        if(hasGlitter) {
            glBindTexture(GL_TEXTURE_2D, glitter.tex.name.get(0));
            glUniform1i(glGetUniformLocation(glslProgram, "tex_glitter"), glitterTextureUnit);
            glUniform1f(glGetUniformLocation(glslProgram, "HAS_GLITTER"), 1.0f);
            glUniform4fv(glGetUniformLocation(glslProgram, "GLITTER_COLOUR"), 1, glitterColour, 0);
        }
        else {
            // Without glitter, the sampler still points at unit 2, which holds texture 0, and
            // HAS_GLITTER is 0, so the shader gets a complete, consistent set of glitter uniforms.
            glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            glUniform1f(glGetUniformLocation(glslProgram, "HAS_GLITTER"), 0f);
            glUniform1i(glGetUniformLocation(glslProgram, "tex_glitter"), glitterTextureUnit);
            glUniform4f(glGetUniformLocation(glslProgram, "GLITTER_COLOUR"), 0, 0, 0, 0);
        }

        GLUtils.checkGlErrorWithComment("bind texture");

        glUniform4fv(glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
        glUniform1f(glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffectStrength);

        // Units 3 and 4 carry the cube maps, the same units MateColorFoilMaterial uses for
        // tex_environment and tex_specular_cube.
        glActiveTexture(GL_TEXTURE3);
        glUniform1i(glGetUniformLocation(glslProgram, "tex_environment"), 3);

        // A null environment leaves cube-map texture 0 on unit 3 rather than whatever an earlier
        // draw bound there.
        if(environmentTex != null) {
            glBindTexture(GL_TEXTURE_CUBE_MAP, environmentTex.name.get(0));
        }
        else {
            glBindTexture(GL_TEXTURE_CUBE_MAP, 0);
        }
        GLUtils.checkGlErrorWithComment("binding environment uniforms");

        // Specular reflection
        glActiveTexture(GLES20.GL_TEXTURE4);
        glUniform1i(glGetUniformLocation(glslProgram, "tex_specular_cube"), 4);
        if(specularMapTex != null) {
            glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, specularMapTex.name.get(0));
        }
        else {
            glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
        }
        GLUtils.checkGlErrorWithComment("bind specular cube map");
    }

    /**
     * Nothing is unbound here; the textures set by bindMaterialSpecificShaderUniforms stay on
     * units 0–4 until the next material rebinds them.
     */
    @Override
    public void unbindMaterialSpecificShaderUniforms() {
    }
}
