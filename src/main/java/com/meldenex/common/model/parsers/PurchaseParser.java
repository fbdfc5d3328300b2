/*
 * Builds PurchaseData from a purchase-restore JSON object. The String overload parses the text and
 * delegates to the JSONObject overload. That overload requires premiumAccountUntil and turns
 * restoreCarIds and restoreSelectorIds into long lists, each left empty when its key is absent.
 */
package com.meldenex.common.model.parsers;

import com.meldenex.common.model.PurchaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseParser extends ParserBase {

	public static PurchaseData parsePurchase(String jsonString) throws JSONException {
		JSONObject jObject = new JSONObject(jsonString);
		return parsePurchase(jObject);
	}
	
	public static PurchaseData parsePurchase(JSONObject jObject) throws JSONException {

		PurchaseData purchaseData = new PurchaseData();
		// Unlike AccountParser's optLong, getLong here throws when premiumAccountUntil is missing.
		purchaseData.premiumAccountUntil = jObject.getLong("premiumAccountUntil");

		//Purchases restore
		purchaseData.restoreCarIds = new ArrayList<Long>();
		// Entries keep their JSON order and duplicates; a non-numeric entry throws JSONException.
		JSONArray jArr = jObject.optJSONArray("restoreCarIds");
		if (jArr != null){
			for (int i = 0; i < jArr.length(); i++) {
				final Long carId = jArr.getLong(i);
				if (carId != null)
					purchaseData.restoreCarIds.add(carId);
			}
		}
		
		//Purchases restore
		purchaseData.restoreSelectorIds = new ArrayList<Long>();
		// Selector ids are handled exactly like the car ids above, in their own list.
		final JSONArray selectorIdsJsonArray = jObject.optJSONArray("restoreSelectorIds");
		if (selectorIdsJsonArray != null){
			for (int i = 0; i < selectorIdsJsonArray.length(); i++) {
				final Long selectorId = selectorIdsJsonArray.getLong(i);
				if (selectorId != null)
					purchaseData.restoreSelectorIds.add(selectorId);
			}
		}

		return purchaseData;
	}
}
