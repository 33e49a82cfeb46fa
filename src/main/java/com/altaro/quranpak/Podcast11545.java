/*
 * Lists one podcast's tracks and lets the user play, download, delete, share or set them as
 * ringtones. onStart binds the audio and cache services and registers four broadcast receivers;
 * onStop saves an expandable playlist and releases them all. The playlist is built from resource
 * arrays or, when expandable, arrives by broadcast after Podcast11545_PlaylistManager handles a
 * LOAD or EXPAND intent. Each new playlist is bound to the list adapter and, when it matches,
 * given to the audio service. CacheRefreshTask reconciles cache records with disk and playback
 * after service connections and cache loads.
 */
package com.altaro.quranpak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast11545 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Name of the cache file selected in the cache service as soon as it connects;
	 * AudioCacheServiceReceiver ignores a LOADED broadcast that names any other file.
	 */
	private static final String AUDIO_CACHE_NAME = "Podcast11545_cache.dat";
	/**
	 * File name given to the playlist manager for every load, expand and save request, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Podcast11545_playlist.json";
	/**
	 * Id given to the playlist builder both in onCreate and in expandPlaylist, so a list built
	 * from resources and one handed to the manager for expansion carry the same id.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast11545/podcast_playlist_451293_454869_11545";
	/**
	 * The types, files, titles and descriptions arrays travel together. onCreate passes all four
	 * to setTracks, expandPlaylist sends all four ids in the EXPAND intent, and
	 * Playlist.isExpandable reads the types and files arrays to choose between those two paths.
	 */
	private static final int TYPES_RES_ID = R.array.Podcast11545_track_types;
	private static final int FILES_RES_ID = R.array.Podcast11545_track_files;
	private static final int TITLES_RES_ID = R.array.Podcast11545_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Podcast11545_track_descriptions;
	/**
	 * Drawable loaded into the background image view in onCreate; onDestroy clears it from the
	 * view again.
	 */
	private static final int BACKGROUND_IMAGE_RESOURCE = R.drawable.podcast11545_background_image;
	/**
	 * Color set on the frosting view that sits over the background image.
	 */
	private static final int BACKGROUND_FROSTING_COLOR = 0x7F333333;
	/**
	 * Episode activity class name stored on each playlist this activity builds.
	 */
	private static final String EPISODE_CLASS_NAME = "com.altaro.quranpak.Podcast11545_Episode";
	/**
	 * Mode and repeat setting used by both builders. A loaded or expanded playlist instead starts
	 * with repeat OFF and then takes the service's repeat mode when the service holds the same
	 * list.
	 */
	private static final Playlist.PlaylistMode PLAYLIST_MODE = Playlist.PlaylistMode.MANUAL; 
	private static final Playlist.RepeatMode PLAYLIST_REPEAT = Playlist.RepeatMode.OFF;
	/**
	 * Static and only read in onCreateContextMenu, where it gates the Download and
	 * Download-and-play entries.
	 */
	private static boolean downloadAndPlayEnabled = true;
	/**
	 * Shared helper that supplies the action bar icon in onCreate.
	 */
	private static ActivityUtils.ActionBarIconHelper iconHelper = new ActivityUtils.ActionBarIconHelper();
	/**
	 * True when the resource arrays describe an expandable playlist. It makes onStop save the
	 * playlist and onRestart reload or re-expand it, and it is kept across rotation in the bundle.
	 */
	private boolean playlistExpandable;				
	/**
	 * Item whose track info is being fetched. It is set before dialog 3 is shown and cleared when
	 * the fetch is cancelled or its asset cannot be opened. It is saved in the bundle so a
	 * recreated activity can start the fetch again.
	 */
	AudioItem pendingTrack;					
	/**
	 * True while dialog 2 is meant to be up. Both its OK button and its cancel listener clear it,
	 * and it is saved in the bundle so onCreate can tell that track info is on screen.
	 */
	boolean showingTrackInfo;				
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog and
	 * read in onSaveInstanceState for the description scroll position.
	 */
	private View trackInfoView;        
	/**
	 * Set by cacheConnection and cleared when that service disconnects. While it is null, the
	 * download and delete actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;   

    // Track info
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;    
    /**
     * Vertical scroll offset of the description in dialog 2. onSaveInstanceState saves it and
     * onPrepareDialog posts it back to the scroll view.
     */
    int trackInfoScrollY;
    
	// Service connections
    private AudioService audioService;             
    private AudioCacheStore cacheStore;            
    /**
     * Each service has a bound flag and a binding flag. The binding flag is set when bindService
     * is called and the bound flag when the connection reports in; onStop clears both. The pair
     * keeps startAudioService and onStart from binding twice.
     */
    private boolean audioServiceBound = false;             
    private boolean audioServiceBinding = false;           
    private boolean cacheServiceBound;    
    private boolean cacheServiceBinding;  
	
	// UI widgets
	private TextView currentTimeText;		       
	/**
	 * Looked up on demand by setStatusText. playTrack and onStop reset it to null, so the next
	 * status is written to a freshly found view.
	 */
	private TextView trackTitleText;
	/**
	 * Both position handlers do nothing while this is null, and onStop sets it to null.
	 */
	private SeekBar seekBar;				       
	/**
	 * Refresh action item, held only while the options menu keeps a refresh action;
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;              
    private ImageView backgroundImage;             
	/**
	 * List scroll state from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;                  
    
	// Playlist
	private Playlist playlist;
    /**
     * When set, the next updateListAdapter call or audio service connection may start track 0, and
     * then clears it; onCreate resets it to false.
     */
    private boolean needsListSync;                 
    /**
     * Added to list positions to turn them into playlist indices in the click and context menu
     * handlers.
     */
    private int listOffset;                        
        
    // Asynchronous tasks
	TrackInfoTask trackInfoTask;           
	/**
	 * Latest cache refresh run. Each new run replaces the reference, and onStop cancels the one
	 * that is held.
	 */
	private CacheRefreshTask cacheRefreshTask;     
	
	// Receivers
    private SetRingtoneReceiver ringtoneReceiver;     
    private AudioServiceReceiver audioReceiver;	 
    private PlaylistManagerReceiver playlistReceiver; 
    private AudioCacheServiceReceiver cacheReceiver;  
    
    // UI status
    private String statusText;                 
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then starts the progress.
     */
    private boolean startProgressWhenReady;    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;         
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;           
    
    // Context menu abilities
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    
    // Miscellaneous
	private Toast toast = null;                    
	private boolean blinkVisible = false;          
	/**
	 * Created with the activity on the main thread, so callbacks posted to it for track info
	 * failures run on the UI thread.
	 */
	private final Handler handler = new Handler();         
	  
	/**
	 * -1 until onCreate resolves it from the theme index. It selects the action bar theme and the
	 * app title used in share text.
	 */
	private int sourceId = -1;
	
	// Player preferences
	private AudioPlaybackMode playbackMode = AudioPlaybackMode.STREAM;
	
	// Rotation status
	private int rotation = -1;
	
	/**
	 * Builds the share text for one item. With a title it gives the title, then any album, artist
	 * and date in parentheses, comma-separated in that order, then a space and the URI. Without a
	 * title it gives just the URI, or nothing. The text is then wrapped in the listening_to
	 * string. Example: title "T", album "A", no artist and date D give "T (A, d) uri", where d is
	 * D parsed by DateParser and formatted as an abbreviated date.
	 */
	private String describeTrack(AudioItem item)
    {
    	String desc = "";
    	if (item != null)
    	{
    		String itemTitle = item.getTitle();
    		if ((itemTitle != null) && (itemTitle.length() > 0))
    		{
    			String itemAlbum = item.getAlbum();
    			String itemArtist = item.getArtist();
    			String itemDate = item.getDate();
    			
    			boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
    			boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
    			boolean hasDate = ((itemDate != null) && (itemDate.length() > 0)); 
    			
    			desc = itemTitle;
    			if (hasAlbum || hasArtist || hasDate)
    			{
    				// The bracket is opened only when at least one of album, artist or date is
    				// present, so a bare title gets no empty parentheses.
    				desc = itemTitle + " (";
    				
    				if (hasAlbum)
    				{
    					desc += itemAlbum;
    					if (hasArtist)
    						desc += ", " + itemArtist;
    					if (hasDate)
    						desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    				}
    				else if (hasArtist)
    				{
    					desc += itemArtist;
    					if (hasDate)
    						desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    				}
    				else if (hasDate)
    					desc += DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    				
    				desc += ")";
    			}
    			
    			// desc already holds the title here, so the URI is always separated from it by a
    			// space.
    			if (desc.length() > 0)
    				desc += " ";
    			
    			desc += item.getUri();
    		}
    		else
    		{
    			String url = item.getUri();
    			if ((url != null) && (url.length() > 0))
    				desc = item.getUri();
    		}
    	}
    	
    	return getString(R.string.listening_to, desc);
    }
	
	/**
	 * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It
	 * requires mounted external storage, a playlist, a valid index and a non-live item, and it
	 * refuses a plain ringtone on a device with no phone radio. Each refusal shows a long toast.
	 * The outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Make sure we can actually set a ringtone.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			Playlist p = this.playlist;
			if (p != null)
			{
				AudioItem item = null;
				// An out-of-range index leaves item null and ends in the could-not-get-item toast
				// rather than an exception.
				if (p.isValidIndex(trackIndex))
					item = p.getItem(trackIndex);
				if (item != null)
				{
					// Live streams are rejected with a toast that names the requested sound type
					// through ringtoneTypeName.
					if (item.getType().isLiveStream())
					{
						int message = R.string.unable_to_set_live_stream;
				    	Toast toast = Toast.makeText(this, getString(message, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
				    	toast.show();
					}
				    else
				    {
				    	// A device without phone capability can't take a ringtone
						TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; otherwise a getPhoneType()
						// result of 0 (PHONE_TYPE_NONE) marks a device without a phone radio.
						boolean isPhone = (telMgr == null) || (telMgr.getPhoneType() != 0);
						// Type 1 is RingtoneManager.TYPE_RINGTONE, so notification and alarm
						// sounds are still allowed on a device without a phone radio.
						if (isPhone || (ringtoneType != 1))
						{
					    	// Set the ringtone
					    	Intent intent = new Intent(this, SetRingtoneService.class);
					    	// The service receives the whole parcelable item plus the playlist
					    	// folder and the sound type.
					    	intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM", item);
					    	intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER", p.getFolder());	// String
					    	intent.putExtra("com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);	// int
					    	startService(intent);
				    	}
				    	else
						{
							int message = R.string.unable_to_set_ringtone_on_wifi;
					    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					    	toast.show();
						}
				    }
				}
				else
				{
					// Not a valid item
			    	Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			    	toast.show();
				}
			}
			else
			{
		    	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		    	toast.show();
			}
		}
		else
		{
			int message = R.string.unable_to_set_no_external_storage;
	    	Toast toast = Toast.makeText(this, getString(message, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
	    	toast.show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the stored playlist, passing the age limit in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver answers NOT_LOADED by expanding.
	 */
	private void loadPlaylist(long maxAge)
	{
    	Intent intent = new Intent("com.altaro.quranpak.Podcast11545.PlaylistManager.action.LOAD", null, this, Podcast11545_PlaylistManager.class);
    	intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
    	intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
	}
	
	/**
	 * Binds the current playlist and cache to the list. The first call creates the
	 * PlaylistAdapter; later calls swap in the playlist, and the cache only when it is bound. It
	 * then restores the scroll position that saveListPosition stored and, if needsListSync is set
	 * and both a playlist and the audio service exist, may start track 0. A null list view makes
	 * the call do nothing.
	 */
	private void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// Rebuild the list adapter
			PlaylistAdapter adapter;
			if (getListAdapter() == null)
			{
				adapter = new PlaylistAdapter(this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast11545);
				setListAdapter(adapter);
			}
			else
			{
				adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
		        	adapter.setPlaylist(this.playlist);
		        	
		        	if (this.audioCacheService != null)
		        		adapter.setCache(this.audioCacheService);
				}
			}
			
	        // Restore the list position
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        // Defaults of 0 and 0 put the list at the top when nothing was saved yet. Example: a
	        // saved index of 7 and top of -12 scroll row 7 so that 12 pixels of it sit above the
	        // list edge.
	        if (prefs != null)
	        {
	        	int index = prefs.getInt("listIndex", 0);
	        	int top = prefs.getInt("listTop", 0);
	            getListView().setSelectionFromTop(index, top);
	        }

	        // Start playback of the first track if a list sync was requested
	        if (this.needsListSync && (this.playlist != null) && (this.audioService != null))
	        {
		        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		        // Track 0 starts when the service is still preparing, or when it is paused on a
		        // different playlist. A service that is playing, or paused on this same playlist,
		        // is left alone.
		        if (this.audioService.isPreparing() ||
		        	(this.audioService.isPaused() && !samePlaylist))
		        {
		        	playTrack(0);
		        }
		        // Cleared even when no track was started, so the sync check runs only once.
		        this.needsListSync = false;
	        }
		}
	}
	
	/**
	 * Yields SEQUENTIAL on every call; the builders and both playlist broadcasts take their
	 * shuffle mode from here.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (this.playlist != null)
				result = this.playlist.getShuffleMode();
			else if (this.audioService != null)
				result = this.audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}
	
	/**
	 * Applies a repeat mode everywhere it is held: the audio service and local playlist when
	 * present, then the REPEAT_MODE key of the shared preferences file, then an optional short
	 * toast. A null or empty prompt changes the mode silently, as the options-menu repeat items
	 * do.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
	{
		// Tell the service about the mode change
		if (this.audioService != null)
	    	this.audioService.setRepeatMode(mode);

		// Tell the playlist about the mode change
		if (this.playlist != null)
	    	this.playlist.setRepeatMode(mode);

		// Save the new repeat mode in the preferences
        SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, so reading it back needs Playlist.RepeatMode.valueOf with a
                // name that still exists.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns only after the write has finished.
                editor.commit();
            }
        }
        
        // If a prompt was supplied, pop up a toast with it
    	if ((prompt != null) && (prompt.length() > 0))
    	{
            // The toast is created once with empty text and reused; setText on each call updates
            // the visible message.
            if (this.toast == null)
            	this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
	    		this.toast.setText(prompt);
	    		this.toast.show();
            }
    	}
	}
	
	/**
	 * Records the text in statusText, so it can be saved across rotation, and writes it into the
	 * track title view if one is found.
	 */
	private void setStatusText(String status)
	{
		this.statusText = status;
		if (this.trackTitleText == null)
			this.trackTitleText = (TextView)findViewById(R.id.track_title);
		if (this.trackTitleText != null)
			this.trackTitleText.setText(status);
	}
	
    /**
     * Makes trackIndex current on the local playlist. When the adapter has an item there and the
     * audio service is bound, it hands the playlist to the service and sends it a play intent for
     * that index, with any stored cache position as SEEK_TO so playback resumes. The item is read
     * through the list adapter, so an adapter must already be set.
     */
    private void playTrack(int trackIndex)
    {
    	Playlist p = this.playlist;
    	if (p != null)
    		p.setCurrentIndex(trackIndex);
    	
    	// Get the audio item for the specified track
    	AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);

    	// Ensure that the audio service is prepared
    	if ((item != null) && (this.audioService != null))
        {
        	// The service is given the playlist and prepared before the play intent is sent, so
        	// the index in the intent refers to this list.
        	this.audioService.setPlaylist(this.playlist);
        	this.audioService.prepare();
        	this.audioService.setCacheEnabled(true);

        	// Send the "play" action to the audio service
        	Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        	// Example: a cached progress of 90000 adds SEEK_TO 90000, while a negative progress
        	// leaves the extra out.
        	serviceIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
        	
            // Resume from the cached progress, if any
        	if (this.audioCacheService != null)
        	{
                String audioUrl = item.getUri();
	        	int progress = this.audioCacheService.getProgress(audioUrl);
	        	if (progress >= 0)
	        		serviceIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", progress);	// int
        	}
        	
        	startService(serviceIntent);

        	// Reset the track title
        	this.trackTitleText = null;

        	// Bind to the audio service if we're not already bound
        	if (!this.audioServiceBound)
        	{
        		// Binding reuses the play intent. It is marked in progress so onStop can unbind
        		// even if the connection has not reported yet.
        		this.audioServiceBinding = true;
            	bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
        	}
        }
    }
    
    /**
     * Maps the three RingtoneManager type constants to display names for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int type)
    {
    	String name = null;
    	switch (type)
    	{
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
			
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
    	}
    	return name;
    }
    
    /**
     * Requests a fresh expansion of the playlist from the resource arrays. A playlist with this
     * activity's id, mode and settings, but no tracks set on the builder, goes to the manager's
     * static setter. The EXPAND intent then names the four arrays and the file, asks for a save
     * afterwards and turns on refresh progress. The new list arrives later by a PLAYLIST_EXPANDED
     * broadcast. If the builder returns null, a toast is shown and the list is rebound to the
     * existing playlist.
     */
    private void expandPlaylist()
	{
    	Intent intent = new Intent("com.altaro.quranpak.Podcast11545.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11545_PlaylistManager.class);
    	
    	// Create the playlist object
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	Playlist newPlaylist = builder.setId(PLAYLIST_FILE_NAME)
    					.setMode(PLAYLIST_MODE)
    					.setShuffleMode(getShuffleMode())
    					.setRepeatMode(PLAYLIST_REPEAT)
    					.setEpisodeActivity(EPISODE_CLASS_NAME)
    					.build();
    	if (newPlaylist != null)
    	{
    		// Hand off the created playlist object to the manager
    		Podcast11545_PlaylistManager.setCurrentPlaylist(newPlaylist);
	    	
    		// Start the expansion operation
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);                    // int
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);                  // int
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);      // int
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);              // int
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);                  // String
	        // The PLAYLIST_EXPANDED handler does not call savePlaylist; saving after expansion is
	        // requested here instead.
	        intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);	// boolean
			startService(intent);
			// Progress is hidden again on PLAYLIST_EXPANDED or on an ERROR broadcast carrying
			// ERROR_EXPANDING.
			showRefreshProgress();
    	}
    	else
    	{
    		Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
	    	toast.show();
	    	updateListAdapter(getListView());
    	}
	}
    
    /**
     * Stores the scroll position as the first visible row plus that row's top offset in pixels,
     * which updateListAdapter later restores with setSelectionFromTop. With a playlist it also
     * records the playback state name and current index.
     */
    private void saveListPosition()
    {
        // Save the current position in the track list - this is the index of the top-most item and its padding
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // Example: row 7 first visible with 12 pixels scrolled off gives listIndex 7 and top -12.
        // An empty list has no child and stores top 0.
        int top = (v == null) ? 0 : v.getTop();
        
        // Write to the prefs file
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (this.playlist != null)
                {
                	String state = this.playlist.getPlaybackState().name();
                	editor.putString("playerState", state); // Add playback state if we have a playlist
                	editor.putInt("currentTrack", this.playlist.getCurrentIndex()); // Add current track index if we have a playlist
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True only when the audio service is bound and holds the same playlist as this screen. Prev,
     * next and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlaylistPlaying()
    {
    	return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent. An active service supplies its now-playing text,
     * unless that is the no_track placeholder, followed by the current item's URI. Otherwise the
     * playlist's current item is described. If both give nothing, the app title for sourceId is
     * used.
     */
    private Intent buildShareIntent()
    {
    	// Build the track description
    	String desc = "";
    	if ((this.audioService != null) && this.audioService.isActive())
    	{
            String nowPlaying = this.audioService.getNowPlayingText();
            if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
            	desc = getString(R.string.listening_to, nowPlaying);
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null)
            {
            	if (desc.length() > 0)
            		desc += " ";
            	desc += item.getUri();
            }
    	}
    	else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
    		desc = describeTrack(this.playlist.getCurrentItem());
    	
    	// Make sure we always have something to send along
    	if (desc.length() == 0)
    		desc = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, this.sourceId));
    	
    	// Create the intent
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, desc);
    	
    	return intent;
    }
    
    /**
     * If the refresh item does not exist yet, the request is parked in startProgressWhenReady, and
     * onCreateOptionsMenu shows the progress once it creates the item.
     */
    private void showRefreshProgress()
    {
    	if (this.refreshMenuItem != null)
    	{
    		this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		this.startProgressWhenReady = false;
    	}
    	else
    		this.startProgressWhenReady = true;
    }
    
    /**
     * Also clears any parked request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshProgress()
    {
    	if (this.refreshMenuItem != null)
    		this.refreshMenuItem.setActionView(null);
    	this.startProgressWhenReady = false;
    }
    
    /**
     * Hands the current playlist to the manager's static setter and asks it to save under
     * PLAYLIST_NAME; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
    	// Start a playlist save operation
    	Intent intent = new Intent("com.altaro.quranpak.Podcast11545.PlaylistManager.action.SAVE", null, this, Podcast11545_PlaylistManager.class);
    	intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Podcast11545_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    /**
     * Only binds, and BIND_AUTO_CREATE creates the service if it is not running; play and other
     * commands are sent separately with startService. Both flags are checked, so repeated onStart
     * calls or the autoplay path do not bind twice.
     */
    private void startAudioService()
    {
    	// Start the audio service (if it isn't already running) and get its assorted state
    	if (!this.audioServiceBound && !this.audioServiceBinding)
    	{
        	this.audioServiceBinding = true;
        	Intent serviceIntent = new Intent("com.altaro.quranpak.audio.action.START", null, this, AudioService.class);
        	serviceIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
        	bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
    	}
    }
    
    // Activity overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
    	// LifecycleHelper is told about the back press before the default handling finishes the
    	// activity.
    	LifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
    }
     
    /**
     * Handles the player buttons. Play, pause and stop act only while the audio service is bound.
     * Prev and next drive the service when it plays this playlist. Otherwise they only move the
     * local playlist's cursor and redraw, with a toast when there is no playlist.
     */
    @Override
    public void onClick(View v)
	{
    	if (v != null) 
    	{
		    // Buttons
		    switch (v.getId())
		    {
			    case R.id.play:
			        if (this.audioService != null)
			        {
			        	this.audioService.setPlaylist(this.playlist);
			        	this.audioService.prepare();
			        	Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			        	// Playback starts from the playlist's current index, or index 0 when there
			        	// is no playlist.
			        	serviceIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", (this.playlist != null)
			        			? this.playlist.getCurrentIndex()
			        			: 0);
			        	serviceIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
			        	startService(serviceIntent);
			        }
			    	break;
			    
			    case R.id.pause:
			        if (this.audioService != null)
			        {
			        	Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			        	startService(serviceIntent);
			        }
			    	break;
			    
			    case R.id.stop:
			        if (this.audioService != null)
			        {
			        	Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			        	startService(serviceIntent);
			        }
			    	break;
			    
			    case R.id.prev:
			    	if (this.isPlaylistPlaying())
			    	{
			    		// Send the "prev" action to the audio service
			    		Intent serviceIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
			    		startService(serviceIntent);
			    	}
			    	else if (this.playlist != null)
			    	{
			    		// Without the service on this list, only the current-track marker moves
			    		// and nothing starts playing.
			    		this.playlist.previous();
			    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
			    		if (adapter != null)
			    			adapter.notifyDataSetChanged();
			    	}
			    	else
			    	{
			    		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			    		toast.show();
			    	}
			    	break;
			    
			    case R.id.next:
			    	if (this.isPlaylistPlaying())
			    	{
			    		// Send the "next" action to the audio service
			    		Intent serviceIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
			    		startService(serviceIntent);
			    	}
			    	else if (this.playlist != null)
			    	{
			    		this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
			    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
			    		if (adapter != null)
			    			adapter.notifyDataSetChanged();
			    	}
			    	else
			    	{
			    		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			    		toast.show();
			    	}
			    	break;
			    	
			    // Work out the toggled shuffle state when the "shuffle" button is tapped
				case R.id.indicator_shuffle_box:
			    	{
						Playlist.ShuffleMode mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? Playlist.ShuffleMode.SHUFFLE
								: Playlist.ShuffleMode.SEQUENTIAL;
						String prompt = mode == Playlist.ShuffleMode.SHUFFLE
								? getString(R.string.audio_shuffle_is_on)
								: getString(R.string.audio_shuffle_is_off);
			    	}
					break;
			    	
			    // Toggle the repeat state when the "repeat" button is tapped
				case R.id.indicator_repeat_box:
			    	{
			    		// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
			    		// from the service's mode. Without a bound service the mode is taken as
			    		// OFF, so the tap always selects ONE_TRACK.
			    		Playlist.RepeatMode currentMode = (this.audioService != null) ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			    		
		    			if (currentMode == Playlist.RepeatMode.OFF)
		    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		    			else if (currentMode == Playlist.RepeatMode.ONE_TRACK)
		    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    			else if (currentMode == Playlist.RepeatMode.ALL_TRACKS)
		    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			    	}
					break;
			    	
			    default:
			    	break;
		    }
    	}
	}
    
	/**
	 * Runs the context menu action chosen for a list row. The menu item id holds the row's list
	 * position as onCreateContextMenu added it, so listOffset is added to get the playlist index.
	 * The group id picks the action. An item id of -1 marks a menu not built for a row, and it
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
	    boolean handled = false;
		
	    // Example: a long press on row 3 with listOffset 0 targets playlist index 3.
	    int index = menuItem.getItemId();
	    if (index != -1)
		{
	    	index += this.listOffset;
	    	
			Intent intent;
	    	
			// Based on the menu group ID, perform the appropriate action
	    	switch (menuItem.getGroupId())
			{
	    		// Groups 1 to 3 act only when the matching flag is set, and all three flags start
	    		// false.
	    		case 1:
	    			// Set Track as Ringtone
	    			if (this.ringtoneEnabled)
	    				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	    		case 2:
	    			// Set Track as Notification Sound
	    			if (this.notificationEnabled)
	    				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    			
	    		case 3:
	    			// Set Track as Alarm Sound
	    			if (this.alarmEnabled)
	    				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	    			break;
	    			
	    		case 4:
	    			// Share with
	    			if (this.shareEnabled)
	    			{
	    				intent = null;
	        			Playlist p = this.playlist;
	    				if (p != null)
	    				{
	    					AudioItem item = p.getItem(index);
	    					if (item != null)
	    					{
		    					String desc = describeTrack(item); 
		    					if (desc.length() == 0)
		    						desc = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, this.sourceId)); 
		    					
		    					intent = new Intent(Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(Intent.EXTRA_TEXT, desc);
	    					}
	    					else
	    					{
	    						// Not a valid item
	    				    	Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
	    				    	toast.show();
	    					}
	    				}
	    				else
	    				{
	    			    	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	    			    	toast.show();
	    				}
		    			
		    			if (intent != null)
		    	            startActivity(intent);
	    			}
	    			break;
	    			
	    		// Storing pendingTrack and showing dialog 3 is what starts the fetch, because
	    		// onPrepareDialog for dialog 3 launches the loader.
	    		case 6:
	    		{
		    		// Show Track Info for this item
	    			Playlist p = this.playlist;
	    			if (p != null)
	    			{
	    				AudioItem item = p.getItem(index);
	    				if (item != null)
	    				{
	    					item.getType().isLiveStream();
    						this.pendingTrack = item;
    				    	showDialog(3/*DOWNLOADING_TRACK_INFO*/);
	    				}
	    			}
	    		}
	    			break;
			
	    		// Starts a download meant to play when finished. With the cache service bound it
	    		// is called directly. Otherwise an intent carries AUTOPLAY true, and
	    		// AudioCacheServiceReceiver starts playback when DOWNLOADED or ALREADY_IN_CACHE
	    		// arrives with that flag.
	    		case 11:
	    		{
		    		// Download and Play
	    			Playlist p = this.playlist;
	    			if (p != null)
	    			{
	    				AudioItem item = p.getItem(index);
	    				// Non-downloadable items and live streams are skipped without a message.
	    				if ((item != null) && item.isDownloadable() && !item.getType().isLiveStream())
						{
							if (this.audioCacheService != null)
								this.audioCacheService.downloadFile(item.getUri(), false, true);
							else
			    			{
				    			intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
				    			intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
				    			startService(intent);
			    			}
						}
	    			}
	    		}
	    			break;
			
	    		// Same as group 11, except that the last downloadFile argument and the AUTOPLAY
	    		// extra are false.
	    		case 12:
	    		{
	    			// Download
	    			Playlist p = this.playlist;
	    			if (p != null)
	    			{
	    				AudioItem item = p.getItem(index);
	    				if ((item != null) && item.isDownloadable() && !item.getType().isLiveStream())
						{
							if (this.audioCacheService != null)
								this.audioCacheService.downloadFile(item.getUri(), false, false);
							else
			    			{
				    			intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
				    			intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				    			startService(intent);
			    			}
						}
	    			}
	    		}
	    			break;
			
	    		case 13:
	    		{
		    		// Cancel
	    			Playlist p = this.playlist;
	    			// Cancelling needs the bound cache service; there is no intent path, so
	    			// nothing happens while it is unbound.
	    			if ((p != null) && (this.audioCacheService != null))
	    			{
	    				AudioItem item = p.getItem(index);
	    				if (item != null)
	    				{
	    					String audioUrl = item.getUri();
	    					this.audioCacheService.cancelDownload(audioUrl);
	    				}
	    			}
	    		}
	    			break;
			
	    		// Groups 14 and 15 differ only in the menu label that was shown; both go through
	    		// playTrack.
	    		case 14:
	    			// Stream
	    			playTrack(index);
	    			break;
			
	    		case 15:
	    			// Play
	    			playTrack(index);
	    			break;
			
	    		case 16:
	    			// Pause
	    		{
		    		boolean samePlaylist = (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		    		boolean samePlaylistAndPlayable = samePlaylist && this.playlist.isCurrentIndex(index);
		    		// Pause and stop act only on the list the service is playing. prepare() and
		    		// setCacheEnabled(true) run before the intent is sent.
		    		if (samePlaylistAndPlayable)
		    		{
			    		this.audioService.prepare();
	        			this.audioService.setCacheEnabled(true);
			    		Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			    		startService(serviceIntent);
		    		}
	    		}
	    			break;
			
	    		case 17:
	    		{
		    		// Stop
		    		boolean samePlaylist = (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		    		boolean samePlaylistAndPlayable = samePlaylist && this.playlist.isCurrentIndex(index);
		    		if (samePlaylistAndPlayable)
		    		{
		    			// Make sure the audio service is loaded
			    		this.audioService.prepare();
			    		this.audioService.setCacheEnabled(true);
			    		
			    		// Start the stop operation
			    		Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			    		startService(serviceIntent);
		    		}
	    		}
	    			break;
			
	    		case 18:
	    		{
		    		// Rewind
	    			if ((this.audioService != null) && (this.playlist != null))
	    			{
			    		// When the service plays this playlist and the row is its current track, playback
			    		// seeks to 0 and the row's stored progress is cleared. Otherwise only the
			    		// stored progress is cleared. The list is redrawn only if one of these
			    		// happened.
			    		boolean samePlaylistAndPlayable = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
			    		boolean somethingRewound = false;
			    		if (samePlaylistAndPlayable)
			    		{
			    			this.audioService.prepare();
			    			this.audioService.setCacheEnabled(true);
		        			this.audioService.seekTo(0);
					    	// Clearing the stored progress keeps playTrack from adding a SEEK_TO
					    	// back to the old position on the next play.
					    	if (this.audioCacheService != null)
					    		this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
		        			somethingRewound = true;
			    		}
			    		else
				    	{
			    			// Reset the stored progress of an item that isn't playing
				        	if (this.audioCacheService != null)
				        	{
				        		this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
				        		somethingRewound = true;
				        	}
				    	}
			    		if (somethingRewound)
			    		{
					    	BaseAdapter adapter = (BaseAdapter)getListAdapter();
					    	if (adapter != null)
					    		adapter.notifyDataSetChanged();
			    		}
	    			}
	    		}
	    			break;
			
	    		case 19:
	    		{
		    		// Delete
	    			Playlist p = this.playlist;
	    			if (p != null)
	    			{
	    				AudioItem item = p.getItem(index);
	    				if (item != null)
	    				{
			    			// Deletion goes straight to the bound cache service or, when it is
			    			// unbound, through a DELETE intent. A DELETED broadcast for a URI in
			    			// this list later shows a toast.
			    			if (this.audioCacheService != null)
			    				this.audioCacheService.deleteCachedFile(item.getUri());
			    			else
			    			{
				    			intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
				    			startService(intent);
			    			}
	    				}
	    			}
	    		}
	    			break;
			
	    		default:
	    			// Unknown groups return straight to the superclass and skip the handled flag
	    			// below.
	    			return super.onContextItemSelected(menuItem);
			}
	    	// Every recognised group counts as handled, even when its action was skipped by a flag
	    	// or missing data.
	    	handled = true;
		}
	    else
	    {
	    	// Not a list context menu. Defer to the superclass
	    	handled = super.onContextItemSelected(menuItem);
	    }
	    
	    return handled;
	}
	
	/**
	 * Sets up the layout, action bar, context menu and background, and restores track-info and
	 * refresh state from the bundle. It then chooses how the playlist arrives. If the manager is
	 * idle, an expandable list is requested with loadPlaylist and a fixed list is built from
	 * resources and bound at once. If the manager is still loading or expanding, this instance
	 * waits for its broadcast.
	 */
	@Override
    public void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        
        // Identify the source ID for this instance
        if (this.sourceId == -1)
        	this.sourceId = ActivityUtils.getThemeIndex(this);
        
        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ActivityUtils.setupActionBar(actionBar, false, iconHelper.getIcon(this, "list"));
        	ActivityUtils.applyTheme(this, actionBar, this.sourceId);
        }
        
        // Register the list view for context menu stuff.
        ListView listView = getListView();
        // Long presses on rows now go through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);
        
        // Load the background image
        this.backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (this.backgroundImage != null)
        	ImageLoader.loadImage(this.backgroundImage, getResources(), BACKGROUND_IMAGE_RESOURCE);
        
        // Apply the frosted background color
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
            frosting.setBackgroundColor(BACKGROUND_FROSTING_COLOR);
        
        // Get the bundle
        boolean needTrackInfo = false;
        if (bundle != null)
        {
        	// Get the track info state
        	this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        	// A non-null item here means a fetch was running when the previous instance went away;
        	// the fetch starts again when dialog 3 is prepared.
        	this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
    		// Either state makes the playlist load below use an age limit of 0 instead of one day
    		// (24 * 60 * 60 * 1000 = 86,400,000 ms).
    		needTrackInfo = (this.pendingTrack != null) || this.showingTrackInfo;
        	this.trackTitle = bundle.getString("TrackInfoTitle");
        	this.trackAlbum = bundle.getString("TrackInfoAlbum");
        	this.trackArtist = bundle.getString("TrackInfoArtist");
        	this.trackYear = bundle.getString("TrackInfoYear");	
        	this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
        	this.trackDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);              					// Applied once the dialog has been laid out
            
			// Restore the status text and refresh progress state
			this.statusText = bundle.getString("StatusText");
			// Reapplied now that setContentView has run, so the title view can be found.
			if (this.statusText != null)
				setStatusText(this.statusText);
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			
			// Get the "is expandable" state
        	this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        
        this.needsListSync = false;
        // While the manager is still busy, no new load is started and this instance waits for the
        // manager's broadcast.
        if (!Podcast11545_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// Determine if the playlist is expandable
        	this.playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
        	if (this.playlistExpandable)
        	{
	        	this.needRefreshAction = true;											// If we're expandable, we can show the refresh action
	        	
	        	// Load the playlist, accepting one up to a day old unless track info is being shown or fetched
	        	loadPlaylist(!this.showingTrackInfo && !needTrackInfo ? (24 * 60 * 60 * 1000L) : 0L);
        	}
        	else
        	{
	        	// Create the playlist object. Not expandable means we're built from resources.
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	// The fixed list takes its tracks from the four arrays and is bound to the list
	        	// immediately; the expandable path binds only when a broadcast arrives.
	        	this.playlist = builder.setId(PLAYLIST_FILE_NAME)
	        					.setTracks(this, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TYPES_RES_ID)
					        	.setMode(PLAYLIST_MODE)
					        	.setShuffleMode(getShuffleMode())
					        	.setRepeatMode(PLAYLIST_REPEAT)
					        	.setEpisodeActivity(EPISODE_CLASS_NAME)
					        	.build();
	        	
	        	// Build the adapter for the item list
	        	updateListAdapter(listView);
        	}
        }
        else
        {
        	// On a fresh start the expandable flag has not come from a bundle, so it is
        	// recomputed; a restored instance keeps its bundled values.
        	if (bundle == null)
        	{
	        	// We want to display the refresh item because we're an expandable Playlist
				this.playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
	        	this.needRefreshAction = this.playlistExpandable;
        	}
        	// Only an expansion in progress shows refresh progress; a plain load shows none.
        	if (Podcast11545_PlaylistManager.isExpanding(this))
        		showRefreshProgress();
        }
        
		// Set up the AudioManager so that the stream will match the type our service uses
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Attach the content layout
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.initContentLayout(this, linearLayout);
        
        // Apply custom window flags
        WindowHelper.setup(this);
        
        // Get the current rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
    		this.rotation = d.getRotation();
    }
	
	/**
	 * Builds the long-press menu for one row. Each entry is added with its action as the group id,
	 * matching onContextItemSelected, and the list position as the item id. Entries depend on the
	 * item's cache state and on whether the audio service is playing this playlist at this row.
	 * Without a bound cache service only Share can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        // Always call the super first
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the index of the item that was long-pressed
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.position is the adapter position. The offset is added here for lookups, but the
        // position without the offset is stored as the item id, and onContextItemSelected adds the
        // offset again.
        int index = info.position + this.listOffset;
        Playlist p = this.playlist;
        if ((p != null) && p.isValidIndex(index))
        {
            // Get the item that was long-pressed (may be null)
        	AudioItem item = p.getItem(index);
            
            // Use the item name as the menu title
            if (item != null)
            	menu.setHeaderTitle(item.getTitle());
            else
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Now populate the context menu with specific items based on the item and app state
            if (this.audioCacheService != null)
            {
	            // This branch covers remote downloadable items not yet cached. Local files,
	            // non-downloadable items and cached items take the else branch, which offers Play
	            // and Delete.
	            if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.isCached(item.getUri()))
		        {
		        	// Item is not cached
	            	if (downloadAndPlayEnabled)
		        	{
	            		CacheItem.CacheState downloadState = this.audioCacheService.getStatus(item.getUri());
			        	// Example: an item in QUEUED state gets neither Download entry, one in
			        	// STOPPED state gets both, and one in STREAMING state gets Download only.
			        	if ((downloadState != CacheItem.CacheState.QUEUED) && (downloadState != CacheItem.CacheState.DOWNLOADING)
			        			&& (downloadState != CacheItem.CacheState.DOWNLOADED) && (downloadState != CacheItem.CacheState.PLAYING))
			        	{
					    	if (this.audioCacheService.getStatus(item.getUri()) != CacheItem.CacheState.STREAMING)
					    		menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
					    	
					    	menu.add(12, info.position, 0, R.string.audio_context_menu_download);
			        	}
		        	}
		        	
			    	// Cancel is offered only while a download is running.
			    	if (this.audioCacheService.getStatus(item.getUri()) == CacheItem.CacheState.DOWNLOADING)
			    		menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

			    	CacheItem.CacheState streamState = this.audioCacheService.getStatus(item.getUri());
			    	// Stream is hidden while the item is streaming, downloading, downloaded or
			    	// playing.
			    	if ((streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
			    			&& (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING))
			    		menu.add(14, info.position, 0, R.string.audio_context_menu_stream);		// Item can be streamed

			    	// Pause, stop and position-based rewind are offered only when the service's
			    	// playlist is this one and the row is its current track. Otherwise only a rewind of
			    	// stored progress is possible.
			    	boolean samePlaylistAndPlayable = ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
			    	// Pause needs the service to be playing; Stop also accepts a paused service.
			    	if (samePlaylistAndPlayable && this.audioService.isPlaying())
			    		menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
			    	if (samePlaylistAndPlayable && (this.audioService.isPlaying() || this.audioService.isPaused()))
			    	{
			    		menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
			    		// Rewind by position needs a position past 0. Otherwise an item whose
			    		// stored progress is above 0 still gets Rewind.
			    		if ((this.audioService != null) && (this.audioService.getPosition() > 0))
			    			menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
			    	}
			    	else if (this.audioCacheService.getProgress(item.getUri()) > 0)
			    		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		        }
		        else
		        {
			    	// Start by determining whether the item is played-back-able
		    		boolean samePlaylistAndPlayable = ((this.audioService != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));
			    	// Here the state comes from the playlist's playback state rather than from the
			    	// service.
			    	AudioService.PlaybackState state = this.playlist.getPlaybackState();
			    	// Play is offered for every row except the service's current track while the
			    	// state is Playing.
			    	if (!samePlaylistAndPlayable || (state != AudioService.PlaybackState.Playing))
			    		menu.add(15, info.position, 0, R.string.audio_context_menu_play);			// Item can be played
			    	
			    	// Determine whether we can pause, stop and rewind or whether we just need the rewind option
			    	if (samePlaylistAndPlayable)
			    	{
			    		// Pause is also offered while Preparing, and Stop in any state except
			    		// Stopped.
			    		if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
				    		menu.add(16, info.position, 0, R.string.audio_context_menu_pause);	// Item can be paused
			    		if (state != AudioService.PlaybackState.Stopped)
				    		menu.add(17, info.position, 0, R.string.audio_context_menu_stop); 	// Item can be stopped
			    		if ((this.audioService != null) && (this.audioService.getPosition() > 0))
			    			menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
			    	}
			    	else if ((item != null) && (this.audioCacheService.getProgress(item.getUri()) > 0))
			    		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);		// Item has stored progress
			    	
			    	// Determine whether the item can be deleted
			    	if ((item != null) && this.audioCacheService.isCached(item.getUri()))			
			    		menu.add(19, info.position, 0, R.string.audio_context_menu_delete);		// Item can be deleted
		        }
            }

    		// Add the "Share with" menu item
    		if (this.shareEnabled)
    			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
	}
	
    /**
     * Creates the managed dialogs: 0 comes from DialogFactory, 2 is the track info dialog, and 3
     * is the indeterminate progress shown while track info loads. Their contents are filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
        switch (id)
        {
			case 0:
			{
				dialog = DialogFactory.createDialog(this);
			}
				break;
	        	
	        case 2/*SHOW_TRACK_INFO*/:
	        {
		    	// Show information about the current track
	        	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	// The dialog shows trackInfoView, whose sections onPrepareDialog fills.
	        	dialog = (new AlertDialog.Builder(this))
						        	.setTitle(R.string.track_info_dialog_title)
						        	.setView(this.trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											Podcast11545.this.showingTrackInfo = false;  /* Otherwise it will re-create itself next rotation */
										}
									})
		        					.setOnCancelListener(new DialogInterface.OnCancelListener()
		        					{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											Podcast11545.this.showingTrackInfo = false;  /* Otherwise it will re-create itself next rotation */
										}
		        					})
		        					.create();
	        }
	        	break;
	        	
	        case 3/*DOWNLOADING_TRACK_INFO*/:
	        {
	        	// Build up the track downloading dialog
            	ProgressDialog progressDialog;
            	dialog = progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
            	// showDialog(3) builds and prepares it afresh. With no task running, the cancel
            	// only dismisses it.
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the track info download task
						if (Podcast11545.this.trackInfoTask != null)
						{
							// cancel(true) allows the task's thread to be interrupted.
							Podcast11545.this.trackInfoTask.cancel(true);
							Podcast11545.this.trackInfoTask = null;
							Podcast11545.this.pendingTrack = null;
							removeDialog(3/*DOWNLOADING_TRACK_INFO*/);
						}
					}
				});
	        }
	        	break;

	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
        }
        return dialog;
    }
	
	/**
	 * Inflates the options menu. The share item gets a ShareActionProvider when shareMenuEnabled
	 * is set and is removed otherwise. The refresh item is kept and remembered only when
	 * needRefreshAction is set, and any parked progress request is applied to it here.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // If we're enabling sharing from the menu, set up the share provider
        if (this.shareMenuEnabled)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	        	ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
	            
	        	// Set the file name containing the share history
	            provider.setShareHistoryFileName("share_history.xml");
	            
	            // Initialize the provider with the default share intent
	        	provider.setShareIntent(buildShareIntent());
	        }
        }
        else
        	menu.removeItem(R.id.share);
        
        // Add source selection group
        ActivityUtils.addCommonMenuItems(inflater, menu, true);
        
        if (this.needRefreshAction)
        {
        	// If we have a refresh action save the reference so we can manipulate the "progress in the action bar" state
        	this.refreshMenuItem = menu.findItem(R.id.refresh);
        	// showRefreshProgress clears startProgressWhenReady once the item exists.
        	if (this.startProgressWhenReady)
        		showRefreshProgress();
        }
        else
        {
        	// Otherwise we shouldn't show the refresh action
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
	}

    /**
     * After the lifecycle helper and superclass have run, cancels a running track info fetch,
     * drops the service and pending-item references, and detaches the background image. Bindings
     * and receivers are released in onStop, not here.
     */
    @Override
    protected void onDestroy()
    {
    	LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService service = this.audioService;
    	
    	// Cancel the track info downloader task if still running
    	if (this.trackInfoTask != null)
    	{
    		this.trackInfoTask.cancel(true);
    		this.trackInfoTask = null;
    	}
    	this.pendingTrack = null;
    	this.audioService = null;
    	
        // Clear the background image
        if (this.backgroundImage != null)
        {
        	// Both the image and the background drawable are cleared, so the view no longer holds
        	// the loaded picture.
        	this.backgroundImage.setImageDrawable(null);
        	this.backgroundImage.setBackgroundDrawable(null);
        	this.backgroundImage = null;
        }
    }
    
    /**
     * Opens the episode screen for the tapped row. The playlist goes to the manager's static
     * holder, the intent carries only the index, and it is launched through
     * LifecycleHelper.runDeferred. CLEAR_TOP brings an episode activity already in the task
     * forward and closes those above it.
     */
    @Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
    {
    	// Open the episode screen for the clicked track
    	int index = this.listOffset + position;
		if (index >= 0)
    	{
    		Intent intent = new Intent(this, Podcast11545_Episode.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("TRACK_INDEX", index);
    		
    		Podcast11545_PlaylistManager.setCurrentPlaylist(this.playlist);
    		
    		DeferredIntent deferredIntent = new DeferredIntent(this, intent);
    		LifecycleHelper.runDeferred(this, deferredIntent);
    	}
    	
    	super.onListItemClick(listView, v, position, id);
    }
    
    /**
     * Handles the options menu; anything not handled here goes to the common menu handler and then
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	switch (item.getItemId())
    	{
	    	case R.id.share:
	    		startActivity(buildShareIntent());
	    		handled = true;
	    		break;
    		case R.id.preferences:
    			startActivity(new Intent(this, PodcastPreferences.class));
    			handled = true;
    			break;
    		case R.id.refresh:
    			// The position is saved first, so updateListAdapter restores it when the expanded
    			// list comes back.
    			saveListPosition();
    			expandPlaylist();
    			handled = true;
    			break;
    		    			
    		case R.id.goto_current_track:
    		{
    			// Get the current index of the current playlist
    	    	Playlist p = this.playlist;
    	    	// Same test that onPrepareOptionsMenu uses for the item's visibility, checked
    	    	// again because the state may have changed since the menu was prepared.
    	    	if ((p != null) && (this.audioService != null))
    	    	{
    		    	boolean samePlaylist = p.isSamePlaylist(this.audioService.getPlaylist());
    		    	int index = p.getCurrentIndex();
    		    	if (samePlaylist && (index != -1))
    		    	{
    		    		Intent intent = new Intent(this, Podcast11545_Episode.class);
    		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		    		intent.putExtra("TRACK_INDEX", index);
    		    		
    		    		Podcast11545_PlaylistManager.setCurrentPlaylist(this.playlist);
    		    		
    		    		startActivity(intent);
    		    	}
    		    	else
    			    {
    	    	    	Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
    	    	    	toast.show();
    			    }
    	    	}
    	    	else
	    	    {
    		    	Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
    		    	toast.show();
	    	    }
		    	handled = true;
    		}
		    	break;
    			
    		case R.id.shuffle_mode_on:
    		{
    			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
    		}
    			break;
    			
    		case R.id.shuffle_mode_off:
    		{
    			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    			break;
    			
    		case R.id.repeat_mode_off:
    			// Without a playlist the repeat items stay unhandled and fall through to the
    			// common handler.
    			if (this.playlist != null)
    			{
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_single:
    			if (this.playlist != null)
    			{
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_all:
    			if (this.playlist != null)
    			{
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
    			}
    			break;
    			
    		case R.id.stop:
    			if (this.audioService != null)
			    {
    				Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
    				startService(serviceIntent);
			    }
				// Stop counts as handled even when the service is unbound.
				handled = true;
    			break;
    	}
    	
    	// If we didn't handle it, let the home item handler or the parent try
    	return handled || ActivityUtils.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the list position and playback state to preferences on every pause.
     */
    @Override
    protected void onPause()
    {
    	LifecycleHelper.onPause(this);
    	super.onPause();
    	
        // Save the current position in the track list - this is the index of the top-most item and its padding
        saveListPosition();
    	
    	// Reset the retaining config flag
    	this.retainingConfig = false;
    }
    
    /**
     * Fills the managed dialogs each time they are shown. For dialog 2, each optional field
     * (artist, album, year, shoutcast, description) shows its heading, divider and text only when
     * non-empty and otherwise sets all three to GONE. For dialog 3 it starts the track info fetch
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        	case 2/*SHOW_TRACK_INFO*/:
    			if (this.showingTrackInfo && (this.trackInfoView != null))
    			{
    				TextView textView;
    				int visibility;
    				
    				// Set the current track title and show/hide the appropriate sections accordingly
    				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
    				if (textView != null)
    				{
		           		// A missing or empty title shows track_has_no_title instead of a blank
		           		// view.
		           		if (this.trackTitle != null && (this.trackTitle.length() > 0))
		           			textView.setText(this.trackTitle);
		           		else
		           			textView.setText(getString(R.string.track_has_no_title));
    				}

    				// Artist
    				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    		  		View artistText = this.trackInfoView.findViewById(R.id.artist_text);
    	           	if (this.trackArtist != null && (this.trackArtist.length() > 0))
    	           	{
    	           		visibility = View.VISIBLE;
    	           		if (artistText != null)
    	           		{
	    	           		String text = this.trackArtist;
	    	           		textView = (TextView)artistText;
	    	           		textView.setText(text);
    	           		}
    	           	}
    	           	else
    	           		visibility = View.GONE;
    				if (artistHeading != null)
    					artistHeading.setVisibility(visibility);
    				if (artistLine != null)
    					artistLine.setVisibility(visibility);
    				if (artistText != null)
    					artistText.setVisibility(visibility);
    				
    				// Album
    				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    		  		View albumText = this.trackInfoView.findViewById(R.id.album_text);
    	           	if (this.trackAlbum != null && (this.trackAlbum.length() > 0))
    	           	{
    	           		visibility = View.VISIBLE;
    	           		if (albumText != null)
    	           		{
	    	           		String text = this.trackAlbum;
	    	           		textView = (TextView)albumText;
	    	           		textView.setText(text);
    	           		}
    	           	}
    	           	else
    	           		visibility = View.GONE;
    				if (albumHeading != null)
    					albumHeading.setVisibility(visibility);
    				if (albumLine != null)
    					albumLine.setVisibility(visibility);
    				if (albumText != null)
    					albumText.setVisibility(visibility);
    				
					// Year
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			  		View yearText = this.trackInfoView.findViewById(R.id.year_text);
		           	if (this.trackYear != null && (this.trackYear.length() > 0))
		           	{
		           		visibility = View.VISIBLE;
		           		if (yearText != null)
		           		{
			           		String text = this.trackYear;
			           		textView = (TextView)yearText;
			           		textView.setText(text);
		           		}
		           	}
		           	else
		           		visibility = View.GONE;
					if (yearHeading != null)
						yearHeading.setVisibility(visibility);
					if (yearLine != null)
						yearLine.setVisibility(visibility);
					if (yearText != null)
						yearText.setVisibility(visibility);
					
					// Shoutcast
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			  		View shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
		           	if (this.trackShoutcast != null && (this.trackShoutcast.length() > 0))
		           	{
		           		visibility = View.VISIBLE;
		           		if (shoutcastText != null)
		           		{
			           		String text = this.trackShoutcast;
			           		textView = (TextView)shoutcastText;
			           		textView.setText(text);
		           		}
		           	}
		           	else
		           		visibility = View.GONE;
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(visibility);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(visibility);
					if (shoutcastText != null)
						shoutcastText.setVisibility(visibility);
					
					// Description
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			  		View descriptionText = this.trackInfoView.findViewById(R.id.description_text);
		           	if (this.trackDescription != null && (this.trackDescription.length() > 0))
		           	{
		           		visibility = View.VISIBLE;
		           		if (descriptionText != null)
		           		{
			           		String text = this.trackDescription;
			           		textView = (TextView)descriptionText;
			           		textView.setText(text);
	
			           		// Restore the scroll position once the dialog has been laid out
			        	   ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
			        	   if (scrollview != null)
	                   			scrollview.post(new Runnable()
	                   			{
	                   				@Override
	                   				public void run()
	                   				{
	                   					scrollview.scrollTo(0, Podcast11545.this.trackInfoScrollY);
	                   				}
	                   			});
		           		}
		           	}
		           	else
		           		visibility = View.GONE;
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(visibility);
					if (descriptionLine != null)
						descriptionLine.setVisibility(visibility);
					if (descriptionText != null)
						descriptionText.setVisibility(visibility);
    			}
    	        break;
    	        
	        case 3/*DOWNLOADING_TRACK_INFO*/:
	        	// Start the request of the track info.
	        	AudioItem item = this.pendingTrack;
	        	// Preparing dialog 3 is what starts the fetch for pendingTrack. Streams go to
	        	// StreamInfoLoader, bundled assets to AssetLoadTask, and everything else to
	        	// DownloadTask. Each callback clears the task and pendingTrack, stores the fields
	        	// and swaps dialog 3 for dialog 2.
	        	if (item != null)
	        	{
	        		if (item.getType().isLiveStream())
	        		{
	        			// Read the track info from the stream
	        			this.pendingTrack = item;
	        	    	// The loader is kept in trackInfoTask so the progress dialog's cancel and
	        	    	// onDestroy can stop it.
	        	    	StreamInfoLoader loader = new StreamInfoLoader(new Podcast11545$1(this, item));
	        	    	this.trackInfoTask = loader;
	        	    	loader.execute(new String[] { item.getUri() });
	        		}
	        		else
	        		{
	        			// Read the track info from the bundled asset or from the remote file
	        			this.pendingTrack = item;
	        	    	Podcast11545$7 callback = new Podcast11545$7(this, item);
	        	    	// Asset items are opened from the app's assets inside the playlist folder;
	        	    	// other items are downloaded by URI.
	        	    	if (item.isAsset())
	        	    	{
	        	    		AssetLoadTask assetLoader = new AssetLoadTask(callback);
	        	    		this.trackInfoTask = assetLoader;
	        	    		try
	        	    		{
	        	    			String fileName = item.getUri();
	        	    			String folder = this.playlist.getFolder();
	        	    			// Example: folder "audio" and file "t.mp3" give "audio/t.mp3"; a
	        	    			// null or empty folder gives "t.mp3".
	        	    			String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
	        	    			assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
	        	    		}
	        	    		catch (IOException e)
	        	    		{
	        	    			// If the asset cannot be opened, the fetch state is cleared and
	        	    			// Podcast11545$8 is posted to the handler for the item instead of
	        	    			// being run inline.
	        	    			e.printStackTrace();
	        	    			this.trackInfoTask = null;
	        	    			this.pendingTrack = null;
	        	    			if (this.handler != null)
	        	    				this.handler.post(new Podcast11545$8(this, item));
	        	    		}
	        	    	}
	        	    	else
	        	    	{
		        	    	DownloadTask downloadTask = new DownloadTask(callback);
		        	    	this.trackInfoTask = downloadTask;
		        	    	downloadTask.execute(new String[] { item.getUri() });
	        	    	}
	        		}
	        	}
	        	else
	        	{
					// With no pending item, Podcast11545$9 is posted to the handler.
					if (this.handler != null)
		    			this.handler.post(new Podcast11545$9(this));
	        	}
	        	
        		break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	    // Show the "Go to Current Track" action only while this playlist has a current track in the audio service
    	MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null)
		{
	    	// Get the current index of the current playlist
	    	boolean visible = false;
	    	Playlist p = this.playlist;
	    	if ((p != null) && (this.audioService != null))
	    	{
		    	boolean samePlaylist = p.isSamePlaylist(this.audioService.getPlaylist());
		    	int index = p.getCurrentIndex();
		    	// Visible only when the service holds this playlist and the playlist has a current
		    	// index.
		    	visible = samePlaylist && (index != -1);
	    	}
		    menuItem.setVisible(visible);
		}
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only an expandable playlist is rechecked, and the manager's stored status decides the step.
     * EXPANDED starts a new expansion, SAVED starts a load accepting a copy up to a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	if (this.playlistExpandable)
    	{
			// Check the playlist status
    		LifecycleHelper.onRestart();
			CacheState status = Podcast11545_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED)
			{
		       	expandPlaylist();
			}
			else if (status == CacheState.SAVED)
			{
	            loadPlaylist(24 * 60 * 60 * 1000L);  // 1 day in millisec
			}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The list state is kept in listState and applied in onResume.
        super.onRestoreInstanceState(savedInstanceState);
        
        // Get the list state
        this.listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
	    // If we had saved the state of the list, apply it now
	    if (this.listState != null)
	    {
	        // Applied once and then cleared, so later resumes keep the user's current scroll.
	        getListView().onRestoreInstanceState(this.listState);
	        this.listState = null;
	    }
	    
	    LifecycleHelper.onResume(this);
    }
    
    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// Set the retaining config flag and defer to parent
    	this.retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Writes every key that onCreate reads back: list state, pending item, track info fields and
     * scroll, refresh flags, the expandable flag and the status text. The track info fields are
     * written even when dialog 2 is not up.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        this.listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        
        // Only stored while a fetch is pending, and onCreate reads a missing key as null.
        if (this.pendingTrack != null)
        	bundle.putParcelable("GettingTrackInfo", this.pendingTrack);          // If we are downloading track info, save it so we can still kick off download if needed 
        
        // Keep track of whether we're currently showing track info, and if we are, dump the rest of the info.
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    	if (this.showingTrackInfo && (this.trackInfoView != null))
    	{
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				// The scroll position is read live from the dialog, so it is refreshed only while
				// dialog 2 is showing.
				this.trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
    	}
    	bundle.putString("TrackInfoTitle", this.trackTitle);
    	bundle.putString("TrackInfoAlbum", this.trackAlbum);
    	bundle.putString("TrackInfoArtist", this.trackArtist);
    	bundle.putString("TrackInfoYear", this.trackYear);
    	bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
    	bundle.putString("TrackInfoDescription", this.trackDescription);

        // Save the status text and related settings
    	bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    	bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    	
    	// Save the "is expandable" state
    	bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    	bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services and registers four receivers. Each step runs only if that service is not
     * already bound or the receiver is not already registered, so a repeated onStart does not
     * duplicate them. onStop releases them in turn.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
	    LifecycleHelper.onStart(this);
        
		// Apply the source to the action bar and read the playback mode
		ActivityUtils.applyActionBarTheme(this.getSupportActionBar(), this.sourceId);
        // Read again on every start, so a change made in the preferences screen applies on return.
        this.playbackMode = PodcastPreferences.getPlayMode(this);

        // Start the audio service if it is not already running
        startAudioService();
        
        // Bind to the cache service
        if (!this.cacheServiceBound && !this.cacheServiceBinding)
        {
        	// cacheConnection then selects the cache file, hands the cache to the adapter and
        	// starts a refresh.
        	this.cacheServiceBinding = true;
	    	Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, this, AudioCacheService.class);
	        bindService(intent, this.cacheConnection, BIND_AUTO_CREATE);
        }
        
        // Subscribe to audio service cache-related activity
        if (this.cacheReceiver == null)
        {
            // Download, status, deletion, load, cancel and error broadcasts from the cache
            // service, all handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null)
            	registerReceiver(this.cacheReceiver, filter);
        }
        
        // Subscribe to audio service activity
        if (this.audioReceiver == null)
        {
            // State, now-playing, position, track and error broadcasts from the audio service.
            // AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            	registerReceiver(this.audioReceiver, filter);
        }

        // Subscribe to set ringtone activity
        if (this.ringtoneReceiver == null)
        {
            // Ringtone success and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            	registerReceiver(this.ringtoneReceiver, filter);
        }
        
        // Subscribe to playlist manager activity
        if (this.playlistReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error broadcasts from this podcast's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            	registerReceiver(this.playlistReceiver, filter);
        }
    }
    
    /**
     * Reverses onStart, and first saves the expandable playlist unless the manager is already
     * saving or expanding. unbindService does not invoke onServiceDisconnected, so audioService
     * and audioCacheService keep their last values here; onDestroy clears audioService.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();

    	// If we're expandable and the manager isn't busy, save the playlist
    	if (this.playlistExpandable && !Podcast11545_PlaylistManager.isSavingOrExpanding(this))
    		savePlaylist();
    	
    	// Cancel the cache refresh task
    	if (this.cacheRefreshTask != null)
    	{
    		// The refresh task reads audioCacheService from a worker thread; it is cancelled here
    		// before that service is unbound.
    		this.cacheRefreshTask.cancel(true);
    		this.cacheRefreshTask = null;
    	}
    	
    	// Unbind from the audio service
        if (this.audioServiceBound || this.audioServiceBinding)
        {
        	unbindService(this.audioConnection);
        	this.audioServiceBound = false;
        	this.audioServiceBinding = false;
        }
        
    	// Remove the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        // The adapter drops its cache reference before the cache service is unbound.
        if (adapter != null)
        	adapter.setCache(null);
    	
    	// Unbind from the audio cache service
        if (this.cacheServiceBound || this.cacheServiceBinding)
        {
    	    unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }
        
        // Unsubscribe from audio cache service activity
        if (this.cacheReceiver != null)
        {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        
        // Unsubscribe from audio service activity
        if (this.audioReceiver != null)
        {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        
        // Unsubscribe from set ringtone activity
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // Unsubscribe from playlist manager activity
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        
        // The views are dropped so the lookups find them again after the next start.
        this.trackTitleText = null;
        this.seekBar = null;
    	// hideRefreshProgress also clears any parked progress request.
    	hideRefreshProgress();
    	
	    LifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = this.audioService;
    }
    
    // Receiver class for ringtone set events
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.altaro.quranpak.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
	
	/**
	 * Applies the playlist manager's results. Loaded and expanded playlists replace the playlist
	 * field, are matched up with the audio service and rebound to the list. NOT_LOADED triggers an
	 * expansion, and an ERROR with ERROR_EXPANDING hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the swap, against the old playlist; a service that holds no
                // playlist counts as the same.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
    			// The new list starts with repeat OFF and the SEQUENTIAL shuffle from
    			// getShuffleMode. Below, it takes the service's repeat mode when the service holds
    			// an equal or same playlist.
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The result is read from the same static holder that expandPlaylist and
                // savePlaylist write to.
                Playlist p = Podcast11545_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                	playlist = p;
                	playlist.setRepeatMode(repeatMode);
                	playlist.setShuffleMode(shuffleMode);
                	
                	// Hand the new playlist to the audio service, keeping its current track where possible
                	serviceSync:
                	if ((audioService != null) && (playlist != null))
                    {
                    	// When the service holds a different playlist, the break leaves the
                    	// service untouched. Otherwise the service gets the new list and is
                    	// prepared; a service that held nothing simply receives it.
                    	Playlist serviceNewList = audioService.getPlaylist();
                    	if (serviceNewList != null)
                    	{
                    		Playlist.checkPlaylists();
                    		// An equal list keeps its current index; only a changed list with the
                    		// same identity needs the playing item found again.
                    		if (!serviceNewList.isEqualTo(playlist))
                    		{
                    			if (!serviceNewList.isSamePlaylist(playlist))
                    				break serviceSync;
                    			
                    			// Find the playing item first by index, then by content
            	                int index = serviceNewList.getCurrentIndex();
            	                // Example: the service was at index 4, but item 4 of its list no
            	                // longer matches what it plays. That item is then searched for by
            	                // equality and then by URI, say found at 6, and index 6 becomes
            	                // current. If nothing matches, index stays -1 and the loaded
            	                // current index is kept.
            	                if ((index == -1) ||
            		            	!AudioItem.areSame(serviceNewList.getItem(index), audioService.getCurrentItem()))
            	                {
            	                	AudioItem currentItem = audioService.getCurrentItem();
            	                	if (currentItem != null)
            	                	{
            	                		index = playlist.indexOf(currentItem);
            	                		if (index == -1)
            	                			index = playlist.indexOfUri(currentItem.getUri());
            	                	}
            	                	else
            	                		index = -1;
            	                }
            	                
            	                if (playlist.isValidIndex(index))
            	                	playlist.setCurrentIndex(index);
                    		}

                			// Take over the service's repeat mode
                			playlist.setRepeatMode(audioService.getRepeatMode());
                    	}
                    	audioService.setPlaylist(playlist);
                    	audioService.prepare();
                    }
                	
                	updateListAdapter(Podcast11545.this.getListView());
                	// The freshly loaded list is saved back through the manager straight away.
                	savePlaylist();
                	
	            	// If it's the same playlist, tell the service about the new list
                    if (samePlaylist)
                    {
                        // samePlaylist was measured against the old list, so this hand-over can
                        // also run when the block above broke out early.
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
		        	
                	// Rebuilding the menu lets onPrepareOptionsMenu recompute Go to Current Track
                	// for the new list.
                	Podcast11545.this.invalidateOptionsMenu();
                }
            }
            else if ("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// Expand the playlist
            	expandPlaylist();
            }
            else if ("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	// Grab the playlist and update the adapter
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist p = Podcast11545_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                	playlist = p;
                	playlist.setRepeatMode(repeatMode);
                	playlist.setShuffleMode(shuffleMode);
                	
                	// Hand the new playlist to the audio service, keeping its current track where possible
                	serviceSync:
                	if ((audioService != null) && (playlist != null))
                    {
                    	Playlist serviceNewList = audioService.getPlaylist();
                    	if (serviceNewList != null)
                    	{
                    		Playlist.checkPlaylists();
                    		if (!serviceNewList.isEqualTo(playlist))
                    		{
                    			if (!serviceNewList.isSamePlaylist(playlist))
                    				break serviceSync;
                    			
                    			// Find the playing item first by index, then by content
            	                int index = serviceNewList.getCurrentIndex();
            	                if ((index == -1) ||
            		            	!AudioItem.areSame(serviceNewList.getItem(index), audioService.getCurrentItem()))
            	                {
            	                	AudioItem currentItem = audioService.getCurrentItem();
            	                	if (currentItem != null)
            	                	{
            	                		index = playlist.indexOf(currentItem);
            	                		if (index == -1)
            	                			index = playlist.indexOfUri(currentItem.getUri());
            	                	}
            	                	else
            	                		index = -1;
            	                }
            	                
            	                if (playlist.isValidIndex(index))
            	                	playlist.setCurrentIndex(index);
                    		}

                			// Take over the service's repeat mode
                			playlist.setRepeatMode(audioService.getRepeatMode());
                    	}
                    	audioService.setPlaylist(playlist);
                    	audioService.prepare();
                    }
                	
                	// No savePlaylist here, because the expand intent already asked the manager to
                	// save after expanding.
                	updateListAdapter(Podcast11545.this.getListView());
                	
	            	// If it's the same playlist, tell the service about the new list
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
		        	
                	// After the menu update, the refresh progress below is hidden even when the
                	// manager returned no playlist.
                	Podcast11545.this.invalidateOptionsMenu();
                }
            	
            	// Hide the refresh indicator at the very end
                hideRefreshProgress();
            }
            else if ("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            	// Playlist has been saved
            }
            else if ("com.altaro.quranpak.Podcast11545.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The service encountered an error when trying to load or expand the playlist
            	String value = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS");
            	if (value != null)
            	{
                	// valueOf throws IllegalArgumentException for a name that is not a
                	// CacheState constant.
                	CacheState status = CacheState.valueOf(value);
                	switch (status)
					{
						case ERROR_EXPANDING:
							// Only ERROR_EXPANDING hides progress; any other status leaves the
							// screen unchanged.
							hideRefreshProgress();
	            			break;
	            			
						default:
							break;
					}
            	}
            }
        }
    }

	// Audio cache service intent receiver class
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Status changes redraw the list, finished downloads may start playback, deletions of
            // tracks in this list show a toast, loading this activity's cache file starts a
            // refresh, and errors are shown as toasts.
            String action = intent.getAction();
            if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
            	// Refresh the list adapter
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // The URI is matched against this playlist, so downloads for other lists are
                // ignored.
                String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0))
                {
                	// In the list?
                	int index = -1;
                	if (playlist != null)
                		index = playlist.indexOfUri(fileUrl);
                	if (index != -1)
                	{
                		// If we're supposed to, auto-play the matched item
				        boolean autoPlay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                		// A broadcast without the AUTOPLAY extra reads it as false and never
                		// starts playback.
                		if (autoPlay)
                        {
                            if (audioService != null)
                            {
                            	audioService.setPlaylist(playlist);
                            	audioService.prepare();
                            	audioService.setCacheEnabled(true);
                            }
                            // The play command goes straight to AudioService by class, so it works
                            // even before this activity is bound; startAudioService afterwards
                            // binds when needed.
                            Intent playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, Podcast11545.this, AudioService.class);
                            playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                    		startService(playIntent);
                            startAudioService();
                        }
                	}
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0))
                {
                	int index = -1;
                	if (playlist != null)
                		index = playlist.indexOfUri(fileUrl);
                	if (index != -1)
					{
				    	Toast toast = Toast.makeText(Podcast11545.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
				    	toast.show();
					}
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action))
            {
            	// Refresh the list once this activity's cache file has been loaded
            	String filename = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            	// Only the load of this activity's own cache file counts.
            	if ((filename != null) && filename.equals(AUDIO_CACHE_NAME))
            	{
                	Podcast11545.this.cacheRefreshTask = new CacheRefreshTask();
            		if (Podcast11545.this.cacheRefreshTask != null)
            			Podcast11545.this.cacheRefreshTask.execute(new Void[0]);
            		
                    // Refresh the list adapter
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    // The list is redrawn right away, and again by the refresh task if it changes
                    // anything.
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
            	}
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0))
                {
			    	Toast toast = Toast.makeText(Podcast11545.this, error, Toast.LENGTH_LONG);
			    	toast.show();
                }
            }
        }
    }
	
	/**
	 * Reconciles the cache service's record for every playlist item with what is on disk and what
	 * the audio service is playing, then redraws the list if anything changed. doInBackground
	 * reads the activity's fields from a worker thread and stops early when cancelled;
	 * onPostExecute runs on the UI thread.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... data)
		{
			boolean refresh = false;

			if ((Podcast11545.this.playlist != null) && (Podcast11545.this.audioCacheService != null))
			{
				// When the cache is not available, every item marked downloaded loses that mark,
				// whether or not its file still exists.
				boolean keepFiles = CachePrefs.isCacheAvailable();
				// With the sync queue enabled, QUEUED items are started as downloads.
				boolean allowAutoDownload = CachePrefs.isSyncQueueEnabled();

				if (Podcast11545.this.audioService != null)
				{
					// Only the item of a playlist that the audio service is playing counts as the current item
					boolean conditionalMatch = Podcast11545.this.playlist.isSamePlaylist(Podcast11545.this.audioService.getPlaylist());
					// Outside this playlist, AudioItem.empty() is used as the current item for the
					// isSameItem test.
					AudioItem currentItem = conditionalMatch ? Podcast11545.this.audioService.getCurrentItem() : AudioItem.empty();
					
	            	// Bring the cache in line with the files on disk and the playback state
	            	Playlist list = Podcast11545.this.playlist;
	            	int n = list.size();
	            	for (int i = 0; i < n; i++)
	            	{
						// Cancellation is checked before each item, and the run returns what it
						// has found so far.
						if (isCancelled())
							return new Boolean(refresh);
						
	            		AudioItem item = list.getItem(i);
	            		if (item != null)
	            		{
			            	String audioFile = item.getUri();
			            	boolean itemIsPlaying = item.isSameItem(currentItem);
			            	if (Podcast11545.this.audioCacheService.contains(audioFile))
			            	{
			    				// A downloaded item keeps its mark only when files are kept and a
			    				// file exists at the cache service's path for its URI.
			    				CacheItem cacheItem = Podcast11545.this.audioCacheService.getItem(audioFile);
			    				
			    				// A downloaded item whose file is gone is no longer downloaded
								if (cacheItem.isDownloaded() && !(keepFiles && (Podcast11545.this.audioCacheService != null) && (audioFile != null) && (audioFile.length() > 0) && new File(Podcast11545.this.audioCacheService.getFilePath(audioFile)).exists()))
								{
									Podcast11545.this.audioCacheService.setDownloaded(audioFile, false);
									refresh = true;
								}
								
								// Check the download status
			            		CacheItem.CacheState state = cacheItem.getState(); 
								// Example: a QUEUED downloadable episode with auto-download on is
								// handed to downloadFile, while a queued live stream stays queued.
								if (allowAutoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.getType().isLiveStream())
										Podcast11545.this.audioCacheService.downloadFile(item.getUri(), false, false);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!conditionalMatch || !itemIsPlaying))
								{
									// A PLAYING or STREAMING mark on an item that the service is
									// not currently playing from this list becomes STOPPED.
									Podcast11545.this.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
			            	}
			            	
			            	// Have the correct current playback status on the currently playing item
							if (conditionalMatch && itemIsPlaying)
							{
								// The current item's mark follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Each of these sets
								// refresh, even when the mark was already right.
								if (Podcast11545.this.audioService.isPlaying())
								{
									if (Podcast11545.this.audioService.isStreaming())
									{
										Podcast11545.this.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STREAMING);
										refresh = true;
									}
									else
									{
										Podcast11545.this.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								}
	    						else if (Podcast11545.this.audioService.isPaused())
	    						{
									Podcast11545.this.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
									refresh = true;
	    						}
							}
	            		}
	            	}
				}
				else
				{
					// Without the audio service only the downloaded state is checked
	            	Playlist list = Podcast11545.this.playlist;
	            	// Without the audio service only stale downloaded marks are cleared, and
	            	// playback marks stay as they are.
	            	int n = list.size();
	            	for (int i = 0; i < n; i++)
	            	{
						if (isCancelled())
							return new Boolean(refresh);
						
	            		AudioItem item = list.getItem(i);
	            		if (item != null)
	            		{
			            	String audioFile = item.getUri();
			            	if (Podcast11545.this.audioCacheService.contains(audioFile) && Podcast11545.this.audioCacheService.getItem(audioFile).isDownloaded()
			            			&& !(keepFiles && (Podcast11545.this.audioCacheService != null) && (audioFile != null) && (audioFile.length() > 0) && new File(Podcast11545.this.audioCacheService.getFilePath(audioFile)).exists()))
			            	{
			            		Podcast11545.this.audioCacheService.setDownloaded(audioFile, false);
			            		refresh = true;
			            	}
	            		}
	            	}
				}
			}
			else
			{
				if (Podcast11545.this.playlist != null)
				{
		        	AudioCacheService service = Podcast11545.this.audioCacheService;
				}
			}
			
			return (new Boolean(refresh));
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
        	// Runs on the UI thread; a cancelled run redraws nothing.
        	boolean refresh = ((Boolean)result).booleanValue();
			if (!isCancelled())
			{
				// Redraw the list if anything changed
				if (refresh)
				{
	                BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Audio service intent receiver class
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    		// Every broadcast is ignored unless the service plays this screen's playlist, so
    		// playback of another list never moves this seek bar or status.
    		if (isPlaylistPlaying())
    		{
	            if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action))
	            {
	            	intent.getStringExtra("com.altaro.quranpak.extra.STATE");
	            	intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
	    	    	
	            	// Refresh the list adapter
	                BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
	            }
	            else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action))
	            {
	            	if (Podcast11545.this.seekBar != null)
	            	{
	    	        	// Example: a SEEK_POSITION of 75000 moves the bar to 75000 and shows that
	    	        	// time formatted by TimeFormatter.formatMillis; a missing extra reads as
	    	        	// 0.
	    	        	int seekPos = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
	    				Podcast11545.this.seekBar.setProgress(seekPos);
	    				
	    		    	if (currentTimeText == null)
	    		    		currentTimeText = (TextView)findViewById(R.id.time_current);
	    				if (currentTimeText != null)
	    				{
	    		    		String elapsed = TimeFormatter.formatMillis(seekPos);
	    		    		currentTimeText.setText(elapsed);
	    				}
	            	}
	            }
	            else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	            {
	            }
	            else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action))
	            {
	            	
	            }
	            else if ("com.altaro.quranpak.broadcast.ERROR".equals(action))
	            {
	                String error = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
	                if (error != null)
	                {
		    			// Errors replace the status text in the title view.
		    			setStatusText(error);
	                }
	            }
    		}
        }
    }
    
	// Audio cache service connection class
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder to reach the service. The cache file is selected
            // first, and its LOADED broadcast later starts another refresh through
            // AudioCacheServiceReceiver.
            Podcast11545.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            Podcast11545.this.cacheServiceBound = true;
            Podcast11545.this.audioCacheService.selectCacheFile(AUDIO_CACHE_NAME);
            
            // Enable the playlist in case the audio service is handling it
            if ((Podcast11545.this.audioService != null) && (Podcast11545.this.playlist != null) && Podcast11545.this.playlist.isSamePlaylist(Podcast11545.this.audioService.getPlaylist())) 
            	Podcast11545.this.audioService.setCacheEnabled(true);
            
        	// Hand the cache to the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            // The adapter receives the cache here and loses it again on disconnect and in onStop.
            if (adapter != null)
            	adapter.setCache(Podcast11545.this.audioCacheService);
            
            // Refresh the cache to match the status of the files on disk
        	Podcast11545.this.cacheRefreshTask = new CacheRefreshTask();
    		if (Podcast11545.this.cacheRefreshTask != null)
    			Podcast11545.this.cacheRefreshTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The binding flag is not touched here; only the unbind in onStop clears it.
            Podcast11545.this.cacheServiceBound = false;
            Podcast11545.this.cacheStore = null;
            Podcast11545.this.audioCacheService = null;
            
        	// Ditch the cache from the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null)
            	adapter.setCache(null);
        }
    };
    
	// Audio service connection class
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // An empty service is loaded with this playlist. A service holding a matching playlist
        // replaces the local one, so both refer to the same object. A service holding some other
        // playlist is left alone. A cache refresh and any pending list sync follow, and the
        // options menu is rebuilt.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// Bind to the service
        	Podcast11545.this.audioService = (AudioService)((ServiceBinder)service).getService();
        	Podcast11545.this.audioServiceBound = true;
        	
            if ((Podcast11545.this.playlist != null) && (Podcast11545.this.audioService != null))
            {
            	Playlist p = Podcast11545.this.audioService.getPlaylist();
            	// Example: a service with a null playlist or one of 0 tracks gets this playlist
            	// and is prepared with caching on.
            	if ((p == null) || (p.size() == 0))
            	{
                	// Pre-load the service with our playlist
                	Podcast11545.this.audioService.setPlaylist(Podcast11545.this.playlist);
                	Podcast11545.this.audioService.prepare();
                	Podcast11545.this.audioService.setCacheEnabled(true);
            	}
            	else if (Podcast11545.this.playlist.matches(p))
            	{
			    	// Replace the local playlist with the service's playlist
			    	Podcast11545.this.playlist = p;
			    	
	            	Podcast11545.this.audioService.prepare();
	            	Podcast11545.this.audioService.setCacheEnabled(true);

	            	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	            	if (adapter != null)
	            		adapter.setPlaylist(p);
            	}
            	
            	Podcast11545.this.cacheRefreshTask = new CacheRefreshTask();
        		if (Podcast11545.this.cacheRefreshTask != null)
        			Podcast11545.this.cacheRefreshTask.execute(new Void[0]);
        		
                if (Podcast11545.this.needsListSync)
                {
                	// playTrack reads through the list adapter, so a pending sync here expects
                	// updateListAdapter to have run already.
                	Podcast11545.this.playTrack(0);
                	Podcast11545.this.needsListSync = false;
                }
            }
            
        	// Update the state of the action bar
        	Podcast11545.this.invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
        	// audioService keeps its reference after a disconnect; only the bound flag drops.
        	Podcast11545.this.audioServiceBound = false;
        }
    };
	
	// Runnable that toggles the visibility of the current time text
    private Runnable blink = new Runnable()
    {
        // Each run shows or hides the elapsed-time text by blinkVisible and then flips the flag,
        // so repeated runs from blinkTimer make it blink. With no time view it does nothing.
        @Override
        public final void run()
        {
    		if (Podcast11545.this.currentTimeText != null)
    		{
	        	if (Podcast11545.this.blinkVisible)
	        		Podcast11545.this.currentTimeText.setVisibility(View.VISIBLE);
	        	else
	        		Podcast11545.this.currentTimeText.setVisibility(View.INVISIBLE);
	        	Podcast11545.this.blinkVisible = !Podcast11545.this.blinkVisible;
    		}
        }
    };
    
	// Timer used to fire the "blink" task
    private BlinkTimer blinkTimer = new BlinkTimer(this.blink);
    
	// Runnable that handles the seek bar position updates during playback
    private Runnable progressUpdater = new Runnable()
    {
    	// Copies the service's position to the seek bar and time text, and posts itself again
    	// after 1000 ms while the service is playing. It stops scheduling once playback stops, the
    	// seek bar is null or the service is gone.
    	@Override
    	public final void run()
    	{
        	if (Podcast11545.this.audioService != null)
        	{
        		if (Podcast11545.this.seekBar != null)
        		{
		    		// Update the progress bar
	            	int seekPos = Podcast11545.this.audioService.getPosition();
	            	// A position of -1 is still passed to the bar, but the text shows 0:00 instead
	            	// of a formatted time.
	            	if (seekPos != -1)
	            	{
		    	    	Podcast11545.this.seekBar.setProgress(seekPos);

			    		if (currentTimeText == null)
			    			currentTimeText = (TextView)findViewById(R.id.time_current);
		    			if (currentTimeText != null)
		    			{
				    		String elapsed = TimeFormatter.formatMillis(seekPos);
				    		currentTimeText.setText(elapsed);
		    			}
	            	}
	            	else
	            	{
		    			Podcast11545.this.seekBar.setProgress(seekPos);
	                	
			    		if (currentTimeText == null)
			    			currentTimeText = (TextView)findViewById(R.id.time_current);
		    			if (currentTimeText != null)
		    				currentTimeText.setText("0:00");
	            	}
	            	
	    			// If we're still playing, schedule another update
		    		if (Podcast11545.this.audioService.isPlaying())
		    			Podcast11545.this.seekBar.postDelayed(this, 1000L);
        		}
        	}
    	}
    };
}
