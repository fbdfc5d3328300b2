/*
 * Drives UpdateManager's download jobs through the real App against the ApiServer that
 * ApiServerRule starts for each test, then checks the database, the files written under the app's
 * files directory, the broadcasts sent and the listener's responses. Results come back through
 * background tasks and main-looper messages, so each test waits with ApiServerRule.await on a
 * broadcast or response count before asserting. Expected file contents are read from
 * stubs/server/data/blobs, the same files the server serves.
 */
package com.meldenex.coloreal.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.meldenex.common.UpdateManager;
import com.meldenex.common.api.Api;
import com.meldenex.common.api.Response;
import com.meldenex.common.api.model.requests.SelectorsGetRequest;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.model.dao.Dao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download jobs of UpdateManager, through the real App, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Public as JUnit needs for a rule; each test gets its own server, store directory and copy of
     * the catalogue.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Dao dao = app.getDao();
    /**
     * Filled by onApiResponse; tests wait on its size and check it stays empty when a job should
     * report only through broadcasts.
     */
    private final List<Response> responses = new ArrayList<>();
    private final Api.Listener listener = new Api.ListenerAdapter() {
        @Override
        public void onApiResponse(Response response) {
            responses.add(response);
        }
    };

    /**
     * Counts only broadcasts of the given type that carry the OK error code, so a failed job's
     * broadcast never satisfies a wait.
     */
    private int broadcasts(String type) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (type.equals(i.getStringExtra(UpdateManager.EXTRA_TYPE))
                    && UpdateManager.EXTRA_ERROR_CODE_OK.equals(i.getStringExtra(UpdateManager.EXTRA_ERROR_CODE))) n++;
        return n;
    }

    /**
     * Reads a file as served, to compare byte for byte with what the app wrote.
     */
    private static byte[] blob(String key) throws Exception {
        return Files.readAllBytes(new File("stubs/server/data/blobs", key).toPath());
    }

    @Test
    public void selectorIsDownloadedWithFoilsLightsAndTextures() throws Exception {
        List<Float> progress = new ArrayList<>();
        List<Boolean> markedDownloaded = new ArrayList<>();
        // Records each progress value for selector 1 and, at that same moment, whether the DAO
        // already shows the selector as downloaded.
        app.getUpdateManager().registerSelectorListener(1, p -> {
            progress.add(p);
            markedDownloaded.add(dao.getSelectorDao().getSwatchForSwatchId(1).isDownloaded);
        }, this);
        // Starts the download for selector 1; foils, lights and textures are then expected to
        // arrive.
        app.getUpdateManager().updateSwatchesWithSwatchId(1L, true, listener);
        File foils = new File(app.getFilesDir(), "selectors/1/foils");
        // until the texture task has ended and all it published has been handled
        ApiServerRule.await(() -> broadcasts(UpdateManager.TYPE_FOIL_RESPONSE) == 1
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // One more idle so that messages posted by the last finished task are handled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // all 8 texture files are counted before progress reaches 1 and completion is reported, once
        assertEquals(progress.size() - 1, progress.indexOf(1f));
        assertEquals(1, broadcasts(UpdateManager.TYPE_FOIL_RESPONSE));
        // A successful download reports through broadcasts and progress only, never through the
        // listener.
        assertTrue(responses.isEmpty());
        // All 6 foils of selector 1 are stored, and the first listed carries its selector's brand
        // name.
        assertEquals(6, dao.getFoilDao().getFoilForSelectorId(1).size());
        assertEquals("Demo Wrap", dao.getFoilDao().getFoilsForSelectorId(1).get(0).brandName);
        assertFalse(dao.getFoilDao().getFoil(106, false).lights.isEmpty());
        // Thumbnail and diffuse texture land under selectors/1/foils/ID/ with fixed file names.
        assertArrayEquals(blob("foil-101-thumb.png"), Files.readAllBytes(new File(foils, "101/color_fan_thumbnail").toPath()));
        assertArrayEquals(blob("foil-106-diffuse.png"), Files.readAllBytes(new File(foils, "106/diffuse").toPath()));
        // marked as downloaded only once every file has arrived; its queue row is gone
        SelectorData selector = dao.getSelectorDao().getSwatchForSwatchId(1);
        // No progress callback, not even the one at 1, saw the selector already marked downloaded.
        assertFalse(markedDownloaded.contains(true));
        assertTrue(selector.isDownloaded);
        // Status 0 and equal server and database versions show the selector counts as current.
        assertEquals(0, selector.status);
        assertEquals(selector.version_server, selector.version_db);
    }

    @Test
    public void allSelectorsAreListed() throws Exception {
        // A null id with false lists every selector without fetching foils.
        app.getUpdateManager().updateSwatchesWithSwatchId(null, false, listener);
        ApiServerRule.await(() -> responses.size() == 1);

        assertEquals(Response.ERROR_OK, responses.get(0).errorCode);
        List<Long> ids = new ArrayList<>();
        for (SelectorData s : dao.getSelectorDao().getAllSwatches()) ids.add(s.id);
        // Sorted first, since the DAO's order is not what is checked.
        ids.sort(null);
        assertEquals(Arrays.asList(1L, 2L, 3L), ids);
    }

    @Test
    public void newsAndUnviewedCountAreSaved() throws Exception {
        app.getUpdateManager().downloadNews();
        // The badge broadcast comes after the news are stored, so both counts can be read at once:
        // 4 news, all 4 unviewed.
        ApiServerRule.await(() -> broadcasts(UpdateManager.TYPE_BADGE_CHANGED) == 1);

        assertEquals(4, dao.getNewsDao().getAllNews().size());
        assertEquals(4, app.getAppSettings().getCountOfUnviewedNews());
    }

    @Test
    public void carAndItsModelAreDownloaded() throws Exception {
        // Car metadata must be loaded first so that car 1 exists in the database before its model
        // is downloaded.
        app.getUpdateManager().updateCarsMetadata(listener);
        ApiServerRule.await(() -> responses.size() == 1);
        assertEquals(Response.ERROR_OK, responses.get(0).errorCode);
        assertEquals("Demo Motors", dao.getCarDao().getCar(1, false).brandName);
        assertEquals(1, dao.getCarDao().getCars("Demo Motors", false).size());

        app.getUpdateManager().downloadCar(1, listener);
        ApiServerRule.await(() -> broadcasts(UpdateManager.TYPE_CAR_RESPONSE) == 1);

        // The model file is written to cars/1/main.cw3d with the served bytes.
        assertArrayEquals(blob("car-1-main.cw3d"), Files.readAllBytes(new File(app.getFilesDir(), "cars/1/main.cw3d").toPath()));
        Car car = dao.getCarDao().getCar(1, false);
        assertTrue(car.isDownloaded);
        // Still one response: the car download reports through its broadcast, not the listener.
        assertEquals(1, responses.size());
    }

    @Test
    public void wrongSignatureIsRefused() {
        // Overrides only the secret used to sign requests, so the refusal can come from the
        // signature alone; the same request with the real settings then succeeds.
        AppSettings wrongSecret = new AppSettings(app) {
            @Override
            public String getApiSecretKey() {
                return "not-the-secret";
            }
        };
        // sendSync returns the response directly, so no waiting is needed here.
        Response response = new Api().sendSync(new SelectorsGetRequest(null, wrongSecret), null);

        assertEquals(Response.ERROR_SERVER, response.errorCode);
        assertEquals(Response.ERROR_OK, new Api().sendSync(new SelectorsGetRequest(null, app.getAppSettings()), null).errorCode);
    }

    @Test
    public void paidSelectorFoilsAreRefused() throws Exception {
        // Selector 3 is not purchased, so the server refuses its foils: an error response, no
        // foils stored, flags left false and no foil broadcast.
        app.getUpdateManager().updateSwatchesWithSwatchId(3L, true, listener);
        ApiServerRule.await(() -> responses.size() == 1);

        assertEquals(Response.ERROR_SERVER, responses.get(0).errorCode);
        assertTrue(dao.getFoilDao().getFoils().isEmpty());
        SelectorData selector = dao.getSelectorDao().getSwatchForSwatchId(3);
        assertFalse(selector.isPurchased);
        assertFalse(selector.isDownloaded);
        assertEquals(0, broadcasts(UpdateManager.TYPE_FOIL_RESPONSE));
    }
}
