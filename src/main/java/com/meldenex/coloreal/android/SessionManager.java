/*
 * Keeps the signed-in account in memory and in Prefs, and ties login and logout to the stored
 * distributors and news. The constructor reads the saved account once from Prefs. After that,
 * isUserLoggedIn and the getters use this cached copy, which only save, logout and savePassword
 * change. save writes the account to Prefs and passes its distributor array to DistributorDao.
 * logout clears the account, the pro flag, the distributors and the news, and resets the last news
 * update time to 0.
 */
package com.meldenex.coloreal.android;

import android.content.Context;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.AccountData;
import com.meldenex.common.model.dao.DistributorDao;
import com.meldenex.common.model.dao.NewsDao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionManager {

    private Prefs prefs;
    private AccountData accountData;
    private IAppSettings appSettings;
    private DistributorDao distributorDao;

    private NewsDao newsDao;

    public SessionManager(Context context) {
        prefs = Prefs.get(context);
        appSettings = App.get(context).getAppSettings();
        accountData = prefs.getAccountData();

        distributorDao = App.get(context).getDao().getDistributorDao();
        newsDao = App.get(context).getDao().getNewsDao();
    }

    public boolean isUserLoggedIn() {
        // Reflects the in-memory copy, which is null after logout or when Prefs held no account at
        // construction.
        return accountData != null;
    }

    public String premiumUntil() {
        // Returns null when there is no account or no premium time, and treats 0 as no premium. A
        // negative value is formatted by its absolute value.
        if (accountData == null || accountData.premiumAccountUntil == null || accountData.premiumAccountUntil == 0) return null;
        DateFormat format = new SimpleDateFormat("dd. MM. yyyy");
        return format.format(new Date(Math.abs(accountData.premiumAccountUntil)));
    }


    public long premiumUntilMillis() {
        // Returns 0 for all of the cases where premiumUntil returns null, and otherwise returns
        // the stored value unchanged.
        if (accountData == null || accountData.premiumAccountUntil == null || accountData.premiumAccountUntil == 0) return 0;
        return accountData.premiumAccountUntil;
    }


    public String getLogin() {
        return accountData == null ? null : accountData.login;
    }

    public Long getId() {
        return accountData.serverId;
    }

    public String getPassword() {
        return accountData == null ? null : accountData.password;
    }

    public void save(AccountData accountData, boolean wait) {

        this.accountData = accountData;
        prefs.setAccountData(this.accountData);
        // The wait flag is passed straight to saveDistributors.
        distributorDao.saveDistributors(this.accountData.distArray, wait);
    }

    public void logout() {

        accountData = null;

        prefs.setAccountData(null);
        prefs.setIsPro(false);

        distributorDao.removeDistributors();

        newsDao.removeAll();
        // Resetting to 0 clears the last news update time stored in the app settings.
        appSettings.setLastUpdatedNewsTime(0);
    }
    public void savePassword(String newPassword) {
        // Changes the cached account in place and then saves the whole account to Prefs.
        accountData.password = newPassword;
        prefs.setAccountData(this.accountData);
    }
}
