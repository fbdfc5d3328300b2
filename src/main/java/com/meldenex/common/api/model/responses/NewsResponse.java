/*
 * Holds news items in a list that starts empty rather than null.
 */
package com.meldenex.common.api.model.responses;

import com.meldenex.common.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsResponse extends ResponseBase {

  public List<NewsItem> newsItems = new ArrayList<>();
}
