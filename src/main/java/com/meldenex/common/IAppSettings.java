/*
 * Contract for app-wide settings: API credentials and endpoint, login state, default selections,
 * badges, selected foils, news counters and content language. Api reads the app name and API keys
 * from it while building every request.
 */
package com.meldenex.common;

import android.net.Uri;

import com.meldenex.common.utils.SelectedFoils;

import java.util.Date;
import java.util.List;

public interface IAppSettings {
    String getAppName();
    String getApiUrl();
    /**
     * Api sends this value as the x-mint-api-key header, and it uses getApiSecretKey as the HMAC
     * key that signs each request.
     */
    String getApiKey();
    String getApiSecretKey();
    boolean isUserLoggedIn();
    String getUserLogin();
    String getUserPassword();
    long[] getDefaultCars();
    long[] getDefaultSelectors();
    List<Long> getBadges();
    boolean isCarwrapper();
    Uri getProTrialURL();
    String getProURL();
    void setLastServerDataUpdateDate(Date date);
    void setBadges(List<Long> ids);
    void setSelectedFoils(SelectedFoils selectedFoils);
    SelectedFoils getSelectedFoils();
    int getCountOfUnviewedNews();
    void setCountOfUnviewedNews(int count);
    long getLastUpdatedNewsTime();
    void setLastUpdatedNewsTime(long timestamp);
    String getContentLanguage();

    String getColorFanThumbnail();
}
