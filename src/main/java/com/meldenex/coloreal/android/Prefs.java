/*
 * Wraps the app's default SharedPreferences, turning each setting into one key with a typed getter
 * and setter. Every write goes through a setProperty overload or deleteProperty, which opens an
 * editor and calls apply, so readers see the change at once while the disk write runs in the
 * background. Getters return a fixed default when a key is absent. Structured values are stored as
 * strings: account data as Base64 of its JSON, visible selectors and badges as Gson JSON, selected
 * foils through the string form of SelectedFoils, and filter categories as six numbered int keys.
 */
package com.meldenex.coloreal.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.utils.SelectedFoils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class Prefs {

    private static final String APP_LANGUAGE_KEY = "appLanguage";
    private static final String SELECTORS_LANGUAGE_KEY = "selectorsLanguage";
    /**
     * The stored value is a long of epoch milliseconds.
     */
    private static final String LAST_SERVER_DATA_UPDATE = "lastServerDataUpdate2";
    private static final String SELECTED_FOILS_KEY = "selectedFoils";
    private static final String SELECTED_SELECTOR = "selected_selector";
    private static final String LEFTHAND_ORIENTATION = "lefthand_orientation";
    private static final String NOTIFICATIONS = "notifications";
    private static final String SHOW_TUTORIALS = "show_tutorials";
    private static final String IS_PRO = "is_pro";
    private static final String NOTIFY_ME = "notifyMe";
    private static final String NEWS_UPDATE = "newsUpdatedTime";
    private static final String NEWS_VIEWED_COUNT = "newsViewedCount";
    private static final String ACCOUNT_DATA = "accountData";
    private static final String SETTINGS_PIN = "settingsPin";
    private static final String INVISIBLE_SELECTORS_ITEMS = "invisible_selectors_items";
    private static final String CATEGORY = "category";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_PIN = "0000";
    private static final String BADGES = "badges";
    private static final String DEFAULT_SELECTOR_COPIED = "defSelCopied";
    private static final String DEFAULT_SELECTOR_UPDATED = "defSelUpdated";

    /**
     * Every read and write goes to this one preferences file; a key must be read with the same
     * type it was written with, since SharedPreferences throws ClassCastException on a mismatch.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Returns the instance held by App rather than building a new one.
     */
    public static Prefs get(Context context){
        return App.get(context).getPrefs();
    }

    /**
     * Use App.get().getPrefs()
     */
    @Deprecated
    public Prefs(@NonNull Context context){
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setAppLanguage(String localeKey) {
        setProperty(APP_LANGUAGE_KEY, localeKey);
    }


    public String getAppLanguage() {
        return sharedPreferences.getString(APP_LANGUAGE_KEY, DEFAULT_LANGUAGE);
    }

    public void setSelectorsLanguage(String localeKey) {
        setProperty(SELECTORS_LANGUAGE_KEY, localeKey);
    }


    public String getSelectorsLanguage() {
        return sharedPreferences.getString(SELECTORS_LANGUAGE_KEY, DEFAULT_LANGUAGE);
    }

    public void setLastServerDataUpdateDate(Date date) {
        // The conditional's type is long, so the long overload is used; a null date is stored as 0
        // and comes back from the getter as the epoch date, not as null.
        setProperty(LAST_SERVER_DATA_UPDATE, date == null ? 0 : date.getTime());
    }

    public Date getLastServerDataUpdateDate() {
        // An unset key also gives 0, so this getter never returns null.
        return new Date(sharedPreferences.getLong(LAST_SERVER_DATA_UPDATE, 0));
    }

    /**
     * Selected foils
     **/
    public void setSelectedFoils(@NonNull SelectedFoils selectedFoils) {
        setProperty(SELECTED_FOILS_KEY, selectedFoils.writeToString());
    }

    /**
     * The Context supplies the DAO that SelectedFoils is built on; with nothing stored, an empty
     * string is parsed.
     */
    public SelectedFoils getSelectedFoils(@NonNull Context context) {
        SelectedFoils selectedFoils = new SelectedFoils(App.get(context).getDao());
        selectedFoils.readFromString(context, sharedPreferences.getString(SELECTED_FOILS_KEY, ""));
        return selectedFoils;
    }

    public void setSelectedSelector(long selectedSelector) {
        setProperty(SELECTED_SELECTOR, selectedSelector);
    }

    public long getSelectedSelector() {
        // Defaults to the first id in Consts.DEFAULT_SELECTORS.
        return sharedPreferences.getLong(SELECTED_SELECTOR, Consts.DEFAULT_SELECTORS[0]);
    }

    public void setLeftHandOrientation(boolean leftHandOrientation) {
        setProperty(LEFTHAND_ORIENTATION, leftHandOrientation);
    }

    public boolean getLeftHandOrientation() {
        return sharedPreferences.getBoolean(LEFTHAND_ORIENTATION, false);
    }

    public void setNotifications(boolean notifications) {
        setProperty(NOTIFICATIONS, notifications);
    }

    public boolean getNotifications() {
        return sharedPreferences.getBoolean(NOTIFICATIONS, false);
    }

    public void setShowTutorials(boolean showTutorials) {
        setProperty(SHOW_TUTORIALS, showTutorials);
    }

    public boolean getShowTutorials() {
        return sharedPreferences.getBoolean(SHOW_TUTORIALS, false);
    }

    public void setIsPro(boolean isPro) {
        setProperty(IS_PRO, isPro);
    }

    public boolean getPro() {
        return sharedPreferences.getBoolean(IS_PRO, false);
    }

    public void setNotifyMe(boolean notifyMe) {
        setProperty(NOTIFY_ME, notifyMe);
    }

    public boolean getNotifyMe(){
        return sharedPreferences.getBoolean(NOTIFY_ME, false);
    }

    public void setLastUpdatedNewsTime(long time){
        setProperty(NEWS_UPDATE, time);
    }

    public long getLastUpdatedNewsTime(){
        return sharedPreferences.getLong(NEWS_UPDATE, 0);
    }

    public int getCountOfViewedNews() {
        return sharedPreferences.getInt(NEWS_VIEWED_COUNT, 0);
    }

    public void setCountOfViewedNews(int countOfViewedNews) {
        setProperty(NEWS_VIEWED_COUNT, countOfViewedNews);
    }

    public void setAccountData(AccountData accountData){
        // A null account removes the key, which getAccountData then reports as null.
        if(accountData == null){
            deleteProperty(ACCOUNT_DATA);
        } else {
            // The JSON is encoded as UTF-8 and then as Base64 with DEFAULT flags, which wrap long
            // output with newlines; Base64.decode in getAccountData accepts them.
            String string = accountData.toJson();

            String encoded = null;
            try {
                byte[] data = string.getBytes("UTF-8");
                encoded = Base64.encodeToString(data, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            setProperty(ACCOUNT_DATA, encoded);
        }
    }

    public AccountData getAccountData(){
        // "{}" marks an absent key; Base64 output contains no braces, so a stored value can never
        // be taken for it.
        String encoded = sharedPreferences.getString(ACCOUNT_DATA, "{}");
        if(encoded.equals("{}")){
            return null;
        } else {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            String string = null;
            try {
                string = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return AccountData.fromJson(string);

        }

    }

    public void setSettingsPin(String pin) {
        setProperty(SETTINGS_PIN, pin);
    }

    public void removePin(){
        deleteProperty(SETTINGS_PIN);
    }

    public String getSettingsPin() {
        // After removePin, or before any pin is set, DEFAULT_PIN is returned.
        return sharedPreferences.getString(SETTINGS_PIN, DEFAULT_PIN);
    }

    /**
     * Each menu item gets its own key, its toString value, and counts as visible until set.
     * visible must not be null, because it is unboxed for the boolean overload.
     */
    public void setCustomSettingsItem(DrawerMenuAdapter.MenuItem menuItem, Boolean visible) {
        setProperty(menuItem.toString(), visible);
    }

    public Boolean getCustomSettingsItem(DrawerMenuAdapter.MenuItem menuItem) {
        return sharedPreferences.getBoolean(menuItem.toString(), true);
    }

    public void setVisibleSelectors(CustomizeSettingsSelectorActivity.VisibleSelectors visibleSelectors) {
        setProperty(INVISIBLE_SELECTORS_ITEMS, new Gson().toJson(visibleSelectors));
    }

    public CustomizeSettingsSelectorActivity.VisibleSelectors getVisibleSelectors() {
        String json = sharedPreferences.getString(INVISIBLE_SELECTORS_ITEMS, "");
        if (json.equals("")) {
            // With nothing stored, a VisibleSelectors built from null is returned rather than
            // null.
            return new CustomizeSettingsSelectorActivity.VisibleSelectors(null);
        } else {
            return new Gson().fromJson(json, CustomizeSettingsSelectorActivity.VisibleSelectors.class);
        }
    }

    private void saveCategory(int index, int position) {
        // Keys are CATEGORY plus the index, so index 3 is stored under "category3".
        sharedPreferences.edit().putInt(CATEGORY + index, position).apply();
    }

    /**
     * Writes one key per array element, however long the array is.
     */
    public void saveFiltersCategory(int[] categories) {
        for (int i = 0; i < categories.length; i++) {
            saveCategory(i, categories[i]);
        }
    }

    public int[] getFiltersCategory() {
        // Reads exactly six keys, category0 to category5; a missing one reads as 0.
        int[] filters = new int[6];

        for (int i = 0; i < filters.length; i++) {
            filters[i] = sharedPreferences.getInt(CATEGORY + i, 0);
        }

        return filters;
    }

    public void resetFiltersCategory() {
        // The array only sets the loop count; the six keys are written as 0 rather than removed.
        int[] filters = new int[6];

        for (int i = 0; i < filters.length; i++) {
            saveCategory(i, 0);
        }
    }

    public void setBadges(List<Long> badges) {
        setProperty(BADGES, new Gson().toJson(badges));
    }

    public List<Long> getBadges() {
        // Nothing stored gives null, not an empty list.
        String data = sharedPreferences.getString(BADGES, "");
        if(data.equals("")) {
            return null;
        } else {
            // The TypeToken keeps the element type, so Gson builds Long values instead of the
            // Double it uses for numbers in an untyped list.
            Type type = new TypeToken<List<Long>>() {}.getType();
            return new Gson().fromJson(data, type);
        }
    }

    public boolean isDefaultSelectorCopied() {
        return sharedPreferences.getBoolean(DEFAULT_SELECTOR_COPIED, false);
    }

    public void setDefaultSelectorCopied(boolean defaultSelectorCopied) {
        setProperty(DEFAULT_SELECTOR_COPIED, defaultSelectorCopied);
    }

    public boolean isDefaultSelectorUpdated() {
        return sharedPreferences.getBoolean(DEFAULT_SELECTOR_UPDATED, false);
    }

    public void setDefaultSelectorUpdated(boolean defaultSelectorUpdated) {
        setProperty(DEFAULT_SELECTOR_UPDATED, defaultSelectorUpdated);
    }

    /**
     * Removing a key makes its getter fall back to its default.
     */
    private void deleteProperty(String key){
        sharedPreferences.edit().remove(key).apply();
    }


    /**
     * Each overload writes one key with its own editor and apply. Java picks the overload by the
     * value's static type, so an int argument lands in putInt and must be read back with getInt.
     */
    private void setProperty(@NonNull String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    private void setProperty(@NonNull String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    private void setProperty(@NonNull String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    private void setProperty(@NonNull String key, int value){
        sharedPreferences.edit().putInt(key, value).apply();
    }


}
