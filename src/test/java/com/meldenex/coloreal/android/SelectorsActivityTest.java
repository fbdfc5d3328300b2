/*
 * Drives SelectorsActivity's store list against ApiServerRule, with Wi-Fi set as connected before
 * each test. open builds the activity and waits until the list has the expected number of rows,
 * because they appear only once the server answers. Rows are rebuilt as their state changes, so
 * every check finds the row again by its series text, and label reads the price text that shows
 * each row's state, such as the subscribe text, "...", stop or open. tap presses the cloud button
 * when it is visible and the price button otherwise; signed-in tests call signIn before open.
 */
package com.meldenex.coloreal.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.CustomizeSettingsSelectorActivity.VisibleSelectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The selector store against the API server stand-in, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsActivityTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * The row count is the number of selectors the list should show; the wait fails if it is never
     * reached.
     */
    private SelectorsActivity open(int rows) throws Exception {
        SelectorsActivity store = Robolectric.buildActivity(SelectorsActivity.class).setup().get();
        ApiServerRule.await(() -> list(store).getChildCount() == rows);
        return store;
    }

    /**
     * Puts account 0 on the server, then signs in with its credentials, so rows built afterwards
     * reflect a signed-in user.
     */
    private void signIn() throws Exception {
        AccountTest.putAccount(server, 0);
        AccountTest.signIn("ann@example.com", "secret");
    }

    private static LinearLayout list(SelectorsActivity store) {
        return store.findViewById(R.id.selectors_list);
    }

    /** The row whose series reads so; rows are rebuilt, so it is looked up each time. */
    private static View row(SelectorsActivity store, String series) {
        LinearLayout list = list(store);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (series.equals(text(row, R.id.selector_series))) return row;
        }
        // A null here makes label return null, while tap would throw a NullPointerException on it.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String label(SelectorsActivity store, String series) {
        View row = row(store, series);
        return row == null ? null : text(row, R.id.selector_price_text);
    }

    /** Taps the row's button, the cloud one when it is shown. */
    private static void tap(SelectorsActivity store, String series) {
        // The row is looked up again for the price button rather than reused.
        View cloud = row(store, series).findViewById(R.id.selector_cloud_button);
        (cloud.getVisibility() == View.VISIBLE ? cloud : row(store, series).findViewById(R.id.selector_price_button)).performClick();
    }

    /** The user is on Wi-Fi, so no download asks first. */
    @Before
    public void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network for the connectivity manager, so downloads start without a
        // mobile-data prompt.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void listShowsTheVisibleSelectorsWithLogoSizeAndPrice() throws Exception {
        // Only ids 1 and 3 are visible, so the store shows two rows instead of three.
        app.getPrefs().setVisibleSelectors(new VisibleSelectors(new HashSet<>(Arrays.asList(1L, 3L))));
        SelectorsActivity store = open(2);
        View free = row(store, "Gloss Basics");
        assertEquals("Demo Wrap", text(free, R.id.selector_brand));
        assertTrue(text(free, R.id.selector_size).endsWith(" MB"));
        // Signed out, the free row's label is the subscribe text.
        assertEquals(store.getString(R.string.alertViewProMemberSubscribe), label(store, "Gloss Basics"));
        assertEquals("...", label(store, "Effects Pro"));
        // Logos load asynchronously, so the test waits for the paid row's drawable.
        ApiServerRule.await(() -> ((ImageView) row(store, "Effects Pro").findViewById(R.id.selector_logo)).getDrawable() != null);
    }

    @Test
    public void freeSelectorStopsThenDownloadsWithProgressAndOpens() throws Exception {
        signIn();
        // No visible-selectors setting is saved here, so all three rows are shown.
        SelectorsActivity store = open(3);
        // The first tap starts the download and the label turns to stop; the second tap cancels
        // it, leaving nothing marked downloaded and no foils saved.
        tap(store, "Matte Naturals");
        assertEquals(store.getString(R.string.stop), label(store, "Matte Naturals"));
        tap(store, "Matte Naturals");
        assertFalse(store.getString(R.string.stop).equals(label(store, "Matte Naturals")));
        assertFalse(app.getDao().getSelectorDao().getSwatchForSwatchId(2).isDownloaded);
        assertTrue(app.getDao().getFoilDao().getFoilForSelectorId(2).isEmpty());

        // The third tap starts the download again, this time letting it finish.
        tap(store, "Matte Naturals");
        // One main-thread task at a time, so that every progress the row shows is seen.
        boolean progressShown = false;
        // A 20-second deadline stops the loop from spinning forever if the row never reaches the
        // open label.
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!store.getString(R.string.swatchStoreOpen).equals(label(store, "Matte Naturals"))) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps while the looper is idle, because the download posts its progress later from
            // other threads.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            // Checked after every task, since a progress text containing " / " may last only until
            // the next task.
            progressShown |= text(row(store, "Matte Naturals"), R.id.selector_size).contains(" / ");
        }
        assertTrue(progressShown);
        assertTrue(app.getDao().getSelectorDao().getSwatchForSwatchId(2).isDownloaded);
        // The finished download saves four foils for selector 2.
        assertEquals(4, app.getDao().getFoilDao().getFoilForSelectorId(2).size());

        // Tapping the downloaded row selects it by id and closes the store.
        tap(store, "Matte Naturals");
        assertEquals(2, app.getPrefs().getSelectedSelector());
        assertTrue(store.isFinishing());
    }

    @Test
    public void paidSelectorPurchaseIsAnsweredUnpaid() throws Exception {
        signIn();
        SelectorsActivity store = open(3);
        // Tapping the paid row starts a purchase, shown as stop until the failure toast arrives.
        tap(store, "Effects Pro");
        assertEquals(store.getString(R.string.stop), label(store, "Effects Pro"));
        ApiServerRule.await(() -> store.getString(R.string.purchase_failed).equals(ShadowToast.getTextOfLatestToast()));

        // After the failed purchase the row is back to "...", nothing is marked purchased, and the
        // server's store folder has no receipts file.
        assertEquals("...", label(store, "Effects Pro"));
        assertFalse(app.getDao().getSelectorDao().getSwatchForSwatchId(3).isPurchased);
        assertFalse(new File(server.store, "receipts.json").exists());
    }

    @Test
    public void signedOutTapOffersTheSignInScreen() throws Exception {
        SelectorsActivity store = open(3);
        // Taps the price button directly, skipping tap's check for the cloud button.
        row(store, "Gloss Basics").findViewById(R.id.selector_price_button).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.alertLoginToContinue), shadowOf(prompt).getMessage());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the account screen is started before the
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(AccountActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }
}
