/*
 * Builds Uri values for app content: a resource Uri from the package name and numeric resource id,
 * or a file Uri under the bundled asset folder.
 */
package com.meldenex.common.utils;

import android.content.Context;
import android.net.Uri;

public class Util {

    public static Uri getResourceUri(Context ctx, int resourceId) {
        String prefix = "android.resource://" + ctx.getPackageName() + "/";
        return Uri.parse(prefix + resourceId);
    }

    public static Uri getAssetUri(String path, String name) {
        return getAssetUri(path + "/" + name);
    }

    public static Uri getAssetUri(String relativePath) {
        return Uri.parse("file:///android_asset/" + relativePath);
    }

    private Util() {
    }
}
