/*
 * Reads and writes cars in SQLite together with their car_blob and car_localization child rows.
 * Every car query fills the shared SQL_CAR_TEMPLATE with a WHERE fragment, binds the content
 * language as ?1 and any filter value as ?2, and maps each row through the private getCar(Cursor,
 * boolean). That mapper can run one extra car_blob query per car. saveCar upserts the car row and
 * keeps locally owned columns from the stored row. It then replaces all blob and localization rows
 * for that id, all inside one transaction. The methods that delete car rows remove the child rows
 * first.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.CarBlobType;
import com.meldenex.common.model.Car;
import com.meldenex.common.model.CarBlobData;
import com.meldenex.common.model.CarBrand;
import com.meldenex.common.model.IAPProductData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CarDao extends DaoBase {

	/**
	 * Localized how_to and about come from the row in the content language, and IFNULL falls back,
	 * column by column, to the row in the car's default_language. lower() on both sides makes the
	 * language match case-insensitive. Example: content language DE with default en and only an en
	 * row stored yields the en texts.
	 */
	private final static String SQL_CAR_TEMPLATE =
		"SELECT c.*, IFNULL(ls.how_to, ls_def.how_to) AS how_to, IFNULL(ls.about, ls_def.about) AS about FROM car AS c " +
		"LEFT JOIN car_localization AS ls ON (c._id = ls.car_id AND lower(ls.language) = lower(?1)) " +
		"LEFT JOIN car_localization AS ls_def ON (c._id = ls_def.car_id AND lower(ls_def.language) = lower(c.default_language)) " +
		"%s " +
		"ORDER BY brand_name, car_series";


	CarDao(Context context, Dao dao, SQLiteOpenHelper helper, IAppSettings settings) {
		super(context, dao, helper, settings);
	}

	public Car getCar(long carId, boolean loadBlobs) {

		String sql = String.format(Locale.US, SQL_CAR_TEMPLATE,
			"WHERE c._id=?2"
		);
		String[] params = new String[] { getAppSettings().getContentLanguage(), Long.toString(carId) };

		Cursor c = db().rawQuery(sql, params);
		try {
			if (c.moveToNext()) {
				return getCar(c, loadBlobs);
			}
		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Returns only cars whose price column equals 0, in brand and series order; with loadBlobs
	 * each car costs one more query.
	 */
	public List<Car> getAllCarsByPrice(boolean loadBlobs) {

		String sql = String.format(Locale.US, SQL_CAR_TEMPLATE,
			"WHERE c.price = 0"
		);
		String[] params = new String[] { getAppSettings().getContentLanguage() };

		Cursor c = db().rawQuery(sql, params);
		try {
			List<Car> res = new ArrayList<Car>(c.getCount());
			while (c.moveToNext()) {
				Car car = getCar(c, loadBlobs);
				res.add(car);
			}
			return res;
		} finally {
			c.close();
		}
	}

	public List<Car> getAllCars(boolean loadBlobs) {

		String sql = String.format(Locale.US, SQL_CAR_TEMPLATE,
			""
		);
		String[] params = new String[] { getAppSettings().getContentLanguage() };

		Cursor c = db().rawQuery(sql, params);
		try {
			List<Car> res = new ArrayList<Car>(c.getCount());
			while (c.moveToNext()) {
				Car car = getCar(c, loadBlobs);
				res.add(car);
			}
			return res;
		} finally {
			c.close();
		}
	}

	public List<CarBrand> getAllBrands() {
		// Gives one row per brand_name, where cars_count counts non-null car_series values.
		// brand_logo_blob_key comes from one of the grouped rows, so a brand whose cars hold
		// different logo keys reports just one of them.
		String sql =
			"SELECT brand_name, brand_logo_blob_key, COUNT(car_series) AS cars_count " +
				"FROM car " +
				"GROUP BY brand_name " +
				"ORDER BY brand_name";
		Cursor c = db().rawQuery(sql, null);
		try {
			List<CarBrand> res = new ArrayList<CarBrand>(c.getCount());
			while (c.moveToNext()) {
				CarBrand brand = new CarBrand(
					getString(c, "brand_name"),
					getString(c, "brand_logo_blob_key"),
					getInt(c, "cars_count")
				);
				res.add(brand);
			}
			return res;
		} finally {
			c.close();
		}
	}

	public List<Car> getCars(String brandName, boolean withBlobs) {
		Cursor c = db().rawQuery(String.format(Locale.US, SQL_CAR_TEMPLATE, "WHERE c.brand_name=?2"),
			new String[] { getAppSettings().getContentLanguage(), brandName });
		try {
			List<Car> res = new ArrayList<Car>(c.getCount());
			while (c.moveToNext()) {
				Car car = getCar(c, withBlobs);
				res.add(car);
			}
			return res;
		} finally {
			c.close();
		}
	}

	public List<CarBlobData> getCarBlobs(long carId) {
		Cursor c = db().query("car_blob", null,
			"car_id=?", new String[] { Long.toString(carId) },
			null, null, "type,sort");
		try {
			List<CarBlobData> res = new ArrayList<CarBlobData>(c.getCount());
			while (c.moveToNext()) {
				// getEnum throws IllegalArgumentException when the stored type text is not the
				// name of a CarBlobType constant.
				CarBlobData blobData = new CarBlobData(
						getLong(c, "car_id"),
						getString(c, "blob_key"),
						getEnum(c, CarBlobType.class, "type"));
				blobData.setSort(getInt(c, "sort"));
				blobData.setChecksum(getString(c, "check_sum"));
				res.add(blobData);
			}
			return res;
		} finally {
			c.close();
		}
	}

	public void saveCar(Car car) {
		// Checked before any database access, so an invalid car leaves the tables untouched.
		if (TextUtils.isEmpty(car.carSeries) || TextUtils.isEmpty(car.brandName)) {
			throw new IllegalArgumentException("Car series and brand name must be set");
		}

		// The stored row is read first because is_new, downloaded_car and version_in_db are owned
		// locally and must survive a server update.
		Car oldCar = getCar(car.id, false);
		ContentValues values = new ContentValues();
		values.put("_id", car.id);
		values.put("brand_name", car.brandName);
		values.put("car_series", car.carSeries);
		values.put("model_year", car.year);
		values.put("brand_logo_blob_key", car.brandLogoBlobKey);
		values.put("version_on_server", car.version_server);
		values.put("size", car.size);
		values.put("price", car.price);
		values.put("flags", car.flags);
		values.put("icon_blob_key", car.iconBlobKey);
		values.put("default_language", car.defaultLanguage);
		values.put("is_purchased", car.isPurchased);
		values.put("length", car.length);

		// Values not overwritten from server!
		if (oldCar == null) {
			// A first save marks the car as new and leaves downloaded_car and version_in_db to
			// their column defaults.
			values.put("is_new", true);
		} else {
			// CONFLICT_REPLACE deletes and reinserts the row, so only the columns put here
			// survive; is_deleting is never put and returns to its default on every save.
			values.put("is_new", oldCar.isNew);
			values.put("downloaded_car", oldCar.isDownloaded);
			values.put("version_in_db", oldCar.version_db);
		}
		values.put("price_txt", car.price_txt);

		db().beginTransaction();
		try {
			// -1 signals failure; throwing skips setTransactionSuccessful, so endTransaction rolls
			// back the whole save.
			long res = db().insertWithOnConflict("car", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if (res == -1) throw new SQLiteException("Problem saving car: " + car.carSeries);
			// car.blobData, car.howTo and car.about are iterated, so they must be non-null; an
			// insertOrThrow failure in either step rolls back the car row too.
			saveBlobs(car);
			saveLocalizations(car);
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	/**
	 * An exception from any saveCar skips setTransactionSuccessful here, so the whole list is
	 * rolled back together.
	 */
	public void saveCars(List<Car> cars) {
		db().beginTransaction();
		try {
			for (Car car : cars) saveCar(car);
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	/**
	 * Clears is_purchased on every car whose id is not a configured default car. Example: defaults
	 * {3, 7} give _id NOT IN (3,7), so cars 3 and 7 keep their flag.
	 */
	public void setAllCarsAsNotPurchased() {
		ContentValues values = new ContentValues();
		values.put("is_purchased", false);

		long[] defaultCarList = getAppSettings().getDefaultCars();
		List<Long> dc = new ArrayList<Long>(defaultCarList.length);
		for (long default_car : defaultCarList) {
			dc.add(default_car);
		}
		String defaultCarIds = TextUtils.join(",", dc);

		db().update("car", values, "_id NOT IN (" + defaultCarIds + ")", null);
	}

	/**
	 * Deletes every car except the one whose id equals carId, with their blob and localization
	 * rows. Children go first, and a failure rolls back all three deletes.
	 */
	public void removeAllCars(String carId) {
		db().beginTransaction();
		try {
			db().delete("car_localization", "car_id" + " <> ?", new String[]{carId});
			db().delete("car_blob", "car_id" + " <> ?", new String[]{carId});
			db().delete("car", "_id" + " <> ?", new String[]{carId});
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	/**
	 * An empty list returns before the IN clause is built. The Set drops duplicate ids, so ids 4,
	 * 9, 4 give IN (4,9) in some order.
	 */
	public void removeCarsAndTheirBlobs(List<Car> cars) {
		if (cars.isEmpty()) return;

		Set<Long> carIds = new HashSet<Long>(cars.size());
		for (Car car : cars) {
			carIds.add(car.id);
		}

		String inClause = " IN (" + TextUtils.join(",", carIds) + ")";

		db().beginTransaction();
		try {
			db().delete("car_localization", "car_id" + inClause, null);
			db().delete("car_blob", "car_id" + inClause, null);
			db().delete("car", "_id" + inClause, null);
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	public void removeCarBlobsForCarId(long carId) {
		db().delete("car_blob", "car_id=?",
			new String[] { Long.toString(carId) });
	}

	public void updateCarWithHasDownloadedCars(boolean isDownloadedCar, boolean isPurchased, long carId, long updatedCarVersion) {
		ContentValues values = new ContentValues();
		values.put("downloaded_car", isDownloadedCar);
		values.put("is_purchased", isPurchased);
		values.put("version_in_db", updatedCarVersion);
		db().update("car", values, "_id=?", new String[] { Long.toString(carId) });
	}

	/**
	 * Matches rows by iap_product_identifier rather than _id, so every car sharing that product id
	 * gets the new price_txt.
	 */
	public void updateCarPrice(String price, String productId) {
		ContentValues values = new ContentValues();
		values.put("price_txt", price);
		db().update("car", values, "iap_product_identifier=?", new String[] { productId });
	}

	public void resetCarForCarId(long carId, boolean isDeleting) {
		ContentValues values = new ContentValues();
		values.put("is_deleting", isDeleting);
		db().update("car", values, "_id=?", new String[] { Long.toString(carId) });
	}

	public void updateCarStateForCars(List<Car> cars) {
		if (cars.size()==0) {
			return;
		}

		Set<Long> carIds = new HashSet<Long>(cars.size());
		for (Car car : cars) {
			carIds.add(car.id);
		}

		String inClause = " IN (" + TextUtils.join(",", carIds) + ")";
		ContentValues values = new ContentValues();
		values.put("downloaded_car", false);
		values.put("is_purchased", false);
		db().update("car", values, "_id" + inClause, null);
	}

	public void removeCarBlobsForCars(List<Car> cars) {
		if (cars.size()==0) {
			return;
		}

		Set<Long> carIds = new HashSet<Long>(cars.size());
		for (Car car : cars) {
			carIds.add(car.id);
		}

		String inClause = " IN (" + TextUtils.join(",", carIds) + ")";
		db().delete("car_blob", "car_id" + inClause, null);

	}

	/**
	 * Requires the how_to and about aliases, so it only works on cursors from SQL_CAR_TEMPLATE;
	 * getColumnIndexOrThrow throws otherwise. flags and default_language are stored but not read
	 * back.
	 */
	private Car getCar(Cursor c, boolean loadBlobs) {
		Car car = new Car();
		car.id = getLong(c, "_id");
		car.brandName = getString(c, "brand_name");
		car.carSeries = getString(c, "car_series");
		car.year = getString(c, "model_year");
		car.brandLogoBlobKey = getString(c, "brand_logo_blob_key");
		car.iconBlobKey = getString(c, "icon_blob_key");
		car.howToLocalized = getString(c, "how_to");
		car.aboutLocalized = getString(c, "about");
		car.isDownloaded = getBoolean(c, "downloaded_car");
		car.isPurchased = getBoolean(c, "is_purchased");
		car.isDeleting = getBoolean(c, "is_deleting");
		car.isNew = getBoolean(c, "is_new");
		car.version_server = getInt(c, "version_on_server");
		car.version_db = getInt(c, "version_in_db");
		car.size = getLong(c, "size");
		car.length = getInt(c, "length");
		// The purchase data is not read from any column: it always takes the car id as server id
		// and product type 1.
		car.iapProductData = new IAPProductData();
		car.iapProductData.product_server_id = car.id;
		car.iapProductData.productType = 1;
		car.price_txt = getString(c, "price_txt");
		car.price = getInt(c, "price");

		if (loadBlobs) {
			car.blobData = getCarBlobs(car.id);
		}
		return car;
	}

	/**
	 * Replaces rather than merges, so a car with an empty blobData ends up with no blob rows. Each
	 * row takes its car_id from the blob itself, not from car.id.
	 */
	private void saveBlobs(Car car) {
		db().delete("car_blob", "car_id=?",
			new String[] { Long.toString(car.id) });

		for (CarBlobData blob : car.blobData) {
			ContentValues values = new ContentValues();
			values.put("car_id", blob.getCarId());
			values.put("type", blob.getType().name());
			values.put("blob_key", blob.getBlobKey());
			values.put("sort", blob.getSort());
			values.put("check_sum", blob.getChecksum());
			db().insertOrThrow("car_blob", null, values);
		}
	}

	/**
	 * Writes one row per language found in either howTo or about, lowercased so the lower() match
	 * in SQL_CAR_TEMPLATE finds it. A language with both texts empty is skipped. An empty text is
	 * left out, reads back as null, and the query then falls back to the default language for that
	 * column. Example: howTo {de: x} with an empty about stores one row, de, with how_to x and no
	 * about.
	 */
	private void saveLocalizations(Car car) {
		db().delete("car_localization",
			"car_id=?", new String[] { Long.toString(car.id) });

		Set<String> locs = new HashSet<String>();
		locs.addAll(car.howTo.keySet());
		locs.addAll(car.about.keySet());

		for (String lang : locs) {
			String howTo = car.howTo.get(lang);
			String about = car.about.get(lang);
			if (!(TextUtils.isEmpty(howTo) && TextUtils.isEmpty(about))) {
				ContentValues values = new ContentValues();
				values.put("car_id", car.id);
				values.put("language", lang.toLowerCase());
				if (!TextUtils.isEmpty(howTo)) values.put("how_to", howTo);
				if (!TextUtils.isEmpty(about)) values.put("about", about);
				db().insertOrThrow("car_localization", null, values);
			}
		}
	}
}
