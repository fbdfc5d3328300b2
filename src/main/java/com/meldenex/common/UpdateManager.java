/*
 * Downloads app content from the server and keeps local storage in step with it. That content is
 * news, map markers, car metadata with car model files, and selector metadata with the foil
 * texture files of each selector. Results are saved through the Dao, and outcomes are announced as
 * ACTION_INFO broadcasts plus per-id progress callbacks to registered listeners. Selector content
 * follows a chain: updateSwatchesWithSwatchId saves selectors, downloadAdditionalFilesForSelectors
 * queues each one, updateFoilsForSelector saves its foils, and downloadFilesForSelector fetches
 * textures through the blocking downloadFileForParams. Cars follow the same pattern through
 * downloadCar, updateCarsMetadata and downloadCarModel. In-flight requests and tasks are kept in
 * maps keyed by server id so the stop methods can cancel them, and the download-queue entries in
 * the DownloadDao mark which ids are busy.
 */
package com.meldenex.common;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.meldenex.common.api.Api;
import com.meldenex.common.api.Http;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.BlobsGetRequest;
import com.meldenex.common.api.model.requests.CarsGetRequest;
import com.meldenex.common.api.model.requests.FoilsGetRequest;
import com.meldenex.common.api.model.requests.ImageGetRequest;
import com.meldenex.common.api.model.requests.MarkersGetRequest;
import com.meldenex.common.api.model.requests.NewsGetRequest;
import com.meldenex.common.api.model.requests.SelectorsGetRequest;
import com.meldenex.common.api.model.responses.CarsResponse;
import com.meldenex.common.api.model.responses.FoilsResponse;
import com.meldenex.common.api.model.responses.MarkersResponse;
import com.meldenex.common.api.model.responses.NewsResponse;
import com.meldenex.common.api.model.responses.SelectorResponse;
import com.meldenex.common.enums.CarBlobType;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.CarBlobData;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.FileDownloadData;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.CarDao;
import com.meldenex.common.model.dao.Dao;
import com.meldenex.common.model.dao.FoilDao;
import com.meldenex.common.model.dao.SelectorDao;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManager {
    /**
     * Action of every broadcast this class sends; receivers tell the kind of event apart by the
     * EXTRA_TYPE extra, which holds one of the TYPE_ constants below.
     */
    public static String ACTION_INFO = "com.meldenex.common.ACTION_INFO";
    public static String EXTRA_TYPE = "com.meldenex.common.EXTRA_TYPE";
    public static String EXTRA_ERROR_CODE = "com.meldenex.common.EXTRA_ERROR_CODE";
    public static String EXTRA_ERROR_MESSAGE = "com.meldenex.common.EXTRA_ERROR_MESSAGE";
    /**
     * These two are not extra keys but the two values written under EXTRA_ERROR_CODE; notify
     * compares against EXTRA_ERROR_CODE_OK with equals to decide whether EXTRA_ERROR_MESSAGE is
     * added.
     */
    public static String EXTRA_ERROR_CODE_OK = "com.meldenex.common.EXTRA_ERROR_CODE_OK";
    public static String EXTRA_ERROR_CODE_ERROR = "com.meldenex.common.EXTRA_ERROR_CODE_ERROR";
    /**
     * Long extra holding the car id or selector id; it is only added for car and foil events, so
     * cars-list, selectors-list and badge broadcasts carry no server id.
     */
    public static String EXTRA_SERVER_ID = "com.meldenex.common.EXTRA_SERVER_ID";

    /**
     * Values of EXTRA_TYPE; the names start with ACTION_ but they are type tags inside the single
     * ACTION_INFO action, not separate intent actions.
     */
    public static String TYPE_CAR_RESPONSE = "ACTION_CAR_RESPONSE";
    public static String TYPE_CAR_START_DOWNLOADING = "ACTION_CAR_START_DOWNLOADING";
    public static String TYPE_CARS_RESPONSE = "ACTION_CARS_RESPONSE";
    public static String TYPE_SELECTOR_RESPONSE = "ACTION_SELECTOR_RESPONSE";
    public static String TYPE_FOIL_START_DOWNLOADING = "ACTION_FOIL_START_DOWNLOADING";
    public static String TYPE_FOIL_RESPONSE = "ACTION_FOIL_RESPONSE";
    public static String TYPE_BADGE_CHANGED = "ACTION_BADGE_CHANGED";

    private final static Logger LOG = Logger.getLogger(UpdateManager.class.getName());

    /**
     * Every read and write of cars, selectors, foils, news, markers and the download queue goes
     * through this object's sub-DAOs.
     */
    final Dao dao;
    private final IAppSettings appSettings;
    final Context context;
    /**
     * Car id to its running model download; filled by downloadCarModel and emptied in its
     * onPostExecute or by stopDownloadCar, which uses it to cancel.
     */
    Map<Long, AsyncTask> carAsyncMap = new HashMap<>();
    /**
     * Selector id to the texture download tasks started for it; each task removes itself when it
     * finishes, and stopDownloadSwatches cancels and drops the whole list.
     */
    Map<Long, ArrayList<AsyncTask>> swatchesFileAsyncMap = new HashMap<>();
    /**
     * Selector id to the pending selectors request; the key is null for a full refresh, which
     * HashMap accepts, and the response handler removes the entry.
     */
    private Map<Long, Api> swatchesAsyncMap = new HashMap<>();
    /**
     * Selector id to pending logo image requests started while handling a selectors response; each
     * request removes itself when answered.
     */
    private Map<Long, ArrayList<Api>> swatchImagesAsyncMap = new HashMap<>();
    /**
     * Selector id to pending foil metadata requests from updateFoilsForSelector;
     * stopDownloadSwatches stops all of them for one id.
     */
    private Map<Long, ArrayList<Api>> swatchFoilsAsyncMap = new HashMap<>();
    private Map<Long, Boolean> imagesAsyncToCancelMap = new HashMap<>();

    /**
     * Stores the context used for broadcasts, toasts and file paths, and creates both listener
     * maps here because they are final and are used as locks by the register and unregister
     * methods.
     */
    @Deprecated
    public UpdateManager(Context context, Dao dao, IAppSettings appSettings) {
        this.context = context;
        this.dao = dao;
        this.appSettings = appSettings;

        foilsListeners = new HashMap<Long, List<ProgressListenerInfo>>();
        carsListeners = new HashMap<Long, List<ProgressListenerInfo>>();
    }

    /**
     * Callback for per-id download progress; selector progress is a 0 to 1 ratio of finished
     * files, while car progress is passed on as the HTTP layer reports it.
     */
    public interface ProgressListener {
        public void onProgress(float progress);
    }

    /**
     * Pairs a listener with an owner tag so that unregisterAll*Listeners can drop every listener
     * one owner registered; tags are matched by identity, not equals.
     */
    private static class ProgressListenerInfo {
        public ProgressListener progressListener;
        public Object tag;
    }

    /**
     * Selector id to its listeners, and below car id to its listeners; lists are created on first
     * registration and are never removed from the map, even when emptied.
     */
    private final Map<Long, List<ProgressListenerInfo>> foilsListeners;
    private final Map<Long, List<ProgressListenerInfo>> carsListeners;
    private AsyncTask<File, Float, Response> swatchDownloadTask;

    // PRAGMA: Notify public progress

    final void notifyCarResponse(long carId, String errorCode, String errorMessage) {
        // Reports the end of a car model download, success or failure, with the car id in
        // EXTRA_SERVER_ID.
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_CAR_RESPONSE);
        notify(intent, carId, errorCode, errorMessage);
    }

    private void notifyCarsResponse(String errorCode, String errorMessage) {
        Intent intent = new Intent(ACTION_INFO);

        intent.putExtra(EXTRA_TYPE, TYPE_CARS_RESPONSE);
        notify(intent, null, errorCode, errorMessage);
    }

    private void notifyFoilResponse(long selectorId,
                                    String errorCode,
                                    String errorMessage) {
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_FOIL_RESPONSE);
        notify(intent, selectorId, errorCode, errorMessage);
    }

    private void notifySelectorResponse(String errorCode, String errorMessage) {
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_SELECTOR_RESPONSE);
        notify(intent, null, errorCode, errorMessage);
    }

    private void notifyFoilStartDownloading(long selectorServerId) {
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_FOIL_START_DOWNLOADING);
        notify(intent, selectorServerId, EXTRA_ERROR_CODE_OK, "");
    }

    private void notifyCarStartDownloading(long carId) {
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_CAR_START_DOWNLOADING);
        notify(intent, carId, EXTRA_ERROR_CODE_OK, "");
    }

    private void notifyBadgeChanged() {
        Intent intent = new Intent(ACTION_INFO);
        intent.putExtra(EXTRA_TYPE, TYPE_BADGE_CHANGED);
        notify(intent, null, EXTRA_ERROR_CODE_OK, "");
    }

    /**
     * Shared tail of every notify method: the server id is added only when given, the error
     * message only when the code differs from OK, so on success receivers should not expect
     * EXTRA_ERROR_MESSAGE. errorCode must be non-null because equals is called on it.
     */
    private void notify(Intent intent,
                        Long serverId,
                        String errorCode,
                        String errorMessage) {
        if (serverId != null) {
            intent.putExtra(EXTRA_SERVER_ID, serverId);
        }

        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        if (!errorCode.equals(EXTRA_ERROR_CODE_OK)) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }

        context.sendBroadcast(intent);
    }

    // Selectors progress listener

    private void notifySelectorsProgressListeners(long swatchId, float progress) {
        // Reached only from the download listener in updateFoilsForSelector, whose callbacks come
        // from AsyncTask.onProgressUpdate, so listeners are called on the main thread; ids with no
        // registration are ignored.
        List<ProgressListenerInfo> progressListenerInfos = foilsListeners.get(swatchId);
        if (progressListenerInfos != null) {
            for (ProgressListenerInfo progressListenerInfo : progressListenerInfos) {
                progressListenerInfo.progressListener.onProgress(progress);
            }
        }
    }

    /**
     * Walks every selector id and removes entries whose tag is the very same object. Matches are
     * collected first and removed afterwards, because removing from a list while a for-each loop
     * walks it throws ConcurrentModificationException.
     */
    public void unregisterAllSelectorsListeners(Object tag) {
        synchronized (foilsListeners) {
            for (List<ProgressListenerInfo> list : foilsListeners.values()) {
                List toDelete = new ArrayList();
                for (ProgressListenerInfo progressListenerInfo : list) {
                    if (progressListenerInfo.tag == tag) {
                        toDelete.add(progressListenerInfo);
                    }
                }
                list.removeAll(toDelete);
            }
        }
    }

    /**
     * Removes only the first entry with this exact listener object. Returning right after remove
     * is what keeps the for-each loop from continuing over a list it just changed.
     */
    public void unregisterSelectorListener(long selectorId, ProgressListener listener) {
        synchronized (foilsListeners) {
            List<ProgressListenerInfo> progressListenerInfos = foilsListeners.get(selectorId);
            if (progressListenerInfos == null) {
                return;
            }
            for (ProgressListenerInfo info : progressListenerInfos) {
                if (info.progressListener == listener) {
                    progressListenerInfos.remove(info);
                    return;
                }
            }
        }
    }

    /**
     * Registering the same listener twice adds two entries, and both are then called on every
     * progress update until each is removed.
     */
    public void registerSelectorListener(long swatchId, ProgressListener progressListener, Object tag) {
        ProgressListenerInfo info = new ProgressListenerInfo();
        info.progressListener = progressListener;
        info.tag = tag;

        synchronized (foilsListeners) {
            List<ProgressListenerInfo> listeners = foilsListeners.get(swatchId);
            if (listeners == null) {
                listeners = new ArrayList<ProgressListenerInfo>();
                foilsListeners.put(swatchId, listeners);
            }
            listeners.add(info);
        }
    }

    // Car progress

    final void notifyCarsProgressListeners(long carId, float progress) {
        List<ProgressListenerInfo> progressListenerInfos = carsListeners.get(carId);
        if (progressListenerInfos != null) {
            for (ProgressListenerInfo progressListenerInfo : progressListenerInfos) {
                progressListenerInfo.progressListener.onProgress(progress);
            }
        }
    }

    /**
     * Same tag-based removal as for selectors, across all car ids, collecting first so the list is
     * not changed while iterated.
     */
    public void unregisterAllCarsListeners(Object tag) {
        synchronized (carsListeners) {
            for (List<ProgressListenerInfo> list : carsListeners.values()) {
                List toDelete = new ArrayList();
                for (ProgressListenerInfo progressListenerInfo : list) {
                    if (progressListenerInfo.tag == tag) {
                        toDelete.add(progressListenerInfo);
                    }
                }
                list.removeAll(toDelete);
            }
        }
    }

    /**
     * Removes only the first matching entry and returns at once, so the loop never continues after
     * the list changed.
     */
    public void unregisterCarListener(long carId, ProgressListener carProgressListener) {
        synchronized (carsListeners) {
            List<ProgressListenerInfo> progressListenerInfos = carsListeners.get(carId);
            if (progressListenerInfos == null) {
                return;
            }
            for (ProgressListenerInfo info : progressListenerInfos) {
                if (info.progressListener == carProgressListener) {
                    progressListenerInfos.remove(info);
                    return;
                }
            }
        }
    }

    /**
     * Creates the list for a car id on first use; duplicate registrations are kept and each is
     * notified.
     */
    public void registerCarListener(long carId,
                                    ProgressListener carProgressListener, Object tag) {
        ProgressListenerInfo info = new ProgressListenerInfo();
        info.progressListener = carProgressListener;
        info.tag = tag;

        synchronized (carsListeners) {
            List<ProgressListenerInfo> listeners = carsListeners.get(carId);
            if (listeners == null) {
                listeners = new ArrayList<ProgressListenerInfo>();
                carsListeners.put(carId, listeners);
            }

            listeners.add(info);
        }
    }

    // PRAGMA: Download News

    public void downloadNews() {
        // Asks for news newer than the stored last-updated time. On ERROR_OK the saving runs on
        // the thread pool; on any other code nothing is saved and no broadcast is sent.
        Api api = new Api();
        api.sendAsync(new NewsGetRequest(appSettings.getLastUpdatedNewsTime(), appSettings),
                new Api.ListenerAdapter() {
                    @Override
                    public void onApiResponse(final Response response) {
                        if (response.errorCode == Response.ERROR_OK) {
                            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    final NewsResponse newsData = (NewsResponse) response.data;
                                    // The stored time is only advanced when at least one item
                                    // arrived, and it is the device clock at this moment, not a
                                    // time taken from the response.
                                    if (newsData.newsItems.size() > 0) {
                                        Date date = new Date();
                                        appSettings.setLastUpdatedNewsTime(date.getTime());

                                        List<Long> badges = appSettings.getBadges();
                                        // Badges are seeded only when none are stored; then they
                                        // become the server ids of this batch, for example items 5
                                        // and 7 give badges [5, 7]. An existing badge list is left
                                        // as it is.
                                        if (badges == null || badges.size() == 0) {
                                            List<Long> localBadges = new ArrayList<Long>();
                                            for (int i = 0; i < newsData.newsItems.size(); i++) {
                                                localBadges.add(newsData.newsItems.get(i).serverId);
                                            }
                                            appSettings.setBadges(localBadges);
                                        }
                                        dao.getNewsDao().saveNews(newsData.newsItems);
                                        // The unviewed count is set to the number of all news rows
                                        // after saving, not to the size of this batch.
                                        appSettings.setCountOfUnviewedNews(dao.getNewsDao().getAllNews().size());
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // onPostExecute runs on the main thread after the background
                                    // work, so the badge broadcast goes out on every successful
                                    // response, including ones with no items.
                                    notifyBadgeChanged();
                                }
                            };
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
    }

    //Markers download API entry point
    public void downloadMarkers(final Api.Listener listener) {
        // On success the markers are saved off the main thread and only then is the listener
        // called with the original response; on an error code the listener is not called at all.
        Api api = new Api();
        api.sendAsync(new MarkersGetRequest(appSettings), new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(final Response response) {
                if (response.errorCode == Response.ERROR_OK) {
                    AsyncTask<Void, Void, Response> task = new AsyncTask<Void, Void, Response>() {
                        @Override
                        protected Response doInBackground(Void... params) {
                            final MarkersResponse responseData = (MarkersResponse) response.data;
                            dao.getMarkerPlaceDao().saveMarkers(responseData.markers);
                            return response;
                        }

                        @Override
                        protected void onPostExecute(Response response) {
                            super.onPostExecute(response);
                            if (listener != null) {
                                listener.onApiResponse(response);
                            }
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }


    // PRAGMA: Download cars metadata

    //Cars API entry point
    public void updateCarsMetadata(final Api.Listener updateManagerListener) {
        // Credentials are attached only for a logged-in user. The response handler prefetches
        // images, saves cars and broadcasts, and the caller's listener is called last, on success
        // and on error alike.
        final CarsGetRequest request = new CarsGetRequest(null, appSettings);
        if (appSettings.isUserLoggedIn()) {
            request.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }

        Api api = new Api();
        api.sendAsync(request, new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(final Response response) {
                if (response.errorCode == Response.ERROR_OK) {
                    final CarsResponse responseData = (CarsResponse) response.data;
                    CarDao carDao = dao.getCarDao();
                    if (responseData.cars != null) {
                        for (Car car : responseData.cars) {
                            // Icon and brand logo images are requested with no listener, so their
                            // results are not tracked here; cars with empty keys are skipped.
                            if (!TextUtils.isEmpty(car.iconBlobKey)) {
                                new Api().sendAsync(new ImageGetRequest(car.iconBlobKey, appSettings),
                                        null);
                            }
                            if (!TextUtils.isEmpty(car.brandLogoBlobKey)) {
                                new Api().sendAsync(new ImageGetRequest(car.brandLogoBlobKey, appSettings),
                                        null);
                            }
                        }

                        // Cars are saved and the TYPE_CARS_RESPONSE broadcast is sent only when
                        // the cars array is non-null; an OK response with no array sends no
                        // broadcast but still reaches the listener below.
                        carDao.saveCars(Arrays.asList(responseData.cars));
                        notifyCarsResponse(EXTRA_ERROR_CODE_OK, "");
                    }

                    List<Car> savedCars = carDao.getAllCars(false);

                    final ArrayList cars_to_get_prices = new ArrayList();
                    for (Car savedCar : savedCars) {
                        if (!savedCar.isPurchased && savedCar.price > 0) {
                            cars_to_get_prices.add(savedCar.iapProductData);
                        }
                    }

                } else {
                    notifyCarsResponse(EXTRA_ERROR_CODE_ERROR, response.errorMessage);
                }
                // The listener gets the untouched response after the cars were saved, which is
                // what lets downloadCar read fresh blob data from the DAO inside its callback.
                if (updateManagerListener != null) {
                    updateManagerListener.onApiResponse(response);
                }
            }
        });
    }

    // PRAGMA: Download selectors metadata

    public boolean deleteSelectorData(long swatchId) {
        // A non-empty download-queue entry for this id means a download is running; deletion is
        // refused in that case.
        List activeDownloadingList = dao.getDownloadDao().getFilesDownloadProgress(swatchId, FileDownloadType.Selector);
        boolean isSwatchActive = !activeDownloadingList.isEmpty();
        // The first default selector can never be deleted; getDefaultSelectors must return at
        // least one id, or this index fails.
        if (swatchId == appSettings.getDefaultSelectors()[0]) {
            Toast.makeText(context, R.string.selectorStoreArchiveDefaultSelectorMessage, Toast.LENGTH_LONG).show();
            return false;
        } else if (isSwatchActive == false) {

            FileManager fileManager = new FileManager(context);
            File dir = fileManager.getSelectorDir(swatchId);

            //delete foil bundle
            if (fileManager.deleteRecursive(dir)) {
                SelectorDao selectorDao = dao.getSelectorDao();
                SelectorData swatch = selectorDao.getSwatchForSwatchId(swatchId);
                if (swatch != null) {
                    FoilDao foilDao = dao.getFoilDao();
                    List<SelectorData> list = new ArrayList<SelectorData>();
                    list.add(swatch);
                    foilDao.removeFoilsForSelectors(list);

                    //delete light
                    foilDao.deleteLightsForSelectorId(swatchId);

                    //update table
                    selectorDao.updateSelectorAboutRemovedFoilsForSelectors(list);
                }
            }
            return true;
        } else {
            Toast.makeText(context, R.string.removeActiveDownloadingSelectorHud, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Unlike deleteSelectorData the return value means still busy: true when a download is running
     * and nothing was deleted, false after the cleanup was attempted. No default selector check
     * and no toast happen here.
     */
    public boolean deleteSelectorDataOnLogOut(long swatchId) {
        List activeDownloadingList = dao.getDownloadDao().getFilesDownloadProgress(swatchId, FileDownloadType.Selector);
        boolean isSwatchActive = !activeDownloadingList.isEmpty();

        if (isSwatchActive) {
            return isSwatchActive;
        }

        FileManager fileManager = new FileManager(context);
        File dir = fileManager.getSelectorDir(swatchId);

        //delete foil bundle
        if (fileManager.deleteRecursive(dir)) {
            SelectorDao selectorDao = dao.getSelectorDao();
            SelectorData swatch = selectorDao.getSwatchForSwatchId(swatchId);
            if (swatch != null) {
                FoilDao foilDao = dao.getFoilDao();
                List<SelectorData> list = new ArrayList<SelectorData>();
                list.add(swatch);
                foilDao.removeFoilsForSelectors(list);

                //delete light
                foilDao.deleteLightsForSelectorId(swatchId);

                //update table
                selectorDao.updateSelectorOnLogout(list);
            }
        }
        return isSwatchActive;
    }

    /**
     * Stops everything started for one selector, then removes its files, foil rows, lights and
     * queue entry. The requests and tasks are stopped first so running downloads are told to quit
     * before their folder and records go away.
     */
    public void stopDownloadSwatches(long swatchId) {
        ArrayList<Api> swatchImagesAsync = swatchImagesAsyncMap.get(swatchId);
        if (swatchImagesAsync != null) {
            for (Api api : swatchImagesAsync) {
                if (api != null) {
                    api.stopAsync();
                }
            }
            swatchImagesAsyncMap.remove(swatchId);
        }

        ArrayList<AsyncTask> swatchesFileAsync = swatchesFileAsyncMap.get(swatchId);
        if (swatchesFileAsync != null) {
            for (AsyncTask asyncTask : swatchesFileAsync) {
                // Finished tasks are skipped; cancel(true) also interrupts the worker thread, and
                // a cancelled AsyncTask never runs onPostExecute, which is why the map entry is
                // removed here directly.
                if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    asyncTask.cancel(true);
                }
            }
            swatchesFileAsyncMap.remove(swatchId);
        }


        ArrayList<Api> swatchFoilsAsync = swatchFoilsAsyncMap.get(swatchId);
        if (swatchFoilsAsync != null) {
            for (Api api : swatchFoilsAsync) {
                if (api != null) {
                    api.stopAsync();
                }
            }

            swatchFoilsAsyncMap.remove(swatchId);
        }

        // The top-level selectors request for this id; its entry is removed whether or not one was
        // pending.
        Api swatchesAsync = swatchesAsyncMap.get(swatchId);
        if (swatchesAsync != null) {
            swatchesAsync.stopAsync();
        }
        swatchesAsyncMap.remove(swatchId);

        //delete foil bundle
        FileManager fileManager = new FileManager(context);
        File dir = fileManager.getSelectorDir(swatchId);
        fileManager.deleteRecursive(dir);

        //delete from db
        SelectorDao selectorDao = dao.getSelectorDao();
        // Database cleanup runs only when the selector row exists; the directory is deleted
        // regardless of that.
        SelectorData swatch = selectorDao.getSwatchForSwatchId(swatchId);
        if (swatch != null) {
            FoilDao foilDao = dao.getFoilDao();
            List<SelectorData> list = new ArrayList<SelectorData>();
            list.add(swatch);
            foilDao.removeFoilsForSelectors(list);

            //delete light
            foilDao.deleteLightsForSelectorId(swatchId);

            //update table
            selectorDao.updateSelectorAboutRemovedFoilsForSelectors(list);
        }

        // Clearing the queue entry last means the delete methods treat this selector as idle only
        // once the cleanup above is done.
        dao.getDownloadDao().deleteFilesFromDownloadQueueForFileId(swatchId, FileDownloadType.Selector);
    }

    //Selectors API entry point
    public void updateSwatchesWithSwatchId(final Long swatchId, boolean isNeedToUpdateWithFoils,
                                           final Api.Listener updateManagerListener) {

        // A null swatchId asks for the whole selector list; that case also prunes foils and
        // selectors that the server no longer returns.
        final SelectorsGetRequest request = new SelectorsGetRequest(swatchId, appSettings);
        if (appSettings.isUserLoggedIn()) {
            request.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }

        Api api = new Api();
        api.sendAsync(request, new Api.ListenerAdapter() {

            @Override
            public void onApiResponse(Response response) {
                // The request is answered, so it is dropped from tracking before anything else,
                // which keeps stopDownloadSwatches from stopping a finished request.
                swatchesAsyncMap.remove(swatchId);
                if (response.errorCode == Response.ERROR_OK) {
                    final SelectorResponse responseData = (SelectorResponse) response.data;

                    if (responseData.selectors.length > 0) {
                        for (SelectorData selectorData : responseData.selectors) {
                            // Each selector logo is requested and tracked under the requested
                            // swatchId; the response callback removes that request from the list,
                            // and an empty list removes the map entry on the next response.
                            if (!TextUtils.isEmpty(selectorData.imageLogoBlobKey)) {
                                Api api = new Api();
                                api.sendAsync(new ImageGetRequest(selectorData.imageLogoBlobKey, appSettings),
                                        new Api.ListenerAdapter() {

                                            @Override
                                            public void onApiResponse(Response response) {

                                                ArrayList<Api> apiList = swatchImagesAsyncMap.get(swatchId);

                                                if (apiList != null && apiList.size() > 0) {
                                                    if (apiList.remove(api)) {
                                                        swatchImagesAsyncMap.put(swatchId, apiList);
                                                    }
                                                } else if (apiList != null && apiList.size() == 0) {
                                                    swatchImagesAsyncMap.remove(swatchId);
                                                }
                                            }
                                        });
                                // The list is created on first use and put back, so several logos
                                // for one swatchId share one entry.
                                ArrayList<Api> apiList = swatchImagesAsyncMap.get(swatchId);
                                if (apiList == null) {
                                    apiList = new ArrayList<Api>();
                                }
                                apiList.add(api);
                                swatchImagesAsyncMap.put(swatchId, apiList);
                            }
                        }

                        // For a full refresh the ids of all returned selectors are collected, for
                        // example {3, 8}, and handed to the foil DAO before the selectors are
                        // saved.
                        if (swatchId == null) {
                            Set<Long> serverIds = new HashSet<Long>(responseData.selectors.length);
                            for (SelectorData selectorData : responseData.selectors) {
                                serverIds.add(selectorData.id);
                            }

                            FoilDao foilDao = dao.getFoilDao();
                            foilDao.withoutFoilsRemoveOthersThanThoseSelectors(serverIds);
                        }

                        SelectorDao selectorDao = dao.getSelectorDao();
                        List<SelectorData> serverSelectors = Arrays.asList(responseData.selectors);

                        try {
                            // SQLException here is android.database.SQLException; on failure the
                            // queue entry is cleared and the caller gets onError instead of
                            // onApiResponse.
                            selectorDao.saveSelectors(serverSelectors);
                            notifySelectorResponse(EXTRA_ERROR_CODE_OK, "");

                            // With foils the caller's listener is not called here; it later hears
                            // about foil failures from downloadAdditionalFilesForSelectors, and
                            // success shows up as TYPE_FOIL_RESPONSE broadcasts.
                            if (isNeedToUpdateWithFoils) {
                                //delete old lights
                                if (swatchId != null) {
                                    // Old lights are deleted only for a single-selector request; a
                                    // full refresh with foils keeps existing lights.
                                    FoilDao foilDao = dao.getFoilDao();
                                    foilDao.deleteLightsForSelectorId(swatchId);
                                }

                                downloadAdditionalFilesForSelectors(serverSelectors, updateManagerListener);
                            }
                            if (!isNeedToUpdateWithFoils) {
                                // Without foils this response finishes the work: the last update
                                // date is stored, the queue entry is cleared, and the listener
                                // receives the original response.
                                appSettings.setLastServerDataUpdateDate(new Date());

                                removeActiveFileFromActiveDownloadFiles(swatchId, FileDownloadType.Selector);
                                if (updateManagerListener != null) {
                                    updateManagerListener.onApiResponse(response);
                                }
                            }
                        } catch (SQLException e) {
                            LOG.log(Level.SEVERE, "Can't save selectors to DB", e);
                            removeActiveFileFromActiveDownloadFiles(swatchId, FileDownloadType.Selector);
                            if (updateManagerListener != null) {
                                updateManagerListener.onError();
                            }
                        }
                    } else {
                        // An empty selector list only clears the queue entry; no selectors
                        // broadcast is sent and the listener is not called.
                        removeActiveFileFromActiveDownloadFiles(swatchId, FileDownloadType.Selector);
                    }
                    if (swatchId == null) {
                        // Runs for every OK full refresh, even an empty one: local {1, 2, 3}
                        // against returned {2}, with 3 purchased, removes only selector 1.
                        removeSelectorsWhichDoesNotComeFromAPI(Arrays.asList(responseData.selectors));
                    }
                } else {
                    // The error broadcast always goes out, but the queue entry is cleared and the
                    // listener called only when a listener was given.
                    notifySelectorResponse(EXTRA_ERROR_CODE_ERROR, response.errorMessage);
                    if (updateManagerListener != null) {
                        removeActiveFileFromActiveDownloadFiles(swatchId, FileDownloadType.Selector);
                        updateManagerListener.onApiResponse(response);
                    }
                }
            }
        });
        // Registered after sendAsync, keyed by swatchId, which may be null.
        swatchesAsyncMap.put(swatchId, api);
    }

    // PRAGMA: Download cars data

    //Car delete
    public boolean deleteCarModel(long carId) {
        // A queued entry for this car means its model is downloading; deletion is refused and
        // false returned.
        List activeDownloadingList = dao.getDownloadDao().getFilesDownloadProgress(carId, FileDownloadType.Car);
        boolean isCarActive = !activeDownloadingList.isEmpty();

        if (isCarActive) {
            return false;
        }

        FileManager fileManager = new FileManager(context);
        File carFile = fileManager.getCarModel(carId);
        // The car row is updated only when the file was deleted, and the stored server version is
        // passed through; getCar must find the car or this line fails. True is returned in both
        // cases.
        if (carFile.delete()) {
            CarDao carDao = dao.getCarDao();
            carDao.updateCarWithHasDownloadedCars(false, true, carId, carDao.getCar(carId, false).version_server);
        }
        return true;
    }

    /**
     * The return value means still busy: true when a download is running and nothing was deleted,
     * otherwise false after the attempt. The second flag passed to the DAO is false here, unlike
     * deleteCarModel.
     */
    public boolean deleteCarModelOnLogOut(long carId) {
        List activeDownloadingList = dao.getDownloadDao().getFilesDownloadProgress(carId, FileDownloadType.Car);
        boolean isCarActive = !activeDownloadingList.isEmpty();

        if (isCarActive) {
            return true;
        }

        FileManager fileManager = new FileManager(context);
        File carFile = fileManager.getCarModel(carId);
        if (carFile.delete()) {
            CarDao carDao = dao.getCarDao();
            carDao.updateCarWithHasDownloadedCars(false, false, carId, carDao.getCar(carId, false).version_server);
        }
        return isCarActive;
    }

    /**
     * Cancels the running task, deletes the model file and updates the car row without checking
     * whether the file existed, then clears the queue entry. Cleanup is done here because a
     * cancelled AsyncTask skips onPostExecute. The car must exist in the DAO.
     */
    public void stopDownloadCar(long carId) {
        AsyncTask asyncTask = carAsyncMap.get(carId);
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTask.cancel(true);
        }

        carAsyncMap.remove(carId);

        FileManager fileManager = new FileManager(context);
        File carFile = fileManager.getCarModel(carId);
        carFile.delete();

        CarDao carDao = dao.getCarDao();
        carDao.updateCarWithHasDownloadedCars(false, false, carId, carDao.getCar(carId, false).version_server);

        dao.getDownloadDao().deleteFilesFromDownloadQueueForFileId(carId, FileDownloadType.Car);
    }

    //Car download
    public void downloadCar(final long carId, final Api.Listener apiListener) {
        // Nothing happens and no listener is called when the car is not stored locally.
        final Car car = dao.getCarDao().getCar(carId, true);
        if (car == null) {
            return;
        }

        // Car metadata is refreshed first so the blob list read below is current; the download
        // only starts from that callback.
        updateCarsMetadata(new Api.ListenerAdapter() {
            @Override
            public void onApiResponse(Response response) {
                if (response.errorCode == Response.ERROR_OK) {
                    CarBlobData carModelBlob = null;
                    List<CarBlobData> carBlobs = dao.getCarDao().getCarBlobs(car.id);
                    // The first blob of type MODEL is used; it must also carry a non-empty
                    // checksum.
                    for (CarBlobData blob : carBlobs) {
                        if (blob.getType() == CarBlobType.MODEL) {
                            carModelBlob = blob;
                            break;
                        }
                    }

                    if (carModelBlob != null && !TextUtils.isEmpty(carModelBlob.getChecksum())) {
                        downloadCarModel(car, carModelBlob);
                    } else {
                        if (apiListener != null) {
                            // Without a usable model blob the metadata response object itself is
                            // changed to code -2 and handed to the listener. On a successful start
                            // the listener is not called; the result arrives as a
                            // TYPE_CAR_RESPONSE broadcast.
                            response.errorCode = -2;
                            response.errorMessage = "ERROR WITH download car.";
                            apiListener.onApiResponse(response);
                        }
                    }
                } else {
                    if (apiListener != null) {
                        apiListener.onApiResponse(response);
                    }
                }
            }
        });
    }

    private void downloadCarModel(final Car car, final CarBlobData carModelBlob) {
        FileDownloadData fileDownloadData = new FileDownloadData(car.id, FileDownloadType.Car);

        // The queue entry is written before the task starts, so delete requests for this car are
        // refused from this point on.
        dao.getDownloadDao().saveFilesDownloadProgress(fileDownloadData);
        notifyCarStartDownloading(car.id);

        FileManager fileManager = new FileManager(context);

        AsyncTask<File, Float, Response> task = new AsyncTask<File, Float, Response>() {

            @Override
            protected Response doInBackground(File... params) {
                // Runs on a pool thread, downloading the model blob into the car's model file with
                // car.size as the expected length; progress is forwarded through publishProgress
                // to the main thread.
                return downloadFileForParams(params[0], carModelBlob.getBlobKey(), car.size,
                        new Http.ProgressListener() {
                            @Override
                            public void onProgress(float progress) {
                                publishProgress(progress);
                            }
                        });

            }

            @Override
            protected void onProgressUpdate(Float... values) {
                notifyCarsProgressListeners(car.id, values[0]);
            }

            @Override
            protected void onPostExecute(Response response) {
                // On completion the task is untracked and the queue entry cleared before the
                // result is applied, whatever the outcome.
                carAsyncMap.remove(car.id);
                dao.getDownloadDao().deleteFilesFromDownloadQueueForFileId(car.id, FileDownloadType.Car);
                if (response.errorCode == Response.ERROR_OK) {
                    CarDao carDao = dao.getCarDao();
                    carDao.updateCarWithHasDownloadedCars(true, true, car.id, carDao.getCar(car.id, false).version_server);
                    notifyCarResponse(car.id, EXTRA_ERROR_CODE_OK, "");
                } else {
                    notifyCarResponse(car.id, EXTRA_ERROR_CODE_ERROR, response.errorMessage);
                }
            }
        };
        // The target file is passed as the task parameter and the task is tracked only after it
        // was handed to the executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileManager.getCarModel(car.id));
        carAsyncMap.put(car.id, task);

    }

    // PRAGMA: Download foils metadata and files

    private void downloadAdditionalFilesForSelectors(final List<SelectorData> serverSelectors, final Api.Listener updateManagerListener) {

        // Each selector gets its own queue entry and a start broadcast, then its foils are
        // fetched; the loop does not wait for one selector before starting the next.
        for (final SelectorData selectorData : serverSelectors) {
            FileDownloadData fileDownloadData = new FileDownloadData(selectorData.id, FileDownloadType.Selector);
            dao.getDownloadDao().saveFilesDownloadProgress(fileDownloadData);
            notifyFoilStartDownloading(selectorData.id);

            final SelectorDao selectorDao = dao.getSelectorDao();

            updateFoilsForSelector(selectorData.id, new Api.ListenerAdapter() {

                @Override
                public void onApiProgress(float progress) {
                    if (updateManagerListener != null)
                        updateManagerListener.onApiProgress(progress);
                }

                @Override
                public void onApiResponse(Response response) {
                    if (response.errorCode == Response.ERROR_OK) {
                        // The queue entry is cleared before the check below, so the check normally
                        // finds no entries and the selector row is updated with the server version
                        // and the current date.
                        removeActiveFileFromActiveDownloadFiles(selectorData.id, FileDownloadType.Selector);
                        try {
                            List downloadFileList = dao.getDownloadDao().getFilesDownloadProgress(selectorData.id, FileDownloadType.Selector);

                            if (downloadFileList.size() == 0) {
                                selectorDao.updateSwatchesAs(0, new Date(), selectorData.version_server, selectorData.id);
                            }
                        } catch (SQLException e) {
                            LOG.log(Level.SEVERE, "Error in load files download progress for file id.", e);
                        }

                        updateBottomStripFoilsIfNeeded(selectorData);
                    } else {
                        // On failure the row is written with status 2 and the database version
                        // instead of the server version, and the caller's listener gets the
                        // failure response, once for every failed response.
                        selectorDao.updateSwatchesAs(2, new Date(), selectorData.version_db, selectorData.id);
                        removeActiveFileFromActiveDownloadFiles(selectorData.id, FileDownloadType.Selector);
                        if (updateManagerListener != null) {
                            updateManagerListener.onApiResponse(response);
                        }
                    }
                }
            });
        }
    }

    private void removeActiveFileFromActiveDownloadFiles(Long serverId, FileDownloadType fileDownloadType) {
        // A null id comes from a full refresh and has no queue entry of its own, so nothing is
        // deleted for it.
        if (serverId != null) {
            dao.getDownloadDao().deleteFilesFromDownloadQueueForFileId(serverId, fileDownloadType);
        }

    }

    private void updateBottomStripFoilsIfNeeded(SelectorData selectorData) {
        List<ColourCard> foils = new ArrayList<ColourCard>();
        List<ColourCard> foilsInMAStore = new ArrayList<ColourCard>();
        FoilDao foilDao = dao.getFoilDao();

        for (ColourCard foil : foilsInMAStore) {
            if (foil.selectorId == selectorData.id) {
                ColourCard foilWithColorCode = foilDao.getFoil(foil.id, true);
                if (foilWithColorCode != null) {
                    foilWithColorCode.bottomStripViewTag = foil.bottomStripViewTag;
                    foilWithColorCode.initTexturesPaths();
                    foilWithColorCode.initThumbnail();
                    foils.add(foilWithColorCode);
                }
            }
        }
    }

    //Colour cards API entry point
    private void updateFoilsForSelector(final Long selectorId, final Api.Listener listener) {
        // Fetches the colour cards of one selector, saves them, then downloads their texture
        // files; the listener receives -2 when no cards come back or saving fails.
        final FoilsGetRequest request = new FoilsGetRequest(selectorId, null, appSettings);
        if (appSettings.isUserLoggedIn()) {
            request.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }

        Api api = new Api();
        api.sendAsync(request, new Api.ListenerAdapter() {

            @Override
            public void onApiResponse(Response response) {

                // The answered request removes itself from tracking; when the list is already
                // empty the whole entry is dropped.
                ArrayList<Api> apiList = swatchFoilsAsyncMap.get(selectorId);

                if (apiList != null && apiList.size() > 0) {
                    if (apiList.remove(api)) {
                        swatchFoilsAsyncMap.put(selectorId, apiList);
                    }
                } else if (apiList != null) {
                    swatchFoilsAsyncMap.remove(selectorId);
                }

                if (response.errorCode == Response.ERROR_OK) {
                    final FoilsResponse responseData = (FoilsResponse) response.data;
                    if (responseData.colourCard != null && responseData.colourCard.size() > 0) {

                        // new foils
                        FoilDao foilDao = dao.getFoilDao();

                        List downloadList = dao.getDownloadDao().getFilesDownloadProgress(selectorId, FileDownloadType.Selector);
                        // Existing foils of this selector are removed only when no queue entry
                        // exists; inside downloadAdditionalFilesForSelectors an entry does exist,
                        // so its old foils stay and the new ones are saved over them.
                        if (downloadList == null || downloadList.size() == 0) {
                            SelectorData selectorData = new SelectorData();
                            selectorData.id = selectorId;
                            List<SelectorData> list = new ArrayList<SelectorData>();
                            list.add(selectorData);
                            foilDao.removeFoilsForSelectors(list);
                        }

                        try {
                            foilDao.saveFoils(responseData.colourCard);
                        } catch (SQLException e) {
                            LOG.log(Level.SEVERE, "Error in saving foils.", e);
                            Response newResponse = new Response();
                            newResponse.errorCode = -2;
                            if (listener != null) {
                                listener.onApiResponse(newResponse);
                            }
                            return;
                        }

                        // Each card counts its textures, or 1 when it has none, which matches the
                        // one OK response downloadFilesForSelector sends for a card without
                        // textures; cards with 0, 2 and 3 textures give 6.
                        int filesCount = 0;
                        for (ColourCard colourCard : responseData.colourCard) {
                            filesCount += Math.max(1, colourCard.textures.size());
                        }
                        final int downloadFilesCount = filesCount;

                        downloadFilesForSelector(selectorId, responseData.colourCard, new Api.ListenerAdapter() {

                            // Counts successful responses, one per downloaded texture file or per
                            // card with no textures, and divides by that number of files. With
                            // three single-texture cards the broadcasts are 0.33, 0.67 and 1.0.
                            // Ratios above 1 are dropped by the range check.
                            double downloadedFoilsCount = 0.0;

                            // The per-file byte progress passed in is ignored; the current
                            // finished-files ratio is sent again instead, so selector listeners
                            // only ever see file-count progress.
                            @Override
                            public void onApiProgress(float progress) {
                                if (listener != null) {
                                    float overallProgress = (float) (downloadedFoilsCount / downloadFilesCount);
                                    if (overallProgress >= 0 && overallProgress <= 1) {
                                        notifySelectorsProgressListeners(selectorId, overallProgress);
                                    }

                                }
                            }

                            @Override
                            public void onApiResponse(Response response) {
                                if (response.errorCode == Response.ERROR_OK) {
                                    downloadedFoilsCount += 1.0;
                                    if (listener != null) {
                                        float overallProgress = (float) (downloadedFoilsCount / downloadFilesCount);
                                        if (overallProgress >= 0 && overallProgress <= 1) {
                                            notifySelectorsProgressListeners(selectorId, overallProgress);
                                        }
                                    }

                                    // Completion is reported once, when the success count exactly
                                    // equals the file count. Only then is the selector marked as
                                    // having foils, and do the caller's listener and the foil
                                    // broadcast fire.
                                    if (downloadFilesCount == downloadedFoilsCount) {
                                        dao.getSelectorDao().updateSelectorWithHasFoils(true, selectorId);
                                        if (listener != null) {
                                            listener.onApiResponse(response);
                                        }
                                        notifyFoilResponse(selectorId, EXTRA_ERROR_CODE_OK, "");
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onApiResponse(response);
                                    }
                                }
                            }
                        });

                    } else {
                        // An OK response with no cards is turned into a new -2 response.
                        Response newResponse = new Response();
                        newResponse.errorCode = -2;
                        if (listener != null) {
                            listener.onApiResponse(newResponse);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onApiResponse(response);
                    }
                }
            }
        });
        // Tracked under the selector id after sending so stopDownloadSwatches can stop it.
        ArrayList<Api> apiList = swatchFoilsAsyncMap.get(selectorId);
        if (apiList == null) {
            apiList = new ArrayList<Api>();
        }

        apiList.add(api);
        swatchFoilsAsyncMap.put(selectorId, apiList);
    }

    private void downloadFilesForSelector(final Long selectorId, final List<ColourCard> colourCards, final Api.Listener listener) {
        // Resume support: file keys already recorded in the first queue entry for this selector
        // are reused, so those textures are not fetched again.
        List<FileDownloadData> downloadFilesList = dao.getDownloadDao().getFilesDownloadProgress(selectorId, FileDownloadType.Selector);

        Set<String> downloadedFilesSet = new HashSet<>();
        if (downloadFilesList != null && downloadFilesList.size() > 0) {
            downloadedFilesSet = downloadFilesList.get(0).downloadedFiles;
        }

        final FileDownloadData fileDownloadData = new FileDownloadData(selectorId, FileDownloadType.Selector);
        fileDownloadData.downloadedFiles = downloadedFilesSet;

        AsyncTask<Void, Object, Void> task = new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs on a pool thread; progress floats and per-file responses travel to the main
                // thread through publishProgress and are sorted by type in onProgressUpdate.
                for (ColourCard colourCard : colourCards) {
                    if (colourCard.textures.isEmpty() && listener != null) {
                        Response newResponse = new Response();
                        newResponse.errorCode = Response.ERROR_OK;
                        publishProgress(newResponse);
                    }
                    for (String textureKey : colourCard.textures.keySet()) {
                        // Files are keyed as texture key, card id and blob name, for example
                        // texture "base", card 12 and blob "k9" give "base_12/k9"; a new blob name
                        // for the same texture therefore gets downloaded again.
                        if (fileDownloadData.downloadedFiles.contains(String.format("%s_%d/%s", textureKey, colourCard.id, colourCard.textures.get(textureKey)))) {
                            if (listener != null) publishProgress(new Response());
                            continue;
                        }
                        String textureBlobName = colourCard.textures.get(textureKey);
                        FileManager fileManager = new FileManager(context);
                        // Each texture goes to its own file, chosen by selector id, card id and
                        // texture key.
                        File foilFile = fileManager.getFoilFile(selectorId, colourCard.id, textureKey);
                        // Blocking download with expected length -1; the per-byte progress
                        // callback is only created when someone is listening.
                        Response response = downloadFileForParams(foilFile, textureBlobName, -1, listener == null ? null : new Http.ProgressListener() {
                            @Override
                            public void onProgress(float progress) {
                                publishProgress(progress);
                            }
                        });

                        if (response.errorCode == Response.ERROR_OK) {
                            // Only successful files are added to the shared set; the response is
                            // published either way, so the listener counts successes and handles
                            // failures.
                            fileDownloadData.downloadedFiles.add(String.format("%s_%d/%s", textureKey, colourCard.id, textureBlobName));
                            if (listener != null) publishProgress(response);
                        } else {
                            if (listener != null) publishProgress(response);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // Every publishProgress call above happens only when listener is non-null, so
                // listener is set whenever this runs; Float values become progress, Response
                // values become per-file results.
                if (values.length > 0 && values[0] instanceof Float) {
                    listener.onApiProgress((Float) values[0]);
                } else if (values.length > 0 && values[0] instanceof Response) {
                    listener.onApiResponse((Response) values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Removes this task from its selector's list; a cancelled task never gets here,
                // and stopDownloadSwatches removes the entry itself.
                super.onPostExecute(aVoid);

                ArrayList<AsyncTask> swatchesFileAsyncList = swatchesFileAsyncMap.get(selectorId);

                if (swatchesFileAsyncList != null && swatchesFileAsyncList.size() > 0) {
                    if (swatchesFileAsyncList.remove(this)) {
                        swatchesFileAsyncMap.put(selectorId, swatchesFileAsyncList);
                    }
                } else if (swatchesFileAsyncList != null && swatchesFileAsyncList.size() == 0) {
                    swatchesFileAsyncMap.remove(selectorId);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The task is added to the list after it was started, sharing one entry per selector.
        ArrayList<AsyncTask> swatchesFileAsyncList = swatchesFileAsyncMap.get(selectorId);
        if (swatchesFileAsyncList == null) {
            swatchesFileAsyncList = new ArrayList<AsyncTask>();
        }

        swatchesFileAsyncList.add(task);
        swatchesFileAsyncMap.put(selectorId, swatchesFileAsyncList);

        // This runs right after the task is scheduled, not after it completes, and checks the
        // freshly built fileDownloadData. The selector is marked as having foils only when every
        // file has arrived (updateFoilsForSelector).
        if (fileDownloadData.waitingForDownloadFiles.size() != 0) {
            if (listener != null) {
                Response response = new Response();
                response.errorCode = -2;
                response.errorMessage = "fileDownloadData.waitingForDownloadFiles.size() != 0";
                listener.onApiResponse(response);
            }
        }
    }

    // PRAGMA: General download file methods

    final Response downloadFileForParams(File file, String blobKey, long expectedLength, Http.ProgressListener listener) {
        // Blocking call that returns only when the blob is written to file or the request fails;
        // both callers run it inside doInBackground, so it must stay off the main thread.
        // Credentials are added for a logged-in user.
        final BlobsGetRequest request = new BlobsGetRequest(blobKey, file, expectedLength, appSettings);
        if (appSettings.isUserLoggedIn()) {
            request.setLoginAndPassword(appSettings.getUserLogin(), appSettings.getUserPassword());
        }

        Api api = new Api();
        return api.sendSync(request, listener);
    }

    /**
     * Finds local selectors whose id is missing from the server list and drops them unless
     * purchased, together with their queue entries and foil rows; an empty server list therefore
     * removes every selector that was not purchased.
     */
    private void removeSelectorsWhichDoesNotComeFromAPI(List<SelectorData> selectorDataList) {
        List<SelectorData> removeSelectors = new ArrayList<>();
        SelectorDao selectorDao = dao.getSelectorDao();
        for (SelectorData selectorData : selectorDao.getSwatches()) {
            boolean isNeedToRemoveIt = true;
            for (SelectorData selectorDataFromApi : selectorDataList) {
                if (selectorData.id == selectorDataFromApi.id) {
                    isNeedToRemoveIt = false;
                }
            }
            if (isNeedToRemoveIt && !selectorData.isPurchased) {
                removeSelectors.add(selectorData);
            }
        }
        for (SelectorData selectorData : removeSelectors) {
            dao.getDownloadDao().deleteFilesFromDownloadQueueForFileId(selectorData.id, FileDownloadType.Selector);
        }
        selectorDao.removeSelectorsForSelectors(removeSelectors);
        FoilDao foilDao = dao.getFoilDao();
        foilDao.removeFoilsForSelectors(removeSelectors);
    }
}
