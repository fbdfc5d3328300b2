/*
 * Builds and runs a single HTTP request. The caller adds url parameters, headers, an optional
 * UTF-8 body and an optional output file, then calls send, which stores the status code, reason
 * phrase and text body for the getters. A successful reply goes to the output file when one is
 * set, otherwise into a string. An error reply always becomes a string. Progress is reported
 * through CopyProgressHelper only when a listener and a positive size are both available.
 */
package com.meldenex.common.api;

import com.meldenex.common.api.io.CopyProgressHelper;
import com.meldenex.common.api.io.Files;
import com.meldenex.common.api.io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection. An error status does not throw: its body is read
 * like any other and kept for getResponseMessage.
 */
public class Http {

    public interface ProgressListener {
        void onProgress(float p);
    }

    private static final int TIMEOUT = 60 * 1000;

    private final String method;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * -1 means unset; send then falls back to the Content-Length header.
     */
    private long contentLength = -1;
    private String data;
    private File output;

    private int responseCode;
    private String responseString;
    private String responseMessage;

    public Http(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParam(String name, String value) {
        try {
            // Each call appends one encoded pair, starting the query with ? or continuing it with
            // &. For example, url "x" plus ("a", "b c") then ("d", "e") gives "x?a=b+c&d=e".
            url += (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The expected size of the response body, for progress; -1 when unknown. */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setOutput(File output) {
        this.output = output;
    }

    public void send(final ProgressListener l) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Asking for identity encoding keeps the reported content length equal to the bytes
            // read, which the progress calculation relies on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (data != null) {
                byte[] body = data.getBytes("UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request and reads the status, so it has to come after the
            // body is written.
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            // Any status below 300 counts as success; 300 and above read the error stream.
            boolean success = responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when there is no body; then only the code and reason
            // phrase are kept.
            if (in == null) return;
            // A size set by the caller wins; otherwise the Content-Length header is used, which is
            // -1 when absent and leaves progress off.
            long total = contentLength > 0 ? contentLength : connection.getContentLength();
            CopyProgressHelper progress = l == null || total <= 0 ? null : new CopyProgressHelper(total) {
                @Override
                public void onProgress(float progressPercent) {
                    l.onProgress(progressPercent);
                }
            };
            try {
                if (success && output != null) {
                    Files.copy(in, output, progress);
                } else {
                    responseString = new String(Streams.readAll(in, progress), "UTF-8");
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    /** The error body when there is one, else the reason phrase. */
    public String getResponseMessage() {
        return responseString != null && !responseString.isEmpty() ? responseString : responseMessage;
    }
}
