/*
 * Downloads a blob by id directly into a file. getOutputToFile gives the destination file, and
 * getContentLength reports an expected size through ContentLengthProvider, -1 when not given.
 * parseResponse returns null, because the payload is written to the file. When the user is logged
 * in, getHTTPHeaders adds a random header value that is regenerated on every call.
 */
package com.meldenex.common.api.model.requests;

import android.text.TextUtils;
import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.ContentLengthProvider;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

/**
 * GET /blobs - download an image
 */
public class BlobsGetRequest extends RequestBase
    implements ContentLengthProvider
{
    private static final Logger LOG = Logger.getLogger(BlobsGetRequest.class.getName());

    private final String blobId;
    private final File file;
    /**
     * Expected download size in bytes, or -1 from the shorter constructor.
     */
    private final long contentLength;

    public BlobsGetRequest(String blobId, File file, IAppSettings config) {
        // -1 stands for an unknown length.
        this(blobId, file, -1l, config);
    }

    public BlobsGetRequest(String blobId, File file, long contentLength, IAppSettings config)
    {
        super("GET", config);

        this.blobId = blobId;
        this.file = file;
        this.contentLength = contentLength;
    }

    @Override
    public long getContentLength()
    {
        return contentLength;
    }

    //
    // Common request members implementation
    //

    @Override
    public String getURL()
    {
        String url = getAppSettings().getApiUrl() + "/blobs";

        // A null or empty id leaves the bare /blobs path.
        if (!TextUtils.isEmpty(blobId)) {
            url += String.format(Locale.US, "/%s", blobId);
        }

        return url;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        // An empty map, never null, is returned when the user is not logged in.
        HashMap<String, String> result = new HashMap<String, String>();

        // Compile extra headers

        if (getAppSettings().isUserLoggedIn()) {
            // Random value for the in-app header
            byte[] random = new byte[24];
            // 24 random bytes encode to exactly 32 Base64 characters with no padding. NO_WRAP
            // keeps the value on one line, as a header value requires.
            new Random().nextBytes(random);
            String randomStr = Base64.encodeToString(random, Base64.NO_WRAP);

            result.put("x-mint-iap", randomStr);
        }

        return result;
    }

    @Override
    public File getOutputToFile() {
        return file;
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
