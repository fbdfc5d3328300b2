/*
 * Builds one instance of every table DAO up front and hands them out through getters, so callers
 * share a single CarDao, FoilDao and so on. All of them receive the same context, open helper and
 * settings. Each also gets a reference to this Dao, which DaoBase exposes through dao() for
 * reaching sibling DAOs.
 */
package com.meldenex.common.model.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.utils.ColorManager;

public class Dao {

	/**
	 * Final and set once in the constructor, so each getter always returns the same instance.
	 */
	private final CarDao carDao;
	private final SelectorDao selectorDao;
	private final FoilDao foilDao;
	private final FavouriteSelectorDao favouriteSelectorDao;
	private final DistributorDao distributorDao;
	private final DownloadDao downloadDao;
	private final MarkerPlaceDao markerPlaceDao;
	private final NewsDao newsDao;

	/** @param context Please use Application context **/
	@Deprecated
	public Dao(Context context, ColorManager colorManager, SQLiteOpenHelper helper, IAppSettings iAppSettings) {
		// this is passed before the constructor finishes, so a DAO constructor calling these
		// getters would see null for later fields. Only FoilDao also gets the ColorManager.
		carDao = new CarDao(context, this, helper, iAppSettings);
		selectorDao = new SelectorDao(context, this, helper, iAppSettings);
		foilDao = new FoilDao(context, this, helper, iAppSettings, colorManager);
		favouriteSelectorDao = new FavouriteSelectorDao(context, this, helper, iAppSettings);
		distributorDao = new DistributorDao(context, this, helper, iAppSettings);
		downloadDao = new DownloadDao(context, this, helper, iAppSettings);
		markerPlaceDao = new MarkerPlaceDao(context, this, helper, iAppSettings);
		newsDao = new NewsDao(context, this, helper, iAppSettings);
	}

	public CarDao getCarDao() {
		return carDao;
	}

	public SelectorDao getSelectorDao() {
		return selectorDao;
	}

	public FoilDao getFoilDao() {
		return foilDao;
	}

	public FavouriteSelectorDao getFavouriteSelectorDao() { return favouriteSelectorDao; }

	public DistributorDao getDistributorDao() { return distributorDao; };

	public DownloadDao getDownloadDao() { return downloadDao; }

	public MarkerPlaceDao getMarkerPlaceDao() { return markerPlaceDao; }

	public NewsDao getNewsDao() { return newsDao; }
}
