/*
 * Builds a GET request for the ads endpoint, optionally limited to items updated after a
 * timestamp, and attaches stored credentials when the user is logged in. It sends no parameters,
 * headers or body, and NewsParser turns the response body into the result.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.parsers.NewsParser;

import java.util.HashMap;

import org.json.JSONException;

public class NewsGetRequest extends RequestBase {
    private long lastUpdateTime;

    public NewsGetRequest(long lastUpdateTime, IAppSettings appSettings) {
        super("GET", appSettings);
        this.lastUpdateTime = lastUpdateTime;

        // Credentials are set only when settings exist and report a logged-in user; otherwise
        // getAuthorizationHeader returns null.
        if (appSettings != null && appSettings.isUserLoggedIn()) {
            setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }
    }

    @Override
    public String getURL() {
        // A lastUpdateTime of zero or less fetches the full list; 1700 gives the API URL plus
        // /ads?updated_after=1700.
        return lastUpdateTime > 0 ? getAppSettings().getApiUrl() + "/ads?updated_after=" + lastUpdateTime : getAppSettings().getApiUrl() + "/ads";
    }

    @Override
    public HashMap<String, String> getHTTPParams() {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders() {
        return null;
    }

    @Override
    public String getHTTPBody() {
        return null;
    }

    @Override
    public ResponseBase parseResponse(String body) throws JSONException {
        return NewsParser.parseJson(body);
    }
}
