/*
 * Lists the videos of a channel or playlist named by the TYPE, ID and CONTENT_NAME extras. Each
 * fetch runs on a new worker thread through YoutubeConnector and posts its result to the main
 * thread through the Handler, which changes searchResults and the adapter. More pages load when
 * the adapter draws the last row. Shuffle mode builds a separate pool of up to shuffleSize videos,
 * caches it in a file with the channel's etag, and swaps it in for the plain list, which is kept
 * as a backup. A channel search replaces the list and stops paging until the search is cleared,
 * and tapping a row opens a player with the whole list.
 */
package com.alvodor.youtuze;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeIntents;
import com.alvodor.youtuze.pro.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DisplayChannelsActivity extends Activity {

    /**
     * The list the adapter wraps and draws. Paging appends to this same object and calls
     * notifyDataSetChanged, but search, shuffle and restore assign a new list, so they must call
     * updateVideosFound to rebuild the adapter.
     */
    private List<VideoItem> searchResults;
    /**
     * Copy of the plain, unshuffled list, taken when shuffle is applied and restored by
     * shuffleOFF.
     */
    private List<VideoItem> searchResultsBackup;
    /**
     * Pool for shuffle mode, filled page by page by getShuffleList or loaded from the cache file.
     */
    private List<VideoItem> shuffledResults;

    private ListView videosFound;
    private Handler handler;
    private PrefHelper pref;
    private Context appContext;
    private String ContentType;
    private String channelID;
    /**
     * Etag of the first page of the current list. It is compared with etagSaved to tell whether
     * the cached shuffle still matches the channel.
     */
    private String etagCurrent;
    /**
     * Etag stored with the last saved shuffle cache, or "Empty" when none was stored for this
     * channel.
     */
    private String etagSaved;
    private String nextPageToken;
    private String shuffledNextPageToken;
    /**
     * Page tokens already requested for the main list, so each page is fetched at most once.
     * GetVideos resets it.
     */
    private HashSet nextPageHashSet;
    private ArrayAdapter<VideoItem> adapter;
    private SearchView mSearchView;
    private MenuItem searchClose;

    private String searchTerm;
    private boolean searchMode;
    private boolean hideSearch;
    /**
     * Static, so a new "loading more" toast cancels the one before it instead of stacking.
     */
    private static Toast loadingToast;
    private boolean youtubeAvailable;
    private boolean channelAutoPlay;
    private boolean channelShuffleMode;
    private int shuffleSize;
    private String channelShuffleModeTitle;
    private ActionBar ABar;
    private String playerStyle;

    //GA
    private Tracker mTracker;

    //paging loads
    private Pair<List<VideoItem>, HashMap<String, String>> pairResults;
    private Pair<List<VideoItem>, String> pairResultsSimple;
    private SharedPreferences prefs;
    /**
     * Per-channel store holding the shuffle flag under the channel ID and the cache etag under
     * channel ID + "_ETAG".
     */
    private PrefHelper prefshuffle;

    /**
     * Returns true only when the YouTube app is installed and its enabled setting is none of the
     * three disabled states, so the default and enabled states both count as available.
     */
    private boolean IsYoutubeAvailible() {
        if (YouTubeIntents.isYouTubeInstalled(appContext)) {
            int stateYoutube = appContext.getPackageManager().getApplicationEnabledSetting("com.google.android.youtube");
            if (stateYoutube == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    stateYoutube == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                    stateYoutube == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                //youtube installed but disabled
                return false;
            } else {
                //youtube installed and available
                return true;
            }
        } else {
            //youtube not installed
            return false;
        }
    }

    /**
     * Opens PlayerAltActivity when playerStyle is "ALTERNATIVE" or YouTube is unavailable, and
     * PlayerActivity otherwise. position indexes searchResults, the list the adapter draws.
     */
    private void addClickListener() {
        videosFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Launch Video Player
                Intent videoIntent;
                if (playerStyle.equals("ALTERNATIVE") || !youtubeAvailable) {
                    videoIntent = new Intent(appContext, PlayerAltActivity.class);
                } else {
                    videoIntent = new Intent(appContext, PlayerActivity.class);
                }
                videoIntent.putExtra("VIDEO_ID", searchResults.get(position).getId());
                videoIntent.putExtra("CONTENT_NAME", searchResults.get(position).getTitle());
                videoIntent.putExtra("CONTENT_POS", position);
                // The whole current list goes along with CONTENT_POS, so the player can move on to
                // other items in the same order the user sees.
                videoIntent.putExtra("CONTENT_LIST", new ArrayList<VideoItem>(searchResults));
                startActivity(videoIntent);
            }
        });
    }

    //------------------------------------
    //shuffle
    // ------------------------------------------

    private void getShuffleList(final String mysearchterm, final String pagetoken, final String ContentType, final String ETag) {

        //---------------------------Thread for connection
        new Thread() {
            @Override
            public void run() {
                // Fetches one page for the shuffle pool on a worker thread. pagetoken null asks
                // for the first page.
                YoutubeConnector yc = new YoutubeConnector(DisplayChannelsActivity.this, "video");
                if (ContentType.equals("channel")) {
                    pairResults = yc.list_channel_videos(mysearchterm, pagetoken, ETag);
                } else if (ContentType.equals("playlist")) {
                    pairResults = yc.getplaylistvideos(mysearchterm, pagetoken, ETag);
                }

                final List<VideoItem> newSearchResults;
                if (pairResults != null) {
                    newSearchResults = pairResults.first;
                    // "PT" holds the next page token. A null token ends the page loop in
                    // GetShufflePages.
                    shuffledNextPageToken = pairResults.second.get("PT");
                } else {
                    newSearchResults = null;
                }
                // The pool, the adapter and the toasts are changed only on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newSearchResults != null) {
                            // With no adapter yet, the page is kept but GetShufflePages is not
                            // called, so no more pages are fetched and no cache is saved on that
                            // path.
                            if (adapter == null) {
                                shuffledResults = newSearchResults;
                            } else {
                                if (shuffledResults == null) {
                                    shuffledResults = new ArrayList<VideoItem>();
                                }
                                // Appending and then calling GetShufflePages forms a loop with
                                // getShuffleList that runs until the token is null or the pool
                                // reaches shuffleSize. For example, with shuffleSize 50 and pages
                                // of 20, it stops after the third page at 60 videos.
                                shuffledResults.addAll(newSearchResults);
                                GetShufflePages();
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            // ConnectionChecker supplies the text of the failure toast.
                            ConnectionChecker cc = new ConnectionChecker(DisplayChannelsActivity.this);
                            //---toast for search results failure
                            Toast.makeText(getBaseContext(), cc.GetFailedReason(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }.start();
    }

    //--------------------------------------------------------------------
    //paging
    //--------------------------------------------------------------------

    private void listContent(final String content, final String pagetoken, final String ContentType, final String ETag) {

        //---------------------------Thread for connection
        new Thread() {
            @Override
            public void run() {
                YoutubeConnector yc = new YoutubeConnector(DisplayChannelsActivity.this, "video");
                // A local result, so the posted runnable reads this fetch's etag and not another's.
                final Pair<List<VideoItem>, HashMap<String, String>> pairResults;
                // Any TYPE other than channel or playlist gives null, which ends in the failure
                // toast.
                if (ContentType.equals("channel")) {
                    pairResults = yc.list_channel_videos(content, pagetoken, ETag);
                } else if (ContentType.equals("playlist")) {
                    pairResults = yc.getplaylistvideos(content, pagetoken, ETag);
                } else {
                    pairResults = null;
                }

                final List<VideoItem> newSearchResults;
                if (pairResults != null) {
                    newSearchResults = pairResults.first;
                    // nextPageToken is set here on the worker thread, before the UI update runs.
                    nextPageToken = pairResults.second.get("PT");
                } else {
                    newSearchResults = null;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newSearchResults != null) {
                            // A null adapter marks the first page after GetVideos: the list is
                            // replaced rather than appended, and the etag is captured from this
                            // page only.
                            if (adapter == null) {
                                searchResults = newSearchResults;
                                updateVideosFound();
                                etagCurrent = pairResults.second.get("PlaylistEtag");

                                //check for shuffle cache
                                if (channelShuffleMode) {
                                    GetShuffleCacheFromFile(false);
                                }

                            } else {
                                // Later pages go into the same list object the adapter wraps, so a
                                // notify is enough to show them.
                                searchResults.addAll(newSearchResults);
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            ConnectionChecker cc = new ConnectionChecker(DisplayChannelsActivity.this);
                            //---toast for search results failure
                            Toast.makeText(getBaseContext(), cc.GetFailedReason(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }.start();
    }


    //--------------------------------------------------------------------
    //search this channel activity
    //--------------------------------------------------------------------

    private void searchOnYoutube(final String mysearchterm) {
        new Thread() {
            @Override
            public void run() {
                YoutubeConnector yc = new YoutubeConnector(DisplayChannelsActivity.this, "video");
                // Searches inside channelID only, with no page token, so only the first page of
                // matches is shown.
                pairResultsSimple = yc.search_channel(channelID, mysearchterm, null);

                final List<VideoItem> found = pairResultsSimple != null ? pairResultsSimple.first : null;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            // Replaces the shown list. searchMode stays true, so getView does not
                            // page through these results, and the shuffle backup is left as it
                            // was.
                            searchResults = found;
                            updateVideosFound();

                        } else {
                            ConnectionChecker cc = new ConnectionChecker(DisplayChannelsActivity.this);
                            //---toast for search results failure
                            Toast.makeText(getBaseContext(), cc.GetFailedReason(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }.start();
    }

    //--------------------------------------------------------------------
    //methods to shuffle the displayed items aka randomise them
    //--------------------------------------------------------------------

    private void shuffleOFF() {
        channelShuffleMode = false;
        Toast.makeText(getBaseContext(), R.string.DC_ShuffleOff, Toast.LENGTH_SHORT).show();
        shuffleUpdateTitle();

        // Saved per channel, so the next visit to this channel opens in the same mode.
        prefshuffle.putBool(channelID, channelShuffleMode);

        // The backup is null when no shuffled list was ever shown. A copy is restored, so the
        // backup stays intact across repeated toggles.
        if (searchResultsBackup != null) {
            searchResults = new ArrayList<VideoItem>(searchResultsBackup);
            updateVideosFound();
            Toast.makeText(getBaseContext(), String.valueOf(searchResults.size()) + getString(R.string.DC_VideosLoaded),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void shuffleON() {
        // Records whether the list shown now is already the shuffled one, before the flag is set.
        boolean wasShuffled = channelShuffleMode;
        channelShuffleMode = true;
        Toast.makeText(getBaseContext(), R.string.DC_ShuffleOn, Toast.LENGTH_SHORT).show();

        prefshuffle.putBool(channelID, channelShuffleMode);

        //call up the previous shuffled list and shuffle it
        if (shuffledResults != null) {
            // The backup is taken only while the shown list is plain: on first use, or when
            // switching from off. When this method is called again from the cache path,
            // wasShuffled is true but the backup is still null, so the plain list is saved then.
            if (searchResultsBackup == null || !wasShuffled) {
                searchResultsBackup = new ArrayList<VideoItem>(searchResults);
            }
            // Shuffles the pool in place, and searchResults then points at that same list.
            Collections.shuffle(shuffledResults);
            searchResults = shuffledResults;
            Toast.makeText(getBaseContext(), String.valueOf(searchResults.size()) + getString(R.string.DC_VideosLoaded),
                    Toast.LENGTH_SHORT).show();
            // The old adapter is notified, then updateVideosFound builds a new adapter over the
            // shuffled list.
            adapter.notifyDataSetChanged();
            updateVideosFound();
        } else {
            // With no pool yet, the cache or a fresh fetch builds one, and both paths call
            // shuffleON again once a list is ready.
            GetShuffleCacheFromFile(false);
        }

        shuffleUpdateTitle();
    }

    private void shuffleUpdateTitle() {
        channelShuffleModeTitle = channelShuffleMode ? getString(R.string.DC_Shuffled) : "";
        // Puts the shuffle label in front of the content name, or an empty prefix when shuffle is
        // off.
        ABar.setTitle(channelShuffleModeTitle + getIntent().getStringExtra("CONTENT_NAME"));
    }


    //--------------------------------------------------------------------------
    // UPDATE menu and list adapter used for nextpage working
    //--------------------------------------------------------------------------
    private void updateVideosFound() {
        // A new adapter over the current searchResults object. Each row reads
        // searchResults.get(position), so the list and the adapter must stay the same object.
        adapter = new ArrayAdapter<VideoItem>(appContext, R.layout.video_item, searchResults) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the ListView supplies one, and inflates a new
                // one only otherwise.
                View itemView = convertView;
                if (itemView == null) {
                    itemView = getLayoutInflater().inflate(R.layout.video_item, parent, false);
                }

                // Find the views of the item
                ImageView thumbnail = (ImageView) itemView.findViewById(R.id.video_thumbnail);
                TextView title = (TextView) itemView.findViewById(R.id.video_title);
                TextView description = (TextView) itemView.findViewById(R.id.video_description);


                VideoItem searchResult = searchResults.get(position);

                // Picasso loads the thumbnail into the row without blocking getView.
                Picasso.with(appContext).load(searchResult.getThumbnailURL()).into(thumbnail);
                title.setText(searchResult.getTitle());
                description.setText(searchResult.getDescription());

                //do paging if we are at the end of the list
                if (nextPageToken != null && position == getCount()-1) {
                    // No paging in search or shuffle mode, because the shown list is not the main
                    // channel list then.
                    if ((!(searchMode)) && (channelShuffleMode != true)) {

                        // The last row can be drawn several times before the next page arrives.
                        // The set makes sure each token starts only one request.
                        if (!nextPageHashSet.contains(nextPageToken)) {
                            nextPageHashSet.add(nextPageToken);
                            Log.d("DisplayChannel Type", getIntent().getStringExtra("TYPE"));
                            String ct = getIntent().getStringExtra("TYPE");

                            // Both cases fetch the next page the same way. Any other TYPE records
                            // the token but fetches nothing.
                            switch (ct) {
                                case "channel":
                                    Log.d("DisplayChannelActivity", "Do List Channel");
                                    if (loadingToast != null)
                                        loadingToast.cancel();
                                    // The earlier loading toast is cancelled first, so repeated
                                    // loads show a single toast.
                                    loadingToast = Toast.makeText(getBaseContext(), R.string.DC_LoadingMoreVideos, Toast.LENGTH_SHORT);
                                    loadingToast.show();
                                    listContent(channelID, nextPageToken, ContentType, null);
                                    break;
                                case "playlist":
                                    Log.d("DisplayChannelActivity", "Do List Playlist");
                                    if (loadingToast != null) {
                                        loadingToast.cancel();
                                    }
                                    loadingToast = Toast.makeText(getBaseContext(), R.string.DC_LoadingMoreVideos, Toast.LENGTH_SHORT);
                                    loadingToast.show();
                                    listContent(channelID, nextPageToken, ContentType, null);
                                    break;
                            }
                       }

                    }
                    // Logged on every draw of the last row while a token exists, even when no
                    // fetch starts.
                    Log.d("UT Disp Next Page Token", nextPageToken);
                }
                return itemView;
            }
        };
        // The adapter is attached only when the ListView exists.
        if (videosFound != null) {
            videosFound.setAdapter(adapter);
        }
    }

    //-------------------------------------------------------
    //methods for shuffle cache file
    //-------------------------------------------------------
    public void GetShuffleCacheFromFile(boolean AlwaysGetNew)
    {
        // AlwaysGetNew true, from the update-shuffle menu item, skips the cache and refetches.
        Log.d("DisplayChannelActivity", "Trying to load shuffle cache from file");

        FileHelper mShuffleCacheFile = new FileHelper(appContext);

        Log.d("DisplayChannelActivity", "Etag Current:" + etagCurrent);
        Log.d("DisplayChannelActivity", "Etag Saved:" + etagSaved);
        // When the etags differ the user is told the channel changed, and the condition below then
        // fails, so a fresh pool is fetched.
        if (!etagSaved.equals(etagCurrent))
        {
            //etag's dont match
            Toast.makeText(getBaseContext(), R.string.DC_ChannelHasUpdated, Toast.LENGTH_SHORT).show();
        }
        //shuffled list in file exhist
        if (mShuffleCacheFile.existsShuffle(channelID) && AlwaysGetNew==false && etagSaved.equals(etagCurrent)) {
            // The cache is used only when a file exists for this channel, no refetch was asked
            // for, and the etags match.
            Log.d("DisplayChannelActivity", "file Does exist so trying to load");
            Toast.makeText(getBaseContext(), R.string.DC_loadingShuffleCache, Toast.LENGTH_SHORT).show();


            // Clears the old pool and token, so no earlier paging mixes with the loaded list.
            shuffledResults = null; //clean it out for new one
            shuffledNextPageToken = null;

            //load the shuffled list from the file
            shuffledResults = mShuffleCacheFile.loadShuffle(channelID);

            //open the list that has been loaded; an unreadable file keeps the plain list
            if (shuffledResults != null) shuffleON();
            else {
                // When the file cannot be loaded, the plain list stays on screen and shuffle is
                // not applied.
                Toast.makeText(getBaseContext(), R.string.DC_FailedToLoadShuffle, Toast.LENGTH_SHORT).show();
            }

        } else {
            //file does not exhist
            GetShuffleFresh();
        }
    }
    //-------------------------------------------------------
    // no shuffle list avaliable so need to make it
    public void GetShuffleFresh()
    {
        // Starts the pool over from the first page: empty list, null token.
        Log.d("DisplayChannelActivity", "file Does NOT exist, so getting new");
        Log.d("DisplayChannelActivity", "GetShuffle");
        shuffledResults = null; //clean it out for new one
        shuffledNextPageToken = null;

        getShuffleList(channelID, null, ContentType, null);
    }
    //-------------------------------------------------------

    public void GetShufflePages()
    {
        // Fetches another page while the channel has more pages and the pool is below shuffleSize.
        if (shuffledNextPageToken != null && shuffledResults.size() < shuffleSize) {
            Log.d("DisplayChannelActivity", "GetShuffle Getting another page");
            Toast.makeText(getBaseContext(), getString(R.string.DC_Loading) +
                    String.valueOf(shuffledResults.size()) + getString(R.string.DC_VideoListForShuffle),Toast.LENGTH_SHORT).show();
            getShuffleList(channelID, shuffledNextPageToken, ContentType, null);
        } else {
            // Otherwise the pool is complete: it is saved and then shown.
            Toast.makeText(getBaseContext(), getString(R.string.DC_SavingCache) +
                    String.valueOf(shuffledResults.size()) + getString(R.string.DC_VideosInList), Toast.LENGTH_SHORT).show();
            FileHelper mShuffleCache = new FileHelper(appContext);
            // The cache file is keyed by the channel ID, so each channel has its own shuffled
            // list.
            mShuffleCache.saveShuffle(channelID, (ArrayList) shuffledResults); //save list for automated use next time

            //save out the etag so if channel updated we know it
            prefshuffle.putString(channelID + "_ETAG", etagCurrent);
            // Now that shuffledResults is set, shuffleON shuffles and shows it instead of loading
            // it again.
            shuffleON();
        }

    }
    //-------------------------------------------------------

    public void GetVideos()
    {
        // A null adapter makes listContent treat the next result as a first page and replace the
        // list.
        adapter = null;
        nextPageToken = null;
        // A new set forgets earlier tokens, so paging works again after a search is cleared.
        nextPageHashSet = new HashSet<String>();
        listContent(channelID, null, ContentType, null);
        Log.d("DisplayChannelActivity", "Do List Content = " + ContentType);
    }

    //-------------------------------------------------------
    // on create
    //-------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GA
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        appContext = getApplicationContext();
        // Two stores: the "shuffle" store for per-channel state and the default helper for app
        // settings.
        prefshuffle = new PrefHelper(appContext,"shuffle");

        pref = new PrefHelper(appContext);
        //setup theme
        setTheme(pref.getPrefTheme());

        channelAutoPlay = pref.getBool("channelAutoPlay", false);

         //Get the content type
        ContentType = getIntent().getStringExtra("TYPE");
        // The channel or playlist ID sent to every fetch and used as the key for the shuffle
        // state.
        channelID = getIntent().getStringExtra("ID");

        //get etag if we have a saved one
        etagSaved = prefshuffle.getString(channelID + "_ETAG", "Empty");

        // The remembered shuffle flag decides whether listContent builds or loads a shuffle after
        // the first page.
        channelShuffleMode = prefshuffle.getBool(channelID, false);

        channelShuffleModeTitle = channelShuffleMode?"(Shuffled)":"";

        //Target number of videos in the shuffle list
        shuffleSize = pref.getIntFromString("channelShuffleSize", "50");

        //we now need to determine if the videos activity loads automatically or a search box is shown
        //we use pref for channel and playlist videos
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean HideSearch = prefs.getBoolean("channelHideSearch", false);
        playerStyle = prefs.getString("playerStyle","DEFAULT");

        setContentView(R.layout.activity_display_channels);
        videosFound = (ListView) findViewById(R.id.videos_found);

        // Created on the main thread, so the runnables posted from the fetch threads run there.
        handler = new Handler();

        //set the actionbar title

        ABar = getActionBar();
        ABar.setTitle(channelShuffleModeTitle + getIntent().getStringExtra("CONTENT_NAME"));

        //we use the same layout for channel, playlist and search youtube
        //but we need to know if we are searching or paging through content
        searchMode = false;
        //override for playlist search
        if (ContentType.equals("playlist") || HideSearch)
        {hideSearch = true;}else{hideSearch = false;}

        addClickListener();

        // Starts the first page fetch. youtubeAvailable is set after it but is read only when a
        // row is tapped.
        GetVideos();

        youtubeAvailable = IsYoutubeAvailible();

    }


    // ---------------------------------------------------
    //action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.displaychannels_activity_actions, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);// Associate searchable configuration with the SearchView


        // Get the search menu item.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        //set the channelAutoPlay check state
        MenuItem autoPlayCheck = menu.findItem(R.id.action_autoplay);
        // The checkable items reflect the current autoplay and shuffle state each time the menu is
        // built.
        autoPlayCheck.setChecked(channelAutoPlay);

        MenuItem shuffleModeCheck = menu.findItem(R.id.action_shuffleMode);
        shuffleModeCheck.setChecked(channelShuffleMode);


        // Get the SearchView and set the searchable configuration

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        //setup clear search
        searchClose = menu.findItem(R.id.clearsearch);
        // The clear-search item stays hidden until a query is submitted.
        searchClose.setVisible(false);
        mSearchView.onActionViewCollapsed();

        // Hides both the search view and its menu item when search is turned off.
        if (hideSearch) {
            mSearchView.setVisibility(View.GONE);
            searchItem.setVisible(false);
        }
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; only a submitted query starts a search.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // searchMode stays true until the search is cleared, so getView does not page
                // the search results.
                searchMode = true;
                searchTerm = query;
                // Runs the search on a worker thread; the results replace the list when they
                // arrive.
                searchOnYoutube(searchTerm);
                mSearchView.clearFocus();
                // Shows the clear item, the way back to the paged list.
                searchClose.setVisible(true);
                return true;
            }
        };
        //when search button hit
        mSearchView.setOnQueryTextListener(textChangeListener);

        // Listen to search view items on click event.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            // Expanding the search view needs no extra action here.
            @Override
            public void onClick(View arg0) {
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
    // -------------------------------------------------------------------------
    //menu actions
    // ------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_autoplay:
                // Checkable menu items do not toggle themselves, so the state is flipped here and
                // saved to the settings.
                if (item.isChecked()) {
                    item.setChecked(false);
                    channelAutoPlay = false;
                    Toast.makeText(getBaseContext(), R.string.DC_AutoPlayOff, Toast.LENGTH_SHORT).show();
                    pref.putBool("channelAutoPlay", false);
                } else {
                    item.setChecked(true);
                    channelAutoPlay = true;
                    Toast.makeText(getBaseContext(), R.string.DC_AutoPlayOn, Toast.LENGTH_SHORT).show();
                    pref.putBool("channelAutoPlay", true);
                }
                return true;


            // The check mark mirrors the mode: unchecked turns shuffle on, checked restores the
            // plain list.
            case R.id.action_shuffleMode:
                if (item.isChecked()) {
                    item.setChecked(false);
                    shuffleOFF();
                } else {
                    item.setChecked(true);
                    shuffleON();
                }
                return true;

            // Forces a new pool to be fetched and saved, even when a valid cache exists.
            case R.id.action_updateShuffle:
                GetShuffleCacheFromFile(true);
                return true;

            // Leaves search mode and reloads from the first page, which replaces the search
            // results and lets paging run again.
            case R.id.clearsearch:
                searchClose.setVisible(false);
                mSearchView.onActionViewCollapsed();
                searchMode = false;
                GetVideos();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    //-----GA
    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view hit each time the activity resumes, not only when it is first
        // created.
        mTracker.setScreenName("DisplayChannels");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
