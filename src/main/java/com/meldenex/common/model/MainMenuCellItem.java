/*
 * Package-private fields for a menu cell's texts, two colours, an icon and an integer tag; the
 * class has no methods.
 */
package com.meldenex.common.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public class MainMenuCellItem {
    String title;
    String subTitle;
    String detailText;
    Color defaultColor;
    Color secondColor;
    Bitmap icon;
    int tag;
}
