/*
 * Sets up a glitter foil material from a diffuse map, a glitter map when its file exists, and an
 * RGBA glitter colour taken from the colour card. The constructor picks the shader pair from an
 * app settings flag. isReady and bindMaterialSpecificShaderUniforms share the glitterTextureReady
 * flag: both reset it while the glitter texture is still loading. The first time the bind method
 * finds that texture ready, it switches the texture to nearest filtering and sets the flag.
 * unbindMaterialSpecificShaderUniforms clears the four units the bind method uses.
 */
package com.meldenex.common.gl.materials;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.gl.GLUtils;
import com.meldenex.common.gl.TextureInfo;
import com.meldenex.common.gl.core.GLTexture;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.FileManager;

import java.io.File;

public class GlitterFoilMaterial extends BaseFoilMaterial {

	/**
	 * RGBA value uploaded as GLITTER_COLOUR on every successful bind, with alpha fixed at 1; the
	 * field is public, so changes made after construction reach the next bind.
	 */
	public float[] glitterColour;
	// whether nearest filtering has been applied to the glitter texture
	private boolean glitterTextureReady;
	
	public GlitterFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard colour, float windowWidth, float windowHeight, IAppSettings appsettings) {
		super(textureCache, shaderCache, colour, windowWidth, windowHeight);

		FileManager fm = new FileManager(context);
		Uri diffuseTex = Uri.fromFile(fm.getFoilFile(colour.selectorId, colour.id, "diffuse"));
		texturesPaths.put("diffuse", diffuseTex);

		File f = fm.getFoilFile(colour.selectorId, colour.id, "glitter");
		if(f.exists()){
			Uri glitter = Uri.fromFile(f);
			texturesPaths.put("glitter", glitter);
		}

		glitterTextureReady = false;

		// The flag chooses between the shared vertex shader with a _cwr fragment shader and a
		// separate glitter vertex and fragment pair; the bind method sets the same uniform names
		// for either program.
		if(appsettings.isCarwrapper()){
			glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_glitter_color_fragment_cwr);
		}else{
			glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_glitter_color_vertex, R.raw.foil_glitter_color_fragment);
		}

		// A metalizedStrength outside [0, 1) sets environmentStrength to 0.05, e.g. 1.0 gives
		// 0.05; otherwise the inherited value stays.
		if(colour.metalizedStrength < 0 || colour.metalizedStrength >= 1){
			environmentStrength = 0.05f;
		}

		glitterColour = new float[4];
		glitterColour[0] = colour.glitterColourRed;
		glitterColour[1] = colour.glitterColourGreen;
		glitterColour[2] = colour.glitterColourBlue;
		glitterColour[3] = 1.0f;

        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, colour, windowWidth, windowHeight);
        fallbackMaterial.environmentStrength = this.environmentStrength;
	}

	/**
	 * Resetting glitterTextureReady while the glitter texture is not ready makes the next
	 * successful bind reapply nearest filtering, so the filter lands on the texture that finally
	 * loads. With no glitter entry, the diffuse map alone decides.
	 */
	public boolean isReady(){
        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);

        Uri glitterUri = texturesPaths.get("glitter");

        if(glitterUri != null){
            GLTexture glitter = textureCache.getTexture(glitterUri, true);
            if(!glitter.ready){
                glitterTextureReady = false;
            }
            return (diffuse.ready && glitter.ready);
        }else{
            return diffuse.ready;
        }
	}

	@Override
	public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTexture, TextureInfo specularCubeMap, float bendedEffect){
        if(!GLES20.glIsProgram(glslProgram)){ return; }

                Uri diffuseUri = texturesPaths.get("diffuse");
                GLTexture diffuse = textureCache.getTexture(diffuseUri, true);

                Uri glitterUri = texturesPaths.get("glitter");
                GLTexture glitter = null;

                if(glitterUri != null){
                    glitter = textureCache.getTexture(glitterUri, true);

                    if(!glitter.ready){
                        glitterTextureReady = false;
                    }
                }

                // A missing glitter entry counts as satisfied, so a colour that has only a diffuse
                // map still binds.
                if(diffuse.ready && (glitter == null || glitter.ready)){

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, diffuse.tex.name.get(0));
                    if(glitter != null){
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glitter.tex.name.get(0));

                        // glTexParameteri acts on the texture bound to the active unit, so this
                        // must stay after the unit 1 bind; running it only while the flag is false
                        // avoids repeating the calls on every bind.
                        if(!glitterTextureReady){
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_MIN_FILTER,
                                    GLES20.GL_NEAREST);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                    GLES20.GL_TEXTURE_MAG_FILTER,
                                    GLES20.GL_NEAREST);
                            glitterTextureReady = true;
                            GLUtils.checkGlErrorWithComment("settings glitter texture filtering to nearest");
                        }
                    }

                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_diffuse"), 0);
                    // tex_glitter is set to unit 1 even when no glitter map exists; glUniform
                    // applies to the program in use, so glslProgram must already be current.
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_glitter"), 1);
                    GLUtils.checkGlErrorWithComment("binding texture uniforms");

                    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "GLITTER_COLOUR"), 1, glitterColour, 0);
                    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffect);

                    // The cube maps go on units 3 and 4, the same units
                    // unbindMaterialSpecificShaderUniforms resets; a null map binds name 0 to
                    // clear the unit.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_environment"), 3);
                    if(environmentTexture != null){
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, environmentTexture.name.get(0));
                    }else{
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
                    }
                    GLUtils.checkGlErrorWithComment("binding environment uniforms");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(glslProgram, "tex_specular_cube"), 4);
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
        // Resets units 0, 1, 3 and 4 to texture 0 and leaves GL_TEXTURE4 as the active unit
        // afterwards; any change of unit numbers in the bind method needs the same change here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);
    }

}
