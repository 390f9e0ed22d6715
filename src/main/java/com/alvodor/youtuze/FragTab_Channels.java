/*
 * Shows the user's saved channels in a grid or a one-column list, fetching one saved entry per
 * page on a worker thread and appending each page when the last row is drawn. onResume picks the
 * layout, reads the saved keys through PrefHelper, resets paging when their joined string has
 * changed, and starts the first fetch only when nothing is loaded. Results come back to the main
 * thread through handler: the first page builds the adapter over searchResults, and later pages
 * are appended to that list. The instance is retained across configuration changes, and onAttach
 * clears the adapter and page so onResume loads from the first page again.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvodor.youtuze.pro.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FragTab_Channels extends Fragment{
    /**
     * Saved keys, one per page; listPageCurrent indexes the last one fetched and listPageCount is
     * the list's size.
     */
    private List<String> savedChannelsList;
    private List<VideoItem> searchResults;
    private GridView videosFound;
    private int itemLayoutType;
    private Handler handler;
    private ArrayAdapter<VideoItem> adapter;
    private int listPageCurrent;
    private int listPageCount;
    private String savedChannelsString;
    private PrefHelper pf;
    /**
     * Joined saved-key string from the last reset, compared in onResume to spot added or reordered
     * channels.
     */
    private String fullChannelListString;
    
    private void addClickListener(){
        videosFound.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
            	Intent i = new Intent(getActivity().getApplicationContext(),DisplayChannelsActivity.class);
                i.putExtra("TYPE", "channel");
                // position indexes searchResults because the adapter was built over that same
                // list.
                i.putExtra("ID", searchResults.get(position).getId());
                i.putExtra("CONTENT_NAME",searchResults.get(position).getTitle());
                startActivity(i);
            }
        });
    }


    private void searchOnYoutube(final String keywords){
    	 new Thread(){
    		// Written on the worker thread and read in the posted block; Handler.post orders the
    		// write before the read.
    		List<VideoItem> newSearchResults;
            public void run(){
            	YoutubeConnector yc = new YoutubeConnector(getActivity(),"channel");
                newSearchResults = yc.getchannellist(keywords);
                // handler was made on the main thread in onCreateView, so the block below runs
                // there and can touch the adapter and views.
                handler.post(new Runnable(){
                    public void run(){
                    	if(adapter!=null && adapter.getCount()>=1){
                    		Log.d("YT:Frag Channel", "Adapter is NOT null -search");
                    		// searchResults is the same list the adapter was built with, so
                    		// appending to it and notifying updates the grid in place.
                    		// A failed page (null) leaves the grid as it is.
                    		if(newSearchResults!=null) searchResults.addAll(newSearchResults);
                    		adapter.notifyDataSetChanged(); 
                    	}
                    	else{
                    		// A null page here makes searchResults null, which makes
                    		// updateVideosFound call NoResults instead of building an adapter.
                    		Log.d("YT:Frag Channel", "Adapter is null or count is less than 1 -search");
                    		searchResults = newSearchResults;
                    		updateVideosFound();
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
            	 //End of list reached - load the next saved channel page
            	Log.d("YT: Frag Channel","End of list");
            	Log.d("YT: Total Pages",String.valueOf(listPageCount));
            	// Paging example: three saved keys give listPageCount 3. Drawing the last row
            	// fetches index 1, then index 2, and at 2 the test fails, so fetching stops.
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
    	videosFound.setAdapter(adapter);
        }else if(getActivity() !=null){
                    	 ((MainActivity)getActivity()).NoResults();}
    }
    
 @Override 
public void onAttach(Activity a)
{
	super.onAttach(a);
	 Log.d("FRAG TAB CHANNELS", "on Attach");
	 adapter = null;
	 listPageCurrent = 0;
}


    @Override
     public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        listPageCurrent=0;
        fullChannelListString="";
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	Log.d("FRAG TAB CHANNELS", "On Create View");
        View v = inflater.inflate(R.layout.fragtab_channels_layout, container, false);
        videosFound = (GridView)v.findViewById(R.id.videos_found);
        handler = new Handler();
        addClickListener();
        return v;
    }


    @Override
    public void onResume(){
    	super.onResume();
    	Log.d("FRAG TAB CHANNELS", "on Resume");
    	if (getActivity().getApplicationContext() != null) {
    	    Log.d("FRAG TAB CHANNELS", "on Resume - getactive is not null");
    	}
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String channelLayoutPref = prefs.getString("channelLayoutType", "grid"); 

        // Any value other than "grid" gives the one-column list layout.
        if(channelLayoutPref.equals("grid")){
            videosFound.setNumColumns(4);
            itemLayoutType = R.layout.video_item_grid;
            
        }
        else{
            videosFound.setNumColumns(1);
            itemLayoutType = R.layout.video_item;
        }
        pf= new PrefHelper(getActivity().getApplicationContext());
        String tmplist=pf.getKeysFromHashMap("SavedChannels");
        if(tmplist!=null) 
        {
        	Log.d("YT:FRAG TAB", "tmplist not null");
        	if(!fullChannelListString.equals(tmplist)){
        		Log.d("YT:FRAG TAB", "channels have changed");
        	//if channels from prefs have changed (a new one was added or added order changed) then reset everything to normal
        		adapter = null;
        		listPageCurrent = 0;
        		fullChannelListString = pf.getKeysFromHashMap("SavedChannels");
        	}
        }
        
        // get below throws if a non-null saved list is empty.
        savedChannelsList = pf.getKeysListFromHashMap("SavedChannels",50);
        if(savedChannelsList!=null)
        {
        	savedChannelsString = savedChannelsList.get(listPageCurrent);
        	listPageCount = savedChannelsList.size();
        }
        // Fetch only when nothing is loaded yet, meaning page 0 and no adapter; a resume with the
        // grid already filled makes no request.
        if(savedChannelsString!=null && listPageCurrent<1 & adapter==null)
        {
        		Log.d("YT:FRAG TAB CHANNELS", "normal search is being made");
        		Log.d("YT:channel pages", String.valueOf(listPageCount));
            	searchOnYoutube(savedChannelsString);
            	getActivity().findViewById(R.id.add_channels_here).setVisibility(View.INVISIBLE);
        }
        else if(savedChannelsList==null)
        {
        	// With no saved channels, a fixed default string is searched and the add-channels hint
        	// is shown.
        	adapter = null;
        	Log.d("YT:FRAG TAB CHANNELS", "channels Preference was null");
            savedChannelsString="UCswvA3NGJDZi2hLM4-RTuew";
            searchOnYoutube(savedChannelsString);
            getActivity().findViewById(R.id.add_channels_here).setVisibility(View.VISIBLE);
        }

      }
    
}
