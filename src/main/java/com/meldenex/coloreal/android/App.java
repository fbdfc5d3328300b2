package com.meldenex.coloreal.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.common.model.db.DbHelper;
import com.meldenex.common.utils.ColorManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

/**
 * The Application: creates the app-wide parts once, and every screen reaches them through get(context).
 */
public class App extends Application {

    private Prefs prefs;
    private IAppSettings appSettings;
    private ColorManager colorManager;
    private Dao dao;
    private UpdateManager updateManager;
    private SessionManager sessionManager;
    private ContentString contentString;

    public static App get(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        // The app language chosen in SettingsActivity, which changes it only while running.
        Configuration conf = getResources().getConfiguration();
        conf.locale = new Locale(prefs.getAppLanguage());
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        appSettings = new AppSettings(this);
        colorManager = new ColorManager();
        dao = new Dao(this, colorManager, DbHelper.create(this, appSettings), appSettings);
        updateManager = new UpdateManager(this, dao, appSettings);
        sessionManager = new SessionManager(this);
        contentString = new ContentString(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public Prefs getPrefs() { return prefs; }
    public IAppSettings getAppSettings() { return appSettings; }
    public ColorManager getColorManager() { return colorManager; }
    public Dao getDao() { return dao; }
    public UpdateManager getUpdateManager() { return updateManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public ContentString getContentString() { return contentString; }
}
