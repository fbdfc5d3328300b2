package com.meldenex.coloreal.android;

import android.os.Looper;

import com.meldenex.apiserver.ApiServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the API server stand-in in-process, with an empty store, on the port that the app's
 * api_url setting names.
 */
public class ApiServerRule extends ExternalResource {

    public static final int PORT = 8181;

    private ApiServer server;
    public File store;

    @Override
    protected void before() throws Throwable {
        store = Files.createTempDirectory("api-store").toFile();
        server = ApiServer.start(PORT, new File("stubs/server/data"), store);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
