/*
 * Opens an InputStream for a URI, reading packaged assets through the AssetManager and all other
 * URIs through the ContentResolver; the caller must close the stream.
 */
package com.meldenex.common.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class StreamOpener {

    public static InputStream open(Context ctx, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())
                && uri.getPath().startsWith("/android_asset/")) {
            // Asset URIs are opened through the AssetManager
            String name = uri.getPath().substring(15);
            return ctx.getAssets().open(name);
        } else {
            return ctx.getContentResolver().openInputStream(uri);
        }
    }

    private StreamOpener() {
    }
}
