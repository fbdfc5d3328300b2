package com.meldenex.coloreal.android;

import com.meldenex.common.enums.MaterialType;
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
import com.meldenex.common.helpers.MaterialHelper;
import com.meldenex.common.model.ColourCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialHelperTest {

    @Test
    public void everyMaterialTypeGetsAMaterialThatCanBeDrawn() {
        Map<MaterialType, Class<?>> expected = new EnumMap<>(MaterialType.class);
        expected.put(MaterialType.BasicColor, MateColorFoilMaterial.class);
        expected.put(MaterialType.Printed, PrintedFoilMaterial.class);
        expected.put(MaterialType.Bump, BumpFoilMaterial.class);
        expected.put(MaterialType.Metalized, BumpFoilMaterial.class);
        expected.put(MaterialType.Glitter, GlitterFoilMaterial.class);
        expected.put(MaterialType.BrushedMetal, BrushedMetalFoilMaterial.class);
        expected.put(MaterialType.MattMetal, BrushedMetalFoilMaterial.class);
        expected.put(MaterialType.Iridescent, IridescentFoilMaterial.class);
        expected.put(MaterialType.Carbon01, CarbonFiberFoilMaterial.class);
        expected.put(MaterialType.Carbon02, CarbonFiber2FoilMaterial.class);

        App app = (App) RuntimeEnvironment.getApplication();
        MaterialHelper helper = new MaterialHelper(app, app.getTextureCache("test"), app.getShaderCache("test"), app.getAppSettings());
        for (MaterialType type : MaterialType.values()) {
            ColourCard card = new ColourCard(app.getAppSettings(), 7, 0.5f, 0.2f, 0.1f, "T", "C", null, type);
            BaseFoilMaterial material = helper.createMaterial(card, 320, 470);

            Class<?> expectedClass = expected.containsKey(type) ? expected.get(type) : UnsupportedFoilMaterial.class;
            assertEquals(type.name(), expectedClass, material.getClass());
            // Materials with textures draw their colour fallback until the textures are loaded.
            boolean alwaysReady = material instanceof MateColorFoilMaterial || material instanceof UnsupportedFoilMaterial;
            assertTrue(type.name(), alwaysReady || material.fallbackMaterial != null);
            assertTrue(type.name(), material.bindGlslProgram() > 0);
        }
    }
}
