/*
 * Decodes a Bitmap from any URI that StreamOpener can open, at its native pixel size. It turns I/O
 * errors, out-of-memory errors and undecodable data into a BitmapLoadException. The stream is
 * closed in the finally block, so it is released whether decoding succeeds or throws.
 */
package com.meldenex.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class BitmapLoader {

    private static final Logger LOG = Logger.getLogger(BitmapLoader.class.getName());

    public static Bitmap load(Context ctx, Uri uri) throws BitmapLoadException {
        InputStream is = null;
        Bitmap bmp;
        try {
            is = StreamOpener.open(ctx, uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false; // For bitmap loading from the resources
            // decodeStream returns null rather than throwing when the bytes are not a recognisable
            // image; that case is checked after the stream is closed.
            bmp = BitmapFactory.decodeStream(is, null, opts);
        } catch (OutOfMemoryError e) {
            throw new BitmapLoadException("Can't load bitmap from: " + uri, e);
        } catch (IOException e) {
            throw new BitmapLoadException("Can't load bitmap from: " + uri, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
        if (bmp == null) {
            throw new BitmapLoadException("Can't decode bitmap from: " + uri);
        }
        return bmp;
    }

    private BitmapLoader() {
    }

    /**
     * Extends IOException, so callers that already catch IOException also catch this.
     */
    public static class BitmapLoadException extends IOException {

        public BitmapLoadException(String message) {
            super(message);
        }

        public BitmapLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
