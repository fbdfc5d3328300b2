/*
 * Renders a metallic foil by combining a diffuse texture, a normal map and a camera-preview
 * texture that is supplied after construction. The constructor registers the two file-based
 * texture paths and selects the metalized fragment shader. binding places the three textures on
 * units 0–2 and passes fixed strength and distortion values. The environment and specular cube-map
 * arguments are not used. The material has no fallback.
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

import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

public class MetalizedFoilMaterial extends BaseFoilMaterial {
    /**
     * Supplied through setCameraPreviewTexture; bindMaterialSpecificShaderUniforms reads its first
     * element once both file textures are ready, so it must be set before the first bind that gets
     * that far.
     */
    private IntBuffer cameraTexture;

    public MetalizedFoilMaterial(Context context, TextureCache textureCache, ShaderCache shaderCache, ColourCard card,
                                 float windowWidth, float windowHeight) {
        super(textureCache, shaderCache, card, windowWidth, windowHeight);

        FileManager fileManager = new FileManager(context);
        // Both paths are registered without checking that the files exist; loading status comes
        // from the cache's ready flag.
        Uri diffuseUri = Uri.fromFile(fileManager.getFoilFile(card.selectorId, card.id, "diffuse"));
        texturesPaths.put("diffuse", diffuseUri);
        Uri normalMapUri = Uri.fromFile(fileManager.getFoilFile(card.selectorId, card.id, "normal_map"));
        texturesPaths.put("normal_map", normalMapUri);

        glslProgram = shaderCache.getProgramFromShadersFile(R.raw.foil_shared_vertex, R.raw.foil_metalized_fragment);
    }

    @Override
    public void bindMaterialSpecificShaderUniforms(TextureInfo environmentTex, TextureInfo specularMapTex, float bendedEffectStrength) {
        if(!glIsProgram(glslProgram)) {
            return;
        }

        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), false);
        GLTexture normalMap = textureCache.getTexture(texturesPaths.get("normal_map"), false);

        // Binding is skipped entirely until both file textures have loaded, so the camera texture
        // is not bound on unit 2 either.
        if(!diffuse.ready || !normalMap.ready) {
            return;
        }

        // Activate and bind texture per texture unit TEXTURE #
        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, diffuse.tex.name.get(0));

        glActiveTexture(GLES20.GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, normalMap.tex.name.get(0));

        // The camera preview goes on unit 2 and is sampled as tex_camera_preview.
        glActiveTexture(GLES20.GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, cameraTexture.get(0));

        GLUtils.checkGlErrorWithComment("bind texture");

        // Assign uniforms per textures
        glUniform1i(glGetUniformLocation(glslProgram, "tex_diffuse"), 0);
        glUniform1i(glGetUniformLocation(glslProgram, "tex_normal"), 1);
        glUniform1i(glGetUniformLocation(glslProgram, "tex_camera_preview"), 2);

        GLUtils.checkGlErrorWithComment("binding texture uniforms");

        // Metalized foil data
        glUniform2f(glGetUniformLocation(glslProgram, "PATCH_SIZE"), windowSize[0], windowSize[1]);
        // These strengths are constants: every card renders with 0.4 and 0.06 regardless of its
        // metalizedStrength.
        glUniform1f(glGetUniformLocation(glslProgram, "METALIZED_STRENGTH"), 0.4f);
        glUniform1f(glGetUniformLocation(glslProgram, "METALIZED_DISTORTION_STRENGTH"), 0.06f);

        glUniform4fv(glGetUniformLocation(glslProgram, "diffuseColor"), 1, diffuseColor, 0);
        glUniform1f(glGetUniformLocation(glslProgram, "bendedEffectStrength"), bendedEffectStrength);
    }

    public void setCameraPreviewTexture(IntBuffer preview) {
        cameraTexture = preview;
    }

    @Override
    public boolean isReady() {
        GLTexture diffuse = textureCache.getTexture(texturesPaths.get("diffuse"), true);
        GLTexture normalMap = textureCache.getTexture(texturesPaths.get("normal_map"), true);

        // Ready only when both file textures have finished loading; the camera texture is not part
        // of this check.
        return diffuse.ready && normalMap.ready;
    }

    @Override
    public void unbindMaterialSpecificShaderUniforms() {
    }
}
