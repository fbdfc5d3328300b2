/*
 * Builds an AccountData from a server account JSON object. The String overload only parses text
 * and hands the JSONObject to the second overload, which does all the work. That overload copies
 * the scalar fields, then turns the "distributors" array into DistributorData entries and
 * "favoritesSelectors" into a list of longs.
 */
package com.meldenex.common.model.parsers;

import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.DistributorData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountParser extends ParserBase {

	/**
	 * Malformed text throws JSONException here, before any AccountData is created.
	 */
	public static AccountData parseAccount(String jsonString) throws JSONException {
		JSONObject jObject = new JSONObject(jsonString);
		return parseAccount(jObject);
	}
	
	public static AccountData parseAccount(JSONObject jObject) throws JSONException {

		AccountData accountData = new AccountData();
		// "id" is the only required top-level key; getLong throws if it is absent, while the
		// optString/optLong calls below fall back to "" or 0.
		accountData.serverId = jObject.getLong("id");
		accountData.login = jObject.optString("email");
		accountData.password = jObject.optString("password");
		accountData.messageLocalizable = jObject.optString("message");
		accountData.premiumAccountUntil = jObject.optLong("premiumAccountUntil");
		accountData.registrationTime = jObject.optLong("registrationTime");

		//Distributors
		accountData.distArray = new ArrayList<DistributorData>();
		// When "distributors" is missing, distArray stays the empty list assigned just above,
		// never null.
		JSONArray jArr = jObject.optJSONArray("distributors");
		if (jArr != null){
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject item = jArr.getJSONObject(i);
				
				// Each distributor must have all four string fields; one missing field throws and
				// aborts the whole account parse.
				DistributorData dist = new DistributorData(
						item.getString("name"),
						item.getString("company"),
						item.getString("email"),
						item.getString("phone"));
				int favorited = item.getInt("favorited");
				// Only the integer 1 marks a favourite; 0, 2 or any other value gives false.
				dist.isFavourite = favorited == 1;
				accountData.distArray.add(dist);
			}
		}
		
		//Favorite selectors
		accountData.favoritedArray = new ArrayList<Long>();
		// jArr is reused; a non-numeric entry in "favoritesSelectors" makes getLong throw
		// JSONException.
		jArr = jObject.optJSONArray("favoritesSelectors");
		if (jArr != null){
			for (int i = 0; i < jArr.length(); i++) {
				Long item = jArr.getLong(i);
				if (item != null)
					accountData.favoritedArray.add(item);
			}
		}
		
		return accountData;
	}
}
