/*
 * Lets the user pick a color by touching a live camera preview. onCreate asks for the camera
 * permission and, once it is granted, setup opens the camera, adds a CameraPreview and listens for
 * touches. A touch calls takePicture, whose callback decodes and rotates the photo, maps the touch
 * point into it, averages a small square of pixels and hands the color to setViewToPosition and
 * startFoilActivity. mCamera and capturing are shared by the touch listener and by
 * onPause/onResume, which release the camera at pause and reopen it at resume. One second after
 * the thumbnail appears, SingleFoilActivity opens with the color as 0..1 floats and this screen
 * finishes.
 */
package com.meldenex.coloreal.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.CameraPreview;

public class PickFromCameraActivity extends AppCompatActivity {

    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult acts only
     * on a result that carries it.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 0;

    public static final String EXTRA_RED = "com.meldenex.coloreal.android.PickFromCameraActivity.EXTRA_RED";
    public static final String EXTRA_GREEN = "com.meldenex.coloreal.android.PickFromCameraActivity.EXTRA_GREEN";
    public static final String EXTRA_BLUE = "com.meldenex.coloreal.android.PickFromCameraActivity.EXTRA_BLUE";

    /**
     * Null when Camera.open failed or after onPause released it; the touch listener ignores
     * touches while it is null.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout preview;
    private ImageButton imageView_showcase;
    /**
     * Set when a picture is requested and cleared only when onPause releases the camera.
     */
    private boolean capturing;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_from_camera);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preview = findViewById(R.id.camera_preview);
        imageView_showcase = findViewById(R.id.imageView_showcase);

        // Without the permission, setup is deferred until onRequestPermissionsResult reports a
        // grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        } else {
            setup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults counts as a denial. On denial setup never runs, so mPreview stays
        // null and onResume does not try to open the camera.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setup();
        } else {
            //no permissions
            preview.setVisibility(View.GONE);
            imageView_showcase.setVisibility(View.GONE);
        }
    }

    /**
     * getCameraInstance may return null; CameraPreview then receives null, and the touch
     * listener's mCamera check keeps captures from starting.
     */
    private void setup() {
        // Create an instance of Camera
        mCamera = getCameraInstance();

        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        preview.addView(mPreview);

        // Only ACTION_DOWN starts a capture, and only with a camera and no capture begun before it.
        // Returning true consumes the gesture, so a drag does not fire more captures.
        mPreview.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mCamera != null && !capturing) {
                takePicture(event);
                return true;
            }

            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera released at pause is opened again for the preview.
        if (mPreview != null && mCamera == null) {
            mCamera = getCameraInstance();
            mPreview.setCamera(mCamera);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Other apps, and this screen opened again, get the camera only once it is released. A
        // capture that the release cuts off may be started again.
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
            capturing = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void takePicture(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        // Touch coordinates are relative to mPreview. They are offset by the showcase view's left
        // and top edges, and the results are used both to sample the photo and to place the
        // thumbnail.
        final float relativePosX = x - imageView_showcase.getLeft();
        final float relativePosY = y - imageView_showcase.getTop();

        // The picture callback runs after the shutter. relativePosX/Y were captured above, so
        // later touches do not change which point is sampled. The screen takes one picture: the
        // camera takes no other while this one runs, nor after it, when its preview has stopped.
        capturing = true;
        mCamera.takePicture(null, null, (data, camera) -> {
            // The decoded JPEG is turned 90 degrees, so its width and height line up with the
            // preview before the scale factors are taken.
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            // Scale factors map preview pixels to photo pixels: a 1080-pixel-wide photo shown in a
            // 540-pixel preview gives factorX 2, so relativePosX 100 samples column 200.
            float factorX = (float) bmp.getWidth() / mPreview.getWidth();
            float factorY = (float) bmp.getHeight() / mPreview.getHeight();

            int colorX = (int) (relativePosX * factorX);
            int colorY = (int) (relativePosY * factorY);

            // The sample square is 2 * size wide and starts offsetX/offsetY before the point,
            // clamped at 0, so for colorX 200 it covers columns 190 to 209. At the right edge it
            // is cut short: with a width of 1080 and crop_x 1065, crop_width becomes 15.
            int size = 10;
            int offsetX = 10;
            int offsetY = 10;
            int crop_x = Math.max(colorX - offsetX, 0);
            int crop_y = Math.max(colorY - offsetY, 0);
            int crop_width = size * 2;
            if (crop_x + crop_width > bmp.getWidth()) {
                crop_width = bmp.getWidth() - crop_x;
            }
            int crop_height = size * 2;
            if (crop_y + crop_height > bmp.getHeight()) {
                crop_height = bmp.getHeight() - crop_y;
            }
            // When the start lies at or past the bitmap edge, the cut width or height comes out
            // zero or negative; the start then moves back by size and the extent becomes size.
            if (crop_height <= 0) {
                crop_y -= size;
                crop_height = size;
            }
            if (crop_width <= 0) {
                crop_x -= size;
                crop_width = size;
            }
            Bitmap crop = Bitmap.createBitmap(bmp, crop_x, crop_y, crop_width, crop_height);

            @ColorInt int color = computeAverageColor(crop);

            // The thumbnail is placed at the unscaled preview point, not at the photo point.
            setViewToPosition(color, (int) relativePosX, (int) relativePosY);
            startFoilActivity(color);
        });
    }

    private void setViewToPosition(@ColorInt int color, int relativePosX, int relativePosY) {
        // A 100 x 100 bitmap filled with the color; the size the view shows comes from its layout.
        Bitmap newBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        newBitmap.eraseColor(color);
        imageView_showcase.setImageBitmap(newBitmap);
        imageView_showcase.setBackgroundResource(R.drawable.normal_shape);
        ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams)imageView_showcase.getLayoutParams());
        // Each margin is the point minus half of foil_thumbnail_size, which centres the thumbnail
        // on the point: at 200 with a 60-pixel thumbnail the margin is 170.
        layoutParams.topMargin = relativePosY - getResources().getDimensionPixelSize(R.dimen.foil_thumbnail_size) / 2;
        layoutParams.leftMargin = relativePosX - getResources().getDimensionPixelSize(R.dimen.foil_thumbnail_size) / 2;
        imageView_showcase.setLayoutParams(layoutParams);
        imageView_showcase.setVisibility(View.VISIBLE);
    }

    private void startFoilActivity(@ColorInt int color) {
        // Handler() binds to the looper of the calling thread. The one-second delay keeps the
        // thumbnail on screen before SingleFoilActivity opens, and finish then takes this screen
        // off the back stack.
        new Handler().postDelayed(() -> {
            // Each channel is divided by 255, so 255 gives 1.0 and 51 gives 0.2.
            startActivity(SingleFoilActivity.getRGBIntent(PickFromCameraActivity.this,
                    Color.red(color)/255.0f, Color.green(color)/255.0f, Color.blue(color)/255.0f));
            finish();
        }, 1000);
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance() {
        // Any exception from Camera.open is logged and turned into a null result, which callers
        // store and pass on to CameraPreview.
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e(getClass().getName(), "Can't open camera", e);
        }
        return c;
    }

    @ColorInt
    private int computeAverageColor(Bitmap bmp) {
        // Channel sums are kept in long and divided with integer division, so the average
        // truncates: red values 10 and 13 give 23 / 2 = 11.
        long r = 0;
        long g = 0;
        long b = 0;

        long count = 0;

        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int color = bmp.getPixel(x, y);
                r += Color.red(color);
                g += Color.green(color);
                b += Color.blue(color);

                count++;
            }
        }

        r /= count;
        g /= count;
        b /= count;

        // The averages are whole numbers widened to float, so Math.round in getColor returns them
        // unchanged.
        return getColor(r, g, b);
    }

    public int getColor(float r, float g, float b) {
        return Color.rgb(Math.round(r), Math.round(g), Math.round(b));
    }
}
