/*
 * AsyncTask base that holds its target only through a WeakReference, so a running task does not
 * keep the target alive; getRef returns null once the target is collected.
 */
package com.meldenex.common.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Ref, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<Ref> ref;

    public WeakAsyncTask(Ref ref) {
        this.ref = new WeakReference<>(ref);
    }

    protected Ref getRef() {
        return ref.get();
    }
}
