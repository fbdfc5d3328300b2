/*
 * Purchasable selector entry that extends PurchasableItem with brand, series, blob keys,
 * localisation maps, dates and flags. Its maps and the custom row order list start empty, so they
 * can be filled in place.
 */
package com.meldenex.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorData extends PurchasableItem {
    public long id;
    public long localizedIdDb;
    public String language;
    public String brandName;
    public String selectorSeries;
    public String imageLogoBlobKey;
    public String imageLogoFileName;
    public String technicalDescriptionPDFBlobKey;
    public Map<String,String> technicalDescriptionPDFBlobKeyDict = new HashMap<>();
    public String useHowTxt;
    public Map<String,String> useHow = new HashMap<>();
    public Map<String,String> seriesDescriptionDict = new HashMap<>();
    public String seriesDesc;
    public String widthAvailable;
    public Date lastUpdateDateTime;
    public boolean isFavourited;
    public Date firstTimeAddedToDb;
    public Date lastFullUpdateDateTime;
    public String descriptionMarketingTxt;
    public Map<String, String> descriptionMarketing = new HashMap<>();
    public String descriptionTechnicalTxt;
    public Map<String, String> descriptionTechnical = new HashMap<>();
    public String defaultLanguage;
    public String flags;
    public String search;
    public List<Integer> foilCardCustomRowsOrder = new ArrayList<>();

    /**
     * Joins brand and series with one space, then wraps every registered-trademark sign in sup and
     * small HTML tags. For example, "Brand®" and "Series" give "Brand<sup><small>®</small></sup>
     * Series". A null part appears as the text null, because String.format prints null that way.
     */
    public String getName() {
        return String.format("%1$s %2$s", brandName, selectorSeries)
                .replace("\u00AE", "<sup><small>\u00AE</small></sup>");
    }
}
