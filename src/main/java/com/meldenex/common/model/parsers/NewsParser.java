/*
 * Turns a JSON array of news entries into a NewsResponse, adding one NewsItem per element in
 * order. parseNewsItem requires "id" and "releaseInSelectors" and reads the blob keys, links, text
 * fields, dates and release flags. It leaves guarded fields untouched when their keys are absent.
 */
package com.meldenex.common.model.parsers;

import com.meldenex.common.api.model.responses.NewsResponse;
import com.meldenex.common.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Here we parse JSON array and get newsItems 
 * 
 */
public class NewsParser extends ParserBase {
	
	/**
	 * Items are appended to the newsItems list that NewsResponse provides; one failing element
	 * aborts the whole call.
	 */
	public static NewsResponse parseJson(String jsonString) throws JSONException {
		NewsResponse newsResponse = new NewsResponse();
		final JSONArray jArr = new JSONArray(jsonString);
		for (int i = 0; i < jArr.length(); i++) {
			final JSONObject item = jArr.getJSONObject(i);
			final NewsItem newsItem = parseNewsItem(item);
			newsResponse.newsItems.add(newsItem);
		}
		return newsResponse;
	}

	private static NewsItem parseNewsItem(final JSONObject jObject) throws JSONException {
		final NewsItem item = new NewsItem();
		item.serverId = jObject.getLong("id");
		item.adId = jObject.optString("adId");
		
		//Only blob keys are read here: thumbnail, picture and pictures
		if (jObject.has("thumbnail"))
			item.thumbnailBlobKey= jObject.optString("thumbnail");
		if (jObject.has("picture"))
			item.pictureBlobKey = jObject.optString("picture");
		// The "pictures" array is converted by the ParserBase helper arrayAsStringArray.
		if (jObject.has("pictures")) {
			item.pictureBlobKeys = arrayAsStringArray(jObject.optJSONArray("pictures"));
		}
		if (jObject.has("video"))
			item.videoLinkUrl = jObject.optString("video");
		if (jObject.has("hyperlink"))
			item.hyperLinkUrl = jObject.optString("hyperlink");
		if (jObject.has("subject"))
			item.subject = jObject.optString("subject");
		// A missing release flag reads as false through optBoolean.
		item.isReleaseAsEvents = jObject.optBoolean("releaseAsEvents");
		item.isReleaseAsTutorials = jObject.optBoolean("releaseAsTutorials");
		item.isReleaseAsShowcase = jObject.optBoolean("releaseAsShowcase");
		item.isReleaseAsNews = jObject.optBoolean("releaseAsNews");
		item.isReleaseInSideMenu = jObject.optBoolean("releaseInSideMenu");
		item.isReleaseInFullScreen = jObject.optBoolean("releaseInFullscreen");
		// Dates stay raw strings, and a missing date becomes "".
		item.publishDate = jObject.optString("publishDate");
		item.eventDateFrom = jObject.optString("eventDateFrom");
		item.eventDateTo = jObject.optString("eventDateTo");
		// Unlike publishDate and the event dates, publisher and message keep NewsItem's defaults
		// when their keys are absent, instead of becoming "".
		if (jObject.has("publisher")) {
			item.publisher = jObject.getString("publisher");
		}
		if (jObject.has("text")) {
			item.message = jObject.getString("text");
		}
		
		// "releaseInSelectors" is required; when it is missing, getJSONArray throws and the whole
		// response fails.
		item.releaseInSelectors = arrayAsLongArray(jObject.getJSONArray("releaseInSelectors"));
		
		return item;
	}
	
	/**
	 * The private constructor keeps this a static-only helper.
	 */
	private NewsParser() {
		
	}
}
