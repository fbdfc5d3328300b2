/*
 * Drives the news list screen, its detail screen and the main drawer's news badge against
 * ApiServerRule, whose news items the activity loads. openNews runs before each test: it fixes the
 * default time zone, saves item 1 as already read, builds NewsActivity and waits until the
 * showcase tab lists its one item, which shows the server's news have been applied. The zone is
 * restored afterwards because TimeZone's default is JVM-wide. The helpers look views up fresh on
 * each call: list finds a tab's fragment by the NewsType code in its arguments, row asks the
 * adapter for a new view, and badge and drawerNewsBadge give "" for a hidden badge.
 */
package com.meldenex.coloreal.android;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.NewsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * Captured when the test instance is built, before openNews changes the default, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<NewsActivity> controller;
    private NewsActivity news;

    /** Item 1 was read on an earlier visit; the news screen is opened and the server's news arrive. */
    @Before
    public void openNews() throws Exception {
        // The asserted date strings are formatted in the local zone, so a fixed zone keeps them
        // from depending on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ((App) RuntimeEnvironment.getApplication()).getPrefs().setBadges(new ArrayList<>(Collections.singletonList(1L)));
        controller = Robolectric.buildActivity(NewsActivity.class).setup();
        news = controller.get();
        // The wait is needed because the news arrive asynchronously; the tests below assume every
        // tab is already filled.
        ApiServerRule.await(() -> list(NewsType.SHOWCASE).getCount() == 1);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void newsAreListedUnderTheirTabsWithUnreadBadgesAndSearchNarrowsThem() throws Exception {
        // Tab 1 holds the item read earlier, so its badge is hidden, while tabs 0, 2 and 3 each
        // have one unread item.
        assertEquals("", badge(1));
        assertEquals("1", badge(0));
        assertEquals("1", badge(2));
        assertEquals("1", badge(3));
        View read = row(NewsType.NEWS, 0);
        assertEquals("New gloss colours", text(read, R.id.news_item_title_textview));
        // The read item hides its new label, while the unread tutorial below shows it.
        assertEquals(View.GONE, read.findViewById(R.id.news_item_new_textview).getVisibility());
        View tutorial = row(NewsType.TUTORIALS, 0);
        assertEquals("Wrapping a mirror cap", text(tutorial, R.id.news_item_title_textview));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.news_item_new_textview).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.news_item_video_imageview).getVisibility());
        // An event's date line joins the brand with a start and end date, formatted in the fixed
        // zone.
        assertEquals("Demo Wrap / Mar 10, 2025 - Mar 11, 2025", text(row(NewsType.EVENTS, 0), R.id.news_item_date_textview));

        // The query's case differs from the tutorial's title and only that tutorial is left, so
        // matching ignores case.
        search("WRAP mirror");
        // Filtering is applied asynchronously, so the test waits for the other lists to empty
        // before counting.
        ApiServerRule.await(() -> list(NewsType.EVENTS).getCount() == 0 && list(NewsType.NEWS).getCount() == 0
                && list(NewsType.SHOWCASE).getCount() == 0);
        assertEquals(1, list(NewsType.TUTORIALS).getCount());
        // An empty query brings back the items filtered out above.
        search("");
        ApiServerRule.await(() -> list(NewsType.EVENTS).getCount() == 1 && list(NewsType.NEWS).getCount() == 1);
    }

    @Test
    public void aRecreatedScreenReloadsAndSearchesItsRestoredTabs() throws Exception {
        // recreate destroys the activity and builds a new one from its saved state, so the tabs
        // are restored rather than created fresh.
        news = controller.recreate().get();
        // Counts every badge-changed broadcast the app has sent during the run; waiting for two
        // lets the recreated screen finish loading before searching.
        ApiServerRule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> UpdateManager.TYPE_BADGE_CHANGED.equals(i.getStringExtra(UpdateManager.EXTRA_TYPE))).count() == 2);
        search("mirror");
        ApiServerRule.await(() -> list(NewsType.NEWS).getCount() == 0);
        assertEquals(1, list(NewsType.TUTORIALS).getCount());
    }

    @Test
    public void openingAnItemShowsItAndLowersItsBadge() throws Exception {
        ListView tutorials = list(NewsType.TUTORIALS);
        // Clicking position 0 marks the tutorial as read, which hides tab 0's badge and the row's
        // new label, and starts the detail screen.
        tutorials.performItemClick(row(NewsType.TUTORIALS, 0), 0, 0);
        assertEquals("", badge(0));
        // row builds a fresh view, so this reflects the adapter's updated read state, not a stale
        // view.
        assertEquals(View.GONE, row(NewsType.TUTORIALS, 0).findViewById(R.id.news_item_new_textview).getVisibility());

        // The intent the list started is reused unchanged to build the detail screen, so it
        // carries whatever the list put in it.
        Intent opened = shadowOf(news).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        assertEquals("Wrapping a mirror cap", text(detail.getWindow().getDecorView(), R.id.news_detail_title_textview));
        assertEquals("Demo Wrap / Feb 20, 2025", text(detail.getWindow().getDecorView(), R.id.news_detail_date_textview));
        assertEquals("A short video tutorial.", text(detail.getWindow().getDecorView(), R.id.news_description_textview));
        // This item has a picture, so the video player fragment stays hidden.
        assertTrue(detail.getFragmentManager().findFragmentById(R.id.youtube_fragment).isHidden());
        ImageView picture = (ImageView) detail.findViewById(R.id.news_detail_imageview);
        // The picture loads asynchronously, so the test waits for a drawable.
        ApiServerRule.await(() -> picture.getDrawable() != null);

        // Each button starts an activity whose data is the item's video or web link.
        detail.findViewById(R.id.open_video_button).performClick();
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.website_button).performClick();
        assertEquals("https://example.com/tutorials/mirror-cap", shadowOf(detail).getNextStartedActivity().getDataString());

        // The notification's path: the item is found by its server id.
        NewsDetailActivity byId = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(news, NewsDetailActivity.class).putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM_ID, 2L)).setup().get();
        // Found by id 2 alone, so the item comes from the loaded news and not from the intent.
        assertEquals("Wrap meetup", text(byId.getWindow().getDecorView(), R.id.news_detail_title_textview));
        // This item has no video, so the video button is INVISIBLE, keeping its space in the
        // layout.
        assertEquals(View.INVISIBLE, byId.findViewById(R.id.open_video_button).getVisibility());
    }

    @Test
    public void theDrawerCountsTheItemsNotOpenedYetAfterANewItemArrives() throws Exception {
        // Three unread items: the four loaded minus item 1, which was read.
        assertEquals("3", drawerNewsBadge());
        // Single-quoted JSON for a fifth item released as news, which the next load picks up.
        server.addNews("{'id': 5, 'subject': 'Matt black is back', 'text': 'In the Gloss Basics selector.',"
                + " 'publishDate': '2025-04-01T10:00:00.000Z', 'updated': '2099-01-01T00:00:00.000Z',"
                + " 'releaseInSelectors': [], 'releaseAsNews': true}");
        // A new activity is built so the news are loaded again, now with the added item.
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ApiServerRule.await(() -> list(NewsType.NEWS).getCount() == 2);
        assertEquals("4", drawerNewsBadge());
        // a row that showed a thumbnail, reused for the new item that has none, shows no picture
        View reused = row(NewsType.NEWS, 1);
        // Rebinds row 1's view, which showed a thumbnail, to position 0, which now holds the new
        // item with no picture.
        list(NewsType.NEWS).getAdapter().getView(0, reused, list(NewsType.NEWS));
        assertNull(((ImageView) reused.findViewById(R.id.news_item_imageview)).getDrawable());

        // Opening the new item drops the drawer count back from 4 to 3.
        list(NewsType.NEWS).performItemClick(row(NewsType.NEWS, 0), 0, 0);
        assertEquals("Matt black is back", text(row(NewsType.NEWS, 0), R.id.news_item_title_textview));
        assertEquals("3", drawerNewsBadge());
    }

    @Test
    public void anItemWithAVideoAndNoPictureCuesItInThePlayer() {
        // Built locally with no id and passed whole in the intent, so the detail screen needs no
        // lookup on the server.
        NewsItem item = new NewsItem();
        item.subject = "Wrapping a door handle";
        item.videoLinkUrl = "https://www.youtube.com/watch?v=door-handle&t=10";
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(news, NewsDetailActivity.class).putExtra(NewsDetailActivity.EXTRA_NEWS_ITEM, item)).setup().get();
        // The player sits in the platform fragment manager, not the support one used by the news
        // tabs.
        android.app.Fragment player = detail.getFragmentManager().findFragmentById(R.id.youtube_fragment);
        assertFalse(player.isHidden());
        // The player's view shows the video id taken from the link's v parameter, without the t
        // parameter that follows.
        assertEquals("door-handle", ((TextView) player.getView()).getText().toString());
    }

    /** The News row's badge in the main screen's drawer, "" when it is hidden. */
    private String drawerNewsBadge() {
        // A new adapter is built on each call, so it reads the current unread count.
        DrawerMenuAdapter drawer = new DrawerMenuAdapter(news);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerMenuAdapter.DrawerMenuItem) drawer.getItem(i)).getMenuItem() != DrawerMenuAdapter.MenuItem.News) continue;
            // A null convert view and a new parent force a freshly inflated row.
            TextView badge = (TextView) drawer.getView(i, null, new FrameLayout(news)).findViewById(R.id.textView_badge);
            return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
        }
        // Fails the test if the drawer has no News row.
        throw new AssertionError("no News row");
    }

    /**
     * setQuery with submit false changes the query text without submitting it, and the lists still
     * narrow.
     */
    private void search(String text) {
        ((SearchView) ((Toolbar) news.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search)
                .getActionView()).setQuery(text, false);
    }

    private ListView list(NewsType type) {
        for (Fragment f : news.getSupportFragmentManager().getFragments()) {
            // Each tab's fragment stores its NewsType code in its arguments under NewsType's class
            // name; an unknown type fails below.
            if (f.getArguments().getInt(NewsType.class.getName()) == type.getCode()) {
                return (ListView) f.getView().findViewById(R.id.news_listview);
            }
        }
        throw new AssertionError(type);
    }

    private View row(NewsType type, int position) {
        ListView list = list(type);
        // A null convert view makes the adapter build a new row from its current data, so the view
        // is never one left over on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The badge of the tab at this position, "" when it is hidden. */
    private String badge(int tab) {
        // Each tab uses a custom view that holds its own badge text.
        TextView badge = (TextView) ((TabLayout) news.findViewById(R.id.tabs)).getTabAt(tab).getCustomView()
                .findViewById(R.id.textView_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
