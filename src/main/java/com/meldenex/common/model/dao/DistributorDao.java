/*
 * Stores distributor contacts in the distributor table, mapping each row through getDistributor.
 * Calling getDistributorsForDistributorId with a null id reads all rows, which
 * setFirstDistributorInDbAsFavourite relies on. saveDistributors upserts by id in one transaction,
 * clearing the favourite flag on every row before it writes a favourite. sync_status marks rows as
 * synced, and a save with syncStatus true first drops the rows already marked.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.model.DistributorData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DistributorDao extends DaoBase {
    DistributorDao(Context context, Dao dao, SQLiteOpenHelper helper, IAppSettings iAppSettings) {
        super(context, dao, helper, iAppSettings);
    }

    /**
     * Returns null when both arguments are empty or either is null. Otherwise both email and
     * company must match exactly, and only the first match is returned.
     */
    public DistributorData getDistributorForEmail(String email, String company) {

        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(company) || email == null || company == null) {
            return null;
        }
        Cursor c = db().query("distributor", null,
                "email" + "=? AND " + "company" + "=?",
                new String[] { email, company }, null, null, null);
        try {
            if (c.moveToNext()) {
                return getDistributor(c);
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * A null id drops the WHERE clause and returns every row in table order; otherwise only rows
     * with that _id are returned.
     */
    public List<DistributorData> getDistributorsForDistributorId(Long distributorId) {

        Cursor c = db().query("distributor", null,
                distributorId == null ? null :
                        "_id" + "=?",
                distributorId == null ? null :
                        new String[] { distributorId.toString() }, null, null, null);
        try {
            List<DistributorData> res = new ArrayList<DistributorData>(c.getCount());
            while (c.moveToNext()) {
                DistributorData distributor = getDistributor(c);
                res.add(distributor);
            }
            return res;
        } finally {
            c.close();
        }
    }

    public void removeDistributor(long distributorId) {
        db().delete("distributor", "_id" + "=?", new String[] { Long.toString(distributorId) });
    }

    public void removeDistributors() {
        db().delete("distributor", null, null);
    }

    /**
     * Takes the first row of an unordered query and saves it back with syncStatus false, so
     * nothing is deleted. The existing row takes the update branch, and every other row loses its
     * favourite flag.
     */
    public void setFirstDistributorInDbAsFavourite() {
        List<DistributorData> distributors = getDistributorsForDistributorId(null);
        if (!distributors.isEmpty()) {
            DistributorData newFavDistributor = distributors.get(0);
            newFavDistributor.isFavourite = true;
            saveDistributors(Collections.singletonList(newFavDistributor), false);
        }

    }

    public void saveDistributors(List<DistributorData> distributors, boolean syncStatus) {

        db().beginTransaction();
        try {
            // With syncStatus true the previously synced rows are deleted first. New rows are then
            // inserted with sync_status from this argument, while updated rows keep the object's
            // own syncStatus.
            if (syncStatus) db().delete("distributor", "sync_status" + "=1", null);
            for (DistributorData distributor : distributors) {

                // a new favourite clears the favourite flag of all other distributors
                if (distributor.isFavourite) {
                    // Runs before the favourite itself is written, so its own row gets the flag
                    // back; reversing the order would clear it.
                    ContentValues values = new ContentValues();
                    values.put("is_favourite", false);
                    db().update("distributor", values, null, null);
                }

                // insert the distributor if it is not stored yet, otherwise update it
                List<DistributorData> oldDistributors = getDistributorsForDistributorId(distributor.id);
                // An empty lookup means no row has this id yet, so the distributor is inserted
                // instead of updated.
                if (oldDistributors.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("company", distributor.company);
                    values.put("name", distributor.name);
                    values.put("email", distributor.email);
                    values.put("telephone", distributor.telephone);
                    values.put("sync_status", syncStatus);
                    values.put("is_favourite", distributor.isFavourite);
                    // The generated row id is written back, so the caller's object refers to the
                    // stored row afterwards.
                    distributor.id = db().insertOrThrow("distributor", null, values);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("company", distributor.company);
                    values.put("name", distributor.name);
                    values.put("email", distributor.email);
                    values.put("telephone", distributor.telephone);
                    values.put("sync_status", distributor.syncStatus);
                    values.put("is_favourite", distributor.isFavourite);
                    db().update("distributor", values, "_id" + "=?", new String[] { Long.toString(distributor.id) });
                }
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * Returns true when the table holds at least one row, and false when it has none.
     */
    public boolean isDistributorTableEmpty() {
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM distributor", null);
        try {
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                return (count != 0);
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Marks every stored distributor as synced, so the next saveDistributors with syncStatus true
     * deletes them all.
     */
    public void setSyncStatusToAllDistributors() {

        ContentValues values = new ContentValues();
        values.put("sync_status", true);
        db().update("distributor", values, null, null);
    }

    /**
     * id, syncStatus and isFavourite are set after construction from their columns; the boolean
     * columns read true when non-zero.
     */
    private DistributorData getDistributor(Cursor c) {
        DistributorData distributor = new DistributorData(
                getString(c, "name"),
                getString(c, "company"),
                getString(c, "email"),
                getString(c, "telephone"));

        distributor.id = getLong(c, "_id");
        distributor.syncStatus = getBoolean(c, "sync_status");
        distributor.isFavourite = getBoolean(c, "is_favourite");
        return distributor;
    }
}
