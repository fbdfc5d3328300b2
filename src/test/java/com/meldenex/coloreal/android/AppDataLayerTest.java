/*
 * Exercises the app's data layer without any server: the parsers turn JSON strings into model
 * objects, the DAOs reached through App.getDao() save them, and reading them back shows the
 * derived fields the DAOs compute, such as the search string, texts in the chosen language, joined
 * brand names and download flags. Tests that attach foils or switch language save SELECTOR first
 * themselves. The test that bypasses the DAOs opens the database through DbHelper to check a table
 * rule, and the last two tests check model equality and parser failures on incomplete input.
 */
package com.meldenex.coloreal.android;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.MarkerItem;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.FoilDao;
import com.meldenex.common.model.dao.SelectorDao;
import com.meldenex.common.model.db.DbHelper;
import com.meldenex.common.model.parsers.AccountParser;
import com.meldenex.common.model.parsers.FoilsParser;
import com.meldenex.common.model.parsers.NewsParser;
import com.meldenex.common.model.parsers.SelectorParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppDataLayerTest {

    /**
     * One selector in the server's JSON shape, id 7 at version 3. Its brand and series contain
     * accented letters and its German description is null, so the tests can check accent folding
     * in the search string and the fallback to another language.
     */
    static final String SELECTOR = "{\"id\":7,\"version\":3,\"size\":100,\"price\":0,\"purchaseStatus\":\"yes\","
            + "\"brandName\":\"Açme\",\"selectorSeries\":\"Pró\",\"search\":\"\",\"foilCardCustomRowsOrder\":[2,0,1],"
            + "\"seriesDescription\":{\"en\":\"Matte\",\"de\":null}}";

    /**
     * The Robolectric application cast to App; settings, prefs, session manager and every DAO used
     * here are reached through it.
     */
    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void selectorIsSavedAndReadBack() throws JSONException {
        // parseJson returns an array of selectors, even for the single object given here.
        SelectorData[] parsed = SelectorParser.parseJson(SELECTOR);
        app().getDao().getSelectorDao().saveSelectors(Arrays.asList(parsed));

        SelectorData read = app().getDao().getSelectorDao().getSwatchForSwatchId(7);
        assertEquals("Açme", read.brandName);
        // Although the JSON's own search field is empty, the stored search string is expected to
        // be built from brand, series and English description, lower-cased, stripped of accents
        // and wrapped in commas: "Açme", "Pró", "Matte" gives ",acme,pro,matte,".
        assertEquals(",acme,pro,matte,", read.search);
        assertEquals("Matte", read.seriesDesc);
        // A purchaseStatus of "yes" is expected to read back as purchased.
        assertTrue(read.isPurchased);
    }

    @Test
    public void savedAccountSignsIn() throws JSONException {
        // A fresh application starts signed out, so the later true can only come from saving the
        // account.
        assertFalse(app().getAppSettings().isUserLoggedIn());
        AccountData account = AccountParser.parseAccount("{\"id\":5,\"email\":\"a@b.c\",\"password\":\"pw\","
                + "\"distributors\":[{\"name\":\"N\",\"company\":\"C\",\"email\":\"e\",\"phone\":\"1\",\"favorited\":1}]}");
        app().getSessionManager().save(account, true);

        assertTrue(app().getAppSettings().isUserLoggedIn());
        assertEquals("a@b.c", app().getAppSettings().getUserLogin());
        assertEquals("pw", app().getAppSettings().getUserPassword());
        // With null as the distributor id, the lookup is expected to return the one distributor
        // saved from the account.
        assertEquals(1, app().getDao().getDistributorDao().getDistributorsForDistributorId(null).size());
        assertEquals("N", app().getDao().getDistributorDao().getDistributorForEmail("e", "C").name);
        // A lookup by email also needs the company to match: with a null company the same email
        // finds nothing.
        assertNull(app().getDao().getDistributorDao().getDistributorForEmail("e", null));
    }

    /**
     * Builds one foil's JSON with the given id and a single magic-wheel token under key "a"; the
     * other fields are fixed (an English name "Grey", Lab 50/0/0).
     */
    private static String foil(long id, String wheelToken) {
        return "{\"id\":" + id + ",\"order\":1,\"materialType\":1,\"diffuseColorLab_L\":\"50\",\"diffuseColorLab_a\":\"0\","
                + "\"diffuseColorLab_b\":\"0\",\"names\":{\"en\":\"Grey\"},\"defaultLanguage\":\"en\",\"search\":\"\","
                + "\"seriesSubcategory\":{},\"customInfo\":{},\"textures\":{},\"checksums\":{},\"magicWheel\":{\"a\":[\"" + wheelToken + "\"]}}";
    }

    @Test
    public void foilsAreSavedListedAndFiltered() throws JSONException {
        app().getDao().getSelectorDao().saveSelectors(Arrays.asList(SelectorParser.parseJson(SELECTOR)));
        FoilDao foils = app().getDao().getFoilDao();
        // parseFoils takes the settings, a JSON array and the selector id the foils belong to,
        // here 7.
        foils.saveFoils(FoilsParser.parseFoils(app().getAppSettings(), "[" + foil(701, "FIN1") + "," + foil(702, "FIN10") + "]", 7L));

        List<ColourCard> listed = foils.getFoilsForSelectorId(7);
        assertEquals(2, listed.size());
        // The brand name comes from the saved selector 7, so the foils list joins each foil to its
        // selector.
        assertEquals("Açme", listed.get(0).brandName);
        // The filter matches whole tokens: "FIN1" counts foil 701 only, not 702 whose token
        // "FIN10" merely starts with it, so both count and list give 1.
        assertEquals(1, (int) foils.getFoilsNumbersForSearchTextWithCategory("", new String[] {"FIN1"}));
        assertEquals(1, foils.getFoilsForSearchTextWithCategory("", new String[] {"FIN1"}).size());

        // a failed save is rolled back and reported, not taken for a saved one
        try {
            // Both foils share id 703, so saveFoils must throw; the count of 2 afterwards shows
            // that not even the first 703 row remained.
            foils.saveFoils(FoilsParser.parseFoils(app().getAppSettings(), "[" + foil(703, "FIN2") + "," + foil(703, "FIN3") + "]", 7L));
            fail("two foils with one id");
        } catch (SQLException expected) {
        }
        assertEquals(2, foils.getFoilsForSelectorId(7).size());
    }

    @Test
    public void selectorTextsFollowTheLanguageInAnyCaseAndItsDownloadIsMarked() throws JSONException {
        SelectorDao selectors = app().getDao().getSelectorDao();
        // Gives the selector a German description "Matt" and inserts defaultLanguage "EN", in
        // upper case, just before the search key.
        selectors.saveSelectors(Arrays.asList(SelectorParser.parseJson(
                SELECTOR.replace("\"de\":null", "\"de\":\"Matt\"").replace("\"search\"", "\"defaultLanguage\":\"EN\",\"search\""))));

        // "DE" in upper case still picks the de text. With "fr", which has no text, the default
        // language's "Matte" is used. Both the store search and the foil search query are checked
        // for each language.
        app().getPrefs().setSelectorsLanguage("DE");
        assertEquals("Matt", selectors.getSwatchesListForSelectorStoreSearch("", false).get(0).seriesDesc);
        assertEquals("Matt", selectors.getSwatchesWithSearchCriteriaMatchedForFoils(null, null, null, false, 7L).get(0).seriesDesc);
        app().getPrefs().setSelectorsLanguage("fr");
        assertEquals("Matte", selectors.getSwatchesListForSelectorStoreSearch("", false).get(0).seriesDesc);
        assertEquals("Matte", selectors.getSwatchesWithSearchCriteriaMatchedForFoils(null, null, null, false, 7L).get(0).seriesDesc);

        // For selector 7 at its version 3 this update is expected to set isDownloaded.
        selectors.updateSelectorWithHasDownloadedSelectors(true, true, 7, 3);
        assertTrue(selectors.getSwatchForSwatchId(7).isDownloaded);
    }

    @Test
    public void secondFavouriteRowReplacesTheFirst() {
        // The table is written directly to test its own rule, not a DAO's: both inserts with
        // selector_id 7 succeed through insertOrThrow, yet group_concat finds only "DELETING", so
        // the second row replaced the first.
        SQLiteDatabase db = DbHelper.create(app(), app().getAppSettings(), false).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("selector_id", 7);
        row.put("status", "YES");
        db.insertOrThrow("favourite_selector", null, row);
        row.put("status", "DELETING");
        db.insertOrThrow("favourite_selector", null, row);

        assertEquals("DELETING", DatabaseUtils.stringForQuery(db, "SELECT group_concat(status) FROM favourite_selector", null));
    }

    @Test
    public void equalMarkersAreFoundInSets() {
        // Two distinct MarkerItem objects with id 3 must be equal and hash alike, or
        // HashSet.contains would not find the second.
        MarkerItem stored = new MarkerItem();
        stored.id = 3;
        MarkerItem sameId = new MarkerItem();
        sameId.id = 3;
        assertTrue(new HashSet<>(Collections.singleton(stored)).contains(sameId));
    }

    @Test
    public void parsersRefuseIncompleteJson() {
        // An object where an array is expected, an array entry lacking every field but id, and
        // text that is not JSON; each must throw JSONException.
        String[] bad = {"{\"version\":1}", "[{\"id\":1}]", "not json"};
        for (String json : bad) {
            try {
                SelectorParser.parseJson(json);
                fail(json);
            } catch (JSONException expected) {
            }
        }
        try {
            // A news item without releaseInSelectors must be refused.
            NewsParser.parseJson("[{\"id\":1}]");
            fail("news without releaseInSelectors");
        } catch (JSONException expected) {
        }
        try {
            // A distributor without a company must be refused.
            AccountParser.parseAccount("{\"id\":1,\"distributors\":[{\"name\":\"N\",\"favorited\":true}]}");
            fail("distributor without company");
        } catch (JSONException expected) {
        }
    }
}
