/*
 * Runs playlist load, expand and save jobs as an IntentService, one intent at a time on its worker
 * thread, while ACTION_CANCEL is acted on at once in onStartCommand on the main thread. Each job
 * records its progress in the volatile status field and, through setStatus, in a private
 * SharedPreferences entry that the static isXxx helpers read from other components. Loaded or
 * expanded results go into the static currentPlaylist, which EXPAND and SAVE take as their input,
 * so a load or a setCurrentPlaylist call must come first. Outcomes are announced with the
 * BROADCAST_* actions; failures go through broadcastError, which reports whatever status was set
 * just before it.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11546_PlaylistManager extends IntentService
{
   /**
    * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; the
    * service writes it only after a successful load or expand, so a failed job leaves the previous
    * playlist in place.
    */
   static private Playlist currentPlaylist = null;

   /**
    * Mirror of the persisted status; volatile because onDestroy and onStartCommand run on the main
    * thread while onHandleIntent changes it on the worker thread.
    */
   private volatile CacheState status = CacheState.UNKNOWN;

   /**
    * Reader or writer of the current job, kept in a field so a cancel on the main thread can set
    * its cancelFlag while the worker is inside readFrom or write.
    */
   private volatile Playlist.PlaylistFile loader = null;
   /**
    * Builder of the current expand job; it stays set after the job ends, so a later LOAD in the
    * same service instance also checks its isCancelled.
    */
   private volatile Playlist.PlaylistBuilder builder = null;

   /**
    * Set only by ACTION_CANCEL and not reset in this class, so later LOAD and EXPAND jobs handled
    * by the same instance report themselves cancelled.
    */
   private volatile boolean cancelled = false;


   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   /**
    * Reads the cached playlist named by rawResUriString and returns it only if it is fresh enough,
    * otherwise null, leaving the reason in status. Example: with the default limit of 86400000 ms
    * and a file stamped 3600000 ms before now, elapsed is 3600000, within the limit, so the
    * playlist is built and status becomes FRESH; a stamp two days old, or one later than now
    * (negative elapsed), gives STALE and null.
    */
   private Playlist loadPlaylist( String rawResUriString, long staleLimitMillis )
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistFile();
      if ( loader != null )
      {
         try
         {
            // now is taken before the read, so time spent reading does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            loader.readFrom( this, rawResUriString );

            // A read that is cancelled leaves the status at whatever the caller set, LOADING for
            // ACTION_LOAD. One that fails without throwing sets ERROR_LOADING.
            if ( !loader.isCancelled() && !loader.hasFailed() )
            {
               long playlistTimestamp = loader.timestamp;
               long elapsedMillis = now - playlistTimestamp;
               // a non-positive limit means the cached playlist never goes stale
               if ( staleLimitMillis <= 0 || elapsedMillis >= 0 && elapsedMillis <= staleLimitMillis )
               {
                  // toPlaylist is called only on the fresh path, so a stale file is read but never
                  // converted.
                  playlist = loader.toPlaylist( this );
                  setStatus( CacheState.FRESH );
               }
               else
               {
                  playlist = null;
                  setStatus( CacheState.STALE );
               }
            }
            else if ( loader.hasFailed() )
            {
               setStatus( CacheState.ERROR_LOADING );
            }
         }
         catch ( FileNotFoundException e )
         {
            // A missing cache file is reported as NOT_FOUND rather than ERROR_LOADING, so callers
            // can tell it apart from other read failures.
            playlist = null;
            setStatus( CacheState.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            playlist = null;
            setStatus( CacheState.ERROR_LOADING );
         }
      }

      return playlist;

   }


   /**
    * Reads the status persisted by setStatus, so it works from any component holding a
    * ContextWrapper, running service or not; an absent entry yields UNKNOWN. The stored text must
    * be a CacheState name, since valueOf throws IllegalArgumentException on anything else.
    */
   static CacheState readStatus( ContextWrapper contextWrapper )
   {
      CacheState status = CacheState.UNKNOWN;

      SharedPreferences prefs = contextWrapper.getSharedPreferences( Podcast11546_PlaylistManager.PLAYLIST_MANAGER_STATUS_PREFS_NAME, MODE_PRIVATE );
      if ( prefs != null )
      {
         if ( prefs.contains( PREF_STATUS ) )
            status = CacheState.valueOf( prefs.getString( PREF_STATUS, CacheState.UNKNOWN.name() ) );
      }
      return status;
   }


   static void setCurrentPlaylist( Playlist playlist )
   {
      currentPlaylist = playlist;
   }


   /**
    * Writes the playlist under rawResUriString and on success broadcasts
    * BROADCAST_PLAYLIST_SAVED_ACTION with the filename. A null playlist or a null or empty name
    * fails at once with ERROR_SAVING and an error broadcast, before any file is touched.
    */
   private void savePlaylist( Playlist playlist, String rawResUriString )
   {
      if ( playlist == null || rawResUriString == null || "".equals( rawResUriString ) )
      {
         // Status is set before broadcastError because the broadcast carries status.name().
         setStatus( CacheState.ERROR_SAVING );
         broadcastError( rawResUriString, null );
         return;
      }


      setStatus( CacheState.SAVING );


      // While this writer is in loader, onDestroy sees status SAVING and leaves it alone; a cancel
      // intent still sets its cancelFlag.
      loader = new Playlist.PlaylistFile( playlist );
      if ( loader == null )
      {
         return;
      }

      try
      {
         loader.write( this, rawResUriString );
         setStatus( CacheState.SAVED );

         Intent savedBroadcastIntent = new Intent();
         savedBroadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED_ACTION );
         savedBroadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
         savedBroadcastIntent.putExtra( EXTRA_FILENAME, rawResUriString );
         sendBroadcast( savedBroadcastIntent );

      }
      catch ( IOException e )
      {
         e.printStackTrace();

         setStatus( CacheState.ERROR_SAVING );
         broadcastError( rawResUriString, null );
      }
   }


   /**
    * Updates the field and the preferences; commit writes synchronously, so a readStatus call made
    * after this returns sees the new value.
    */
   private void setStatus( CacheState status )
   {
      this.status = status;

      SharedPreferences prefs = getSharedPreferences( Podcast11546_PlaylistManager.PLAYLIST_MANAGER_STATUS_PREFS_NAME, MODE_PRIVATE );
      if ( prefs != null )
      {
         SharedPreferences.Editor ed = prefs.edit();
         if ( ed != null )
         {
            ed.putString( PREF_STATUS, status.name() );
            ed.commit();
         }
      }
   }


   /**
    * Sends BROADCAST_ERROR_ACTION with the current status name; filename and playlistId are added
    * only when non-null, so LOAD and SAVE errors carry the filename and EXPAND errors carry the
    * playlist id, or nothing when no playlist was present.
    */
   private void broadcastError( String filename, String playlistId )
   {
      Intent errorBroadcastIntent = new Intent();
      errorBroadcastIntent.setAction( BROADCAST_ERROR_ACTION );
      errorBroadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
      errorBroadcastIntent.putExtra( EXTRA_STATUS, status.name() );
      if ( filename != null )
      {
         errorBroadcastIntent.putExtra( EXTRA_FILENAME, filename );
      }
      if ( playlistId != null )
      {
         errorBroadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }
      sendBroadcast( errorBroadcastIntent );
   }


   /**
    * These busy checks read the persisted preferences rather than the live field, so other
    * components can call them without a reference to the service.
    */
   static boolean isExpanding( ContextWrapper context )
   {
      CacheState status = readStatus( context );
      return status == CacheState.EXPANDING;
   }


   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      CacheState status = readStatus( context );
      return status == CacheState.LOADING || status == CacheState.EXPANDING;
   }


   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      CacheState status = readStatus( context );
      return status == CacheState.SAVING || status == CacheState.EXPANDING;
   }


   public Podcast11546_PlaylistManager()
   {
      // The name passed to super labels the IntentService worker thread.
      super( "Podcast11546_PlaylistManager" );
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A loader that is writing (status SAVING) is not flagged, so the write runs on; any other
      // loader still running or pending is flagged cancelled.
      if ( status != CacheState.SAVING )
      {
         if ( loader != null && ( loader.isRunning() || loader.isPending() ) )
         {
            loader.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
         }
      }
      // The builder is cancelled whatever the status.
      if ( builder != null && ( builder.isRunning() || builder.isPending() ) )
      {
         builder.cancel();
      }
      super.onDestroy();
   }


   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( ACTION_LOAD.equals( action ) )
         {
            // Status goes to LOADING first so isLoadingOrExpanding reports busy during the read.
            setStatus( CacheState.LOADING );

            String rawResUriString = intent.getStringExtra( EXTRA_FILENAME );
            // Max age defaults to one day; zero or less disables the staleness check in
            // loadPlaylist.
            long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY );

            if ( rawResUriString == null || "".equals( rawResUriString ) )
            {
               setStatus( CacheState.ERROR_LOADING );
               broadcastError( rawResUriString, null );
               return;
            }

            Playlist playlist = loadPlaylist( rawResUriString, maxAgeMillis );

            // Checked after loadPlaylist returns, so a cancel wins even if a playlist was read,
            // and currentPlaylist then stays unchanged; the builder test also covers one left from
            // an earlier expand.
            if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) )
            {
               setStatus( CacheState.CANCELLED_LOADING );
               broadcastError( rawResUriString, null );
            }
            else if ( playlist != null )
            {
               if ( playlist != null )
               {
                  Intent loadedBroadcastIntent = new Intent();
                  loadedBroadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED_ACTION );
                  loadedBroadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                  // currentPlaylist is set before sendBroadcast, so receivers calling
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;
                  loadedBroadcastIntent.putExtra( EXTRA_FILENAME, rawResUriString );
                  sendBroadcast( loadedBroadcastIntent );
               }
            }
            else // playlist == null
            {
               Intent notLoadedBroadcastIntent = new Intent();
               notLoadedBroadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED_ACTION );
               notLoadedBroadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
               // Status here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               notLoadedBroadcastIntent.putExtra( EXTRA_STATUS, status.name() );
               notLoadedBroadcastIntent.putExtra( EXTRA_FILENAME, rawResUriString );
               sendBroadcast( notLoadedBroadcastIntent );
            }
         }
         else if ( ACTION_EXPAND.equals( action ) )
         {
            // Builds a full playlist from the current playlist's metadata plus four string-array
            // resources, then optionally saves it.
            setStatus( CacheState.EXPANDING );

            // Captured once so the whole job works on one playlist even if setCurrentPlaylist is
            // called meanwhile.
            final Playlist sourcePl = currentPlaylist;
            String playlistId = null;
            if ( sourcePl != null )
            {
               playlistId = sourcePl.getId();
               // The four resource ids default to 0 when absent; Resources.getStringArray throws
               // Resources.NotFoundException for an id it cannot find, so callers must pass real
               // array ids.
               int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
               int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
               int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
               int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
               String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
               // Saving needs the flag and a filename other than ""; a null filename passes this
               // test and then fails in savePlaylist with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

               Playlist expandedPlaylist = null;

               // A cancel received before the build reports CANCELLED_EXPANDING with the source id
               // and skips the build.
               if ( cancelled )
               {
                  setStatus( CacheState.CANCELLED_EXPANDING );
                  broadcastError( null, sourcePl.getId() );
               }
               else if ( sourcePl != null )
               {
                  Resources resources = getResources();
                  if ( resources != null )
                  {
                     builder = new Playlist.PlaylistBuilder( sourcePl.getId(), sourcePl.getTitle() );
                     if ( builder != null )
                     {
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );

                        expandedPlaylist = builder.setDescription( sourcePl.getDescription() ).setLink( sourcePl.getLink() ).setAuthor( sourcePl.getAuthor() ).setImageUrl( sourcePl.getImageUrl() ).withTracks( files, titles, descriptions, trackTypes ).build();
                     }
                  }
               }


               // Outcomes are tested in order: earlier cancel, cancel during the build, success,
               // then ERROR_EXPANDING for a null result.
               if ( cancelled )
               {
                  // the cancellation was already reported above
               }
               else if ( builder != null && builder.isCancelled() )
               {
                  setStatus( CacheState.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
               }
               else if ( expandedPlaylist != null )
               {
                  setStatus( CacheState.EXPANDED );

                  if ( expandedPlaylist != null )
                  {
                     Intent expandedBroadcastIntent = new Intent();
                     expandedBroadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED_ACTION );
                     expandedBroadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                     // As with LOAD, currentPlaylist is replaced before the broadcast, and the
                     // save below then uses the expanded playlist, so its SAVED or error broadcast
                     // follows EXPANDED.
                     currentPlaylist = expandedPlaylist;
                     expandedBroadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
                     sendBroadcast( expandedBroadcastIntent );
                  }
                  if ( saveAfterExpanding )
                  {
                     savePlaylist( expandedPlaylist, saveFilename );
                  }
               }
               else
               {
                  setStatus( CacheState.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
            }
            else
            {
               // No current playlist: ERROR_EXPANDING is broadcast with neither id nor filename.
               setStatus( CacheState.ERROR_EXPANDING );
               broadcastError( null, playlistId );
            }
         }
         else if ( ACTION_SAVE.equals( action ) )
         {
            setStatus( CacheState.SAVING );

            // Saves whatever currentPlaylist holds; null leads to ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String rawResUriString = intent.getStringExtra( EXTRA_FILENAME );
            savePlaylist( playlist, rawResUriString );
         }
         else if ( ACTION_CANCEL.equals( action ) )
         {
            // cancellation is handled in onStartCommand
         }
      }
   }


   /**
    * Runs on the main thread before the intent is queued, so ACTION_CANCEL can flag the running
    * job instead of waiting behind it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_CANCEL.equals( action ) )
         {
            cancelled = true;
            if ( loader != null )
            {
               loader.cancelFlag = Playlist.PlaylistFile.CancelFlag.CANCELLED;
            }
            if ( builder != null )
            {
               builder.cancel();
            }

            // The cancel intent is still passed to super below after stopSelf.
            stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }


   /**
    * Intent actions the service accepts.
    */
   public static final String ACTION_CANCEL = "com.altaro.quranpak.Podcast11546.PlaylistManager.action.CANCEL";
   public static final String ACTION_SAVE = "com.altaro.quranpak.Podcast11546.PlaylistManager.action.SAVE";
   public static final String ACTION_LOAD = "com.altaro.quranpak.Podcast11546.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.altaro.quranpak.Podcast11546.PlaylistManager.action.EXPAND";

   /**
    * Actions broadcast to receivers, each sent with CATEGORY_DEFAULT.
    */
   public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR_ACTION = "com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_FILENAME = "com.altaro.quranpak.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_STATUS = "com.altaro.quranpak.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * 24 × 60 × 60 × 1000 ms; the default max age for LOAD.
    */
   public static final long MILLISECONDS_PER_DAY = 86400000L;

   /**
    * Key and file name of the private preferences that hold the persisted status.
    */
   public static final String PREF_STATUS = "STATUS";
   public static final String PLAYLIST_MANAGER_STATUS_PREFS_NAME = "com.altaro.quranpak.Podcast11546.PlaylistManager";

}
