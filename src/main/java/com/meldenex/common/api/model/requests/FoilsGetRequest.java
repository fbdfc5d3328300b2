/*
 * Builds an HTTP GET for foils. The path is assembled from an optional selector id and an optional
 * foil id. A random x-mint-iap header is attached for carwrapper settings or a logged-in user. The
 * reply is parsed with the settings and the selector id into a list of ColourCard and wrapped in a
 * FoilsResponse.
 */
package com.meldenex.common.api.model.requests;

import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.FoilsResponse;
import com.meldenex.common.api.model.responses.ResponseBase;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.parsers.FoilsParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

/**
 * GET /selectors/:id/foils - foils for this selector
 * GET /selectors/:id/foils/:id - foil's info
 */
public class FoilsGetRequest extends RequestBase
{
    /**
     * Feeds both the URL and FoilsParser, which receives it even when it is null.
     */
    private final Long selectorId;
    private final Long foilId;

    public FoilsGetRequest(Long selectorId, Long foilId, IAppSettings cfg)
    {
        super("GET", cfg);

        this.selectorId = selectorId;
        this.foilId = foilId;
    }

    //
    // Common request members implementation
    //

    @Override
    public String getURL()
    {
        // Each part is optional and added on its own. Selector 3 with foil 7 gives
        // base/selectors/3/foils/7, and selector 3 alone gives base/selectors/3/foils. Foil 7
        // alone gives base/7, and both null give the bare base URL.
        String url = getAppSettings().getApiUrl();
        if (selectorId != null) {
            url += String.format(Locale.US, "/selectors/%d/foils", selectorId);
        }

        if (foilId != null) {
            url += String.format(Locale.US, "/%d", foilId);
        }

        return url;
    }

    @Override
    public HashMap<String, String> getHTTPHeaders()
    {
        HashMap<String, String> result = new HashMap<String, String>();

        // Either condition is enough; otherwise the map is returned empty, not null.
        if (getAppSettings().isCarwrapper() || getAppSettings().isUserLoggedIn()) {
            // Random value for the in-app header
            byte[] random = new byte[16];
            // 16 bytes encode to 24 Base64 characters, and a new value is made on each call.
            new Random().nextBytes(random);
            String randomStr = Base64.encodeToString(random, Base64.NO_WRAP);
            result.put("x-mint-iap", randomStr);
        }

        return result;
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
        throws JSONException
    {
        // The selector id is passed through so the parser receives the id this request was made
        // for.
        List<ColourCard> foils = FoilsParser.parseFoils(getAppSettings(), response, selectorId);
        return new FoilsResponse(foils);
    }
}
