/*
 * Sets up a carbon-fibre foil material that needs five texture files for the colour: two diffuse
 * maps, a normal map, an anisotropic direction map and a glossy map, all registered
 * unconditionally in texturesPaths. The constructor selects the shared vertex shader with the
 * carbon fibre 3 fragment shader and builds a matte colour fallback. isReady and the bind method
 * perform the same five textureCache lookups, and binding proceeds only when all five are ready.
 * The bind method then puts the 2D maps on units 0 to 4 and the environment and specular cube maps
 * on units 5 and 6.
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

/**
 * Carbon fiber foil material using two diffuse textures, a normal map, an anisotropic direction map and a glossy texture.
 */
public class CarbonFiber2FoilMaterial extends BaseFoilMaterial {

    public CarbonFiber2FoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float windowWidth, float windowHeight){
        super(textureCache, shaderCache, colour, windowWidth, windowHeight);

        FileManager fm = new FileManager(context);
        Uri diffuseTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "diffuse"));
        texturesPaths.put("diffuse", diffuseTex);

        Uri diffuse2Tex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "diffuse_2"));
        texturesPaths.put("diffuse_2", diffuse2Tex);

        Uri bumpTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "normal_map"));
        texturesPaths.put("normal_map", bumpTex);

        Uri anisoTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "aniso"));
        texturesPaths.put("aniso", anisoTex);

        // The glossy file is registered without an existence check, so readiness depends on this
        // texture loading as well.
        Uri glossy = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "glossy"));
        texturesPaths.put("glossy", glossy);

        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_carbon_fiber3_fragment);

        // A metalizedStrength below 0 or at least 1 sets environmentStrength to 0.05, e.g. 1.2
        // gives 0.05; values in [0, 1) keep the value from the base constructor.
        if(colour.metalizedStrength < 0 || colour.metalizedStrength >= 1){
            environmentStrength = 0.05f;
        }

        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colour, windowWidth, windowHeight);
        // Assigned after the adjustment so the fallback uses the final strength.
        fallbackMaterial.environmentStrength = this.environmentStrength;
    }

    /**
     * All five textures must be ready; if any one is not, the result is false.
     */
    public boolean isReady(){
        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
        GLTexture diffuse2 = textureCache.getTexture(texturesPaths.get("diffuse_2"), true);
        GLTexture bump = textureCache.getTexture(texturesPaths.get("normal_map"), true);
        GLTexture glossy = textureCache.getTexture(texturesPaths.get("glossy"), true);
        GLTexture anisotropicTexture = textureCache.getTexture(texturesPaths.get("aniso"), true);

        return diffuse.ready && diffuse2.ready && bump.ready && glossy.ready && anisotropicTexture.ready;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTexture, TextureInfo specularCubeMap, float bendedEffect){
        // glUniform writes to the program currently in use, so glslProgram must already be current
        // when this is called; an invalid program name returns before any binding.
        if(!GLES20.glIsProgram(glslProgram)){ return; }

            GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
            GLTexture diffuse2 = textureCache.getTexture(texturesPaths.get("diffuse_2"), true);
            GLTexture bump = textureCache.getTexture(texturesPaths.get("normal_map"), true);
            GLTexture glossy = textureCache.getTexture(texturesPaths.get("glossy"), true);
            GLTexture anisotropicTexture = textureCache.getTexture(texturesPaths.get("aniso"), true);

            // Requires the same five textures as isReady; if any is not ready, no unit or uniform
            // is changed on this call.
            if(diffuse.ready && bump.ready && anisotropicTexture.ready && diffuse2.ready && glossy.ready){
                // bind the textures
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse.tex.name.get(0));

                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse2.tex.name.get(0));

                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bump.tex.name.get(0));

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, anisotropicTexture.tex.name.get(0));

                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glossy.tex.name.get(0));

                GLUtils.checkGlErrorWithComment("bind texture");


                int diffuseTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_diffuse");
                GLES20.glUniform1i(diffuseTexLoc, 0);

                int diffuse2TexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_diffuse_2");
                GLES20.glUniform1i(diffuse2TexLoc, 4);

                int bumpTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_normal");
                GLES20.glUniform1i(bumpTexLoc, 1);

                int anisoDirTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_anisotropic_direction");
                GLES20.glUniform1i(anisoDirTexLoc, 3);

                int glossyTexLoc = GLES20.glGetUniformLocation(glslProgram, "tex_specular");
                GLES20.glUniform1i(glossyTexLoc, 2);

                GLUtils.checkGlErrorWithComment("binding texture uniforms");

                GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffect);

                // Even though glossy is ready at this point, the flag is 1 only if its texture
                // object is non-null and GL reports the name as a texture. The uniform name
                // differs from the bump material's hasGlossMap and must match this fragment
                // shader, since an unknown name resolves to -1 and the value is dropped.
                float hasGlossyTexture = 0;
                if(glossy.tex != null && GLES20.glIsTexture(glossy.tex.name.get(0))){
                    hasGlossyTexture = 1;
                }
                GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "HAS_GLOSS_MAP"), hasGlossyTexture);
                GLUtils.checkGlErrorWithComment("bind has gloss map uniform");

                // The cube maps sit on units 5 and 6 because units 0 to 4 hold the 2D maps; a null
                // cube map binds name 0, so no earlier texture stays attached to the unit.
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
