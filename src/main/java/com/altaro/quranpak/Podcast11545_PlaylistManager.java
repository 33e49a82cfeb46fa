package com.altaro.quranpak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared playlist. Requests run one at a time
 * on the IntentService worker thread. Results go out as broadcasts, and the progress state is kept
 * in shared preferences so other components can poll it.
 */
public class Podcast11545_PlaylistManager extends IntentService {
	private static final String STATUS = "STATUS";
	// shared preferences name, also the prefix of the actions and broadcasts
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.altaro.quranpak.Podcast11545.PlaylistManager";

	// current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile CacheState status = CacheState.UNKNOWN;
	private volatile boolean cancelled;
	
	public Podcast11545_PlaylistManager() {
		super("Podcast11545_PlaylistManager");
	}
	
	/** 
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** 
	 * Loads the playlist from the file.
	 * 
	 * @param filename	The playlist file.
	 * @param maxAge	The maximum age of a playlist file in milliseconds.
	 * 
	 * @return The playlist, or <code>null</code> if the file does not exist or if it is older than <code>maxAge</code>.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		// Returns null without changing the status when the read was cancelled, so the caller's
		// LOADING state remains. A read that failed without an exception sets ERROR_LOADING.
		Playlist playlist = null;
		
 		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();

				// read the playlist file
				playlistFile.readFrom(this, filename);
				
				// if still valid, return the playlist
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						long age = now - playlistFile.timestamp; 
						// A maxAge of zero or less turns the age check off. A negative age,
						// meaning a timestamp later than now, counts as stale. Example: with
						// maxAge 86400000, a file written 25 hours ago has age 90000000, so it is
						// STALE and null is returned.
						if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
							playlist = playlistFile.toPlaylist(this);
							setStatus(CacheState.FRESH);
						} else {
							setStatus(CacheState.STALE);
						}
					} else {
						setStatus(CacheState.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(CacheState.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/** 
	 * Returns the cache state.
	 */
	static CacheState readStatus(ContextWrapper context) {
		// Reports UNKNOWN until setStatus has run once. The stored text is a CacheState name, so
		// renaming a constant makes valueOf throw for a value stored under the old name.
		CacheState status = CacheState.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusText = prefs.getString(STATUS, CacheState.UNKNOWN.name());
			status = CacheState.valueOf(statusText);
		}
		
		return status;
	}
	
	/** 
	 * Sets the current playlist.
	 * 
	 * @param playlist	The new current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** 
	 * Saves the playlist to the file.
	 * 
	 * @param playlist	The playlist to be saved.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING and
		// an ERROR broadcast. Only a completed save returns early with SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			// update the cache state
			setStatus(CacheState.SAVING);
			
			// create a new playlist file
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				// save new file
				playlistFile.write(this, filename);
				
				// update the cache state
				setStatus(CacheState.SAVED);
				
				// PLAYLIST_SAVED
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// update the cache state
		setStatus(CacheState.ERROR_SAVING);
		
		// ERROR broadcast
		broadcastError(filename, null);
	}
	
	/** 
	 * Sets the current cache state.
	 */
	private void setStatus(CacheState status) {
		// The state is kept in this field for the instance and in preferences for the static
		// readers. commit writes synchronously, so a reader polling right afterwards sees the new
		// state.
		this.status = status;
		
		// save status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/** 
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the failure state before
		// calling this.
		broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/** 
	 * Checks if currently expanding a playlist.
	 * 
	 * @return <code>true</code> if the playlist is being expanded, otherwise, <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == CacheState.EXPANDING);
	}
	
	/** 
	 * Checks if currently loading or expanding a playlist.
	 * 
	 * @return <code>true</code> if the playlist is being loaded or expanded, otherwise, <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheState state = readStatus(context);
		return (state == CacheState.LOADING || state == CacheState.EXPANDING);
	}
	
	/** 
	 * Checks if currently saving or expanding a playlist.
	 * 
	 * @return <code>true</code> if the playlist is being saved or expanded, otherwise, <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheState state = readStatus(context);
		return (state == CacheState.SAVING || state == CacheState.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// stop loading playlist file
		if (status != CacheState.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
		}

		// stop expanding playlist
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		// LOAD to read playlist from file
		if ((PLAYLIST_MANAGER_PREFS_NAME + ".action.LOAD").equals(action)) {
			
			// update the cache state
			setStatus(CacheState.LOADING);
			
			// get the filename and max file age
			String filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
			// The default age limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
			long maxFileAge = intent.getLongExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// load the playlist file
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxFileAge);
			} else {
				
				// update the cache state
				setStatus(CacheState.ERROR_LOADING);
				
				// ERROR broadcast
				broadcastError(filename, null);
				
				return;
			}
			
			// load was cancelled so return without updating file or setting playlist or broadcasting
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				
				// update the cache state
				setStatus(CacheState.CANCELLED_LOADING);
				
				// ERROR broadcast
				broadcastError(filename, null);
				
				return;
			}
	
			// check if the playlist was loaded from a file
			if (playlist == null) {
				
				// PLAYLIST_NOT_LOADED broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
			} else {
				if (playlist != null) {
					
					// PLAYLIST_LOADED broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so that a receiver calling getCurrentPlaylist gets the
					// new playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
	
		// EXPAND to expand playlist
		} else if ((PLAYLIST_MANAGER_PREFS_NAME + ".action.EXPAND").equals(action)) {
			
			// update the cache state
			setStatus(CacheState.EXPANDING);
			
			// get the basic playlist
			Playlist basicPlaylist = getCurrentPlaylist();

			// get the resources
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean savePlaylist = false;
			String filename = null;
			
			String playlistId = null;
			// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. That playlist
			// gives the id, title and metadata, while the tracks come from four string-array
			// resources.
			if (basicPlaylist != null) {
			
				// get the playlist id
				playlistId = basicPlaylist.getId();
			
				// get the resources
				filesResId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four array ids must be supplied. A missing extra leaves 0, which is not a
				// valid resource id.
				titlesResId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			} else {
				
				// update the cache state
				setStatus(CacheState.ERROR_EXPANDING);
				
				// ERROR broadcast
				broadcastError(null, null);
				
				return;
			}
			
			// if user cancelled then do not expand the playlist
			Playlist expandedPlaylist = null;
			if (cancelled) {
				
				// update the cache state
				setStatus(CacheState.CANCELLED_EXPANDING);
				
				// ERROR broadcast
				broadcastError(null, basicPlaylist.getId());
				return;
			} else {
				
				// get the expanded playlist
				Resources resources = null;
				if (basicPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// Kept in a field so that a CANCEL or onDestroy on the main thread can
						// stop the build.
						playlistExpander = new Playlist.PlaylistBuilder(basicPlaylist.getId(), basicPlaylist.getTitle());
						if (playlistExpander != null) {
							String[] fileArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							expandedPlaylist = playlistExpander.setDescription(basicPlaylist.getDescription())
									.setAuthor(basicPlaylist.getAuthor())
									.setCategory(basicPlaylist.getCategory())
									.setImageUrl(basicPlaylist.getImageUrl())
									.withTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}
			}
				
			// if user cancelled then do not broadcast results
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				
				// update the cache state
				setStatus(CacheState.CANCELLED_EXPANDING);
				
				// ERROR broadcast
				broadcastError(null, playlistId);
			} else {
				// Reached only when the builder was not cancelled. A build that finished after a
				// cancel is reported as CANCELLED_EXPANDING instead.
				if (expandedPlaylist == null) {
					
					// update the cache state
					setStatus(CacheState.ERROR_EXPANDING);
					
					// ERROR broadcast
					broadcastError(null, playlistId);
	
				} else {
						
					// update the cache state
					setStatus(CacheState.EXPANDED);
					
					if (expandedPlaylist != null) {
						
						// PLAYLIST_EXPANDED broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
		
					// save playlist to file
					if (savePlaylist) {
						// Saving runs after the EXPANDED broadcast, so receivers may get
						// PLAYLIST_SAVED or ERROR later.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		
		// SAVE to save playlist to file
		} else if ((PLAYLIST_MANAGER_PREFS_NAME + ".action.SAVE").equals(action)) {
			
			// update the cache state
			setStatus(CacheState.SAVING);
			
			// get the filename
			String filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
			
			// save playlist to file
			savePlaylist(getCurrentPlaylist(), filename);
			
		// CANCEL to cancel playlist processing
		} else if ((PLAYLIST_MANAGER_PREFS_NAME + ".action.CANCEL").equals(action)) {
			
			// nothing to do here, cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// CANCEL to cancel playlist processing
			if ((PLAYLIST_MANAGER_PREFS_NAME + ".action.CANCEL").equals(action)) {
				// IntentService handles queued intents one at a time, so a CANCEL would otherwise
				// wait for the current job. It is acted on here, on the main thread, instead.
				cancelled = true;
				
				// stop loading playlist file
				if (playlistFile != null) {
					playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
				}
				
				// stop expanding playlist
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stop
				stopSelf();
			}
		}
		
		// The intent is still queued, and its CANCEL branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
