/*
 * Builds a GET request for one selector by id, or for the whole selector list when the id is null.
 * SelectorParser turns the body into a SelectorResponse. When the user is logged in, each header
 * build adds a fresh random value; no params or body are sent.
 */
package com.meldenex.common.api.model.requests;

import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.api.model.responses.SelectorResponse;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.parsers.SelectorParser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class SelectorsGetRequest extends RequestBase {

  private final Long selectorId;

  public SelectorsGetRequest(Long selectorId, IAppSettings appSettings) {
    super("GET", appSettings);
    this.selectorId = selectorId;
  }

  @Override
  public String getURL() {
    String url = getAppSettings().getApiUrl() + "/selectors";
    if (selectorId != null) {
      // Locale.US keeps the id in ASCII digits whatever the device locale, so 42 gives
      // /selectors/42.
      url += String.format(Locale.US, "/%d", selectorId);
    }

    return url;
  }

  @Override
  public HashMap<String, String> getHTTPParams() {
    return null;
  }


  @Override
  public HashMap<String, String> getHTTPHeaders() {
    // A new 16-byte random value is drawn on every call, so two header builds for one request
    // differ. The map is empty, never null, when the user is logged out.
    HashMap<String, String> headers = new HashMap<>();
    if (getAppSettings().isUserLoggedIn()) {
      byte[] randomBytes = new byte[16];
      SecureRandom random = new SecureRandom();
      random.nextBytes(randomBytes);
      String iap = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
      headers.put("x-mint-iap", iap);
    }
    return headers;
  }

  @Override
  public String getHTTPBody() {
    return null;
  }

  @Override
  public ResponseBase parseResponse(String body) throws JSONException {
    SelectorData[] data = SelectorParser.parseJson(body);
    return new SelectorResponse(data);
  }
}
