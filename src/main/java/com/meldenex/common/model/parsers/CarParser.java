/*
 * Converts server JSON for one or many cars into Car objects. parseJson chooses array or
 * single-object mode from the first character and calls parseCar for each object. parseCar copies
 * the scalar fields, then turns big thumbnail keys, small thumbnail keys and the "main" model key
 * into CarBlobData entries. Each entry's checksum is looked up by its blob key in the "checksums"
 * object.
 */
package com.meldenex.common.model.parsers;

import android.text.TextUtils;

import com.meldenex.common.enums.CarBlobType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.CarBlobData;
import com.meldenex.common.model.IAPProductData;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here we have static methods to parse JSON array/object and return a Car object(s) 
 *
 */
public class CarParser extends ParserBase {

	/**
	 * Only a leading "[" selects array mode; text with whitespace before "[" goes to the
	 * JSONObject branch and throws there, and a null string throws NullPointerException at
	 * startsWith.
	 */
	public static Car[] parseJson(String jsonString) throws JSONException {
		if (jsonString.startsWith("[")) {
			final JSONArray jArr = new JSONArray(jsonString);
			// The result is sized from the JSON array, so result index i matches element i; any
			// element that fails to parse aborts the whole call.
			final Car[] resultArray = new Car[jArr.length()];
			for (int i = 0; i < jArr.length(); i++) {
				resultArray[i] = parseCar(jArr.getJSONObject(i));
			}
			return resultArray;
		} else {
			final JSONObject jObject = new JSONObject(jsonString);
			// A single object is still returned as a length-1 array, so callers handle both input
			// shapes the same way.
			return new Car[] { parseCar(jObject) };
		}
	}

	private static Car parseCar(JSONObject jObject) throws JSONException {
		Car car = new Car();
		// id, version, size, checksums, purchaseStatus and price are read with get* and throw when
		// missing; the opt* fields fall back to "" or 0.
		car.id = jObject.getLong("id");
		car.brandName = jObject.optString("brandName");
		car.carSeries = jObject.optString("carSeries");
		car.year = jObject.optString("modelYear");
		car.brandLogoBlobKey = jObject.optString("brandLogoBlobKey");
		car.iconBlobKey = jObject.optString("icon");
		car.version_server = jObject.getInt("version");
		car.size = jObject.getLong("size");
		car.flags = jObject.optString("flags");
		car.defaultLanguage = jObject.optString("defaultLanguage");

		car.about = objectAsStringMap(jObject.optJSONObject("textAbout"));
		car.howTo = objectAsStringMap(jObject.optJSONObject("textHowTo"));
		car.length = jObject.optInt("length");

		//checksums keyed by blob key
		JSONObject checksumsJson = jObject.getJSONObject("checksums");

		// Sort positions count only non-empty keys, so ["a","","b"] gives "a" sort 0 and "b" sort
		// 1.
		JSONArray bigThumbnailArray = jObject.optJSONArray("bigThumbnails");
		if (bigThumbnailArray != null) {
			int sort = 0; //big thumbnails sort will start with 0
			for (int i = 0; i < bigThumbnailArray.length(); i++) {
				final String blobKey = bigThumbnailArray.getString(i);
				if (!TextUtils.isEmpty(blobKey)) {
					CarBlobData bigThumb = new CarBlobData(car.id, blobKey, CarBlobType.BIG_THUMBNAIL);
					bigThumb.setSort(sort++);
					// optString yields "" when the checksums object has no entry for this blob
					// key.
					bigThumb.setChecksum(checksumsJson.optString(blobKey));
					car.blobData.add(bigThumb);
				}
			}
		}

		JSONArray smallThumbnailsArray = jObject.optJSONArray("smallThumbnails");
		if (smallThumbnailsArray != null) {
			// Small thumbnails keep their own counter, restarting at 0 regardless of how many big
			// thumbnails were added.
			int sort = 0; //small thumbnails sort will start with 0
			for (int i = 0; i < smallThumbnailsArray.length(); i++) {
				final String blobKey = smallThumbnailsArray.getString(i);
				if (!TextUtils.isEmpty(blobKey)) {
					CarBlobData thumb = new CarBlobData(car.id, blobKey, CarBlobType.SMALL_THUMBNAIL);
					thumb.setSort(sort++);
					thumb.setChecksum(checksumsJson.optString(blobKey));
					car.blobData.add(thumb);
				}
			}
		}

		final JSONObject modelsJson = jObject.optJSONObject("models");
		if (modelsJson != null) {
			@SuppressWarnings("unchecked")
			final Iterator<String> it = modelsJson.keys();
			while (it.hasNext()) {
				final String key = it.next();
				// Of all keys in "models" only "main" becomes a MODEL blob; any other key is
				// ignored.
				if ("main".equals(key)) {
					final CarBlobData model = new CarBlobData(car.id, modelsJson.getString(key), CarBlobType.MODEL);
					model.setChecksum(checksumsJson.optString(model.getBlobKey()));
					car.blobData.add(model);
				}
			}
		}

		// get throws if "purchaseStatus" is absent; its raw value is handed to
		// ParserBase.parseBoolean.
		car.isPurchased = parseBoolean(jObject.get("purchaseStatus"));
		car.price = jObject.getInt("price");
		// A fresh IAPProductData is attached; no JSON field feeds it here.
		car.iapProductData = new IAPProductData();
		
		return car;
	}

	/**
	 * The private constructor keeps this a static-only helper.
	 */
	private CarParser() {
		// support class
	}
}
