/*
 * Lays RecyclerView items out as a fan of rotated cards, showing up to seven at a time. A single
 * scroll value in pixels chooses the top card (one card per 150 pixels) and the extra tilt within
 * that step. scrollHorizontallyBy, scrollVerticallyBy and scrollToPosition change that value. fill
 * then reattaches still-visible views, adds missing ones, recycles the rest and reports progress
 * to the listener given to the constructor.
 */
package com.meldenex.coloreal.android.views;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class AwesomeLayoutManager extends RecyclerView.LayoutManager {
    private static final int MAX_ANGLE = 90;
    public static final int MAX_VISIBLE_CARDS = 7;
    private static final int ANGLE_DELTA = 17;

    /**
     * Scroll pixels per card: a scroll of 450 puts item 3 on top.
     */
    public static final int SCROLL_DELTA = 150;

    private int childWidth;
    private int childHeight;

    private FanCardPositionListener listener;
    private int scroll = 0;
    private boolean scrollEnabled = true;
    private float perc = 0.0f;

    private SparseArray<View> viewCache = new SparseArray<>();

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public AwesomeLayoutManager(FanCardPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }
        // Compute the child measure specs on the first layout
        if (getChildCount() == 0) {
            // Cards are measured as wide as the parent is tall, and half as tall as the parent is
            // wide.
            childWidth = View.MeasureSpec.makeMeasureSpec(this.getHeight(),
                    View.MeasureSpec.EXACTLY);
            childHeight = View.MeasureSpec.makeMeasureSpec(this.getWidth()/2,
                    View.MeasureSpec.EXACTLY);
        }
        // A layout follows a change of the list: the cards are taken from the recycler again, which
        // binds those whose item changed. A shorter list keeps the scroll within its last card.
        scroll = Math.min(scroll, (state.getItemCount() - 1) * SCROLL_DELTA);
        // Detaching leaves no attached children, so fill takes every card from the recycler again
        // and skips the progress callback.
        detachAndScrapAttachedViews(recycler);
        fill(recycler, state);
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Determine what index of child we start at. This depends
        // on how much the user has scrolled
        int firstIndex = scroll / SCROLL_DELTA;
        // Near the end fewer cards show: with 10 items and firstIndex 8, only 2 remain.
        int limit = Math.min(state.getItemCount() - firstIndex, MAX_VISIBLE_CARDS);

        if ((getChildCount() > 0) && (scroll > 0)) {
            // Progress adds whole cards and the partial step: with 10 items and a scroll of 320,
            // the result is 2/10 + 20/1500 ≈ 0.213.
            perc = (float)firstIndex/ state.getItemCount() + (float) (scroll % SCROLL_DELTA) / (SCROLL_DELTA * state.getItemCount());
            // Notify listener of scroll position. Used to update view pager
            listener.scrolledToPosition(perc);
        }

        viewCache.clear();
        for (int i = 0; i < getChildCount(); i ++) {
            View child = getChildAt(i);
            int idx = getPosition(child);
            // Maps attached views by adapter position so that still-visible cards are reattached
            // instead of rebound.
            viewCache.put(idx, child);
        }

        // The card's width equals the parent's height, so a left edge here puts its right edge on
        // the parent's right edge.
        final int leftOffset = getWidth() - getHeight();

        for(int i = 0; i < viewCache.size(); i++) {
            detachView(viewCache.valueAt(i));
        }

        // With 7 cards the first angle is 90 - 6*17 = -12.
        int angle = MAX_ANGLE - (ANGLE_DELTA * (limit - 1));
        // Runs from the farthest card down to firstIndex, so the top card is added last, is drawn
        // above the others, and gets the largest angle.
        for (int i = limit - 1; i >= 0; i--) {
            final int visibleIndex = firstIndex + i;

            View view = viewCache.get(visibleIndex);

            // Get view from cache if it is already there.
            if (view == null) {
                view = recycler.getViewForPosition(visibleIndex);
                addView(view);

                // The pivot is the card's top-right corner, which layout places at the parent's
                // bottom-right corner, so every card swings around that one point.
                view.setPivotX(getHeight());
                view.setPivotY(0);
                view.measure(childWidth, childHeight);
                view.layout(leftOffset, getHeight(), getWidth(),
                        getHeight() + getWidth()/2);
            } else {
                attachView(view);
                viewCache.remove(visibleIndex);
            }
            // The leftover within a step tilts every card further: a scroll of 320 leaves 20,
            // which adds 20/150*17 ≈ 2.3 degrees, capped at MAX_ANGLE.
            float a = (scroll % SCROLL_DELTA);
            float v = 1.0f * a / SCROLL_DELTA * ANGLE_DELTA;
            view.setRotation(Math.min(MAX_ANGLE, angle + v));
            angle += ANGLE_DELTA;
        }

        for (int i = 0; i < viewCache.size(); i++) {
            recycler.recycleView(viewCache.valueAt(i));
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clamped to 0..(itemCount - 1)*150 and moved against dx; the full dx is always reported
        // as consumed.
        scroll = Math.max(0, Math.min((state.getItemCount() - 1) * SCROLL_DELTA,
                scroll - dx));
        fill(recycler, state);
        return dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Vertical drags move at half speed, so a dy of 100 adds 50.
        scroll = Math.max(0, Math.min((state.getItemCount() - 1) * SCROLL_DELTA,
                scroll + dy/2));
        fill(recycler, state);
        return dy;
    }

    /** Puts the card at this position on top of the fan. */
    @Override
    public void scrollToPosition(int position) {
        // Not clamped here; the next onLayoutChildren limits it to the last card.
        scroll = position * SCROLL_DELTA;
        perc = (float) position / Math.max(1, getItemCount());
        requestLayout();
    }

    public float getPerc() {
        return perc;
    }

}
