/*
 * Frames a scrolling FoilsView. Each constructor inflates a layout that holds a frame view, the
 * FoilsView and a FoilsScrollView, and forwards the scroll view's touches and scroll changes to
 * one listener each. setFrameSize sizes the frame to a number of FoilsView rows and pads the
 * FoilsView to match. The scroll position can be read and set as a fraction of the scrollable
 * range.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.meldenex.common.R;

import java.util.logging.Logger;

public class FoilsScrollerCustomView extends RelativeLayout {

	private static final Logger LOG = Logger.getLogger(FoilsScrollerCustomView.class.getName());
	
	private OnTouchListener onTouchListener;
	private OnScrollListener onScrollListener;
	private View frameView;
	private FoilsView contentView;
	private FoilsScrollView scrollView;
	
	public FoilsScrollerCustomView(Context context) {
		super(context);
		init();
	}
	
	public FoilsScrollerCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FoilsScrollerCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout must hold view_frame, a FoilsView with id materials_view and a
		// FoilsScrollView with id scroll_view, or the assignments below fail.
		View.inflate(getContext(), R.layout.view_foils_scroller, this);
		
		frameView = findViewById(R.id.view_frame);
		contentView = findViewById(R.id.materials_view);
		scrollView = findViewById(R.id.scroll_view);
		
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (onTouchListener != null) {
					onTouchListener.onTouch();
				}
				// Returning false leaves the touch to the scroll view, so it still scrolls.
				return false;
			}
		});
		
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				if (onScrollListener != null) {
					onScrollListener.onScroll();
				}
			} 
	    });
	}
	
	public void setFrameSize(final float r) {
		// The frame is r rows plus half a row plus the FoilsView's padding: with 10 pixels of
		// padding top and bottom, r = 2 and rows 75 high, that is 10 + 150 + 37 + 10 = 207. Row
		// height comes from FoilsView.onMeasure, so it is zero until that view has been measured.
		int h = Math.round(contentView.getPaddingTop() + r * contentView.getHeightOfItem() + contentView.getHeightOfItem() / 2 + contentView.getPaddingBottom());

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
		layoutParams.height = h;
		frameView.setLayoutParams(layoutParams);
		
		// The FoilsView's top padding grows by the frame's offset, and its bottom padding by the
		// height left below the frame.
		int top = frameView.getTop() + contentView.getPaddingTop();
		int bottom = getHeight() - frameView.getTop() - h + contentView.getPaddingBottom();
		contentView.setPadding(contentView.getPaddingLeft(), top, contentView.getPaddingRight(), bottom);
	}

	public void addOnTouchListener(OnTouchListener listener) {
		this.onTouchListener = listener;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}
	
	public void setRelativeScrollViewPosition(float relative) {
		// 0 is the top and 1 the bottom of the range the child can scroll; a 1000 pixel child in a
		// 400 pixel view scrolls to 300 at 0.5.
		int y = Math.round(relative * (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()));
		scrollView.setScrollY(y);
	}
	
	public float getRelativeScrollViewPosition() {
		return (float) scrollView.getScrollY() / (scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
	}
	
	public interface OnTouchListener {
		void onTouch();
	}

	public interface OnScrollListener {
		void onScroll();
	}
}
