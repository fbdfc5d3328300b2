/*
 * Defines the SQLite schema of the local database as string constants: each nested class names one
 * table and its columns, and holds an SQL_CREATE array whose first statement creates that table
 * and whose remaining statements create its indexes. The type and clause fragments at the top are
 * concatenated into those statements, and getSqlCreateIndex derives each index name from the table
 * and column names. Each array is built once, when its nested class is initialized, so callers
 * only read finished strings. The statements in one array must run in array order, because every
 * index names the table made by the first statement.
 */
package com.meldenex.common.model.db;

import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Only a holder of constants: the private constructor below blocks instances, and each nested
 * class is abstract and serves as a namespace for one table's names and DDL.
 */
public final class DatabaseContract {

    /**
     * Each type fragment starts with a space, so appending it directly to a column name yields
     * "brand_name TEXT"; without the space the two words would fuse into one identifier and SQLite
     * would read the column with no declared type.
     */
    public static final String TYPE_TEXT = " TEXT";
    public static final String TYPE_INTEGER = " INTEGER";
    public static final String TYPE_REAL = " REAL";
    /**
     * Appended after TYPE_INTEGER this gives "_id INTEGER PRIMARY KEY", which SQLite treats as an
     * alias of the rowid, so an insert that leaves _id out gets the next row id assigned
     * automatically.
     */
    public static final String KEY_PRIMARY = " PRIMARY KEY";
    /**
     * Has no surrounding spaces; it separates column definitions in CREATE TABLE and is also the
     * separator inside index column lists and UNIQUE clauses.
     */
    public static final String COMMA_SEP = ",";
    /**
     * Goes after the type fragment, e.g. "car_id INTEGER NOT NULL"; an insert that omits such a
     * column, or passes null for it, is rejected by SQLite.
     */
    public static final String NOT_NULL = " NOT NULL";

    /**
     * Builds one CREATE INDEX statement from a table and its columns, in the given order. For
     * example, (true, "car_localization", "car_id", "language") gives "CREATE UNIQUE INDEX
     * UX_car_localization_car_id_language ON car_localization(car_id,language)". With no columns
     * the result ends in "()", which SQLite rejects.
     */
    private static String getSqlCreateIndex(boolean isUniqueIndex, String tableName, String...columns){
        // The UX_/IX_ prefix keeps a unique and a plain index on the same columns from sharing a
        // name. Two calls with the same flag, table and columns produce the same index name, so
        // running both fails because an index of that name already exists.
        return (isUniqueIndex?"CREATE UNIQUE INDEX UX_": "CREATE INDEX IX_") + tableName + "_" + TextUtils.join("_",columns)
               + " ON " + tableName + "(" + TextUtils.join(COMMA_SEP, columns) +")";
    }

    private static String getSqlCreateTrigger(String tableName, String watchedColumn, String setColumn, String value){
        return  "CREATE TRIGGER trg_" + tableName + "_update_" + setColumn + " AFTER UPDATE OF " + watchedColumn + " ON " + tableName
                + " FOR EACH ROW WHEN OLD." + watchedColumn + " != NEW." + watchedColumn + " BEGIN UPDATE " + tableName
                + " SET " + setColumn + " = " + value + " WHERE _id = NEW._id; END";
    }

    /**
     * Table of cars; _ID is inherited from BaseColumns and resolves to "_id", the column name
     * Android cursor adapters expect.
     */
    public static abstract class Car implements BaseColumns
    {
        public static final String TABLE_NAME = "car";
        public static final String COLUMN_BRAND_NAME = "brand_name";
        public static final String COLUMN_CAR_SERIES = "car_series";
        public static final String COLUMN_MODEL_YEAR = "model_year";
        public static final String COLUMN_BRAND_LOGO_BLOB_KEY = "brand_logo_blob_key";
        public static final String COLUMN_ICON_BLOB_KEY = "icon_blob_key";
        public static final String COLUMN_VERSION_IN_DB = "version_in_db";
        public static final String COLUMN_VERSION_ON_SERVER = "version_on_server";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_PRICE = "price";
        /**
         * Unlike most flag-like columns in this schema, flags is declared TEXT, so it holds
         * whatever string is written, not a number.
         */
        public static final String COLUMN_FLAGS = "flags";
        public static final String COLUMN_DEFAULT_LANGUAGE = "default_language";
        public static final String COLUMN_DOWNLOADED_CAR = "downloaded_car";
        /**
         * SQLite has no boolean type, so this and the other is_ columns are declared INTEGER.
         */
        public static final String COLUMN_IS_PURCHASED = "is_purchased";
        public static final String COLUMN_IS_DELETING = "is_deleting";
        public static final String COLUMN_IS_NEW = "is_new";
        public static final String COLUMN_LENGTH = "length";
        public static final String COLUMN_IAP_PRODUCT_IDENTIFIER = "iap_product_identifier";
        public static final String COLUMN_PRICE_TXT = "price_txt";

        /**
         * No statement carries IF NOT EXISTS, so running this array against a database that
         * already has the car table or one of its indexes fails; the three indexes are plain, so
         * duplicate series, brand names and product identifiers are allowed.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_BRAND_NAME + TYPE_TEXT + COMMA_SEP
                    + COLUMN_CAR_SERIES + TYPE_TEXT + COMMA_SEP
                    + COLUMN_MODEL_YEAR + TYPE_TEXT + COMMA_SEP
                    + COLUMN_BRAND_LOGO_BLOB_KEY + TYPE_TEXT + COMMA_SEP
                    + COLUMN_ICON_BLOB_KEY + TYPE_TEXT + COMMA_SEP
                    + COLUMN_VERSION_IN_DB + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_VERSION_ON_SERVER + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_SIZE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_PRICE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_FLAGS + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DEFAULT_LANGUAGE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DOWNLOADED_CAR + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IS_PURCHASED + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IS_DELETING + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IS_NEW + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_LENGTH + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IAP_PRODUCT_IDENTIFIER + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PRICE_TXT + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_CAR_SERIES),
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_BRAND_NAME),
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_IAP_PRODUCT_IDENTIFIER)
        };
    }

    /**
     * Keeps the outer holder from being instantiated; it is private and only reachable from inside
     * this class.
     */
    private DatabaseContract() {
    }

    /**
     * Per-language text for a car; rows point to a car only through the car_id value.
     */
    public static abstract class CarLocalization implements BaseColumns
    {
        public static final String TABLE_NAME = "car_localization";
        /**
         * NOT NULL is the only constraint on this column: no foreign key is declared, so SQLite
         * does not check that the value matches an _id in the car table.
         */
        public static final String COLUMN_CAR_ID = "car_id";
        public static final String COLUMN_LANGUAGE = "language";
        public static final String COLUMN_HOW_TO = "how_to";
        public static final String COLUMN_ABOUT = "about";

        /**
         * The unique index allows at most one row per car_id and language pair; a second insert of
         * the same pair fails with a constraint error. Because language is nullable and SQLite
         * treats NULLs as distinct in unique indexes, several rows with the same car_id and a NULL
         * language are accepted.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_CAR_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_LANGUAGE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_HOW_TO + TYPE_TEXT + COMMA_SEP
                    + COLUMN_ABOUT + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(true, TABLE_NAME, COLUMN_CAR_ID, COLUMN_LANGUAGE)
        };
    }

    /**
     * Blob references attached to a car, one row per blob, with sort and check_sum kept alongside
     * each key.
     */
    public static abstract class CarBlob implements BaseColumns
    {
        public static final String TABLE_NAME = "car_blob";
        public static final String COLUMN_CAR_ID = "car_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_BLOB_KEY = "blob_key";
        public static final String COLUMN_SORT = "sort";
        public static final String COLUMN_CHECK_SUM = "check_sum";

        /**
         * The index on car_id is plain, so one car may own many blob rows; it only speeds up
         * lookups by car.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                        + COLUMN_CAR_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                        + COLUMN_TYPE + TYPE_TEXT + COMMA_SEP
                        + COLUMN_BLOB_KEY + TYPE_TEXT + COMMA_SEP
                        + COLUMN_SORT + TYPE_INTEGER + COMMA_SEP
                        + COLUMN_CHECK_SUM + TYPE_TEXT
                        + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_CAR_ID)
        };
    }

    /**
     * News entries; the column values mix camelCase and snake_case, so queries must use these
     * constants, not names typed by hand.
     */
    public static abstract class NewsItem implements BaseColumns
    {
        public static final String TABLE_NAME = "news";
        /**
         * Declared NOT NULL and covered by the unique index below, so each serverId appears at
         * most once in the table.
         */
        public static final String COLUMN_SERVER_ID = "serverId";
        public static final String COLUMN_AD_ID = "adId";
        public static final String COLUMN_THUMBNAIL = "thumbnail";
        public static final String COLUMN_PICTURE = "picture";
        public static final String COLUMN_PICTURES = "pictures";
        public static final String COLUMN_VIDEO = "video";
        public static final String COLUMN_HYPERLINK = "hyperlink";
        public static final String COLUMN_SUBJECT = "subject";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_PUBLISHER = "publisher";
        public static final String COLUMN_PUBLISH_DATE = "publish_date";
        /**
         * The constant name is singular but the stored column name is "release_as_events"; code
         * that builds SQL through the constant stays consistent either way.
         */
        public static final String COLUMN_RELEASE_AS_EVENT = "release_as_events";
        public static final String COLUMN_RELEASE_AS_TUTORIALS = "release_as_tutorials";
        public static final String COLUMN_RELEASE_AS_NEWS = "release_as_news";
        public static final String COLUMN_RELEASE_AS_SHOWCASE = "release_as_showcase";
        public static final String COLUMN_RELEASE_IN_SIDE_MENU = "release_in_side_menu";
        public static final String COLUMN_RELEASE_IN_FULL_SCREEN = "isReleaseInFullScreen";
        /**
         * Declared TEXT while the other release_ columns are INTEGER, so its values come back as
         * strings.
         */
        public static final String COLUMN_RELEASE_IN_SELECTORS = "releaseInSelectors";
        public static final String COLUMN_EVENT_DATE_FROM = "eventDateFrom";
        public static final String COLUMN_EVENT_DATE_TO = "eventDateTo";

        /**
         * The only index is unique on serverId, so inserting a second row with an existing
         * serverId fails with a constraint error instead of replacing the stored row.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_SERVER_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_AD_ID + TYPE_TEXT + COMMA_SEP
                    + COLUMN_THUMBNAIL + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PICTURE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PICTURES + TYPE_TEXT + COMMA_SEP
                    + COLUMN_VIDEO + TYPE_TEXT + COMMA_SEP
                    + COLUMN_HYPERLINK + TYPE_TEXT + COMMA_SEP
                    + COLUMN_SUBJECT + TYPE_TEXT + COMMA_SEP
                    + COLUMN_MESSAGE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PUBLISHER + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PUBLISH_DATE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_RELEASE_AS_EVENT + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_AS_TUTORIALS + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_AS_NEWS + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_AS_SHOWCASE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_IN_SIDE_MENU + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_IN_FULL_SCREEN + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_RELEASE_IN_SELECTORS + TYPE_TEXT + COMMA_SEP
                    + COLUMN_EVENT_DATE_FROM + TYPE_TEXT + COMMA_SEP
                    + COLUMN_EVENT_DATE_TO + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(true, TABLE_NAME, COLUMN_SERVER_ID)
        };
    }

    /**
     * Selector rows, each with pricing, purchase, version and download columns alongside its
     * display fields.
     */
    public static abstract class Selector implements BaseColumns
    {
        public static final String TABLE_NAME = "selector";
        public static final String COLUMN_LOGO_URL = "logo_url";
        public static final String COLUMN_BRAND_NAME = "brand_name";
        public static final String COLUMN_SEARCH = "search";
        public static final String COLUMN_IMAGE_LOGO_KEY = "image_logo_key";
        public static final String COLUMN_WIDTH_AVAILABLE = "width_available";
        public static final String COLUMN_SERIES_NAME = "series_name";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_PRICE = "price";
        public static final String COLUMN_DOWNLOADED_FOILS = "downloaded_foils";
        /**
         * This and the two date-time columns after it are declared INTEGER, so whatever is written
         * to them is stored as a number, not as formatted text.
         */
        public static final String COLUMN_FIRST_TIME_ADDED_TO_DB = "first_time_added_to_db";
        public static final String COLUMN_LAST_UPDATE_DATE_TIME = "last_update_date_time";
        public static final String COLUMN_LAST_FULL_UPDATE_DATE_TIME = "last_full_update_date_time";
        public static final String COLUMN_SERIES_DESCRIPTION_DEF_LANG = "series_description_def_lang";
        public static final String COLUMN_DEFAULT_LANG = "default_lang";
        public static final String COLUMN_VERSION_IN_DB = "version_in_db";
        public static final String COLUMN_VERSION_ON_SERVER = "version_on_server";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_IS_PURCHASED = "is_purchased";
        public static final String COLUMN_IAP_PRODUCT_IDENTIFIER = "iap_product_identifier";
        public static final String COLUMN_PRICE_TXT = "price_txt";
        public static final String COLUMN_FLAGS = "flags";
        public static final String COLUMN_IS_NEW = "is_new";
        public static final String COLUMN_FOIL_CARD_CUSTOM_ROWS_ORDER = "foil_card_custom_rows_order";
        public static final String COLUMN_IS_DELETING = "is_deleting";

        /**
         * Two plain indexes, on the product identifier and on price, so neither value has to be
         * unique; they serve lookups and ordering by those columns.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_LOGO_URL + TYPE_TEXT + COMMA_SEP
                    + COLUMN_BRAND_NAME + TYPE_TEXT + COMMA_SEP
                    + COLUMN_SEARCH + TYPE_TEXT + COMMA_SEP
                    + COLUMN_IMAGE_LOGO_KEY + TYPE_TEXT + COMMA_SEP
                    + COLUMN_WIDTH_AVAILABLE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_SERIES_NAME + TYPE_TEXT + COMMA_SEP
                    + COLUMN_STATUS + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_PRICE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_DOWNLOADED_FOILS + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_FIRST_TIME_ADDED_TO_DB + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_LAST_UPDATE_DATE_TIME + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_LAST_FULL_UPDATE_DATE_TIME + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_SERIES_DESCRIPTION_DEF_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DEFAULT_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_VERSION_IN_DB + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_VERSION_ON_SERVER + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_SIZE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IS_PURCHASED + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IAP_PRODUCT_IDENTIFIER + TYPE_TEXT + COMMA_SEP
                    + COLUMN_PRICE_TXT + TYPE_TEXT + COMMA_SEP
                    + COLUMN_FLAGS + TYPE_TEXT + COMMA_SEP
                    + COLUMN_IS_NEW + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_FOIL_CARD_CUSTOM_ROWS_ORDER + TYPE_TEXT + COMMA_SEP
                    + COLUMN_IS_DELETING + TYPE_INTEGER
                    + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_IAP_PRODUCT_IDENTIFIER),
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_PRICE)
        };
    }

    /**
     * Per-language descriptions for a selector, keyed by swatch_id and language.
     */
    public static abstract class SelectorLocalization implements BaseColumns
    {
        public static final String TABLE_NAME = "selector_localization";
        public static final String COLUMN_SWATCH_ID = "swatch_id";
        public static final String COLUMN_LANGUAGE = "language";
        public static final String COLUMN_SERIES_DESCRIPTION = "series_description";
        public static final String COLUMN_DESCRIPTION_MARKETING = "description_marketing";
        public static final String COLUMN_DESCRIPTION_TECHNICAL = "description_technical";
        public static final String COLUMN_USE_HOW = "use_how";
        public static final String COLUMN_TECHNICAL_DESCRIPTION_PDF_KEY = "technical_description_pdf_key";

        /**
         * Both swatch_id and language are NOT NULL, so unlike car_localization the unique index
         * really limits the table to one row per swatch_id and language; a duplicate insert fails.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_SWATCH_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_LANGUAGE + TYPE_TEXT + NOT_NULL + COMMA_SEP
                    + COLUMN_SERIES_DESCRIPTION + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DESCRIPTION_MARKETING + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DESCRIPTION_TECHNICAL + TYPE_TEXT + COMMA_SEP
                    + COLUMN_USE_HOW + TYPE_TEXT + COMMA_SEP
                    + COLUMN_TECHNICAL_DESCRIPTION_PDF_KEY + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(true, TABLE_NAME, COLUMN_SWATCH_ID, COLUMN_LANGUAGE)
        };
    }

    /**
     * Foil rows; the LAB, RGB, metalized and glitter values are declared REAL so they keep
     * fractional parts.
     */
    public static abstract class Foil implements BaseColumns
    {
        public static final String TABLE_NAME = "foil";
        public static final String COLUMN_SWATCH_ID = "swatch_id";
        public static final String COLUMN_COLOR_LAB_L = "color_lab_l";
        public static final String COLUMN_COLOR_LAB_A = "color_lab_a";
        public static final String COLUMN_COLOR_LAB_B = "color_lab_b";
        public static final String COLUMN_COLOR_RGB_R = "color_rgb_r";
        public static final String COLUMN_COLOR_RGB_G = "color_rgb_g";
        public static final String COLUMN_COLOR_RGB_B = "color_rgb_b";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SEARCH = "search";
        public static final String COLUMN_SEARCH_WHEEL = "search_wheel";
        public static final String COLUMN_WEATHER_RESISTANT = "weather_resistant";
        public static final String COLUMN_GLOSSY = "glossy";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_RAL_CODE = "ral_code";
        public static final String COLUMN_IS_NEW = "is_new";
        public static final String COLUMN_IS_IN_GAMUT = "is_in_gamut";
        public static final String COLUMN_ORDERED = "ordered";
        public static final String COLUMN_PANTONE = "pantone";
        public static final String COLUMN_NAME_DEF_LANG = "name_def_lang";
        public static final String COLUMN_DEFAULT_LANG = "default_lang";
        public static final String COLUMN_TEXTURES_COUNT = "textures_count";
        public static final String COLUMN_SERIES_SUBCATEGORY_DEF_LANG = "series_subcategory_def_lang";
        public static final String COLUMN_CUSTOM_INFO_DEF_LANG = "custom_info_def_lang";
        public static final String COLUMN_METALIZED_STRENGTH = "metalized_strength";
        public static final String COLUMN_METALIZED_DISTORTION = "metalized_distortion";
        public static final String COLUMN_GLITTER_DIFFUSE_COLOUR_RED = "glitter_diffuse_colour_red";
        public static final String COLUMN_GLITTER_DIFFUSE_COLOUR_GREEN = "glitter_diffuse_colour_green";
        public static final String COLUMN_GLITTER_DIFFUSE_COLOUR_BLUE = "glitter_diffuse_colour_blue";
        public static final String COLUMN_COLOR_FAN_THUMBNAIL_BLOBKEY = "color_fan_thumbnail_blobkey";
        public static final String COLUMN_URL_SHOP = "url_shop";

        /**
         * swatch_id is nullable here and its index is plain, so many foils may share a swatch_id
         * and some may have none.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_SWATCH_ID + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_COLOR_LAB_L + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_LAB_A + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_LAB_B + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_RGB_R + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_RGB_G + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_RGB_B + TYPE_REAL + COMMA_SEP
                    + COLUMN_TYPE + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_SEARCH + TYPE_TEXT + COMMA_SEP
                    + COLUMN_SEARCH_WHEEL + TYPE_TEXT + COMMA_SEP
                    + COLUMN_WEATHER_RESISTANT + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_GLOSSY + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_CODE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_RAL_CODE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_IS_NEW + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_IS_IN_GAMUT + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_ORDERED + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_PANTONE + TYPE_TEXT + COMMA_SEP
                    + COLUMN_NAME_DEF_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_DEFAULT_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_TEXTURES_COUNT + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_SERIES_SUBCATEGORY_DEF_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_CUSTOM_INFO_DEF_LANG + TYPE_TEXT + COMMA_SEP
                    + COLUMN_METALIZED_STRENGTH + TYPE_REAL + COMMA_SEP
                    + COLUMN_METALIZED_DISTORTION + TYPE_REAL + COMMA_SEP
                    + COLUMN_GLITTER_DIFFUSE_COLOUR_RED + TYPE_REAL + COMMA_SEP
                    + COLUMN_GLITTER_DIFFUSE_COLOUR_GREEN + TYPE_REAL + COMMA_SEP
                    + COLUMN_GLITTER_DIFFUSE_COLOUR_BLUE + TYPE_REAL + COMMA_SEP
                    + COLUMN_COLOR_FAN_THUMBNAIL_BLOBKEY + TYPE_TEXT + COMMA_SEP
                    + COLUMN_URL_SHOP + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_SWATCH_ID)
        };
    }

    /**
     * Per-language names and texts for a foil; each row carries both foil_id and swatch_id.
     */
    public static abstract class FoilLocalization implements BaseColumns
    {
        public static final String TABLE_NAME = "foil_localization";
        public static final String COLUMN_FOIL_ID = "foil_id";
        public static final String COLUMN_SWATCH_ID = "swatch_id";
        public static final String COLUMN_LANGUAGE = "language";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_SERIES_SUBCATEGORY = "series_subcategory";
        public static final String COLUMN_CUSTOM_INFO = "custom_info";

        /**
         * The unique index allows one row per foil_id and language, both NOT NULL, so a second
         * translation for the same pair is rejected. The separate plain index on swatch_id
         * supports lookups by swatch, where many rows may match.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_FOIL_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_SWATCH_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_LANGUAGE + TYPE_TEXT + NOT_NULL + COMMA_SEP
                    + COLUMN_NAME + TYPE_TEXT + NOT_NULL + COMMA_SEP
                    + COLUMN_DESCRIPTION + TYPE_TEXT + COMMA_SEP
                    + COLUMN_SERIES_SUBCATEGORY + TYPE_TEXT + COMMA_SEP
                    + COLUMN_CUSTOM_INFO + TYPE_TEXT
                    + ")",
                getSqlCreateIndex(true, TABLE_NAME, COLUMN_FOIL_ID, COLUMN_LANGUAGE),
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_SWATCH_ID)
        };
    }

    /**
     * Distributor contacts; every column is NOT NULL, so an insert must supply all six values.
     */
    public static abstract class Distributor implements BaseColumns
    {
        public static final String TABLE_NAME = "distributor";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_COMPANY = "company";
        public static final String COLUMN_TELEPHONE = "telephone";
        public static final String COLUMN_SYNC_STATUS = "sync_status";
        public static final String COLUMN_IS_FAVOURITE = "is_favourite";

        /**
         * The table-level UNIQUE on name, email and telephone uses ON CONFLICT REPLACE. Inserting
         * ("A", "a@x", "1") a second time, even with a different company, deletes the first row
         * and stores the new one, which gets a fresh _id unless one is supplied. A conflict clause
         * written in the INSERT itself, such as INSERT OR IGNORE, overrides this table default in
         * SQLite.
         */
        public static final String[] SQL_CREATE = new String[] {
                    "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                        + COLUMN_NAME + TYPE_TEXT + NOT_NULL + COMMA_SEP
                        + COLUMN_EMAIL + TYPE_TEXT + NOT_NULL + COMMA_SEP
                        + COLUMN_COMPANY + TYPE_TEXT + NOT_NULL + COMMA_SEP
                        + COLUMN_TELEPHONE + TYPE_TEXT + NOT_NULL + COMMA_SEP
                        + COLUMN_SYNC_STATUS + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                        + COLUMN_IS_FAVOURITE + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + "UNIQUE (" + COLUMN_NAME + COMMA_SEP + COLUMN_EMAIL + COMMA_SEP
                        + COLUMN_TELEPHONE + ") ON CONFLICT REPLACE"
                    + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_NAME)
        };
    }

    /**
     * Light parameters stored per foil, optionally also tied to a selector through selector_id.
     */
    public static abstract class Light implements BaseColumns
    {
        public static final String TABLE_NAME = "light";
        public static final String COLUMN_FOIL_ID = "foil_id";
        public static final String COLUMN_SELECTOR_ID = "selector_id";
        /**
         * The stored type comes from the fragment used in SQL_CREATE, so this column is declared
         * INTEGER, not TEXT.
         */
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_DIFFUSE_RED = "diffuse_red";
        public static final String COLUMN_DIFFUSE_GREEN = "diffuse_green";
        public static final String COLUMN_DIFFUSE_BLUE = "diffuse_blue";
        public static final String COLUMN_SPECULAR_RED = "specular_red";
        public static final String COLUMN_SPECULAR_GREEN = "specular_green";
        public static final String COLUMN_SPECULAR_BLUE = "specular_blue";
        public static final String COLUMN_SPECULAR_EXPONENT = "specular_exponent";

        /**
         * The UNIQUE clause with ON CONFLICT REPLACE keeps one row per foil_id, name and
         * selector_id, replacing the older row on a repeat insert. Since selector_id and name are
         * nullable and SQLite treats NULLs as distinct, rows where either is NULL never conflict
         * and accumulate instead of replacing. The two plain indexes serve lookups by foil and by
         * selector.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_FOIL_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_SELECTOR_ID + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_NAME + TYPE_INTEGER + COMMA_SEP
                    + COLUMN_DIFFUSE_RED + TYPE_REAL + COMMA_SEP
                    + COLUMN_DIFFUSE_GREEN + TYPE_REAL + COMMA_SEP
                    + COLUMN_DIFFUSE_BLUE + TYPE_REAL + COMMA_SEP
                    + COLUMN_SPECULAR_RED + TYPE_REAL + COMMA_SEP
                    + COLUMN_SPECULAR_GREEN + TYPE_REAL + COMMA_SEP
                    + COLUMN_SPECULAR_BLUE + TYPE_REAL + COMMA_SEP
                    + COLUMN_SPECULAR_EXPONENT + TYPE_REAL + COMMA_SEP
                    + "UNIQUE (" + COLUMN_FOIL_ID + "," + COLUMN_NAME + "," + COLUMN_SELECTOR_ID + ") ON CONFLICT REPLACE"
                    + ")",
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_FOIL_ID),
                getSqlCreateIndex(false, TABLE_NAME, COLUMN_SELECTOR_ID)
        };
    }

    /**
     * Stores favourite marks, at most one row per selector.
     */
    public static abstract class FavouriteSelector implements BaseColumns
    {
        public static final String TABLE_NAME = "favourite_selector";
        public static final String COLUMN_SELECTOR_ID = "selector_id";
        public static final String COLUMN_STATUS = "status";

        /**
         * UNIQUE on selector_id with ON CONFLICT REPLACE means saving a status for a selector that
         * already has a row deletes that row and inserts the new one, so the stored status is
         * always the last one written.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                    + COLUMN_SELECTOR_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                    + COLUMN_STATUS + TYPE_TEXT + COMMA_SEP
                    + "UNIQUE (" + COLUMN_SELECTOR_ID + ") ON CONFLICT REPLACE"
                    + ")",
            getSqlCreateIndex(false, TABLE_NAME, COLUMN_SELECTOR_ID)
        };
    }

    /**
     * Tracks one download per referenced item, identified by ref_id together with ref_type.
     */
    public static abstract class DownloadProgress implements BaseColumns
    {
        public static final String TABLE_NAME = "download_progress";
        public static final String COLUMN_REF_ID = "ref_id";
        public static final String COLUMN_REF_TYPE = "ref_type";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_PROGRESS = "progress";

        /**
         * The unique index over the NOT NULL pair ref_id and ref_type allows only one progress row
         * per referenced item, and progress is REAL so it can hold fractional values. A duplicate
         * insert fails, because this index sets no replace behaviour.
         */
        public static final String[] SQL_CREATE = new String[] {
            "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                + COLUMN_REF_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                + COLUMN_REF_TYPE + TYPE_TEXT + NOT_NULL + COMMA_SEP
                + COLUMN_STATUS + TYPE_INTEGER + COMMA_SEP
                + COLUMN_PROGRESS + TYPE_REAL
                + ")",
            getSqlCreateIndex(true, TABLE_NAME, COLUMN_REF_ID, COLUMN_REF_TYPE)
        };
    }

    /**
     * Blob keys that belong to a download, each with an is_waiting value.
     */
    public static abstract class DownloadProgressBlob implements BaseColumns
    {
        public static final String TABLE_NAME = "download_progress_blob";
        public static final String COLUMN_DOWNLOAD_ID = "download_id";
        public static final String COLUMN_BLOB_KEY = "blob_key";
        public static final String COLUMN_IS_WAITING = "is_waiting";

        /**
         * download_id references download_progress._id with ON DELETE CASCADE, so deleting a
         * download_progress row also deletes its blob rows, but only while SQLite foreign-key
         * enforcement is enabled on the connection. SQLite does not require download_progress to
         * exist when this table is created; the reference is checked only on later writes.
         */
        public static final String[] SQL_CREATE = new String[] {
            "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                + COLUMN_DOWNLOAD_ID + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                + COLUMN_BLOB_KEY + TYPE_TEXT + NOT_NULL + COMMA_SEP
                + COLUMN_IS_WAITING + TYPE_INTEGER + NOT_NULL + COMMA_SEP
                + "FOREIGN KEY (" + COLUMN_DOWNLOAD_ID +") REFERENCES " + DownloadProgress.TABLE_NAME + "(" + _ID + ")" + " ON DELETE CASCADE"
                + ")",
            getSqlCreateIndex(false, TABLE_NAME, COLUMN_DOWNLOAD_ID)
        };
    }

    /**
     * Map places with contact details, coordinates and text fields for certifications, services
     * and photos.
     */
    public static abstract class PlaceMarker implements BaseColumns
    {
        public static final String TABLE_NAME = "place_marker";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_WEB = "web";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_ISPREMIUM = "isPremium";
        /**
         * Latitude and longitude are declared REAL so the coordinates keep their decimal places.
         */
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_CERTIFICATIONS = "certifications";
        public static final String COLUMN_SERVICES = "services";
        public static final String COLUMN_PHOTOS = "photos";

        /**
         * The unique index on name stops two places from sharing a name, and a duplicate insert
         * fails rather than replacing. Because name is nullable and SQLite treats NULLs as
         * distinct, any number of unnamed places may still be stored.
         */
        public static final String[] SQL_CREATE = new String[] {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + TYPE_INTEGER + KEY_PRIMARY + COMMA_SEP
                        + COLUMN_NAME + TYPE_TEXT + COMMA_SEP
                        + COLUMN_ADDRESS + TYPE_TEXT + COMMA_SEP
                        + COLUMN_WEB + TYPE_TEXT + COMMA_SEP
                        + COLUMN_PHONE + TYPE_TEXT + COMMA_SEP
                        + COLUMN_EMAIL + TYPE_TEXT + COMMA_SEP
                        + COLUMN_ISPREMIUM + TYPE_INTEGER + COMMA_SEP
                        + COLUMN_LATITUDE + TYPE_REAL + COMMA_SEP
                        + COLUMN_LONGITUDE + TYPE_REAL + COMMA_SEP
                        + COLUMN_CERTIFICATIONS + TYPE_TEXT + COMMA_SEP
                        + COLUMN_SERVICES + TYPE_TEXT + COMMA_SEP
                        + COLUMN_PHOTOS + TYPE_TEXT
                        + ")",
                getSqlCreateIndex(true, TABLE_NAME, COLUMN_NAME)
        };
    }
}
