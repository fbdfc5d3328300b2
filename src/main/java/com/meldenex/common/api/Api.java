/*
 * Sends signed JSON HTTP requests described by RequestBase objects and wraps each outcome in a
 * Response. sendSync builds an Http from the request's URL, method, headers, params and body. It
 * can stream the reply into a temp file that is then renamed onto the request's output file, and
 * it lets the request parse the reply text. sendAsync runs sendSync on AsyncTask's thread pool and
 * reports progress and the result through a Listener, while image requests go through the shared
 * ImageLoader instead. Only the latest AsyncTask is kept, so stopAsync acts on that one.
 */
package com.meldenex.common.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ImageResponse;
import com.meldenex.common.utils.Signature;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Api {
    private static final Logger LOG = Logger.getLogger(Api.class.getName());

    /**
     * When these keys are in the request's header map, their values are also appended to the
     * signed string, pro first and then iap.
     */
    public static final String X_MINT_PRO = "x-mint-pro";
    public static final String X_MINT_IAP = "x-mint-iap";

    /**
     * sendAsync calls onApiProgress and onApiResponse on the main thread through AsyncTask;
     * nothing in this class calls onError.
     */
    public interface Listener {
        void onApiProgress(float p);
        void onApiResponse(Response response);
        void onError();
    }

    /**
     * Empty callbacks, so callers override only what they need.
     */
    public static class ListenerAdapter implements Listener {
        @Override
        public void onApiProgress(float p) {}

        @Override
        public void onApiResponse(Response response) {}

        @Override
        public void onError() {}
    }

    final double API_TIMEOUT = 60;

    /**
     * Set by each sendAsync(RequestBase, ...) call, overwriting any earlier task; the image
     * overload does not touch it.
     */
    private AsyncTask<Void, Float, Response> asyncTask;

    public void sendAsync(final RequestBase request, final Listener l) {
        sendAsync(request, false, l);
    }

    public void stopAsync() {
        // Cancels, interrupting the worker, only while the task is pending or running; a finished
        // task leaves the field set.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED){
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    /**
     * The anonymous AsyncTask keeps the listener and request reachable until it finishes, which is
     * what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    public void sendAsync(final RequestBase request, final boolean includeRequest, final Listener l) {
        asyncTask = new AsyncTask<Void, Float, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                // publishProgress is reached only through this progress listener, which exists
                // only when l is non-null, so onProgressUpdate can use l without a check.
                return sendSync(request, includeRequest, l == null ? null : new Http.ProgressListener() {
                    @Override
                    public void onProgress(float p) {
                        publishProgress(p);
                    }
                });
            }

            @Override
            protected void onProgressUpdate(Float... f) {
                l.onApiProgress(f[0]);
            }

            @Override
            protected void onPostExecute(Response response) {
                // AsyncTask skips this after cancel, so a stopped request delivers no response.
                if (l != null) l.onApiResponse(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendAsync(final ImageGetRequest request, final Listener l) {
        // No Http call and no signing here; only a successful load builds a response, so failed or
        // cancelled loads never reach the listener.
        ImageLoader.getInstance().loadImage(request.getURL(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Response response = new Response();
                response.errorCode = Response.ERROR_OK;
                response.data = new ImageResponse(loadedImage);

                if (l != null) l.onApiResponse(response);
            }
        });
    }

    public Response sendSync(final RequestBase request, final Http.ProgressListener listener) {
        return sendSync(request, false, listener);
    }

    /**
     * Request failures never escape as exceptions: a status of 300 or above gives ERROR_SERVER
     * with the status message, and any exception from temp-file setup, sending, renaming or
     * parsing gives ERROR_UNKNOWN with its message.
     */
    public Response sendSync(final RequestBase request, boolean includeRequest, final Http.ProgressListener listener) {
        // The setup of the Http Request
        Http http = new Http(request.getURL(), request.getMethod());
        setupHeaders(http, request);

        HashMap<String, String> params = request.getHTTPParams();
        if (params != null) {
            for (String name : params.keySet()) {
                http.addParam(name, params.get(name));
            }
        }

        // Requests that know their body size pass it on explicitly.
        if (request instanceof ContentLengthProvider) http.setContentLength(((ContentLengthProvider)request).getContentLength());

        String body = request.getHTTPBody();
        if (body != null)
            http.setData(body);

        Response response = new Response();
        // Holds the HTTP method, not an endpoint name.
        response.call = request.getMethod();
        if (includeRequest) response.input = request;

        File out = null, outputFile = null;

        // The execute of Http Request
        try {
            outputFile = request.getOutputToFile();
            if (outputFile != null) {
                // The download lands in a temp file first, so the target file is replaced only
                // after a good status and a successful rename.
                out = File.createTempFile("http", "tmp");
                http.setOutput(out);
            }
            http.send(listener);
            // Any code below 300 counts as success: for example, 200 or 204 is parsed, while 301
            // or 404 takes the else branch.
            if (http.getResponseCode() < HttpURLConnection.HTTP_MULT_CHOICE) {
                if (out != null && !out.renameTo(outputFile))
                    throw new IOException(String.format("Can't rename %s to %s", out.getPath(), outputFile.getPath()));
                response.errorCode = Response.ERROR_OK;
                // If parsing throws, the catch reports ERROR_UNKNOWN even though the output file
                // was already moved into place.
                response.data = request.parseResponse(http.getResponseString());
            }
            else {
                response.errorCode = Response.ERROR_SERVER;
                response.errorMessage = http.getResponseMessage();
            }
        } catch (Exception e) {
            response.errorCode = Response.ERROR_UNKNOWN;
            response.errorMessage = e.getMessage();
        }
        // A temp file that was not moved to the target (failed download) is removed.
        if (out != null) out.delete();

        if (response.errorCode != Response.ERROR_OK) {
            LOG.warning("Error response(" + response.errorCode + "): " + response.errorMessage);
        }

        return response;
    }

    /**
     * Adds JSON content headers, then the request's own headers, then an HMAC auth set built from
     * a fresh nonce and the current UTC time, and finally platform and User-Agent headers.
     */
    private void setupHeaders(Http http, RequestBase request) {
        String auth = request.getAuthorizationHeader();
        if (auth != null) {
            http.addHeader("Authorization", auth);
        }

        http.addHeader("Accept", "application/json; charset=UTF-8");
        http.addHeader("Content-Type", "application/json; charset=UTF-8");
        HashMap<String, String> headers = request.getHTTPHeaders();
        if (headers != null) {
            for (String s : headers.keySet()) {
                http.addHeader(s, headers.get(s));
            }
        }

        // Auth headers
        byte[] nonce = new byte[32];
        // 32 random bytes per request, Base64-encoded with NO_WRAP so the value stays on one
        // header line.
        new SecureRandom().nextBytes(nonce);
        String nonceEncoded = Base64.encodeToString(nonce, Base64.NO_WRAP);

        // Locale.US keeps day and month names in English whatever the device locale. The
        // upper-cased string goes into both the signed text and the date header, so the two match
        // exactly.
        SimpleDateFormat format = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date()).toUpperCase();

        // Signed text is method, content type, nonce, date and URL, one per line, with the
        // optional x-mint values added below.
        String requestSignature = String.format("%s\n%s\n%s\n%s\n%s",
                request.getMethod(),
                "application/json; charset=UTF-8",
                nonceEncoded,
                date,
                request.getURL());
        if (headers != null) {
            if (headers.containsKey(X_MINT_PRO)) {
                requestSignature += String.format("\n%s", headers.get(X_MINT_PRO));
                http.addHeader(X_MINT_PRO, headers.get(X_MINT_PRO));
            }
            if (headers.containsKey(X_MINT_IAP)) {
                requestSignature += String.format("\n%s", headers.get(X_MINT_IAP));
                http.addHeader(X_MINT_IAP, headers.get(X_MINT_IAP));
            }
        }
        // If HMAC computation fails, the error is logged and an empty x-mint-signature header is
        // still sent.
        String signature = "";
        try {
            signature = Signature.calculateRFC2104HMAC(requestSignature,
                    request.getAppSettings().getApiSecretKey());
        } catch (SignatureException e) {
            LOG.log(Level.SEVERE, "Calculate HMAC signature", e);
        }

        http.addHeader("date", date);
        http.addHeader("x-mint-api-key", request.getAppSettings().getApiKey());
        http.addHeader("x-mint-nonce", nonceEncoded);
        http.addHeader("x-mint-signature", signature);

        // Other headers
        http.addHeader("x-mint-platform", "android");
        http.addHeader("x-mint-app-version", "7");

        // Combines the app name from settings, fixed app version values, Android release and SDK
        // level, and the device manufacturer and model.
        http.addHeader("User-Agent", String.format("%s %s/%s; Android %s/%s; %s %s",
                request.getAppSettings().getAppName(),
                "1.1.0",
                110,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL
        ));
    }
}
