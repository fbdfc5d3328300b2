/*
 * Renders a printed foil from a single diffuse texture bound on unit 0. The constructor registers
 * that texture and picks the printed fragment shader. It derives the environment strength from the
 * card and creates a plain-colour fallback material that carries the same strength. isReady and
 * binding both depend on the diffuse texture having loaded.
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

import static android.opengl.GLES20.*;

public class PrintedFoilMaterial extends BaseFoilMaterial {
    public PrintedFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard card,
                               float windowWidth, float windowHeight) {
        super(textureCache, shaderCache, card, windowWidth, windowHeight);

        FileManager fileManager = new FileManager(context);
        Uri diffuseUri = Uri.fromFile(fileManager.getFoilFile(card.selectorId, card.id, "diffuse"));
        texturesPaths.put("diffuse", diffuseUri);
        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_printed_fragment);

        // The card value is used only when it lies outside [0, 1); for example, 1.5 gives 1.5 and
        // -0.2 gives -0.2, while 0.5 gives 0.0.
        if(card.metalizedStrength < 0f || card.metalizedStrength >= 1.0f) {
            environmentStrength = card.metalizedStrength;
        }
        else {
            environmentStrength = 0.0f;
        }

        // Fallback material is a MateColorFoilMaterial sharing this material's environment strength
        fallbackMaterial = new MateColorFoilMaterial(textureCache, shaderCache, card, windowWidth, windowHeight);
        // Overwrites the 0.02 that MateColorFoilMaterial's constructor would set for out-of-range
        // values; it must come after the branch above so the fallback receives the final value.
        fallbackMaterial.environmentStrength = this.environmentStrength;
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTex, TextureInfo specularMapTex, float bendedEffectStrength) {
        if(!glIsProgram(glslProgram)) {
            return;
        }

        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);

        // Until the texture loads, nothing is bound, including diffuseColor and
        // bendedEffectStrength.
        if(!diffuse.ready) {
            return;
        }

        // Activate and bind texture per texture unit TEXTURE #
        glActiveTexture(GLES20.GL_TEXTURE0);

        glBindTexture(GL_TEXTURE_2D, diffuse.tex.name.get(0));

        GLUtils.checkGlErrorWithComment("bind texture");

        // Assign uniforms per textures
        glUniform1i(glGetUniformLocation(glslProgram, "tex_diffuse"), 0);
        GLUtils.checkGlErrorWithComment("binding texture uniforms");

        glUniform4fv(glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
        glUniform1f(glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffectStrength);
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {
    }

    @Override
    public boolean isReady() {
        // The diffuse texture is the only dependency, so readiness is just its loaded state.
        return textureCache.getTexture(texturesPaths.get("diffuse"), true).ready;
    }
}
