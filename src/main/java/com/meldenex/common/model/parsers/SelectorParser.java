/*
 * Turns server JSON for one or many selectors into SelectorData, choosing array or single-object
 * mode by a leading "[" as CarParser does. parseSelector copies the scalar fields and the
 * localized text maps. It requires id, version, size, foilCardCustomRowsOrder and purchaseStatus.
 * When the server sends no search text, it builds a lowercase, comma-delimited one.
 */
package com.meldenex.common.model.parsers;

import com.meldenex.common.model.IAPProductData;
import com.meldenex.common.model.SelectorData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here we have static methods to parse JSON array/object and return a SelectorData object(s) 
 * 
 *
 */
public class SelectorParser extends ParserBase {
	
	public static SelectorData[] parseJson(String jsonString) throws JSONException {
		// Only a leading "["; selects array mode; a single object comes back as a length-1 array.
		if (jsonString.startsWith("[")) {
			final JSONArray jArr = new JSONArray(jsonString);
			final SelectorData[] resultArray = new SelectorData[jArr.length()];
			for (int i = 0; i < jArr.length(); i++) {
				resultArray[i] = parseSelector(jArr.getJSONObject(i));
			}
			return resultArray;
		} else {
			final JSONObject jObject = new JSONObject(jsonString);
			return new SelectorData[] { parseSelector(jObject) };
		}
	}
	
	private static SelectorData parseSelector(JSONObject jObject) throws JSONException {
		SelectorData selectorData = new SelectorData();

		selectorData.seriesDescriptionDict = objectAsStringMap(jObject.optJSONObject("seriesDescription"));
		
		selectorData.selectorSeries = jObject.optString("selectorSeries");
		selectorData.brandName = jObject.optString("brandName");
		selectorData.id = jObject.getLong("id");
		selectorData.search = jObject.optString("search");
		// The fallback wraps each token in commas, e.g. brand, series and one description give
		// ",brand,series,desc,"; brand and series pass through removeAccentsFromString, the
		// descriptions are only lowercased.
		if (selectorData.search.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(',')
				.append(removeAccentsFromString(selectorData.brandName).toLowerCase())
				.append(',')
				.append(removeAccentsFromString(selectorData.selectorSeries).toLowerCase()).append(',');
			
			for (String key : selectorData.seriesDescriptionDict.keySet()) {
				sb.append(selectorData.seriesDescriptionDict.get(key).toLowerCase()).append(',');
			}
			
			selectorData.search = sb.toString();
		}
		selectorData.imageLogoBlobKey = jObject.optString("imageLogo");

		selectorData.widthAvailable = jObject.optString("widthAvailable");
		selectorData.technicalDescriptionPDFBlobKeyDict = objectAsStringMap(jObject.optJSONObject("technicalDescriptionPDF"));
		
		selectorData.descriptionMarketing = objectAsStringMap(jObject.optJSONObject("descriptionMarketing"));
		selectorData.descriptionTechnical = objectAsStringMap(jObject.optJSONObject("descriptionTechnical"));
		selectorData.useHow = objectAsStringMap(jObject.optJSONObject("useHow"));
		selectorData.defaultLanguage = jObject.optString("defaultLanguage");
		
		//lastUpdate is read but not used
		jObject.optString("lastUpdate");
		
		// version is read as a long here, while CarParser reads its version as an int.
		selectorData.version_server = jObject.getLong("version");
		selectorData.size = jObject.getLong("size");
		selectorData.flags = jObject.optString("flags");
		// foilCardCustomRowsOrder is required; getJSONArray throws when it is missing.
		selectorData.foilCardCustomRowsOrder = arrayAsIntArray(jObject.getJSONArray("foilCardCustomRowsOrder"));

		selectorData.isPurchased = parseBoolean(jObject.get("purchaseStatus"));
		// price is optional here and defaults to 0, unlike CarParser, where getInt requires it.
		selectorData.price = jObject.optInt("price");
		selectorData.iapProductData = new IAPProductData();
		
		return selectorData;
	}
}
