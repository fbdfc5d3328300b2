/*
 * Carries a bitmap image, stored as given to the constructor.
 */
package com.meldenex.common.api.model.responses;

import android.graphics.Bitmap;

public class ImageResponse extends ResponseBase {

  public Bitmap image;

  public ImageResponse(Bitmap image) {
    this.image = image;
  }
}
