/*
 * Turns each public call into one list request on a shared YouTube client, or two when channel
 * stats or a channel's uploads are needed, and maps the reply into VideoItems through searchItems,
 * playlistItems or newItem. Paged calls hand back the next page token beside the items, and the
 * caller passes it to the same method to get the following page. Search-style calls pair the items
 * with the token string, while the playlist-video calls pair them with a map holding the token and
 * the listing's etag.
 */
package com.alvodor.youtuze;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.alvodor.youtuze.pro.R;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches channels, playlists and videos from the YouTube Data API v3 and turns them into
 * VideoItems. Every call blocks, so callers run it off the UI thread. A failed request returns
 * null; callers then show ConnectionChecker's reason.
 */
public class YoutubeConnector {

    /**
     * Page size for keyword searches, channel playlists and playlist items. With 25 matches, the
     * first page holds 20 and the next token brings the other 5.
     */
    private static final long PAGE_SIZE = 20;
    /**
     * Page size for id lookups, so a group of up to 50 ids fits into a single page.
     */
    private static final long ID_LIST_SIZE = 50;

    /**
     * One client per connector, reused by every request this instance makes.
     */
    private final YouTube youtube;
    private final String key;

    /**
     * @param type the kind of item the caller lists ("channel", "playlist" or "video"); each call
     *             names what it asks for, so it is not needed further.
     */
    public YoutubeConnector(Context context, String type) {
        // A stored apiRoot preference replaces the built-in root URL, so every request of this
        // connector goes to that root.
        String root = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("apiRoot", context.getString(R.string.api_root));
        youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(root)
                .setApplicationName("browser")
                .build();
        // The same key is attached to every request through setKey.
        key = context.getString(R.string.api_key);
    }

    /**
     * Keyword search for one kind ("channel", "playlist" or "video"). With withStats the found
     * channels also get their subscriber and video counts.
     */
    public Pair<List<VideoItem>, String> search(String keywords, String type, String pageToken,
                                                boolean withStats) {
        try {
            // type limits results to one kind. A null pageToken asks for the first page.
            SearchListResponse response = youtube.search().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setQ(keywords)
                    .setType(Arrays.asList(type))
                    .setMaxResults(PAGE_SIZE)
                    .setPageToken(pageToken)
                    .execute();
            List<VideoItem> items = searchItems(response);
            // Stats need a second request, which is skipped when nothing was found. Its
            // IOException falls into the catch below, so a failed stats lookup fails the whole
            // search.
            if (withStats && !items.isEmpty()) {
                addChannelStats(items);
            }
            // The second value is the token for the next page, null when there is none; passing it
            // back as pageToken continues the listing.
            return new Pair<List<VideoItem>, String>(items, response.getNextPageToken());
        } catch (IOException e) {
            // Every IOException ends the same way, with a log line and null, so the caller sees
            // only that the call failed.
            Log.e("YT:search", "search failed: " + e.getMessage());
            return null;
        }
    }

    /** Videos of one channel that match term. */
    public Pair<List<VideoItem>, String> search_channel(String channelId, String term, String pageToken) {
        try {
            SearchListResponse response = youtube.search().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setChannelId(channelId)
                    .setQ(term)
                    .setType(Arrays.asList("video"))
                    .setMaxResults(PAGE_SIZE)
                    .setPageToken(pageToken)
                    .execute();
            // Results are limited to videos, so every item's id is a video id.
            return new Pair<List<VideoItem>, String>(searchItems(response), response.getNextPageToken());
        } catch (IOException e) {
            Log.e("YT:search channel", "search failed: " + e.getMessage());
            return null;
        }
    }

    /** A page of the playlists a channel owns. */
    public Pair<List<VideoItem>, String> getplaylistfromchannel(String channelId, String pageToken) {
        // Lists playlists by owning channel rather than by id, in pages of PAGE_SIZE.
        try {
            PlaylistListResponse response = youtube.playlists().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setChannelId(channelId)
                    .setMaxResults(PAGE_SIZE)
                    .setPageToken(pageToken)
                    .execute();
            return new Pair<List<VideoItem>, String>(playlistItems(response), response.getNextPageToken());
        } catch (IOException e) {
            Log.e("YT:playlists of channel", "request failed: " + e.getMessage());
            return null;
        }
    }

    /** The playlists of a comma-joined list of up to 50 playlist ids. */
    public Pair<List<VideoItem>, String> getplaylistlist(String ids, String pageToken) {
        try {
            // ids goes in as a single element that already contains the commas, as
            // PrefHelper.getKeysListFromHashMap builds them.
            PlaylistListResponse response = youtube.playlists().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setId(Arrays.asList(ids))
                    .setMaxResults(ID_LIST_SIZE)
                    .setPageToken(pageToken)
                    .execute();
            return new Pair<List<VideoItem>, String>(playlistItems(response), response.getNextPageToken());
        } catch (IOException e) {
            Log.e("YT:playlist list", "request failed: " + e.getMessage());
            return null;
        }
    }

    /** The channels of a comma-joined list of up to 50 channel ids. */
    public List<VideoItem> getchannellist(String ids) {
        try {
            // Unlike the playlist lookup, this sets no page size and returns no token, so it
            // yields only the first page of the reply.
            ChannelListResponse response = youtube.channels().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setId(Arrays.asList(ids))
                    .execute();
            // Each channel's snippet fields fill a VideoItem; the counts stay unset here.
            List<VideoItem> items = new ArrayList<VideoItem>();
            for (Channel channel : response.getItems()) {
                items.add(newItem(channel.getId(), channel.getSnippet().getTitle(),
                        channel.getSnippet().getDescription(), channel.getSnippet().getThumbnails()));
            }
            return items;
        } catch (IOException e) {
            Log.e("YT:channel list", "request failed: " + e.getMessage());
            return null;
        }
    }

    /** The videos of a comma-joined list of up to 50 video ids. */
    public List<VideoItem> getvideolist(String ids) {
        try {
            List<Video> videos = youtube.videos().list(Arrays.asList("snippet"))
                    .setKey(key)
                    .setId(Arrays.asList(ids))
                    .execute()
                    .getItems();
            List<VideoItem> items = new ArrayList<VideoItem>();
            for (Video video : videos) {
                items.add(newItem(video.getId(), video.getSnippet().getTitle(),
                        video.getSnippet().getDescription(), video.getSnippet().getThumbnails()));
            }
            return items;
        } catch (IOException e) {
            Log.e("YT:video list", "request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A page of a channel's uploads: the channel's uploads playlist, then that playlist's items.
     * The map holds "PT", the next page token (null on the last page), and "PlaylistEtag".
     *
     * @param eTag unused; the listing's etag is always fetched and returned
     */
    public Pair<List<VideoItem>, HashMap<String, String>> list_channel_videos(String channelId,
                                                                             String pageToken, String eTag) {
        try {
            // First request: only contentDetails is asked for, since that part holds the id of the
            // channel's uploads playlist.
            List<Channel> channels = youtube.channels().list(Arrays.asList("contentDetails"))
                    .setKey(key)
                    .setId(Arrays.asList(channelId))
                    .execute()
                    .getItems();
            // No matching channel is reported with null, the same as a failed request.
            if (channels.isEmpty()) {
                Log.e("YT:channel videos", "no channel " + channelId);
                return null;
            }
            String uploads = channels.get(0).getContentDetails().getRelatedPlaylists().getUploads();
            // Second request: the uploads playlist is paged like any other playlist, so pageToken
            // and the returned map behave as in getplaylistvideos.
            return getplaylistvideos(uploads, pageToken, eTag);
        } catch (IOException e) {
            Log.e("YT:channel videos", "request failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A page of a playlist's videos; each item's id is its video's id. The map holds "PT", the
     * next page token (null on the last page), and "PlaylistEtag", the listing's etag.
     *
     * @param eTag unused; the listing's etag is always fetched and returned
     */
    public Pair<List<VideoItem>, HashMap<String, String>> getplaylistvideos(String playlistId,
                                                                           String pageToken, String eTag) {
        try {
            // Both parts are requested: contentDetails for the video id, and snippet for title,
            // description and thumbnails.
            PlaylistItemListResponse response = youtube.playlistItems()
                    .list(Arrays.asList("snippet", "contentDetails"))
                    .setKey(key)
                    .setPlaylistId(playlistId)
                    .setMaxResults(PAGE_SIZE)
                    .setPageToken(pageToken)
                    .execute();
            List<VideoItem> items = new ArrayList<VideoItem>();
            for (PlaylistItem item : response.getItems()) {
                // The playlist item's own id is not used; items carry the video id so they can be
                // played directly.
                String videoId = item.getContentDetails() != null
                        ? item.getContentDetails().getVideoId()
                        : item.getSnippet().getResourceId().getVideoId();
                items.add(newItem(videoId, item.getSnippet().getTitle(),
                        item.getSnippet().getDescription(), item.getSnippet().getThumbnails()));
            }
            HashMap<String, String> info = new HashMap<String, String>();
            // Example: a first page of 20 with more to come stores a token under PT; on the last
            // page PT maps to null, which HashMap allows.
            info.put("PT", response.getNextPageToken());
            info.put("PlaylistEtag", response.getEtag());
            return new Pair<List<VideoItem>, HashMap<String, String>>(items, info);
        } catch (IOException e) {
            Log.e("YT:playlist videos", "request failed: " + e.getMessage());
            return null;
        }
    }

    private List<VideoItem> searchItems(SearchListResponse response) {
        List<VideoItem> items = new ArrayList<VideoItem>();
        for (SearchResult result : response.getItems()) {
            ResourceId rid = result.getId();
            // A search asks for one type, so only one of the three ids is set; checking channel,
            // then playlist, then video picks that one.
            String id = rid.getChannelId() != null ? rid.getChannelId()
                    : rid.getPlaylistId() != null ? rid.getPlaylistId() : rid.getVideoId();
            items.add(newItem(id, result.getSnippet().getTitle(),
                    result.getSnippet().getDescription(), result.getSnippet().getThumbnails()));
        }
        return items;
    }

    private List<VideoItem> playlistItems(PlaylistListResponse response) {
        // Same mapping as searchItems, but the ids come straight from the playlist resources.
        List<VideoItem> items = new ArrayList<VideoItem>();
        for (Playlist playlist : response.getItems()) {
            items.add(newItem(playlist.getId(), playlist.getSnippet().getTitle(),
                    playlist.getSnippet().getDescription(), playlist.getSnippet().getThumbnails()));
        }
        return items;
    }

    /** Sets subscriber and video counts on found channels with one channels.list call. */
    private void addChannelStats(List<VideoItem> items) throws IOException {
        // All found ids go into one channels.list call; a search page holds at most 20 of them.
        List<String> ids = new ArrayList<String>();
        for (VideoItem item : items) {
            ids.add(item.getId());
        }
        List<Channel> channels = youtube.channels().list(Arrays.asList("statistics"))
                .setKey(key)
                .setId(ids)
                .execute()
                .getItems();
        // Matches by id rather than by position, so the order of the reply does not matter; items
        // with no returned channel keep null counts. Every pair is compared, so a page of 20 costs
        // at most 400 checks.
        for (Channel channel : channels) {
            for (VideoItem item : items) {
                if (item.getId().equals(channel.getId())) {
                    item.setSubCount(channel.getStatistics().getSubscriberCount());
                    item.setVidCount(channel.getStatistics().getVideoCount());
                }
            }
        }
    }

    /**
     * Builds one VideoItem from the fields that every response type shares; the counts are left
     * unset.
     */
    private static VideoItem newItem(String id, String title, String description,
                                     ThumbnailDetails thumbnails) {
        VideoItem item = new VideoItem();
        item.setId(id);
        item.setTitle(title);
        item.setDescription(description);
        // Deleted or private videos in a playlist come without thumbnails.
        if (thumbnails != null && thumbnails.getDefault() != null) {
            item.setThumbnailURL(thumbnails.getDefault().getUrl());
        }
        return item;
    }
}
