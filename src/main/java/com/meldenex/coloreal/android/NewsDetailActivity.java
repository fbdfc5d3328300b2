/*
 * Shows one news item in detail: title, a publisher and date line, the message, and either an
 * image loaded from the API's blob endpoint or a YouTube player. onCreate binds the views and
 * click listeners, then takes the item from the local news DAO when a nonzero id extra is present
 * and from a parcelable extra otherwise, and passes it to setNews. When setNews starts the player,
 * this activity receives the initialization callback, which cues the video id cut from the item's
 * video link. The website and video buttons open their links through ACTION_VIEW intents.
 */
package com.meldenex.coloreal.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldenex.coloreal.R;
import com.meldenex.common.model.NewsItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NewsDetailActivity extends AppCompatActivity
        implements YouTubePlayer.OnInitializedListener {

    /**
     * A nonzero value makes onCreate read the item from the database and ignore EXTRA_NEWS_ITEM.
     */
    public static final String EXTRA_NEWS_ITEM_ID = "com.meldenex.coloreal.android.EXTRA_NEWS_ITEM_ID";
    public static final String EXTRA_NEWS_ITEM = "com.meldenex.coloreal.android.EXTRA_NEWS_ITEM";

    private TextView dateTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView detailImageView;
    private Button websiteButton;
    private Button openVideoButton;

    /**
     * Set by setNews and read by the button listeners and getVideoId; it is null when no item was
     * supplied or found.
     */
    private NewsItem newsItem;

    private YouTubePlayerFragment youTubePlayerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // YouTubePlayerFragment is a framework fragment, so it is looked up through
        // getFragmentManager rather than the support manager.
        youTubePlayerFragment = (YouTubePlayerFragment)getFragmentManager().findFragmentById(R.id.youtube_fragment);

        titleTextView = findViewById(R.id.news_detail_title_textview);
        dateTextView = findViewById(R.id.news_detail_date_textview);
        descriptionTextView = findViewById(R.id.news_description_textview);
        detailImageView = findViewById(R.id.news_detail_imageview);
        websiteButton = findViewById(R.id.website_button);
        openVideoButton = findViewById(R.id.open_video_button);

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newsItem.hyperLinkUrl != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.hyperLinkUrl));
                    startActivity(i);
                }
            }
        });

        openVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the website button, an empty link is skipped here as well as a null one.
                if(!TextUtils.isEmpty(newsItem.videoLinkUrl)){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.videoLinkUrl));
                    startActivity(i);
                }
            }
        });

        // A missing id extra reads as 0, which selects the parcelable path.
        if (getIntent().getLongExtra(EXTRA_NEWS_ITEM_ID, 0) != 0) {
            NewsItem newsItem = App.get(this).getDao().getNewsDao().getNewsItem(getIntent().getLongExtra(EXTRA_NEWS_ITEM_ID, 0));
            setNews(newsItem);
        } else {
            NewsItem newsItem = getIntent().getParcelableExtra(EXTRA_NEWS_ITEM);
            setNews(newsItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setNews(NewsItem newsItem) {
        this.newsItem = newsItem;

        // A null item leaves every view as laid out; the field is still set to null first.
        if(newsItem == null){
            return;
        }

        if (this.newsItem.subject != null) {
            titleTextView.setText(this.newsItem.subject);
        }

        // With a publisher the line reads "publisher / date", where a missing date formats as an
        // empty string; without one only the date is shown, and with neither the text is left as
        // it is.
        if(this.newsItem.publisher != null){
            dateTextView.setText(String.format("%s / %s", this.newsItem.publisher, getFormattedDate(this.newsItem.publishDate)));
        } else if(this.newsItem.publishDate != null){
            dateTextView.setText(getFormattedDate(this.newsItem.publishDate));
        }

        if (this.newsItem.hyperLinkUrl == null) {
            websiteButton.setVisibility(View.INVISIBLE);
        }

        // An image takes precedence: the player fragment is hidden and not initialized even when a
        // video link exists, though the video button below still appears.
        if (this.newsItem.pictureBlobKey != null) {
            getFragmentManager().beginTransaction().hide(youTubePlayerFragment).commit();
            ImageLoader imageLoader = ImageLoader.getInstance();

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

            imageLoader.displayImage(getImageUri(this.newsItem.pictureBlobKey), detailImageView, options);
        } else if (this.newsItem.videoLinkUrl != null) {
            // Initialization is asynchronous; its result arrives in onInitializationSuccess or
            // onInitializationFailure.
            youTubePlayerFragment.initialize(getString(R.string.youtube_api_key), this);
        }

        if (this.newsItem.message != null) {
            descriptionTextView.setText(this.newsItem.message);
        }

        if(this.newsItem.videoLinkUrl != null){
            openVideoButton.setVisibility(View.VISIBLE);
        } else {
            openVideoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Parses a timestamp of the form yyyy-MM-dd'T'HH:mm:ss.SSS as UTC and renders it as a month,
     * day and year in the device's time zone and locale, so 23:30 UTC shows the next day's date in
     * a zone at UTC+1. Null or unparsable input yields an empty string.
     */
    private static String getFormattedDate(String dateString){
        if (dateString == null) {
            return "";
        }

        String inputPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        String outputPattern = "MMM dd, yyyy";

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        outputFormat.setTimeZone(TimeZone.getDefault());

        Date date = null;

        try {
            date = inputFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(date != null) {
            return outputFormat.format(date);
        }

        return "";
    }

    private String getImageUri(String resourceKey){
        // Builds "<apiUrl>/blobs/<key>" from the configured API url.
        return String.format("%s/%s/%s", App.get(this).getAppSettings().getApiUrl(), "blobs", resourceKey);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so the video is cued only on a fresh
        // initialization; cueVideo loads it without starting playback.
        if(!wasRestored) {
            player.cueVideo(getVideoId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.d("youtube", result.toString());
    }

    private String getVideoId() {
        String videoId = "";

        if(newsItem.videoLinkUrl != null){
            // Keeps the text after the first "=" up to the next "&", so a link ending in
            // "watch?v=abc&t=5" gives "abc".
            videoId = newsItem.videoLinkUrl.split("\\=")[1].split("\\&")[0];
        }

        return videoId;
    }
}
