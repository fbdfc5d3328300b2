package com.meldenex.common.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TextResourceReader {

    private static final Logger LOG = Logger.getLogger(TextResourceReader.class.getName());

    /**
     * Reads a raw resource as UTF-8 text, keeping a line break after every line so that a comment
     * or a preprocessor line ends where it did. Returns null when the resource can't be read.
     */
    public static String readTextFileFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try (InputStream inputStream = context.getResources().openRawResource(resourceId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Can't read resource: " + resourceId, e);
            return null;
        }
        return body.toString();
    }

    private TextResourceReader() {
    }
}
