package com.meldenex.coloreal.android;

import android.net.Uri;

import com.meldenex.coloreal.R;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.utils.SelectedFoils;

import java.util.Date;
import java.util.List;

/**
 * The settings the common code reads: server and keys from resources, the rest from Prefs and the session.
 */
public class AppSettings implements IAppSettings {

    private final App app;

    AppSettings(App app) {
        this.app = app;
    }

    @Override public String getAppName() { return app.getString(R.string.app_name); }
    @Override public String getApiUrl() { return app.getString(R.string.api_url); }
    @Override public String getApiKey() { return app.getString(R.string.api_key); }
    @Override public String getApiSecretKey() { return app.getString(R.string.api_secret); }
    @Override public boolean isUserLoggedIn() { return app.getSessionManager().isUserLoggedIn(); }
    @Override public String getUserLogin() { return app.getSessionManager().getLogin(); }
    @Override public String getUserPassword() { return app.getSessionManager().getPassword(); }
    @Override public long[] getDefaultCars() { return new long[0]; }
    @Override public long[] getDefaultSelectors() { return Consts.DEFAULT_SELECTORS; }
    @Override public List<Long> getBadges() { return app.getPrefs().getBadges(); }
    @Override public boolean isCarwrapper() { return false; }
    @Override public Uri getProTrialURL() { return Uri.parse(app.getString(R.string.pro_trial_url)); }
    @Override public String getProURL() { return app.getString(R.string.pro_url); }
    @Override public void setLastServerDataUpdateDate(Date date) { app.getPrefs().setLastServerDataUpdateDate(date); }
    @Override public void setBadges(List<Long> ids) { app.getPrefs().setBadges(ids); }
    @Override public void setSelectedFoils(SelectedFoils selectedFoils) { app.getPrefs().setSelectedFoils(selectedFoils); }
    @Override public SelectedFoils getSelectedFoils() { return app.getPrefs().getSelectedFoils(app); }
    @Override public int getCountOfUnviewedNews() { return app.getPrefs().getCountOfViewedNews(); }
    @Override public void setCountOfUnviewedNews(int count) { app.getPrefs().setCountOfViewedNews(count); }
    @Override public long getLastUpdatedNewsTime() { return app.getPrefs().getLastUpdatedNewsTime(); }
    @Override public void setLastUpdatedNewsTime(long timestamp) { app.getPrefs().setLastUpdatedNewsTime(timestamp); }
    @Override public String getContentLanguage() { return app.getPrefs().getSelectorsLanguage(); }
    @Override public String getColorFanThumbnail() { return "color_fan_thumbnail"; }
}
