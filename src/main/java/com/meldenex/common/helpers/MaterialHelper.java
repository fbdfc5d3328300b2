package com.meldenex.common.helpers;

import android.content.Context;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BrushedMetalFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.GlitterFoilMaterial;
import com.meldenex.common.gl.materials.IridescentFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.gl.materials.PrintedFoilMaterial;
import com.meldenex.common.gl.materials.UnsupportedFoilMaterial;
import com.meldenex.common.model.ColourCard;

/**
 * Picks the material that draws a foil of each material type. Runs on the GL thread with the
 * context current, since the materials compile their shaders when they are made. Every material it
 * returns is either always ready or has a colour fallback to draw until its textures are.
 */
public class MaterialHelper {

    private final Context context;
    private final TextureCache textureCache;
    private final ShaderCache shaderCache;
    private final IAppSettings appSettings;

    public MaterialHelper(Context context, TextureCache textureCache, ShaderCache shaderCache, IAppSettings appSettings) {
        this.context = context;
        this.textureCache = textureCache;
        this.shaderCache = shaderCache;
        this.appSettings = appSettings;
    }

    public BaseFoilMaterial createMaterial(ColourCard card, int width, int height) {
        if (!card.supportedMaterial) {
            return new UnsupportedFoilMaterial(context, textureCache, shaderCache, card, width, height);
        }
        switch (card.materialType) {
            case Printed:
                return new PrintedFoilMaterial(context, textureCache, shaderCache, card, width, height);
            // Metalized foils come with the same diffuse and normal maps as bump foils; the
            // metalized material needs a camera preview that nothing provides.
            case Bump:
            case Metalized:
                return new BumpFoilMaterial(context, textureCache, shaderCache, card, width, height);
            case Glitter:
                return new GlitterFoilMaterial(context, textureCache, shaderCache, card, width, height, appSettings);
            case BrushedMetal:
            case MattMetal:
                return new BrushedMetalFoilMaterial(context, textureCache, shaderCache, card, width, height);
            case Iridescent:
                return new IridescentFoilMaterial(context, textureCache, shaderCache, card, width, height);
            case Carbon01:
                return new CarbonFiberFoilMaterial(context, textureCache, shaderCache, card, width, height);
            case Carbon02:
                return new CarbonFiber2FoilMaterial(context, textureCache, shaderCache, card, width, height);
            default:
                return new MateColorFoilMaterial(textureCache, shaderCache, card, width, height);
        }
    }
}
