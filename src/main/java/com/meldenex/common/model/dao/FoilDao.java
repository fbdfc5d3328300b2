/*
 * Reads and writes foil colour cards and their lighting data in the local SQLite database. Every
 * read builds its SQL from SQL_FOIL_TEMPLATE, which joins each foil to its selector and to the
 * localization rows for the current content language, bound as ?1. The calling method supplies the
 * WHERE, GROUP BY and ORDER BY tail through %s. Each result row is turned into a ColourCard by the
 * private getFoil(settings, cursor), which also runs a separate query for that foil's lights and
 * creates its thumbnail. saveFoils replaces all foils of one selector inside a transaction and
 * then marks that selector as purchased. Static token arrays map a category and position to the
 * search_wheel tokens that the category searches match.
 */
package com.meldenex.common.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.model.ColourCard;
import com.meldenex.common.model.LightData;
import com.meldenex.common.model.PCColorCardLocalizedItems;
import com.meldenex.common.model.SelectorData;
import com.meldenex.common.utils.ColorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class FoilDao extends DaoBase {

	private static final Logger LOG = Logger.getLogger(FoilDao.class.getName());
	/**
	 * Category numbers accepted by getSearchCategoryValue; each one selects one of the token
	 * arrays below.
	 */
	public static final int FIRST_CATEGORY = 1;
	public static final int SECOND_CATEGORY = 2;
	public static final int THIRD_CATEGORY = 3;
	public static final int FOURTH_CATEGORY = 4;
	public static final int FIFTH_CATEGORY = 5;
	public static final int SIXTH_CATEGORY = 6;
	/**
	 * Number of DUR tokens built for category 6; the array gets one extra slot for the empty entry
	 * at position 0.
	 */
	public static final int DURATION_CATEGORY_COUNT = 50;

	// Category 1 values
	private static final String[] firstCategoryValue = { "", "POU1", "POU2", "POU3", "POU4", "POU5",
			"POU6", "POU7", "POU8", "POU9", "POU10" };

	// Category 2 Finish values
	private static final String[] secondCategoryValue = { "", "FINM", "FING" };

	// Category 3 Finish values
	private static final String[] thirdCategoryValue = { "", "FIN1", "FIN2", "FIN3", "FIN4", "FIN5",
			"FIN6", "FIN12", "FIN7", "FIN8", "FIN9", "FIN10", "FIN11" };

	// Category 4 Adhesive values
	private static final String[] fourthCategoryValue = { "", "ADHE1", "ADHE2", "ADHE3", "ADHE4",
			"ADHE5", "ADHE6", "ADHE7" };

	// Category 5 Transparency values
	private static final String[] fifthCategoryValue = { "", "TRA1", "TRA2", "TRA3", "TRA4" };

	// Sixth Duration values
	private static String[] sixthCategoryValue = null;

	/**
	 * Used only in saveFoils to turn each foil's Lab values into the RGB values stored next to
	 * them.
	 */
	private ColorManager colorManager;

	/**
	 * Builds the category 6 array on the first call and caches it in the static field. Position 0
	 * holds "" and positions 1 to 50 hold "DUR1" to "DUR50", so position 3 gives "DUR3".
	 */
	private static final String[] getSixthCategoryValues() {

		if (sixthCategoryValue == null) {
			int iCount = DURATION_CATEGORY_COUNT + 1;
			sixthCategoryValue = new String[iCount];
			sixthCategoryValue[0] = "";

			for (int i = 1; i < iCount; i++) {
				sixthCategoryValue[i] = "DUR" + i;
			}
		}
		return sixthCategoryValue;
	}

	FoilDao(Context context, Dao dao, SQLiteOpenHelper helper, IAppSettings appSettings,
			ColorManager colorManager) {
		super(context, dao, helper, appSettings);
		this.colorManager = colorManager;
	}

	/**
	 * Deletes selector rows that are not in selectorIds and whose downloaded_foils flag is 0. An
	 * empty set returns without deleting anything. The ids are written straight into the SQL text;
	 * for {3, 7} the clause is "_id NOT IN (3,7) AND downloaded_foils=0".
	 */
	public void withoutFoilsRemoveOthersThanThoseSelectors(Set<Long> selectorIds) {
		if (selectorIds.size() == 0) {
			return;
		}

		String notIn = " NOT IN (" + TextUtils.join(",", selectorIds) + ")";
		db().delete("selector",
				"_id" + notIn + " AND " + "downloaded_foils" + "=0",
				null);
	}

	/**
	 * Passes an empty tail, so every foil is returned, in no set order. Localized fields fall back
	 * to the _def_lang columns when no row exists for the current content language.
	 */
	public List<ColourCard> getFoils() {
		String lang = getAppSettings().getContentLanguage();
		Cursor cursor = db().rawQuery(
				String.format(Locale.US, SQL_FOIL_TEMPLATE, ""), new String[] { lang });
		try {
			List<ColourCard> ret = new ArrayList<ColourCard>(cursor.getCount());
			while (cursor.moveToNext()) {
				ret.add(getFoil(getAppSettings(), cursor));
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Filters on the foil's swatch_id, bound as ?2 next to the language at ?1. There is no GROUP
	 * BY or ORDER BY here.
	 */
	public List<ColourCard> getFoilsForSelectorId(long selectorId) {
		String lang = getAppSettings().getContentLanguage();
		Cursor cursor = db().rawQuery(
				String.format(Locale.US, SQL_FOIL_TEMPLATE, "WHERE f." + "swatch_id" + " = ?2"),
				new String[] { lang, Long.toString(selectorId) });
		try {
			List<ColourCard> ret = new ArrayList<ColourCard>(cursor.getCount());
			while (cursor.moveToNext()) {
				ret.add(getFoil(getAppSettings(), cursor));
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns null when no foil has this id. The row mapper already calls createThumbnail, so
	 * passing true calls it a second time on the same card.
	 */
	public ColourCard getFoil(long foilId, boolean createThumbnail) {
		String lang = getAppSettings().getContentLanguage();
		Cursor cursor = db().rawQuery(
				String.format(Locale.US, SQL_FOIL_TEMPLATE, "WHERE f." + "_id" + " = ?2"
						+ " LIMIT 1"), new String[] { lang, Long.toString(foilId) });
		try {
			if (cursor.moveToNext()) {
				ColourCard ret = getFoil(getAppSettings(), cursor);
				if (createThumbnail)
					ret.createThumbnail(getContext());
				return ret;
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * All foils are taken to belong to the selector of the first element; that one id drives the
	 * deletes and the selector update. An empty list, or a selector id with no match, returns
	 * without writing anything; the missing selector is logged.
	 */
	public void saveFoils(List<ColourCard> foils) {
		if (foils.isEmpty()) {
			return;
		}

		long selectorId = foils.get(0).selectorId;
		List<SelectorData> selectors = dao().getSelectorDao().getSwatchesForSwatchId(selectorId);
		if (selectors.isEmpty()) {
			LOG.warning("Can't find selector with id = " + selectorId);
			return;
		}
		SelectorData selector = selectors.get(0);

		// The deletes, inserts and selector update share one transaction. An exception skips
		// setTransactionSuccessful, so endTransaction rolls back everything, including the
		// deletes, and the failure is passed on to the caller as an SQLException.
		db().beginTransaction();
		try {
			// Clears the selector's old foil and localization rows first, so the incoming list
			// replaces them instead of being added to them. Light rows are not deleted here;
			// saveLights relies on CONFLICT_REPLACE instead.
			db().delete("foil",
					"swatch_id" + "=?", new String[] { Long.toString(selectorId) });
			db().delete("foil_localization",
					"swatch_id" + "=?",
					new String[] { Long.toString(selectorId) });
			for (ColourCard foil : foils) {
				float rgb[] = new float[3];
				// convertLab2RGB fills rgb and returns whether the colour is in gamut. That result
				// overwrites the card's own isInGamut, and the RGB is stored so reads never
				// convert.
				foil.isInGamut = colorManager.convertLab2RGB(foil.colorLabL, foil.colorLabA,
						foil.colorLabB, rgb);

				if (foil.search != null) {
					// Locale.US keeps the lowercasing the same on every device locale. It also
					// changes the caller's ColourCard in place.
					foil.search = foil.search.toLowerCase(Locale.US);
				}

				ContentValues values = new ContentValues();
				values.put("_id", foil.id);
				values.put("swatch_id", foil.selectorId);
				values.put("color_rgb_r", rgb[0]);
				values.put("color_rgb_g", rgb[1]);
				values.put("color_rgb_b", rgb[2]);
				values.put("color_lab_l", foil.colorLabL);
				values.put("color_lab_a", foil.colorLabA);
				values.put("color_lab_b", foil.colorLabB);
				values.put("is_in_gamut", foil.isInGamut);
				values.put("search", foil.search);
				values.put("search_wheel", foil.searchMagicWheel);
				values.put("code", foil.code);
				values.put("ral_code", foil.ralCode);
				values.put("is_new", foil.isNew);
				values.put("type", foil.materialType.name());
				values.put("ordered", foil.order);
				values.put("pantone", foil.pantone);
				// The default name is taken from the card's own defaultLanguage key. The two
				// fallbacks below always use the "en" entry instead.
				values.put("name_def_lang", foil.names.get(foil.defaultLanguage));

				values.put("default_lang", foil.defaultLanguage);
				values.put("textures_count", foil.textures.size());
				values.put("series_subcategory_def_lang",
						foil.seriesSubcategory.get("en"));
				values.put("custom_info_def_lang", foil.customInfo.get("en"));
				values.put("metalized_strength", foil.metalizedStrength);
				values.put("metalized_distortion", foil.metalizedDistortion);
				values.put("glitter_diffuse_colour_red", foil.glitterColourRed);
				values.put("glitter_diffuse_colour_green", foil.glitterColourGreen);
				values.put("glitter_diffuse_colour_blue", foil.glitterColourBlue);
				values.put("color_fan_thumbnail_blobkey",
						foil.colorFanThumbnailBlobKey);
				values.put("url_shop", foil.urlShop);

				// insertOrThrow returns the new row id, which replaces foil.id; the localization
				// and light rows below use that id. A failed insert throws, which rolls back the
				// whole transaction.
				foil.id = db().insertOrThrow("foil", null, values);

				// Save localized strings data for current colour
				Map<String, PCColorCardLocalizedItems> localizedFoilItemsSplitByLang = getLocalizedFoilItemsSplitByLang(foil);
				// One localization row is written for each language key in names. A language found
				// only in seriesSubcategory or customInfo gets no row.
				for (String key : localizedFoilItemsSplitByLang.keySet()) {

					PCColorCardLocalizedItems localizedItems = localizedFoilItemsSplitByLang.get(key);

					ContentValues localizationValues = new ContentValues();
					localizationValues.put("foil_id", foil.id);
					localizationValues.put("language", localizedItems.m_lang);
					localizationValues.put("name", localizedItems.m_name);
					localizationValues.put("series_subcategory",
							localizedItems.m_seriesSubcategory);
					localizationValues.put("swatch_id", foil.selectorId);
					localizationValues.put("custom_info", localizedItems.customInfo);
					db().insertOrThrow("foil_localization", null, localizationValues);
				}

				// saveLights opens a nested transaction on the same database. If it throws,
				// control goes to the catch below and everything written so far is rolled back.
				saveLights(foil.lights, foil.id, foil.selectorId);
			}

			// Selector update made after all foils are inserted. The date is stored through
			// getTime() only when it is present; otherwise the column keeps its old value.
			ContentValues values = new ContentValues();
			if (selector.lastUpdateDateTime != null) {
				values.put("last_full_update_date_time",
						selector.lastUpdateDateTime.getTime());
			}
			values.put("version_in_db", selector.version_server);
			values.put("is_purchased", true);
			values.put("is_new", false);
			db().update("selector", values, "_id" + "=?",
					new String[] { Long.toString(selector.id) });
			db().setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// android.database.SQLException is unchecked, so callers get a runtime exception that
			// keeps the original cause.
			throw new SQLException("Can't save foils of selector " + selectorId, e);
		} finally {
			db().endTransaction();
		}
	}

	/**
	 * Unlike getFoilsForSelectorId, this matches the selector's own _id and requires
	 * downloaded_foils = 1. GROUP BY f._id collapses any duplicate rows the joins give for one
	 * foil. Results are ordered by brand, series and then the foil's ordered column.
	 */
	public List<ColourCard> getFoilForSelectorId(long selectorId) {
		String lang = getAppSettings().getContentLanguage();
		Cursor cursor = db()
				.rawQuery(
						String.format(
								Locale.US,
								SQL_FOIL_TEMPLATE,
								"WHERE s."
										+ "_id"
										+ " = ?2 AND s."
										+ "downloaded_foils"
										+ " = 1 GROUP BY f."
										+ "_id"
										+ " ORDER BY s.brand_name, s.series_name, f."
										+ "ordered"),
						new String[] { lang, Long.toString(selectorId) });
		try {
			List<ColourCard> ret = new ArrayList<ColourCard>(cursor.getCount());
			while (cursor.moveToNext()) {
				ColourCard foil = getFoil(getAppSettings(), cursor);
				foil.createThumbnail(getContext());
				ret.add(foil);
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	public void recalculateAllColoursForSwatchId() {
	}

	/**
	 * The text is wrapped in % for a substring match, so an empty text matches every foil whose
	 * search value is not null. A % or _ inside the text acts as a wildcard.
	 */
	public List<ColourCard> getFoilsForSearchText(String text) {
		String lang = getAppSettings().getContentLanguage();
		text = "%" + text + "%";
		Cursor cursor = db()
				.rawQuery(
						String.format(
								Locale.US,
								SQL_FOIL_TEMPLATE,
								"WHERE f."
										+ "search"
										+ " LIKE ?2 GROUP BY f."
										+ "_id"
										+ " ORDER BY s.brand_name, s.series_name, f."
										+ "ordered"),
						new String[] { lang, text });
		try {
			List<ColourCard> ret = new ArrayList<ColourCard>(cursor.getCount());
			String oldSubCategory = null;
			while (cursor.moveToNext()) {
				ColourCard foil = getFoil(getAppSettings(), cursor);
				// glossy is recomputed from whether the FING token, with its surrounding commas,
				// appears in search_wheel; this overrides the value read from the glossy column.
				foil.glossy = foil.searchMagicWheel.contains(",FING,");
				String key = null;
				if (oldSubCategory == null || !oldSubCategory.equals(foil.seriesDescription)) {
					oldSubCategory = foil.seriesDescription;
					key = foil.brandName + " " + foil.seriesName;
				}
				foil.createThumbnail(getContext());
				ret.add(foil);
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Counts matches by stepping through the whole cursor. Parameters are numbered from their
	 * place in params: language is ?1, text is ?2, and each entry of values gets the next number
	 * from ?3 on. Each value adds an AND condition, so a foil must contain every token. Null or
	 * empty values leave only the text filter.
	 */
	public Integer getFoilsNumbersForSearchTextWithCategory(String text, String[] values) {
		String lang = getAppSettings().getContentLanguage();
		text = "%" + text + "%";
		List<String> params = new ArrayList<String>();
		params.add(lang);
		params.add(text);
		String query = "WHERE f." + "search" + " LIKE ?2 ";
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				query += "AND f." + "search_wheel" + " LIKE ?"
						+ String.valueOf(i + 3);
				// For value "FINM" the pattern is "%,FINM,%". The commas on both sides match only
				// a whole token in search_wheel, so "FIN1" does not match "FIN10".
				params.add("%," + value + ",%");
			}
		}

		String sql = String.format(Locale.US, SQL_FOIL_TEMPLATE, query + "GROUP BY f."
				+ "_id" + " ORDER BY s.brand_name, s.series_name, f." + "ordered");
		Cursor cursor = db().rawQuery(sql, params.toArray(new String[params.size()]));
		try {
			Integer ret = 0;
			while (cursor.moveToNext()) {
				ret++;
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Builds the same query as getFoilsForSearchTextWithCategory's count twin and returns the
	 * cards with thumbnails. For example, values {"FINM", "ADHE2"} binds ?3 to "%,FINM,%" and ?4
	 * to "%,ADHE2,%".
	 */
	public List<ColourCard> getFoilsForSearchTextWithCategory(String text, String[] values) {
		String lang = getAppSettings().getContentLanguage();
		text = "%" + text + "%";
		List<String> params = new ArrayList<String>();
		params.add(lang);
		params.add(text);
		String query = "WHERE f." + "search" + " LIKE ?2 ";
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				query += "AND f." + "search_wheel" + " LIKE ?"
						+ String.valueOf(i + 3);
				params.add("%," + value + ",%");
			}
		}

		String sql = String.format(Locale.US, SQL_FOIL_TEMPLATE, query + "GROUP BY f."
				+ "_id" + " ORDER BY s.brand_name, s.series_name, f." + "ordered");
		Cursor cursor = db().rawQuery(sql, params.toArray(new String[params.size()]));
		try {
			List<ColourCard> ret = new ArrayList<ColourCard>(cursor.getCount());
			while (cursor.moveToNext()) {
				ColourCard foil = getFoil(getAppSettings(), cursor);
				foil.createThumbnail(getContext());
				ret.add(foil);
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A set keeps each selector id only once. Localization rows are removed before foil rows.
	 * Light rows of these selectors stay until deleteLightsForSelectorId is called. An empty list
	 * returns early.
	 */
	public void removeFoilsForSelectors(List<SelectorData> swatches) {
		if (swatches.isEmpty()) {
			return;
		}

		Set<Long> ids = new HashSet<Long>(swatches.size());
		for (SelectorData s : swatches) {
			ids.add(s.id);
		}

		String in = " IN (" + TextUtils.join(",", ids) + ")";
		db().delete("foil_localization", "swatch_id" + in,
				null);
		db().delete("foil", "swatch_id" + in, null);
	}

	/**
	 * CONFLICT_REPLACE replaces any existing row that clashes on a unique key, so saving the same
	 * lights again does not fail. A -1 result throws before setTransactionSuccessful, which rolls
	 * back every light from this call. When called from saveFoils, the outer transaction fails
	 * too. An empty list writes nothing.
	 */
	public void saveLights(List<LightData> lights, long foilId, long selectorId) {
		db().beginTransaction();
		try {
			for (LightData light : lights) {

				ContentValues values = new ContentValues();
				values.put("foil_id", foilId);
				values.put("selector_id", selectorId);
				values.put("name", light.name);
				values.put("diffuse_red", light.diffuseRed);
				values.put("diffuse_green", light.diffuseGreen);
				values.put("diffuse_blue", light.diffuseBlue);
				values.put("specular_red", light.specularRed);
				values.put("specular_green", light.specularGreen);
				values.put("specular_blue", light.specularBlue);
				values.put("specular_exponent", light.specularExponent);

				long result = db().insertWithOnConflict("light", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				if (result == -1) {
					throw new SQLiteException("Problem saving light: " + light.selectorId + "["
							+ light.name + "]");
				}
			}
			db().setTransactionSuccessful();
		} finally {
			db().endTransaction();
		}
	}

	/**
	 * Removes the light rows of every foil under this selector in one statement.
	 */
	public void deleteLightsForSelectorId(long selectorId) {
		db().delete("light", "selector_id" + "=?",
				new String[] { Long.toString(selectorId) });
	}

	/**
	 * Maps the cursor's current row. The name, custom_info, series_subcategory and
	 * series_description columns are the template's IFNULL aliases, so they already hold either
	 * the content-language value or the default fallback. Each call also runs one extra light
	 * query and creates a thumbnail.
	 */
	private ColourCard getFoil(IAppSettings settings, Cursor cursor) {

		ColourCard foil = new ColourCard(settings, getLong(cursor, "_id"),
				getFloat(cursor, "glitter_diffuse_colour_red"),
				getFloat(cursor, "glitter_diffuse_colour_green"),
				getFloat(cursor, "glitter_diffuse_colour_blue"),
				getString(cursor, "name"), getString(cursor, "code"),
				getString(cursor, "series_description"),
				getEnum(cursor, MaterialType.class, "type"));
		foil.selectorId = getLong(cursor, "swatch_id");
		foil.colorLabL = getFloat(cursor, "color_lab_l");
		foil.colorLabA = getFloat(cursor, "color_lab_a");
		foil.colorLabB = getFloat(cursor, "color_lab_b");
		foil.colorRed = getFloat(cursor, "color_rgb_r");
		foil.colorGreen = getFloat(cursor, "color_rgb_g");
		foil.colorBlue = getFloat(cursor, "color_rgb_b");
		foil.search = getString(cursor, "search");
		foil.searchMagicWheel = getString(cursor, "search_wheel");
		foil.weatherResistant = getInt(cursor, "weather_resistant");
		foil.glossy = getBoolean(cursor, "glossy");
		foil.isInGamut = getBoolean(cursor, "is_in_gamut");
		foil.ralCode = getString(cursor, "ral_code");
		// The prefix is added only to a non-empty code; a stored "9010" becomes "RAL 9010".
		if (!TextUtils.isEmpty(foil.ralCode)) {
			foil.ralCode = "RAL " + foil.ralCode;
		}
		foil.isNew = getBoolean(cursor, "is_new");
		foil.order = getInt(cursor, "ordered");
		foil.pantone = getString(cursor, "pantone");
		// The default-language name read here replaces the localized name passed to the
		// constructor above.
		foil.name = getString(cursor, "name_def_lang");
		foil.defaultLanguage = getString(cursor, "default_lang");
		foil.texturesCount = getInt(cursor, "textures_count");
		foil.searchMagicWheel = getString(cursor, "search_wheel");
		foil.lights = getLightsForFoilId(foil.id);
		foil.metalizedStrength = getFloat(cursor, "metalized_strength");
		foil.metalizedDistortion = getFloat(cursor, "metalized_distortion");
		foil.glitterColourRed = getFloat(cursor, "glitter_diffuse_colour_red");
		foil.glitterColourGreen = getFloat(cursor, "glitter_diffuse_colour_green");
		foil.glitterColourBlue = getFloat(cursor, "glitter_diffuse_colour_blue");
		foil.urlShop = getString(cursor, "url_shop");
		foil.colorFanThumbnailBlobKey = getString(cursor,
				"color_fan_thumbnail_blobkey");
		foil.localizedCustomInfo = getString(cursor, "custom_info");
		foil.localizedSeriesSubcategory = getString(cursor, "series_subcategory");
		foil.brandName = getString(cursor, "brand_name");
		foil.seriesName = getString(cursor, "series_name");

		// Comma separated row order from the selector; defaults to rows 0, 1, 2
		String foilCardCustomRowsOrder = getString(cursor,
				"foil_card_custom_rows_order");

		// The selector column is split on commas and parsed, so "2,0,1" becomes [2, 0, 1].
		// Integer.parseInt throws NumberFormatException on any token that is not a plain integer,
		// such as " 0" with a leading space.
		if (foilCardCustomRowsOrder != null) {
			String[] foilCardCustomRowsOrderArray = foilCardCustomRowsOrder.split(",");
			List<Integer> foilCardCustomRowsOrderList = new ArrayList<Integer>(
					foilCardCustomRowsOrderArray.length);
			for (String value : foilCardCustomRowsOrderArray) {
				foilCardCustomRowsOrderList.add(Integer.parseInt(value));
			}
			foil.foilCardCustomRowsOrder = foilCardCustomRowsOrderList;
		} else {
			// With no custom order on the selector, the rows keep their natural order [0, 1, 2].
			foil.foilCardCustomRowsOrder = new ArrayList<>(3);
			foil.foilCardCustomRowsOrder.add(0);
			foil.foilCardCustomRowsOrder.add(1);
			foil.foilCardCustomRowsOrder.add(2);
		}

		foil.createThumbnail(getContext());
		return foil;
	}

	/**
	 * Groups a card's per-language maps into one item per language key of names. seriesSubcategory
	 * and customInfo are looked up with that same key.
	 */
	private Map<String, PCColorCardLocalizedItems> getLocalizedFoilItemsSplitByLang(ColourCard foil) {

		Map<String, PCColorCardLocalizedItems> out = new HashMap<String, PCColorCardLocalizedItems>();
		for (String lang : foil.names.keySet()) {
			PCColorCardLocalizedItems tmpItems = new PCColorCardLocalizedItems();
			tmpItems.m_lang = lang;
			tmpItems.m_name = foil.names.get(lang);
			tmpItems.m_seriesSubcategory = foil.seriesSubcategory.get(lang);
			tmpItems.customInfo = foil.customInfo.get(lang);
			out.put(lang, tmpItems);
		}
		return out;
	}

	/**
	 * Selects all columns of the light rows for one foil, in no set order; no rows gives an empty
	 * list.
	 */
	private List<LightData> getLightsForFoilId(long foilId) {
		Cursor cursor = db().query("light", null,
				"foil_id" + "=?", new String[] { Long.toString(foilId) }, null, null,
				null);
		try {
			List<LightData> ret = new ArrayList<LightData>(cursor.getCount());
			while (cursor.moveToNext()) {
				ret.add(getLight(cursor));
			}
			return ret;
		} finally {
			cursor.close();
		}
	}

	private LightData getLight(Cursor cursor) {
		LightData data = new LightData();

		data.name = getInt(cursor, "name");
		data.foilId = getLong(cursor, "foil_id");
		data.selectorId = getLong(cursor, "selector_id");
		data.diffuseRed = getFloat(cursor, "diffuse_red");
		data.diffuseGreen = getFloat(cursor, "diffuse_green");
		data.diffuseBlue = getFloat(cursor, "diffuse_blue");
		data.specularRed = getFloat(cursor, "specular_red");
		data.specularGreen = getFloat(cursor, "specular_green");
		data.specularBlue = getFloat(cursor, "specular_blue");
		data.specularExponent = getFloat(cursor, "specular_exponent");

		return data;
	}

	/**
	 * Position 0 gives "" in every category, and an unknown category also gives "". A position
	 * past the end of the array throws ArrayIndexOutOfBoundsException. For example,
	 * (THIRD_CATEGORY, 7) gives "FIN12", because that array lists FIN12 before FIN7. The returned
	 * tokens are what the category search methods look for in search_wheel.
	 */
	public static String getSearchCategoryValue(int category, int position) {
		String returnValue = "";
		switch (category) {
		case FIRST_CATEGORY:
			returnValue = firstCategoryValue[position];
			break;
		case SECOND_CATEGORY:
			returnValue = secondCategoryValue[position];
			break;
		case THIRD_CATEGORY:
			returnValue = thirdCategoryValue[position];
			break;
		case FOURTH_CATEGORY:
			returnValue = fourthCategoryValue[position];
			break;
		case FIFTH_CATEGORY:
			returnValue = fifthCategoryValue[position];
			break;

		case SIXTH_CATEGORY:
			returnValue = getSixthCategoryValues()[position];
			break;
		}
		return returnValue;
	}

	/**
	 * ?1 is the content language and is reused by both LEFT JOINs. The LEFT JOINs keep foils that
	 * have no localization row, and IFNULL then falls back to the def_lang columns. The inner JOIN
	 * drops any foil whose swatch_id has no selector row. Callers fill %s and number their own
	 * parameters from ?2.
	 */
	private static final String SQL_FOIL_TEMPLATE = "SELECT f.*, IFNULL(lf.name, f.name_def_lang) AS name, IFNULL(lf.custom_info, f.custom_info_def_lang) AS custom_info,"
			+ " IFNULL(lf.series_subcategory, f.series_subcategory_def_lang) AS series_subcategory,"
			+ " s.foil_card_custom_rows_order, s.brand_name, s.series_name, IFNULL(ls.series_description, s.series_description_def_lang) AS series_description"
			+ " FROM foil AS f JOIN selector AS s ON (s._id = f.swatch_id) LEFT JOIN foil_localization AS lf"
			+ " ON (f._id = lf.foil_id AND lf.language = ?1) LEFT JOIN selector_localization AS ls"
			+ " ON (s._id = ls.swatch_id AND ls.language = ?1) %s";
}
