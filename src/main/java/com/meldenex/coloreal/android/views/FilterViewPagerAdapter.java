/*
 * Pages through an array of strings, with one inflated filter page per entry showing that text.
 * Each page's root view doubles as its key object; it is added to the container on creation and
 * removed on destroy.
 */
package com.meldenex.coloreal.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenex.coloreal.R;

public class FilterViewPagerAdapter extends PagerAdapter {

    private String[] stringArray;
    private Context context;
    private LayoutInflater mLayoutInflater;

    public FilterViewPagerAdapter(Context context,String[] stringArray){
        this.context = context;
        this.stringArray = stringArray;
        this.mLayoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        // A null or empty array gives no pages.
        return (this.stringArray != null && this.stringArray.length > 0) ? this.stringArray.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects are the inflated root views. The cast in destroyItem needs the
        // layout root to be a LinearLayout.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so the addView below adds it exactly once.
        View itemView = mLayoutInflater.inflate(R.layout.filter_pager_item, container, false);
        ((TextView) itemView.findViewById(R.id.filter_textview)).setText(this.stringArray[position]);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

}
