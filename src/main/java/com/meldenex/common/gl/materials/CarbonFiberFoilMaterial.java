/*
 * Sets up a carbon-fibre foil material driven by a diffuse map, a normal map and an anisotropic
 * direction map. The constructor stores their Uris in texturesPaths and sets up the shared vertex
 * shader, the carbon fibre 2 fragment shader and a matte colour fallback. isReady and
 * bindMaterialSpecificShaderUniforms query textureCache with the same three keys, and binding
 * happens only when all three are ready. The 2D maps occupy units 0, 1 and 3, and the environment
 * and specular cube maps units 5 and 6.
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

/**
 * Carbon fiber foil material using a diffuse texture, a normal map and an anisotropic direction map.
 */
public class CarbonFiberFoilMaterial extends BaseFoilMaterial {

    public CarbonFiberFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float windowWidth, float windowHeight){
        super(textureCache, shaderCache, colour, windowWidth, windowHeight);

        FileManager fm = new FileManager(context);
        Uri diffuseTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "diffuse"));
        texturesPaths.put("diffuse", diffuseTex);

        Uri bumpTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "normal_map"));
        texturesPaths.put("normal_map", bumpTex);

        Uri anisoTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "aniso"));
        texturesPaths.put("aniso", anisoTex);

        File f = fm.getFoilFile(colour.selectorId, colour.id, "glitter");
        if(f.exists()){
            Uri glitter = Uri.fromFile(f);
            texturesPaths.put("glitter", glitter);
        }

        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_carbon_fiber2_fragment);

        // A metalizedStrength below 0 or at 1 and above sets environmentStrength to 0.02, e.g.
        // -0.5 gives 0.02; values in [0, 1) keep the inherited value.
        if(colour.metalizedStrength < 0 || colour.metalizedStrength >= 1){
            environmentStrength = 0.02f;
        }

        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colour, windowWidth, windowHeight);
        // Copied after the override so the fallback also gets 0.02 whenever that override applies.
        fallbackMaterial.environmentStrength = this.environmentStrength;
    }

    /**
     * True only when all three textures used for binding are ready.
     */
    public boolean isReady(){
        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
        GLTexture bump = textureCache.getTexture(texturesPaths.get("normal_map"), true);
        GLTexture anisotropicTexture = textureCache.getTexture(texturesPaths.get("aniso"), true);

        return diffuse.ready && bump.ready && anisotropicTexture.ready;

    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTexture, TextureInfo specularCubeMap, float bendedEffect){
        // glUniform writes to the program currently in use, so the caller must have made
        // glslProgram current; a name GL does not recognise as a program ends the call early.
        if(!GLES20.glIsProgram(glslProgram)){ return; }

                GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
                GLTexture bump = textureCache.getTexture(texturesPaths.get("normal_map"), true);
                GLTexture anisotropicTexture = textureCache.getTexture(texturesPaths.get("aniso"), true);
                // The same three readiness checks as isReady guard every bind, so while any
                // texture is loading this call leaves GL state as it was.
                if(diffuse.ready && bump.ready && anisotropicTexture.ready){
                    // bind the textures
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse.tex.name.get(0));

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bump.tex.name.get(0));

                    // The anisotropic map goes on unit 3 with nothing bound to unit 2 here; the
                    // tex_anisotropic_direction sampler below must use the same number.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, anisotropicTexture.tex.name.get(0));

                    GLUtils.checkGlErrorWithComment("bind texture");


                    int diffuseTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_diffuse");
                    GLES20.glUniform1i(diffuseTexLoc, 0);

                    int bumpTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_normal");
                    GLES20.glUniform1i(bumpTexLoc, 1);

                    int anisoDirTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_anisotropic_direction");
                    GLES20.glUniform1i(anisoDirTexLoc, 3);

                    GLUtils.checkGlErrorWithComment("binding texture uniforms");

                    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffect);

                    // Units 5 and 6 carry the environment and specular cube maps; binding 0 when
                    // either is null stops a cube map from an earlier draw staying attached to
                    // that unit.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_environment"), 5);
                    if(environmentTexture != null){
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, environmentTexture.name.get(0));
                    }else{
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
                    }
                    GLUtils.checkGlErrorWithComment("bind environment cube map");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_specular_cube"), 6);
                    if(specularCubeMap != null){
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, specularCubeMap.name.get(0));
                    }else{
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
                    }
                    GLUtils.checkGlErrorWithComment("bind specular cube map");
                }

    }

    @Override
    public void unbindMaterialSpecificShaderUniforms(){

    }
}
