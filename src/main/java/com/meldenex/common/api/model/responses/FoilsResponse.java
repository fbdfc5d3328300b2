/*
 * Holds a list of colour cards, kept as the same list object passed to the constructor.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.ColourCard;

import java.util.List;

public class FoilsResponse extends ResponseBase {

  public List<ColourCard> colourCard;

  public FoilsResponse(List<ColourCard> colourCard) {
    this.colourCard = colourCard;
  }
}
