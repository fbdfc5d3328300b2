/*
 * Holds marker items in a list that starts empty rather than null.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.MarkerItem;

import java.util.ArrayList;
import java.util.List;

public class MarkersResponse extends ResponseBase {

  public List<MarkerItem> markers = new ArrayList<>();
}
