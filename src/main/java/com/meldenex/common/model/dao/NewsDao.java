/*
 * Stores news items in the news table and maps rows back to NewsItem objects. Picture keys and the
 * selector ids an item is released in are kept as JSON array text: the parse...ToString helpers
 * build it on save and the parseStringTo... helpers read it back. Reads take every row, filter by
 * release flag and publish date, or look up one serverId. Saves replace conflicting rows inside
 * transactions.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.NewsType;
import com.meldenex.common.model.NewsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsDao extends DaoBase {

    /**
     * getAllNews(int) and getNewsItem(long) fill %s with a WHERE clause.
     */
    private static final String SQL_NEWS_TEMPLATE = "SELECT * FROM news %s ;";
    private static final String SQL_NEWS_TEMPLATE_ALL = "SELECT * FROM news;";

    public NewsDao(Context context, Dao dao, SQLiteOpenHelper sqLiteOpenHelper, IAppSettings appSettings) {
        super(context, dao, sqLiteOpenHelper, appSettings);
    }

    public List<NewsItem> getAllNews() {
        List<NewsItem> news = new ArrayList<>();

        Cursor c = db().rawQuery(SQL_NEWS_TEMPLATE_ALL, null);
        try {
            while (c.moveToNext()) {
                news.add(getNewsItem(c));
            }
        } finally {
            c.close();
        }

        return news;
    }

    /**
     * Loads every row and filters in Java, keeping an item when selectorId appears in its
     * releaseInSelectors array.
     */
    public List<NewsItem> getAllNewsForSelector(long selectorId) {
        List<NewsItem> news = new ArrayList<>();

        Cursor c = db().rawQuery(SQL_NEWS_TEMPLATE_ALL, null);
        try {
            while (c.moveToNext()) {
                NewsItem item = getNewsItem(c);
                for(long curr : item.releaseInSelectors) {
                    if(curr == selectorId) {
                        news.add(item);
                    }
                }
            }
        } finally {
            c.close();
        }

        return news;
    }

    /**
     * Selects rows by release flag. The release_as_news query runs first and is kept unless
     * newsType equals the code of EVENTS, TUTORIALS or SHOWCASE; in that case its cursor is closed
     * and replaced. Any other code therefore returns news items.
     */
    public List<NewsItem> getAllNews(int newsType) {
        List<NewsItem> news = new ArrayList<>();

        String sql = String.format(Locale.US, SQL_NEWS_TEMPLATE,
                String.format("WHERE release_as_news = ?1 AND date(%s) < date('now')", "publish_date"));
        Cursor c = db().rawQuery(sql, new String[]{"1"});

        // The first cursor is closed before it is replaced because the finally block below closes
        // only the final cursor.
        if (newsType == NewsType.EVENTS.getCode()) {
            c.close();
            sql = String.format(Locale.US, SQL_NEWS_TEMPLATE,
                    String.format("WHERE release_as_events = ?1 AND date(%s) < date('now')", "publish_date"));
            c = db().rawQuery(sql, new String[]{"1"});
        } else if (newsType == NewsType.TUTORIALS.getCode()) {
            c.close();
            sql = String.format(Locale.US, SQL_NEWS_TEMPLATE,
                    String.format("WHERE release_as_tutorials = ?1 AND date(%s) < date('now')", "publish_date"));
            c = db().rawQuery(sql, new String[]{"1"});
        } else if (newsType == NewsType.SHOWCASE.getCode()) {
            c.close();
            sql = String.format(Locale.US, SQL_NEWS_TEMPLATE,
                    String.format("WHERE release_as_showcase = ?1 AND date(%s) < date('now')", "publish_date"));
            c = db().rawQuery(sql, new String[]{"1"});
        }

        try {
            while (c.moveToNext()) {
                news.add(getNewsItem(c));
            }
        } finally {
            c.close();
        }

        return news;
    }

    public NewsItem getNewsItem(long serverId) {
        String sql = String.format(Locale.US, SQL_NEWS_TEMPLATE,
                "WHERE serverId=?1");
        Cursor c = db().rawQuery(sql, new String[]{Long.toString(serverId)});
        try {
            // Returns null when no row has that serverId.
            if (!c.moveToNext()) {
                return null;
            }

            return getNewsItem(c);
        } finally {
            c.close();
        }
    }

    /**
     * Maps the current cursor row without moving it; each flag column is read through getBoolean.
     */
    private NewsItem getNewsItem(Cursor cursor) {
        NewsItem news = new NewsItem();

        news.serverId = getLong(cursor, "serverId");
        news.adId = getString(cursor, "adId");
        news.thumbnailBlobKey = getString(cursor, "thumbnail");
        news.pictureBlobKey = getString(cursor, "picture");
        news.videoLinkUrl = getString(cursor, "video");
        news.hyperLinkUrl = getString(cursor, "hyperlink");
        news.subject = getString(cursor, "subject");
        news.message = getString(cursor, "message");
        news.publisher = getString(cursor, "publisher");
        news.publishDate = getString(cursor, "publish_date");
        news.isReleaseAsEvents = getBoolean(cursor, "release_as_events");
        news.isReleaseAsNews = getBoolean(cursor, "release_as_news");
        news.isReleaseAsTutorials = getBoolean(cursor, "release_as_tutorials");
        news.isReleaseAsShowcase = getBoolean(cursor, "release_as_showcase");
        news.isReleaseInSideMenu = getBoolean(cursor, "release_in_side_menu");
        news.isReleaseInFullScreen = getBoolean(cursor, "isReleaseInFullScreen");

        // Both JSON columns share one try block. If pictures is not a valid JSON array,
        // releaseInSelectors is not parsed either and keeps its value from NewsItem's
        // construction; the exception is only printed and the item is still returned. A null
        // column leaves its field unset.
        try {
            String pictureStrings = getString(cursor, "pictures");
            if (pictureStrings != null) {
                news.pictureBlobKeys = parseStringToStringArray(pictureStrings);
            }
            String releaseStrings = getString(cursor, "releaseInSelectors");
            if (releaseStrings != null) {
                news.releaseInSelectors = parseStringToLongArray(releaseStrings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        news.eventDateFrom = getString(cursor, "eventDateFrom");
        news.eventDateTo = getString(cursor, "eventDateTo");

        return news;
    }

    /**
     * Turns JSON array text into longs, e.g. "[3,7]" becomes {3, 7}. An element that cannot be
     * read as a long throws JSONException.
     */
    private long[] parseStringToLongArray(String value) throws JSONException {

        JSONArray jsonArray = new JSONArray(value);
        long[] values = new long[jsonArray.length()];
        for (int i=0; i < jsonArray.length(); ++i) {
            values[i] = jsonArray.getLong(i);
        }
        return values;
    }

    /**
     * Inverse of parseStringToLongArray: {3, 7} becomes "[3,7]".
     */
    private String parseLongArrayToString(long[] value) {
        JSONArray jsonArray = new JSONArray();
        for (long currentValue : value) {
            jsonArray.put(currentValue);
        }
        return jsonArray.toString();
    }


    private String[] parseStringToStringArray(String value) throws JSONException {

        JSONArray jsonArray = new JSONArray(value);
        String[] values = new String[jsonArray.length()];
        for (int i=0; i < jsonArray.length(); ++i) {
            values[i] = jsonArray.getString(i);
        }
        return values;
    }

    /**
     * A null array is written as "[]", so saving never leaves the pictures column null.
     */
    private String parseStringArrayToString(String value[]) {
        JSONArray jsonArray = new JSONArray();
        if (value != null) {
            for (String currentValue : value) {
                jsonArray.put(currentValue);
            }
        }
        return jsonArray.toString();
    }

    public void saveNewsItem(NewsItem news) {
        ContentValues values = new ContentValues();
        values.put("serverId", news.serverId);
        values.put("adId", news.adId);
        values.put("thumbnail", news.thumbnailBlobKey);
        values.put("picture", news.pictureBlobKey);
        values.put("pictures", parseStringArrayToString(news.pictureBlobKeys));
        values.put("video", news.videoLinkUrl);
        values.put("hyperlink", news.hyperLinkUrl);
        values.put("subject", news.subject);
        values.put("message", news.message);
        values.put("publisher", news.publisher);
        values.put("publish_date", news.publishDate);
        values.put("eventDateFrom", news.eventDateFrom);
        values.put("eventDateTo", news.eventDateTo);
        values.put("release_as_events", news.isReleaseAsEvents);
        values.put("release_as_news", news.isReleaseAsNews);
        values.put("release_as_tutorials", news.isReleaseAsTutorials);
        values.put("release_as_showcase", news.isReleaseAsShowcase);
        values.put("release_in_side_menu", news.isReleaseInSideMenu);
        values.put("isReleaseInFullScreen", news.isReleaseInFullScreen);
        values.put("releaseInSelectors", parseLongArrayToString(news.releaseInSelectors));

        db().beginTransaction();
        try {
            // REPLACE removes any row that clashes on a unique key before inserting. A -1 result
            // is turned into an exception so the transaction rolls back instead of committing.
            if (db().insertWithOnConflict("news", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new SQLiteException("Problem saving news: " + news.serverId);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * Deletes every news row, with no transaction around it.
     */
    public void removeAll() {
        db().delete("news", null, null);
    }

    /**
     * Runs all the saves in one outer transaction, so an exception from any item leaves none of
     * the list saved.
     */
    public void saveNews(List<NewsItem> list) {
        db().beginTransaction();
        try {
            for (NewsItem item : list)
                saveNewsItem(item);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }
}
