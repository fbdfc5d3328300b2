/*
 * Holds selector data as an array. The single-item constructor wraps its argument in a one-element
 * array, so readers handle one selector and many the same way.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.SelectorData;

public class SelectorResponse extends ResponseBase {

  public SelectorData[] selectors;

  public SelectorResponse(SelectorData selectorData) {
    this.selectors = new SelectorData[]{selectorData};
  }

  public SelectorResponse(SelectorData[] selectors) {
    this.selectors = selectors;
  }
}
