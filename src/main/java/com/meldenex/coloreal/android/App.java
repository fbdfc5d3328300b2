package com.meldenex.coloreal.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.meldenex.coloreal.android.fcm.FcmMessageService;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.UpdateManager;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.common.model.db.DbHelper;
import com.meldenex.common.utils.ColorManager;
import com.meldenex.common.utils.iab.IabHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
    private final Map<String, ShaderCache> shaderCaches = new HashMap<>();
    private final Map<String, TextureCache> textureCaches = new HashMap<>();
    private static IabHelper selectorsIab;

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
        FcmMessageService.createChannels(this);
    }

    public Prefs getPrefs() { return prefs; }
    public IAppSettings getAppSettings() { return appSettings; }
    public ColorManager getColorManager() { return colorManager; }
    public Dao getDao() { return dao; }
    public UpdateManager getUpdateManager() { return updateManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public ContentString getContentString() { return contentString; }
    public Class<? extends Activity> getSingleFoilActivity() { return SingleFoilActivity.class; }
    public Class<? extends Activity> getMaterialsActivity() { return SelectorsActivity.class; }

    /** One shader cache per GL cache id, made on first use. */
    public ShaderCache getShaderCache(String glCacheId) {
        ShaderCache cache = shaderCaches.get(glCacheId);
        if (cache == null) {
            cache = new ShaderCache(this);
            shaderCaches.put(glCacheId, cache);
        }
        return cache;
    }

    /** One texture cache per GL cache id, made on first use. */
    public TextureCache getTextureCache(String glCacheId) {
        TextureCache cache = textureCaches.get(glCacheId);
        if (cache == null) {
            cache = new TextureCache(this);
            textureCaches.put(glCacheId, cache);
        }
        return cache;
    }

    /** A billing helper for buying selectors; the inventory query's answer goes to the listener. */
    public static IabHelper getSelectorsIab(Activity activity, IabHelper.QueryInventoryFinishedListener listener) {
        selectorsIab = new IabHelper(activity);
        selectorsIab.queryInventoryAsync(listener);
        return selectorsIab;
    }

    /** The helper of the last purchase started, or null: the store hands it its activity results. */
    public static IabHelper getSelectorsIab() { return selectorsIab; }
}
