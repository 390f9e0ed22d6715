/*
 * Plain mutable holder filled in field by field through its setters, with no validation. Any field
 * may be null, and thumbnailURL stays null for items that have no default thumbnail.
 */
package com.alvodor.youtuze;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * One channel, playlist or video from the API. Serializable, since it is passed in an Intent's
 * list extra and written to the shuffle cache file. The counts stay null unless fetched.
 */
public class VideoItem implements Serializable {

    /**
     * Holds whichever of the channel, playlist or video id the source response carried.
     */
    private String id;
    private String title;
    private String description;
    private String thumbnailURL;
    /**
     * BigInteger matches the counts the API client returns, so they are stored as given without
     * narrowing.
     */
    private BigInteger subCount;
    private BigInteger vidCount;

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getThumbnailURL() {
        return thumbnailURL;
    }
    public BigInteger getSubCount() {
        return subCount;
    }
    public BigInteger getVidCount() {
        return vidCount;
    }

    /**
     * YoutubeConnector.newItem and addChannelStats fill items through these setters.
     */
    public void setId(String id) {
        this.id = id;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }
    public void setSubCount(BigInteger subCount) {
        this.subCount = subCount;
    }
    public void setVidCount(BigInteger vidCount) {
        this.vidCount = vidCount;
    }
}
