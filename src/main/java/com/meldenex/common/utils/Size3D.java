/*
 * A mutable width, height and length triple that can be passed between Android components as a
 * Parcelable. Equality and hashing compare raw float bits. The parcel stores the three floats in a
 * fixed order that the parcel constructor reads back.
 */
package com.meldenex.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class Size3D implements Parcelable {

    private float mWidth;
    private float mHeight;
    private float mLength;

    public Size3D() {
        this(0, 0, 0);
    }

    /**
     * Copies the three values, so later setters on either object do not affect the other.
     */
    public Size3D(Size3D s) {
        this(s.mWidth, s.mHeight, s.mLength);
    }

    public Size3D(float w, float h, float l) {
        mWidth = w;
        mHeight = h;
        mLength = l;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getLength() {
        return mLength;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public void setLength(float length) {
        mLength = length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Size3D) {
            Size3D other = (Size3D) obj;
            // Comparing floatToIntBits makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==,
            // which keeps equals consistent with hashCode.
            return Float.floatToIntBits(mWidth) == Float.floatToIntBits(other.mWidth) &&
                    Float.floatToIntBits(mHeight) == Float.floatToIntBits(other.mHeight) &&
                    Float.floatToIntBits(mLength) == Float.floatToIntBits(other.mLength);
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints, for example, 1.0x2.0x3.0.
        return mWidth + "x" + mHeight + "x" + mLength;
    }

    @Override
    public int hashCode() {
        // XORs the same bit patterns that equals compares, so equal sizes always hash alike.
        return Float.floatToIntBits(mWidth) ^ Float.floatToIntBits(mHeight) ^ Float.floatToIntBits(mLength);
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order width, height, length must match the reads in Size3D(Parcel); changing one
        // without the other swaps dimensions.
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeFloat(mLength);
    }

    public static final Parcelable.Creator<Size3D> CREATOR = new Parcelable.Creator<Size3D>() {
        @Override
        public Size3D createFromParcel(Parcel source) {
            return new Size3D(source);
        }

        @Override
        public Size3D[] newArray(int size) {
            return new Size3D[size];
        }
    };

    protected Size3D(Parcel in) {
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        mLength = in.readFloat();
    }
}
