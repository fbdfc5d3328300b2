/*
 * Stores download progress records in download_progress, each keyed by a reference id and type,
 * with their blob keys in download_progress_blob linked by download_id. saveFilesDownloadProgress
 * replaces a record in one transaction: it deletes rows for the same reference, inserts the parent
 * row, then adds one blob row per key. getFilesDownloadProgress rebuilds the records from a joined
 * query.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.FileDownloadType;
import com.meldenex.common.model.FileDownloadData;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao extends DaoBase {

    DownloadDao(Context context, Dao dao, SQLiteOpenHelper sqLiteOpenHelper, IAppSettings appSettings) {
        super(context, dao, sqLiteOpenHelper, appSettings);
    }

    /**
     * Returns one FileDownloadData per download, for a single reference or, when refId is null,
     * for every download. When refId is given, refType must be non-null because its name is bound
     * as a query parameter.
     */
    public List<FileDownloadData> getFilesDownloadProgress( final Long refId, final FileDownloadType refType) {

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT p._id, p.ref_id, p.ref_type, p.status, p.progress, ");
        sb.append("b.blob_key, b.is_waiting ");
        sb.append("FROM download_progress AS p ");
        // The LEFT JOIN keeps downloads that have no blobs: such a download gives one row whose
        // blob_key is null, while a download with three blobs gives three rows.
        sb.append("LEFT JOIN download_progress_blob AS b ON (b.download_id=p._id) ");

        // SQL query params
        List<String> params = null;

        if (refId != null) {
            params = new ArrayList<>(2);
            params.add(refId.toString());
            params.add(refType.name());

            sb.append("WHERE p.ref_id = ? AND p.ref_type = ? ");
        }


        // Ordering by the parent id keeps the rows of one download next to each other, which the
        // grouping loop below relies on.
        sb.append("ORDER BY p._id");

        Cursor c = db().rawQuery(sb.toString(), params == null ? null : params.toArray(new String[params.size()]));
        try {
            List<FileDownloadData> result = new ArrayList<>();
            FileDownloadData data = null;
            while (c.moveToNext()) {
                long ref_id = getLong(c, "ref_id");
                FileDownloadType ref_type = getEnum(c, FileDownloadType.class, "ref_type");

                // A new object starts only when the reference differs from the previous row's,
                // e.g. rows (ref 9, key a) and (ref 9, key b) fill one object with both keys.
                if (data == null || data.refType != ref_type || data.refId != ref_id) {
                    data = new FileDownloadData(ref_id, ref_type);

                    data.id = getLong(c, "_id");
                    data.status = getInt(c, "status");
                    data.downloadProgress = getFloat(c, "progress");

                    result.add(data);
                }

                String blobKey = getString(c, "blob_key");
                // A null key means the download had no blob rows, so neither list gets an entry.
                if (blobKey != null) {
                    boolean waiting = getBoolean(c, "is_waiting");

                    if (waiting) {
                        data.waitingForDownloadFiles.add(blobKey);
                    } else {
                        data.downloadedFiles.add(blobKey);
                    }
                }
            }

            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Sets the status on every row matching the reference id and type; other columns and blob rows
     * are left unchanged.
     */
    public void updateFilesDownloadStatus(int status, long id, FileDownloadType type)
    {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db().update("download_progress", values, "ref_id=? AND ref_type=?", new String[]{Long.toString(id), type.name()});

    }

    /**
     * A null refId removes every download row rather than none.
     */
    public void deleteFilesFromDownloadQueueForFileId(Long refId, FileDownloadType refType) {
        if (refId != null) {
            db().delete("download_progress", "ref_id=? AND ref_type=?", new String[]{Long.toString(refId), refType.name()});
        } else {
            // delete all download entries from database
            db().delete("download_progress", null, null);
        }
    }

    public void saveFilesDownloadProgress(FileDownloadData download) {
        db().beginTransaction();
        try {
            // Deleting first means saving the same reference twice leaves one parent row, not two;
            // a null refId here clears every download before the insert.
            deleteFilesFromDownloadQueueForFileId(download.refId, download.refType);

            ContentValues values = new ContentValues();
            values.put("ref_id", download.refId);
            values.put("ref_type", download.refType.name());
            values.put("status", download.status);
            values.put("progress", download.downloadProgress);

            // The new row id is written back into the object and used as download_id for its blob
            // rows.
            download.id = db().insertOrThrow("download_progress", null, values);

            for (String blobKey : download.waitingForDownloadFiles) {
                saveBlobKey(download.id, true, blobKey);
            }

            for (String blobKey : download.downloadedFiles) {
                saveBlobKey(download.id, false, blobKey);
            }

            db().setTransactionSuccessful();
        } finally {
            // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back the earlier delete as well.
            db().endTransaction();
        }
    }

    private void saveBlobKey(long download_id, boolean waiting, String blobKey) {
        ContentValues values = new ContentValues();
        values.put("download_id", download_id);
        values.put("is_waiting", waiting);
        values.put("blob_key", blobKey);

        db().insertOrThrow("download_progress_blob", null, values);
    }
}
