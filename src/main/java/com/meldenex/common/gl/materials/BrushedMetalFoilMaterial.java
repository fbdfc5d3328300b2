/*
 * Brushed metal foil. Its three image textures (diffuse, normal map and glossy) are located from
 * the colour card's selector and id, and drawn with the shared foil vertex shader and a brushed
 * metal fragment shader. isReady and bindMaterialSpecificShaderUniforms both look the three
 * textures up in the cache, and binding does nothing until all three report ready. The constructor
 * also builds a matte colour material as fallbackMaterial, with the same environment strength.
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

public class BrushedMetalFoilMaterial extends BaseFoilMaterial {

    public BrushedMetalFoilMaterial(Context context,TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float width, float height) {
        // colour must not be null here, because its ids are dereferenced below, although the base
        // constructor accepts null.
        super(textureCache, shaderCache, colour, width, height);
        FileManager fileManager = new FileManager(context);
        Uri uri;

        uri = Uri.fromFile(fileManager.getFoilFile(colour.selectorId,colour.id, "diffuse"));
        // These keys are looked up again by name in isReady and when binding, so the spellings
        // must match.
        this.texturesPaths.put("diffuse", uri);

        uri = Uri.fromFile(fileManager.getFoilFile(colour.selectorId, colour.id, "normal_map"));
        this.texturesPaths.put("normal_map", uri);

        uri = Uri.fromFile(fileManager.getFoilFile(colour.selectorId, colour.id, "glossy"));
        this.texturesPaths.put("glossy", uri);

        this.glslProgram = this.shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_brushed_metal_fragment);

        // Complements the base rule: an in-range metalizedStrength was already copied, and
        // anything else gets 0.07.
        if (colour.metalizedStrength < 0 || colour.metalizedStrength >= 1)
            this.environmentStrength = 0.07f;

        this.textureScale = 120;

        // Built after environmentStrength is settled, so the fallback's copy matches it.
        this.fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colour, width, height);
        this.fallbackMaterial.environmentStrength = this.environmentStrength;
    }

    @Override
    public boolean isReady() {

        GLTexture texture;
        texture = this.textureCache.getTexture(this.texturesPaths.get("diffuse"), true);
        boolean diffuseReady = texture.ready;
        texture = this.textureCache.getTexture(this.texturesPaths.get("normal_map"), true);
        boolean normalMapReady = texture.ready;
        texture = this.textureCache.getTexture(this.texturesPaths.get("glossy"), true);
        boolean glossyReady = texture.ready;

        return diffuseReady && normalMapReady && glossyReady;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo cubeTextureInfo, TextureInfo cubeSpecularTextureInfo, float bendedEffectStrength) {
        // Returns early when the handle is not a valid program, and again when any texture is not
        // ready, leaving earlier texture bindings in place.
        if (!GLES20.glIsProgram(this.glslProgram)) return;

        GLTexture diffuse = this.textureCache.getTexture(this.texturesPaths.get("diffuse"), true);
        GLTexture normalMap = this.textureCache.getTexture(this.texturesPaths.get("normal_map"), true);
        GLTexture glossy = this.textureCache.getTexture(this.texturesPaths.get("glossy"), true);

        if (!(diffuse.ready && normalMap.ready && glossy.ready)) return;

        //bind texture maps
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Units 0, 1 and 2 hold diffuse, normal map and glossy, and the samplers tex_diffuse,
        // tex_normal and tex_specular are pointed at those units below.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse.tex.name.get(0));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, normalMap.tex.name.get(0));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glossy.tex.name.get(0));
        GLUtils.checkGlErrorWithComment("bind texture");

        GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_diffuse"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_normal"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_specular"), 2);
        GLUtils.checkGlErrorWithComment("binding texture uniforms");

        // Unit 3 is made active first so the cube map binds there; a null cube info binds 0,
        // leaving no environment map on that unit. Unit 4 takes the specular cube map the same
        // way.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_environment"), 3);
        if (cubeTextureInfo != null)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, cubeTextureInfo.name.get(0));
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
        GLUtils.checkGlErrorWithComment("binding environment uniforms");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_specular_cube"), 4);
        if (cubeSpecularTextureInfo != null)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, cubeSpecularTextureInfo.name.get(0));
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
        GLUtils.checkGlErrorWithComment("bind specular cube map");

        // glUniform writes to the current program, so bindGlslProgram must have run before these
        // tint and bend-strength uploads.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "diffuseColor"), 1, this.diffuseColor, 0);

        GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffectStrength);
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {

    }

}
