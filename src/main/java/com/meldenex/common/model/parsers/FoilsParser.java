/*
 * Converts a JSON array of foil objects into ColourCards bound to one selector id. parseFoils
 * calls parseFoil for each element in order. parseFoil fills names, codes, Lab colour, search
 * strings, string maps, scene lights and material parameters. Where the optional sceneParameters
 * or materialParameters blocks are absent, it supplies defaults. A missing required key throws
 * JSONException and aborts the whole list.
 */
package com.meldenex.common.model.parsers;

import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoilsParser extends ParserBase {

	/**
	 * settings and selectorId go unchanged to every card; the returned list keeps the JSON order.
	 */
	public static List<ColourCard> parseFoils(final IAppSettings settings, final String jsonString, final Long selectorId) throws JSONException {
		final JSONArray jArr = new JSONArray(jsonString);
		final List<ColourCard> resultArray = new ArrayList<ColourCard>();
		for (int i = 0; i < jArr.length(); i++) {
			resultArray.add(parseFoil(settings, jArr.getJSONObject(i), selectorId));
		}
		return resultArray;
	}

	public static ColourCard parseFoil(final IAppSettings settings, final JSONObject jObject, final Long selectorId) throws JSONException {
		final ColourCard result = new ColourCard(settings);

		// Multilang names
		result.names = new HashMap<String, String>();
		// "names" must be present: optJSONObject returns null when it is absent, and keys() on
		// null throws NullPointerException.
		final JSONObject namesJson = jObject.optJSONObject("names");
		@SuppressWarnings("unchecked")
		final Iterator<String> it = namesJson.keys();
		while (it.hasNext()) {
			final String key = it.next();
			result.names.put(key, namesJson.getString(key));
		}

		result.code = jObject.optString("code");
		result.ralCode = jObject.optString("ralCode");
		// materialType is 1-based in JSON, so 1 maps to the first MaterialType constant; 0 or a
		// value above the constant count throws ArrayIndexOutOfBoundsException.
		result.materialType = MaterialType.values()[jObject.getInt("materialType") - 1];
		result.selectorId = selectorId;
		result.order = jObject.getInt("order");
		// The Lab components must be JSON strings; a numeric JSON value fails the String cast with
		// ClassCastException, and non-numeric text makes parseFloat throw.
		result.colorLabL = Float.parseFloat((String) jObject.get("diffuseColorLab_L"));
		result.colorLabA = Float.parseFloat((String) jObject.get("diffuseColorLab_a"));
		result.colorLabB = Float.parseFloat((String) jObject.get("diffuseColorLab_b"));
		result.id = jObject.getLong("id");

		// An empty "search" is rebuilt as comma-wrapped tokens, e.g. code "A1", ralCode "R2" and
		// names {en:"Red"} give ",A1,R2,Red,"; with several names their order follows HashMap
		// iteration.
		result.search = jObject.getString("search"); 
		if (TextUtils.isEmpty(result.search)) {
			String stringSearchText = String.format(",%s,%s,", result.code, result.ralCode);
			for (String lang : result.names.keySet()) {
				stringSearchText += String.format("%s,", result.names.get(lang));
			}
			result.search = stringSearchText;
		}

		// Every non-empty string in every magic wheel array is appended with a leading comma to
		// whatever searchMagicWheel already holds.
		final JSONObject magicWheel = jObject.optJSONObject("magicWheel");
		if (magicWheel != null) {
			final Iterator<String> keys = magicWheel.keys();
			while (keys.hasNext()) {
				final JSONArray arr = magicWheel.getJSONArray(keys.next());
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						final String item = arr.getString(i);
						if (!TextUtils.isEmpty(item)) {
							result.searchMagicWheel += String.format(",%s", item);
						}
					}
				}
			}
		}
		//end with comma always
		result.searchMagicWheel += ",";

		result.pantone = jObject.optString("pantone");
		result.urlShop = jObject.optString("urlShop");
		// seriesSubcategory, textures, checksums and customInfo are required objects;
		// getJSONObject throws if any is absent.
		result.seriesSubcategory = objectAsStringMap(jObject.getJSONObject("seriesSubcategory"));
		result.defaultLanguage = jObject.getString("defaultLanguage");
		result.textures = objectAsStringMap(jObject.getJSONObject("textures"));
		result.checksums = objectAsStringMap(jObject.getJSONObject("checksums"));
		// Without a "color_fan_thumbnail" texture, colorFanThumbnailBlobKey keeps the default it
		// got from ColourCard.
		if (result.textures.size() > 0 && result.textures.get("color_fan_thumbnail") != null) {
			result.colorFanThumbnailBlobKey = result.textures.get("color_fan_thumbnail");
		}
		result.customInfo = objectAsStringMap(jObject.getJSONObject("customInfo"));

		// parse lights
		result.lights = new ArrayList<LightData>();
		// lights stays an empty list when sceneParameters or its "lights" array is missing.
		JSONArray lights = null;
		final JSONObject sceneParametersJson = jObject.optJSONObject("sceneParameters");
		if (sceneParametersJson != null) {
			lights = sceneParametersJson.optJSONArray("lights");
		}
		if (lights != null) {
			int tempLightCount = 0;
			for (int i = 0; i < lights.length(); i++) {
				JSONObject jsonLight = lights.getJSONObject(i);
				JSONArray diffuseColour = jsonLight.getJSONArray("diffuseColour");
				LightData light = new LightData();

				// Channels arrive as 0–255 integers and are scaled to 0–1 floats, e.g. 128 becomes
				// about 0.502; an array not of length 3 leaves the channels at LightData's
				// defaults.
				if (diffuseColour.length() == 3) {
					light.diffuseRed = (float) diffuseColour.getInt(0) / 255;
					light.diffuseGreen = (float) diffuseColour.getInt(1) / 255;
					light.diffuseBlue = (float) diffuseColour.getInt(2) / 255;
				}

				JSONArray specularColour = jsonLight.getJSONArray("specularColour");

				if (specularColour.length() == 3) {
					light.specularRed = (float) specularColour.getInt(0) / 255;
					light.specularGreen = (float) specularColour.getInt(1) / 255;
					light.specularBlue = (float) specularColour.getInt(2) / 255;
				}

				// specularExponent is required and is read as a string before parsing, so
				// non-numeric text throws NumberFormatException.
				light.specularExponent = Float.parseFloat(jsonLight.getString("specularExponent"));
				// Lights are named by their position in the parsed list (0, 1, 2…), which equals i
				// here.
				light.name = tempLightCount;
				result.lights.add(light);
				tempLightCount++;
			}
		}

		// -1 marks an absent metalized value and white (1,1,1) is the glitter default, both when
		// the whole block is missing and when only single keys are missing.
		final JSONObject materialParametersJson = jObject.optJSONObject("materialParameters");
		if (materialParametersJson != null) {
			if (materialParametersJson.has("metalizedStrength"))
				result.metalizedStrength = Float.parseFloat(materialParametersJson.getString("metalizedStrength"));
			else result.metalizedStrength = -1;
			if (materialParametersJson.has("metalizedDistortion"))
				result.metalizedDistortion = Float.parseFloat(materialParametersJson.getString("metalizedDistortion"));
			else result.metalizedDistortion = -1;

			final JSONArray glitterDiffuseColour = materialParametersJson.optJSONArray("glitterDiffuseColour");
			if (glitterDiffuseColour != null && glitterDiffuseColour.length() == 3) {
				result.glitterColourRed = (float) glitterDiffuseColour.getInt(0) / 255;
				result.glitterColourGreen = (float) glitterDiffuseColour.getInt(1) / 255;
				result.glitterColourBlue = (float) glitterDiffuseColour.getInt(2) / 255;
			} else {
				result.glitterColourRed = 1;
				result.glitterColourGreen = 1;
				result.glitterColourBlue = 1;
			}
		} else {
			result.metalizedStrength = -1;
			result.metalizedDistortion = -1;
			result.glitterColourRed = 1;
			result.glitterColourGreen = 1;
			result.glitterColourBlue = 1;
		}

		return result;
	}
}
