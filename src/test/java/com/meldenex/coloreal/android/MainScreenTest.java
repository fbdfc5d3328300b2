/*
 * Drives the app's screens through Robolectric with the real App and the server ApiServerRule
 * starts for each test: the main screen's fan of foil cards, filled by the first download, and how
 * it reacts to search results, scrolling, the hand setting, view recycling and a shorter list; the
 * drawer's rows; the search screen; and the camera picker. Card labels are read from each card's
 * drawable by reflection, as the text it draws is held only in a private field. The camera tests
 * swap in ShadowCameraWithFrame, whose static fields a test sets before building the activity.
 */
package com.meldenex.coloreal.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.AwesomeLayoutManager;
import com.meldenex.coloreal.android.views.FanAdapter;
import com.meldenex.coloreal.android.views.RoundedDrawable;
import com.meldenex.coloreal.android.views.ViewPagerArrowIndicator;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.utils.ImageCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * Kept so tests can pause and resume MainActivity, which is when it applies a search result or
     * a changed setting.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Builds MainActivity through resume and waits until the first download has put cards in the
     * fan.
     */
    private FanAdapter startMain() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        FanAdapter fan = (FanAdapter) ((RecyclerView) controller.get().findViewById(R.id.fan_view)).getAdapter();
        ApiServerRule.await(() -> fan.getItemCount() > 0);
        return fan;
    }

    private static List<Long> ids(List<ColourCard> cards) {
        List<Long> ids = new ArrayList<>();
        for (ColourCard card : cards) ids.add(card.id);
        return ids;
    }

    @Test
    public void firstStartShowsDefaultSelectorAndTappedCardOpens() throws Exception {
        FanAdapter fan = startMain();
        List<Long> shown = ids(fan.getColourCards());
        // The default selector's 6 foils make up the first fan.
        assertEquals(6, shown.size());

        RecyclerView fanView = controller.get().findViewById(R.id.fan_view);
        // Waits until the second card is laid out and its picture has a click listener, since a
        // click before that would start nothing.
        ApiServerRule.await(() -> fanView.findViewHolderForAdapterPosition(1) != null
                && fanView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_imageview).hasOnClickListeners());
        fanView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_imageview).performClick();

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SingleFoilActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the tapped card's id and the ids of all 6 cards shown.
        assertEquals((long) shown.get(1), started.getLongExtra(SingleFoilActivity.SELECTED_FOIL_ID, 0));
        assertEquals(6, started.getStringArrayListExtra(SingleFoilActivity.SELECTOR_SEARCHED_FOILS).size());
    }

    /** The label drawn on each card on screen, by its position in the list. */
    private static Map<Integer, String> shownLabels(RecyclerView fanView) throws Exception {
        // Waits until every card on screen has its drawable; the child count check keeps an empty
        // fan from passing.
        ApiServerRule.await(() -> {
            for (int i = 0; i < fanView.getChildCount(); i++)
                if (((ImageView) fanView.getChildAt(i).findViewById(R.id.card_imageview)).getDrawable() == null) return false;
            return fanView.getChildCount() > 0;
        });
        Map<Integer, String> labels = new TreeMap<>();
        for (int i = 0; i < fanView.getChildCount(); i++) {
            View card = fanView.getChildAt(i);
            // Keys by adapter position and keeps the first line of the drawn text; the TreeMap
            // orders positions, so toString gives for example "{0=Grey, 1=Red}".
            labels.put(fanView.getChildAdapterPosition(card), ReflectionHelpers.getField(
                    ((ImageView) card.findViewById(R.id.card_imageview)).getDrawable(), "mTextToDraw").toString().split("\n")[0]);
        }
        return labels;
    }

    @Test
    public void theFanAndItsMiniMapFollowTheListTheSettingAndTheHand() throws Exception {
        FanAdapter fan = startMain();
        MainActivity main = controller.get();
        RecyclerView fanView = main.findViewById(R.id.fan_view);
        shadowOf(Looper.getMainLooper()).idle();
        // The frame must have been laid out with a height before scrolling means anything.
        assertTrue(main.findViewById(R.id.view_frame).getHeight() > 0);
        shownLabels(fanView);
        // Moves the fan two cards on before searching, so the search result's fan starts from a
        // scrolled position.
        fanView.scrollBy(0, 2 * AwesomeLayoutManager.SCROLL_DELTA);

        shadowOf(main).clickMenuItem(R.id.action_search);
        // The search screen itself is not run: its result, the text "red", is handed straight
        // back, and pause and resume make the main screen apply it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(SearchActivity.SEARCHED_STRING, "red"));
        controller.pause().resume();
        ApiServerRule.await(() -> fan.getColourCards().size() == 2);
        List<String> names = Arrays.asList(fan.getColourCards().get(0).name, fan.getColourCards().get(1).name);
        // Both matching cards are on screen, at positions 0 and 1, each labelled with its own
        // name.
        assertEquals("{0=" + names.get(0) + ", 1=" + names.get(1) + "}", shownLabels(fanView).toString());
        fanView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_imageview).performClick();
        assertEquals(fan.getColourCards().get(0).id, shadowOf(main).getNextStartedActivity().getLongExtra(SingleFoilActivity.SELECTED_FOIL_ID, 0));

        // A drag of the fan stays, though the mini-map, with fewer cards than its frame, can't follow.
        fanView.scrollBy(0, 2 * AwesomeLayoutManager.SCROLL_DELTA);
        // The next frame tells the window's scroll listeners (Robolectric draws none).
        ReflectionHelpers.callInstanceMethod(fanView.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
        // Only position 1 is left on screen, so the drag moved the fan, not the list back.
        assertEquals("[1]", shownLabels(fanView).keySet().toString());

        // A left-handed user set in the settings gets the fan mirrored, with the cards' text mirrored back.
        Prefs.get(main).setLeftHandOrientation(true);
        controller.pause().resume();
        assertEquals(-1f, fanView.getScaleX(), 0);
        ApiServerRule.await(() -> (boolean) ReflectionHelpers.getField(((ImageView) fanView.getChildAt(0)
                .findViewById(R.id.card_imageview)).getDrawable(), "mIsLeftHanded"));
    }

    @Test
    public void aRecycledCardShowsItsOwnCardAndAShorterListStaysOnScreen() throws Exception {
        FanAdapter fan = startMain();
        RecyclerView fanView = controller.get().findViewById(R.id.fan_view);
        shownLabels(fanView);
        List<ColourCard> cards = fan.getColourCards();

        // A card view bound to a card whose picture still loads, then to one in the cache, keeps the latter.
        ImageCache cache = new ImageCache(controller.get());
        cache.flush();
        cache.putBitmap(Long.toString(cards.get(1).id), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        FanAdapter.ViewHolder holder = (FanAdapter.ViewHolder) fanView.findViewHolderForAdapterPosition(0);
        // Binding position 0 then 1 to the same holder makes card 0's load finish after card 1 is
        // already shown.
        fan.onBindViewHolder(holder, 0);
        fan.onBindViewHolder(holder, 1);
        // Queued on the serial executor, the latch opens only after tasks queued earlier, such as
        // card 0's load, have run; idling then delivers their results to the main thread.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = holder.itemView.findViewById(R.id.card_imageview);
        // Despite card 0's late picture, the holder still shows and opens card 1.
        assertTrue(ReflectionHelpers.getField(image.getDrawable(), "mTextToDraw").toString().startsWith(cards.get(1).name + "\n"));
        image.performClick();
        assertEquals(cards.get(1).id, shadowOf(controller.get()).getNextStartedActivity().getLongExtra(SingleFoilActivity.SELECTED_FOIL_ID, 0));
        // Bound to a card whose picture still loads, the blank card opens no other card.
        fan.onBindViewHolder(holder, 2);
        image.performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The fan at its last card, given a shorter list, shows that list's last card.
        fanView.scrollBy(0, 2 * cards.size() * AwesomeLayoutManager.SCROLL_DELTA);
        fan.setColourCards(cards.subList(0, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[1]", shownLabels(fanView).keySet().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLeftHandedCardLeavesTheCanvasUnmirrored() {
        // Draws a left-handed card onto a plain canvas; an identity matrix afterwards shows the
        // drawable undid any mirroring it applied.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        new RoundedDrawable(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0, 30f, "Signal Red\nG101\n",
                Color.BLACK, 20, 10, 30, true).draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());
    }

    @Test
    public void searchResultReachesFan() throws Exception {
        FanAdapter fan = startMain();
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        Intent searchIntent = shadowOf(controller.get()).getNextStartedActivity();
        // Runs the search screen from the intent the main screen started, searches "e", sets the
        // fourth and fifth wheels to their second page, and waits until the button shows 3
        // results.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        EditText text = search.findViewById(R.id.search_edittext);
        shadowOf(search).setCurrentFocus(text);
        text.setText("e");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ViewPagerArrowIndicator adhesive = search.findViewById(R.id.fourth_arrow_indicator);
        adhesive.getViewPager().setCurrentItem(1, false);
        ViewPagerArrowIndicator transparency = search.findViewById(R.id.fifth_arrow_indicator);
        transparency.getViewPager().setCurrentItem(1, false);
        Button show = search.findViewById(R.id.founded_button);
        ApiServerRule.await(() -> show.getText().toString().equals(search.getString(R.string.show) + "\n3"));

        show.performClick();
        // The search screen's own result intent is handed back, so this time the result comes from
        // the real search screen.
        shadowOf(controller.get()).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        controller.pause().resume();
        ApiServerRule.await(() -> fan.getColourCards().size() == 3);
        List<Long> found = ids(fan.getColourCards());
        Collections.sort(found);
        // Sorted, as only the set of foils found is checked.
        assertEquals(Arrays.asList(101L, 102L, 104L), found);

        // Opened again, the search has the wheels as confirmed, the hidden durability wheel from its own slot.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        assertEquals(1, ((ViewPagerArrowIndicator) again.findViewById(R.id.fifth_arrow_indicator)).getViewPager().getCurrentItem());
        assertEquals(0, ((ViewPagerArrowIndicator) again.findViewById(R.id.sixth_arrow_indicator)).getViewPager().getCurrentItem());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        // Not waiting for the fan, since only the drawer is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Disabled rows and dividers open nothing, so they are skipped.
            if (!drawer.getAdapter().isEnabled(i) || ((DrawerMenuAdapter.DrawerMenuItem) drawer.getAdapter().getItem(i)).getMenuItem() == DrawerMenuAdapter.MenuItem.Divider) continue;
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            // Rows opening a screen give the class name; a row opening a web page has no
            // component, so its data string is kept.
            opened.add(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getDataString());
        }
        assertEquals("[.android.AccountActivity, .android.SelectorsActivity, .android.ContactsActivity, .android.NewsActivity, "
                + "http://127.0.0.1:8181/pro, .android.SettingsActivity, .android.FeedbackActivity]", opened.toString());
    }

    /** A camera, or none when missing, whose picture, given after the shutter, is a frame of one colour. */
    @Implements(Camera.class)
    public static class ShadowCameraWithFrame extends ShadowCamera {
        /**
         * JPEG bytes handed to the picture callback.
         */
        static byte[] frame;
        /**
         * When set, open returns null, as when no camera can be had.
         */
        static boolean missing;
        /**
         * Counts takePicture calls; static, so a test resets it before counting.
         */
        static int pictures;

        @Implementation
        protected static Camera open() {
            return missing ? null : ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Using a released camera fails as the real one does.
            if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
            pictures++;
            // The callback is posted, so the picture arrives only when the main looper is next
            // idled, not within takePicture; shutter and raw callbacks are not called.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(frame, null));
        }
    }

    private static void tap(PickFromCameraActivity picker) {
        // Sends only a down event at (50, 60) to the preview's first child, which is enough for
        // the picker to take a picture.
        FrameLayout preview = picker.findViewById(R.id.camera_preview);
        long now = SystemClock.uptimeMillis();
        preview.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowCameraWithFrame.class)
    public void cameraColourOpensFoilScreen() {
        // A 240 by 320 frame of one colour, rgb(200, 30, 40); the 0.02 tolerance on the intent's
        // 200/255, about 0.784, and the others allows for JPEG loss.
        Bitmap frame = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 30, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ShadowCameraWithFrame.frame = jpeg.toByteArray();
        // Granted before the activity is built, so it opens the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        PickFromCameraActivity picker = Robolectric.buildActivity(PickFromCameraActivity.class).setup().get();
        // Idled once for setup, once for the posted picture, then a second more for work the
        // picture triggers.
        shadowOf(Looper.getMainLooper()).idle();
        tap(picker);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(SingleFoilActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(200 / 255f, started.getFloatExtra(SingleFoilActivity.COLOR_RED, 0), 0.02);
        assertEquals(30 / 255f, started.getFloatExtra(SingleFoilActivity.COLOR_GREEN, 0), 0.02);
        assertEquals(40 / 255f, started.getFloatExtra(SingleFoilActivity.COLOR_BLUE, 0), 0.02);
    }

    @Test
    @Config(shadows = ShadowCameraWithFrame.class)
    public void theCameraIsReleasedAtPauseAndTakesOnePicture() {
        // Reset here, as the static count could hold calls from an earlier test.
        ShadowCameraWithFrame.pictures = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Without a camera to be had, a tap takes no picture.
        ShadowCameraWithFrame.missing = true;
        // The camera is missing only while this activity opens, so its camera is null while later
        // activities get one.
        PickFromCameraActivity without = Robolectric.buildActivity(PickFromCameraActivity.class).setup().get();
        ShadowCameraWithFrame.missing = false;
        tap(without);
        assertEquals(0, ShadowCameraWithFrame.pictures);

        // The camera is released at pause, for other apps, and opened again at resume.
        ActivityController<PickFromCameraActivity> picker = Robolectric.buildActivity(PickFromCameraActivity.class).setup();
        // Read by reflection to check the same camera object is released at pause.
        Camera camera = ReflectionHelpers.getField(picker.get(), "mCamera");
        picker.pause();
        assertTrue(shadowOf(camera).isReleased());
        picker.resume();

        // A second tap before the first picture has come takes no other.
        tap(picker.get());
        tap(picker.get());
        assertEquals(1, ShadowCameraWithFrame.pictures);
    }
}
