/*
 * Binds a camera to this view's surface through the holder callbacks. Each time the surface
 * appears or changes size, the preview is pointed at the holder, turned 90 degrees and started.
 * When the surface is destroyed, the camera is stopped and released. setCamera can swap the camera
 * at any time.
 */
package com.meldenex.coloreal.android.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview, turned to portrait, and releases the camera when the surface goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Registering the callback is what makes the surface events below reach this view; without
        // it the preview never starts.
        getHolder().addCallback(this);
    }

    /** Shows another camera, or none; a surface that is already there shows it at once. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // Only a valid surface can take a preview display; otherwise surfaceCreated runs later,
        // when the surface appears.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) surfaceCreated(getHolder());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(getClass().getName(), "Can't start the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) return;
        camera.stopPreview();
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
    }
}
