/*
 * Base for the table DAOs. It holds the shared context, open helper, settings and parent Dao, and
 * gives subclasses typed column readers by name. It also provides a LIKE-clause builder for
 * columns that store comma-separated values.
 */
package com.meldenex.common.model.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldenex.common.IAppSettings;

import java.util.Locale;

public abstract class DaoBase {

	private final Context context;
	private final SQLiteOpenHelper helper;
	private final Dao dao;
	private final IAppSettings iAppSettings;

	protected DaoBase(Context context, Dao dao, SQLiteOpenHelper helper, IAppSettings iAppSettings) {
		this.helper = helper;
		this.dao = dao;
		this.context = context;
		this.iAppSettings = iAppSettings;
	}

	public Context getContext() {
		return context;
	}

	protected Dao dao() {
		return dao;
	}

	protected IAppSettings getAppSettings() {
		return iAppSettings;
	}

	/**
	 * Fetched from the helper on each call; SQLiteOpenHelper keeps the opened database, so calls
	 * inside one transaction reach the same instance.
	 */
	protected SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/**
	 * Every reader resolves the column by name with getColumnIndexOrThrow, which throws
	 * IllegalArgumentException when the cursor lacks that column.
	 */
	protected boolean isNull(Cursor c, String name) {
		return c.isNull(c.getColumnIndexOrThrow(name));
	}

	/**
	 * Any non-zero integer reads as true.
	 */
	protected boolean getBoolean(Cursor c, String name) {
		return c.getInt(c.getColumnIndexOrThrow(name)) != 0;
	}

	protected String getString(Cursor c, String name) {
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	protected short getShort(Cursor c, String name) {
		return c.getShort(c.getColumnIndexOrThrow(name));
	}

	protected int getInt(Cursor c, String name) {
		return c.getInt(c.getColumnIndexOrThrow(name));
	}

	protected long getLong(Cursor c, String name) {
		return c.getLong(c.getColumnIndexOrThrow(name));
	}

	protected float getFloat(Cursor c, String name) {
		return c.getFloat(c.getColumnIndexOrThrow(name));
	}

	protected double getDouble(Cursor c, String name) {
		return c.getDouble(c.getColumnIndexOrThrow(name));
	}

	protected byte[] getBlob(Cursor c, String name) {
		return c.getBlob(c.getColumnIndexOrThrow(name));
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException when the stored text names no constant of type.
	 */
	protected <T extends Enum<T>> T getEnum(Cursor c, Class<T> type, String name) {
		return Enum.valueOf(type, getString(c, name));
	}

	/**
	 * Appends nothing for a null, empty or all-space search; otherwise each space-separated word
	 * must follow a comma in the column. Example: "Red  Car" with prefix "AND " gives AND (col
	 * LIKE '%,red%' AND col LIKE '%,car%'), and the empty piece between the two spaces is skipped.
	 */
	protected static void appendSearchWhere(StringBuilder sb, String colName, String search, String prefix) {
		if (!TextUtils.isEmpty(search)) {
			search = search.toLowerCase(Locale.US).trim();
			if (search.length() > 0) {
				String[] parts = search.split(" ");

				// WHERE Stored like '%,query1%' AND Stored like '%,query2%'
				sb.append(prefix == null ? "" : prefix).append("(")
					.append(colName).append(" LIKE ");
				// appendEscapedSQLString quotes the pattern and doubles embedded quotes; parts[0]
				// is never empty because the string was trimmed.
				DatabaseUtils.appendEscapedSQLString(sb, "%," + parts[0] + "%");
				for (int i = 1; i < parts.length; i++) {
					String part = parts[i];
					if (!TextUtils.isEmpty(part)) {
						sb.append(" AND ").append(colName).append(" LIKE ");
						DatabaseUtils.appendEscapedSQLString(sb, "%," + part + "%");
					}
				}
				sb.append(") ");
			}
		}
	}

}
