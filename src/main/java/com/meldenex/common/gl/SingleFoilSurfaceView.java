/*
 * Shows the cards from setFoils one page per view width on a continuously redrawn GL surface,
 * pages between them with touch gestures, and tilts the rendering with the device's rotation
 * vector sensor. Gestures from CustomGestureDetector drive an OverScroller; computeScroll copies
 * its x position into positionX, passes it negated to GLSingleFoilRenderer, and snaps to the
 * nearest card once the finger is up. Edge glows are drawn on the view's canvas above the GL
 * content when scrolling hits either end. Callers must set the caches before init, call init
 * before setFoils or startSensors, and pair startSensors with stopSensors.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.GLCacheIdSupplier;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.helpers.CustomEdgeEffect;
import com.meldenex.common.helpers.CustomGestureDetector;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.model.ColourCard;

import java.util.List;
import java.util.logging.Logger;

public class SingleFoilSurfaceView extends GLSurfaceView implements SensorEventListener, CustomGestureDetector.OnGestureListener, GLCacheIdSupplier {
    /**
     * Both caches are handed to the renderer inside init, so they must be set before it; a cache
     * set afterwards only replaces this field.
     */
    private TextureCache textureCache;
    private ShaderCache shaderCache;

    public void setTextureCache(TextureCache cache) {
        this.textureCache = cache;
    }

    public void setShaderCache(ShaderCache cache) {
        this.shaderCache = cache;
    }

    @Override
    public String getGLCacheId() {
        // Every instance returns the same id, the class name.
        return getClass().getName();
    }
    /**
     * True from onDown until the gesture ends; while it is set, computeScroll does not snap to a
     * card.
     */
    private boolean isDown;

    /**
     * Reference orientation from the first sensor event; later readings are measured against it.
     */
    private float[] initialPositionRotationMatrix = new float[9];
    private float[] positionRotationMatrix = new float[9];
    private boolean rotationMatrixSet = false;

    private static final Logger LOG = Logger.getLogger(SingleFoilSurfaceView.class.getName());
    private GLSingleFoilRenderer mRenderer;

    private CustomGestureDetector detector;
    private OverScroller mScroller;
    /**
     * Horizontal offset in pixels, copied from the scroller in computeScroll; card i starts at i *
     * getWidth().
     */
    private int positionX = 0;
    private int positionY = 0;

    /**
     * Set once a glow has been pulled or absorbed, so computeScroll does not absorb again until
     * releaseEdgeEffects clears it.
     */
    private boolean mEdgeEffectRightActive;

    private boolean mEdgeEffectLeftActive;

    private boolean isScrollAllowed = true;

    /**
     * Set by setFoils; the layout listener in init waits for it before jumping to the active card.
     */
    private boolean loaded = false;

    private CustomEdgeEffect mEdgeEffectRight;

    private CustomEdgeEffect mEdgeEffectLeft;

    private SensorManager mSensorManager;

    private FoilInterface foilInterface;
    private int numberOfFoils;
    private int activeIndex;

    private boolean isPhone = false;

    private Context context;

    public SingleFoilSurfaceView(Context context) {
        super(context);

    }

    public SingleFoilSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public
    void init(Context context, IAppSettings appSettings) {
        this.context = context;


        // A SurfaceView skips onDraw by default, and the edge glows are drawn in onDraw.
        this.setWillNotDraw(false);

        detector = new CustomGestureDetector(context, this);

        setEGLContextClientVersion(2);
        // 8-bit RGBA with a 24-bit depth buffer and an 8-bit stencil buffer; this has to be chosen
        // before setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);

        // Keeps the GL context, and with it textures and programs, across pause where the device
        // allows it.
        setPreserveEGLContextOnPause(true);

        mRenderer = new GLSingleFoilRenderer(context, this, false, textureCache, shaderCache, appSettings);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        mScroller = new OverScroller(context);
        mEdgeEffectLeft = new CustomEdgeEffect(context);
        mEdgeEffectRight = new CustomEdgeEffect(context);

        final SingleFoilSurfaceView view = this;
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The first layout after setFoils jumps instantly to the active card and
                        // unregisters the listener; earlier layouts leave it registered. Example:
                        // activeIndex 2, width 1080 and positionX 0 scroll 2160 px in 0 ms, which
                        // computeScroll applies at once.
                        if (loaded) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mScroller.startScroll(positionX, positionY, activeIndex * getWidth(), 0, 0);

                            ViewCompat.postInvalidateOnAnimation(SingleFoilSurfaceView.this);

                            computeScroll();
                        }
                    }
                });

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The first reading becomes the reference and the renderer gets the identity; each later
        // reading is turned into a rotation relative to that reference.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationMatrix = new float[9];
            float[] correctedMatrix;

            SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);


            if (!rotationMatrixSet) {
                rotationMatrixSet = true;
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, initialPositionRotationMatrix);
                mRenderer.deviceOrientationMatrix = new float[]{
                        1.0f, 0.0f, 0.0f,
                        0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 1.0f,
                };
            } else {
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, positionRotationMatrix);


                float[] orientation = new float[3];
                // getAngleChange gives azimuth, pitch and roll change in radians against the
                // reference; roll is negated while converting to degrees.
                SensorManager.getAngleChange(orientation, positionRotationMatrix, initialPositionRotationMatrix);
                orientation[0] = (float) (Math.toDegrees(orientation[0]));
                orientation[1] = (float) (Math.toDegrees(orientation[1]));
                orientation[2] = (float) (Math.toDegrees(-orientation[2]));


                float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);


                // Applies pitch about X, roll about Y, then azimuth offset by 180 degrees about Z.
                Matrix.rotateM(modelMatrix, 0, orientation[1], 1.0f, 0.0f, 0.0f);

                Matrix.rotateM(modelMatrix, 0, orientation[2], 0.0f, 1.0f, 0.0f);
                Matrix.rotateM(modelMatrix, 0, orientation[0] - 180.0f, 0.0f, 0.0f, 1.0f);


                // android.opengl.Matrix is column-major, so indices 0-2, 4-6 and 8-10 are the
                // rotation columns and 12-14 the translation column, zero here; the renderer
                // receives these 12 values.
                correctedMatrix = new float[]{
                        modelMatrix[0], modelMatrix[1], modelMatrix[2],
                        modelMatrix[4], modelMatrix[5], modelMatrix[6],
                        modelMatrix[8], modelMatrix[9], modelMatrix[10],
                        modelMatrix[12], modelMatrix[13], modelMatrix[14]
                };
                mRenderer.deviceOrientationMatrix = correctedMatrix;

            }

        }
    }

    public void startSensors() {
        // Registers every rotation vector sensor found; without one, this view never updates the
        // renderer's orientation.
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        if (deviceSensors.size() > 0) {
            Sensor sensor;


            for (int i = 0; i < deviceSensors.size(); ++i) {
                sensor = deviceSensors.get(i);
                if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }

    }

    public void stopSensors() {
        // Unregisters this listener from all sensors.
        mSensorManager.unregisterListener(this);
    }

    public void setActiveEnvironmentMapping(boolean isActive) {
        mRenderer.setActiveEnvironmentMapping(isActive);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event so the whole gesture stream reaches the detector.
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops any fling or snap, and isDown blocks snapping until the gesture ends.
        isDown = true;
        releaseEdgeEffects();
        mScroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (foilInterface != null) {
            foilInterface.foilWasTapped();
        }
        resetScrollWithAnimation();
        return true;
    }

    /**
     * Moves by distanceX, clamping at both ends and pulling the glow on the side overrun; duration
     * 0 makes computeScroll jump there on the next frame.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isScrollAllowed) {
            return false;
        }
        int newpositionX = 0;
        mScroller.forceFinished(true);

        newpositionX = (int) distanceX + positionX;

        int distance = (int) distanceX;

        // Left overrun: positionX 100 and distanceX -300 give newpositionX -200 and distance -100,
        // landing at 0. Right overrun with 3 cards at width 1080 (max 2160): positionX 2100 and
        // distanceX 200 give 2300 and distance 60, landing at 2160. The pull uses the unclamped
        // distance.
        if (newpositionX < 0) {
            mEdgeEffectLeft.onPull((float) distance / getWidth());
            mEdgeEffectLeftActive = true;
            distance = distance - newpositionX;
        } else if (newpositionX > getMaxHorizontal()) {
            mEdgeEffectRight.onPull((float) distance / getWidth());
            mEdgeEffectRightActive = true;
            distance = (distance - (newpositionX - getMaxHorizontal()));
        }
        mScroller.startScroll(positionX, positionY, distance, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        resetScrollWithAnimation();
        // Card index from the current x, e.g. 2500 / 1080 = 2.
        int currentIndex = Math.abs(mScroller.getCurrX()) / getWidth();
        if (foilInterface != null) {
            foilInterface.foilLongPressed(currentIndex);
        }
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Cancelling first leaves getCurrX at the last position reached; the fling is bounded
        // between the current card and the next one and is skipped on the last card.
        resetScrollWithAnimation();

        int currentIndex = Math.abs(mScroller.getCurrX()) / getWidth();
        if (currentIndex < numberOfFoils - 1) {
            int velocityXchange = -((int) velocityX);
            mScroller.fling(positionX, positionY, velocityXchange, -(int) velocityY, currentIndex * getWidth(), (currentIndex + 1) * getWidth(), 0, getHeight());
        }

        return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
        // Clears isDown so the next computeScroll snaps to a card.
        resetScrollWithAnimation();
        return true;
    }

    private void resetScrollWithAnimation() {
        isDown = false;
        releaseEdgeEffects();
        mScroller.forceFinished(true);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Needs init to have run, since it calls the renderer; the list size sets numberOfFoils and
     * with it the scroll range.
     */
    public void setFoils(List<ColourCard> cards, int activeIndex, FoilInterface foilInterface) {
        this.activeIndex = activeIndex;
        this.numberOfFoils = cards.size();
        this.foilInterface = foilInterface;
        mRenderer.resetMagicValues();
        mRenderer.setSelectedFoils(cards, activeIndex, foilInterface);

        loaded = true;
    }

    public void setAllowedScroll(boolean isScrollAllowed) {
        this.isScrollAllowed = isScrollAllowed;
    }

    @Override
    public void computeScroll() {
        // While scrolling is disallowed or no cards are set, the position and the renderer's
        // scroll stay unchanged.
        if (!isScrollAllowed) {
            return;
        }
        if (numberOfFoils != 0) {
            super.computeScroll();
            if (mScroller.computeScrollOffset()) {

                positionX = mScroller.getCurrX();
                positionY = mScroller.getCurrY();

                // The renderer gets the negated offset plus the page width.
                mRenderer.setScroll(-positionX, this.getWidth());
                // A fling that reaches an end absorbs into that side's glow only once until
                // releaseEdgeEffects resets the flags.
                if (positionX <= 0 && mEdgeEffectLeft.isFinished() &&
                        !mEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb((int) mScroller.getCurrVelocity());
                    mEdgeEffectLeftActive = true;
                } else if (positionX >= getMaxHorizontal() &&
                        mEdgeEffectRight.isFinished() &&
                        !mEdgeEffectRightActive) {
                    mEdgeEffectRight.onAbsorb((int) mScroller.getCurrVelocity());
                    mEdgeEffectRightActive = true;
                }
                ViewCompat.postInvalidateOnAnimation(this);

            } else {
                // Once the scroller is idle, the position is clamped to 0..getMaxHorizontal before
                // snapping.
                mScroller.springBack(positionX, positionY, 0, getMaxHorizontal(), 0, getHeight());
                mScroller.forceFinished(true);
                positionX = mScroller.getCurrX();

                if (!isDown) {
                    // Distance past the card start. Width 1080, positionX 1700 gives 620, above
                    // 540, so it scrolls +460 to 2160 over 300 ms; 1300 gives 220 and scrolls -220
                    // to 1080. A remainder of 0 starts nothing, which ends the loop; negative
                    // positionX gives a negative remainder and no snap.
                    float remainder = positionX - (Math.abs(positionX) / this.getWidth()) * this.getWidth();

                    if (remainder > this.getWidth() * .5f) {
                        mScroller.startScroll(positionX, mScroller.getCurrY(), (this.getWidth() - (int) remainder), 0, 300);
                        ViewCompat.postInvalidateOnAnimation(this);
                    } else if (remainder <= this.getWidth() * .5f && remainder > 0) {
                        mScroller.startScroll(positionX, mScroller.getCurrY(), -(int) remainder, 0, 300);
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
            }
        }
    }

    private int getMaxHorizontal() {
        // Rightmost offset, (numberOfFoils - 1) pages; e.g. 3 cards at 1080 px give 2160.
        return Math.abs((numberOfFoils - 1) * this.getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The GL content lies on the surface below; the canvas only adds the glows.
        drawEdgeEffectsUnclipped(canvas);
    }

    private void drawEdgeEffectsUnclipped(Canvas canvas) {
        // The methods below rotate and translate the canvas as needed before drawing the glow,
        // since the edge effect always draws a top-glow at 0,0.
        boolean needsInvalidate = false;

        final int height = canvas.getHeight();
        final int width = canvas.getWidth();

        if (!mEdgeEffectLeft.isFinished()) {
            final int restoreCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Moves the origin to the bottom-left and turns -90 degrees so the glow's top edge
            // runs along the left side.
            canvas.translate(0, height);
            canvas.rotate(-90, 0, 0);
            mEdgeEffectLeft.setSize(height, height);
            if (mEdgeEffectLeft.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!mEdgeEffectRight.isFinished()) {
            final int restoreCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Moves the origin to the top-right and turns 90 degrees so the glow runs along the
            // right side.
            canvas.translate(width, 0);
            canvas.rotate(90, 0, 0);
            mEdgeEffectRight.setSize(height, height);
            if (mEdgeEffectRight.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }

        // Keeps redrawing while either glow still animates.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void releaseEdgeEffects() {
        // Clearing the flags lets the next overrun pull or absorb again.
        mEdgeEffectRightActive = false;
        mEdgeEffectLeftActive = false;
        mEdgeEffectLeft.onRelease();
        mEdgeEffectRight.onRelease();
    }
}
