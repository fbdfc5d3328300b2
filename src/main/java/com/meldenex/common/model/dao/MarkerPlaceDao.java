/*
 * Reads and writes place markers in the place_marker table, mapping each row to a MarkerItem
 * column by column. Single lookups fill the WHERE slot of SQL_MARKER_TEMPLATE. Every read goes
 * through the private cursor mapper, which uses the same column names that saveMarker writes.
 * saveMarkers wraps repeated saveMarker calls in an outer transaction.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.MarkerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MarkerPlaceDao extends DaoBase {
    /**
     * The %s slot takes an optional clause, such as the WHERE clause used by getMarker(long).
     */
    private static final String SQL_MARKER_TEMPLATE = "SELECT * FROM place_marker %s ;";
    private static final String SQL_MARKER_TEMPLATE_ALL = "SELECT * FROM place_marker;";
    public MarkerPlaceDao(Context context, Dao dao, SQLiteOpenHelper sqLiteOpenHelper,
                          IAppSettings appSettings) {
        super(context, dao, sqLiteOpenHelper, appSettings);
    }

    public List<MarkerItem> getAllMarkers() {
        List<MarkerItem> marker_places = new ArrayList<MarkerItem>();

        Cursor c = db().rawQuery(SQL_MARKER_TEMPLATE_ALL, null);
        try {
            while (c.moveToNext()) {
                marker_places.add(getMarker(c));
            }
        } finally {
            c.close();
        }

        return marker_places;
    }

    public MarkerItem getMarker(long serverId) {
        String sql = String.format(Locale.US, SQL_MARKER_TEMPLATE,
                "WHERE _id=?1");
        Cursor c = db().rawQuery(sql, new String[]{Long.toString(serverId)});
        try {
            // Returns null when no row matches; otherwise only the first row is mapped.
            if (!c.moveToNext()) {
                return null;
            }

            return getMarker(c);
        } finally {
            c.close();
        }
    }

    /**
     * Reads the row the cursor currently points at without moving it. The certifications, services
     * and photos columns hold strings that the item's setters turn into its own fields.
     */
    private MarkerItem getMarker(Cursor cursor){

        MarkerItem marker = new MarkerItem();

        marker.id = getLong(cursor, "_id");
        marker.name = getString(cursor, "name");
        marker.address = getString(cursor, "address");
        marker.web = getString(cursor, "web");
        marker.phone = getString(cursor, "phone");
        marker.email = getString(cursor, "email");
        marker.isPremium = getBoolean(cursor, "isPremium");
        marker.lat = getDouble(cursor, "latitude");
        marker.lng = getDouble(cursor, "longitude");
        marker.setCertifications(getString(cursor, "certifications"));
        marker.setServices(getString(cursor, "services"));
        marker.setPhotos(getString(cursor, "photos"));
        return marker;
    }

    public void saveMarker(MarkerItem item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.id);
        values.put("name", item.name);
        values.put("address", item.address);
        values.put("web", item.web);
        values.put("phone", item.phone);
        values.put("isPremium", item.isPremium);
        values.put("email", item.email);
        values.put("latitude", item.lat);
        values.put("longitude", item.lng);
        values.put("certifications", item.getCertificationsString());
        values.put("services", item.getServicesString());
        values.put("photos", item.getPhotoString());

        db().beginTransaction();
        try {
            // insertWithOnConflict reports failure as -1 instead of throwing, so it is turned into
            // an exception that skips setTransactionSuccessful and rolls the insert back. With
            // REPLACE, a marker whose _id already exists replaces that row.
            if (db().insertWithOnConflict("place_marker", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLiteException("Problem saving marker: " + item.name);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * Each saveMarker opens a nested transaction inside this one. An exception on any item stops
     * the loop before the outer commit, so none of the list is kept.
     */
    public void saveMarkers(List<MarkerItem> items) {
        db().beginTransaction();
        try {
            for (MarkerItem item : items) {
                saveMarker(item);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

}
