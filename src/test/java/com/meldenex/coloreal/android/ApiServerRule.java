package com.meldenex.coloreal.android;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldenex.apiserver.ApiServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the API server stand-in in-process, with an empty store and a copy of the catalogue, on the
 * port that the app's api_url setting names.
 */
public class ApiServerRule extends ExternalResource {

    public static final int PORT = 8181;

    private ApiServer server;
    public File store;
    private File data;

    @Override
    protected void before() throws Throwable {
        store = Files.createTempDirectory("api-store").toFile();
        data = Files.createTempDirectory("api-data").toFile();
        File source = new File("stubs/server/data");
        for (String name : new String[] {"catalogue.json", "api-keys.json"})
            Files.copy(new File(source, name).toPath(), new File(data, name).toPath());
        Files.createSymbolicLink(new File(data, "blobs").toPath(), new File(source, "blobs").getAbsoluteFile().toPath());
        server = ApiServer.start(PORT, data, store);
    }

    /** Publishes one more news item, given as the catalogue's JSON for it. */
    public void addNews(String item) throws IOException {
        File file = new File(data, "catalogue.json");
        JsonObject catalogue = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        catalogue.getAsJsonArray("ads").add(new JsonParser().parse(item));
        Files.write(file.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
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
