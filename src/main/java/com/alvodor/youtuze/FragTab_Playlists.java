/*
 * Shows the user's saved playlists in a grid or a one-column list, fetching one saved entry per
 * page on a worker thread and appending each page when the last row is drawn. onResume picks the
 * layout, reads the SavedPlaylists keys through PrefHelper, resets paging when their joined string
 * has changed, and starts the first fetch only at page 0 with no adapter. Results reach the main
 * thread through handler; a failed fetch shows a toast with the connection checker's reason.
 * Because the instance is retained, it keeps its adapter and page across rotation, and
 * onCreateView hands the kept adapter to the new grid.
 */
package com.alvodor.youtuze;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvodor.youtuze.pro.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FragTab_Playlists extends Fragment{
    private List<VideoItem> searchResults;
    private GridView videosFound;
    private int itemLayoutType;
    private Handler handler;
    private ArrayAdapter<VideoItem> adapter;
    /**
     * Saved playlist keys read from SavedPlaylists, one per page; listPageCurrent indexes the last
     * one fetched and listPageCount is the list's size.
     */
    private List<String> savedChannelsList;
	private int listPageCurrent;
    private int listPageCount;
    private String savedChannelsString;
    private PrefHelper pf;
    /**
     * Joined key string from the last reset, compared in onResume to spot added or reordered
     * playlists.
     */
    private String fullChannelListString;
    
    private void addClickListener(){
        videosFound.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
            	Intent i = new Intent(getActivity().getApplicationContext(),DisplayChannelsActivity.class);
                i.putExtra("TYPE", "playlist");
                // position indexes searchResults because the adapter wraps that same list.
                i.putExtra("ID", searchResults.get(position).getId());
                i.putExtra("CONTENT_NAME",searchResults.get(position).getTitle());
                startActivity(i);
            }
        });
    }

 @Override 
public void onAttach(Activity a)
{
	// Adapter and page are left as they are, so a retained instance resumes without a new fetch
	// unless the saved keys changed.
	super.onAttach(a);
	 Log.d("FRAG TAB PLAYLISTS", "on Attach");
}

    private void searchOnYoutube(final String keywords){
    	 new Thread(){
            public void run(){
            	YoutubeConnector yc = new YoutubeConnector(getActivity(),"playlist");
                // Runs on the worker thread, with a local result so page fetches running at once
                // don't share it. Only the list half of the pair is used.
                Pair<List<VideoItem>, String> pairResults = yc.getplaylistlist(keywords,null);
                List<VideoItem> newSearchResults=null;
      
                // A null pair leaves the page null, which takes the toast branch below.
                if(pairResults!=null) newSearchResults = pairResults.first;
                // Final copy so the posted block can capture it.
                final  List<VideoItem> foundSearchResults=newSearchResults;
                handler.post(new Runnable(){
                    public void run(){
                    	// A null page never touches the grid, so whatever is already shown stays.
                    	if(foundSearchResults!=null){
                    	if(adapter!=null && adapter.getCount()>=1){
                    		Log.d("YT:Frag Playlists", "Adapter is NOT null -search");
                    		// searchResults is the adapter's own list, so appending and notifying
                    		// extends the grid in place.
                    		searchResults.addAll(foundSearchResults);
                    		adapter.notifyDataSetChanged(); 
                    	}
                    	else{
                    		Log.d("YT:Frag Playlists", "Adapter is null or count is less than 1 -search");
                    		searchResults = foundSearchResults;
                    		updateVideosFound();
                    	}
                    	}
                    	else if(getActivity() !=null){
                    		// The toast runs only while the fragment is attached, since the reason
                    		// is built from the activity.
                    		ConnectionChecker cc = new ConnectionChecker(getActivity());
                           	Toast.makeText(getActivity(), cc.GetFailedReason(), Toast.LENGTH_SHORT).show();
                    	}
                    	}
                });
            }
        }.start();
    }

    private void updateVideosFound(){
        if(searchResults != null & getActivity() !=null ){
        	adapter = new ArrayAdapter<VideoItem>(getActivity().getApplicationContext(), itemLayoutType, searchResults){
        		
        		@Override
    			public View getView(int position, View convertView, ViewGroup parent){
    			if(convertView == null){
                    // Rows are inflated only when the grid has none to recycle; a recycled row is
                    // rebound below.
                    convertView = getActivity().getLayoutInflater().inflate(itemLayoutType, parent, false);
            	}
            ImageView thumbnail = (ImageView)convertView.findViewById(R.id.video_thumbnail);
            TextView title = (TextView)convertView.findViewById(R.id.video_title);
            TextView description = (TextView)convertView.findViewById(R.id.video_description);
            	
            VideoItem searchResult = searchResults.get(position);
            Picasso.with(getActivity().getApplicationContext()).load(searchResult.getThumbnailURL()).into(thumbnail);
            title.setText(searchResult.getTitle());
            description.setText(searchResult.getDescription());
            
            if(position == getCount()-1)
            {
            	 //End of list reached - load the next saved playlist page
            	Log.d("YT: Frag Playlists","End of list");
            	Log.d("YT: Total Pages",String.valueOf(listPageCount));
            	// Example: four saved keys give listPageCount 4. Each time the last row is drawn,
            	// the page advances from 0 to 1, 1 to 2 and 2 to 3, then stops at 3.
            	if(listPageCurrent<listPageCount-1)
            	{
                    listPageCurrent++;
                    Log.d("YT:listPageCurrent", String.valueOf(listPageCurrent));
                    searchOnYoutube(savedChannelsList.get(listPageCurrent));
                    Log.d("YT: List",savedChannelsList.get(listPageCurrent));
                }     	  
            }

        	return convertView;	
    	}
    };
    	// videosFound is null before onCreateView; the adapter is still kept and is attached there
    	// later.
    	if(videosFound!=null)videosFound.setAdapter(adapter);
        }else if(getActivity() !=null){
        	((MainActivity)getActivity()).NoResults();
        }
    }

     @Override
     public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        listPageCurrent=0;
        fullChannelListString="";
        this.setRetainInstance(true);

     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	Log.d("FRAG TAB Playlists", "On Create View");
        View v = inflater.inflate(R.layout.fragtab_playlists_layout, container, false);
        videosFound = (GridView)v.findViewById(R.id.videos_found);
        // A retained instance keeps its adapter across rotation; the new grid is given it here.
        if(adapter!=null) videosFound.setAdapter(adapter);
        handler = new Handler();
        addClickListener();
        return v;
    }


    @Override
    public void onResume(){
    	super.onResume();
    	Log.d("FRAG TAB PLAYLISTS", "on Resume");
    	if (getActivity().getApplicationContext() != null) {
    	    Log.d("FRAG TAB PLAYLISTS", "on Resume - getactive is not null");
    	}
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String channelLayoutPref = prefs.getString("channelLayoutType", "grid"); 

        if(channelLayoutPref.equals("grid")){
            videosFound.setNumColumns(4);
            itemLayoutType = R.layout.video_item_grid;
            
        }
        else{
            // Any value other than "grid" gives the one-column list layout.
            videosFound.setNumColumns(1);
            itemLayoutType = R.layout.video_item;
        }
        pf= new PrefHelper(getActivity().getApplicationContext());
        String tmplist=pf.getKeysFromHashMap("SavedPlaylists");
        if(tmplist!=null)
        {
        	if(!fullChannelListString.equals(tmplist)){
        		Log.d("YT:FRAG TAB", "playlists have changed");
        	//if playlists from prefs have changed (a new one was added or added order changed) then reset everything to normal
        		adapter = null;
        		listPageCurrent = 0;
        		fullChannelListString = pf.getKeysFromHashMap("SavedPlaylists");
        	}
        }
        
        // get below throws if a non-null saved list is empty.
        savedChannelsList = pf.getKeysListFromHashMap("SavedPlaylists",50);
        if(savedChannelsList!=null)
        {
        	savedChannelsString = savedChannelsList.get(listPageCurrent);
        	listPageCount = savedChannelsList.size();
        }
        
        // With no saved playlists and no earlier key, nothing is fetched; there is no fallback
        // search here.
        if(savedChannelsString!=null){
        	if(listPageCurrent<1 & adapter==null)
        	{
        		Log.d("YT:FRAG TAB Playlist", "normal search is being made");
        		Log.d("YT:playlist pages", String.valueOf(listPageCount));
        		Log.d("YT:pl search string",savedChannelsString);
            	searchOnYoutube(savedChannelsString);
        	}
        }
   
    	// The add-channels hint is hidden on every resume, whether or not any playlists are saved.
    	getActivity().findViewById(R.id.add_channels_here).setVisibility(View.INVISIBLE);
      }

}
