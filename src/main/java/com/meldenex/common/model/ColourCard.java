/*
 * Colour swatch model that holds colour, material, localisation and texture data and can render
 * its own thumbnail. createThumbnail gets a source from getBitmap, masks it into a rounded square
 * with getRoundedCornerBitmap, stores the result in image and recycles the source. getBitmap reads
 * the foil image file, or falls back to a solid fill of getColor. image is the only resource the
 * card frees: recycle and close release it, so a card can be disposed with try-with-resources.
 */
package com.meldenex.common.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.enums.MaterialType;
import com.meldenex.common.utils.BitmapLoader;
import com.meldenex.common.utils.ColorManager;
import com.meldenex.common.utils.FileManager;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ColourCard implements Closeable {

	private static final Logger LOG = Logger.getLogger(ColourCard.class.getName());

	public static final String HEADER = "header";
	public static final String EMPTY = "empty";
	public int numberOfHeaders = 0;
	public int bottomStripViewTag;
	public List<Integer> foilCardCustomRowsOrder;
	public int weatherResistant;
	public boolean glossy;
	public String search;
	public String searchMagicWheel;
	public String pantone;
	public String ralCode;
	public boolean isNew;
	public Map<String,String> seriesSubcategory;
    public String localizedSeriesSubcategory;
	public String colorFanThumbnailBlobKey;
	public String urlShop;
	public String type;
	public String foilLang;
	public long localizationFoilId;
	public Map<String,String> customInfo;
	public String localizedCustomInfo;
	public Map<String, String> textures;
	public int texturesCount;
	public Uri textureColorsFanThumbnailUri;
	public Uri textureColorCardsThumbnailUri;
	public List<ColourCard> colorCards;

	/**
	 * Holds the result of the last getFontColor call and stays white until that method runs.
	 */
	public int m_FontColor = Color.WHITE;
	
	public long id;
	public long selectorId;
	/**
	 * RGB components are on a 0..1 scale; getColor, getFontColor and the Lab constructor multiply
	 * them by 255.
	 */
	public float colorRed;
	public float colorGreen;
	public float colorBlue;
	public String title;
	public String code;
	public String name;
    public Map<String,String> names;
	public MaterialType materialType;
	public Map<String, String> texturesNames;
	public String seriesDescription;
    public String seriesName;
    public String brandName;
	public String defaultLanguage;
	public Map<String, String> checksums;
	public int order;
	public List<LightData> lights;
	public boolean cannotBeDisplayed;
	/**
	 * Computed once in the constructor from the materialType it receives, so assigning
	 * materialType later does not change this flag.
	 */
	public final boolean supportedMaterial;
	/**
	 * getBitmap reads the thumbnail setting from this object, so it must be non-null before
	 * getBitmap or createThumbnail runs.
	 */
	IAppSettings appSettings;

	/**
	 * Only the ColorManager constructor fills the Lab values and the gamut, glitter and metalized
	 * fields; the other constructors leave them at 0 and false.
	 */
	public float colorLabL;
	public float colorLabA;
	public float colorLabB;
    public boolean isInGamut;
    public float glitterColourRed;
    public float glitterColourGreen;
    public float glitterColourBlue;
    public float metalizedStrength;
    public float metalizedDistortion;
    public Bitmap image;

    /**
     * Every other constructor delegates here. It creates empty texturesNames and lights
     * collections and leaves image null until createThumbnail runs. materialType must be non-null,
     * because switching on a null enum throws NullPointerException.
     */
    public ColourCard(IAppSettings appSettings, long id, float colorRed, float colorGreen, float colorBlue,
                      String title, String code, String seriesDescription, MaterialType materialType) {
        this.appSettings = appSettings;
        this.id = id;
        this.colorRed = colorRed;
        this.colorGreen = colorGreen;
        this.colorBlue = colorBlue;
        this.title = title;
        this.code = code;
        this.materialType = materialType;
        texturesNames = new HashMap<>();
        this.seriesDescription = seriesDescription;
        lights = new ArrayList<>();
        this.cannotBeDisplayed = false;
        this.supportedMaterial = isSupportedMaterial(materialType);
        this.image = null;
    }

    /**
     * Placeholder card with id -1, all components 0 and BasicColor material.
     */
    public ColourCard(IAppSettings appSettings) {
        this(appSettings, -1, 0, 0, 0, null, null, null, MaterialType.BasicColor);
    }

    public ColourCard(IAppSettings appSettings, ColorManager cm, float colorRed, float colorGreen, float colorBlue) {
        this(appSettings, -1, colorRed, colorGreen, colorBlue, null, null, null, MaterialType.BasicColor);

        // The inputs are scaled to 0..255 before conversion, so a red of 0.5 reaches rgb2lab as
        // 127.5.
        double[] lab = cm.rgb2lab(colorRed * 255, colorGreen * 255, colorBlue * 255);
        colorLabL = (float) lab[0];
        colorLabA = (float) lab[1];
        colorLabB = (float) lab[2];
        isInGamut = true;
        glitterColourRed = 1;
        glitterColourGreen = 1;
        glitterColourBlue = 1;
        metalizedStrength = 1;
        metalizedDistortion = -1;
    }

    /**
     * Titled card with id -1, no series description and BasicColor material.
     */
    public ColourCard(IAppSettings appSettings, float colorRed, float colorGreen, float colorBlue, String title, String code) {
        this(appSettings, -1, colorRed, colorGreen, colorBlue, title, code, null, MaterialType.BasicColor);
    }
	
	/**
	 * The ten listed materials return true, and any other constant falls through to default and
	 * returns false.
	 */
	private static boolean isSupportedMaterial(MaterialType type) {
		final boolean supportedMaterial;
		switch(type) {
			case BasicColor:
			case Carbon01:
			case Carbon02:
			case Bump:
			case Printed:
			case Glitter:
			case MattMetal:
			case BrushedMetal:
			case Metalized:
			case Iridescent:
				supportedMaterial = true;
				break;
			default:
				supportedMaterial = false;
		}
		return supportedMaterial;
	}

	public void initThumbnail() {
	}
	
	public void initTexturesPaths() {
	}

	/**
	 * Takes the square root of the weighted squared channels on a 0..255 scale. The weights sum to
	 * 1, so the result also lies in 0..255 and 150 is the cut-off. For example, pure red gives
	 * about 125 (not bright) and pure green about 212 (bright).
	 */
	private boolean isBrightColor (int r, int g, int b)
	{
		int bright = (int) (Math.sqrt(r * r * .241 + g * g * .691 + b * b * .068));
		return bright >= 150;
	}
	
	public int getFontColor() {
		// Casting truncates the scaled components rather than rounding them, unlike getColor; for
		// example, 0.5 becomes 127 here but 128 there.
		boolean isBright = isBrightColor((int)(colorRed*255.0f),(int)(colorGreen*255.0f),(int)(colorBlue*255.0f));
		m_FontColor = isBright ? Color.BLACK : Color.WHITE;
		return m_FontColor;
	}

	public void createThumbnail(Context context){
		final float thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.foil_thumbnail_size);
		final float thumbnailCorners = context.getResources().getDimension(R.dimen.foil_thumbnail_corners);
		final float thumbnailOutlineWidth = context.getResources().getDimension(R.dimen.foil_thumbnail_outline_width);
		// The drawable area is the thumbnail size minus the outline on both sides; for example, a
		// 100 px thumbnail with a 4 px outline gives 92 px.
		final int destBitmapSize = Math.round(thumbnailSize - 2.0f * thumbnailOutlineWidth);

		final Bitmap srcBitmap = getBitmap(context);
		try {
			// The corner radius is reduced by half the outline width, so corners of 12 with an
			// outline of 4 give a radius of 10.
			image = getRoundedCornerBitmap(srcBitmap, destBitmapSize, thumbnailCorners - thumbnailOutlineWidth / 2f);
		} finally {
			if (srcBitmap != null) {
				srcBitmap.recycle();
			}
		}
	}

    /**
     * Returns a new bitmap that the caller owns and must recycle. A missing file, a
     * BitmapLoadException (logged as severe) or a null load all lead to the 10x10 solid fill, so
     * the result is never null.
     */
    public Bitmap getBitmap(Context context) {
        FileManager fileManager = new FileManager(context);
        File foilFile = fileManager.getFoilFile(selectorId, id, appSettings.getColorFanThumbnail());

        Bitmap srcBitmap = null;
        if (foilFile.exists()) {
            try {
                srcBitmap = BitmapLoader.load(context, Uri.fromFile(foilFile));
            } catch (BitmapLoader.BitmapLoadException e) {
                LOG.log(Level.SEVERE, "Error loading foil bitmap: " + foilFile, e);
                srcBitmap = null;
            }
        }
        if (srcBitmap == null) {
            srcBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            srcBitmap.eraseColor(getColor());
        }
        return srcBitmap;
    }

    /**
     * Rounds each component to 0..255 and packs the three with full alpha; for example, 0.5
     * becomes 128.
     */
    public int getColor(){
        return Color.rgb(
                Math.round(colorRed * 255),
                Math.round(colorGreen * 255),
                Math.round(colorBlue * 255));
    }

    /**
     * Draws an opaque rounded square first, then draws the source with SRC_IN so that source
     * pixels survive only inside that square and the corners stay transparent. pixels is the
     * corner radius. The caller keeps ownership of bitmap, which this method does not recycle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap , int destSize, float pixels) {

        Bitmap roundedBitmap = Bitmap.createBitmap(destSize, destSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        // Clamped to the source size, so a larger bitmap is cropped to its top-left destSize
        // square and a smaller one, such as the 10x10 fallback, is stretched to fill.
        Rect srcRectBitmap = new Rect(0, 0, Math.min(destSize, bitmap.getWidth()), Math.min(destSize, bitmap.getHeight())); //The rectangular area of the source bitmap to be drawn
        RectF rectBitmap = new RectF(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight()); //The space destination of the rounded bitmap

        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(rectBitmap, pixels, pixels, paint);
        // The transfer mode is set only after the mask is drawn; with SRC_IN active on the empty
        // canvas, the rounded square itself would leave nothing behind.
        paint.setXfermode(porterDuffXfermode);
        canvas.drawBitmap(bitmap, srcRectBitmap, rectBitmap, paint);

        return roundedBitmap;
    }

    /**
     * Nulling image after recycling makes repeated calls, or close after recycle, do nothing.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void close() {
        recycle();
    }
}
