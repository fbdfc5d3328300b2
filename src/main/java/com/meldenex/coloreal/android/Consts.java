package com.meldenex.coloreal.android;

public class Consts {
    /** Selectors that every user has; the first is downloaded on the first start. */
    public static final long[] DEFAULT_SELECTORS = {1};
    /** Largest CIE76 distance at which a foil counts as a similar colour. */
    public static final double COLOR_DELTA_E = 10;
    public static final int MAX_SIMILAR_COLORS = 10;
}
