/*
 * Fetches a fixed JSON document from an external web address instead of the configured API base.
 * The settings are only passed on to the base class. The reply text is handed to PlacesParser,
 * whose result is returned as the response.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.parsers.PlacesParser;

import java.util.HashMap;

import org.json.JSONException;

public class MarkersGetRequest extends RequestBase
{
    public MarkersGetRequest(IAppSettings config) {
        super("GET", config);

    }

    @Override
    public ResponseBase parseResponse(String response)
        throws JSONException
    {
        // Whatever PlacesParser returns is passed on unchanged, and JSON errors propagate.
        return PlacesParser.parseJson(response);
    }

    @Override
    public String getHTTPBody()
    {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPParams()
    {
        return null;
    }

    @Override
    public String getURL()
    {
        // The address is hard-coded and ignores getApiUrl, so changing the API base in the
        // settings does not move this request.
        return "http://www.wrapshop.example/wp-content/themes/wrapshop/rest-api.json";
    }
}
