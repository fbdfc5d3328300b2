/*
 * Builds a plain HTTP GET for /blobs with an optional string id appended as a path segment. It
 * sends an empty header map and no body or parameters, and does not parse the response.
 */
package com.meldenex.common.api.model.requests;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.util.HashMap;

/**
 * GET /blobs - download an image
 */
public class ImageGetRequest extends RequestBase
{
    String id;

    public ImageGetRequest(String id, IAppSettings appSettings)
    {
        super("GET", appSettings);

        this.id = id;
    }


    //
    // Common request members implementation
    //

    @Override
    public String getURL()
    {
        String url = getAppSettings().getApiUrl() + "/blobs";

        if (id != null) {
            // Only null is skipped. An empty id still appends a slash, giving /blobs/, unlike
            // BlobsGetRequest, which also skips empty ids.
            url += String.format("/%s", id);
        }

        return url;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        // An empty map, not null, is always returned.
        return new HashMap<String, String>();
    }

    @Override
    public String getHTTPBody()
    {
        return null;
    }

    @Override
    public HashMap<String, String> getHTTPParams()
    {
        return null;
    }

    @Override
    public ResponseBase parseResponse(String response)
    {
        // Do not parse anything for this case
        return null;
    }

}
