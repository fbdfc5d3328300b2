package com.meldenex.common.api.io;

public interface CopyProgressListener
{
    /**
     * Callback that is called periodically to report absolute progress of the current copy function. Implementation
     * may reduce the amount of calls to this method if needed.
     *
     * @param currentProgressBytes Number of bytes that were copied so far
     */
    void onCopyProgress(long currentProgressBytes);
}
