/*
 * Exercises SingleFoilActivity on selector 1, which the @Before step downloads until six foils
 * exist and no file downloads are pending. Screens are opened from three kinds of intent: the
 * selector kind (selector id, searched foil ids, selected foil), the panel kind (only a selected
 * foil id) and the RGB kind. open() waits until loading ends before any check. GL work is driven
 * by hand through the renderer the shadow keeps, and animation time passes only through frames(),
 * which draws the window and moves the main looper 20 ms per frame. Foils placed in the panel are
 * written to the app settings, which is how a later screen in the same test sees them.
 */
package com.meldenex.coloreal.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.SimilarFoilsDialog;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.model.DaoLoader;
import com.meldenex.common.gl.SingleFoilSurfaceView;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.views.FoilsPanel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The foil screen on selector 1, downloaded from the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceViewNoThread.class)
public class SingleFoilActivityTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The window is drawn into this bitmap-backed canvas on each frame; nothing reads its pixels.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    @Before
    public void downloadSelector() throws Exception {
        // Every test needs selector 1's foils in the database, so the download is awaited here
        // until six foils exist and the download queue reports no progress entries.
        app.getUpdateManager().updateSwatchesWithSwatchId(1L, true, new Api.ListenerAdapter());
        ApiServerRule.await(() -> app.getDao().getFoilDao().getFoilForSelectorId(1).size() == 6
                && app.getDao().getDownloadDao().getFilesDownloadProgress(null, null).isEmpty());
    }

    private Intent selectorIntent(long selected, String... ids) {
        // The searched ids are passed as strings, while the selected id is a long, so a call with
        // 102 puts 102L into the extra.
        return new Intent(app, SingleFoilActivity.class)
                .putExtra(SingleFoilActivity.SELECTOR_ID, 1L)
                .putExtra(SingleFoilActivity.SELECTOR_SEARCHED_FOILS, new ArrayList<>(Arrays.asList(ids)))
                .putExtra(SingleFoilActivity.SELECTED_FOIL_ID, selected);
    }

    private static SingleFoilActivity open(Intent intent) throws Exception {
        SingleFoilActivity a = Robolectric.buildActivity(SingleFoilActivity.class, intent).setup().get();
        // Shown, and the similar-colours item has its icon again: all foils are loaded.
        ApiServerRule.await(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && ((Toolbar) a.findViewById(R.id.toolBar)).getMenu().findItem(R.id.action_similar_colors).getActionView() == null);
        // Returned only after the progress bar is gone and the similar-colours action has no
        // spinner view, so every check sees a fully loaded screen.
        return a;
    }

    private static String text(SingleFoilActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** One display frame: the window is drawn, which scrolls the surface, then 20 ms pass. */
    private void frames(SingleFoilActivity a, int count) {
        // Thirty frames therefore let 600 ms of animation run on the main looper.
        for (int i = 0; i < count; i++) {
            a.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Each item is cast to ColourCard, so this helper fits only adapters that list foils.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((ColourCard) adapter.getItem(i)).title);
        return titles;
    }

    private static ListView similarList(SingleFoilActivity a) throws Exception {
        FragmentManager fm = a.getSupportFragmentManager();
        String tag = SimilarFoilsDialog.class.getName();
        // The similar-foils dialog is added as a fragment tagged with its class name, possibly
        // after the click returns, so the test waits until it is attached.
        ApiServerRule.await(() -> fm.findFragmentByTag(tag) != null);
        return fm.findFragmentByTag(tag).getView().findViewById(R.id.similar_foils_list_view_id);
    }

    @Test
    public void selectorFormShowsChosenFoilAndFollowsSwipesAndTaps() throws Exception {
        // Foils 101, 102 and 105 are searched, and 102 is selected, which shows Traffic Red with
        // code G102.
        SingleFoilActivity a = open(selectorIntent(102, "101", "102", "105"));
        assertEquals("Traffic Red", text(a, R.id.topTextView));
        assertEquals("G102", text(a, R.id.middleTextView));
        assertEquals("RAL 3020", text(a, R.id.bottomTextView));
        assertEquals("Gloss Basics", text(a, R.id.seriesTextView));
        // The warning stays hidden for this foil.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.warningLayout).getVisibility());

        // What the GL thread does once the surface exists: the materials are built, nothing drawn.
        SingleFoilSurfaceView surface = a.findViewById(R.id.foilSurfaceView);
        ShadowGLSurfaceViewNoThread gl = Shadow.extract(surface);
        // Called in the order the GL thread would use: created, sized to the view, then two
        // frames, which builds the materials.
        gl.renderer.onSurfaceCreated(null, null);
        gl.renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        gl.renderer.onDrawFrame(null);
        gl.renderer.onDrawFrame(null);

        int w = surface.getWidth();
        long t = SystemClock.uptimeMillis();
        // The swipe starts at 90% of the width, moves 7% left every 50 ms for ten steps to 0.9 −
        // 0.7 = 20%, and lifts at 600 ms, with one frame drawn after each move.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.07f), 100, 0));
            frames(a, 1);
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, w * 0.2f, 100, 0));
        // Thirty more frames let the scroll settle, after which the leftward swipe has landed on
        // Deep Violet.
        frames(a, 30);
        assertEquals("Deep Violet", text(a, R.id.topTextView));

        View title = a.findViewById(R.id.topTextView);
        // The first tap fades the titles out (alpha 0) and the second fades them back in (alpha
        // 1); 30 frames let each fade finish, since the delta of 0 needs an exact value.
        for (float alpha : new float[]{0f, 1f}) {
            t = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            frames(a, 30);
            assertEquals(alpha, title.getAlpha(), 0f);
        }
    }

    @Test
    public void panelKeepsAFoilAcrossRestartsOpensOnItAndMailsIt() throws Exception {
        SingleFoilActivity a = open(selectorIntent(101, "101", "102"));
        // Before any slot is filled, the calculator button only shows a hint toast and starts
        // nothing.
        a.findViewById(R.id.button_calculator).performClick();
        assertEquals(a.getString(R.string.hint_main_screen_visited_second_time), ShadowToast.getTextOfLatestToast());

        FoilsPanel panel = a.findViewById(R.id.foils_panel);
        // Tapping empty slot 2 puts the shown foil, 101, into it.
        panel.buttonList.get(2).performClick();
        a.finish();

        // This panel-style intent has no selector or search extras, only the foil to open on.
        Intent panelForm = new Intent(app, SingleFoilActivity.class).putExtra(SingleFoilActivity.SELECTED_FOIL_ID, 101L);
        SingleFoilActivity b = open(panelForm);
        // The new screen finds 101 still in slot 2, read back from the settings the first screen
        // wrote.
        assertEquals(101, ((FoilsPanel) b.findViewById(R.id.foils_panel)).selectedFoils.get(2).id);
        assertEquals("Signal Red", text(b, R.id.topTextView));

        b.findViewById(R.id.button_calculator).performClick();
        // With a foil in the panel, the same button now starts a chooser around a mailto intent.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body names only the panel foil, 101; Traffic Red was among the searched foils but
        // never in the panel.
        assertTrue(body, body.contains("Signal Red") && body.contains("G101") && !body.contains("Traffic Red"));
    }

    /** Long-presses the slot, then drops on the view (null: nowhere) and ends the drag. */
    private static void drag(FoilsPanel panel, int slot, View dropOn) {
        // The long-press must start the drag, which its true result shows.
        assertTrue(panel.buttonList.get(slot).performLongClick());
        if (dropOn != null)
            dropOn.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(10).setY(10).build());
        for (View b : panel.buttonList)
            b.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(dropOn != null).build());
    }

    @Test
    public void panelFoilDraggedOntoAFullSlotOrNowhereStaysInItsSlot() throws Exception {
        SingleFoilActivity a = open(selectorIntent(101, "101", "102"));
        FoilsPanel panel = a.findViewById(R.id.foils_panel);
        // Slots 0 and 1 are filled directly with 101 and 102 so that slot 1 is full.
        panel.setFoilsOnClick(0, app.getDao().getFoilDao().getFoil(101, false));
        panel.setFoilsOnClick(1, app.getDao().getFoilDao().getFoil(102, false));

        // Dropping onto the full slot 1, onto the content root (not a slot) and nowhere at all
        // must each leave both slots as they were.
        drag(panel, 0, panel.buttonList.get(1));
        drag(panel, 0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        drag(panel, 0, null);
        assertEquals(101, app.getAppSettings().getSelectedFoils().get(0).id);
        assertEquals(102, app.getAppSettings().getSelectedFoils().get(1).id);

        // Dropping onto empty slot 3 moves the foil: slot 0 becomes null and slot 3 holds 101.
        drag(panel, 0, panel.buttonList.get(3));
        assertNull(app.getAppSettings().getSelectedFoils().get(0));
        assertEquals(101, app.getAppSettings().getSelectedFoils().get(3).id);
    }

    @Test
    public void similarColoursAreListedShownBesideOpenedAloneAndNoneOffersTheStore() throws Exception {
        SingleFoilActivity a = open(selectorIntent(101, "101", "102", "103", "104", "105"));
        shadowOf(a).clickMenuItem(R.id.action_similar_colors);
        ListView list = similarList(a);
        // Of the five searched foils, only Traffic Red counts as similar to Signal Red, foil 101.
        assertEquals(Arrays.asList("Traffic Red"), titles(list.getAdapter()));

        // Tapping an entry shows it beside the main foil; the main title stays Signal Red.
        shadowOf(list).performItemClick(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.similarFoilLayout).getVisibility());
        assertEquals("Traffic Red", text(a, R.id.topTextViewSimilarFoil));
        assertEquals("Signal Red", text(a, R.id.topTextView));

        // Tapping the side view opens that foil alone and hides the side layout.
        a.findViewById(R.id.textViewSimilarFoilView).performClick();
        assertEquals("Traffic Red", text(a, R.id.topTextView));
        assertEquals(View.GONE, a.findViewById(R.id.similarFoilLayout).getVisibility());
        // Back returns to Signal Red with the similar list shown again, instead of closing the
        // screen.
        a.onBackPressed();
        assertEquals("Signal Red", text(a, R.id.topTextView));
        assertEquals(Arrays.asList("Traffic Red"), titles(similarList(a).getAdapter()));
        assertFalse(a.isFinishing());

        // A tap beside the list closes it and tells its listener once.
        ShadowLooper.idleMainLooper();
        SimilarFoilsDialog dialog = (SimilarFoilsDialog) a.getSupportFragmentManager().findFragmentByTag(SimilarFoilsDialog.class.getName());
        // An array serves as the counter because the anonymous listener can only capture
        // effectively final locals.
        int[] cancels = {0};
        dialog.setOnSimilarFoilClickListener(new SimilarFoilsDialog.OnSimilarDialogActionListener() {
            @Override public void onFoilClick(ColourCard foil) {}
            @Override public void onDialogCancel() { cancels[0]++; }
        });
        // A click on the dialog's root view lands beside the list.
        dialog.getView().performClick();
        // The looper is run so the cancel has reached the listener before the count is checked;
        // exactly one call is expected.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cancels[0]);

        // Foil 105 has no similar foil among 101 and 105, so the action shows a dialog whose
        // positive button leads to SelectorsActivity.
        SingleFoilActivity far = open(selectorIntent(105, "101", "105"));
        shadowOf(far).clickMenuItem(R.id.action_similar_colors);
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SelectorsActivity.class.getName(), shadowOf(far).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rgbFormShowsTheColourAndItsSimilarFoils() throws Exception {
        ColourCard red = app.getDao().getFoilDao().getFoil(101, false);
        // The colour is taken from foil 101's own RGB values, so the list holds 101 itself as well
        // as Traffic Red.
        Intent rgb = SingleFoilActivity.getRGBIntent(app, red.colorRed, red.colorGreen, red.colorBlue);
        SingleFoilActivity a = open(rgb);
        assertEquals(Arrays.asList("Signal Red", "Traffic Red"), titles(similarList(a).getAdapter()));

        // All foils loaded before the colour itself (loader 2 before loader 1), then the screen turned.
        ActivityController<SingleFoilActivity> c = Robolectric.buildActivity(SingleFoilActivity.class, rgb).create();
        ((DaoLoader<List<ColourCard>>) c.get().getSupportLoaderManager().<List<ColourCard>>getLoader(2))
                .deliverResult(app.getDao().getFoilDao().getFoils());
        // Only create() ran before loader 2 got all foils by hand, which forces the order in which
        // the results arrive; the rest of the lifecycle follows.
        c.start().postCreate(null).resume().visible();
        assertEquals(Arrays.asList("Signal Red", "Traffic Red"), titles(similarList(c.get()).getAdapter()));
        // After recreate the looper is run so the new instance's loaders and dialog are in place
        // before the list is read again.
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Signal Red", "Traffic Red"), titles(similarList(c.get()).getAdapter()));
    }
}
