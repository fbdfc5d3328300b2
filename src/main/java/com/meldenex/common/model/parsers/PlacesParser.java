/*
 * Turns a JSON array of place groups into a MarkersResponse. Each group must hold a "markers"
 * array, and only its first entry is parsed into a MarkerItem. In that entry, id, isPremium, lat,
 * lng and the certifications, services and photos arrays are required. Empty strings inside those
 * arrays are skipped.
 */
package com.meldenex.common.model.parsers;

import android.text.TextUtils;

import com.meldenex.common.api.model.responses.MarkersResponse;
import com.meldenex.common.model.MarkerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here we parse JSON array and get marker 
 * 
 */
public class PlacesParser extends ParserBase {
	
	public static MarkersResponse parseJson(String jsonString) throws JSONException {
		MarkersResponse markersResponse = new MarkersResponse();
		final JSONArray jArr = new JSONArray(jsonString);
		for (int i = 0; i < jArr.length(); i++) {
			final JSONObject groupItem = jArr.getJSONObject(i);
			// An empty markers array makes getJSONObject(0) throw JSONException; markers after the
			// first are ignored.
			final JSONArray markersArray = groupItem.getJSONArray("markers");
			final JSONObject item = markersArray.getJSONObject(0); //it is only 1 item in place
			final MarkerItem place = parsePlace(item);
			markersResponse.markers.add(place);
		}
		return markersResponse;
	}

	private static MarkerItem parsePlace(final JSONObject jObject) throws JSONException {
		final MarkerItem place = new MarkerItem();
		// id arrives as a string; non-numeric text throws NumberFormatException, which is not a
		// JSONException.
		place.id = Long.parseLong(jObject.getString("id"));
		place.name = jObject.optString("name");
		place.address = jObject.optString("address");
		place.web = jObject.optString("web");
		place.phone = jObject.optString("phone");
		place.email = jObject.optString("email");
		// Boolean.parseBoolean gives true only for "true" in any letter case; "1" or "yes" give
		// false.
		place.isPremium = Boolean.parseBoolean(jObject.getString("isPremium"));
		String lat = jObject.getString("lat");
		String lng = jObject.getString("lng");		
		// An empty lat or lng becomes 0 rather than failing; other non-numeric text throws
		// NumberFormatException.
		place.lat = !lat.equals("") ? Double.parseDouble(lat) : 0;
		place.lng = !lng.equals("") ? Double.parseDouble(lng) : 0;
		
		// getJSONArray throws when the key is missing, so these three arrays are required; entries
		// are added to lists that MarkerItem provides.
		JSONArray certifications = jObject.getJSONArray("certifications");
		if (certifications != null) {
			for (int i = 0; i < certifications.length(); i++) {
				String certification = certifications.optString(i);
				if (!TextUtils.isEmpty(certification))
					place.certifications.add(certification);
			}
		}
		
		JSONArray services = jObject.getJSONArray("services");
		if (services != null) {
			for (int i = 0; i < services.length(); i++) {
				String service = services.optString(i);
				if (!TextUtils.isEmpty(service))
					place.services.add(service);
			}
		}
		
		JSONArray photos = jObject.getJSONArray("photos");
		if (photos != null) {
			for (int i = 0; i < photos.length(); i++) {
				String photo = photos.optString(i);
				if (!TextUtils.isEmpty(photo))
					place.photos.add(photo);
			}
		}
		
		return place;
	}
	
	private PlacesParser() {
		
	}
}
