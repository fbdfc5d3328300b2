/*
 * Builds File objects for stored data: images go under the external app-specific files directory,
 * and car, database, selector, foil and PDF data go under internal storage. Each directory getter
 * creates its directory and any parents as a side effect. The file getters build on these getters,
 * so asking for a file path makes sure its folder exists without creating the file itself. Foil
 * and PDF folders nest inside their selector's folder.
 */
package com.meldenex.common.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class FileManager {

    private static final String IMAGES = "images";
    private static final String DATABASE = "database";
    private static final String CARS = "cars";
    private static final String SELECTORS = "selectors";
    private static final String FOILS = "foils";
    private static final String PDFS = "pdfs";

    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public File getFileForCustomBackground() {
        return new File(getImageDir(), "customBackground.jpg");
    }

    public File getFileForCustomLogo() {
        return new File(getImageDir(), "customLogo.jpg");
    }

    private File getImageDir() {
        File imageDir = new File(context.getExternalFilesDir(null), IMAGES);
        if(!imageDir.exists())
            imageDir.mkdirs();
        return imageDir;
    }

    public File getCarDir(long carId) {
        // Locale.US keeps ids in ASCII digits whatever the device locale, so paths stay stable;
        // carId 7 gives cars/7.
        String dirPath = String.format(Locale.US, "%s/%d", CARS, carId);
        File carDir = new File(context.getFilesDir(), dirPath);
        // mkdirs returns false when the directory already exists; that result is ignored, so
        // repeated calls do no harm.
        carDir.mkdirs();
        return carDir;
    }

    public File getDatabaseDir() {
        String dirPath = String.format(Locale.US, "%s/", DATABASE);
        File databaseDir = new File(context.getFilesDir(), dirPath);
        databaseDir.mkdirs();
        return databaseDir;
    }

    public File getSelectorDir(long selectorId) {
        String dirPath = String.format(Locale.US, "%s/%d", SELECTORS, selectorId);
        File selectorDir = new File(context.getFilesDir(), dirPath);
        selectorDir.mkdirs();
        return selectorDir;
    }

    public File getFoilDir(long selectorId, long foilId) {
        // Ids 3 and 42 give selectors/3/foils/42, which lies inside getSelectorDir(3).
        String dirPath = String.format(Locale.US, "%s/%d/%s/%d", SELECTORS, selectorId, FOILS, foilId);
        File foilDir = new File(context.getFilesDir(), dirPath);
        foilDir.mkdirs();
        return foilDir;
    }

    public File getPdfsDir(long selectorId) {
        String dirPath = String.format(Locale.US, "%s/%d/%s", SELECTORS, selectorId, PDFS);
        File pdfsDir = new File(context.getFilesDir(), dirPath);
        pdfsDir.mkdirs();
        return pdfsDir;
    }

    public File getPdfFile(long selectorId, String fileName) {
        return new File(getPdfsDir(selectorId), fileName);
    }

    public File getCarFile(long carId, String fileName) {
        return new File(getCarDir(carId), fileName);
    }

    public File getCarModel(long carId) {
        return getCarFile(carId, "main.cw3d");
    }

    public File getDatabase() {
        return getDatabaseFile("database.db");
    }

    public File getDatabaseFile(String fileName) {
        return new File(getDatabaseDir(), fileName);
    }

    public File getFoilFile(long selectorId, long foilId, String fileName) {
        return new File(getFoilDir(selectorId, foilId), fileName);
    }

    /**
     * Children are deleted first because File.delete removes only empty directories. The returned
     * value reflects only the top-level delete, so child failures are not reported.
     */
    public boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

}
