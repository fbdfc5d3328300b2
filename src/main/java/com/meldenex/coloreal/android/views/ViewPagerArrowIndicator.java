/*
 * Inflates a pager between two arrow buttons that step it one page back or forward. Every page
 * selection and every adapter swap calls updateArrows, so the arrows follow clicks and swipes
 * alike.
 */
package com.meldenex.coloreal.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldenex.coloreal.R;

/**
 * A ViewPager between two arrows that page it; an arrow hides at its end.
 */
public class ViewPagerArrowIndicator extends LinearLayout {

    private final ViewPager viewPager;
    private final Button previous;
    private final Button next;

    public ViewPagerArrowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_pager_arrow_indicator, this);
        viewPager = findViewById(R.id.arrow_indicator_pager);
        // The inflated pager carries a fixed layout id; a fresh id per instance keeps several
        // indicators in one layout from sharing it.
        viewPager.setId(generateViewId());
        previous = findViewById(R.id.arrow_previous);
        next = findViewById(R.id.arrow_next);
        previous.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1));
        next.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateArrows();
            }
        });
        viewPager.addOnAdapterChangeListener((pager, oldAdapter, newAdapter) -> updateArrows());
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void updateArrows() {
        // With no adapter the count is 0, so both arrows hide. With 3 pages, page 0 shows only
        // next, page 1 shows both, and page 2 shows only previous.
        int count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // INVISIBLE keeps each arrow's space, so the pager does not shift as arrows come and go.
        previous.setVisibility(viewPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(viewPager.getCurrentItem() < count - 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
