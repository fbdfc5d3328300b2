package com.meldenex.common.api.io;

/**
 * Helper class that converts absolute progress (in bytes) to a relative progress.
 * Useful when want to display progress to the user
 */
public abstract class CopyProgressHelper
    implements CopyProgressListener
{
    private final long totalSize;

    public CopyProgressHelper(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public final void onCopyProgress(long currentProgress) {
        float progressPercent = currentProgress / ((float) totalSize);
        onProgress(progressPercent);
    }

    public abstract void onProgress(float progressPercent);
}
