/*
 * Copies bytes between streams and files through one 4 KB buffer, and reports the running byte
 * count to an optional listener. Each File-based overload opens the ends given as File objects and
 * delegates to the stream-to-stream copy. It closes only the streams it opened, in a finally
 * block, so streams passed in by the caller stay open. The listener receives cumulative byte
 * totals, which CopyProgressHelper turns into a fraction.
 */
package com.meldenex.common.api.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Files
{
    /**
     * Bytes moved per read and write; the buffer is allocated fresh on each copy call.
     */
    private static final int BUF_SIZE = 4 * 1024;

    /**
     * Holds only static helpers, so instances cannot be created.
     */
    private Files() {}


    /**
     * Copies input stream to output and reports progress to listener from time to time.
     *
     * @throws IOException
     */
    public static void copy(final InputStream is, final OutputStream os,
                            final CopyProgressListener progressListener)
        throws IOException
    {
        // One buffer is reused across the loop, so each write uses only the first size bytes of
        // it.
        final byte[] buf = new byte[BUF_SIZE];
        long totalSize = 0;
        for (int size; (size = is.read(buf)) != -1;) {
            os.write(buf, 0, size);

            // The total is summed only when a listener exists. Reads of 4096 then 1000 bytes
            // report 4096, then 5096.
            if (progressListener != null) {
                totalSize += size;
                progressListener.onCopyProgress(totalSize);
            }
        }
    }

    public static void copy(final File inputFile, final File outputFile,
                            final CopyProgressListener progressListener)
        throws IOException
    {
        // Both are declared outside try so finally can close whichever one was actually opened; if
        // opening the output fails, the opened input is still closed.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            copy(in, out, progressListener);
        }
        finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }


    public static void copy(final File inputFile, final OutputStream out,
                            final CopyProgressListener progressListener)
        throws IOException
    {
        // Only the input file stream opened here is closed; the caller keeps ownership of out and
        // must close it.
        InputStream in = null;
        try {
            in = new FileInputStream(inputFile);
            copy(in, out, progressListener);
        }
        finally {
            if (in != null) in.close();
        }
    }

    public static void copy(final InputStream in, final File outputFile,
                            final CopyProgressListener progressListener)
        throws IOException
    {
        // The caller's input stream is left open; only the output file stream created here is
        // closed.
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            copy(in, out, progressListener);
        }
        finally {
            if (out != null) out.close();
        }
    }
}
