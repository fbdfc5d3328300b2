/*
 * Shows four tabbed lists of news items in a ViewPager, each page a NewsFragment built for one
 * NewsType code, with a count badge on each tab and a search field that filters all four lists at
 * once. onCreate registers a receiver for UpdateManager.ACTION_INFO broadcasts, wires the pager to
 * the tabs, replaces each tab's content with an inflated badge layout, then asks the update
 * manager to download news. A badge-changed broadcast makes every fragment reload its data, and
 * the public setBadgeTextView shows or hides the badge of one tab. The badge TextView fields are
 * only assigned when setCustomViewWithBadges runs, so setBadgeTextView depends on that order.
 */
package com.meldenex.coloreal.android;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.fragments.NewsFragment;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.enums.NewsType;

public class NewsActivity extends AppCompatActivity {

    /**
     * Registered on the Application context in onCreate and unregistered through the same context
     * in onDestroy, so the two calls must stay paired.
     */
    private UpdateReceiver updateReceiver;
    /**
     * Shared by the pager, the tab custom views, the search filter and the update receiver; its
     * cached fragments are the ones that get filtered and reloaded.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    TabLayout tabLayout;

    /**
     * Assigned by SectionsPagerAdapter.getTabView as the tab views are inflated; all four stay
     * null until setCustomViewWithBadges has run.
     */
    private TextView badgeTextViewNews;
    private TextView badgeTextViewEvents;
    private TextView badgeTextViewTutorials;
    private TextView badgeTextViewShowcase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter(UpdateManager.ACTION_INFO);
        // The receiver is registered on the Application rather than on the activity, so onDestroy
        // must unregister through getApplication() as well or it outlives the activity.
        getApplication().registerReceiver(updateReceiver, filter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Action Bar Back Button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages a limit of 3 keeps every page within reach of the current one, so all
        // four fragments stay alive as the user swipes.
        mViewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle; the custom
        // views set next replace that tab content.
        tabLayout.setupWithViewPager(mViewPager);

        // Must run after setupWithViewPager so the tabs exist; it is also what assigns the badge
        // TextView fields.
        setCustomViewWithBadges();
        // Runs after the receiver registration above, so ACTION_INFO broadcasts sent from this
        // point on reach UpdateReceiver.
        App.get(getBaseContext()).getUpdateManager().downloadNews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_news_activity, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Integer.MAX_VALUE lets the expanded search view take the whole toolbar width instead of
        // its default maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke, including clearing the field, re-filters all four lists with the
                // current text.
                setSearchText(newText);
                return true;
            }
        });

        return true;
    }

    /**
     * Shows the badge with the count when count is above zero and hides it with GONE, so it takes
     * no space, for zero or negative counts; for example count 3 with EVENTS shows "3" on the
     * Events tab. The tab layout is re-measured and redrawn because the badge's visibility changes
     * the tab's size. The badge fields are null before setCustomViewWithBadges, so this must not
     * be called earlier, and a NewsType outside the four cases changes nothing.
     */
    public void setBadgeTextView(int count, NewsType newsType){
        switch(newsType){
            case NEWS:
                if (count > 0) {
                    badgeTextViewNews.setVisibility(View.VISIBLE);
                    badgeTextViewNews.setText(String.valueOf(count));
                } else {
                    badgeTextViewNews.setVisibility(View.GONE);
                }

                tabLayout.requestLayout();
                tabLayout.invalidate();

                break;
            case EVENTS:
                if (count > 0) {
                    badgeTextViewEvents.setVisibility(View.VISIBLE);
                    badgeTextViewEvents.setText(String.valueOf(count));
                } else {
                    badgeTextViewEvents.setVisibility(View.GONE);
                }

                tabLayout.requestLayout();
                tabLayout.invalidate();

                break;
            case TUTORIALS:
                if (count > 0) {
                    badgeTextViewTutorials.setVisibility(View.VISIBLE);
                    badgeTextViewTutorials.setText(String.valueOf(count));
                } else {
                    badgeTextViewTutorials.setVisibility(View.GONE);
                }

                tabLayout.requestLayout();
                tabLayout.invalidate();

                break;
            case SHOWCASE:

                if (count > 0) {
                    badgeTextViewShowcase.setVisibility(View.VISIBLE);
                    badgeTextViewShowcase.setText(String.valueOf(count));
                } else {
                    badgeTextViewShowcase.setVisibility(View.GONE);
                }

                tabLayout.requestLayout();
                tabLayout.invalidate();

                break;
        }
    }
    /**
     * Walks the tabs in index order, so tab i gets getTabView(i) and the badge field for that
     * position: 0 Tutorials, 1 News, 2 Events, 3 Showcase.
     */
    void setCustomViewWithBadges(){
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab= tabLayout.getTabAt(i);
            tab.setCustomView(mSectionsPagerAdapter.getTabView(i));
        }
    }

    /**
     * Sends the same query to the adapter filter of each of the four fragments; the lazy getters
     * create a fragment if none is cached yet.
     */
    public void setSearchText(String search){
        mSectionsPagerAdapter.getNewsFragment().getNewsAdapter().getFilter().filter(search);
        mSectionsPagerAdapter.getEventsFragment().getNewsAdapter().getFilter().filter(search);
        mSectionsPagerAdapter.getTutorialsFragment().getNewsAdapter().getFilter().filter(search);
        mSectionsPagerAdapter.getShowcasesFragment().getNewsAdapter().getFilter().filter(search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked before the type extra is read; broadcasts with any other type
            // are ignored.
            if (intent.getAction().equals(UpdateManager.ACTION_INFO)) {
                String type = intent.getStringExtra(UpdateManager.EXTRA_TYPE);

                if (type.equals(UpdateManager.TYPE_BADGE_CHANGED)) {
                    // Every fragment reloads, not only the one whose badge changed.
                    mSectionsPagerAdapter.notifyFragmentsAdapterDataSetChanged();
                }
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Cached fragments, created lazily by the getters below and replaced in instantiateItem by
         * whichever instance the pager actually shows.
         */
        private NewsFragment newsFragment;
        private NewsFragment eventsFragment;
        private NewsFragment tutorialsFragment;
        private NewsFragment showcasesFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Inflates a fresh tab view with a null parent and, as a side effect, stores its badge
         * TextView in the activity field for that position, overwriting any earlier one. Positions
         * outside 0 to 3 get a view with no title and assign no badge field.
         */
        public View getTabView(int position) {
            View view = LayoutInflater.from(NewsActivity.this).inflate(R.layout.news_tab_item, null);
            TextView textView = view.findViewById(R.id.tab_textview);

            switch (position){
                case 0:
                    textView.setText(getString(R.string.leftViewTutorials));
                    badgeTextViewTutorials = view.findViewById(R.id.textView_badge);
                break;
                case 1:
                    textView.setText(getString(R.string.leftViewNews));
                    badgeTextViewNews = view.findViewById(R.id.textView_badge);
                    break;
                case 2:
                    textView.setText(getString(R.string.leftViewEvents));
                    badgeTextViewEvents = view.findViewById(R.id.textView_badge);
                    break;
                case 3:
                    textView.setText(getString(R.string.showcase));
                    badgeTextViewShowcase = view.findViewById(R.id.textView_badge);
                    break;
                default:
                    break;
            }

            return view;
        }

        public NewsFragment getNewsFragment(){
            if(newsFragment == null){
                // Created on first request; later calls return the same instance until
                // instantiateItem replaces it.
                newsFragment = NewsFragment.newInstance(NewsType.NEWS.getCode());
            }

            return newsFragment;
        }

        public NewsFragment getEventsFragment(){
            if(eventsFragment == null){
                eventsFragment = NewsFragment.newInstance(NewsType.EVENTS.getCode());
            }

            return eventsFragment;
        }

        public NewsFragment getTutorialsFragment(){
            if(tutorialsFragment == null){
                tutorialsFragment = NewsFragment.newInstance(NewsType.TUTORIALS.getCode());
            }

            return tutorialsFragment;
        }

        public NewsFragment getShowcasesFragment(){
            if(showcasesFragment == null){
                showcasesFragment = NewsFragment.newInstance(NewsType.SHOWCASE.getCode());
            }

            return showcasesFragment;
        }

        @Override
        public Fragment getItem(int position) {
            // The position order Tutorials, News, Events, Showcase must match getTabView and
            // getPageTitle; an out-of-range position falls back to the Tutorials fragment.
            switch (position){
                case 0:
                    return getTutorialsFragment();
                case 1:
                    return getNewsFragment();
                case 2:
                    return getEventsFragment();
                case 3:
                    return getShowcasesFragment();
                default:
                    return getTutorialsFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A re-created activity gets the fragments the fragment manager restored, not those of
            // getItem, so the cached fields follow whichever instance the pager shows.
            NewsFragment fragment = (NewsFragment) super.instantiateItem(container, position);
            // The cast holds because getItem returns a NewsFragment for every position.
            switch (position){
                case 0:
                    tutorialsFragment = fragment;
                    break;
                case 1:
                    newsFragment = fragment;
                    break;
                case 2:
                    eventsFragment = fragment;
                    break;
                case 3:
                    showcasesFragment = fragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.leftViewTutorials);
                case 1:
                    return getString(R.string.leftViewNews);
                case 2:
                    return getString(R.string.leftViewEvents);
                case 3:
                    return getString(R.string.showcase);
            }
            // Positions outside 0 to 3 have no title.
            return null;
        }

        /**
         * Goes through the lazy getters, so a fragment not yet created is built here before
         * reloadData is called on it.
         */
        public void notifyFragmentsAdapterDataSetChanged(){
            getNewsFragment().reloadData();
            getTutorialsFragment().reloadData();
            getEventsFragment().reloadData();
            getShowcasesFragment().reloadData();
        }
    }
}
