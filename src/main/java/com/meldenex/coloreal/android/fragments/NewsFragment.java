/*
 * Lists news items of one type from the local news store, in reverse of the order the store
 * returns them, and keeps an unread-count badge on the hosting NewsActivity. The type comes from
 * an integer in the fragment arguments. getNewsAdapter lazily loads the list and builds the
 * adapter, while reloadData and refreshNews reload it later; the first always swaps in a new
 * adapter, and the second also serves the swipe-to-refresh gesture. Tapping an item opens its
 * detail screen and records its server id among the read ids kept in Prefs, which refreshBadge
 * compares against the current list. The reload methods need the view to exist, and the host
 * activity must be a NewsActivity.
 */
package com.meldenex.coloreal.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.App;
import com.meldenex.coloreal.android.NewsActivity;
import com.meldenex.coloreal.android.NewsDetailActivity;
import com.meldenex.coloreal.android.Prefs;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.NewsItem;
import com.meldenex.common.model.dao.NewsDao;
import com.meldenex.common.views.NewsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsFragment extends Fragment {

    private ListView newsListView;
    private TextView newsStateTextView;
    private ProgressBar progressBar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private NewsAdapter newsAdapter;
    private List<NewsItem> newsItemList;

    // Defaults to NEWS unless the fragment args carry another type.
    private NewsType newsType = NewsType.NEWS;

    /**
     * The int is stored under the NewsType class name, the same key that onCreate and
     * getNewsAdapter read back.
     */
    public static NewsFragment newInstance(int newsTypeDbValue) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt(NewsType.class.getName(), newsTypeDbValue);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsAdapter getNewsAdapter() {
        // Builds only once; later calls return the same adapter until reloadData replaces it.
        if (this.newsAdapter == null) {

            // Reads the type itself so that a call made before onCreate still loads the matching
            // list.
            if (this.getArguments() != null)
                this.newsType = NewsType.getNewsType(this.getArguments().getInt(NewsType.class.getName()));

            App app = App.get(this.getContext());
            NewsDao newsDao = app.getDao().getNewsDao();

            // EVENTS, NEWS and TUTORIALS each load their own code; any other value falls through
            // to SHOWCASE.
            if (this.newsType == NewsType.EVENTS) {
                this.newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());

            } else if (this.newsType == NewsType.NEWS) {
                this.newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());

            } else if (this.newsType == NewsType.TUTORIALS) {
                this.newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());

            } else {
                this.newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
            }

            // Reverses in place, so the list handed to the adapter is the store's order backwards.
            Collections.reverse(this.newsItemList);
            this.newsAdapter = new NewsAdapter(this.getContext(), this.newsItemList, app.getAppSettings());
        }

        return this.newsAdapter;
    }

    public NewsFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Specialized NewsFragment instance will have fragment args containing a newsType.
        if (this.getArguments() != null)
            this.newsType = NewsType.getNewsType(this.getArguments().getInt(NewsType.class.getName()));

    }

    /**
     * Unlike refreshNews, this always builds a fresh adapter and sets it on the list, then
     * recounts the badge; newsListView must already exist.
     */
    public void reloadData() {
        App app = App.get(this.getContext());
        NewsDao newsDao = app.getDao().getNewsDao();

        if (this.newsType == NewsType.EVENTS) {
            this.newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());

        } else if (this.newsType == NewsType.NEWS) {
            this.newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());

        } else if (this.newsType == NewsType.TUTORIALS) {
            this.newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());

        } else {
            this.newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
        }

        Collections.reverse(this.newsItemList);
        this.newsAdapter = new NewsAdapter(this.getContext(), this.newsItemList, app.getAppSettings());

        this.newsListView.setAdapter(this.newsAdapter);

        this.refreshBadge();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        this.newsListView = rootView.findViewById(R.id.news_listview);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActivity(new Intent(getActivity(), NewsDetailActivity.class).putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM, newsAdapter.getNews().get(i)));

                Prefs prefs = Prefs.get(getContext());
                NewsItem selectedNewsItem = newsAdapter.getNews().get(i);

                // The selected server id is added only if absent, so repeated taps don't duplicate
                // it; a missing or empty list is replaced by a new one holding just this id.
                List<Long> badges = prefs.getBadges();

                if (badges != null && badges.size() > 0) {

                    boolean existingBadge = false;

                    // Linear search that stops at the first matching id.
                    for (int j = 0; j < badges.size(); j++) {
                        Long badge = badges.get(j);
                        if (selectedNewsItem.serverId == badge) {
                            existingBadge = true;
                            break;
                        }
                    }
                    if (!existingBadge) {
                        badges.add(selectedNewsItem.serverId);
                        prefs.setBadges(badges);
                    }

                } else {
                    badges = new ArrayList<>();
                    badges.add(selectedNewsItem.serverId);
                    prefs.setBadges(badges);
                }

                // When an item is clicked, the list is updated to show it as read.
                getNewsAdapter().notifyDataSetChanged();

                // Recounts, so opening an item not read before lowers the badge by one.
                refreshBadge();
            }
        });

        this.swipeRefreshLayout = rootView.findViewById(R.id.news_swipeRefreshLayout);
        // Pulling down reloads from the store, and refreshNews then stops the spinner.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews();
            }
        });
        this.newsStateTextView = rootView.findViewById(R.id.news_state_textview);

        this.progressBar = rootView.findViewById(R.id.news_progressbar);

        // The state text shows only while the adapter has no items.
        this.newsListView.setEmptyView(this.newsStateTextView);
        // Creates or reuses the lazy adapter, which also loads the newsItemList that refreshBadge
        // reads later.
        this.newsListView.setAdapter(this.getNewsAdapter());

        // The progress bar starts hidden; refreshNews hides it again after each load.
        this.progressBar.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has loaded newsItemList, because refreshBadge reads that list
        // and casts the host activity.
        refreshBadge();
    }

    /*
        Refreshes badge for current screen.
     */
    private void refreshBadge() {

        // Used unchanged when nothing has been read; for example, 8 items and no read ids give a
        // badge of 8.
        int count = this.newsItemList.size();

        App app = App.get(this.getActivity());
        Prefs prefs = app.getPrefs();

        List<Long> badges = prefs.getBadges();

        if (badges == null || (badges != null && badges.size() == 0)) {
            // No item has been read yet, so every item counts.
            ((NewsActivity) this.getActivity()).setBadgeTextView(count, newsType);

        } else {
            // Count only the unread items.

            int counter = 0;

            // Counts the items whose server id is absent from the read ids: with 8 items, 3 of
            // them stored as read, the badge shows 5.
            for (int i = 0; i < this.newsItemList.size(); i++) {
                if (!badges.contains(this.newsItemList.get(i).serverId))
                    counter ++;
            }
            ((NewsActivity) this.getActivity()).setBadgeTextView(counter, newsType);
        }
    }

    /**
     * Reloads the list for the current type. An existing adapter gets the new list through setNews
     * instead of being replaced, and the refresh spinner and progress bar are cleared at the end.
     */
    public void refreshNews() {

        App app = App.get(this.getContext());
        NewsDao newsDao = app.getDao().getNewsDao();

        if (this.newsType == NewsType.EVENTS) {
            this.newsItemList = newsDao.getAllNews(NewsType.EVENTS.getCode());

        } else if (this.newsType == NewsType.NEWS) {
            this.newsItemList = newsDao.getAllNews(NewsType.NEWS.getCode());

        } else if (this.newsType == NewsType.TUTORIALS) {
            this.newsItemList = newsDao.getAllNews(NewsType.TUTORIALS.getCode());

        } else {
            this.newsItemList = newsDao.getAllNews(NewsType.SHOWCASE.getCode());
        }

        Collections.reverse(this.newsItemList);

        // Only when no adapter exists yet does this create one and attach it to the list.
        if (this.newsAdapter == null) {
            this.newsAdapter = new NewsAdapter(this.getActivity(), this.newsItemList, app.getAppSettings());
            this.newsListView.setAdapter(this.newsAdapter);

        } else {
            this.newsAdapter.setNews(this.newsItemList);
        }

        this.swipeRefreshLayout.setRefreshing(false);
        this.progressBar.setVisibility(View.INVISIBLE);
    }
}
