/*
 * Binds a list of news items to list rows and filters them by search words. getView recycles row
 * views through a ViewHolder kept in each view's tag, then setItemViews fills in the row. It sets
 * the title, a publisher and date line and a video marker. It also loads a thumbnail through the
 * image loader from the settings' API address and shows a "new" marker driven by the badge ids
 * from the settings. The filter searches a list saved on its first run and hands its result back
 * through setNews, which replaces the shown list and redraws.
 */
package com.meldenex.common.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldenex.common.IAppSettings;
import com.meldenex.common.R;
import com.meldenex.common.model.NewsItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NewsAdapter extends BaseAdapter implements Filterable {	
    /**
     * The list currently shown, which may be null, in which case getCount reports zero; setNews
     * and the filter results replace it.
     */
    private List<NewsItem> news;
    /**
     * The full list, captured on the first filter run; every later search runs over it rather than
     * over the list currently shown.
     */
    private List<NewsItem> orig;
    private Context context;
    private IAppSettings appSettings;
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		TextView titleTextView;
		TextView dateTextView;
		ImageView newsImageView;
		ImageView newsVideoImageView;
        TextView newTextView;
	}
	/**
	 * Holder of the row last bound by getView; setItemViews receives it as an argument.
	 */
	private ViewHolder holder;
    /**
     * Ids read from the settings on each bind; an item whose serverId appears here counts as read.
     */
    private List<Long> badges;

    public NewsAdapter(Context context, List<NewsItem> news, IAppSettings appSettings) {
        this.context = context;
        this.news = news;
        this.appSettings = appSettings;
    }
    
    /**
     * Swaps in the given list without copying it and asks attached views to redraw.
     */
    public void setNews(List<NewsItem> news){
    	this.news = news;
    	this.notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return (news != null ? news.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<NewsItem> getNews() {
		return news;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		NewsItem newsItem = news.get(pos);
		if (newsItem != null) {		
			// A null convertView means no recycled row is available; the new row stores its holder
			// in its tag so later recycles can skip the lookups.
			if (v == null) {				
				v = inflater.inflate(R.layout.news_item_row, null);
				holder = new ViewHolder();
				holder.titleTextView = v.findViewById(R.id.news_item_title_textview);
				holder.dateTextView = v.findViewById(R.id.news_item_date_textview);
				holder.newsImageView = v.findViewById(R.id.news_item_imageview);
				holder.newsVideoImageView = v.findViewById(R.id.news_item_video_imageview);
                holder.newTextView = v.findViewById(R.id.news_item_new_textview);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}			
			setItemViews(holder, newsItem);
		}		
		return v;
	}

	private void setItemViews(ViewHolder holder, NewsItem newsItem) {

		holder.titleTextView.setText(newsItem.subject);

        // The start falls back to the publish date when the item has no event start;
        // getFormattedDate reformats either one and yields an empty string for text it cannot
        // parse.
        String formattedEventDateFrom = "";
        if(newsItem.eventDateFrom != null && !TextUtils.isEmpty(newsItem.eventDateFrom)){
            formattedEventDateFrom = getFormattedDate(newsItem.eventDateFrom);
        }else {
            if (newsItem.publishDate != null && !TextUtils.isEmpty(newsItem.publishDate)) {
                formattedEventDateFrom = getFormattedDate(newsItem.publishDate);
            }
        }

        String formattedEventDateTo = "";
        if(newsItem.eventDateTo != null && !TextUtils.isEmpty(newsItem.eventDateTo)){
            // An end date adds a " - " separator, so the line reads start - end, or publisher /
            // start - end when a publisher is set.
            formattedEventDateTo = String.format(" - %s", getFormattedDate(newsItem.eventDateTo));
        }

        if(newsItem.publisher != null && !TextUtils.isEmpty(newsItem.publisher)) {
            holder.dateTextView.setText(String.format("%s / %s%s", newsItem.publisher, formattedEventDateFrom, formattedEventDateTo));
        }else {
            holder.dateTextView.setText(String.format("%s%s", formattedEventDateFrom, formattedEventDateTo));
        }

		// INVISIBLE rather than GONE keeps the marker's space reserved, so rows with and without
		// video lay out alike.
		if(!TextUtils.isEmpty(newsItem.videoLinkUrl)) {
            holder.newsVideoImageView.setVisibility(View.VISIBLE);
        } else {
            holder.newsVideoImageView.setVisibility(View.INVISIBLE);
        }

        // With no thumbnail key the image view is cleared, and a load still running for a recycled
        // row's earlier item is cancelled.
        if(newsItem.thumbnailBlobKey != null) {
            // Loads from the URL built by getImageUri, showing the placeholder meanwhile and
            // caching the result in memory and on disk.
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ad_placeholder_list)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.displayImage(getImageUri(newsItem.thumbnailBlobKey), holder.newsImageView, options);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.newsImageView);
            holder.newsImageView.setImageDrawable(null);
        }

        // Linear scan: an item is shown as new unless its serverId matches one of the badge ids;
        // with a null badge list every item is shown as new.
        badges = this.appSettings.getBadges();
        if(badges != null && badges.size() > 0) {
            boolean isRead = false;

            for(int i = 0; i < badges.size(); i++){
                Long id = badges.get(i);
                if(newsItem.serverId == id.longValue()) {
                    isRead = true;
                    break;
                }
            }

            if(!isRead) {
                holder.newTextView.setVisibility(View.VISIBLE);
            } else {
                holder.newTextView.setVisibility(View.GONE);
            }
        }else {
            if (badges == null) {
                badges = new ArrayList<Long>();
                holder.newTextView.setVisibility(View.VISIBLE);
            }
        }
	}

    /**
     * Parses a timestamp with milliseconds as UTC and renders it in the device's default zone as
     * abbreviated month, two-digit day and four-digit year. A parse failure prints the stack trace
     * and returns an empty string. Each call builds its own formatters, so no SimpleDateFormat
     * instance is shared between calls.
     */
    private static String getFormattedDate(String inputDate)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date eventDate = null;
        try {
            eventDate = formatter.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formattedEventDate = "";

        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy");
        outputFormat.setTimeZone(TimeZone.getDefault());

        if(eventDate != null){
            formattedEventDate = outputFormat.format(eventDate);
        }
        return formattedEventDate;
    }


    /**
     * Joins the API address, "blobs" and the key with slashes, so a key k under address base gives
     * base/blobs/k.
     */
    private String getImageUri(String imagePath)
    {
        return String.format("%s/%s/%s", this.appSettings.getApiUrl(), "blobs", imagePath);
    }

    @Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
	             	 
                // Assigns the field and then passes it to setNews, which notifies the views; with
                // a null constraint the values stay null, so the shown list becomes null and
                // getCount returns zero.
                news = (List<NewsItem>) results.values; // has the filtered values
                NewsAdapter.this.setNews(news);
           	}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
				List<NewsItem> FilteredArrList = new ArrayList<NewsItem>();

				if (orig == null) {
					orig = news; // saves the original data in orig
				}

				if (constraint != null) {

					// Every space-separated word must occur in the subject or the message, ignoring
					// case. An empty word, from "" or from doubled spaces, matches everything.
					String constraintData[] = constraint.toString().split(" ");
					if (orig != null && orig.size() > 0) {
						for (NewsItem content: orig) {
                            if(content.subject != null) {
                                boolean subjectMatch = true;
                                for (String aConstraintData : constraintData) {
                                    subjectMatch = subjectMatch && (content.subject.toLowerCase().contains(aConstraintData.toLowerCase())
                                            || content.message != null && content.message.toLowerCase().contains(aConstraintData.toLowerCase()));
                                }
                                if (subjectMatch) {
                                    FilteredArrList.add(content);
                                }
                            }else if(content.message != null){
                                boolean subjectMatch = true;
                                for (String aConstraintData : constraintData) {
                                    subjectMatch = subjectMatch && content.message.toLowerCase().contains(aConstraintData.toLowerCase());
                                }
                                if (subjectMatch) {
                                    FilteredArrList.add(content);
                                }
                            }
                        }
					}

					results.values = FilteredArrList;

				}
				return results;
			}
		};
	}
}
