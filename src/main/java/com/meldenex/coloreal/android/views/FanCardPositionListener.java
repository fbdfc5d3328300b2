/*
 * Callbacks for the card fan: tapped position, long-pressed card and scroll progress.
 */
package com.meldenex.coloreal.android.views;

import com.meldenex.common.model.ColourCard;

public interface FanCardPositionListener {
    void positionSelected(int position);
    void onLongClick(ColourCard foil);
    void scrolledToPosition(float progress);
}
