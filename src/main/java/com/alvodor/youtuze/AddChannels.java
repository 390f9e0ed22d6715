/*
 * An Android activity that searches YouTube for channels, playlists and videos and keeps the
 * results the user picks in three saved maps, which are written to preferences through PrefHelper
 * under "SavedChannels", "SavedPlaylists" and "SavedVideos". The action bar tabs set SMode, which
 * decides both which pair of list views is shown and which branch searchOnYoutube runs. A
 * submitted query starts a fresh search, and each found-list adapter asks for the next page when
 * its last row is drawn. Searches run on a new thread and hand results back to the UI thread
 * through handler. Tapping a found row adds it to the matching map, persists it and rebuilds the
 * saved list, and the delete menu removes the checked rows.
 */
package com.alvodor.youtuze;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alvodor.youtuze.pro.R;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in fields shared by UI callbacks and the search thread; SMode holds one of the
 * tab tags "Channels", "Playlists" or "Videos", and most methods branch on it.
 */
public class AddChannels extends Activity {
	/**
	 * Static, and assigned in onCreate to the application context; PrefHelper, ImportExportHelper,
	 * toasts and InternetCheck all use it, so it must be set before any of them run.
	 */
	public static Context contextOfApp;
	/**
	 * One listener is shared by all three tabs; instead of swapping fragments it toggles the
	 * visibility of the six list views inside one layout.
	 */
	ActionBar.TabListener TabNoFragListener = new ActionBar.TabListener() {

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// The tag set in onCreate becomes SMode, so the tags and the string literals compared
			// throughout the class must stay identical.
			SMode = tab.getTag().toString();

			// The channels tooltip (type 0) is shown only when no saved channel map exists at all;
			// a map that is loaded but empty counts as existing and hides it.
			if (SMode.equals("Channels")) {
				if (mSearchView != null) {
					mSearchView.setVisibility(View.VISIBLE);
				}
				ABar.setTitle(R.string.ManageChannels);
				LeftText.setText(R.string.ChannelsFound);
				RightText.setText(R.string.SavedChannels);
				playlistsFound.setVisibility(View.GONE);
				playlistsSaved.setVisibility(View.GONE);
				videosFound.setVisibility(View.GONE);
				videosSaved.setVisibility(View.GONE);
				channelsFound.setVisibility(View.VISIBLE);
				channelsSaved.setVisibility(View.VISIBLE);
				// The visibility changes alone don't re-measure the parent, so the layout is
				// requested again for the newly visible lists.
				layoutmain.requestLayout();

				if (savedChannelsHash == null) {
					showToolTip(true, 0);
				} else {
					showToolTip(false, 0);
				}
			} else if (SMode.equals("Playlists")) {
				showToolTip(false, 0);
				ABar.setTitle(R.string.ManagePlaylists);
				LeftText.setText(R.string.Playlists_Found);
				RightText.setText(R.string.Saved_Playlists);
				channelsFound.setVisibility(View.GONE);
				channelsSaved.setVisibility(View.GONE);
				videosFound.setVisibility(View.GONE);
				videosSaved.setVisibility(View.GONE);
				playlistsFound.setVisibility(View.VISIBLE);
				playlistsSaved.setVisibility(View.VISIBLE);
				layoutmain.requestLayout();
				// playlists from a channel: load them directly and disable search
				if(playlistChannelCheck){
					if (mSearchView != null) {
						mSearchView.setVisibility(View.GONE);
					}
					// Empty keywords with freshSearch true reset the playlist paging state, and
					// because playlistChannelCheck is set, the search thread fetches the channel's
					// playlists instead of running a keyword search.
					searchOnYoutube("", true);
					
				} else {
					if (mSearchView != null) {
						mSearchView.setVisibility(View.VISIBLE);
					}
				}

			} else if (SMode.equals("Videos")) {
				if (mSearchView != null) {
					mSearchView.setVisibility(View.VISIBLE);
				}
				showToolTip(false, 0);
				ABar.setTitle(R.string.Manage_Videos);
				LeftText.setText(R.string.Video_Founds);
				RightText.setText(R.string.Saved_Videos);
				channelsFound.setVisibility(View.GONE);
				channelsSaved.setVisibility(View.GONE);
				playlistsFound.setVisibility(View.GONE);
				playlistsSaved.setVisibility(View.GONE);
				videosFound.setVisibility(View.VISIBLE);
				videosSaved.setVisibility(View.VISIBLE);
				layoutmain.requestLayout();
			}

		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {

		}
	};

	private Tracker mTracker;
	private SharedPreferences prefs;
	private ListView playlistsFound;
	private ListView channelsFound;
	private ListView videosFound;
	private ListView channelsSaved;
	private ListView videosSaved;
	private LinearLayout layoutmain;
	private LinearLayout toolTip;
	private ImageView toolTipNav;
	private TextView toolTipText;
	private ListView playlistsSaved;
	/**
	 * A null found adapter means the next search result should replace the list and build a new
	 * adapter; searchOnYoutube nulls these on a fresh search, and a non-null adapter makes results
	 * append as another page.
	 */
	private ArrayAdapter<VideoItem> channelsFoundAdapter;
	private ArrayAdapter<VideoItem> playlistsFoundAdapter;
	private ArrayAdapter<VideoItem> videosFoundAdapter;
	/**
	 * Each found adapter is built over one of these very lists, so addAll on the list followed by
	 * notifyDataSetChanged shows an appended page without a new adapter.
	 */
	private List<VideoItem> searchChannelsResults;
	private List<VideoItem> searchPlaylistsResults;
	private List<VideoItem> searchVideosResults;
	/**
	 * Page tokens that have already been requested. getView can draw the last row many times, and
	 * this set keeps each token from starting more than one request; a fresh search replaces the
	 * set.
	 */
	private HashSet nextPageHashSetChannels;
	private HashSet nextPageHashSetPlaylists;
	private HashSet nextPageHashSetVideos;
	/**
	 * MiniItems rebuilt from the saved maps by makeChannelList; their check flags are what the
	 * delete menu reads back through the adapters.
	 */
	private List<MiniItem> saveChannelsList;
	private List<MiniItem> savePlaylistsList;
	private List<MiniItem> saveVideosList;
	/**
	 * Raises the limit of 1000 saved entries per map; an add is allowed while the size is below
	 * 1000 + rewardchannels, so with 0 a map of 999 accepts one more and a map of 1000 refuses.
	 */
	private int rewardchannels = 0;
	private String searchTerm;
	private String SMode;
	/**
	 * A null token means either no search has run yet or the last page reported no further page;
	 * in both cases no more pages are loaded.
	 */
	private String nextPageTokenChannels;
	private String nextPageTokenVideos;
	private String nextPageTokenPlaylists;
	/**
	 * Read from default shared preferences in onResume, together with the two Boolean flags below,
	 * and used to choose the source of the Playlists tab.
	 */
	private String playlistChannel;
	private String playListIDList;
	private String copyChannelID;
	private Boolean playlistIDCheck;
	private Boolean playlistChannelCheck;
	private SearchView mSearchView;
	private Handler handler;
	private TextView LeftText;
	private TextView RightText;
	private ActionBar ABar;
	/**
	 * Each key is a trimmed YouTube id and each value is "title|timer type"; LinkedHashMap keeps
	 * insertion order, so a newly added id is always the last saved row.
	 */
	private LinkedHashMap<String, String> savedChannelsHash;
	private LinkedHashMap<String, String> savedPlaylistsHash;
	private LinkedHashMap<String, String> savedVideosHash;
	/**
	 * Written by the search thread; pairVideosResults is read again inside the UI runnable, so it
	 * must not be replaced before that runnable runs.
	 */
	private Pair<List<VideoItem>, String> pairChannelsResults;
	private Pair<List<VideoItem>, String> pairVideosResults;
	/**
	 * Built once in setupAlert; every channel long-press creates a new dialog from it.
	 */
	private AlertDialog.Builder builder;

	/**
	 * Cleans a title before it is stored as "title|type": '|' becomes a space so makeChannelList's
	 * split still yields two fields, quotes are dropped, and commas and U+201A become spaces.
	 * Example: A|B, "C" becomes "A B  C".
	 */
	private String StripSpecialChars(String In) {
		String out = In;
		out = out.replaceAll("\\|", " ");
		out = out.replaceAll("'", "");
		out = out.replaceAll("\"", "");
		out = out.replaceAll("\u201a", " ");
		out = out.replaceAll(",", " ");
		return out;

	}

	/**
	 * Wires the three found lists; each tap adds the tapped result to the matching saved map,
	 * persists the whole map and rebuilds the saved list.
	 */
	private void addClickListener() {
		channelsFound.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int getInitialHashsize;
				PrefHelper channelHelper;
				channelHelper = new PrefHelper(contextOfApp);
				// The map is null when preferences held nothing, so it is created on the first
				// add.
				if (savedChannelsHash == null) {
					savedChannelsHash = new LinkedHashMap<String, String>();
					Log.w("Add Channels", ":making new saved channel hash");
				}
				getInitialHashsize = savedChannelsHash.size();
				if (getInitialHashsize < (1000 + rewardchannels)) {

					String Strippedtitle = searchChannelsResults.get(position)
							.getTitle();

					Strippedtitle = StripSpecialChars(Strippedtitle);

					// Re-adding an id that is already saved only overwrites its value: the size
					// stays the same and the entry keeps its original position.
					savedChannelsHash.put(
							searchChannelsResults.get(position).getId().trim(),
							Strippedtitle + "|Global");
					Log.w("Channel ID", searchChannelsResults.get(position)
							.getId().trim());
					channelHelper.putLinkedHashMap("SavedChannels",
							savedChannelsHash);
					// Rebuilding the saved list clears every checkbox, because makeChannelList
					// sets each check to false.
					updateChannelsList();
					showToolTip(false, 0);
					// The list scrolls to the bottom only when the size grew, because a genuinely
					// new id is appended at the end of the LinkedHashMap; a duplicate leaves the
					// scroll position alone.
					if (savedChannelsHash.size() > getInitialHashsize) {
						channelsSaved.setSelection(channelsSaved.getAdapter()
								.getCount() - 1);
					}

				} else {
					// When the cap is reached, three short toasts are queued one after another:
					// the limit with its number, then the two upgrade messages.
					Toast.makeText(
							getBaseContext(),
							contextOfApp.getString(R.string.Max_of) + " "
									+ (1000 + rewardchannels) + " "
									+ contextOfApp.getString(R.string.Channels),
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(),
							contextOfApp.getString(R.string.Please_upgrade),
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(),
							contextOfApp.getString(R.string.to_YouTuze_Pro),
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		// The same flow as for channels, using the "SavedPlaylists" key; it is checked against the
		// same 1000 + rewardchannels limit.
		playlistsFound.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int getInitialHashsize;
				PrefHelper channelHelper;
				channelHelper = new PrefHelper(contextOfApp);
				if (savedPlaylistsHash == null) {
					savedPlaylistsHash = new LinkedHashMap<String, String>();
				}
				getInitialHashsize = savedPlaylistsHash.size();
				if (getInitialHashsize < (1000 + rewardchannels)) {

					String Strippedtitle = searchPlaylistsResults
							.get(position).getTitle();

					Strippedtitle = StripSpecialChars(Strippedtitle);
					savedPlaylistsHash.put(
							searchPlaylistsResults.get(position).getId().trim(),
							Strippedtitle + "|Global");
					channelHelper.putLinkedHashMap("SavedPlaylists",
							savedPlaylistsHash);

					updatePlaylistsList();

					if (savedPlaylistsHash.size() > getInitialHashsize) {
						playlistsSaved.setSelection(playlistsSaved.getAdapter()
								.getCount() - 1);
					}

				} else {
					Toast.makeText(
							getBaseContext(),
							getString(R.string.Max_of) + " "
									+ (1000 + rewardchannels) + " "
									+ getString(R.string.Playlists),
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(), R.string.Please_upgrade,
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(), R.string.to_YouTuze_Pro,
							Toast.LENGTH_SHORT).show();
				}

			}

		});

		// The same flow again for videos, persisted under "SavedVideos".
		videosFound.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int getInitialHashsize;
				PrefHelper channelHelper;
				channelHelper = new PrefHelper(contextOfApp);
				if (savedVideosHash == null) {
					savedVideosHash = new LinkedHashMap<String, String>();
				}
				getInitialHashsize = savedVideosHash.size();
				if (getInitialHashsize < (1000 + rewardchannels)) {

					String Strippedtitle = searchVideosResults.get(position)
							.getTitle();

					Strippedtitle = StripSpecialChars(Strippedtitle);

					savedVideosHash.put(
							searchVideosResults.get(position).getId().trim(),
							Strippedtitle + "|Global");
					channelHelper
							.putLinkedHashMap("SavedVideos", savedVideosHash);

					updateVideosList();
					if (savedVideosHash.size() > getInitialHashsize) {
						videosSaved.setSelection(videosSaved.getAdapter()
								.getCount() - 1);
					}
				} else {
					Toast.makeText(
							getBaseContext(),
							getString(R.string.Max_of) + " "
									+ (1000 + rewardchannels) + " "
									+ getString(R.string.Videos),
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(),
							getString(R.string.Please_upgrade),
							Toast.LENGTH_SHORT).show();
					Toast.makeText(getBaseContext(),
							getString(R.string.to_YouTuze_Pro),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Only the channel results get a long-press action: it records the id and opens the dialog
	 * from setupAlert, whose YES button reads copyChannelID.
	 */
	private void addLongClickListener() {
		channelsFound
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						AlertDialog copyID = builder.create();
						// copyChannelID must be assigned before the dialog is shown, because the
						// YES handler reads the field only when it is pressed.
						copyChannelID = searchChannelsResults.get(position)
								.getId();
						copyID.setTitle(getString(R.string.AlertTitle_CopyChannelID));
						copyID.show();
						Toast.makeText(
								getBaseContext(),
								getString(R.string.Channel_ID) + copyChannelID,
								Toast.LENGTH_SHORT).show();
						// Returning true consumes the long press, so the item click that would add
						// the channel doesn't also fire.
						return true;
					}
				});

	}

	/**
	 * Shows a FileDialog rooted at the public Downloads folder with a ".txt" filter. On save, it
	 * takes the name typed into the dialog, makes sure it ends in ".txt", and writes all three
	 * maps with ImportExportHelper.saveBackup.
	 */
	private void doExport() {
		File mPath = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "");
		final FileDialog fileDialog = new FileDialog(this, mPath, ".txt", null,
				true);
		fileDialog.addSaveListener(new FileDialog.SaveSelectedListener() {
			public void saveSelected(File file) {
				String fileName = fileDialog.newFilename;

				Log.d(getClass().getName(), "selected file dir "
						+ file.toString());
				Log.d(getClass().getName(), "selected file " + fileName);

				if (fileName.equals("") || fileName == null) {
					Toast.makeText(getBaseContext(), "No filename, cannot save!", Toast.LENGTH_SHORT).show();
				} else {
					String logString;
					// Only the last dot counts, and the case is ignored: "Backup.TXT" is kept as
					// is, "backup" becomes "backup.txt", and "notes.txt.bak" becomes
					// "notes.txt.bak.txt".
					int dotIndex = fileName.lastIndexOf('.');
					if (dotIndex != -1
							&& fileName.substring(dotIndex).toLowerCase()
									.equals(".txt")) {
						logString = "extension is ok";
					} else {
						fileName = fileName + ".txt";
						logString = "extension adding now:" + fileName;
					}
					Log.v("AC", logString);
					ImportExportHelper objHelper = new ImportExportHelper(
							contextOfApp);
					objHelper.saveBackup(file.toString() + "/" + fileName,
							savedChannelsHash, savedPlaylistsHash,
							savedVideosHash);
				}
			}
		});
		fileDialog.showDialog();
	}

	/**
	 * Lets the user pick a ".txt" file from Downloads. A file whose name contains "subscription"
	 * in any case is parsed as a YouTube subscription XML; any other file is parsed as a backup
	 * with separate sections.
	 */
	private void doImport() {
		File mPath = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS), "");

		FileDialog fileDialog = new FileDialog(this, mPath, ".txt",
				"subscription", false);
		fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
			public void fileSelected(File file) {
				Log.d(getClass().getName(), "selected file dir "
						+ file.toString());

				if (file.getName().toLowerCase().contains("subscription")) {
					doImportSubscription(file);
				} else {
					doImportWork(file);
				}
			}
		});
		fileDialog.showDialog();
	}

	/**
	 * Merges the channels parsed from a subscription XML into the saved channels. putAll replaces
	 * the titles of ids already saved and appends new ids at the end.
	 */
	private void doImportSubscription(File file) {
		ImportExportHelper objHelper = new ImportExportHelper(contextOfApp);
		// for youtube import subscription manager XML
		LinkedHashMap<String, String> mImport = objHelper
				.getLinkedHashMapFromSubscriptionXML(file);
		// A null result leaves the saved channels and the preferences untouched; only a debug log
		// records it.
		if (mImport != null) {
			if (savedChannelsHash == null) {
				savedChannelsHash = new LinkedHashMap<String, String>();
			}
			savedChannelsHash.putAll(mImport);
			PrefHelper channelHelper = new PrefHelper(contextOfApp);
			channelHelper.putLinkedHashMap("SavedChannels", savedChannelsHash);
			updateChannelsList();
		} else {
			Log.d("import subscription", "import was null");
		}
	}

	/**
	 * Reads the same file three times, once per section name. Each non-null section is merged,
	 * persisted and redrawn on its own, so a file holding only a Videos section changes only the
	 * videos.
	 */
	private void doImportWork(File file) {
		ImportExportHelper objHelper = new ImportExportHelper(contextOfApp);

		LinkedHashMap<String, String> mImport = objHelper.getLinkedHashMap(
				"Channels", file);

		LinkedHashMap<String, String> mImportP = objHelper.getLinkedHashMap(
				"Playlists", file);

		LinkedHashMap<String, String> mImportV = objHelper.getLinkedHashMap(
				"Videos", file);
		if (mImport != null) {
			if (savedChannelsHash == null) {
				savedChannelsHash = new LinkedHashMap<String, String>();
			}
			savedChannelsHash.putAll(mImport);
			PrefHelper channelHelper = new PrefHelper(contextOfApp);
			channelHelper.putLinkedHashMap("SavedChannels", savedChannelsHash);
			updateChannelsList();
		}
		if (mImportP != null) {
			if (savedPlaylistsHash == null) {
				savedPlaylistsHash = new LinkedHashMap<String, String>();
			}
			savedPlaylistsHash.putAll(mImportP);
			PrefHelper channelHelper = new PrefHelper(contextOfApp);
			channelHelper
					.putLinkedHashMap("SavedPlaylists", savedPlaylistsHash);
			updatePlaylistsList();
		}
		if (mImportV != null) {
			if (savedVideosHash == null) {
				savedVideosHash = new LinkedHashMap<String, String>();
			}
			savedVideosHash.putAll(mImportV);
			PrefHelper channelHelper = new PrefHelper(contextOfApp);
			channelHelper.putLinkedHashMap("SavedVideos", savedVideosHash);
			updateVideosList();
		}
	}

	/**
	 * Runs the network request for the current SMode on a new thread and posts the UI update to
	 * handler. freshSearch true clears the adapter, the token and the requested-token set so that
	 * page one replaces the list; false continues from the stored token and appends.
	 */
	private void searchOnYoutube(final String keywords,
			final Boolean freshSearch) {
		// Collapses the search action view before the thread starts, while still on the UI thread.
		mSearchView.onActionViewCollapsed();

		Log.w("YT:Add Search Chan", playlistChannel);

		new Thread() {
			public void run() {
				if (SMode.equals("Channels")) {

					// The reset happens on the worker thread just before the request, so the
					// posted runnable sees the null adapter and builds a new one.
					if (freshSearch) {
						channelsFoundAdapter = null;
						nextPageHashSetChannels = new HashSet();
						nextPageTokenChannels = null;
					}
					YoutubeConnector yc = new YoutubeConnector(
							AddChannels.this, "channel");
					pairChannelsResults = yc.search(keywords, "channel",
							nextPageTokenChannels, true);
					List<VideoItem> newSearchResults = null;
					// A null pair means the request failed; finalResults stays null and the UI
					// shows ConnectionChecker's failure reason. On success, the page token is
					// stored for the next end-of-list fetch.
					if (pairChannelsResults != null) {
						newSearchResults = pairChannelsResults.first;
						nextPageTokenChannels = pairChannelsResults.second;
						Log.w("SearchOnYoutube", ":channel");
					}

					// Copied into a final local so the runnable posted to the UI thread can
					// capture it.
					final List<VideoItem> finalResults = newSearchResults;

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (finalResults != null) {
								// Null adapter (first or fresh search): the result list becomes
								// the backing list and a new adapter is built. Otherwise the page
								// is appended to the list the existing adapter already shows.
								if (channelsFoundAdapter == null) {
									searchChannelsResults = finalResults;
									updateChannelsFound();
								} else {
									searchChannelsResults.addAll(finalResults);
									channelsFoundAdapter
											.notifyDataSetChanged();
								}
							} else {
								ConnectionChecker mInternetCheck = new ConnectionChecker(
										AddChannels.this);
								Toast.makeText(getBaseContext(),
										mInternetCheck.GetFailedReason(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				if (SMode.equals("Playlists")) {

					if (freshSearch) {
						playlistsFoundAdapter = null;
						nextPageHashSetPlaylists = new HashSet();
						nextPageTokenPlaylists = null;
					}
					YoutubeConnector yc = new YoutubeConnector(
							AddChannels.this, "playlist");

					// playlistIDCheck wins over playlistChannelCheck. The ID list is loaded when
					// it is set, the channel's playlists when only the channel flag is set, and a
					// keyword search otherwise. In the first two cases keywords are ignored.
					// The result is local, so overlapping requests don't read each other's.
					final Pair<List<VideoItem>, String> pairPlaylistsResults;
					if (playlistChannelCheck && !playlistIDCheck) {
						Log.v("YT:playlist channel", playlistChannel);
						// The stored token is passed so that later calls continue the channel's
						// playlist pages where the previous one stopped.
						pairPlaylistsResults = yc.getplaylistfromchannel(
								playlistChannel, nextPageTokenPlaylists);
					} else if (playlistIDCheck) {
						pairPlaylistsResults = yc.getplaylistlist(playListIDList,
								nextPageTokenPlaylists);
					} else {
						mSearchView.setVisibility(View.VISIBLE);
						pairPlaylistsResults = yc.search(keywords, "playlist",
								nextPageTokenPlaylists, false);
					}
					Log.w("SearchOnYoutube", ":playlist");

					handler.post(new Runnable() {
						@Override
						public void run() {
							if (pairPlaylistsResults != null) {
								// Index 1 is the Playlists tab, the second tab added in onCreate.
								// This matters when the alert's YES starts the load from the
								// Channels tab; if Playlists is already selected, only the empty
								// onTabReselected runs.
								ABar.setSelectedNavigationItem(1);
								List<VideoItem> newSearchResults = pairPlaylistsResults.first;
								// Unlike the channel and video branches, the playlist token is
								// stored here on the UI thread.
								nextPageTokenPlaylists = pairPlaylistsResults.second;
								// freshSearch forces a replacement even when an adapter exists,
								// because the worker thread set the adapter to null only in its
								// own branch.
								if (freshSearch || playlistsFoundAdapter == null) {
									searchPlaylistsResults = newSearchResults;
									updatePlaylistsFound();
								} else {
									searchPlaylistsResults
											.addAll(newSearchResults);
									playlistsFoundAdapter
											.notifyDataSetChanged();
								}
							} else {
								ConnectionChecker mInternetCheck = new ConnectionChecker(
										AddChannels.this);
								Toast.makeText(getBaseContext(),
										mInternetCheck.GetFailedReason(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				// Mirrors the channel branch; the only differences are the "video" search type and
				// the flag passed to search.
				if (SMode.equals("Videos")) {
					if (freshSearch) {
						videosFoundAdapter = null;
						nextPageHashSetVideos = new HashSet();
						nextPageTokenVideos = null;
					}

					YoutubeConnector yc = new YoutubeConnector(
							AddChannels.this, "video");
					pairVideosResults = yc.search(keywords, "video",
							nextPageTokenVideos, false);
					List<VideoItem> newSearchResults = null;
					if (pairVideosResults != null) {
						newSearchResults = pairVideosResults.first;
						nextPageTokenVideos = pairVideosResults.second;
					}
					Log.w("SearchOnYoutube", ":video");
					final List<VideoItem> finalResults = newSearchResults;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (finalResults != null) {
								nextPageTokenVideos = pairVideosResults.second;
								if (videosFoundAdapter == null) {
									searchVideosResults = finalResults;
									updateVideosFound();
								} else {
									searchVideosResults.addAll(finalResults);
									videosFoundAdapter.notifyDataSetChanged();
								}
							} else {
								ConnectionChecker mInternetCheck = new ConnectionChecker(
										AddChannels.this);
								Toast.makeText(getBaseContext(),
										mInternetCheck.GetFailedReason(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}
		}.start();

	}

	/**
	 * Builds the adapter for channel results. Each row gets its thumbnail through Picasso, its
	 * title and description, and a stats line; a null result list shows the no-results toast
	 * instead.
	 */
	private void updateChannelsFound() {

		if (searchChannelsResults != null) {
			channelsFoundAdapter = new ArrayAdapter<VideoItem>(
					this.getApplicationContext(), R.layout.video_item,
					searchChannelsResults) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.video_item, parent,
								false);
					}

					ImageView thumbnail = (ImageView) v
							.findViewById(R.id.video_thumbnail);
					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView description = (TextView) v
							.findViewById(R.id.video_description);
					TextView stats = (TextView) v
							.findViewById(R.id.video_stats);

					VideoItem searchResult = searchChannelsResults
							.get(position);

					Picasso.with(getApplicationContext())
							.load(searchResult.getThumbnailURL()).into(thumbnail);
					title.setText(searchResult.getTitle());
					description.setText(searchResult.getDescription());

					// Stats appear only when both counts are present. For example, if the labels
					// resolve to "Subscribers" and "Videos" and the counts are 1200 and 35, the
					// text reads "Subscribers: 1200     Videos: 35".
					if (searchResult.getSubCount() != null
							&& searchResult.getVidCount() != null) {
						String subStr = getString(R.string.stats_subscribers);
						String videoStr = getString(R.string.stats_videos);
						stats.setText(String.format(
								"%1$s: %2$s     %3$s: %4$s", subStr,
								searchResult.getSubCount(), videoStr,
								searchResult.getVidCount()));
						stats.setVisibility(View.VISIBLE);

					} else {
						stats.setVisibility(View.GONE);
					}
					// Infinite scroll: drawing the last row loads the next page when a token
					// exists and has not been requested yet. The token is added to the set before
					// the call, so redrawing that row doesn't request the page again. searchTerm
					// repeats the last submitted query.
					if (position == this.getCount() - 1) {
						Log.d("YT DisplayChannel", "End of list");
						// if there are more results call bigger search
						if ((nextPageTokenChannels != null)
								&& !nextPageHashSetChannels
										.contains(nextPageTokenChannels)) {
							nextPageHashSetChannels.add(nextPageTokenChannels);
							searchOnYoutube(searchTerm, false);
							Log.d("UT Disp Next Page Token",
									nextPageTokenChannels);
						}
					}
					return v;

				}
			};
			channelsFound.setAdapter(channelsFoundAdapter);
		} else {
			NoResults();
		}
	}

	/**
	 * Rebuilds saveChannelsList from the map and gives the list a new adapter every time, so any
	 * change to the map needs this call before it becomes visible.
	 */
	private void updateChannelsList() {
		if (savedChannelsHash != null) {
			saveChannelsList = makeChannelList(savedChannelsHash);

			ArrayAdapter<MiniItem> adpt = new ArrayAdapter<MiniItem>(
					this.getApplicationContext(), R.layout.mini_item,
					saveChannelsList) {
				@Override
				public View getView(final int element, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.mini_item, parent, false);
					}

					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView timerType = (TextView) v
							.findViewById(R.id.timer_type);
					final MiniItem searchResult = saveChannelsList
							.get(element);

					title.setText(searchResult.getTitle());
					// Only the channel rows append the CommingSoon string after the timer type;
					// the playlist and video rows show the timer type alone.
					timerType.setText(getString(R.string.Timer) + ":"
							+ searchResult.getTimerType()+ getString(R.string.CommingSoon));

					final CheckBox ch = (CheckBox) v
							.findViewById(R.id.channel_checkbox);
					// The checkbox state lives in the MiniItem rather than the view, so a recycled
					// row first takes its item's state and then gets a listener bound to the
					// current item.
					ch.setChecked(searchResult.getCheck());
					ch.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							searchResult.setCheck(ch.isChecked());
							Log.w("Add Chan Item clicked", String
									.valueOf(element));

						}
					});
					return v;
				}
			};
			channelsSaved.setAdapter(adpt);
		} else {
			NoResults();
		}
	}

	/**
	 * Same pattern as the channel results, without a stats line; the playlist rows trigger the
	 * next page through nextPageTokenPlaylists and its own token set.
	 */
	private void updatePlaylistsFound() {

		if (searchPlaylistsResults != null) {
			playlistsFoundAdapter = new ArrayAdapter<VideoItem>(
					this.getApplicationContext(), R.layout.video_item,
					searchPlaylistsResults) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.video_item, parent,
								false);
					}

					ImageView thumbnail = (ImageView) v
							.findViewById(R.id.video_thumbnail);
					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView description = (TextView) v
							.findViewById(R.id.video_description);

					if (searchPlaylistsResults != null) {
						VideoItem searchResult = searchPlaylistsResults
								.get(position);

						Picasso.with(getApplicationContext())
								.load(searchResult.getThumbnailURL())
								.into(thumbnail);
						title.setText(searchResult.getTitle());
						description.setText(searchResult.getDescription());

						if (position == this.getCount() - 1) {
							Log.d("YT DisplayPlaylist", "End of list");
							// if there are more results call bigger search
							if ((nextPageTokenPlaylists != null)) {
								Log.d("YT DisplayPlaylist", "Token not Null");
								if (!nextPageHashSetPlaylists
										.contains(nextPageTokenPlaylists)) {
									nextPageHashSetPlaylists
											.add(nextPageTokenPlaylists);
									searchOnYoutube(searchTerm, false);
									Log.d("UT Disp Next Page Token",
											nextPageTokenPlaylists);
								}
							}
						}
					}
					return v;
				}
			};
			playlistsFound.setAdapter(playlistsFoundAdapter);
		} else {
			NoResults();
		}
	}

	/**
	 * Rebuilds the saved playlist rows from savedPlaylistsHash; the checkboxes feed the delete
	 * menu in the same way as for channels.
	 */
	private void updatePlaylistsList() {
		if (savedPlaylistsHash != null) {
			savePlaylistsList = makeChannelList(savedPlaylistsHash);

			ArrayAdapter<MiniItem> adpt = new ArrayAdapter<MiniItem>(
					this.getApplicationContext(), R.layout.mini_item,
					savePlaylistsList) {
				@Override
				public View getView(final int element, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.mini_item, parent, false);
					}
					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView timerType = (TextView) v
							.findViewById(R.id.timer_type);
					final MiniItem searchResult = savePlaylistsList
							.get(element);

					title.setText(searchResult.getTitle());
					timerType.setText(getString(R.string.Timer) + ":"
							+ searchResult.getTimerType());

					final CheckBox ch = (CheckBox) v
							.findViewById(R.id.channel_checkbox);
					ch.setChecked(searchResult.getCheck());
					ch.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							searchResult.setCheck(ch.isChecked());
							Log.w("Add PL Item clicked", String
									.valueOf(element));

						}
					});
					return v;
				}
			};
			playlistsSaved.setAdapter(adpt);
		} else {
			NoResults();
		}
	}

	/**
	 * Video results use the same row layout and end-of-list paging, with the video token and the
	 * video token set.
	 */
	private void updateVideosFound() {
		if (searchVideosResults != null) {
			videosFoundAdapter = new ArrayAdapter<VideoItem>(
					this.getApplicationContext(), R.layout.video_item,
					searchVideosResults) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.video_item, parent,
								false);
					}

					ImageView thumbnail = (ImageView) v
							.findViewById(R.id.video_thumbnail);
					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView description = (TextView) v
							.findViewById(R.id.video_description);

					VideoItem searchResult = searchVideosResults.get(position);

					Picasso.with(getApplicationContext())
							.load(searchResult.getThumbnailURL()).into(thumbnail);
					title.setText(searchResult.getTitle());
					description.setText(searchResult.getDescription());
					if (position == this.getCount() - 1) {
						Log.d("YT DisplayVideo", "End of list");
						// if there are more results call bigger search
						if ((nextPageTokenVideos != null)) {
							Log.d("YT DisplayVideo", "Token not Null");
							if (!nextPageHashSetVideos
									.contains(nextPageTokenVideos)) {
								nextPageHashSetVideos.add(nextPageTokenVideos);
								searchOnYoutube(searchTerm, false);
								Log.d("UT Disp Next Page Token",
										nextPageTokenVideos);
							}
						}
					}
					return v;
				}
			};
			videosFound.setAdapter(videosFoundAdapter);
		} else {
			NoResults();
		}
	}

	/**
	 * Rebuilds the saved video rows; unchecked is always the starting state after a rebuild.
	 */
	private void updateVideosList() {
		if (savedVideosHash != null) {
			saveVideosList = makeChannelList(savedVideosHash);

			ArrayAdapter<MiniItem> adpt = new ArrayAdapter<MiniItem>(
					this.getApplicationContext(), R.layout.mini_item,
					saveVideosList) {
				@Override
				public View getView(final int element, View convertView,
						ViewGroup parent) {
					// Check if an existing view is being reused, otherwise
					// inflate the view
					View v = convertView;
					if (v == null) {
						LayoutInflater inflater = getLayoutInflater();
						v = inflater.inflate(R.layout.mini_item, parent, false);
					}

					TextView title = (TextView) v
							.findViewById(R.id.video_title);
					TextView timerType = (TextView) v
							.findViewById(R.id.timer_type);
					final MiniItem searchResult = saveVideosList.get(element);

					title.setText(searchResult.getTitle());
					timerType.setText(getString(R.string.Timer) + ":"
							+ searchResult.getTimerType());

					final CheckBox ch = (CheckBox) v
							.findViewById(R.id.channel_checkbox);
					ch.setChecked(searchResult.getCheck());
					ch.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							searchResult.setCheck(ch.isChecked());
							Log.w("Add Videos Item clicked", String
									.valueOf(element));

						}
					});
					return v;
				}
			};
			videosSaved.setAdapter(adpt);
		} else {
			NoResults();
		}
	}

	/**
	 * Returns true only when an active network exists and reports connected or connecting; with no
	 * active network at all, it returns false.
	 */
	public boolean InternetCheck() {
		ConnectivityManager cm = (ConnectivityManager) contextOfApp
				.getSystemService(CONNECTIVITY_SERVICE);

		boolean isConnected = false;

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// connected to the internet

			isConnected = activeNetwork.isConnectedOrConnecting();

		}
		return isConnected;

	}

	/**
	 * The no-results toast is always shown; when InternetCheck is false, a second toast about the
	 * missing connection follows it.
	 */
	public void NoResults() {
		String NoResultsText = getString(R.string.No_Results);
		String NoInternetText = getString(R.string.No_Internet_Connection);

		Toast NoResultsSplash = Toast.makeText(contextOfApp, NoResultsText,
				Toast.LENGTH_SHORT);
		Toast NoInternetSplash = Toast.makeText(contextOfApp, NoInternetText,
				Toast.LENGTH_SHORT);

		if (!InternetCheck()) {
			NoResultsSplash.show();
			NoInternetSplash.show();
		} else {
			NoResultsSplash.show();
		}
	}

	/**
	 * Clears the stored shuffle data for an id: the FileHelper data, plus the "<id>_ETAG" and
	 * "<id>" keys in the "shuffle" preference store. For id "abc", the keys "abc_ETAG" and "abc"
	 * are removed.
	 */
	public void deleteShuffle(String Subname) {
		FileHelper fh = new FileHelper(contextOfApp);
		fh.deleteShuffle(Subname);
		PrefHelper onprefs = new PrefHelper(contextOfApp, "shuffle");
		onprefs.removeKey(Subname + "_ETAG");
		onprefs.removeKey(Subname);
	}

	// make a list of items from the saved prefs map
	public List<MiniItem> makeChannelList(LinkedHashMap<String, String> map) {
		List<MiniItem> channelList = new ArrayList<MiniItem>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			MiniItem channel = new MiniItem();
			String[] fields = entry.getValue().split("\\|");
			channel.setTitle(fields[0]);
			if(fields.length==2){
			channel.setTimerType(fields[1]);
			}

			channel.setId(entry.getKey());
			Log.w("makeChannelList key: ", entry.getKey());
			channel.setCheck(false);
			channelList.add(channel);
		}
		return channelList;

	}

	/**
	 * The order matters here. The theme is set before setContentView, the views are found before
	 * the saved lists get adapters, and the handler and the token sets exist before any search.
	 * Adding the first tab selects it, which runs onTabSelected, so every view field must be
	 * assigned before the tabs are added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics Set up

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// Set before the first PrefHelper, because every helper in this class is built from this
		// context.
		contextOfApp = getApplicationContext();
		rewardchannels = 0;
		PrefHelper prefhelp = new PrefHelper(contextOfApp);
		int mTheme = prefhelp.getPrefTheme();
		this.setTheme(mTheme);

		setContentView(R.layout.activity_add_channels);
		// Matches the first tab, which becomes selected when it is added.
		SMode = "Channels";
		ABar = this.getActionBar();
		ABar.setTitle(R.string.Manage_Channels);
		final EditText searchInput = (EditText) findViewById(R.id.search_input);
		channelsFound = (ListView) findViewById(R.id.channels_found);
		channelsSaved = (ListView) findViewById(R.id.channels_saved);
		playlistsFound = (ListView) findViewById(R.id.playlists_found);
		playlistsSaved = (ListView) findViewById(R.id.playlists_saved);
		videosFound = (ListView) findViewById(R.id.videos_found);
		videosSaved = (ListView) findViewById(R.id.videos_saved);
		layoutmain = (LinearLayout) findViewById(R.id.addchannellayout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		toolTip = (LinearLayout) findViewById(R.id.search_here);
		toolTipText = (TextView) findViewById(R.id.tooltip_text);
		toolTipNav = (ImageView) findViewById(R.id.tooltip_nav_up);
		playlistsFound.setVisibility(View.GONE);
		playlistsSaved.setVisibility(View.GONE);
		videosFound.setVisibility(View.GONE);
		videosSaved.setVisibility(View.GONE);
		channelsFound.setVisibility(View.VISIBLE);
		channelsSaved.setVisibility(View.VISIBLE);

		// The tooltip starts hidden; onTabSelected and onResume decide whether to show it.
		toolTip.setVisibility(View.INVISIBLE);
		toolTipNav.setVisibility(View.INVISIBLE);
		LeftText = (TextView) findViewById(R.id.lefttext);
		RightText = (TextView) findViewById(R.id.righttext);
		// A null map is treated as "nothing saved": the saved list gets no adapter, and the
		// channel tooltip is shown.
		savedChannelsHash = prefhelp.getLinkedHashMap("SavedChannels");
		if (savedChannelsHash != null) {

			updateChannelsList();
		}
		savedPlaylistsHash = prefhelp.getLinkedHashMap("SavedPlaylists");
		if (savedPlaylistsHash != null) {
			updatePlaylistsList();
		}
		savedVideosHash = prefhelp.getLinkedHashMap("SavedVideos");
		if (savedVideosHash != null) {
			updateVideosList();
		}
		nextPageHashSetChannels = new HashSet();
		nextPageHashSetPlaylists = new HashSet();
		nextPageHashSetVideos = new HashSet();
		handler = new Handler();

		addClickListener();
		addLongClickListener();
		/** Get Action Bar and set tabs */
		ABar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		Tab channelsTab = ABar.newTab().setText(R.string.Channels).setTag("Channels");
		Tab playlistsTab = ABar.newTab().setText(R.string.Playlists).setTag("Playlists");
		Tab videosTab = ABar.newTab().setText(R.string.Videos).setTag("Videos");
		channelsTab.setTabListener(TabNoFragListener);
		playlistsTab.setTabListener(TabNoFragListener);
		videosTab.setTabListener(TabNoFragListener);
		ABar.addTab(channelsTab);
		ABar.addTab(playlistsTab);
		ABar.addTab(videosTab);

		setupAlert();
		if (AppRater.app_launched(AddChannels.this, false)) {
			rewardchannels = 0;
		}
	}

	/**
	 * mSearchView is assigned only here, so code that runs before the menu is created sees it as
	 * null. A submitted query is stored and starts a fresh search; text changes are ignored.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addchannels_activity_actions, menu);
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		mSearchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));
		if (mSearchView != null) {
			mSearchView
					.setSearchableInfo(searchManager
							.getSearchableInfo(getComponentName()));
		}

		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Kept in a field because the end-of-list paging in each found adapter repeats
				// this query.
				searchTerm = query;
				searchOnYoutube(searchTerm, true);
				mSearchView.clearFocus();
				showToolTip(false, 0);
				return true;
			}
		};
		mSearchView.setOnQueryTextListener(textChangeListener);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.exportAll:
			// Export and import run only after WRITE_EXTERNAL_STORAGE is granted; the null
			// argument supplies no rationale text.
			Permissions.check(this/* context */,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
					new PermissionHandler() {
						@Override
						public void onGranted() {
							doExport();
						}
					});
			return true;
		case R.id.importAll:
			Permissions.check(this/* context */,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
					new PermissionHandler() {
						@Override
						public void onGranted() {
							doImport();
						}
					});
			return true;
		// Removes the checked saved rows of the current tab from their map, persists the map and
		// rebuilds the list, which clears every check. Deleted channels and playlists also lose
		// their shuffle data; deleted videos are removed only from the map.
		case R.id.menu_item_delete:
			// delete the checked items and save
			 Log.w("On delete"," hit delete");
			if (SMode.equals("Channels")) {
				ListAdapter chanList = channelsSaved.getAdapter();
				if (chanList != null) {
					// The loop reads items from the adapter's list rather than from the map, so
					// removing keys from the map during the loop doesn't disturb the iteration.
					for (int i = 0; i < chanList.getCount(); i++) {
						MiniItem savedItem = (MiniItem) chanList.getItem(i);
						if (savedItem.getCheck()) {
							String chanID = savedItem.getId();
							Log.w("On delete", chanID);
							savedChannelsHash.remove(chanID);
							deleteShuffle(chanID);
						}
					}
					PrefHelper channelHelper = new PrefHelper(contextOfApp);
					channelHelper.putLinkedHashMap("SavedChannels",
							savedChannelsHash);
					updateChannelsList();
				}
				return true;
			} else if (SMode.equals("Playlists")) {
				ListAdapter plaList = playlistsSaved.getAdapter();
				if (plaList != null) {
					for (int i = 0; i < plaList.getCount(); i++) {
						MiniItem savedItem = (MiniItem) plaList.getItem(i);
						if (savedItem.getCheck()) {
							String chanID = savedItem.getId();
							Log.w("On delete", chanID);
							savedPlaylistsHash.remove(chanID);
							deleteShuffle(chanID);
						}
					}
					PrefHelper channelHelper = new PrefHelper(contextOfApp);
					channelHelper.putLinkedHashMap("SavedPlaylists",
							savedPlaylistsHash);
					updatePlaylistsList();
				}
				return true;
			} else if (SMode.equals("Videos")) {

				ListAdapter vidList = videosSaved.getAdapter();
				if (vidList != null) {
					for (int i = 0; i < vidList.getCount(); i++) {
						MiniItem savedItem = (MiniItem) vidList.getItem(i);
						if (savedItem.getCheck()) {

							Log.w("On delete", savedItem.getId());
							savedVideosHash.remove(savedItem.getId());
						}
					}
					PrefHelper channelHelper = new PrefHelper(contextOfApp);
					channelHelper.putLinkedHashMap("SavedVideos",
							savedVideosHash);
					updateVideosList();
				}
				return true;
			}
			// Reached only when SMode matches none of the three tabs; the item then falls through
			// to the default handling.
			break;

		case R.id.preferences:
			// this just starts up the Preferences activity for the search
			// settings/
			Intent i = new Intent();
			i.setClassName(this, "com.alvodor.youtuze.MyPreferenceActivity");
			i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
					MyPreferenceFragment_Search.class.getName());
			i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(i);
			return true;

		case R.id.rate:
			if (AppRater.app_launched(AddChannels.this, true)) {
				rewardchannels = 0;
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends a screen view hit and reloads the playlist source flags on every resume, so changes
	 * made in the preferences screen take effect on return. When either flag is set, the search
	 * view is hidden and an open Playlists tab reloads. Both of these happen only once mSearchView
	 * exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("AddChannels");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// check for playlists from a channel and show the list,
		// otherwise enable the search view
		playlistChannelCheck = prefs.getBoolean("playlistChannelCheck", false);
		playlistChannel = prefs.getString("playlistChannel", "");
		// same for playlist id list
		playlistIDCheck = prefs.getBoolean("playlistIDCheck", false);
		playListIDList = prefs.getString("playlistIDList", "");

		if (playlistChannelCheck || playlistIDCheck) {
			if (mSearchView != null) {
				mSearchView.setVisibility(View.GONE);
				if (SMode.equals("Playlists")) {
					searchOnYoutube("", true);
				}
			}
		} else {
			if (mSearchView != null) {
				mSearchView.setVisibility(View.VISIBLE);
			}
		}
		// Same tooltip rule as selecting the Channels tab: shown only when no saved channel map
		// exists.
		if (SMode.equals("Channels")) {
			if (savedChannelsHash == null) {
				showToolTip(true, 0);
			} else {
				showToolTip(false, 0);
			}
		}
	}

	/**
	 * YES stores the long-pressed channel as the playlist source and sets its flag in preferences.
	 * It then forces the local flags (channel true, ID false), switches SMode to Playlists and
	 * starts a fresh load; the search thread selects the Playlists tab once results arrive.
	 */
	public void setupAlert() {
		builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.AlertTitle_EnablePlaylist);
		builder.setPositiveButton(R.string.YES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PrefHelper channelHelper = new PrefHelper(contextOfApp);
						channelHelper.putString("playlistChannel",
								copyChannelID);
						channelHelper.putBool("playlistChannelCheck", true);
						playlistChannel = prefs.getString("playlistChannel",
								"");
						playlistIDCheck = prefs.getBoolean("playlistIDCheck",
								false);
						mSearchView.setVisibility(View.GONE);
						playlistChannelCheck = true;
						// The local ID flag is cleared whatever the stored value, so this load
						// uses the channel; onResume later re-reads both flags from preferences.
						playlistIDCheck = false;
						SMode = "Playlists";
						searchOnYoutube("", true);
						dialog.dismiss();

					}
				});
		builder.setNegativeButton(R.string.NO,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * true shows the tooltip with the text for type 0, 1 or 2, while any other type keeps the
	 * previous text. false hides it with INVISIBLE, which keeps its space in the layout. The arrow
	 * image is never changed here, so it stays hidden from onCreate.
	 */
	public void showToolTip(boolean data, int type) {
		if (data) {
			toolTip.setVisibility(View.VISIBLE);

			switch (type) {
			case 0:
				toolTipText.setText(R.string.TTSearchChannel);
				break;

			case 1:
				toolTipText.setText(R.string.TTSearchPlaylist);
				break;

			case 2:
				toolTipText.setText(R.string.TTSearchVideo);
				break;
			}
		} else {
			toolTip.setVisibility(View.INVISIBLE);
		}
	}
}
