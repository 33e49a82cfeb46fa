/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, recording each
 * step as a CacheState stored in SharedPreferences and reporting results through broadcasts. LOAD
 * reads a file through Playlist.PlaylistFile, sorts the result into fresh, stale, missing or
 * failed, and on success stores it as the static current playlist. EXPAND rebuilds that current
 * playlist through Playlist.PlaylistBuilder, using tracks from four string-array resources named
 * in the intent, so it needs a playlist set by a prior LOAD or by setCurrentPlaylist. SAVE writes
 * the current playlist to a file. CANCEL is caught in onStartCommand on the main thread, which
 * flags the store and builder that onHandleIntent is using.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11543_PlaylistManager extends IntentService {

	public Podcast11543_PlaylistManager()
	{
		super("Podcast11543_PlaylistManager");
	}
	
	/**
	 * Holds the value last passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	
	/**
	 * These hold the most recent store and builder, replaced by each load, save or expand.
	 * onStartCommand and onDestroy reach them from the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only the CANCEL branch of onStartCommand sets this, and nothing here clears it. Once set,
	 * the LOAD and EXPAND paths of this instance report cancellation.
	 */
	private volatile boolean cancelRequested;
	
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Reads the same preferences file that setStatus writes, so any component with a context can
	 * query the service. It returns UNKNOWN when the key is absent. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a CacheState name.
	 */
	static CacheState readStatus(ContextWrapper context)
	{
		CacheState status = CacheState.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.altaro.quranpak.Podcast11543.PlaylistManager", 
															   MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));

		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		CacheState status = readStatus(context);
		return (status == CacheState.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as true here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		CacheState status = readStatus(context);
		return ((status == CacheState.LOADING) || (status == CacheState.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		CacheState status = readStatus(context);
		return ((status == CacheState.SAVING) || (status == CacheState.EXPANDING));
	}	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
    public void onDestroy()
	{
    	// Skipping this while SAVING lets a write that is in progress run to the end. The builder
    	// below is cancelled in every state.
    	if (status != CacheState.SAVING)
	    	if (playlistStore != null)
				if (playlistStore.isRunning()  || playlistStore.isPending())
					playlistStore.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
    	
    	if (playlistExpander != null)
    		if (playlistExpander.isRunning() || playlistExpander.isPending())
    			playlistExpander.cancel();
    	
		super.onDestroy();
	}
	   
	/**
	 * The field is set first, so broadcasts built after this call carry the new name. commit()
	 * writes synchronously, so a readStatus that follows sees the value.
	 */
	private void setStatus(CacheState status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.Podcast11543.PlaylistManager", 
				MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers of this single error action tell which failure or
		// cancellation happened.
		broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		long 	now;
		long	age; 
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null)
		{
			try
			{
				// The clock is read before the file, so the time spent reading is not counted in
				// the age.
				now = System.currentTimeMillis();
				playlistStore.readFrom(this, filename);
				// A cancelled read returns null and leaves the status unchanged. A failed read
				// returns null with ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					age = now - playlistStore.timestamp;
					// A maxAgeMillisecs of zero or less turns off the age check. For example, with
					// the default of 86400000 and a timestamp 90000000 ms before now, age exceeds
					// the limit, so the status is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also STALE.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
						setStatus(CacheState.STALE);
					else
					{
						playlist = playlistStore.toPlaylist(this);
						setStatus(CacheState.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
					setStatus(CacheState.ERROR_LOADING);
			}
			catch (FileNotFoundException exception1)
			{
				setStatus(CacheState.NOT_FOUND);
			}
			catch (IOException exception1)
			{
				exception1.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(CacheState.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.write(this, filename);
				setStatus(CacheState.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);					
				sendBroadcast(broadcastIntent);
				// The early return keeps the error tail below for invalid input or a failed write.
				return;
			}
			catch(IOException exception1)
			{
				exception1.printStackTrace();
			}
		}
		setStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. The main thread runs
	 * onStartCommand meanwhile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        String action;
        
		if (intent != null)
		{
			action = intent.getAction();
			if ("com.altaro.quranpak.Podcast11543.PlaylistManager.action.LOAD".equals(action))
	        {
	        	String filename;
	        	long maxAgeMillisecs;
	        	Playlist playlist;
				
	        	// LOADING is recorded first, so isLoadingOrExpanding is true during the read.
	        	setStatus(CacheState.LOADING);
	        	
	        	filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
	        	// default age (one day) after which a saved playlist is considered stale
	        	maxAgeMillisecs = intent.getLongExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	        										  (24*60*60*1000));
	        	
				if (filename == null || "".equals(filename))
				{
	        		setStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					
		        	playlist = loadPlaylist(filename, maxAgeMillisecs);
		        	// Any of the three cancel signals turns the result into CANCELLED_LOADING,
		        	// even if the read finished.
		        	if (!cancelRequested 						   &&
		        		(playlistStore == null || !playlistStore.isCancelled()) && 
		        		(playlistExpander == null || !playlistExpander.isCancelled()))
					{
		        		if (playlist != null)
		        		{			        
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so a receiver can
								// fetch it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
		        		}
		        		else
		        		{
							// STALE, NOT_FOUND and ERROR_LOADING all arrive here. The status extra
							// tells receivers which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
		        		}
					}
					else
					{
						setStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				
				}
	        }
	        else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	int filesId;
	        	String [] files;
	        	int titlesId;
	        	String [] titles;
	        	int descriptionsId;
	        	String [] descriptions;
	        	int trackTypesId;
	        	String [] trackTypes;
	        	Playlist playlist;
	        	Resources res;
	        	String filename;
	        	boolean saveAfterLoading;
		        String id;
		        
	        	setStatus(CacheState.EXPANDING);
	        	
	        	playlist = getCurrentPlaylist();
	        	if (playlist != null)
	        	{
		        	// The id is captured before the rebuild, so the cancel and error broadcasts
		        	// below can name the playlist.
		        	id = playlist.getId();
		        	// A missing extra gives 0, and Resources.getStringArray throws
		        	// Resources.NotFoundException for an id it cannot resolve.
		        	filesId = 			 intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", 0);
					  				  
				  	titlesId = 			 intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", 0);
				  	descriptionsId = 	 intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				  	trackTypesId = 		 intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				  	
				  	filename = 			 intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
				  	// A null filename passes this test. If the boolean extra is true, savePlaylist
				  	// then rejects the null name and reports ERROR_SAVING.
				  	saveAfterLoading = 	 (!"".equals(filename) &&
				  					     intent.getBooleanExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelRequested)
					{
		        		setStatus(CacheState.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.getId());
		        		return;
					}
					else
					{
						if (playlist != null)
						{
							res = getResources();
							if (res != null)
							{
								// The new playlist keeps the id, title, description, link, author
								// and image URL of the current one. Its tracks come only from the
								// four resource arrays.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.getId(),
																	 			playlist.getTitle());
								if (playlistExpander != null)
								{
									files = res.getStringArray(filesId);
									titles = res.getStringArray(titlesId);
									descriptions = res.getStringArray(descriptionsId);
									trackTypes = res.getStringArray(trackTypesId);

									playlist = playlistExpander.setDescription(playlist.getDescription())
															   .setLink(playlist.getLink())
															   .setAuthor(playlist.getAuthor())
															   .setImageUrl(playlist.getImageUrl())
															   .withTracks(files, titles, descriptions, trackTypes)
															   .build();
								}
								else
									playlist = null; 
							}
							else
								playlist = null;
						}
					}
					// Cancellation during the build outranks its result. The playlist built here
					// is then discarded and the current playlist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						
						if (playlist != null)
						{
							// EXPANDED is set before the optional save, which then moves the
							// status through SAVING to SAVED or ERROR_SAVING.
							setStatus(CacheState.EXPANDED);
							if (playlist != null)
							{			        
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterLoading)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(CacheState.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
	        	}
	        	else
				{
	        		// With no current playlist, the error broadcast carries only the status extra.
	        		setStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        }
	        else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.action.SAVE".equals(action))
			{
	        	String filename;
	        	
	        	setStatus(CacheState.SAVING);
	        	
	        	filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
	  				  
	        	// A null current playlist ends in ERROR_SAVING through savePlaylist.
	        	savePlaylist(getCurrentPlaylist(), filename);	        
	    		
			}
	        else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.action.CANCEL".equals(action))
			{
	        	// cancellation is handled in onStartCommand
	        }	        
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can flag the store and
	 * builder while onHandleIntent is still busy with them. The CANCEL intent still goes to super
	 * and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
			if ("com.altaro.quranpak.Podcast11543.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	        {
	        	cancelRequested = true;
	        	
	        	if (playlistStore != null)
					playlistStore.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
	        	
	        	if (playlistExpander != null)
		    		playlistExpander.cancel();
	    		
	    		stopSelf();
	        }
		
		return super.onStartCommand(intent, flags, startId);
	}

}
