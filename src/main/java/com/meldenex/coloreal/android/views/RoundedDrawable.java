package com.meldenex.coloreal.android.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that holds Bitmap in round corner view on colour library screen.
 */
public class RoundedDrawable extends Drawable {

    private final BitmapShader mBitmapShader;
    private final Paint mPaint;
    private final RectF mRect = new RectF();
    private final int mMargin;
    private final float mRounded;
    private final Paint mTextPaint;
    private final String mTextToDraw;
    private int mLeftMargin;
    private int mTopMargin;
    private int mFontColor;

    private boolean mIsLeftHanded = false;

    /**
     * Constructor.
     *
     * @param bitmap Bitmap from which to create round corner drawable
     * @param margin margin on each side of the bounds
     * @param rounded radius of round corner
     * @param textToDraw text to draw on bitmap
     * @param fontColor font color used for drawing text
     * @param fontSize font size
     * @param leftMargin left margin where text will be drawn on X axis
     * @param topMargin top margin where text will be drawn on Y axis
     * @param isLeftHanded if the text should be mirrored for left-handed mode
     */

    public RoundedDrawable(Bitmap bitmap,
                           int margin,
                           float rounded,
                           String textToDraw,
                           int fontColor,
                           int fontSize,
                           int leftMargin,
                           int topMargin,
                           boolean isLeftHanded) {
        mTextToDraw = textToDraw;
        mFontColor = fontColor;
        // With REPEAT, a bitmap smaller than the bounds is tiled rather than stretched.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColorFilter(null);
        mPaint.setShader(mBitmapShader);

        mMargin = margin;
        mRounded = rounded;

        mTextPaint = new Paint();
        mTextPaint.setColor(mFontColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(fontSize);

        mLeftMargin = leftMargin;
        mTopMargin = topMargin;

        mIsLeftHanded = isLeftHanded;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Insets by the margin on every side, starting from 0 rather than bounds.left/top. For
        // example, 100x60 bounds with margin 4 give (4,4)-(96,56).
        mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mRect, mRounded, mRounded, mPaint);

        int y = mTopMargin;

        // The mirroring below is undone at the end, so what the canvas draws next is not mirrored.
        int saveCount = canvas.save();
        if (mIsLeftHanded) {
            // Maps x to 2*mLeftMargin - x. A line of width 50 drawn at -50 with mLeftMargin 10
            // lands mirrored between 20 and 70.
            canvas.scale(-1, 1, mLeftMargin, y); // Mirror text horizontally in left-handed mode.
        }

        // Each "\n" starts a new line. The first baseline is at mTopMargin, and each following
        // line moves down by descent - ascent; for example, ascent -28 and descent 7 give a 35px
        // step.
        for(String line: mTextToDraw.split("\n")) {

            if(mIsLeftHanded) {
                canvas.drawText(line, -mTextPaint.measureText(line), y, mTextPaint);
            } else {
                canvas.drawText(line, mLeftMargin, y, mTextPaint);
            }

            y += mTextPaint.descent() - mTextPaint.ascent();
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // The corners outside the rounded rectangle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
