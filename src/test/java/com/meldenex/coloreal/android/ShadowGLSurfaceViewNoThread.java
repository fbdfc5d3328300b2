package com.meldenex.coloreal.android;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Keeps GLSurfaceView from starting its GL thread in tests: the renderer is only kept, for the
 * test to call as the GL thread would, and queued events run on the main looper.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewNoThread extends ShadowSurfaceView {

    public GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }
}
