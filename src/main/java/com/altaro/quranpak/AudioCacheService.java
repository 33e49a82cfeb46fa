/*
 * Runs as an Android service that holds the app's audio cache map and answers every
 * AudioCacheStore call by forwarding it to that map. Downloads, saving and loading of the map are
 * handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services through startService
 * intents. Their results come back as broadcasts to three receivers registered in onCreate, which
 * update the map and re-announce the outcome as AudioCache broadcasts limited to this package.
 * Switching cache files is a two-step chain: selectCacheFile saves the loaded file, records the
 * new name as pending, and the saver receiver starts that load once the save reports back. The
 * receivers and the public methods share the cache, loadedFileName, pendingFileName,
 * savingFileName and loadingFileName fields, so onCreate must run before any helper broadcast can
 * be handled.
 */
package com.altaro.quranpak;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.altaro.quranpak.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method forwards to the cache field and returns a fixed fallback (empty
 * item, empty string, false, -1 or NONE) while cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
   private final Handler handler = new Handler();
   /**
    * Name of the last file reported as loaded; it stays empty until the first LOADED broadcast,
    * which makes selectCacheFile load directly instead of saving first, and onDestroy saves back
    * to it.
    */
   private String loadedFileName = "";
   /**
    * File to load once the current save finishes; an empty string means no switch is waiting.
    */
   private String pendingFileName = "";
   /**
    * Replaced by the map parcelled back from the loader on each successful load and set to null in
    * onDestroy, which is why every delegating method checks it.
    */
   private AudioCacheStore cache = new AudioCacheMap();
   /**
    * Outside listener that receives each status change after it has been broadcast.
    */
   private StatusListener statusListener;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * Name of the save in flight; saver broadcasts for any other name are ignored, and saveCache
    * drops a second request for this same name until a saver broadcast or onCreate/onDestroy
    * clears it.
    */
   private String savingFileName;
   private boolean saving;
   /**
    * Name of the load in flight, matched against loader broadcasts the same way savingFileName is
    * for saves.
    */
   private String loadingFileName;
   private boolean loading;

   public AudioCacheService() {}

   @Override
   public IBinder onBind(final Intent intent) {
		// Bound clients get a binder wrapping this instance so they can call its methods directly.
		return new ServiceBinder(this);
	}

   @Override
   public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // The action string selects one branch; actions that match none fall through and only return
      // the start mode.
      final String action = intent.getAction();

      if(action.equals("com.altaro.quranpak.AudioCache.action.START")) {
      } else if (action.equals("com.altaro.quranpak.AudioCache.action.SAVE_CACHE")) {
         String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME"); 
         if (fileName == null || fileName.length() == 0) {
            // A missing or empty FILENAME extra falls back to the default cache file name, so a
            // bare SAVE_CACHE intent still saves.
            fileName = "com.altaro.quranpak_cache.dat";
         }
         saveCache(fileName);
      } else if (action.equals("com.altaro.quranpak.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            // Same default as for saving, so a bare LOAD_CACHE reads the file that a bare
            // SAVE_CACHE writes.
            fileName = "com.altaro.quranpak_cache.dat";
         }
         loadCache(fileName);
      } else if (action.equals("com.altaro.quranpak.AudioCache.action.SET_ITEM")) {
      } else if (action.equals("com.altaro.quranpak.AudioCache.action.DOWNLOAD")) {
         final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
         // Both flags default to false when the extras are absent.
         final boolean overwrite = intent.getBooleanExtra("com.altaro.quranpak.extra.OVERWRITE", false);
         final boolean autoPlay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
         downloadFile(fromUri, overwrite, autoPlay);
      } else if (action.equals("com.altaro.quranpak.AudioCache.action.DELETE")) {
         final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
         deleteCachedFile(fromUri);
      }
      // START_NOT_STICKY: the system does not recreate the service just to redeliver these
      // commands after it is killed.
      return START_NOT_STICKY;
   }

   @Override
   public final CacheItem getItem(final String uri) {
      return cache != null ? cache.getItem(uri) : CacheItem.empty();
   }

   @Override
   public final String getCachePath() {
      return cache != null ? cache.getCachePath() : "";
   }

   @Override
   public final void setStatusListener(final StatusListener listener) {
      statusListener = listener;
   }

   @Override
   public final void setProgress(final String uri, final int progress) {
      if (cache != null) cache.setProgress(uri, progress);
   }

   @Override
   public final void setProgressStatus(final String uri, final int progress, final CacheState status) {
      if (cache != null) cache.setProgressStatus(uri, progress, status);
   }

   @Override
   public final void setStatus(final String uri, final CacheState status) {
      if (cache != null) cache.setStatus(uri, status);
   }

   @Override
   public final void setFilePath(final String uri, final String path) {
      if (cache != null) cache.setFilePath(uri, path);
   }

   @Override
   public final void setDownloaded(final String uri, final boolean downloaded) {
      if (cache != null) cache.setDownloaded(uri, downloaded);
   }

   @Override
   public final boolean contains(final String uri) {
      return cache != null ? cache.contains(uri) : false;
   }

   @Override
   public final boolean isCached(final String uri) {
      return cache != null ? cache.isCached(uri) : false;
   }

   @Override
   public final int getProgress(final String uri) {
      // -1 stands for "no progress known" while there is no cache.
      return cache != null ? cache.getProgress(uri) : -1;
   }

   @Override
   public final CacheState getStatus(final String uri) {
      return cache != null ? cache.getStatus(uri) : CacheState.NONE;
   }

   @Override
   public final String getFilePath(final String fromUri) {
      return cache != null ? cache.getFilePath(fromUri) : "";
   }

   @Override
   public final String getDisplayName(final String fromUri) {
      return cache != null ? cache.getDisplayName(fromUri) : "";
   }

   @Override
   public final String getTempPath(final String fromUri) {
      return cache != null ? cache.getTempPath(fromUri) : "";
   }

   /**
    * Sends a snapshot of the whole map to AudioCacheSaver as a Parcelable extra; the cast means
    * the store must be an AudioCacheMap at this point or a ClassCastException is thrown.
    */
   final void saveCache(final String fileName) {
     if (fileName != null && fileName.length() > 0 && cache != null) {
         // A save already running for the same name is not started again; a different name
         // replaces savingFileName, so only the newest save's broadcasts are honoured.
         if (!fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.altaro.quranpak.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
         }
      }
   }

   /**
    * The current cache stays in use until the loader's LOADED broadcast delivers the new map;
    * nothing is replaced here.
    */
   final void loadCache(final String fileName) {
     if (fileName != null && fileName.length() > 0 && cache != null) {
         if (!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clearing pending when it is the file now loading keeps the saver receiver from
            // starting the same load a second time.
            if (fileName.equals(pendingFileName)) {
               pendingFileName = "";
            }
         }
      }
   }

   // Saves the current cache first; the requested file is loaded once saving has finished
   public final void selectCacheFile(final String fileName) {
      // Example: with "a.dat" loaded, selecting "b.dat" sets pending to "b.dat" and saves "a.dat";
      // the SAVED, CANCELLED or ERROR broadcast for "a.dat" then loads "b.dat". Selecting "a.dat"
      // again only clears pending.
      if (fileName == null || fileName.length() == 0) return;

      if (loadedFileName == null || loadedFileName.length() == 0) {
         loadCache(fileName);
      } else if (!fileName.equals(loadedFileName)) {
         pendingFileName = fileName;
         saveCache(loadedFileName);
      } else {
         pendingFileName = "";
      }
   }

   /**
    * Returns true when a download was started or an ALREADY_IN_CACHE broadcast was sent; false for
    * a null or empty URI, no cache, or unavailable external storage.
    */
   public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoPlay) {
      boolean success = false;
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         // Downloads when overwrite is asked, when the entry is not cached, or when it is cached
         // but its file is gone from disk; e.g. cached with the file deleted externally and
         // overwrite false still downloads again.
         if ((overwrite || !cache.isCached(fromUri)) || 
             (cache.isCached(fromUri) && !new File(cache.getFilePath(fromUri)).exists())) { 
            if (CachePrefs.isExternalStorageAvailable()) {
               cache.setStatus(fromUri, CacheState.QUEUED);
               // The cache directory must exist before the downloader writes into it; mkdirs does
               // nothing if it is already there.
               new File(cache.getCachePath()).mkdirs();
               // The temp path is stored as the entry's file path first, so the TO_PATH sent below
               // and later getFilePath calls both point at where the downloader writes.
               cache.setFilePath(fromUri, cache.getTempPath(fromUri));
               Intent intent = new Intent(this, FileDownloader.class);
               intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
               intent.putExtra("com.altaro.quranpak.extra.TO_PATH", cache.getFilePath(fromUri));
               intent.putExtra("com.altaro.quranpak.extra.ACCEPT_HEADER", "audio/*");
               intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoPlay);
               // The caller's overwrite choice has already been applied by the condition above, so
               // the downloader always receives false here.
               intent.putExtra("com.altaro.quranpak.extra.OVERWRITE", false);
               final ArrayList<String> blockedMimeTypes = new ArrayList<String>();
               blockedMimeTypes.add("text/html");
               intent.putStringArrayListExtra("com.altaro.quranpak.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
               startService(intent);         
               success = true;
            }
         } else if (cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            cache.setStatus(fromUri, CacheState.READY);
            Intent intent = new Intent();
            intent.setAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            // setPackage limits delivery to receivers inside this app; every broadcast below does
            // the same.
            intent.setPackage(getPackageName());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
            intent.putExtra("com.altaro.quranpak.extra.TO_PATH", filePath);
            intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoPlay);
            sendBroadcast(intent);
            success = true;
         }
      }
      return success;
   }
   /**
    * Only a DOWNLOADING entry triggers a CANCEL intent to FileDownloader; the status changes
    * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
    */
   public final void cancelDownload(final String fromUri) {
      if (cache != null && fromUri != null && fromUri.length() > 0) {
         final CacheState status = cache.getStatus(fromUri);

         if (status == CacheState.QUEUED) {
         } else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.altaro.quranpak.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
            startService(intent);
         }
      }
   }
   /**
    * Returns true as soon as the entry is cached and storage is available, before deletion has
    * run; the real outcome arrives later as a DELETED or ERROR broadcast. An empty stored path
    * still returns true but changes nothing.
    */
   public final boolean deleteCachedFile(final String fromUri) {
     boolean success = false;
      if (cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isExternalStorageAvailable() && cache.isCached(fromUri)) {
         success = true;
         final String path = cache.getFilePath(fromUri);

         if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
               // The callback receives whether the file was removed; only on success is the entry
               // reset and DELETED broadcast, otherwise a localized error carrying the path is
               // sent for this URI.
               new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                     @Override
                     public final void onComplete(final boolean deleted) {
                        if (deleted) {
                           cache.setDownloaded(fromUri, false);
                           cache.setStatus(fromUri, CacheState.READY);
                           broadcastDeleted(fromUri, path);
                        } else {
                           broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                     }
                  }).execute(path);
            } else {
               // The file is already missing, so the entry is reset at once and no DELETED
               // broadcast is sent.
               cache.setDownloaded(fromUri, false);
               cache.setStatus(fromUri, CacheState.READY);
            }
         }
      }
      return success;
   }

   /**
    * Sends the status as its enum name string; the status listener attached to the cache calls
    * this for each change it reports.
    */
   final void broadcastStatusChange(final String fromUri, final CacheState status) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.STATUS", status.name());
      intent.putExtra("com.altaro.quranpak.extra.FILE", fromUri);
      sendBroadcast(intent);
   } 

   final void broadcastDownloading(final String fromUri, final String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
      intent.putExtra("com.altaro.quranpak.extra.TO_PATH", toPath);
      sendBroadcast(intent);
   }

   final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
      intent.putExtra("com.altaro.quranpak.extra.TO_PATH", toPath);
      intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoPlay);
      sendBroadcast(intent);
   }

   final void broadcastErrorFor(final String fromUri, final String errorMessage) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
      sendBroadcast(intent);
   }

   /**
    * Generic error with no URI and an empty FILE extra, used for saver and loader failures and for
    * downloader errors that carry no message.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FILE", "");
      sendBroadcast(intent);
   }

   final void broadcastDeleted(final String fromUri, final String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FROM_URI", fromUri);
      intent.putExtra("com.altaro.quranpak.extra.TO_PATH", toPath);
      sendBroadcast(intent);
   }

   final void broadcastSaved(final String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.SAVED");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
      sendBroadcast(intent);
   }

   final void broadcastLoaded(final String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
      sendBroadcast(intent);
   }

   /**
    * Used for both saver and loader cancellations, so receivers tell them apart only by the file
    * name.
    */
   final void broadcastCancelled(final String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
      intent.setPackage(getPackageName());
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.altaro.quranpak.extra.FILENAME", fileName);
      sendBroadcast(intent);
   }

   /**
    * From API 33 a runtime-registered receiver must declare whether it is exported;
    * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and older versions use the
    * two-argument form.
    */
   private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(receiver, filter);
      }
   }

   @Override
   public void onCreate() {
      // Recreate the cache when it is missing or is the shared empty instance
      if (cache == null || cache == AudioCacheMap.EMPTY) {
         cache = new AudioCacheMap();
      }
      // Each status change from the cache is broadcast first and then passed to statusListener;
      // this hook is lost whenever the cache object is replaced, so the loader receiver attaches
      // it again.
      cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheState status) {
               broadcastStatusChange(fromUri, status);
               if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
            }
         });
      // The null checks keep a receiver from being registered twice if onCreate runs with one
      // already set.
      if (downloaderReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADING");
         intentFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) {
            registerLocalReceiver(downloaderReceiver, intentFilter);
         }
      }
      if (saverReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.AudioCacheSaver.broadcast.SAVED");
         intentFilter.addAction("com.altaro.quranpak.AudioCacheSaver.broadcast.CANCELLED");
         intentFilter.addAction("com.altaro.quranpak.AudioCacheSaver.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            registerLocalReceiver(saverReceiver, intentFilter);
            // Starting with empty saving state means no stale name can block the first saveCache.
            saving = false;
            savingFileName = "";
         }
      }
      if (loaderReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.AudioCacheLoader.broadcast.LOADED");
         intentFilter.addAction("com.altaro.quranpak.AudioCacheLoader.broadcast.CANCELLED");
         intentFilter.addAction("com.altaro.quranpak.AudioCacheLoader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            registerLocalReceiver(loaderReceiver, intentFilter);
            loading = false;
            loadingFileName = "";
         }
      }
   }

   @Override
   public void onDestroy() {
      // Receivers are unregistered before the final save, so the saver's reply to that save is not
      // handled by this instance.
      if (downloaderReceiver != null) {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFileName = "";
      }
      if (loaderReceiver != null) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFileName = "";
      }

      // Does nothing when no file has been loaded, since saveCache rejects an empty name;
      // savingFileName was just cleared, so this save is never skipped as a repeat.
      saveCache(loadedFileName);

      if (cache != null) {
         cache.setStatusListener((StatusListener)null);
      }
      // After this the delegating methods return their fallback values instead of touching a map.
      cache = null;
   }

   /**
    * Maps each FileDownloader broadcast onto the entry's status and re-announces it under
    * AudioCache actions; broadcasts with an empty URI or a URI not in the cache are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         // This is a separate if rather than part of the else-if chain, but an action can only
         // equal one string, so at most one branch runs.
         if ("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) { 
               if (cache.contains(fromUri)) {
                  final String toPath = intent.getStringExtra("com.altaro.quranpak.extra.TO_PATH");
                  cache.setStatus(fromUri, CacheState.DOWNLOADING);
                  broadcastDownloading(fromUri, toPath);
               }
            }
         }
         if ("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) { 
               if (cache.contains(fromUri)) {
                  final String toPath = intent.getStringExtra("com.altaro.quranpak.extra.TO_PATH");

                  // The downloaded flag is set before the status change, so it is already in place
                  // when DOWNLOADED is reported.
                  cache.setDownloaded(fromUri, true);
                  cache.setStatus(fromUri, CacheState.DOWNLOADED);
                  final boolean autoPlay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                  broadcastDownloaded(fromUri, toPath, autoPlay);
               }
            }
         } else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) { 
               if (cache.contains(fromUri)) {
                  // Only the status is updated for a cancelled download; broadcastCancelled is not
                  // sent here.
                  cache.setStatus(fromUri, CacheState.CANCELLED);
 }
            }
         } else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) { 
               if (cache.contains(fromUri)) {

                  cache.setStatus(fromUri, CacheState.ERROR);
                  final String errorStatusMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                  // A non-empty message yields a URI-specific error broadcast; otherwise the
                  // generic one without a URI is sent.
                  if (errorStatusMessage != null && errorStatusMessage.length() > 0) {
                     broadcastErrorFor(fromUri, errorStatusMessage);
                  } else {
                     broadcastError();
                  }
               }
            }
         }
      }
   }

   /**
    * Every outcome for the current save (saved, cancelled or error) clears the save state and
    * starts any pending load, so a cache switch goes ahead even when the save fails.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if ("com.altaro.quranpak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastSaved(fileName);
               saving = false;
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  loadCache(pendingFileName);
                  pendingFileName = "";
               }
            }
         } else if ("com.altaro.quranpak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastCancelled(fileName);
               saving = false;
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  loadCache(pendingFileName);
                  pendingFileName = "";
               }
            }
         } else if ("com.altaro.quranpak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastError();
               saving = false;
               savingFileName = "";
               if (pendingFileName != null && pendingFileName.length() > 0) {
                  loadCache(pendingFileName);
                  pendingFileName = "";
               }
            }
         }
      }
   }

   /**
    * Only LOADED replaces the cache and loadedFileName; a cancelled or failed load keeps the
    * previous map and file name and just clears the load state.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if ("com.altaro.quranpak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(loadingFileName)) {
               loadedFileName = fileName;
               // The parcelled map arrives with no status listener, which is why one is attached
               // again below before LOADED is announced.
               cache = (AudioCacheMap) intent.getParcelableExtra("com.altaro.quranpak.extra.AUDIO_CACHE");
               if (fileName.equals(pendingFileName)) {
                  pendingFileName = "";
               }
               cache.setStatusListener(new StatusListener() { 
                  @Override
                  public final void onStatusChanged(final String fromUri, final CacheState status) {
                     broadcastStatusChange(fromUri, status);
                     if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
                  }});
               broadcastLoaded(fileName);
               // The load state is cleared after LOADED is broadcast, so loadCache for the same
               // name is still treated as a repeat until this point.
               loading = false;
               loadingFileName = "";
            }
         } else if ("com.altaro.quranpak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(loadingFileName)) {
               broadcastCancelled(fileName);
               loading = false;
               loadingFileName = "";
            }
         } else if ("com.altaro.quranpak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileName != null && fileName.equals(loadingFileName)) {
               broadcastError();
               loading = false;
               loadingFileName = "";
            }
         }
      }
   }
}
