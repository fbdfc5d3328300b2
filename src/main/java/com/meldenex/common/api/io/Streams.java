/*
 * Reads stream contents into memory. readAll copies a whole stream into a growing
 * ByteArrayOutputStream through Files.copy and returns the bytes. readFully fills a given array
 * range with repeated reads until the range is full or the stream ends, and returns how many bytes
 * it got.
 */
package com.meldenex.common.api.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams
{
    public static byte[] readAll(InputStream is, final CopyProgressListener progressListener)
        throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Files.copy(is, os, progressListener);
        return os.toByteArray();
    }

    public static int readFully(InputStream is, byte[] buff, final CopyProgressListener progressListener)
        throws IOException
    {
        return readFully(is, buff, 0, buff.length, progressListener);
    }

    public static int readFully(InputStream is, byte[] buff, int start, int length,
                                final CopyProgressListener progressListener)
        throws IOException
    {
        // A single read may return fewer bytes than asked, hence the loop. If the stream ends
        // early the shorter count is returned: length 10 with 6 bytes left gives 6. Length 0
        // returns 0 without reading.
        int totalReaded = 0;
        while (totalReaded < length) {
            int readed = is.read(buff, start + totalReaded, length - totalReaded);
            if (readed < 0) break;
            totalReaded += readed;

            if (progressListener != null) {
                progressListener.onCopyProgress(totalReaded);
            }
        }
        return totalReaded;
    }
}
