/*
 * An IntentService that loads, expands and saves a playlist in the background, keeping the working
 * copy in a static field that callers read through getCurrentPlaylist. LOAD, EXPAND and SAVE
 * intents run one at a time on the worker thread in onHandleIntent. A CANCEL intent is caught
 * first in onStartCommand on the main thread, so it can flag work that is already running. Each
 * step records a CacheState in the status field and in private SharedPreferences, which lets the
 * static isX helpers query progress from any context. Results go out as broadcasts, and an expand
 * works on the playlist already in memory, so a load or setCurrentPlaylist has to come first.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11547_PlaylistManager extends IntentService {
	public Podcast11547_PlaylistManager() {
		// The string passed to IntentService names its worker thread.
		super("Podcast11547_PlaylistManager");
	}
	
	/**
	 * Returns the playlist currently held in memory (in a static variable), or null if none
	 * is held.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the open was cancelled or failed, when the file is stale, when it is
	 * missing, or on an IO error. A maxAge of zero or less turns off the age check. A timestamp in
	 * the future also counts as stale. With the 24-hour default, a file written 25 hours ago is
	 * rejected with STALE. The cancelled path leaves the status unchanged, the failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread,
		// can set its cancel flag while readFrom runs here.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				playlistFile.readFrom(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					playlist = null; // load was cancelled or failed
					if (playlistFile.hasFailed())
						updateStatus(CacheState.ERROR_LOADING);
				} else if (maxAge > 0 && ((now - playlistFile.timestamp < 0) || (now - playlistFile.timestamp > maxAge))) {
					playlist = null; // file is too old
					updateStatus(CacheState.STALE);
				} else {
					// Conversion to a Playlist happens only for a file that was neither cancelled,
					// failed nor outside the age window.
					playlist = playlistFile.toPlaylist(this);
					updateStatus(CacheState.FRESH);
				}
			} catch (FileNotFoundException e) {
				updateStatus(CacheState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(CacheState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is always a name written by
	 * updateStatus, so valueOf can map it back to the constant.
	 */
	static CacheState readStatus(ContextWrapper context) {
		CacheState downloadStatus = CacheState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.altaro.quranpak.Podcast11547.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				downloadStatus = CacheState.valueOf(prefs.getString("STATUS",
						CacheState.UNKNOWN.name()));
			}
		}
		return downloadStatus;
	}
	
	/**
	 * Sets the playlist (in memory) for this app instance. Note that the playlist is NOT
	 * automatically saved to a file; you must do that yourself.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename and returns early. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is stored before the write so isSavingInProgress reports it, and onDestroy
			// sees it and leaves the write uncancelled.
			updateStatus(CacheState.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					updateStatus(CacheState.SAVED);
	
					Intent localIntent = new Intent();
					localIntent.setAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		updateStatus(CacheState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus from another component sees the new value
	 * once this returns. The field copy is what broadcastError, onDestroy and the NOT_LOADED
	 * broadcast read.
	 */
	private void updateStatus(CacheState status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.altaro.quranpak.Podcast11547.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call updateStatus before this.
	 * Null filename or playlist id extras are simply left off.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(localIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == CacheState.EXPANDING);
	}
	
	static boolean isLoadingInProgress(ContextWrapper context) {
		CacheState status = readStatus(context);
		// EXPANDING counts as loading here and as saving below, since an expand can end in a call
		// to savePlaylist.
		return (status == CacheState.LOADING) || (status == CacheState.EXPANDING);
	}
	
	static boolean isSavingInProgress(ContextWrapper context) {
		CacheState status = readStatus(context);
		return (status == CacheState.SAVING) || (status == CacheState.EXPANDING);
	}
	

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
		
	@Override
	public void onDestroy() {
		// A file being saved is not cancelled, so a write in progress is left to finish.
		if (status != CacheState.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(CacheState.LOADING);
				String filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
				// Default maximum age is 1440 × 60 × 1000 = 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1440 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel arriving mid-load
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(CacheState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load; a stale, missing or
						// failed file keeps the previous one.
						currentPlaylist = playlist;
						localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(localIntent);	
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(localIntent);
					}	
				} else {
					// A missing or empty filename extra fails at once without touching any file.
					updateStatus(CacheState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(CacheState.EXPANDING);
				final Playlist in = getCurrentPlaylist();
				Playlist out = null;
				if (in != null) {
					String playlistId = in.getId();
					// All four string-array resource ids have to be supplied, since each is passed
					// to getStringArray below.
					int filesId = intent.getIntExtra(
							"com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
					// A save after expanding happens only when the flag is set and the filename is
					// not the empty string.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						updateStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, in.getId());
					} else {
						if (in != null) {
							Resources res = this.getResources();
							if (res != null) {
								// The builder is stored in the field so a cancel from
								// onStartCommand or onDestroy can reach it during build().
								expander = new Playlist.PlaylistBuilder(in.getId(), in.getTitle());
								if (expander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
			                		// The builder starts from the in-memory playlist's
			                		// description, author, image URL and tracks, then gets the
			                		// four resource arrays through withTracks.
			                		out = expander
			                			.setDescription(in.getDescription())
			                			.setAuthor(in.getAuthor())
			                			.setImageUrl(in.getImageUrl())
			                			.setTracks(in.getTracks())
			                			.withTracks(files, titles, descriptions, trackTypes)
			                			.build();
								}
							}
						}
					}
					
					// A cancelled builder wins over any result, so a partly built playlist is
					// never published.
					if (expander != null && expander.isCancelled()) {
						updateStatus(CacheState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (out != null) {
						updateStatus(CacheState.EXPANDED);
						
						if (out != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = out;
							localIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", out.getId());
							sendBroadcast(localIntent);
						}
						
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(out, filename);
						}
					} else if (!cancelled) {
						updateStatus(CacheState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist in memory to expand, so no playlist id can be reported.
					updateStatus(CacheState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(CacheState.SAVING);
				String filename = intent.getStringExtra(
						"com.altaro.quranpak.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds; if none is set, savePlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancel request was already set in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This is the only assignment, so once set, every later LOAD or EXPAND handled by
				// this instance reports as cancelled.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent, so a CANCEL intent still reaches onHandleIntent later
		// and is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private static final String ACTION_LOAD = "com.altaro.quranpak.Podcast11547.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.altaro.quranpak.Podcast11547.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.altaro.quranpak.Podcast11547.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.altaro.quranpak.Podcast11547.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers in the same process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads or
	 * flags them in onStartCommand and onDestroy.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
}
