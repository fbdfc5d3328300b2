/*
 * News entry that Android can pass between components as a Parcelable. writeToParcel writes every
 * field in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order. Parcels carry no field names, so both lists must change together. For example,
 * adding a field after eventDateTo in writeToParcel alone would make the constructor read that
 * value as isReleaseAsEvents and shift every later field.
 */
package com.meldenex.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsItem implements Parcelable {
    public long serverId;
    public String adId;
    public String thumbnailBlobKey;
    public String pictureBlobKey;
    public String videoLinkUrl;
    public String hyperLinkUrl;
    public String subject;
    public String message;
    public String publisher;
    public String publishDate;
    public String eventDateFrom;
    public String eventDateTo;
    public boolean isReleaseAsEvents;
    public boolean isReleaseAsTutorials;
    public boolean isReleaseAsNews;
    public boolean isReleaseInSideMenu;
    public boolean isReleaseInFullScreen;
    public long[] releaseInSelectors;
    public boolean isReleaseAsShowcase;
    public String[] pictureBlobKeys;

    public NewsItem() {
    }

    /**
     * Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
     * back as true.
     */
    protected NewsItem(Parcel in) {
        serverId = in.readLong();
        adId = in.readString();
        thumbnailBlobKey = in.readString();
        pictureBlobKey = in.readString();
        videoLinkUrl = in.readString();
        hyperLinkUrl = in.readString();
        subject = in.readString();
        message = in.readString();
        publisher = in.readString();
        publishDate = in.readString();
        eventDateFrom = in.readString();
        eventDateTo = in.readString();
        isReleaseAsEvents = in.readByte() != 0;
        isReleaseAsTutorials = in.readByte() != 0;
        isReleaseAsNews = in.readByte() != 0;
        isReleaseInSideMenu = in.readByte() != 0;
        isReleaseInFullScreen = in.readByte() != 0;
        // The create calls read the length prefix written by writeLongArray and writeStringArray,
        // so an array written as null comes back as null.
        releaseInSelectors = in.createLongArray();
        isReleaseAsShowcase = in.readByte() != 0;
        pictureBlobKeys = in.createStringArray();
    }

    /**
     * Android finds this public static field named CREATOR by reflection when unparcelling;
     * newArray lets the framework allocate typed arrays.
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeString(adId);
        dest.writeString(thumbnailBlobKey);
        dest.writeString(pictureBlobKey);
        dest.writeString(videoLinkUrl);
        dest.writeString(hyperLinkUrl);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeString(publisher);
        dest.writeString(publishDate);
        dest.writeString(eventDateFrom);
        dest.writeString(eventDateTo);
        dest.writeByte((byte) (isReleaseAsEvents ? 1 : 0));
        dest.writeByte((byte) (isReleaseAsTutorials ? 1 : 0));
        dest.writeByte((byte) (isReleaseAsNews ? 1 : 0));
        dest.writeByte((byte) (isReleaseInSideMenu ? 1 : 0));
        dest.writeByte((byte) (isReleaseInFullScreen ? 1 : 0));
        dest.writeLongArray(releaseInSelectors);
        dest.writeByte((byte) (isReleaseAsShowcase ? 1 : 0));
        dest.writeStringArray(pictureBlobKeys);
    }
}
