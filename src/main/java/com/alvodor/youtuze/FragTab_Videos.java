/*
 * Shows a grid or list of videos built from the stored SavedVideos entries and opens a player when
 * one is tapped. onResume reads those entries through PrefHelper as a list of search strings, one
 * string per page, and starts a search for the first one. searchOnYoutube fetches results on a
 * background thread and posts them back through handler. updateVideosFound then builds the adapter
 * over searchResults, whose getView asks for the next page when the last row is drawn. onCreate
 * must run before onCreateView, which must run before onResume, because each sets up state that
 * the later steps read.
 */
package com.alvodor.youtuze;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;
import com.alvodor.youtuze.pro.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FragTab_Videos extends Fragment {

    private Context appContext;
    private GridView videosFound;
    /**
     * Backing list of the adapter: the first page replaces it, and later pages are appended to it
     * in place.
     */
    private List<VideoItem> searchResults;
    private Handler handler;
    private ArrayAdapter<VideoItem> adapter;
    private String playerStyle;
    /**
     * One search string per page, indexed by listPageCurrent; listPageCount holds its size.
     */
    private List<String> savedChannelsList;
    private int listPageCount;
    private int listPageCurrent;
    private String savedChannelsString;
    /**
     * The SavedVideos keys as they were at the last search; when the stored keys differ from this,
     * onResume starts the paging over.
     */
    private String fullChannelListString;
    private PrefHelper pf;
    /**
     * Layout resource for each item, chosen in onResume from the channelLayoutType preference and
     * used by the adapter when it inflates rows.
     */
    private int itemLayoutType;
    private SharedPreferences prefs;

/**
 * Returns true only if the YouTube app is installed and its enabled setting is not one of the
 * three disabled states; the default state counts as enabled.
 */
private boolean IsYoutubeAvailible() {
    if(YouTubeIntents.isYouTubeInstalled(appContext)){

        boolean bEnabled = true;
        int ieState = appContext.getPackageManager().getApplicationEnabledSetting("com.google.android.youtube");
        switch( ieState ) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                bEnabled = false;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            default:
                break;
        }
    return bEnabled;
    }else
    {
    return false;
    }

}

    private void addClickListener() {

        videosFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                Intent intent;
                // The alternative player is used when the preference asks for it or the official
                // app cannot be launched.
                if(playerStyle.equals("ALTERNATIVE") || !IsYoutubeAvailible()) {
                    intent = new Intent(appContext, PlayerAltActivity.class);
                }
                else {
                    intent  = new Intent(appContext, PlayerActivity.class);
                }
                // position indexes searchResults directly, because that list is the adapter's
                // backing list.
                intent.putExtra("VIDEO_ID", searchResults.get(position).getId());
                intent.putExtra("CONTENT_NAME", searchResults.get(position).getTitle());
                startActivity(intent);
            }
        });

    }

    /**
     * The network call runs off the UI thread. handler was created on the UI thread in
     * onCreateView, so the posted Runnable touches the adapter and the views safely. Example: with
     * no adapter yet, page 0 sets searchResults and builds the adapter; page 1 then finds a
     * non-empty adapter and is appended.
     */
    private void searchOnYoutube(final String keywords){
        new Thread(){
            public void run(){
                YoutubeConnector yc = new YoutubeConnector(getActivity(), "video");
                final List<VideoItem> newSearchResults = yc.getvideolist(keywords);
                handler.post(new Runnable(){
                    public void run() {
                        if (adapter == null || adapter.getCount() < 1) {
                            Log.d("YT:Frag Videos", "Adapter is null or count is less than 1 -search");
                            searchResults = newSearchResults;
                            updateVideosFound();
                        } else {
                            Log.d("YT:Frag Videos", "Adapter is NOT null -search");
                            // searchResults backs the adapter, so appending here and notifying
                            // shows the new page without rebuilding the adapter.
                            // A failed page (null) leaves the grid as it is.
                            if (newSearchResults != null) searchResults.addAll(newSearchResults);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    private void updateVideosFound(){
        // A new adapter is built only when there are results and the fragment is still attached. A
        // null result on an attached fragment shows the MainActivity no-results toasts instead.
        if(searchResults != null & getActivity() != null) {
            adapter = new ArrayAdapter<VideoItem>(appContext, itemLayoutType, searchResults) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are reused, and only missing ones are inflated with the
                    // current itemLayoutType.
                    if (convertView == null) {
                        convertView = getActivity().getLayoutInflater().inflate(itemLayoutType, parent, false);
                    }
                    ImageView thumbnail = (ImageView) convertView.findViewById(R.id.video_thumbnail);
                    TextView title = (TextView) convertView.findViewById(R.id.video_title);
                    TextView description = (TextView) convertView.findViewById(R.id.video_description);

                    VideoItem searchResult = searchResults.get(position);

                    Picasso.with(appContext).load(searchResult.getThumbnailURL()).into(thumbnail);
                    title.setText(searchResult.getTitle());
                    description.setText(searchResult.getDescription());

                    // Drawing the last row loads the next page while any remain. Example: with
                    // listPageCount 3, the counter goes 0 to 1 to 2, and at 2 the check 2 < 2
                    // fails, so paging stops.
                    if(position == getCount()-1) {
                        Log.d("YT: Frag Videos", "End of list");

                        Log.d("YT: Total Pages", String.valueOf(listPageCount));

                        if(listPageCurrent < listPageCount -1) {
                                listPageCurrent++;
                                Log.d("YT:listPageCurrent", String.valueOf(listPageCurrent));

                                searchOnYoutube(savedChannelsList.get(listPageCurrent));
                                Log.d("YT: List", savedChannelsList.get(listPageCurrent));
                        }
                    }

                    return convertView;
                }
            };
            videosFound.setAdapter(adapter);
        }
        else if(getActivity() != null){
            ((MainActivity)getActivity()).NoResults();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("FRAG TAB Videos", "on Attach");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the Activity, so it is kept for Picasso, the adapter
        // and the intents across configuration changes.
        appContext = getActivity().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        playerStyle = prefs.getString("playerStyle", "DEFAULT");
        // The instance is kept across configuration changes, so adapter and the page fields
        // survive. onCreateView still resets the page counter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("FRAG TAB Videos", "On Create View");
        View rootView = inflater.inflate(R.layout.fragtab_videos_layout, container, false);
        videosFound = (GridView)rootView.findViewById(R.id.videos_found);
        // Each new view starts again from the first page.
        listPageCurrent = 0;
        fullChannelListString = "";
        // Created here on the UI thread so that searchOnYoutube can post its results back to this
        // thread.
        handler = new Handler();
        addClickListener();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("FRAG TAB Videos", "on Resume");

        if(appContext != null)
            Log.d("FRAG TAB Videos", "on Resume - getactive is not null");


        // The grid setting gives four columns of grid items; any other value gives a single-column
        // list.
        if (prefs.getString("channelLayoutType", "grid").equals("grid")) {
            videosFound.setNumColumns(4);
            itemLayoutType = R.layout.video_item_grid;
        } else {
            videosFound.setNumColumns(1);
            itemLayoutType = R.layout.video_item;
        }

        pf = new PrefHelper(appContext);

        String testsaved = pf.getKeysFromHashMap("SavedVideos");

        // When the stored keys have changed since the last search, the adapter is dropped and
        // paging restarts, so the block below runs a fresh search.
        if (testsaved != null && !fullChannelListString.equals(testsaved)) {

            Log.d("YT:FRAG TAB", "videos have changed");

            adapter = null;
            listPageCurrent = 0;
            fullChannelListString = pf.getKeysFromHashMap("SavedVideos");
        }

        // Each element is passed whole to searchOnYoutube as the keywords for one page.
        savedChannelsList = pf.getKeysListFromHashMap("SavedVideos", 50);
        if (savedChannelsList != null) {
            savedChannelsString = savedChannelsList.get(listPageCurrent);
            listPageCount = savedChannelsList.size();
        }

        if (savedChannelsString != null) {
            // The search runs only from the first page with no adapter, so resuming with unchanged
            // keys keeps the current results.
            if (listPageCurrent < 1 && adapter == null) {
                Log.d("YT:FRAG TAB Playlist", "normal search is being made");
                Log.d("YT:playlist pages", String.valueOf(listPageCount));
                Log.d("YT:pl search string", savedChannelsString);
                searchOnYoutube(savedChannelsString);
            }
        }

        // Hides the Activity's add_channels_here view while this tab is resumed.
        getActivity().findViewById(R.id.add_channels_here).setVisibility(View.INVISIBLE);

    }
}
