/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker, with one
 * playlist kept in a static field that the LOAD, EXPAND and SAVE jobs and other classes share.
 * LOAD reads a cached file and keeps it only if it is young enough. EXPAND rebuilds the shared
 * playlist with tracks taken from string-array resources, and SAVE writes the shared playlist to a
 * file. Each step records a CacheState both in a field and in private preferences, so static
 * queries can read progress without a reference to the service. Results go out as broadcasts, and
 * a CANCEL intent sets flags that running jobs check.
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

public class Podcast11544_PlaylistManager extends IntentService
{
	/**
	 * LOAD and EXPAND replace this before they broadcast, and EXPAND and SAVE read it; being
	 * static, it is kept across service instances in the same process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the last state written by setStatus; onDestroy reads it, and broadcasts put it into
	 * their STATUS extras.
	 */
	private volatile CacheState status = CacheState.UNKNOWN;
	
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and both touch them.
	 */
	private volatile boolean cancelled;
	
	/**
	 * File object of the current load or save, kept so that a cancel can flag it while it is being
	 * read.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * Builder of the current expand, kept so that a cancel or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	public Podcast11544_PlaylistManager()
	{
		// The name given to the IntentService worker thread.
		super("Podcast11544_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes, so any component with a context can
	 * ask without the service. With no stored STATUS it gives UNKNOWN, and the stored string must
	 * be a CacheState name, as setStatus writes.
	 */
	static CacheState getStatus(ContextWrapper contextWrapper)
	{
		CacheState cacheState = CacheState.UNKNOWN;
		
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences("com.altaro.quranpak.Podcast11544.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String cs = sharedPreferences.getString("STATUS", CacheState.UNKNOWN.name());
				
				cacheState =  CacheState.valueOf(cs);
			}
		}
		
		return cacheState;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		CacheState state = getStatus(contextWrapper);
		
		// Expanding counts as loading here, and isSaving counts it as saving too, so both report
		// true during an EXPAND.
		return (state == CacheState.LOADING || state == CacheState.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == CacheState.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		CacheState state = getStatus(contextWrapper);
		
		return (state == CacheState.SAVING || state == CacheState.EXPANDING);
	}

	/**
	 * Updates the field and commits the name synchronously, so a getStatus call made right
	 * afterwards sees the new state.
	 */
	private void setStatus(CacheState cacheState)
	{
		status = cacheState;

		SharedPreferences sharedPreferences =
			this.getSharedPreferences("com.altaro.quranpak.Podcast11544.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", cacheState.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is fresh. Otherwise it returns
	 * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
	 * read was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long cacheDuration)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not add to the cache age.
				long currentTime = System.currentTimeMillis();
				
				playlistFile.readFrom(this, filename);

				// A cancelled or failed read throws nothing and returns null. A cancelled one
				// leaves status at LOADING, a failed one sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long cacheAge = currentTime - playlistFile.timestamp;
					
					// A duration of zero or less turns off the age check. With the default of
					// 86400000 ms, a file stamped 3600000 ms ago has age 3600000 and is FRESH,
					// while one stamped 90000000 ms ago is STALE. A future timestamp gives a
					// negative age and is also STALE.
					if (cacheDuration <= 0 || (cacheAge >= 0 && cacheAge <= cacheDuration))
					{
						playlist = playlistFile.toPlaylist(this);
						
						setStatus(CacheState.FRESH);
					}
					else
					{
						setStatus(CacheState.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(CacheState.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(CacheState.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(CacheState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist, then broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException from write ends at ERROR_SAVING plus an ERROR
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(CacheState.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null)
			{
				return;
			}
			
			try
			{
				playlistFile.write(this, filename);
				
				// Status is set before the broadcast, so a receiver calling isSaving already sees
				// the save as finished.
				setStatus(CacheState.SAVED);
				
				Intent intent = new Intent();
					
				intent.setAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
				
				this.sendBroadcast(intent);
				
				// Returning here means the error path below runs only on bad input or an
				// IOException.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(CacheState.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the file is left unflagged, so a write under way is not marked
		// cancelled; a load that is pending or running is flagged.
		if (status != CacheState.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
				}
			}
		}
		
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
			{
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * onStartCommand runs on the main thread before the intent is queued, so CANCEL acts at once
	 * on a job already running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.altaro.quranpak.Podcast11544.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
				}
				
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Queued intents run one at a time on the worker thread, so LOAD, EXPAND and SAVE never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.altaro.quranpak.Podcast11544.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(CacheState.LOADING);
				
				String filename =
					intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
				
				// If the extra is absent, the default is 86400000 ms, which is one day.
				long maxCacheAgeMillisecs =
				intent.getLongExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxCacheAgeMillisecs);
					
					// Cancellation is checked after the load and wins over any result: even a
					// playlist read in full is dropped, and CANCELLED_LOADING is reported.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(CacheState.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is set before the broadcast, so receivers can
							// fetch it with getPlaylist.
							Podcast11544_PlaylistManager.setPlaylist(playlist);
							
							broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
				
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						
						broadcast.setAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which
						// tells receivers why nothing loaded.
						broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", filename);
						
						this.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(CacheState.ERROR_LOADING);	// a filename is required here
					
					broadcastError(filename, null);
				}
			}
			else if ("com.altaro.quranpak.Podcast11544.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(CacheState.EXPANDING);
				
				Resources resources = this.getResources();
				
				// This local shadows the static field; EXPAND builds from whatever a LOAD or an
				// earlier EXPAND left there.
				Playlist currentPlaylist = Podcast11544_PlaylistManager.getPlaylist();
				
				Playlist playlist = null;
				
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.getId();
					
					// The audio item files, titles, descriptions and track types
					// needed to expand the current Playlist are passed as resource IDs.

					int resIdAudioItemFiles =
						intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", 0);

					int resIdAudioItemTitles =
						intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", 0);

					int resIdAudioItemDescriptions =
						intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int resIdAudioItemTrackTypes =
						intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename =
						intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
					
				// Saving is skipped only for an empty filename. A missing filename with the flag
				// set still reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding =
						("".equals(filename)
								? false
								: intent.getBooleanExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Checked before any resources are read, so a cancel that has already arrived
					// skips the build entirely.
					if (cancelled)
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.getId());
						
						return;
					}
					else if (currentPlaylist != null && resources != null)
					{
						playlistBuilder =
							new Playlist.PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
						
						if (playlistBuilder != null)
						{
							String[] files =
								resources.getStringArray(resIdAudioItemFiles);
							
							String[] titles =
								resources.getStringArray(resIdAudioItemTitles);
							
							String[] descriptions =
								resources.getStringArray(resIdAudioItemDescriptions);
							
							String[] trackTypes =
								resources.getStringArray(resIdAudioItemTrackTypes);
	
							// The builder keeps the id and title, copies the description,
							// last-modified time, link and image URL from the current playlist,
							// and takes its tracks from the four parallel string arrays.
							playlist =
								playlistBuilder.setDescription(currentPlaylist.getDescription()).setLastModified(currentPlaylist.getLastModified()).setLink(currentPlaylist.getLink()).setImageUrl(currentPlaylist.getImageUrl()).withTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// A builder that was cancelled during build wins over whatever it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled() == true)
					{
						setStatus(CacheState.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(CacheState.EXPANDED);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast, so receivers can read the expanded
							// playlist with getPlaylist.
							Podcast11544_PlaylistManager.setPlaylist(playlist);
							
							broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
				
							this.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers hear of the new
						// playlist before they hear the save result.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(CacheState.ERROR_EXPANDING);			// expanding produced no playlist
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(CacheState.ERROR_EXPANDING);			// nothing to expand
					
					broadcastError(null, null);
				}
			}
			else if ("com.altaro.quranpak.Podcast11544.PlaylistManager.action.SAVE".equals(action))
			{
				// Set at once, so isSaving reads true even before savePlaylist checks its inputs.
				setStatus(CacheState.SAVING);
				
				String filename =
					intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");

				savePlaylist(Podcast11544_PlaylistManager.getPlaylist(), filename);
			}
			else if ("com.altaro.quranpak.Podcast11544.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing; cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name. Filename and playlist id are added only when they
	 * are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", this.status.name());
		
		if (playlistFilename != null)
		{
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.sendBroadcast(intent);
	}
}
