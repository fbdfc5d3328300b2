/*
 * Drives the settings, customizing and feedback screens through Robolectric by clicking real list
 * rows, dialogs and menu items, then checks what the app stored in its prefs, its settings or on
 * the server rule. Each test builds a fresh SettingsActivity with setup() and reads row values
 * back through the list adapter, so the checks see what the screen would show. Row positions are
 * fixed by the adapter order: 0 and 1 are the two language choices, 2 is left-handed, 3 is about,
 * 4 is customize and 5 is the PIN. Signed out, the list has only four rows, so the tests that
 * click rows 4 or 5 first put an account on the server and sign in through the AccountTest
 * helpers.
 */
package com.meldenex.coloreal.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, customizing and feedback jobs through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Serves the requests the app makes during each test; the feedback test later reads back what
     * it stored under feedback.json.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * Prefs and settings are read through the running application, so the assertions see what the
     * activities wrote.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static ListView settingsList(SettingsActivity settings) {
        return settings.findViewById(R.id.settings_list);
    }

    /** The value a settings row shows. */
    private static String rowValue(SettingsActivity settings, int position) {
        ListView list = settingsList(settings);
        // Passing a null convertView makes the adapter build a new row each call, so the text
        // reflects the adapter's current data rather than a recycled view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.value_text)).getText().toString();
    }

    /**
     * The dialog used is whatever AlertDialog was created last, so the row click must open its
     * dialog at once; otherwise an older dialog would be clicked.
     */
    private static void chooseInDialog(SettingsActivity settings, int row, int item) {
        shadowOf(settingsList(settings)).performItemClick(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private List<DrawerMenuAdapter.MenuItem> drawerRows() {
        // A new adapter is built on every call, so the rows reflect the prefs at that moment, for
        // example right after a customize click or a reset.
        DrawerMenuAdapter drawer = new DrawerMenuAdapter(app);
        List<DrawerMenuAdapter.MenuItem> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++)
            rows.add(((DrawerMenuAdapter.DrawerMenuItem) drawer.getItem(i)).getMenuItem());
        return rows;
    }

    @Test
    public void languagesAreChosenAndKeptAcrossRestarts() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Signed out there are only the two language rows, left-handed and about.
        assertEquals(4, settingsList(settings).getAdapter().getCount());
        // Item 1 in each language dialog is the choice that the rows then show as "de".
        chooseInDialog(settings, 0, 1);
        chooseInDialog(settings, 1, 1);
        assertEquals("de", rowValue(settings, 0));
        assertEquals("de", rowValue(settings, 1));
        assertEquals("de", app.getAppSettings().getContentLanguage());

        // a new process starts in the system language, and the app applies the chosen one
        Configuration conf = app.getResources().getConfiguration();
        // Forcing English onto the configuration mimics a new process that starts in the system
        // language, before the app applies its own.
        conf.locale = Locale.ENGLISH;
        app.getResources().updateConfiguration(conf, app.getResources().getDisplayMetrics());
        // Running onCreate again must read the stored choice and put "de" back onto the resources,
        // which the next line checks.
        app.onCreate();
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        // A new activity reads the saved values, so both rows must still show "de" after the
        // simulated restart.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("de", rowValue(settings, 0));
        assertEquals("de", rowValue(settings, 1));
    }

    @Test
    public void leftHandedIsToggled() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 2 toggles on a plain click, with no dialog, and writes the pref right away.
        shadowOf(settingsList(settings)).performItemClick(2);
        assertTrue(app.getPrefs().getLeftHandOrientation());
        ListView list = settingsList(settings);
        // A new row view shows the checkbox ticked, so the adapter reads the same pref that was
        // just written.
        assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.value_check_box)).isChecked());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The about row shows the version as its value.
        assertEquals("Version 1.1.0", rowValue(settings, 3));
        shadowOf(settingsList(settings)).performItemClick(3);
        // Robolectric only records started activities, so the about screen is built here from the
        // recorded intent.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Coloreal", ((TextView) about.findViewById(R.id.textView_appName)).getText().toString());
        assertEquals("Version 1.1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
    }

    @Test
    public void feedbackIsSentOnlyWithText() throws Exception {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity feedback = controller.get();
        MenuItem send = ((Toolbar) feedback.findViewById(R.id.toolBar)).getMenu().findItem(R.id.sendFeedback);
        // Send stays disabled while the text is empty.
        assertFalse(send.isEnabled());
        AccountTest.type(feedback, R.id.feedbackText, "More matte greens, please");
        assertTrue(send.isEnabled());
        // a re-created screen (e.g. turned) keeps the text, and it can still be sent
        feedback = controller.recreate().get();
        assertTrue(((Toolbar) feedback.findViewById(R.id.toolBar)).getMenu().findItem(R.id.sendFeedback).isEnabled());

        shadowOf(feedback).clickMenuItem(R.id.sendFeedback);
        // The screen finishing is the sign that sending is done, so the test waits for it before
        // reading what the server stored.
        ApiServerRule.await(feedback::isFinishing);
        assertEquals("More matte greens, please",
                AccountTest.store(server, "feedback.json").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    public void proCustomizesDrawerRowsAndSelectors() throws Exception {
        // The account expires a day from now (86400000 ms is 24 h), which the next lines show is
        // enough for sign-in to give Pro.
        AccountTest.putAccount(server, System.currentTimeMillis() + 86400000L);
        AccountTest.signIn("ann@example.com", "secret");
        assertTrue(app.getPrefs().getPro());
        List<Response> listed = new ArrayList<>();
        // With a null id and false, the request is awaited until its single response arrives
        // before any customize screen opens; the list is a holder the anonymous listener can
        // capture.
        app.getUpdateManager().updateSwatchesWithSwatchId(null, false, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                listed.add(response);
            }
        });
        ApiServerRule.await(() -> listed.size() == 1);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 4 exists only for this signed-in Pro user, and it opens the customize screen through
        // a recorded intent.
        shadowOf(settingsList(settings)).performItemClick(4);
        CustomizeSettingsActivity customize = Robolectric.buildActivity(CustomizeSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView rows = customize.findViewById(R.id.settings_customization_list);
        // Clicking rows 2 and 4 hides My Contacts and Feedback from the drawer, while News, which
        // was not clicked, stays.
        shadowOf(rows).performItemClick(2);
        shadowOf(rows).performItemClick(4);
        assertFalse(drawerRows().contains(DrawerMenuAdapter.MenuItem.MyContacts));
        assertFalse(drawerRows().contains(DrawerMenuAdapter.MenuItem.Feedback));
        assertTrue(drawerRows().contains(DrawerMenuAdapter.MenuItem.News));

        // Row 1 leads to the selector visibility screen.
        shadowOf(rows).performItemClick(1);
        Intent intent = shadowOf(customize).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<CustomizeSettingsSelectorActivity> selectors =
                Robolectric.buildActivity(CustomizeSettingsSelectorActivity.class, intent).setup();
        shadowOf((ListView) selectors.get().findViewById(R.id.settings_customization_list)).performItemClick(1);
        // The visible set is checked only after the selector screen is paused, stopped and
        // destroyed, so the check does not depend on the choice being saved at click time.
        selectors.pause().stop().destroy();
        // Of selectors {1, 2, 3} (all three come back after the reset below), hiding list item 1
        // leaves {1, 3}.
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), app.getPrefs().getVisibleSelectors().items);

        // Reset restores both drawer rows and all three selectors.
        customize.findViewById(R.id.resetAll).performClick();
        assertTrue(drawerRows().containsAll(Arrays.asList(DrawerMenuAdapter.MenuItem.MyContacts, DrawerMenuAdapter.MenuItem.Feedback)));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), app.getPrefs().getVisibleSelectors().items);
    }

    @Test
    public void pinChangeRefusesEachWrongEntry() throws Exception {
        AccountTest.putAccount(server, System.currentTimeMillis() + 86400000L);
        AccountTest.signIn("ann@example.com", "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 5 opens the PIN-change dialog.
        shadowOf(settingsList(settings)).performItemClick(5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener sets up Save

        // Each entry is old PIN, new PIN and repeated PIN, and the stored PIN is "0000" at the
        // start: "12" is too short, "1111" is not the stored PIN, "3333" does not repeat "2222",
        // and only the last entry succeeds.
        String[][] entries = {{"12", "2222", "2222"}, {"1111", "2222", "2222"}, {"0000", "2222", "3333"}, {"0000", "2222", "2222"}};
        int[] messages = {R.string.pinLong, R.string.pinNotValid, R.string.pinNotMatch, R.string.pinWasChanged};
        for (int i = 0; i < entries.length; i++) {
            ((EditText) dialog.findViewById(R.id.old_pin_edit_text)).setText(entries[i][0]);
            ((EditText) dialog.findViewById(R.id.new_pin_edit_text)).setText(entries[i][1]);
            ((EditText) dialog.findViewById(R.id.repeat_pin_edit_text)).setText(entries[i][2]);
            // The positive button is clicked directly; the handler set up by the show listener
            // keeps the dialog open when an entry is refused.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(settings.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            // The PIN stays "0000" for the three refused entries and becomes "2222" only on the
            // fourth.
            assertEquals(i < 3 ? "0000" : "2222", app.getPrefs().getSettingsPin());
            // The dialog stays open after each refusal and closes after the success.
            assertEquals(i < 3, dialog.isShowing());
        }
    }
}
