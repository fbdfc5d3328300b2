/*
 * Reads and writes selector rows in a SQLite database reached through db(), resolving each row's
 * localized texts against the app's content language with a fallback to the row's own default
 * language. Every read method builds a query and binds positional arguments, the first of which is
 * always the content language. It then maps each cursor row through getSelector and closes the
 * cursor in a finally block. saveSelectors replaces stored rows inside one transaction while
 * carrying over device-side state such as download, purchase and version fields. Other methods
 * update or delete selector, localization, foil and favourite rows.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.FavouriteStatus;
import com.meldenex.common.model.IAPProductData;
import com.meldenex.common.model.SelectorData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An implementation of generic dao class. Responsible for getting and updating data related to Selectors.
 */
public class SelectorDao extends DaoBase {
    /**
     * Shared SELECT for the simple readers. selector is LEFT JOINed to selector_localization
     * twice: ls for the language bound to ?1 and ls_def for the row's default_lang. Each IFNULL
     * takes the ls value and falls back to ls_def, giving NULL only when both are missing. Because
     * both joins are LEFT, a selector with no localization rows still appears. The trailing %s
     * receives a WHERE/ORDER tail through String.format, so any literal percent sign added to this
     * text or to a tail must be written as %%.
     */
    private static final String SQL_SELECTOR_TEMPLATE =
            "SELECT s.*, " +
                "IFNULL(ls.series_description, ls_def.series_description) AS series_description, " +
                "IFNULL(ls.description_marketing, ls_def.description_marketing) AS description_marketing, " +
                "IFNULL(ls.description_technical, ls_def.description_technical) AS description_technical, " +
                "IFNULL(ls.use_how, ls_def.use_how) AS use_how, " +
                "IFNULL(ls.technical_description_pdf_key, ls_def.technical_description_pdf_key) AS technical_description_pdf_key " +

                "FROM selector AS s " +
                "LEFT JOIN selector_localization ls ON (ls.swatch_id = s._id AND lower(ls.language) = lower(?1)) " +
                "LEFT JOIN selector_localization ls_def ON (ls_def.swatch_id = s._id AND lower(ls_def.language) = lower(s.default_lang)) " +
            "%s";

    public SelectorDao(Context context, Dao dao, SQLiteOpenHelper helper, IAppSettings appSettings) {
        super(context, dao, helper, appSettings);
    }


    /**
     * Returns only selectors whose price column is 0, sorted by brand name; the single bound
     * argument fills ?1 in the template.
     */
    public List<SelectorData> getSwatches() {
        String contentLanguage = getAppSettings().getContentLanguage();

        Cursor cursor = db().rawQuery(
                String.format(
                        Locale.US,
                        SQL_SELECTOR_TEMPLATE,
                        "WHERE s.price = 0 ORDER BY s.brand_name"
                ),
                new String[] { contentLanguage }
        );

        try {
            // The list is presized with the cursor's row count, and the finally block closes the
            // cursor even if mapping a row throws.
            List<SelectorData> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                result.add(getSelector(cursor, contentLanguage));
            return result;

        } finally {
            cursor.close();
        }
    }


    /**
     * Looks up one selector by id, bound as ?2 after the language in ?1. Returns null when no row
     * matches, and LIMIT 1 keeps only the first row if the joins produce several.
     */
    public SelectorData getSwatchForSwatchId(long swatch_id) {
        String contentLanguage = getAppSettings().getContentLanguage();

        Cursor cursor = db().rawQuery(
                String.format(
                        Locale.US,
                        SQL_SELECTOR_TEMPLATE,
                        "WHERE s._id = ?2 LIMIT 1"
                ),
                new String[] { contentLanguage, Long.toString(swatch_id) }
        );

        try {
            if (!cursor.moveToNext())
                return null;
            return getSelector(cursor, contentLanguage);

        } finally {
            cursor.close();
        }
    }


    /**
     * Returns every stored selector regardless of price, sorted by brand name.
     */
    public List<SelectorData> getAllSwatches() {
        String contentLanguage = getAppSettings().getContentLanguage();

        Cursor cursor = db().rawQuery(
                String.format(
                        Locale.US,
                        SQL_SELECTOR_TEMPLATE,
                        "ORDER BY s.brand_name"
                ),
                new String[] { contentLanguage }
        );

        try {
            List<SelectorData> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                result.add(getSelector(cursor, contentLanguage));
            return result;

        } finally {
            cursor.close();
        }
    }


    /**
     * Same lookup as getSwatchForSwatchId but without LIMIT, returning all joined rows for the id,
     * or an empty list when the id is not stored. saveSelectors relies on the list size to tell a
     * new selector from a stored one.
     */
    public List<SelectorData> getSwatchesForSwatchId(long swatch_id) {
        String contentLanguage = getAppSettings().getContentLanguage();

        Cursor cursor = db().rawQuery(
                String.format(
                        Locale.US,
                        SQL_SELECTOR_TEMPLATE,
                        "WHERE s._id = ?2"
                ),
                new String[] { contentLanguage, Long.toString(swatch_id) }
        );

        try {
            List<SelectorData> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
                result.add(getSelector(cursor, contentLanguage));
            return result;

        } finally {
            cursor.close();
        }
    }

    /**
     * Gets selectors matching the given search criteria
     * @param foilSearchString search string for the foil
     * @param languageList not used
     * @param swatchSearchString search string for the selector
     * @param purchasedSwatchesOnly should we show only selectors with downloaded foils
     * @param swatchIdToSearchOnly selector id, if we want to search only one selector
     * @return list of the selectors matched for given search criteria
     */
    public List<SelectorData> getSwatchesWithSearchCriteriaMatchedForFoils(
            String foilSearchString, List<?> languageList,
            String swatchSearchString, boolean purchasedSwatchesOnly, Long swatchIdToSearchOnly) {
        String contentLanguage = getAppSettings().getContentLanguage();
        // Argument positions follow list order. Each optional filter adds its value, then writes
        // ?N with N equal to the new list size, so the placeholder number always equals the array
        // index plus one. Example: with swatchIdToSearchOnly = 7 and swatchSearchString "Gold",
        // the array becomes [language, "7", "%,gold%"], bound as ?1, ?2 and ?3.
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(contentLanguage);

        StringBuilder query = new StringBuilder();
        // Language columns are compared with lower(), as in SQL_SELECTOR_TEMPLATE, because
        // saveSelectors lower-cases the localization rows' language keys.
        query.append(
                "SELECT s.*, " +
                "IFNULL(ls.series_description, ls_def.series_description) AS series_description, " +
                "IFNULL(ls.description_marketing, ls_def.description_marketing) AS description_marketing, " +
                "IFNULL(ls.description_technical, ls_def.description_technical) AS description_technical, " +
                "IFNULL(ls.use_how, ls_def.use_how) AS use_how, " +
                "IFNULL(ls.technical_description_pdf_key, ls_def.technical_description_pdf_key) AS technical_description_pdf_key, " +
                "IFNULL(fav._id, 0)!=0 AS is_favorited, fav.status AS fav_status " +

                "FROM selector AS s " +
                "LEFT JOIN foil AS f ON (f.swatch_id = s._id) " +
                "LEFT JOIN selector_localization AS ls ON (ls.swatch_id = s._id AND lower(ls.language) = lower(?1)) " +
                "LEFT JOIN selector_localization AS ls_def ON (ls_def.swatch_id = s._id AND lower(ls_def.language) = lower(s.default_lang)) " +
                "LEFT JOIN favourite_selector AS fav ON (fav.selector_id = s._id) " +
                "WHERE 1=1 ");

        if (swatchIdToSearchOnly != null) {
            queryArgs.add(Long.toString(swatchIdToSearchOnly));
            query.append("AND s._id = ").append('?').append(queryArgs.size()).append(' ');
        }

        // saveSelectors and the update methods write downloaded_foils as a boolean, so 1 selects
        // selectors that have downloaded foils.
        if (purchasedSwatchesOnly)
            query.append("AND s.downloaded_foils = 1 ");

        // Add where clause for search
        if (!TextUtils.isEmpty(foilSearchString))
            appendSearchWhere(query, "f.search", foilSearchString, "AND ");

        // The pattern is the lower-cased term with a leading comma, wrapped in wildcards, so it
        // matches a comma-preceded entry in s.search that begins with the term. Example: "Gold"
        // becomes "%,gold%", which matches ",silver,golden," but not "gold,silver", where no comma
        // comes before the term.
        if (!TextUtils.isEmpty(swatchSearchString)) {
            queryArgs.add("%," + swatchSearchString.toLowerCase(Locale.US) + '%');
            query.append("AND s.search LIKE ").append('?').append(queryArgs.size()).append(' ');
        }
        // The foil join yields one row per foil of a selector, so grouping by s._id collapses
        // these back to one row per selector.
        query.append("GROUP BY s._id ");
        // is_favorited is 1 when a favourite row with a nonzero _id is joined, so favourites sort
        // first; brand, series and id then break ties.
        query.append("ORDER BY is_favorited DESC, s.brand_name, s.series_name, s._id");

        Cursor cursor = db().rawQuery(query.toString(), queryArgs.toArray(new String[queryArgs.size()]));
        try {
            List<SelectorData> selectors = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                SelectorData selectorData = getSelector(cursor, contentLanguage);
                // isFavourited is taken from the query only when a favourite row exists and its
                // status is not DELETING. Otherwise the field keeps whatever SelectorData holds
                // after getSelector, which does not set it.
                if (getString(cursor, "fav_status") != null && getEnum(cursor, FavouriteStatus.class, "fav_status") != FavouriteStatus.DELETING) {
                    selectorData.isFavourited = getBoolean(cursor, "is_favorited");
                }
                selectors.add(selectorData);
            }
            return selectors;

        } finally {
            cursor.close();
        }
    }

    /**
     * Gets selectors list for selectors store page
     */
    public List<SelectorData> getSwatchesListForSelectorStoreSearch(String searchStr, boolean purchasedSwatchesOnly) {
        String contentLanguage = getAppSettings().getContentLanguage();
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(contentLanguage);

        StringBuilder query = new StringBuilder();
        query.append(
                "SELECT s.*, " +
                "IFNULL(ls.series_description, ls_def.series_description) AS series_description, " +
                "IFNULL(ls.description_marketing, ls_def.description_marketing) AS description_marketing, " +
                "IFNULL(ls.description_technical, ls_def.description_technical) AS description_technical, " +
                "IFNULL(ls.use_how, ls_def.use_how) AS use_how, " +
                "IFNULL(ls.technical_description_pdf_key, ls_def.technical_description_pdf_key) AS technical_description_pdf_key, " +
                "IFNULL(fav._id, 0)!=0 is_favorited, fav.status AS fav_status " +

                "FROM selector AS s " +
                "LEFT JOIN selector_localization AS ls ON (ls.swatch_id = s._id AND lower(ls.language) = lower(?1)) " +
                "LEFT JOIN selector_localization AS ls_def ON (ls_def.swatch_id = s._id AND lower(ls_def.language) = lower(s.default_lang)) " +
                "LEFT JOIN favourite_selector AS fav ON (fav.selector_id = s._id) " +
                "WHERE 1=1 ");


        if (purchasedSwatchesOnly)
            query.append("AND s.downloaded_foils = 1 ");
        // Unlike the foil search, searchStr is passed to appendSearchWhere without an emptiness
        // check.
        appendSearchWhere(query, "s.search", searchStr, "AND ");
        query.append("GROUP BY s._id ");
        // Favourites come first, then brand name. There is no further tie-break, so selectors
        // sharing a brand come back in whatever order SQLite yields.
        query.append("ORDER BY is_favorited DESC, s.brand_name");

        Cursor cursor = db().rawQuery(query.toString(), queryArgs.toArray(new String[queryArgs.size()]));
        try {
            List<SelectorData> selectors = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                SelectorData selectorData = getSelector(cursor, contentLanguage);
                // A selector without a favourite row has no fav_status and still gets
                // is_favorited, which is 0 in that case.
                FavouriteStatus status = getString(cursor, "fav_status") != null ? getEnum(cursor, FavouriteStatus.class, "fav_status") : null;
                if (status != FavouriteStatus.DELETING)
                    selectorData.isFavourited = getBoolean(cursor, "is_favorited");
                selectors.add(selectorData);
            }
            return selectors;

        } finally {
            cursor.close();
        }
    }


    public void saveSelectors(List<SelectorData> swatches) {
        // All deletes and inserts for the whole list share one transaction. Any exception, for
        // example from insertOrThrow, skips setTransactionSuccessful, so endTransaction rolls back
        // every selector in the batch, not just the failing one. Lookups inside the loop see
        // earlier writes of the same transaction, so if an id appears twice in the list, the
        // second entry finds the row just inserted for the first.
        db().beginTransaction();
        try {
            for (SelectorData swatch : swatches) {
                List<SelectorData> swatchesDM = getSwatchesForSwatchId(swatch.id);
                // isNew rules: an id not yet stored is new. A stored selector that was new, and
                // whose stored flags lacked ",u,", loses the mark when the incoming flags contain
                // ",u,". In every other case the stored value is kept. Example: stored isNew true
                // with flags ",a," and incoming ",a,u," gives false, while incoming ",a," keeps
                // true.
                if (swatchesDM.isEmpty()) {
                    swatch.isNew = true;
                } else {
                    SelectorData swatchDM = swatchesDM.get(0);
                    if (swatchDM.isNew && (swatchDM.flags == null || !swatchDM.flags.contains(",u,"))
                            && (swatch.flags != null) && swatch.flags.contains(",u,")) {
                        swatch.isNew = false;
                    } else {
                        swatch.isNew = swatchDM.isNew;
                    }
                }
                // For a selector stored exactly once, fields kept only on the device are copied
                // from the stored row before it is replaced. isPurchased can be raised by the
                // stored value but never cleared. Because getSelector always builds Date objects,
                // the copied dates are never null and are written below.
                if (swatchesDM.size() == 1) {
                    SelectorData swatchDM = swatchesDM.get(0);
                    swatch.isDownloaded = swatchDM.isDownloaded;
                    swatch.lastFullUpdateDateTime = swatchDM.lastFullUpdateDateTime;
                    swatch.version_db = swatchDM.version_db;
                    if (!swatch.isPurchased)
                        swatch.isPurchased = swatchDM.isPurchased;
                    swatch.firstTimeAddedToDb = swatchDM.firstTimeAddedToDb;
                    swatch.price_txt = swatchDM.price_txt;

                    // Both the localization rows and the selector row are deleted, so the
                    // insertOrThrow below does not collide with the existing _id. New localization
                    // rows are then written from the incoming dictionaries.
                    db().delete("selector_localization", "swatch_id=?", new String[] {Long.toString(swatch.id)});
                    db().delete("selector", "_id=?", new String[] {Long.toString(swatch.id)});

                } else {
                    // For any stored-row count other than one, state starts over as not
                    // downloaded, with no full update time and database version 0.
                    swatch.isDownloaded = false;
                    swatch.lastFullUpdateDateTime = null;
                    swatch.version_db = 0;
                }
                // Lower-cased with Locale.US, the same way the search methods lower-case their
                // LIKE terms, so stored text and patterns line up.
                if (swatch.search != null)
                    swatch.search = swatch.search.toLowerCase(Locale.US);

                ContentValues cv = new ContentValues();
                cv.put("_id", swatch.id);
                cv.put("brand_name", swatch.brandName);
                cv.put("image_logo_key", swatch.imageLogoBlobKey);
                cv.put("width_available", swatch.widthAvailable);
                cv.put("series_name", swatch.selectorSeries);
                cv.put("search", swatch.search);
                cv.put("price", swatch.price);
                cv.put("downloaded_foils", swatch.isDownloaded);
                // A freshly saved selector always gets status 1; resetSelectorToInitialState
                // writes 2, and updateSwatchesAs can set any value.
                cv.put("status", 1);
                // The default-language description column is filled from the "en" entry of
                // seriesDescriptionDict, or null when that key is absent, whatever defaultLanguage
                // holds.
                cv.put("series_description_def_lang", swatch.seriesDescriptionDict.get("en"));
                cv.put("default_lang", swatch.defaultLanguage);
                if (swatch.firstTimeAddedToDb != null)
                    cv.put("first_time_added_to_db", swatch.firstTimeAddedToDb.getTime());
                // last_update_date_time is stamped with the save time, whereas
                // last_full_update_date_time keeps the carried-over value and is left out when
                // null.
                cv.put("last_update_date_time", System.currentTimeMillis());
                if (swatch.lastFullUpdateDateTime != null)
                    cv.put("last_full_update_date_time", swatch.lastFullUpdateDateTime.getTime());
                cv.put("version_in_db", swatch.version_db);
                cv.put("version_on_server", swatch.version_server);
                cv.put("size", swatch.size);
                cv.put("is_purchased", swatch.isPurchased);
                cv.put("flags", swatch.flags);
                cv.put("price_txt", swatch.price_txt);
                cv.put("is_new", swatch.isNew);
                // The custom row order is stored as one comma-joined string.
                cv.put("foil_card_custom_rows_order", TextUtils.join(",", swatch.foilCardCustomRowsOrder));
                // insertOrThrow raises SQLException instead of returning -1, which ends the loop
                // and rolls back the transaction.
                long row = db().insertOrThrow("selector", null, cv);


                // The keys of seriesDescriptionDict decide which languages get a localization row.
                // The other dictionaries are read by the same key and give null where they lack
                // it. Keys are lower-cased here, and the queries compare languages with lower() on
                // both sides.
                Set<String> keys = swatch.seriesDescriptionDict.keySet();
                for (String key : keys) {
                    ContentValues localizationValues = new ContentValues();

                    localizationValues.put("language", key.toLowerCase());
                    localizationValues.put("swatch_id", row);
                    // ContentValues keeps the last value put for a key, so swatch_id ends up as
                    // swatch.id rather than the row id from the insert.
                    localizationValues.put("swatch_id", swatch.id);
                    localizationValues.put("series_description", swatch.seriesDescriptionDict.get(key));
                    localizationValues.put("description_marketing", swatch.descriptionMarketing.get(key));
                    localizationValues.put("description_technical", swatch.descriptionTechnical.get(key));
                    localizationValues.put("use_how", swatch.useHow.get(key));
                    localizationValues.put("technical_description_pdf_key", swatch.technicalDescriptionPDFBlobKeyDict.get(key));
                    // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped
                    // silently instead of failing the batch.
                    db().insertWithOnConflict("selector_localization", null, localizationValues, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // The transaction is marked successful only after every selector and its localizations
            // were written; endTransaction in the finally block then commits.
            db().setTransactionSuccessful();

        } finally {
            db().endTransaction();
        }
    }


    /**
     * Updates only the columns whose argument is non-null. If all three are null, the
     * ContentValues is empty, and SQLiteDatabase.update rejects empty values with an
     * IllegalArgumentException.
     */
    public void updateSwatchesAs(Integer status, Date lastUpdateDateTime, Long versionInDb, long swatchId) {
        ContentValues cv = new ContentValues();

        if (status != null)
            cv.put("status", status);

        if (lastUpdateDateTime != null)
            cv.put("last_update_date_time", lastUpdateDateTime.getTime());

        if (versionInDb != null)
            cv.put("version_in_db", versionInDb);

        db().update("selector", cv, "_id=?", new String[] { Long.toString(swatchId) });
    }


    public void updateSelectorWithHasFoils(boolean hasFoils, long swatch_id) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded_foils", hasFoils);
        db().update("selector", cv, "_id=?", new String[] { Long.toString(swatch_id) });
    }


    /**
     * Matches rows by iap_product_identifier rather than _id, so every selector sharing that
     * product id gets the same price text. saveSelectors keeps this value by copying price_txt
     * from the stored row.
     */
    public void updateSwatchesPrice(String price_txt, String productId) {
        ContentValues cv = new ContentValues();
        cv.put("price_txt", price_txt);
        db().update("selector", cv, "iap_product_identifier=?", new String[] { productId });
    }


    /**
     * Clears downloaded_foils, sets status 2 and records the deleting flag that getSelector reads
     * back as isDeleting. Purchase and version columns are left unchanged.
     */
    public void resetSelectorToInitialState(long swatch_id, boolean isDeleting) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded_foils", false);
        cv.put("status", 2);
        cv.put("is_deleting", isDeleting);
        db().update("selector", cv, "_id=?", new String[] { Long.toString(swatch_id) });
    }


    /**
     * Clears is_purchased on every selector except the first id from getDefaultSelectors. An empty
     * default array would make the index-0 access throw.
     */
    public void setAllSelectorsAsNotPurchased() {
        ContentValues cv = new ContentValues();
        cv.put("is_purchased", false);
        db().update("selector", cv, "_id!=?", new String[] {
                Long.toString(getAppSettings().getDefaultSelectors()[0]) });
    }


    public void removeAllFavouriteSelectors() {
        db().delete("favourite_selector", null, null);
    }


    /**
     * Removes all selectors from db. If keepSelectorWithId is != null
     * then all selectors with id != keepSelectorWithId will be deleted from db
     */
    public void removeAllSelectors(Long keepSelectorWithId) {
        // With a null id, the where clause and the arguments are both null, so each delete empties
        // its table; otherwise rows tied to the kept selector survive. Dependent tables are
        // cleared first: foil localizations, foils, selector localizations, then selectors. The
        // four deletes run outside a transaction, so a failure part way leaves the earlier ones
        // applied.
        String[] keepSelectorArgs = keepSelectorWithId == null ? null : new String[] { String.valueOf(keepSelectorWithId) };

        db().delete("foil_localization", keepSelectorWithId == null ? null : "swatch_id != ?", keepSelectorArgs);
        db().delete("foil", keepSelectorWithId == null ? null : "swatch_id != ?", keepSelectorArgs);
        db().delete("selector_localization", keepSelectorWithId == null ? null : "swatch_id != ?", keepSelectorArgs);
        db().delete("selector", keepSelectorWithId == null ? null : "_id != ?", keepSelectorArgs);
    }


    /**
     * Removes selectors from db
     */
    public void removeSelectorsForSelectors(List<SelectorData> selectors) {
        // An empty list returns without touching the database. The ids are longs and go straight
        // into an IN list, with the set removing duplicates. Example: ids 3, 5, 3 give " IN
        // (3,5)", in set order. Unlike removeAllSelectors, foil and foil localization rows are not
        // deleted here.
        if (selectors.isEmpty()) return;
        Set<Long> idsList = new HashSet<>(selectors.size());
        for (SelectorData selector : selectors)
            idsList.add(selector.id);

        String idsStr = " IN (" + TextUtils.join(",", idsList) + ')';

        db().delete("selector_localization", "swatch_id" + idsStr, null);
        db().delete("selector", "_id" + idsStr, null);
    }


    /**
     * Marks the given selectors as having no downloaded foils
     */
    public void updateSelectorAboutRemovedFoilsForSelectors(List<SelectorData> selectors) {
        // Same id handling as removeSelectorsForSelectors; only downloaded_foils is cleared, and
        // purchase state stays as it is.
        if (selectors.isEmpty()) return;
        Set<Long> idsList = new HashSet<>(selectors.size());
        for (SelectorData selector : selectors)
            idsList.add(selector.id);

        String idsStr = " IN (" + TextUtils.join(",", idsList) + ')';

        ContentValues cv = new ContentValues();
        cv.put("downloaded_foils", false);
        db().update("selector", cv, "_id" + idsStr, null);
    }


    /**
     * Clears purchase and downloaded-foils flags for the given selectors
     */
    public void updateSelectorOnLogout(List<SelectorData> selectors) {
        // Clears both is_purchased and downloaded_foils for the listed ids in a single update; an
        // empty list does nothing.
        if (selectors.isEmpty()) return;
        Set<Long> idsList = new HashSet<>(selectors.size());
        for (SelectorData selector : selectors)
            idsList.add(selector.id);

        String idsStr = " IN (" + TextUtils.join(",", idsList) + ')';

        ContentValues cv = new ContentValues();
        cv.put("is_purchased", false);
        cv.put("downloaded_foils", false);
        db().update("selector", cv, "_id" + idsStr, null);
    }


    /**
     * Maps the current cursor row, including the aliased localized columns, into a new
     * SelectorData. The date columns are always wrapped in Date objects. isFavourited is not set
     * here; the search methods set it from their own columns.
     */
    private SelectorData getSelector(Cursor cursor, String contentLanguage) {
        SelectorData sd = new SelectorData();

        sd.id = getLong(cursor, "_id");
        sd.status = getInt(cursor, "status");
        sd.firstTimeAddedToDb = new Date(getLong(cursor, "first_time_added_to_db"));
        sd.lastUpdateDateTime = new Date(getLong(cursor, "last_update_date_time"));
        sd.isDownloaded = getBoolean(cursor, "downloaded_foils");
        sd.widthAvailable = getString(cursor, "width_available");
        sd.lastFullUpdateDateTime = new Date(getLong(cursor, "last_full_update_date_time"));
        sd.version_server = getLong(cursor, "version_on_server");
        sd.version_db = getLong(cursor, "version_in_db");
        sd.isPurchased = getBoolean(cursor, "is_purchased");
        sd.price = getInt(cursor, "price");
        sd.brandName = getString(cursor, "brand_name");


        // iapProductData is rebuilt from the row id with productType 0 rather than read from a
        // column.
        sd.iapProductData = new IAPProductData();
        sd.iapProductData.product_server_id = sd.id;
        sd.iapProductData.productType = 0;
        sd.price_txt = getString(cursor, "price_txt");
        sd.selectorSeries = getString(cursor, "series_name");
        sd.isNew = getBoolean(cursor, "is_new");
        sd.flags = getString(cursor, "flags");
        sd.imageLogoBlobKey = getString(cursor, "image_logo_key");
        sd.seriesDesc = getString(cursor, "series_description");
        sd.descriptionTechnicalTxt = getString(cursor, "description_technical");
        // Each localized dictionary is cleared and refilled with one entry keyed by the content
        // language. That entry holds the text the query resolved, which may come from the
        // default-language fallback. Example: with content language "de", default_lang "en" and
        // only an "en" row, descriptionTechnical becomes {"de" -> the English text}.
        sd.descriptionTechnical.clear();
        sd.descriptionTechnical.put(contentLanguage, sd.descriptionTechnicalTxt);

        sd.descriptionMarketingTxt = getString(cursor, "description_marketing");
        sd.descriptionMarketing.clear();
        sd.descriptionMarketing.put(contentLanguage, sd.descriptionMarketingTxt);
        sd.useHowTxt = getString(cursor, "use_how");
        sd.useHow.clear();
        sd.useHow.put(contentLanguage, sd.useHowTxt);
        sd.technicalDescriptionPDFBlobKey = getString(cursor, "technical_description_pdf_key");
        sd.technicalDescriptionPDFBlobKeyDict.clear();
        sd.technicalDescriptionPDFBlobKeyDict.put(contentLanguage, sd.technicalDescriptionPDFBlobKey);
        sd.search = getString(cursor, "search");
        sd.defaultLanguage = getString(cursor, "default_lang");
        sd.isDeleting = getBoolean(cursor, "is_deleting");
        sd.size = getLong(cursor, "size");

        return sd;
    }

    public void deleteFilesFromDownloadQueueForSelectorId(long selectorId) {
    }

    /**
     * Sets the download, purchase and version columns together for one selector and logs how many
     * rows changed, which is 0 when the id is not stored.
     */
    public void updateSelectorWithHasDownloadedSelectors(boolean downloadedSwatches, boolean isPurchased, long selectorId, long currentSelectorVersion) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded_foils", downloadedSwatches);
        cv.put("is_purchased", isPurchased);
        cv.put("version_in_db", currentSelectorVersion);
        int updateRows = db().update("selector", cv, "_id= ?", new String[] { Long.toString(selectorId) });
        Log.d("SELECTOR DAO", "updated rows " + String.valueOf(updateRows));
    }

}
