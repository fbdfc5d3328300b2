/*
 * Keeps the favourite state for each selector id in favourite_selector, with the FavouriteStatus
 * stored as its enum name. The write methods upsert, update or delete rows. The two readers return
 * either bare ids or SelectorData objects that carry the status as an enum ordinal.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.FavouriteStatus;
import com.meldenex.common.model.SelectorData;

import java.util.ArrayList;
import java.util.List;

public class FavouriteSelectorDao extends DaoBase {

    FavouriteSelectorDao(Context context, Dao dao, SQLiteOpenHelper sqLiteOpenHelper, IAppSettings appSettings) {
        super(context, dao, sqLiteOpenHelper, appSettings);
    }

    /**
     * Marks each id as YES one insert at a time with no surrounding transaction, so a failure
     * partway through leaves the earlier ids saved.
     */
    public void setFavoriteSelectors(List<Long> favorite_selectors_ids) {
        for (Long id : favorite_selectors_ids) {
            setFavoriteSelector(id, FavouriteStatus.YES);
        }
    }

    public void setFavoriteSelector(long selector_id, FavouriteStatus status) {
        ContentValues values = new ContentValues();
        values.put("selector_id", selector_id);
        values.put("status", status.name());

        // CONFLICT_REPLACE replaces an existing row that clashes on a unique key instead of
        // failing the insert.
        db().insertWithOnConflict("favourite_selector", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Changes only existing rows; an unknown selector id updates nothing and adds no row.
     */
    public void updateFavoriteSelector(long selector_id, FavouriteStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());

        db().update("favourite_selector", values, "selector_id=?", new String[]{Long.toString(selector_id)});
    }

    public void removeFavoriteSelector(long selector_id) {
        db().delete("favourite_selector", "selector_id=?", new String[]{Long.toString(selector_id)});
    }

    public void removeAllFavoriteSelectors() {
        db().delete("favourite_selector", null, null);
    }

    /**
     * The list holds Long values boxed from getLong.
     */
    public List<?> getFavoriteSelectorsIdsOnly() {
        Cursor c = db().query("favourite_selector", new String[]{"selector_id"}, null, null, null, null, null);
        try {
            List<Object> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }

            return result;
        } finally {
            c.close();
        }
    }

    public List<SelectorData> getFavoriteSelectors() {
        Cursor c = db().query("favourite_selector", new String[]{"selector_id", "status"}, null, null, null, null, null);
        try {
            List<SelectorData> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                SelectorData favSelector = new SelectorData();
                favSelector.id = c.getLong(0);
                // The stored name is turned back into a FavouriteStatus and kept as its ordinal; a
                // name that is not one of its constants makes valueOf throw
                // IllegalArgumentException.
                favSelector.status = Enum.valueOf(FavouriteStatus.class, c.getString(1)).ordinal();

                result.add(favSelector);
            }

            return result;
        } finally {
            c.close();
        }
    }
}
