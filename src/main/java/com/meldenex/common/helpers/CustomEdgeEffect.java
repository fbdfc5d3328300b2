package com.meldenex.common.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AnimationUtils;

/**
 * An edge glow like android.widget.EdgeEffect's, drawn by itself: a translucent arc along the top
 * edge, from (0, 0) over the width set with setSize, in the canvas' current transform. Pulling
 * grows it (either sign of the pull counts), releasing or absorbing a fling lets it fade out.
 */
public class CustomEdgeEffect {

    private static final int RECEDE_TIME = 600;
    private static final float MAX_DEPTH = 0.15f;
    private static final float PULL_GROWTH = 4f;
    private static final float ABSORB_FACTOR = 0.0005f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int width;
    private float strength;
    private float recedeFrom;
    private long recedeStart = -1;

    public CustomEdgeEffect(Context context) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setSize(int width, int height) {
        this.width = width;
    }

    public boolean isFinished() {
        return strength <= 0f;
    }

    public void onPull(float deltaDistance) {
        recedeStart = -1;
        strength = Math.min(1f, strength + Math.abs(deltaDistance) * PULL_GROWTH);
    }

    public void onAbsorb(int velocity) {
        strength = Math.min(1f, Math.max(strength, Math.abs(velocity) * ABSORB_FACTOR));
        onRelease();
    }

    public void onRelease() {
        if (!isFinished() && recedeStart < 0) {
            recedeFrom = strength;
            recedeStart = AnimationUtils.currentAnimationTimeMillis();
        }
    }

    /**
     * Returns true while the glow is still showing, so the caller draws again.
     */
    public boolean draw(Canvas canvas) {
        if (recedeStart >= 0) {
            float t = (AnimationUtils.currentAnimationTimeMillis() - recedeStart) / (float) RECEDE_TIME;
            strength = t >= 1f ? 0f : recedeFrom * (1f - t);
        }
        if (isFinished()) {
            recedeStart = -1;
            return false;
        }
        float depth = width * MAX_DEPTH * strength;
        oval.set(0, -depth, width, depth);
        paint.setAlpha((int) (128 * strength));
        canvas.drawOval(oval, paint);
        return true;
    }
}
