/*
 * ScrollView whose fling does nothing, so scrolling stops as soon as the finger lifts;
 * FoilsScrollerCustomView uses one as its scroll_view.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.logging.Logger;

public class FoilsScrollView extends ScrollView {

	private static final Logger LOG = Logger.getLogger(FoilsScrollView.class.getName());

	public FoilsScrollView(Context context) {
		super(context);
	}

	public FoilsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FoilsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Flinging is disabled.
	@Override
	public void fling(int velocityY) {
	}
}
