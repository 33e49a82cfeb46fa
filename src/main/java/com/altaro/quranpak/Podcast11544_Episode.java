/*
 * Runs the screen for one podcast episode: it shows one item of a playlist taken from
 * Podcast11544_PlaylistManager and lets the user play, pause, stop, rewind, stream, download or
 * delete it. Playback runs in AudioService and caching in AudioCacheService. The activity binds
 * both in onStart and releases them in onStop, and many actions fall back to sending an Intent to
 * a service while its binder reference is still null. The services report back through three
 * broadcast receivers; the cache and downloader receivers ignore broadcasts about any URI other
 * than the one shown, which currentTrack and getCurrentUri identify. showTrack, applyPlaybackState
 * and updatePlaybackUi repaint the text, seek bar, status line and play/pause buttons from service
 * state, while updateDownloadMenuItems and onPrepareOptionsMenu keep the download, cancel and
 * delete menu items in step with the cache status.
 */
package com.altaro.quranpak;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.altaro.quranpak.AudioService.PlaybackState;
import com.altaro.quranpak.CacheItem.CacheState;

import java.util.Date;

public class Podcast11544_Episode extends SherlockActivity {
   /**
    * Static, so every instance of the screen shares it. When false, onCreateContextMenu adds no
    * download entries, and onPrepareOptionsMenu hides the download, cancel-download and delete
    * items whatever the cache says.
    */
   private static boolean downloadEnabled = true;
   /**
    * Static helper, used in onCreate to look up the action bar icon named "list".
    */
   private static ActivityUtils.ActionBarIconHelper resourceHelper = new ActivityUtils.ActionBarIconHelper();
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Flipped by the blink runnable built in the constructor on each tick. Its value decides
    * whether the current-time text is shown or hidden on that tick, which makes the time blink
    * while playback is paused.
    */
   private boolean blinkState;
   /**
    * The playlist whose item at currentTrack is displayed. It is loaded in onStart or onNewIntent.
    * On audio service connection it may be swapped for the service's own instance, so that
    * getCurrentIndex reflects what the service is playing.
    */
   private Playlist playlist;
   /**
    * These four menu references are captured in onCreateOptionsMenu and stay null until the
    * options menu has been built, which is why every use of them checks for null first.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * Looked up lazily by setDownloadProgress and hideDownloadProgress on first use, then kept.
    */
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView statusText;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * audioServiceBindRequested is set as soon as bindService is called, and audioServiceBound only
    * once onServiceConnected delivers a non-null service. onStop unbinds when either flag is set,
    * so a bind that is still pending is released too. Both flags are cleared afterwards, so the
    * next onStart binds again.
    */
   private boolean audioServiceBound;
   private boolean audioServiceBindRequested;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Same bound/requested pair as for the audio service, but for the cache service connection.
    * onStart checks both flags so that it never issues a second bind while one is outstanding.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * -1 means the title index has not been resolved yet. onCreate fills it from
    * ActivityUtils.findActivityIndex. A negative result makes the action bar fall back to the
    * app_name string, and showTrack uses it when composing the screen name.
    */
   int titleResId = -1;

   /**
    * Returns the cached seek bar, looking it up on first use. onStop clears the field, so after a
    * restart the view is found again here. updatePlaybackUi reassigns the field directly.
    */
   private SeekBar getSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * Asks the cache service for the URI's status and substitutes defaultIfNone when that status is
    * NONE or when no cache service is bound. For example, with the service unbound and a default
    * of PLAYING the result is PLAYING, while a cached status such as STREAMING or DOWNLOADED is
    * returned unchanged. Callers use it so that a real cache status wins over a generic playback
    * label.
    */
   private CacheState getCacheStatus(String uri, CacheState defaultIfNone) {
      CacheState result = null;
      if (this.cacheService != null) {
         result = this.cacheService.getStatus(uri);
      } else {
         result = CacheState.NONE;
      }

      if (result == CacheState.NONE) {
         result = defaultIfNone;
      }

      return result;
   }

   /**
    * Displays the item at index. It does nothing at all when there is no playlist or no item at
    * that index, so currentTrack keeps its old value in that case. currentTrack is set before
    * anything else so that getCurrentUri and the status and menu helpers called further down refer
    * to the new item.
    */
   private void showTrack(int index) {
      if (this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            this.currentTrack = index;
            String title = item.getTitle();
            String description = item.getDescription();
            String date = "";
            // A parseable date becomes a relative phrase measured from now, with a minimum
            // resolution of 60000 ms (one minute). An unparseable date is shown as its raw text. A
            // missing or empty date leaves date as "", which hides the date view below.
            if (item.getDate() != null && item.getDate().length() > 0) {
               Date dt = DateParser.parse(item.getDate());
               Date now = new Date();
               if (dt != null) {
                  date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 60000L, 327680).toString();
               } else {
                  date = item.getDate();
               }
            }

            TextView titleText = (TextView)this.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(title);
            }

            TextView trackText = (TextView)this.findViewById(R.id.track_text);
            String track;
            // The position is shown one-based through R.string.x_of_y; for example, index 2 in a
            // playlist of 10 items gives the arguments 3 and 10.
            if (this.currentTrack != -1 && this.playlist != null) {
               track = this.getString(R.string.x_of_y, this.currentTrack + 1, this.playlist.size());
               if (trackText != null) {
                  trackText.setText(track);
                  trackText.setVisibility(View.VISIBLE);
               }
            } else if (trackText != null) {
               trackText.setVisibility(View.GONE);
            }

            TextView dateText = (TextView)this.findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
               if (dateText != null) {
                  dateText.setText(date);
                  dateText.setVisibility(View.VISIBLE);
               }
            } else if (dateText != null) {
               dateText.setVisibility(View.GONE);
            }

            TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
            if (descriptionText != null) {
               // A null description is replaced by the no_description string, so the view never
               // keeps text left over from the previously shown track.
               if (description != null) {
                  descriptionText.setText(description);
               } else {
                  descriptionText.setText(this.getString(R.string.no_description));
               }
            }

            // The artist is always empty here, so the artist views stay hidden
            String artist = "";

            // All three artist views are looked up together so that they are shown or hidden as a
            // group.
            TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            View artistLine = this.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.findViewById(R.id.artist_text);
            if (artist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // The status line first shows the cache status of the new item. It is overwritten
            // below if the audio service reports a playback state.
            this.refreshStatus(item.getUri());
            // The item's duration is in seconds: it is formatted with formatSeconds and multiplied
            // by 1000 for the seek bar, whose units are milliseconds everywhere else. For example,
            // 90 gives a maximum of 90000. A duration of 0 or less leaves the previous maximum and
            // total time in place.
            if (item.getDuration() > 0) {
               this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
               if (this.getSeekBar() != null) {
                  this.seekBar.setMax(item.getDuration() * 1000);
               }
            }
            // This must come after setMax, because a ProgressBar clamps progress to its current
            // maximum, and a saved position larger than the old track's length would otherwise be
            // cut short.
            this.restoreSavedProgress(item.getUri());

            this.updateGotoItemVisibility();
            this.updateDownloadMenuItems();
            // Repaints the controls from the live service state, following the same rules as
            // applyPlaybackState. For Playing and Stopped, getCacheStatus lets a specific cache
            // label such as STREAMING replace the generic one. Without a bound audio service the
            // buttons and blink state are left as they were.
            if (this.audioService != null) {
               this.updatePlayPauseButtons(this.audioService.isPlaying());
               PlaybackState state = this.audioService.getPlaybackState();
               if (state == PlaybackState.Playing) {
                  this.updatePlaybackUi();
                  this.stopBlinking();
                  this.showStatus(this.getCacheStatus(this.getCurrentUri(), CacheState.PLAYING));
               } else if (state == PlaybackState.Paused) {
                  this.startBlinking();
                  this.showStatus(CacheState.PAUSED);
               } else if (state == PlaybackState.Stopped) {
                  this.resetProgress();
                  this.stopBlinking();
                  this.showStatus(this.getCacheStatus(this.getCurrentUri(), CacheState.STOPPED));
               } else if (state == PlaybackState.Preparing) {
                  this.stopBlinking();
                  String statusMsg = null;
                  if (this.playlist != null) {
                     item = this.playlist.getItem(this.currentTrack);
                     if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isCached(item.getUri()))) {
                        statusMsg = this.getString(R.string.buffering);
                        this.showStatusMessage(statusMsg);
                     }
                  }
               }
            }

            String screenName = "Podcast (" + ActivityUtils.getTitle(this, this.titleResId) + ")";
         }
      }
   }

   /**
    * Starts the service before binding so that it keeps running after this activity unbinds in
    * onStop. If a binding already exists, only the UI is refreshed. Otherwise the request flag is
    * set so that onStop unbinds even if the connection callback has not yet arrived.
    */
   private void startAndBindAudio(Intent serviceIntent) {
      this.startService(serviceIntent);
      if (!this.audioServiceBound) {
         this.audioServiceBindRequested = true;
         this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      } else {
         this.updatePlaybackUi();
      }

   }

   /**
    * Adds an item with group 0 and order 0 unless one with the same id is already in the menu, so
    * an entry is never duplicated.
    */
   private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
      if (menu.findItem(itemId) == null) {
         menu.add(0, itemId, 0, titleResId);
      }

   }

   /**
    * Builds the long-press menu for the play, pause and button views. Only the header is added
    * unless both a cache service and a playlist are present. The ids map to actions in
    * onContextItemSelected: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
    * play, 16 pause, 17 stop, 18 rewind, 19 delete.
    */
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrack);
            // The first branch covers items that can play right away: no item, a non-remote item,
            // or a remote item that is already cached. The else branch covers a remote item that
            // is not cached, which gets download and stream choices instead.
            if (item == null || !item.isRemote() || this.cacheService.isCached(this.getCurrentUri())) {
               if (this.audioService != null) {
                  // Play is offered unless this track is the one the service is currently playing.
                  // Pause and stop require this track to be the one the service holds, and stop
                  // also accepts the paused state.
                  if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                     addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                  }

                  if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                     addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                  }

                  if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                     addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                  }
               } else if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                  addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               // The download entries need the global switch and a status that still permits
               // downloading (see isDownloadable). Cancel is offered only while the URI is queued
               // or downloading.
               if (downloadEnabled && this.isDownloadable(this.getCurrentUri())) {
                  addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
               }

               if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                  addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               CacheState status;
               boolean showStream = false;
               // The status is read once, inside the condition. Stream is offered unless the file
               // is already streaming, downloading, downloaded, playing or paused.
               if (this.cacheService != null && (status = this.cacheService.getStatus(this.getCurrentUri())) != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                  showStream = true;
               }

               if (showStream) {
                  addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
               }

               // isCurrentTrackPlaying is false whenever audioService is null, so the audioService
               // calls after && are reached only when it is bound.
               if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                  addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
               }
            }

            // Rewind is offered only once the seek bar has moved past 0. The field is read
            // directly, so after onStop clears it this entry stays hidden until some method looks
            // the view up again.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
               addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, in either branch above.
            if (this.cacheService.isCached(this.getCurrentUri())) {
               addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }

   }

   /**
    * Runs the context-menu actions built in onCreateContextMenu. Download and delete go straight
    * to a bound cache service when there is one, and otherwise start AudioCacheService with an
    * Intent that carries FROM_URI (and AUTOPLAY for downloads). This means the actions still work
    * before the cache binding completes. Ids that are not handled here are passed to the
    * superclass.
    */
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = true;
      Intent serviceIntent = null;
      switch(item.getItemId()) {
      case 11:
         if (this.cacheService != null) {
            // The third argument is true only for download-and-play, matching the AUTOPLAY extra
            // of the Intent fallback. When the finished-download broadcast carries AUTOPLAY true,
            // AudioCacheServiceReceiver starts playback.
            this.cacheService.downloadFile(this.getCurrentUri(), false, true);
         } else {
            serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", this.getCurrentUri());
            serviceIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
            this.startService(serviceIntent);
         }
         break;
      case 12:
         if (this.cacheService != null) {
            this.cacheService.downloadFile(this.getCurrentUri(), false, false);
         } else {
            serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", this.getCurrentUri());
            serviceIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
            this.startService(serviceIntent);
         }
         break;
      case 13:
         // Cancelling has no Intent fallback, so it does nothing until the cache service is bound.
         if (this.cacheService != null) {
            this.cacheService.cancelDownload(this.getCurrentUri());
         }
         break;
      case 14:
         // Stream forces STREAM mode, while plain play uses the mode read from preferences in
         // onStart.
         this.startPlayback(AudioPlaybackMode.STREAM);
         break;
      case 15:
         this.startPlayback(this.playbackMode);
         break;
      case 16:
         if (this.isCurrentTrackPlaying()) {
            this.pausePlayback();
         }
         break;
      case 17:
         // Stop is sent as an Intent to the service, and only when the service holds this same
         // playlist, so a stop request cannot halt a different playlist.
         if (this.isPlaylistActive()) {
            serviceIntent = new Intent("com.altaro.quranpak.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(serviceIntent);
         }
         break;
      case 18:
         // Rewinds the service to 0 and resets the saved progress of the item the playlist marks
         // current, which is not necessarily the one at currentTrack. The seek bar is reset only
         // when the displayed track is the one playing, so the view never shows a position that
         // belongs to another track.
         if (this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            if (this.cacheService != null && this.playlist != null) {
               AudioItem item2 = this.playlist.getCurrentItem();
               if (item2 != null) {
                  this.cacheService.setProgress(item2.getUri(), 0);
               }
            }

            if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
         }
         break;
      case 19:
         if (this.cacheService != null) {
            this.cacheService.deleteCachedFile(this.getCurrentUri());
         } else {
            serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", this.getCurrentUri());
            this.startService(serviceIntent);
         }
         break;
      default:
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * Sets up the static parts of the screen and registers the play, pause and button views for the
    * context menu, so that a long press on them opens the menu built in onCreateContextMenu.
    * Services, receivers and the playlist are set up later, in onStart.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.podcast_episode_podcast11544);
      TextView statusText = (TextView)this.findViewById(R.id.status_text);
      if (statusText != null) {
         // If the colour cannot be parsed, the exception is swallowed and the layout's own text
         // colour is kept.
         try {
            statusText.setTextColor(ColorParser.parseColor("#bebebe"));
         } catch (IllegalArgumentException e) {
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         this.registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      // The action bar title comes from the activity index when it resolves to 0 or more, and
      // falls back to the app name otherwise.
      if (this.titleResId == -1) {
         this.titleResId = ActivityUtils.findActivityIndex(this, "com.altaro.quranpak.Podcast11544");
      }

      ActionBar ab = this.getSupportActionBar();
      if (ab != null) {
         ActivityUtils.setupActionBar(ab, true, resourceHelper.getIcon(this, "list"));
         if (this.titleResId >= 0) {
            ActivityUtils.setTitle(ab, ActivityUtils.getTitle(this, this.titleResId));
         } else {
            ActivityUtils.setTitle(ab, this.getString(R.string.app_name));
         }
      }

      this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
      if (this.backgroundImage != null) {
         ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast11544_background_image);
      }

      View frosting = this.findViewById(R.id.background_frosting);
      if (frosting != null) {
         // Alpha 127 out of 255 makes the dark grey overlay about half transparent over the
         // background image.
         frosting.setBackgroundColor(Color.argb(127, 51, 51, 51));
      }

      if (savedInstanceState != null) {
         // Only currentTrack is restored from the value saved under "Track" in
         // onSaveInstanceState. onStart, which loads the playlist, then uses it to show that
         // track.
         this.currentTrack = savedInstanceState.getInt("Track");
         if (this.playlist != null && this.currentTrack != -1) {
            this.showTrack(this.currentTrack);
         }
      }

      if (this.playlist != null && this.currentTrack == -1) {
         Intent intent = this.getIntent();
         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast11544_PlaylistManager.getPlaylist();
            this.showTrack(trackIndex);
         }
      }

      LifecycleHelper.onCreate(this);
      // While this screen is in front, the hardware volume keys adjust the music stream instead of
      // the ringer.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }

   /**
    * Each start loads the playlist, shows the restored track or the TRACK_INDEX from the launching
    * intent, rereads the play mode, binds both services and registers the three receivers. onStop
    * undoes all of this. The null and flag checks stop a second bind or registration within one
    * start/stop cycle.
    */
   protected void onStart() {
      super.onStart();
      LifecycleHelper.onStart(this);
      if (this.playlist == null) {
         this.playlist = Podcast11544_PlaylistManager.getPlaylist();
         this.playlist = Podcast11544_PlaylistManager.getPlaylist();
      }

      if (this.playlist != null) {
         // A restored currentTrack takes priority over the launch intent. An intent index of -1
         // means no track was requested, and nothing is shown.
         if (this.currentTrack != -1) {
            this.showTrack(this.currentTrack);
         } else {
            Intent i = this.getIntent();
            if (i != null) {
               int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  this.showTrack(trackIndex);
               }
            }
         }
      }

      // The mode is reread on every start, so a change made in PodcastPreferences applies as soon
      // as the user comes back to this screen.
      this.playbackMode = PodcastPreferences.getPlayMode(this);
      if (!this.audioServiceBound && !this.audioServiceBindRequested) {
         this.audioServiceBindRequested = true;
         Intent serviceIntent = new Intent("com.altaro.quranpak.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         // The same PLAYER_TYPE value of 2 is checked in onServiceConnected and in the
         // STATE_CHANGED broadcast, to recognise playback that belongs to this kind of screen.
         serviceIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
         this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }

      if (!this.cacheBound && !this.cacheBindRequested) {
         this.cacheBindRequested = true;
         Intent serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         // When this connects, the cache file "Podcast11544_cache.dat" is selected. onStop saves
         // the cache under the same name.
         this.bindService(serviceIntent, this.cacheServiceConnection, BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // The category added to each filter matches the DEFAULT category used on these broadcasts.
      // Every receiver created here is unregistered and nulled in onStop.
      if (this.audioReceiver == null) {
         filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
         filter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
         filter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
         filter.addAction("com.altaro.quranpak.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.downloaderReceiver == null) {
         filter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.registerReceiver(this.downloaderReceiver, filter);
         }
      }

      if (this.cacheReceiver == null) {
         filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
         filter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new AudioCacheServiceReceiver();
         if (this.cacheReceiver != null) {
            this.registerReceiver(this.cacheReceiver, filter);
         }
      }

      // Bindings complete asynchronously, and audioService is null after construction and after
      // onStop. On a start, therefore, this call only finds the seek bar; the full repaint happens
      // when onServiceConnected runs.
      this.updatePlaybackUi();
   }

   protected void onResume() {
      super.onResume();
      LifecycleHelper.onResume(this);
   }

   /**
    * Clears both drawables from the background view and drops the reference, so the destroyed
    * activity no longer holds the loaded background image through its view.
    */
   protected void onDestroy() {
      LifecycleHelper.onDestroy(this);
      super.onDestroy();
      if (this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }

   }

   /**
    * Handles a relaunch of this screen with a new intent. The current playlist is kept if the
    * manager returns none, and a TRACK_INDEX of -1 leaves the displayed track unchanged.
    */
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
         this.setIntent(intent);
         Playlist newPlaylist = Podcast11544_PlaylistManager.getPlaylist();
         if (newPlaylist != null) {
            this.playlist = newPlaylist;
         }

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            this.showTrack(trackIndex);
         }
      }

   }

   protected void onPause() {
      LifecycleHelper.onPause(this);
      super.onPause();
   }

   /**
    * Saves the cache first, while cacheService may still be bound; after unbinding it is null and
    * only the SAVE_CACHE Intent route would remain. Then it unbinds the services, unregisters the
    * receivers and clears the cached seek bar and status views, so they are looked up again after
    * the next start.
    */
   protected void onStop() {
      super.onStop();
      Intent i;
      if (this.cacheService != null) {
         this.cacheService.saveCache("Podcast11544_cache.dat");
      } else {
         i = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
         i.putExtra("com.altaro.quranpak.extra.FILENAME", "Podcast11544_cache.dat");
         this.startService(i);
      }

      if (this.audioServiceBound || this.audioServiceBindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.audioServiceBound = false;
         this.audioServiceBindRequested = false;
         this.audioService = null;
      }

      if (this.cacheBound || this.cacheBindRequested) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
         this.cacheBindRequested = false;
         this.cacheService = null;
      }

      if (this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.downloaderReceiver != null) {
         this.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.cacheReceiver != null) {
         this.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      this.statusText = null;
      this.seekBar = null;
      LifecycleHelper.onStop(this);
   }

   /**
    * Calls finish directly instead of the superclass handler, after notifying LifecycleHelper.
    */
   public void onBackPressed() {
      LifecycleHelper.onBackPressed(this);
      this.finish();
   }

   public Object onRetainNonConfigurationInstance() {
      return super.onRetainNonConfigurationInstance();
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Stored under "Track", the same key onCreate reads back. The value is -1 when no track has
      // been shown.
      outState.putInt("Track", this.currentTrack);
   }

   /**
    * Only dialog id 0 is built here, by DialogFactory. Any other id goes to the superclass.
    */
   protected Dialog onCreateDialog(int id) {
      Object dialog = null;
      switch(id) {
      case 0:
         dialog = DialogFactory.createDialog(this);
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return (Dialog)dialog;
   }

   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
   }

   /**
    * Inflates the menu and keeps references to the goto, download, cancel and delete items so that
    * their visibility can be changed later without searching the menu again. When shareEnabled is
    * false the share item is removed. Otherwise a plain-text SEND intent is attached to the share
    * provider.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      ShareActionProvider actionProvider;
      Intent shareIntent;
      if (this.shareEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
            actionProvider.setShareHistoryFileName("share_history.xml");
            String subjectText = this.getTitle().toString();
            String uri = "";
            if (this.playlist != null) {
               AudioItem currentItem = this.playlist.getItem(this.currentTrack);
               if (currentItem != null) {
                  // Despite its name, uri accumulates the whole share text: the title, an optional
                  // parenthesised part, and then the item's URI. For example, title "T", artist
                  // "A", album "B" and a parseable date give "T (A, B, <date>) <uri>". Album and
                  // date alone give "T (B, <date>) <uri>", and date alone gives "T (<date>)
                  // <uri>". A date that cannot be parsed is left out.
                  uri = currentItem.getTitle();
                  String artist = currentItem.getArtist();
                  String album = currentItem.getAlbum();
                  String date = currentItem.getDate();
                  boolean isArtistAvailable = false;
                  boolean isAlbumAvailable = false;
                  boolean isDateAvailable = false;
                  if (artist != null && artist.length() > 0) {
                     isArtistAvailable = true;
                  }

                  if (album != null && album.length() > 0) {
                     isAlbumAvailable = true;
                  }

                  if (date != null && date.length() > 0) {
                     isDateAvailable = true;
                  }

                  if (isArtistAvailable || isAlbumAvailable || isDateAvailable) {
                     uri = uri + " (";
                     if (isArtistAvailable) {
                        uri = uri + artist;
                        if (isAlbumAvailable) {
                           uri = uri + ", " + album;
                        }

                        if (isDateAvailable) {
                           Date dt = DateParser.parse(date);
                           if (dt != null) {
                              uri = uri + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     } else if (isAlbumAvailable) {
                        uri = uri + album;
                        if (isDateAvailable) {
                           Date dt = DateParser.parse(date);
                           if (dt != null) {
                              uri = uri + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     }

                     if (isDateAvailable && !isArtistAvailable && !isAlbumAvailable) {
                        Date dt = DateParser.parse(date);
                        if (dt != null) {
                           uri = uri + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }

                     uri = uri + ")";
                  }

                  uri = uri + " ";
                  uri = uri + currentItem.getUri();
               }
            } else {
               // Without a playlist, the share text falls back to the activity title.
               uri = subjectText;
            }

            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, uri));
            actionProvider.setShareIntent(shareIntent);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      ActivityUtils.addCommonMenuItems(inflater, menu, true);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Runs each time the menu is about to be shown. The goto item appears only when the service
    * holds this playlist, that playlist has a current index, and that index differs from the
    * displayed track. Download needs a remote item that is not cached and a status that permits
    * downloading. Cancel needs the item queued or downloading. Delete appears whenever the file is
    * cached.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean visible;
      if (this.gotoCurrentTrackItem != null) {
         byte visible1;
         if (this.playlist != null && this.audioService != null) {
            visible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            if (visible && currentIndex != -1 && currentIndex != this.currentTrack) {
               visible1 = 1;
            } else {
               visible1 = 0;
            }

            this.gotoCurrentTrackItem.setVisible(visible1 != 0);
         } else {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      if (downloadEnabled && this.cacheService != null && this.playlist != null) {
         String uri = this.getCurrentUri();
         AudioItem item = this.playlist.getItem(this.currentTrack);
         visible = item != null && item.isRemote() && !this.cacheService.isCached(uri);
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(visible && this.isDownloadable(uri));
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(visible && this.isQueuedOrDownloading(uri));
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(this.cacheService.isCached(this.getCurrentUri()));
         }
      } else {
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shows the goto item only when the service holds this playlist and is positioned on a track
    * other than the displayed one. The menu is invalidated only when visibility actually changes,
    * which avoids rebuilding the action bar on every call from showTrack.
    */
   private void updateGotoItemVisibility() {
      if (this.gotoCurrentTrackItem != null) {
         boolean isVisible = this.gotoCurrentTrackItem.isVisible();
         boolean setVisible = this.audioService != null && this.currentTrack != -1 && this.isPlaylistActive() && !(this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack);
         boolean reRender = false;
         if (isVisible != setVisible) {
            this.gotoCurrentTrackItem.setVisible(setVisible);
            reRender = true;
         }

         if (reRender) {
            this.invalidateOptionsMenu();
         }
      }

   }

   /**
    * Handles the options menu, mirroring several context-menu actions. Goto shows the playlist's
    * current index and raises a toast when there is none (-1) or when no playlist is loaded.
    * Anything not handled here is offered to ActivityUtils' common items and then to the
    * superclass; it counts as handled if either accepts it.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch(item.getItemId()) {
      case R.id.preferences:
         Intent i = new Intent(this, PodcastPreferences.class);
         this.startActivity(i);
         break;
      case R.id.cancel_download:
         if (this.cacheService != null) {
            this.cacheService.cancelDownload(this.getCurrentUri());
         }
         break;
      case R.id.goto_current_track:
         if (this.playlist != null) {
            int trackIndex = this.playlist.getCurrentIndex();
            if (trackIndex != -1) {
               this.showTrack(trackIndex);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         break;
      case R.id.rewind:
         if (this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            if (this.cacheService != null && this.playlist != null) {
               AudioItem item3 = this.playlist.getCurrentItem();
               if (item3 != null) {
                  this.cacheService.setProgress(item3.getUri(), 0);
               }
            }

            if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
         }
         break;
      case R.id.stop:
         if (this.isPlaylistActive()) {
            Intent stopIntent = new Intent("com.altaro.quranpak.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(stopIntent);
         }
         break;
      case R.id.download:
         if (this.cacheService != null) {
            this.cacheService.downloadFile(this.getCurrentUri(), false, false);
         } else {
            Intent serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", this.getCurrentUri());
            serviceIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
            this.startService(serviceIntent);
         }
         break;
      case R.id.delete:
         if (this.cacheService != null) {
            this.cacheService.deleteCachedFile(this.getCurrentUri());
         } else {
            Intent serviceIntent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", this.getCurrentUri());
            this.startService(serviceIntent);
         }
         break;
      default:
         if (!ActivityUtils.handleCommonMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
            handled = false;
         }
      }

      return handled;
   }

   /**
    * Plays the displayed track. It requires a playlist and a valid currentTrack, and silently does
    * nothing otherwise. The playlist is handed to the service and prepared before the PLAY Intent
    * is sent. Assets and local files play directly. A remote, enabled item plays from the cache if
    * it is cached, streams in STREAM mode, or otherwise starts a download with autoplay. Before
    * any playback, the seek bar position (in ms) is sent as SEEK_TO and also stored as the item's
    * saved progress.
    */
   private void startPlayback(AudioPlaybackMode mode) {
      if (this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.prepare();
            this.audioService.setCacheEnabled(true);
         }

         AudioItem currentItem = this.playlist.getItem(this.currentTrack);
         if (currentItem != null) {
            Intent playIntent;
            if (currentItem.isAsset() || currentItem.isLocalFile()) {
               playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", this.currentTrack);
               playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
               int position = this.getSeekPosition();
               playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", position);
               if (this.cacheService != null) {
                  this.cacheService.setProgress(currentItem.getUri(), position);
               }
               this.showStatus(CacheState.PLAYING);
               this.startAndBindAudio(playIntent);
            } else if (!currentItem.isDisabled() && currentItem.isRemote()) {
               if (this.cacheService == null) {
                  // Remote items need the cache service to decide among cached, streaming and
                  // downloading, so without it the user only gets a toast.
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               } else if (this.cacheService.isCached(currentItem.getUri())) {
                  playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                  playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", this.currentTrack);
                  playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                  int position = this.getSeekPosition();
                  playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", position);
                  this.cacheService.setProgress(currentItem.getUri(), position);
                  // Even though the file is cached, the label reads STREAMING when the service is
                  // already streaming this same file, so the status matches what is actually being
                  // heard.
                  if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                     this.showStatus(CacheState.STREAMING);
                  } else {
                     this.showStatus(CacheState.PLAYING);
                  }

                  this.startAndBindAudio(playIntent);
               } else if (mode == AudioPlaybackMode.STREAM) {
                  playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                  playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", this.currentTrack);
                  playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                  int position = this.getSeekPosition();
                  playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", position);
                  this.cacheService.setProgress(currentItem.getUri(), position);
                  // The reverse case: when streaming is chosen but the service is already playing
                  // this file from local storage, the label says PLAYING.
                  if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocal()) {
                     this.showStatus(CacheState.PLAYING);
                  } else {
                     this.showStatus(CacheState.STREAMING);
                  }

                  this.startAndBindAudio(playIntent);
               } else {
                  // The download-then-play route needs a status that permits downloading, a
                  // non-empty URI and available external storage. The seek position is saved
                  // first, so it is kept for when the download finishes. A false result from
                  // downloadFile shows a toast.
                  if (this.isDownloadable(currentItem.getUri())) {
                     String uri = currentItem.getUri();
                     if (uri != null && uri.length() > 0) {
                        if (CachePrefs.isExternalStorageAvailable()) {
                           this.cacheService.setProgress(currentItem.getUri(), this.getSeekPosition());
                           if (!this.cacheService.downloadFile(uri, false, true)) {
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                           }
                        } else {
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Pauses only when the service is playing this playlist at the displayed track, so the pause
    * control never affects another screen's playback. The cache status is set to PAUSED before the
    * Intent is sent, so the cache already reports PAUSED before the service broadcasts its state
    * change.
    */
   private void pausePlayback() {
      if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack) {
         if (this.cacheService != null) {
            this.cacheService.setStatus(this.getCurrentUri(), CacheState.PAUSED);
         }

         Intent pauseIntent = new Intent("com.altaro.quranpak.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
         this.startService(pauseIntent);
      }

   }

   /**
    * True when the bound service holds the same playlist, whatever track or state it is in.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Like isPlaylistActive, but also requires the service's track index to equal currentTrack.
    * Despite the name, it does not check whether the service is actually playing.
    */
   private boolean isCurrentTrackPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrack;
   }

   /**
    * Current seek bar position in milliseconds, or 0 when the seek bar view is not present.
    */
   private int getSeekPosition() {
      return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
   }

   /**
    * Reconciles the activity's playlist with the service's. If the service has an empty playlist,
    * it receives ours and is prepared. If the two match, the activity adopts the service's
    * instance, so that indices stay shared. If they differ, the service is only given ours while
    * it is not preparing, playing or paused, so active playback is never replaced.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName component, IBinder iservice) {
         ServiceBinder binder = (ServiceBinder)iservice;
         Podcast11544_Episode.this.audioService = (AudioService)binder.getService();
         if (Podcast11544_Episode.this.audioService != null) {
            Podcast11544_Episode.this.audioServiceBound = true;
            Podcast11544_Episode.this.updatePlaybackUi();
            if (Podcast11544_Episode.this.playlist != null) {
               Playlist servicePlaylist = Podcast11544_Episode.this.audioService.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  Podcast11544_Episode.this.audioService.setPlaylist(Podcast11544_Episode.this.playlist);
                  Podcast11544_Episode.this.audioService.prepare();
               } else if (Podcast11544_Episode.this.playlist.matches(servicePlaylist)) {
                  Podcast11544_Episode.this.playlist = servicePlaylist;
               } else if (servicePlaylist.getPlaybackState() != PlaybackState.Preparing && servicePlaylist.getPlaybackState() != PlaybackState.Playing && servicePlaylist.getPlaybackState() != PlaybackState.Paused) {
                  Podcast11544_Episode.this.audioService.setPlaylist(Podcast11544_Episode.this.playlist);
                  Podcast11544_Episode.this.audioService.prepare();
               }

               Podcast11544_Episode.this.invalidateOptionsMenu();
               // If the service is paused on the displayed track and both sides report the same
               // item, the time text starts blinking at once, without waiting for a state
               // broadcast.
               if (Podcast11544_Episode.this.audioService != null && Podcast11544_Episode.this.playlist.getCurrentIndex() == Podcast11544_Episode.this.currentTrack && Podcast11544_Episode.this.audioService.playbackState == PlaybackState.Paused) {
                  AudioItem playlistItem = Podcast11544_Episode.this.playlist.getCurrentItem();
                  if (playlistItem != null) {
                     AudioItem serviceItem = Podcast11544_Episode.this.audioService.getCurrentItem();
                     if (playlistItem.isSameItem(serviceItem)) {
                        Podcast11544_Episode.this.startBlinking();
                     }
                  }
               }
            } else {
               // With no playlist of its own, the activity takes over the service's playlist only
               // when the service uses player type 2 and the playlist's owner is this class,
               // judged by an equal class name or a class name that contains the owner name. It
               // then shows the playlist's current track.
               Playlist servicePlaylist = Podcast11544_Episode.this.audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast11544_Episode.this.audioService.getPlayerType() == 2) {
                  String className = Podcast11544_Episode.this.getClass().getName();
                  if (className.equals(servicePlaylist.getOwnerClassName()) || className.contains(servicePlaylist.getOwnerName())) {
                     Podcast11544_Episode.this.playlist = servicePlaylist;
                     Podcast11544_Episode.this.showTrack(Podcast11544_Episode.this.playlist.getCurrentIndex());
                  }
               }
            }
         }

      }

      // Android calls this only when the connection is lost, not on unbindService. The request
      // flag stays set, so onStop still unbinds.
      public final void onServiceDisconnected(ComponentName component) {
         Podcast11544_Episode.this.audioServiceBound = false;
         Podcast11544_Episode.this.audioService = null;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Once the cache is bound, it selects this screen's cache file before reading any status.
      // The displayed item's status is then shown. Its saved progress is restored only when the
      // service is not playing this track, because in that case the live position from
      // updatePlaybackUi takes precedence.
      public final void onServiceConnected(ComponentName component, IBinder iservice) {
         ServiceBinder binder = (ServiceBinder)iservice;
         Podcast11544_Episode.this.cacheService = (AudioCacheService)binder.getService();
         Podcast11544_Episode.this.cacheBound = true;
         if (Podcast11544_Episode.this.cacheService != null) {
            Podcast11544_Episode.this.cacheService.selectCacheFile("Podcast11544_cache.dat");
            if (Podcast11544_Episode.this.playlist != null) {
               AudioItem currentItem = Podcast11544_Episode.this.playlist.getItem(Podcast11544_Episode.this.currentTrack);
               if (currentItem != null) {
                  Podcast11544_Episode.this.refreshStatus(currentItem.getUri());
                  boolean samePlaylist = false;
                  if (Podcast11544_Episode.this.audioService != null) {
                     samePlaylist = Podcast11544_Episode.this.playlist.isSamePlaylist(Podcast11544_Episode.this.audioService.getPlaylist()) && Podcast11544_Episode.this.audioService.getTrackIndex() == Podcast11544_Episode.this.currentTrack;
                  }

                  if (!samePlaylist) {
                     Podcast11544_Episode.this.restoreSavedProgress(currentItem.getUri());
                  }
               }

               Podcast11544_Episode.this.updateDownloadMenuItems();
            }
         }

      }

      public final void onServiceDisconnected(ComponentName component) {
         Podcast11544_Episode.this.cacheBound = false;
         Podcast11544_Episode.this.cacheService = null;
      }
   };

   /**
    * Returns false without a cache service. Otherwise it returns true for any status other than
    * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, CANCELLED or ERROR permit a
    * fresh download.
    */
   private boolean isDownloadable(String uri) {
      boolean isDownloadable = false;
      if (this.cacheService != null) {
         CacheState status = this.cacheService.getStatus(uri);
         isDownloadable = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
      }

      return isDownloadable;
   }

   /**
    * True only for QUEUED or DOWNLOADING, and false whenever the cache service is not bound.
    */
   private boolean isQueuedOrDownloading(String uri) {
      boolean isQueuedOrDownloading = false;
      if (this.cacheService != null) {
         CacheState status = this.cacheService.getStatus(uri);
         isQueuedOrDownloading = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
      }

      return isQueuedOrDownloading;
   }

   /**
    * Recomputes the visibility of the download, cancel and delete items, and invalidates the menu
    * only if one of them changed. Download-progress broadcasts call this repeatedly, so an
    * unchanged menu is not rebuilt each time. Without a cache service or a playlist, all three are
    * hidden. With them, cancel here requires the status DOWNLOADING.
    */
   private void updateDownloadMenuItems() {
      boolean changed = false;
      byte downloadable;
      if (this.cacheService == null || this.playlist == null) {
         if (this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         }

         if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if (this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      } else {
         String uri = this.getCurrentUri();
         AudioItem currentItem = this.playlist.getItem(this.currentTrack);
         downloadable = 0;
         // downloadable is 1 only for a remote item that is not yet cached. Download and cancel
         // both depend on it, while delete depends only on whether the file is cached.
         if (currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(uri)) {
            downloadable = 1;
         }

         if (this.downloadItem != null) {
            boolean visible = this.downloadItem.isVisible();
            boolean show = downloadable != 0 && this.isDownloadable(uri);
            if (visible != show) {
               this.downloadItem.setVisible(show);
               changed = true;
            }
         }

         if (this.cancelDownloadItem != null) {
            boolean visible = this.cancelDownloadItem.isVisible();
            boolean show = downloadable != 0 && this.cacheService != null && this.cacheService.getStatus(uri) == CacheState.DOWNLOADING;
            if (visible != show) {
               this.cancelDownloadItem.setVisible(show);
               changed = true;
            }
         }

         if (this.deleteItem != null) {
            boolean visible = this.deleteItem.isVisible();
            boolean show = this.cacheService.isCached(this.getCurrentUri());
            if (visible != show) {
               this.deleteItem.setVisible(show);
               changed = true;
            }
         }
      }

      if (changed) {
         this.invalidateOptionsMenu();
      }

   }

   /**
    * Shows the label the CacheState supplies, except for STOPPED and READY, which blank the status
    * line. The view is looked up on first use because onStop clears the field.
    */
   private void showStatus(CacheState status) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         if (status != CacheState.STOPPED && status != CacheState.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }

   }

   /**
    * Writes free text, such as buffering, byte counts or errors, into the same status line that
    * showStatus uses, so whichever was called last is what the user sees.
    */
   private void showStatusMessage(String message) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         this.statusText.setText(message);
      }

   }

   /**
    * Hides the download bar. Both the finished and cancelled download paths call it.
    */
   private void hideDownloadProgress() {
      if (this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if (this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }

   }

   /**
    * A null or empty path never matches, so a broadcast without a file cannot be mistaken for the
    * current item when getCurrentUri returns "".
    */
   private boolean isCurrentFile(String filePath) {
      return filePath != null && filePath.length() > 0 && filePath.equals(this.getCurrentUri());
   }

   /**
    * Returns "" when there is no playlist or no item at currentTrack. Otherwise it returns the URI
    * of the item at currentTrack.
    */
   private String getCurrentUri() {
      AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrack) : null;
      return item != null ? item.getUri() : "";
   }

   /**
    * Does nothing without a cache service, so the status line keeps its previous text.
    */
   private void refreshStatus(String filePath) {
      if (this.cacheService != null) {
         CacheState status = this.cacheService.getStatus(filePath);
         this.showStatus(status);
      }

   }

   private void setCurrentTime(String time) {
      if (this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeText != null) {
         this.currentTimeText.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if (this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeText != null) {
         this.totalTimeText.setText(time);
      }

   }

   /**
    * Moves the seek bar back to 0 and resets the time text to "0:00". It is used when playback
    * stops or when the service's state concerns another track.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * The bar stays visible while progress is below max and hides itself once the two are equal.
    * For example, 50 of 100 is shown, while 100 of 100 hides it.
    */
   private void setDownloadProgress(int progress, int max) {
      if (this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if (this.downloadProgress != null) {
         this.downloadProgress.setMax(max);
         this.downloadProgress.setProgress(progress);
         this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Maps a broadcast playback state onto the controls: the pause button shows only while Playing.
    * Playing refreshes the position loop and the status. Paused starts the blinking time. Stopped
    * resets progress. Preparing shows "buffering" only for remote items that are not cached.
    */
   private void applyPlaybackState(PlaybackState state) {
      this.updatePlayPauseButtons(state == PlaybackState.Playing);
      if (state == PlaybackState.Playing) {
         this.updatePlaybackUi();
         this.stopBlinking();
         this.showStatus(this.getCacheStatus(this.getCurrentUri(), CacheState.PLAYING));
      } else if (state == PlaybackState.Paused) {
         this.startBlinking();
         this.showStatus(CacheState.PAUSED);
      } else if (state == PlaybackState.Stopped) {
         this.resetProgress();
         this.stopBlinking();
         this.showStatus(this.getCacheStatus(this.getCurrentUri(), CacheState.STOPPED));
      } else if (state == PlaybackState.Preparing) {
         this.stopBlinking();
         if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isCached(item.getUri()))) {
               this.showStatusMessage(this.getString(R.string.buffering));
            }
         }
      }

   }

   /**
    * Shows exactly one of the play and pause buttons. It also points the click listener of the
    * whole buttons area at the matching action, so a tap there pauses while playing and plays
    * otherwise.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Stores the new status for filePath, together with the service's position when one is
    * available. It falls back to storing the status alone when progressSeconds stays -1, which is
    * the case whenever no audio service is bound.
    */
   private void updateCachedStatus(String filePath, CacheState cachedState) {
      if (filePath != null && this.cacheService != null && this.playlist != null) {
         int progressSeconds = -1;
         if (this.audioService != null) {
            progressSeconds = this.audioService.getPosition();
         }

         if (progressSeconds != -1) {
            this.cacheService.setProgressStatus(filePath, progressSeconds, cachedState);
         } else {
            this.cacheService.setStatus(filePath, cachedState);
         }
      }

   }

   /**
    * Repaints the seek bar and the times. When the service is prepared on the displayed track, it
    * shows the live position and duration in milliseconds. Otherwise it shows the position saved
    * in the cache for the displayed item. It installs a fresh seek listener each time and finishes
    * by updating the play/pause buttons.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null && this.audioService != null) {
         boolean isSamePlaylist = false;
         boolean isCurrentTrack = false;
         if (this.playlist != null) {
            isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         }

         if (isSamePlaylist) {
            isCurrentTrack = this.audioService.getTrackIndex() == this.currentTrack;
         }

         int position;
         int duration;
         if (this.audioService.isPrepared() && isCurrentTrack) {
            this.seekBar.setMax(this.audioService.getDuration());
            position = this.audioService.getPosition();
            if (position > 0) {
               this.seekBar.setProgress(position);
               this.setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }

            duration = this.audioService.getDuration();
            if (duration > 0) {
               this.setTotalTime(TimeFormatter.formatMillis(duration));
            } else {
               this.setTotalTime("0:00");
            }

            if (this.audioService.isPlaying()) {
               // Starts the one-second refresh. progressUpdater reposts itself only while the
               // service keeps playing.
               this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
         } else {
            AudioItem item = null;
            if (this.playlist != null) {
               item = this.playlist.getItem(this.currentTrack);
            }

            if (this.cacheService != null && item != null) {
               position = this.cacheService.getProgress(item.getUri());
               if (position > 0) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.formatMillis(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            } else {
               this.seekBar.setProgress(0);
            }
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Only changes made by the user are handled. The service seeks only if it is on
               // this track, but the progress is always stored in the cache, so dragging the bar
               // of a track that is not playing sets the position that track resumes from.
               if (fromUser && Podcast11544_Episode.this.audioService != null) {
                  boolean samePlaylist = Podcast11544_Episode.this.playlist != null && Podcast11544_Episode.this.playlist.isSamePlaylist(Podcast11544_Episode.this.audioService.getPlaylist());
                  boolean currentTrack = samePlaylist && Podcast11544_Episode.this.audioService.getTrackIndex() == Podcast11544_Episode.this.currentTrack;
                  if (currentTrack) {
                     Podcast11544_Episode.this.audioService.seekTo(progress);
                  }

                  Podcast11544_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                  if (Podcast11544_Episode.this.cacheService != null) {
                     Podcast11544_Episode.this.cacheService.setProgress(Podcast11544_Episode.this.getCurrentUri(), progress);
                  }
               }

            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
         });
         this.updatePlayPauseButtons(this.audioService.isPlaying() && isSamePlaylist && isCurrentTrack);
      }

   }

   /**
    * Restores only a positive saved position. A stored 0, or no cache service, leaves the seek bar
    * where it is.
    */
   private void restoreSavedProgress(String filePath) {
      if (this.cacheService != null) {
         int progressSeconds = this.cacheService.getProgress(filePath);
         if (progressSeconds > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(progressSeconds);
            this.setCurrentTime(TimeFormatter.formatMillis(progressSeconds));
         }
      }

   }

   /**
    * Starts the blink timer, whose runnable toggles the current-time text each tick.
    */
   private void startBlinking() {
      if (this.blinkTask != null) {
         this.blinkTask.start();
      }

   }

   /**
    * Stops the blink timer and forces the time text visible, so it never stays hidden. This
    * happens only once currentTimeText has been looked up.
    */
   private void stopBlinking() {
      if (this.blinkTask != null && this.currentTimeText != null) {
         this.blinkTask.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   private AudioPlaybackMode playbackMode;
   private final Handler handler;
   private int currentTrack;
   private boolean shareEnabled;
   private PlayClickListener playClickListener;
   private PauseClickListener pauseClickListener;
   private BlinkTimer blinkTask;
   private Runnable progressUpdater;

   /**
    * currentTrack -1 means no track is displayed. STREAM is the play mode until onStart reads the
    * preference, and share starts disabled. The listeners, the blink runnable and the progress
    * runnable are created once here and reused for the life of the activity.
    */
   public Podcast11544_Episode() {
      this.currentTrack = -1;
      this.shareEnabled = false;
      this.playbackMode = AudioPlaybackMode.STREAM;
      this.handler = new Handler();
      this.playClickListener = new PlayClickListener();
      this.pauseClickListener = new PauseClickListener();
      this.blinkTask = new BlinkTimer(new Runnable() {
         public final void run() {
            if (Podcast11544_Episode.this.currentTimeText != null) {
               if (Podcast11544_Episode.this.blinkState) {
                  Podcast11544_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
               } else {
                  Podcast11544_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
               }

               Podcast11544_Episode.this.blinkState = !Podcast11544_Episode.this.blinkState;
            }

         }
      });
      // Runs while the service is playing or paused. The seek bar and time are updated only when
      // the service is on the displayed track. The runnable reposts itself one second later only
      // while playing, so a pause ends the loop after this pass.
      this.progressUpdater = new Runnable() {
         public final void run() {
            if (Podcast11544_Episode.this.seekBar != null && Podcast11544_Episode.this.audioService != null && (Podcast11544_Episode.this.audioService.isPlaying() || Podcast11544_Episode.this.audioService.isPaused())) {
               boolean samePlaylist = Podcast11544_Episode.this.playlist != null && Podcast11544_Episode.this.playlist.isSamePlaylist(Podcast11544_Episode.this.audioService.getPlaylist());
               boolean currentTrack = samePlaylist && Podcast11544_Episode.this.audioService.getTrackIndex() == Podcast11544_Episode.this.currentTrack;
               if (currentTrack) {
                  int progress = Podcast11544_Episode.this.audioService.getPosition();
                  if (progress > 0) {
                     Podcast11544_Episode.this.seekBar.setProgress(progress);
                     Podcast11544_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                  } else {
                     Podcast11544_Episode.this.seekBar.setProgress(0);
                     Podcast11544_Episode.this.setCurrentTime("0:00");
                  }
               }

               if (Podcast11544_Episode.this.audioService.isPlaying()) {
                  Podcast11544_Episode.this.seekBar.postDelayed(Podcast11544_Episode.this.progressUpdater, 1000L);
               }

            }
         }
      };
   }

   /**
    * Tapping play runs startPlayback with the preference mode as it stands at click time.
    */
   private final class PlayClickListener implements View.OnClickListener {
      private PlayClickListener() {
      }

      public final void onClick(View view) {
         Podcast11544_Episode.this.startPlayback(Podcast11544_Episode.this.playbackMode);
      }
   }

   /**
    * Tapping pause goes through pausePlayback, which acts only on the displayed track.
    */
   private final class PauseClickListener implements View.OnClickListener {
      private PauseClickListener() {
      }

      public final void onClick(View view) {
         Podcast11544_Episode.this.pausePlayback();
      }
   }

   /**
    * Reacts to cache broadcasts. LOADED is matched by the cache file name, and STATUS_CHANGE by
    * the FILE extra. All the others are matched by FROM_URI against the displayed item's URI, so
    * broadcasts about other episodes are ignored.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileUri;
         if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
            if (fileUri != null && fileUri.equals("Podcast11544_cache.dat")) {
            	Podcast11544_Episode.this.updateDownloadMenuItems();
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
            	Podcast11544_Episode.this.updateDownloadMenuItems();
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
            	Podcast11544_Episode.this.hideDownloadProgress();
            	Podcast11544_Episode.this.updateDownloadMenuItems();
               // On an autoplay download, playback starts at the displayed track without a SEEK_TO
               // extra, and PLAYING is recorded in the cache. Otherwise the status becomes
               // DOWNLOADED.
               boolean autoPlay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
               Intent playIntent;
               if (autoPlay) {
                  playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, Podcast11544_Episode.this.getApplicationContext(), AudioService.class);
                  Podcast11544_Episode.this.showStatus(CacheState.PLAYING);
                  Podcast11544_Episode.this.updateCachedStatus(fileUri, CacheState.PLAYING);
                  playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", Podcast11544_Episode.this.currentTrack);
                  playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                  Podcast11544_Episode.this.startAndBindAudio(playIntent);
               } else {
            	   Podcast11544_Episode.this.showStatus(CacheState.DOWNLOADED);
            	   Podcast11544_Episode.this.updateCachedStatus(fileUri, CacheState.DOWNLOADED);
               }
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
            	Podcast11544_Episode.this.showStatusMessage(context.getString(R.string.status_deleted));
               // Shows the deleted message, then after 4500 ms (4.5 seconds) replaces it with the
               // current playing or paused state, or with the cache status, and refreshes the menu
               // items.
               if (Podcast11544_Episode.this.handler != null) {
            	   Podcast11544_Episode.this.handler.postDelayed(new Runnable() {
                     public final void run() {
                        if (Podcast11544_Episode.this.audioService != null) {
                           if (Podcast11544_Episode.this.audioService.isPlaying()) {
                        	   Podcast11544_Episode.this.showStatus(CacheState.PLAYING);
                           } else if (Podcast11544_Episode.this.audioService.isPaused()) {
                        	   Podcast11544_Episode.this.showStatus(CacheState.PAUSED);
                           } else if (Podcast11544_Episode.this.cacheService != null) {
                        	   Podcast11544_Episode.this.showStatus(Podcast11544_Episode.this.cacheService.getStatus(Podcast11544_Episode.this.getCurrentUri()));
                           }
                        } else if (Podcast11544_Episode.this.cacheService != null) {
                     	   Podcast11544_Episode.this.showStatus(Podcast11544_Episode.this.cacheService.getStatus(Podcast11544_Episode.this.getCurrentUri()));
                        }

                        Podcast11544_Episode.this.updateDownloadMenuItems();
                     }
                  }, 4500L);
               }

               Toast.makeText(Podcast11544_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
            	Podcast11544_Episode.this.showStatus(CacheState.CANCELLED);
            	Podcast11544_Episode.this.updateDownloadMenuItems();
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
            	   Podcast11544_Episode.this.showStatusMessage(context.getString(R.string.error_message, errorMessage));
               } else {
            	   Podcast11544_Episode.this.showStatus(CacheState.ERROR);
               }
               
               Podcast11544_Episode.this.updateDownloadMenuItems();
            }
         } else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
            if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
               String statusString = intent.getStringExtra("com.altaro.quranpak.extra.STATUS");
               if (statusString != null) {
                  // statusString must be a CacheItem.CacheState constant name, because valueOf throws
                  // otherwise.
                  CacheState status = CacheState.valueOf(statusString);
                  Podcast11544_Episode.this.showStatus(status);
                  Podcast11544_Episode.this.updateDownloadMenuItems();
               }
            }
         }
      }
   }

/**
 * Reacts to downloader broadcasts for the displayed URI. When the total size is known, progress
 * shows "x of y" text and the bar. When the total is 0, only the byte count is shown. Cancel and
 * error hide the bar, and every case refreshes the download menu items.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	   @Override
       public void onReceive(Context context, Intent intent) {
       String action = intent.getAction();
       String fileUri;
       if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS".equals(action)) {
           fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
           if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
               long progressBytes = intent.getLongExtra("com.altaro.quranpak.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.altaro.quranpak.extra.TOTAL_BYTES", 0L);
               if (totalBytes > 0L) {
            	   Podcast11544_Episode.this.showStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            	   // Both byte counts pass through TimeFormatter.toProgressUnits before reaching
            	   // the int-based progress bar, so the bar's maximum and progress use the same
            	   // units.
            	   Podcast11544_Episode.this.setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
               } else {
            	   Podcast11544_Episode.this.showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }

               Podcast11544_Episode.this.updateDownloadMenuItems();
           }
       } else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action)) {
           fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
           if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
        	   Podcast11544_Episode.this.showStatus(CacheState.CANCELLED);
        	   Podcast11544_Episode.this.hideDownloadProgress();
        	   Podcast11544_Episode.this.updateDownloadMenuItems();
           }
       } else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action)) {
           fileUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
           if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast11544_Episode.this.getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
            	   Podcast11544_Episode.this.showStatusMessage(context.getString(R.string.error_message, errorMessage));
               } else {
            	   Podcast11544_Episode.this.showStatus(CacheState.ERROR);
               }

               Podcast11544_Episode.this.hideDownloadProgress();
               Podcast11544_Episode.this.updateDownloadMenuItems();
           }
       }

   }
}

   /**
    * Reacts to playback broadcasts. STATE_CHANGED is applied only for player type 2 when the
    * playlist's current index equals the displayed track and the broadcast item is that same item.
    * In every other case the controls are reset to their stopped look. Position updates are
    * matched by file, now-playing text is ignored, a track change shows the new track, and an
    * error is shown only while the service is bound.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String stateName;
         if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
            stateName = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
            int playerType = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");
            boolean isSamePlaylist = false;
            boolean isCurrentTrack = false;
            if (playerType == 2) {
               if (Podcast11544_Episode.this.playlist != null && currentItem != null && Podcast11544_Episode.this.playlist.getCurrentIndex() == Podcast11544_Episode.this.currentTrack) {
                  isCurrentTrack = true;
               }

               if (isCurrentTrack) {
                  isCurrentTrack = currentItem.isSameItem(Podcast11544_Episode.this.playlist.getCurrentItem());
               }

               if (isCurrentTrack) {
                  isSamePlaylist = true;
                  // STATE must carry a PlaybackState constant name, because valueOf throws on null
                  // or unknown names.
                  Podcast11544_Episode.this.applyPlaybackState(PlaybackState.valueOf(stateName));
                  PlaybackState newState = PlaybackState.valueOf(stateName);
                  if (newState == PlaybackState.Playing) {
                	  Podcast11544_Episode.this.updateGotoItemVisibility();
                  }
               }
            }

            if (!isSamePlaylist) {
            	Podcast11544_Episode.this.resetProgress();
            	Podcast11544_Episode.this.updatePlayPauseButtons(false);
            	Podcast11544_Episode.this.stopBlinking();
            }
         } else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action)) {
            stateName = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
            // Only positions for the displayed file move the seek bar. The same position is saved
            // in the cache, so the screen resumes there later.
            if (Podcast11544_Episode.this.isCurrentFile(stateName)) {
               int position = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
               if (Podcast11544_Episode.this.getSeekBar() != null) {
            	   Podcast11544_Episode.this.seekBar.setProgress(position);
            	   Podcast11544_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
               }

               if (Podcast11544_Episode.this.cacheService != null) {
            	   Podcast11544_Episode.this.cacheService.setProgress(stateName, position);
               }
            }
         } else if (!"com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            int trackIndex;
            if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action)) {
               trackIndex = intent.getIntExtra("com.altaro.quranpak.extra.TRACK_INDEX", -1);
               // An index of -1 reaches showTrack, which leaves the screen unchanged when the
               // playlist has no item at that index.
               if (trackIndex != Podcast11544_Episode.this.currentTrack) {
            	   Podcast11544_Episode.this.showTrack(trackIndex);
               }
            } else if ("com.altaro.quranpak.broadcast.ERROR".equals(action) && Podcast11544_Episode.this.audioService != null) {
            	Podcast11544_Episode.this.showStatus(CacheState.ERROR);
            }
         }

      }
   }
}
