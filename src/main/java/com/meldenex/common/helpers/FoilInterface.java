package com.meldenex.common.helpers;

/**
 * What SingleFoilSurfaceView and its renderer tell the screen that shows the foils. All three are
 * called on the UI thread.
 */
public interface FoilInterface {

    /** The scroll came to rest on the foil at this position. */
    void foilWasSet(int position);

    void foilWasTapped();

    void foilLongPressed(int position);
}
