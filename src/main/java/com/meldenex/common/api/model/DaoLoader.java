/*
 * Caches the last loaded value, so a restarted loader redelivers it at once and reloads only when
 * content changed or nothing is cached. Stopping cancels a running load, and reset drops the
 * cache.
 */
package com.meldenex.common.api.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that runs loadInBackground (typically a Dao query) when started and keeps its result.
 */
public abstract class DaoLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    public DaoLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) deliverResult(result);
        if (takeContentChanged() || result == null) forceLoad();
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        // The cache is updated even while stopped, so the next start delivers it.
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
