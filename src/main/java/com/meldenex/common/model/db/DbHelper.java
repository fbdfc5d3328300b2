/*
 * Opens the app's SQLite database through SQLiteOpenHelper. It can first seed the database file
 * from a bundled asset, and it enables foreign keys on every connection. It builds the full schema
 * on create and walks a chain of one-step migration scripts on upgrade. Each script holds a schema
 * change plus a settings change, and its position in UPDATE_SCRIPTS fixes which version it
 * upgrades from.
 */
package com.meldenex.common.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.io.Files;
import com.meldenex.common.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbHelper extends SQLiteOpenHelper {

    private static final Logger LOG = Logger.getLogger(DbHelper.class.getName());

    /**
     * Oldest schema that can be migrated step by step. Anything older is dropped and rebuilt, and
     * UPDATE_SCRIPTS[i] upgrades V(7+i) to V(8+i).
     */
    private static final int BASE_DB_VERSION = 7;
    private static final DbUpdateScript[] UPDATE_SCRIPTS = {
            new UpdateScriptV7ToV8_DropAndCreatePlaceMarkerTable(),
            new UpdateScriptV8ToV9_CreateColumnsInNewsTable(),
            new UpdateScriptV9ToV10_CreateColumnsInNewsTable(),
            new UpdateScriptV10ToV11_CreateColumnsInFoilTable(),
            new UpdateScriptV11ToV12_RecreateFavouriteSelectorIndex()
    };
    /**
     * Comes to 12 (7 + 5 scripts). Adding a script to UPDATE_SCRIPTS raises the schema version by
     * one, so scripts must stay in upgrade order and never be removed.
     */
    private static final int DATABASE_VERSION = BASE_DB_VERSION + UPDATE_SCRIPTS.length;

    private final Context context;
    /**
     * Passed to every script's runMiscUpdate during onUpgrade.
     */
    private IAppSettings appSettings;

    @Deprecated
    public static DbHelper create(Context context, IAppSettings appSettings) {
        // Defaults to seeding the database file from assets before the helper is built.
        return create(context, appSettings, true);
    }

    @Deprecated
    public static DbHelper create(Context context, IAppSettings appSettings, boolean copyFileFromAssets) {
        // The copy must finish before the constructor runs so the helper opens the copied file.
        // Its result is ignored: after a failed copy the partial file is deleted, and the first
        // open creates a new file through onCreate.
        if (copyFileFromAssets) copyDatabaseFile(context);
        return new DbHelper(context, appSettings);
    }

    private DbHelper(Context context, IAppSettings appSettings) {
        // The FileManager path is passed as the database name, and null selects the default cursor
        // factory.
        super(context, new FileManager(context).getDatabase().getPath(), null, DATABASE_VERSION);
        this.context = context;
        this.appSettings = appSettings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLiteOpenHelper calls onConfigure on every open, before onCreate or onUpgrade, so
        // foreign key checks also apply while migration statements run.
        db.setForeignKeyConstraintsEnabled(true);
    }

    private static void createDatabase(SQLiteDatabase db) {

        LOG.info("Creating database");

        executeCreateTables(db,
                DatabaseContract.Car.SQL_CREATE,
                DatabaseContract.CarLocalization.SQL_CREATE,
                DatabaseContract.CarBlob.SQL_CREATE,
                DatabaseContract.Foil.SQL_CREATE,
                DatabaseContract.FoilLocalization.SQL_CREATE,
                DatabaseContract.Selector.SQL_CREATE,
                DatabaseContract.SelectorLocalization.SQL_CREATE,
                DatabaseContract.Light.SQL_CREATE,
                DatabaseContract.FavouriteSelector.SQL_CREATE,
                DatabaseContract.Distributor.SQL_CREATE,
                DatabaseContract.DownloadProgress.SQL_CREATE,
                DatabaseContract.DownloadProgressBlob.SQL_CREATE,
                DatabaseContract.PlaceMarker.SQL_CREATE,
                DatabaseContract.NewsItem.SQL_CREATE
        );

    }

    /**
     * Each SQL_CREATE is an array of statements. Groups run in argument order and statements run
     * in array order, so a table's follow-up statements run after its CREATE TABLE.
     */
    private static void executeCreateTables(SQLiteDatabase db, String[]... sqlStatementGroups) {
        for (String[] statements : sqlStatementGroups) {
            for (String sql : statements) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A file at, say, V5 has no script path. All fourteen tables are dropped with their rows
        // and recreated at the current schema.
        if (oldVersion < BASE_DB_VERSION) {
            recreateDatabase(context, db);
            return;
        }

        // Migrating from base DB version (or later)
        boolean shouldUpdate = true;
        // Runs one script per version step. Once a script's runDbUpdate returns false,
        // shouldUpdate stays false and later scripts skip their schema work but still run their
        // settings work.
        while (oldVersion < newVersion) {

            // For example, upgrading from V9 to V12 uses indices 2, 3 and 4: V9ToV10, then
            // V10ToV11, then V11ToV12.
            final int updateIndex = oldVersion - BASE_DB_VERSION;
            if (updateIndex < 0 || updateIndex >= UPDATE_SCRIPTS.length) {
                // SQLiteOpenHelper runs onUpgrade inside a transaction, so this exception rolls
                // back the schema changes and keeps the stored version. Settings already changed
                // by runMiscUpdate are not undone.
                throw new RuntimeException("Missing update script to upgrade database from V" + oldVersion + " to V" + (oldVersion + 1));
            }

            DbUpdateScript updateScript = UPDATE_SCRIPTS[updateIndex];
            LOG.finer(String.format(Locale.US, "Updating database from V%d to V%d - %s", oldVersion, oldVersion + 1, updateScript.getDescription()));

            // Runs before the schema step and regardless of shouldUpdate.
            updateScript.runMiscUpdate(context, appSettings);
            if (shouldUpdate) shouldUpdate = updateScript.runDbUpdate(context, db);

            oldVersion++;
        }
    }

    private static void recreateDatabase(Context appContext, SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS car");
        db.execSQL("DROP TABLE IF EXISTS car_localization");
        db.execSQL("DROP TABLE IF EXISTS car_blob");
        db.execSQL("DROP TABLE IF EXISTS foil");
        db.execSQL("DROP TABLE IF EXISTS foil_localization");
        db.execSQL("DROP TABLE IF EXISTS selector");
        db.execSQL("DROP TABLE IF EXISTS selector_localization");
        db.execSQL("DROP TABLE IF EXISTS light");
        db.execSQL("DROP TABLE IF EXISTS favourite_selector");
        db.execSQL("DROP TABLE IF EXISTS distributor");
        db.execSQL("DROP TABLE IF EXISTS download_progress");
        db.execSQL("DROP TABLE IF EXISTS download_progress_blob");
        db.execSQL("DROP TABLE IF EXISTS place_marker");
        db.execSQL("DROP TABLE IF EXISTS news");

        createDatabase(db);
    }

    /** @return true if copied or file exists, false on error */
    private static boolean copyDatabaseFile(Context context) {

        // An existing file is never overwritten, so user data survives later calls.
        final File databaseFile = new FileManager(context).getDatabase();
        if (databaseFile.exists()) {
            return true;
        }

        // The asset path is fixed. Both streams are closed by try-with-resources even when the
        // copy throws.
        try (InputStream inputStream = context.getAssets().open("database/database.db");
             OutputStream outputStream = new FileOutputStream(databaseFile)) {

            Files.copy(inputStream, outputStream, null);
        }
        catch (IOException e) {
            LOG.log(Level.SEVERE, "Can't copy database file from assets to private dir", e);
            // Removes a partly written file so the next call retries the copy instead of seeing an
            // existing file.
            databaseFile.delete();
            return false;
        }

        return true;
    }

    /**
     * One version step. For each step onUpgrade calls runMiscUpdate, then runDbUpdate while schema
     * updates are still enabled. getDescription only feeds log messages.
     */
    protected interface DbUpdateScript {

        /** @return false to skip the database updates of the following scripts */
        boolean runDbUpdate(Context context, SQLiteDatabase db);

        void runMiscUpdate(Context context, IAppSettings appSettings);

        String getDescription();
    }

    private static class UpdateScriptV11ToV12_RecreateFavouriteSelectorIndex implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {

            // The unique index had no conflict clause, so it aborted a second row for a selector
            // before the table's ON CONFLICT REPLACE could replace the first.
            db.execSQL("DROP INDEX IF EXISTS UX_favourite_selector_selector_id");
            // Reuses the second FavouriteSelector create statement, which createDatabase also runs
            // on new installs, so upgraded and new databases get the same index definition.
            db.execSQL(DatabaseContract.FavouriteSelector.SQL_CREATE[1]);

            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
        }

        @Override
        public String getDescription() {
            return "Recreate the favourite_selector index as non-unique";
        }
    }

    private static class UpdateScriptV10ToV11_CreateColumnsInFoilTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {

            // ALTER TABLE fails if the column already exists, for example in a database rebuilt
            // from the current schema. The error is logged and the step still returns true, so
            // later scripts keep running.
            try {

                db.execSQL("ALTER TABLE foil ADD COLUMN url_shop  TEXT");

            }
            catch (SQLiteException e) {
                LOG.info(getDescription() + " (" + e.getMessage() + ")");
            }

            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            // Calls setLastServerDataUpdateDate with null. Scripts V7ToV8 through V10ToV11 do the
            // same, so any upgrade passing one of those steps makes this call.
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: url_shop";
        }
    }

    private static class UpdateScriptV9ToV10_CreateColumnsInNewsTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {

            try {

                db.execSQL("ALTER TABLE news ADD COLUMN pictures  TEXT");

            }
            catch (SQLiteException e) {
                LOG.info(getDescription() + " (" + e.getMessage() + ")");
            }

            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: pictures";
        }
    }

    private static class UpdateScriptV8ToV9_CreateColumnsInNewsTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {

            try {

                // All three statements share one catch, so if one fails, the statements after it
                // in this block are skipped while the step still counts as done.
                db.execSQL("ALTER TABLE news ADD COLUMN release_as_showcase  INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE news ADD COLUMN eventDateFrom  TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE news ADD COLUMN eventDateTo  TEXT DEFAULT '';");

            }
            catch (SQLiteException e) {
                LOG.info(getDescription() + " (" + e.getMessage() + ")");
            }

            return true;
        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Create columns: release_as_showcase, eventDateFrom, eventDateTo";
        }
    }

    private static class UpdateScriptV7ToV8_DropAndCreatePlaceMarkerTable implements DbUpdateScript {

        @Override
        public boolean runDbUpdate(Context context, SQLiteDatabase db) {

            // Any stored markers are lost. The table is rebuilt from the same statements
            // createDatabase uses, so its schema matches a new install.
            db.execSQL("DROP TABLE IF EXISTS place_marker");

            for (String sql : DatabaseContract.PlaceMarker.SQL_CREATE) {
                db.execSQL(sql);
            }

            return true;

        }

        @Override
        public void runMiscUpdate(Context context, IAppSettings appSettings) {
            appSettings.setLastServerDataUpdateDate(null);
        }

        @Override
        public String getDescription() {
            return "Drop and create placemarker table";
        }
    }

}
