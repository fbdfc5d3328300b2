/*
 * Builds a bump-mapped foil material. The constructor stores Uris for the colour's diffuse,
 * normal-map and, if its file exists, glossy texture files in texturesPaths. It selects the shared
 * vertex shader with the bump fragment shader and prepares a matte colour fallback. isReady and
 * bindMaterialSpecificShaderUniforms look the textures up in textureCache by the same keys, so
 * those keys must match the constructor's. Binding needs only the diffuse and normal maps to be
 * ready; the glossy map and both cube maps are optional.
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
 * Foil material using a diffuse texture, a normal map and an optional glossy texture.
 */
public class BumpFoilMaterial extends BaseFoilMaterial {

    public BumpFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float windowWidth, float windowHeight){
        super(textureCache, shaderCache, colour, windowWidth, windowHeight);

        FileManager fm = new FileManager(context);
        Uri diffuseTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "diffuse"));
        texturesPaths.put("diffuse", diffuseTex);

        Uri bumpTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "normal_map"));
        texturesPaths.put("normal_map", bumpTex);

        // The glossy file is optional and is registered only if it exists on disk at construction,
        // so a file that appears later is not picked up by this instance. Every later method
        // treats a missing "glossy" key as no gloss map.
        File f = fm.getFoilFile(colour.selectorId, colour.id, "glossy");
        if(f.exists()){
            Uri glossy = Uri.fromFile(f);
            texturesPaths.put("glossy", glossy);
        }

        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_bump3_fragment);

        // Outside the range [0, 1) the environment strength is forced to 0.07, e.g.
        // metalizedStrength -1 or 1.0 gives 0.07, while 0.5 keeps the value set by the base
        // constructor.
        if(colour.metalizedStrength < 0 || colour.metalizedStrength >= 1){
            environmentStrength = 0.07f;
        }

        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colour, windowWidth, windowHeight);
        // Copied after the override above so the fallback gets the same strength; moving this
        // before the if would give it the unadjusted value.
        fallbackMaterial.environmentStrength = this.environmentStrength;
    }

    /**
     * True only when the diffuse and normal maps are ready, plus the glossy texture if a glossy
     * Uri was registered; with no glossy entry that check is skipped.
     */
    public boolean isReady(){
        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
        GLTexture bump = textureCache.getTexture(texturesPaths.get("normal_map"), true);

        Uri glossyUri = texturesPaths.get("glossy");

        if(glossyUri != null){
            GLTexture glossy = textureCache.getTexture(glossyUri, true);
            if(!(diffuse.ready && bump.ready && glossy.ready)){
                return false;
            }
        }else{
            if(!(diffuse.ready && bump.ready)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTexture, TextureInfo specularCubeMap, float bendedEffect){
        // glUniform calls write to the program currently in use, so the caller must already have
        // made glslProgram current; a name GL does not recognise as a program makes the method
        // bind nothing.
        if(!GLES20.glIsProgram(glslProgram)){ return; }

                Uri diffuseUri = texturesPaths.get("diffuse");
                GLTexture diffuse = textureCache.getTexture(diffuseUri, false);

                Uri bumpUri = texturesPaths.get("normal_map");
                GLTexture bump = textureCache.getTexture(bumpUri, true);

                Uri glossyUri = texturesPaths.get("glossy");
                GLTexture glossy = null;

                if(glossyUri != null){
                    glossy = textureCache.getTexture(glossyUri, true);
                }

                // While either required texture is still loading, no unit or uniform is touched on
                // this call, so the state from earlier calls stays bound.
                if(diffuse.ready && bump.ready){
                    // bind the textures
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse.tex.name.get(0));
                    GLUtils.checkGlErrorWithComment("bind textures");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bump.tex.name.get(0));
                    GLUtils.checkGlErrorWithComment("bind textures");

                    if(glossy != null){
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glossy.tex.name.get(0));
                        GLUtils.checkGlErrorWithComment("bind textures");
                    }

                    // Units 0 to 2 hold the 2D maps, so the cube maps go on units 3 and 4; binding
                    // name 0 for a null cube map clears the unit instead of leaving an earlier
                    // texture attached.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_environment"), 3);
                    if(environmentTexture != null){
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, environmentTexture.name.get(0));
                    }else{
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
                    }
                    GLUtils.checkGlErrorWithComment("bind environment cube map");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_specular_cube"), 4);
                    if(specularCubeMap != null){
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, specularCubeMap.name.get(0));
                    }else{
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
                    }
                    GLUtils.checkGlErrorWithComment("bind specular cube map");

                    // hasGlossMap is 1 only when a glossy entry exists, its texture object is
                    // non-null and GL recognises the name as a texture; otherwise the shader
                    // receives 0.
                    float hasGlossyTexture = 0;
                    if(glossy != null && glossy.tex != null && GLES20.glIsTexture(glossy.tex.name.get(0))){
                        hasGlossyTexture = 1;
                    }
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "hasGlossMap"), hasGlossyTexture);
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffect);
                    GLUtils.checkGlErrorWithComment("bind has gloss map uniform");


                    int diffuseTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_diffuse");
                    GLES20.glUniform1i(diffuseTexLoc, 0);

                    int bumpTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_normal");
                    GLES20.glUniform1i(bumpTexLoc, 1);

                    // The sampler is pointed at unit 2 even with no glossy texture;
                    // glGetUniformLocation returns -1 for a uniform the program lacks, and
                    // glUniform with location -1 is ignored.
                    int glossyTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_specular");
                    GLES20.glUniform1i(glossyTexLoc, 2);

                    GLUtils.checkGlErrorWithComment("binding texture uniforms");
                    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
                    GLUtils.checkGlErrorWithComment("diffuseColor");
                }
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms(){

    }
}
