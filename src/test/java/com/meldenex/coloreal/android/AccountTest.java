/*
 * Robolectric tests that drive the account, forgot-password, password-change and contacts screens
 * by typing into fields and clicking buttons. Each test then waits with ApiServerRule.await until
 * the UI, toasts or session reach the expected state. The rule's server keeps its data as JSON
 * files in server.store, which the helpers read back with store or seed with putAccount. Each test
 * thereby checks both what the app shows and what the server saved. Child screens are built from
 * the intents the parent recorded, and their results are handed back explicitly.
 */
package com.meldenex.coloreal.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldenex.coloreal.R;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.model.requests.AccountsPutFavoritesRequest;
import com.meldenex.common.model.SelectorData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs through the real screens, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new rule instance comes with each test instance; its store directory holds the JSON files
     * read below.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * The running application, whose session, prefs, DAO and update manager the tests inspect.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static JsonArray store(ApiServerRule server, String name) throws Exception {
        File file = new File(server.store, name);
        // A file the server has not written yet reads as an empty array, so callers see no entries
        // rather than an error.
        return file.isFile() ? new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
    }

    /** Stores ann@example.com / secret on the server, as only test code may (the server grants no premium). */
    static void putAccount(ApiServerRule server, long premiumAccountUntil) throws Exception {
        // One account with id 1, the given premium end time, no favourites or owned items, and one
        // non-favourite contact. Writing it replaces any accounts.json already there.
        String account = "[{\"id\":1,\"email\":\"ann@example.com\",\"password\":\"secret\",\"registrationTime\":0,"
                + "\"premiumAccountUntil\":" + premiumAccountUntil + ",\"favoritesSelectors\":[],\"ownedSelectorIds\":[],\"ownedCarIds\":[],"
                + "\"distributors\":[{\"name\":\"Bob\",\"company\":\"Wraps\",\"email\":\"bob@wraps.example\",\"phone\":\"1\",\"favorited\":0}]}]";
        Files.write(new File(server.store, "accounts.json").toPath(), account.getBytes(StandardCharsets.UTF_8));
    }

    /** Signs in through the account screen and returns it. */
    static AccountActivity signIn(String email, String password) throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.editText_email, email);
        type(account, R.id.editText_password, password);
        // The toast count is taken before the click so that await can tell a new failure toast
        // from earlier ones. It returns on success or on failure and leaves the check to the
        // caller.
        int toasts = ShadowToast.shownToastCount();
        account.findViewById(R.id.button_signIn).performClick();
        ApiServerRule.await(() -> App.get(account).getSessionManager().isUserLoggedIn() || ShadowToast.shownToastCount() > toasts);
        return account;
    }

    private JsonObject storedAccount() throws Exception {
        return store(server, "accounts.json").get(0).getAsJsonObject();
    }

    @Test
    public void registerSignOutAndSignInAgain() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.editText_email, "new@example.com");
        type(account, R.id.editText_password, "pass1");
        account.findViewById(R.id.button_register).performClick();
        // Waiting on the layout rather than the session makes sure the screen has handled the
        // reply before the assertions read it.
        ApiServerRule.await(() -> account.findViewById(R.id.layout_signedIn).getVisibility() == View.VISIBLE);
        assertEquals("new@example.com", storedAccount().get("email").getAsString());
        assertEquals("new@example.com", ((TextView) account.findViewById(R.id.textView_login)).getText().toString());
        // A newly registered account has no premium, so the pro flag stays off.
        assertFalse(app.getPrefs().getPro());

        account.findViewById(R.id.button_signOut).performClick();
        ApiServerRule.await(() -> account.findViewById(R.id.layout_signedOut).getVisibility() == View.VISIBLE);
        assertFalse(app.getSessionManager().isUserLoggedIn());

        // A wrong password must leave the session signed out and show the failure text.
        signIn("new@example.com", "wrong");
        assertFalse(app.getSessionManager().isUserLoggedIn());
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        AccountActivity again = signIn("new@example.com", "pass1");
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_signedIn).getVisibility());
        // The session keeps the server's id for the account, which is 1 here because it is the
        // only account stored.
        assertEquals(1L, (long) app.getSessionManager().getId());
    }

    @Test
    public void forgottenPasswordIsSent() throws Exception {
        putAccount(server, 0);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.button_forgotPassword).performClick();
        // The click only records the started intent; the test builds the next screen from that
        // intent itself.
        Intent intent = shadowOf(account).getNextStartedActivity();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();

        type(forgot, R.id.editText_email, "nobody@example.com");
        forgot.findViewById(R.id.button_send).performClick();
        ApiServerRule.await(() -> ShadowToast.shownToastCount() == 1);
        // An unknown address gives the generic server-error toast and leaves the screen open for
        // another try.
        assertEquals(forgot.getString(R.string.HUDServerError), ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.editText_email, "ann@example.com");
        forgot.findViewById(R.id.button_send).performClick();
        ApiServerRule.await(forgot::isFinishing);
        assertEquals("ann@example.com", store(server, "forgotten.json").get(1).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void passwordChangeIsStoredOnlyWhenAccepted() throws Exception {
        putAccount(server, 0);
        AccountActivity account = signIn("ann@example.com", "secret");
        account.findViewById(R.id.button_passwordChange).performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();

        type(change, R.id.editText_oldPass, "wrong");
        type(change, R.id.editText_newPass, "better");
        change.findViewById(R.id.button_send).performClick();
        ApiServerRule.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        // After a rejected change, both the session's cached password and the server's stored one
        // must be unchanged.
        assertEquals("secret", app.getSessionManager().getPassword());
        assertEquals("secret", storedAccount().get("password").getAsString());

        type(change, R.id.editText_oldPass, "secret");
        change.findViewById(R.id.button_send).performClick();
        ApiServerRule.await(change::isFinishing);
        assertEquals("better", storedAccount().get("password").getAsString());
        // the next signed-in request authenticates with the new password
        assertEquals(0, new Api().sendSync(new AccountsPutFavoritesRequest(1L, Collections.singletonList(2L), app.getAppSettings()), null).errorCode);
    }

    private ContactDetailActivity openContact(ContactsActivity contacts) {
        // peek leaves the recorded intent in place, so finishContact can later take the same
        // request and pair the result with it.
        Intent intent = shadowOf(contacts).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
    }

    /** Clicks the detail screen's action and hands its result back to the contacts screen, as Android does. */
    private void finishContact(ContactsActivity contacts, ContactDetailActivity detail, int action) {
        shadowOf(detail).clickMenuItem(action);
        assertTrue(detail.isFinishing());
        Intent request = shadowOf(contacts).getNextStartedActivityForResult().intent;
        // receiveResult matches the result to the recorded request and passes the detail screen's
        // code and intent to the contacts screen's onActivityResult.
        shadowOf(contacts).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    private String storedContactNames() throws Exception {
        // Each name is followed by a semicolon in stored order, so two contacts A and B give
        // "A;B;". One string comparison then checks both content and order.
        StringBuilder names = new StringBuilder();
        for (com.google.gson.JsonElement d : storedAccount().getAsJsonArray("distributors"))
            names.append(d.getAsJsonObject().get("name").getAsString()).append(';');
        return names.toString();
    }

    @Test
    public void contactsAreAddedEditedAndDeleted() throws Exception {
        putAccount(server, 0);
        AccountActivity account = signIn("ann@example.com", "secret");
        account.findViewById(R.id.button_contacts).performClick();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        ListView list = contacts.findViewById(R.id.listView_menu);
        // The list starts with the single contact that putAccount stored.
        assertEquals(1, list.getAdapter().getCount());

        contacts.findViewById(R.id.button_addContact).performClick();
        ContactDetailActivity detail = openContact(contacts);
        type(detail, R.id.editText_company, "Foils Inc");
        type(detail, R.id.editText_name, "Cleo");
        // The click turns the favourite box on, which must reach the server as favorited 1.
        detail.findViewById(R.id.checkBox_favourite).performClick();
        finishContact(contacts, detail, R.id.saveContact);
        // Saves reach the server in the background, so the test polls the stored file until the
        // new contact follows the existing one.
        ApiServerRule.await(() -> storedContactNames().equals("Bob;Cleo;"));
        assertEquals(1, storedAccount().getAsJsonArray("distributors").get(1).getAsJsonObject().get("favorited").getAsInt());

        shadowOf(list).performItemClick(0);
        detail = openContact(contacts);
        // An existing contact opens read-only, and the edit menu item has to be chosen before its
        // fields are typed into.
        assertFalse(detail.findViewById(R.id.editText_name).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.editContact);
        type(detail, R.id.editText_name, "Robert");
        finishContact(contacts, detail, R.id.saveContact);
        ApiServerRule.await(() -> storedContactNames().equals("Robert;Cleo;"));

        shadowOf(list).performItemClick(1);
        finishContact(contacts, openContact(contacts), R.id.deleteContact);
        ApiServerRule.await(() -> storedContactNames().equals("Robert;"));
        // The local database must also end with one contact after the delete.
        assertEquals(1, app.getDao().getDistributorDao().getDistributorsForDistributorId(null).size());
    }

    @Test
    public void signOutRemovesAccountContactsAndSelectorsButTheDefault() throws Exception {
        putAccount(server, 0);
        AccountActivity account = signIn("ann@example.com", "secret");
        // Both downloads run in the background and announce completion by broadcast, so the await
        // counts foil-response broadcasts as well as checking the database flags.
        app.getUpdateManager().updateSwatchesWithSwatchId(1L, true, null);
        app.getUpdateManager().updateSwatchesWithSwatchId(2L, true, null);
        ApiServerRule.await(() -> foilDownloadsDone() == 2 && downloaded(1) && downloaded(2));
        // Selecting selector 2 lets the test check that sign-out moves the selection back to
        // selector 1 once 2 is removed.
        app.getPrefs().setSelectedSelector(2);
        assertFalse(app.getDao().getDistributorDao().getDistributorsForDistributorId(null).isEmpty());

        account.findViewById(R.id.button_signOut).performClick();
        ApiServerRule.await(() -> account.findViewById(R.id.layout_signedOut).getVisibility() == View.VISIBLE);
        assertFalse(app.getSessionManager().isUserLoggedIn());
        assertTrue(app.getDao().getDistributorDao().getDistributorsForDistributorId(null).isEmpty());
        assertFalse(downloaded(2));
        assertFalse(new File(app.getFilesDir(), "selectors/2").exists());
        // Selector 1 remains after sign-out as the default, with its foils.
        assertTrue(downloaded(1));
        assertEquals(6, app.getDao().getFoilDao().getFoilForSelectorId(1).size());
        assertEquals(1, app.getPrefs().getSelectedSelector());
    }

    private int foilDownloadsDone() {
        int n = 0;
        // Robolectric records the broadcasts the app sent, so counting those tagged as foil
        // responses gives the number of finished downloads.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (UpdateManager.TYPE_FOIL_RESPONSE.equals(i.getStringExtra(UpdateManager.EXTRA_TYPE))) n++;
        return n;
    }

    private boolean downloaded(long selectorId) {
        SelectorData selector = app.getDao().getSelectorDao().getSwatchForSwatchId(selectorId);
        // A selector missing from the database counts as not downloaded.
        return selector != null && selector.isDownloaded;
    }
}
