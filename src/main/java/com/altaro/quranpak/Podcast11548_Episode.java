/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services. AudioService plays tracks. AudioCacheService downloads files and keeps a status and a
 * saved position for each URI. showTrack fills the screen for m_trackIndex from m_playlist, and
 * playTrack and pauseTrack send intents to the audio service. Three BroadcastReceivers send state,
 * position, track, cache and byte-count changes back into the same status text, seek bar and menu
 * helpers. onStart binds both services and registers the receivers; onStop saves the cache,
 * unbinds and unregisters, so every service field is checked for null before use.
 */
package com.altaro.quranpak;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import java.util.Date;

public class Podcast11548_Episode extends SherlockActivity
{
    /**
     * -1 means the index has not been looked up yet. onCreate fills it from
     * ActivityUtils.findActivityIndex. A negative result there makes the action bar title fall
     * back to app_name instead of ActivityUtils.getTitle.
     */
    int themeId = -1;
    private ImageView backgroundImage;

    /**
     * Fills every episode view for the item at trackIndex, then lets the audio service's state
     * override the status text, seek bar and buttons. Nothing happens when there is no playlist or
     * when getItem returns null for the index. So m_trackIndex only changes to an index that
     * yields an item. Called from onCreate, onStart, onNewIntent, the goto menu item, the
     * TRACK_CHANGED broadcast and audio-service connection.
     */
    private void showTrack(final int trackIndex)
    {
        if (m_playlist != null)
        {
            final AudioItem audioItem = m_playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                // Set before any view is touched, because getCurrentUri, updateGotoItem,
                // updateDownloadMenuItems and the service-state checks below all read m_trackIndex
                // and must see the new track.
                m_trackIndex = trackIndex;

                final String title = audioItem.getTitle();
                final String desc = audioItem.getDescription();
                String dateString = "";

                // Date field
                if (audioItem.getDate() != null && audioItem.getDate().length() > 0)
                {
                    // A date that DateParser cannot read gives null. The else branch then shows
                    // the raw string rather than hiding the date.
                    Date itemDate = DateParser.parse(audioItem.getDate());
                    final Date dateNow = new Date();
                    if (itemDate != null)
                    {
                        // The span is measured from the current time with a minimum resolution of
                        // one minute. The flags argument is passed as given.
                        dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
                                dateNow.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                0x00050000).toString();
                    }
                    else
                    {
                        // Could not parse date, display raw date string
                        dateString = audioItem.getDate();
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) titleView.setText(title);

                // Track num text
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                String trackText = "";
                if (m_trackIndex != -1 && m_playlist != null)
                {
                    // Adding 1 makes the label one-based. For example, index 0 in a 12-item
                    // playlist passes 1 and 12 to the x_of_y string.
                    trackText = getString(R.string.x_of_y, m_trackIndex + 1, m_playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackTextView != null) trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // An empty or missing date hides the date view instead of leaving a blank row.
                if (dateString != null && dateString.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateTextView != null) dateTextView.setVisibility(View.GONE);
                }

                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null)
                {
                    // A null description shows the no_description resource. An empty but non-null
                    // description is shown as it is, which means a blank text.
                    if (desc != null)
                    {
                        descText.setText(desc);
                    }
                    else
                    {
                        descText.setText(getString(R.string.no_description));
                    }
                }

                final String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Cache status is loaded first, and saved progress once the bar max is set. The
                // service state below may overwrite the status text and the bar when the service
                // is on this track.
                updateCacheStatus(audioItem.getUri());

                if (audioItem.getDuration() > 0)
                {
                    // The item's duration is in seconds, and the seek bar works in milliseconds
                    // like the service positions and TimeFormatter.formatMillis. A 95-second item
                    // therefore gets a bar maximum of 95000.
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));
                    if (getSeekBar() != null)
                    {
                        m_seekBar.setMax(audioItem.getDuration() * 1000);
                    }
                }
                // This runs after setMax because a SeekBar clamps progress to its current maximum.
                // A saved 60000 would be cut to an older, smaller maximum if the order were
                // reversed.
                restoreSavedProgress(audioItem.getUri());

                // Both menu refreshes compare old and new visibility and call
                // invalidateOptionsMenu only when something changed.
                updateGotoItem();

                updateDownloadMenuItems();

                // This block runs only while the audio service is bound. It repeats the state
                // handling of AudioServiceReceiver's STATE_CHANGED branch, so a newly shown track
                // picks up the current service state without waiting for a broadcast.
                if (m_audioService != null)
                {
                    setPlaybackControls(m_audioService.isPlaying());

                    final AudioService.PlaybackState state = m_audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // syncPlaybackUi sets the real duration and position, and schedules the
                        // once-a-second progress updater when the service is on this track.
                        syncPlaybackUi();

                        startBlinking();
                        // getCacheState prefers the cache's own status for the URI, such as
                        // STREAMING or DOWNLOADED, and uses PLAYING only when the cache has none.
                        setCacheStatusText(getCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // A stopped service means the bar and time go back to the start, while the
                        // blinking time label signals that nothing is playing.
                        resetSeekBar();

                        startBlinking();
                        setCacheStatusText(getCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (m_playlist != null)
                        {
                            final AudioItem item = m_playlist.getItem(m_trackIndex);
                            // Buffering text appears only for a downloadable item that is not yet
                            // cached. A cached file plays from local storage, and a local or asset
                            // item never buffers.
                            if (item != null && item.isDownloadable())
                            {
                                if (m_cacheService == null || !m_cacheService.isCached(item.getUri()))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                final String screenName = "Podcast (" + ActivityUtils.getTitle(this, themeId) + ")";
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label. The view is
     * looked up lazily and kept in m_statusText. onStop nulls that field, so the next call after a
     * restart looks the view up again. setStatusMessage writes to the same view, so whichever runs
     * last wins.
     */
    private void setCacheStatusText(final CacheItem.CacheState status)
    {
        if (m_statusText == null)
        {
            m_statusText = (TextView) findViewById(R.id.status_text);
        }

        if (m_statusText != null)
        {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
            {
                m_statusText.setText(status.getLabel(this));
            }
            else
            {
                m_statusText.setText("");
            }
        }
    }

    /**
     * Returns the cache's status for uri unless the cache is unbound or reports NONE, in which
     * case defaultState is returned. For example, DOWNLOADED in the cache gives DOWNLOADED; an
     * unbound cache with PLAYING as default gives PLAYING.
     */
    private CacheItem.CacheState getCacheState(final String uri, final CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (m_cacheService != null)
        {
            status = m_cacheService.getStatus(uri);
        }

        if (status == CacheItem.CacheState.NONE)
        {
            status = defaultState;
        }
        return status;
    }

    /**
     * Starts the shown track along one of four routes. A local file or asset plays directly. A
     * downloadable item already in the cache plays from the cache. An uncached item in STREAM mode
     * is streamed. An uncached item in any other mode is downloaded, but only when canDownload
     * allows it. Each play route sends the seek bar position as SEEK_TO and stores it as the URI's
     * cache progress, so a later restart resumes from the same point.
     */
    private void playTrack(final AudioPlaybackMode playbackMode)
    {
        // isValidIndex guards against -1 and out-of-range indexes before any service call is made.
        if (m_playlist != null && m_playlist.isValidIndex(m_trackIndex))
        {
            // Make sure the service has this playlist
            if (m_audioService != null)
            {
                // The service is given this playlist and prepared before the PLAY intent goes out,
                // so the TRACK_INDEX extra refers to this playlist and not to whatever the service
                // held before.
                m_audioService.setPlaylist(m_playlist);
                m_audioService.prepare();
                m_audioService.setCacheEnabled(true);
            }

            final AudioItem item = m_playlist.getItem(m_trackIndex);
            if (item != null)
            {
                if (item.isLocalFile() || item.isAsset())
                {
                    // Play the file
                    final Intent playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", m_trackIndex);
                    playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                    // getSeekPosition returns 0 when the seek bar view is missing, so playback
                    // then starts from the beginning.
                    final int seekPos = getSeekPosition();
                    playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPos);
                    if (m_cacheService != null)
                    {
                        m_cacheService.setProgress(item.getUri(), seekPos);
                    }

                    // The status shows PLAYING at once, before the service broadcasts a state
                    // change.
                    setCacheStatusText(CacheItem.CacheState.PLAYING);

                    startAudioService(playIntent);
                }
                else if (!item.isStreamOnly())
                {
                    if (item.isDownloadable())
                    {
                        if (m_cacheService != null)
                        {
                            if (m_cacheService.isCached(item.getUri()))
                            {
                                // Play cached file
                                final Intent playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", m_trackIndex);
                                playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                                final int seekPos = getSeekPosition();
                                playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPos);
                                m_cacheService.setProgress(item.getUri(), seekPos);

                                // The label depends on whether the service is already on this URI
                                // and playing from a local file. The STATE_CHANGED broadcast may
                                // replace it later.
                                final boolean isPlayingFromCache = (m_audioService != null && isCurrentTrack(m_audioService.getCurrentItem().getUri()) && m_audioService.isPlayingLocal());
                                if (isPlayingFromCache)
                                {
                                    setCacheStatusText(CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    setCacheStatusText(CacheItem.CacheState.PLAYING);
                                }

                                startAudioService(playIntent);
                            }
                            else
                            {
                                if (playbackMode == AudioPlaybackMode.STREAM)
                                {
                                    // Stream URI
                                    final Intent playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", m_trackIndex);
                                    playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                                    final int seekPos = getSeekPosition();
                                    playIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPos);
                                    // m_cacheService is known to be non-null here because this
                                    // branch sits inside the m_cacheService != null check above.
                                    m_cacheService.setProgress(item.getUri(), seekPos);

                                    // The label depends on whether the service is already
                                    // streaming this URI.
                                    final boolean isStreamingNow = (m_audioService != null && isCurrentTrack(m_audioService.getCurrentItem().getUri()) && m_audioService.isStreaming());
                                    if (isStreamingNow)
                                    {
                                        setCacheStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else
                                    {
                                        setCacheStatusText(CacheItem.CacheState.STREAMING);
                                    }

                                    startAudioService(playIntent);
                                }
                                else if (canDownload(item.getUri()))
                                {
                                    // Download file
                                    final boolean fromUser = false;
                                    final String uri = item.getUri();
                                    if (uri != null && uri.length() > 0)
                                    {
                                        // Downloads need external storage. Without it, only a
                                        // toast is shown and no cache state changes.
                                        if (CachePrefs.isExternalStorageAvailable())
                                        {
                                            // The current seek position is stored as this URI's
                                            // progress before the download starts.
                                            m_cacheService.setProgress(item.getUri(), getSeekPosition());
                                            // downloadFile returning false means the cache could
                                            // not start the download, so the user is told with a
                                            // long toast.
                                            if (!m_cacheService.downloadFile(uri, fromUser, true))
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Reached only for a downloadable item while the cache service is
                            // unbound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The container around the play and pause buttons. Its click listener is swapped by
     * setPlaybackControls so that a tap anywhere on it toggles playback.
     */
    private View m_buttonsView;

    private ImageButton m_playButton;
    private ImageButton m_pauseButton;

    /**
     * Shows exactly one of the play and pause buttons. It also points the container's click
     * listener at the opposite action, so a tap while playing pauses and a tap while not playing
     * plays. Views are looked up lazily and kept in the fields.
     */
    private void setPlaybackControls(final boolean isPlaying)
    {
        if (m_playButton == null)
        {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_pauseButton == null)
        {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (m_buttonsView == null)
        {
            m_buttonsView = (View) findViewById(R.id.buttons);
        }

        if (m_buttonsView != null)
        {
            m_buttonsView.setOnClickListener(isPlaying ? m_pauseClickListener : m_playClickListener);
        }

        if (m_playButton != null)
        {
            m_playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (m_pauseButton != null)
        {
            m_pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound. Otherwise it returns true for every status except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. So NONE, CANCELLED, ERROR, PAUSED or STREAMING
     * still allow a new download.
     */
    private boolean canDownload(final String uri)
    {
        boolean canDownload = false;
        if (m_cacheService != null)
        {
            CacheItem.CacheState status = m_cacheService.getStatus(uri);

            canDownload = status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;
        }
        return canDownload;
    }

    /**
     * True when the service is bound and holds the same playlist, whatever track it is on and
     * whether or not it is actually playing. The stop and rewind actions use this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (m_audioService != null && m_playlist != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
    }

    /**
     * Returns false when the cache is unbound; otherwise it is true only for QUEUED or
     * DOWNLOADING. It decides whether a cancel-download option is offered.
     */
    private boolean isQueuedOrDownloading(final String uri)
    {
        boolean queued = false;
        if (m_cacheService != null)
        {
            CacheItem.CacheState status = m_cacheService.getStatus(uri);

            queued = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        }
        return queued;
    }

    /**
     * Stricter than isPlayingThisPlaylist: the service's track index must also equal m_trackIndex.
     * It is still true when the service is paused or stopped on that track. Whenever it is true,
     * m_audioService is non-null, which callers rely on when they follow it with service calls.
     */
    private boolean isPlayingThisTrack()
    {
        return (m_audioService != null && m_playlist != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()) && m_audioService.getTrackIndex() == m_trackIndex);
    }

    /**
     * A null or empty uri is never treated as current, even though getCurrentUri itself returns an
     * empty string when there is no item.
     */
    private boolean isCurrentTrack(final String uri)
    {
        boolean isCurrentTrack = false;
        if (uri != null && uri.length() > 0)
        {
            final String currentUri = getCurrentUri();
            isCurrentTrack = uri.equals(currentUri);
        }
        return isCurrentTrack;
    }

    /**
     * Returns the empty string when there is no playlist or no item at m_trackIndex.
     */
    private String getCurrentUri()
    {
        String uri = "";
        if (m_playlist != null)
        {
            final AudioItem item = m_playlist.getItem(m_trackIndex);
            uri = item != null ? item.getUri() : "";
        }
        return uri;
    }

    /**
     * Only a positive saved progress is applied. A result of 0 leaves the bar and time text
     * untouched. The value is in milliseconds, like the seek bar.
     */
    private void restoreSavedProgress(final String uri)
    {
        if (m_cacheService != null)
        {
            final int progress = m_cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null)
            {
                m_seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Always calls startService, so the service keeps running independently of this activity's
     * binding. Binds only when not already bound. The flag marks a pending bind, so onStop unbinds
     * even if the connection never completed, and onServiceConnected later does the UI sync. When
     * already bound, the UI is synced at once.
     */
    private void startAudioService(final Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track, so pausing from an episode
     * screen never stops another track. The cache is marked PAUSED before the PAUSE intent is
     * sent, so the stored status is right even before the state broadcast arrives.
     */
    private void pauseTrack()
    {
        if (m_audioService != null && m_playlist != null)
        {
            boolean isPlayingThisTrack = m_playlist.isSamePlaylist(m_audioService.getPlaylist()) && m_audioService.getTrackIndex() == m_trackIndex;
            if (isPlayingThisTrack)
            {
                if (m_cacheService != null)
                {
                    m_cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                final Intent pauseIntent = new Intent("com.altaro.quranpak.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition()
    {
        int pos = 0;
        if (getSeekBar() != null)
        {
            pos = m_seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Writes free text, such as buffering, byte progress or error messages, into the same view
     * that setCacheStatusText uses.
     */
    private void setStatusMessage(final String message)
    {
        if (m_statusText == null)
        {
            m_statusText = (TextView) findViewById(R.id.status_text);
        }
        if (m_statusText != null)
        {
            m_statusText.setText(message);
        }
    }

    /**
     * Does nothing while the cache is unbound. The status text is then left as it was.
     */
    private void updateCacheStatus(final String uri)
    {
        if (m_cacheService != null)
        {
            CacheItem.CacheState status = m_cacheService.getStatus(uri);
            setCacheStatusText(status);
        }
    }

    /**
     * Skips an id that is already in the menu, so rebuilding the context menu never adds the same
     * entry twice. Every entry goes into group 0 with order 0, so items appear in the order they
     * are added.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int stringId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * True only between audioConnection.onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private boolean audioBound;
    /**
     * Set whenever bindService is called for the audio service and cleared only in onStop. It
     * stops onStart from binding twice and makes onStop unbind a pending connection.
     */
    private boolean audioBindRequested;
    private AudioService m_audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in cacheConnection.onServiceConnected, and cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService m_cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Works like audioBindRequested, but for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * Flipped by each run of the blink runnable, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;

    // Static
    private static boolean downloadEnabled = true;

    private SeekBar m_seekBar;
    /**
     * Looks up the seek bar only when the field is null. onStop clears the field, and
     * syncPlaybackUi refreshes it directly, so a lookup follows every restart.
     */
    private SeekBar getSeekBar()
    {
        if (m_seekBar == null)
        {
            m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return m_seekBar;
    }

    private TextView m_statusText;
    private TextView m_totalTimeView;
    private TextView m_currentTimeView;
    /**
     * The download progress bar is looked up lazily by the download broadcast handlers and hidden
     * when a download finishes, is cancelled or fails.
     */
    private ProgressBar m_downloadProgress;

    /**
     * The goto item is visible only when the service is bound, a track is shown, the service holds
     * this playlist, and the playlist's current index differs from the shown track. The menu is
     * invalidated only when visibility actually flips.
     */
    private void updateGotoItem()
    {
        if (m_gotoItem != null)
        {
            final boolean currentVisible = m_gotoItem.isVisible();
            final boolean newVisible = m_audioService != null && m_trackIndex != -1 && isPlayingThisPlaylist() && (m_playlist != null && m_playlist.getCurrentIndex() != m_trackIndex);

            if (currentVisible != newVisible)
            {
                m_gotoItem.setVisible(newVisible);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download-related menu items. Download is shown for a downloadable,
     * uncached item that canDownload allows. Cancel is shown for a downloadable item whose status
     * is DOWNLOADING. Delete is shown for a cached item. With no cache service or playlist, all
     * three are hidden. invalidateOptionsMenu runs only on a real change, because this runs on
     * every byte-progress broadcast.
     */
    private void updateDownloadMenuItems()
    {
        final String uri;
        if (m_cacheService != null && m_playlist != null)
        {
            uri = getCurrentUri();

            boolean itemsChanged = false;

            final AudioItem item = m_playlist.getItem(m_trackIndex);
            boolean downloadable = (item != null && item.isDownloadable() && !m_cacheService.isCached(uri));

            if (m_downloadItem != null)
            {
                final boolean currentVisible = m_downloadItem.isVisible();
                final boolean newVisible = downloadable && canDownload(uri);
                if (currentVisible != newVisible)
                {
                    m_downloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }

            if (m_cancelDownloadItem != null)
            {
                final boolean currentVisible = m_cancelDownloadItem.isVisible();
                final boolean newVisible = downloadable && (m_cacheService != null && m_cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                if (currentVisible != newVisible)
                {
                    m_cancelDownloadItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }

            if (m_deleteItem != null)
            {
                final boolean currentVisible = m_deleteItem.isVisible();
                final boolean newVisible = m_cacheService.isCached(getCurrentUri());
                if (currentVisible != newVisible)
                {
                    m_deleteItem.setVisible(newVisible);
                    itemsChanged = true;
                }
            }

            if (itemsChanged)
            {
                invalidateOptionsMenu();
            }
        }
        else
        {
            boolean itemsChanged = false;
            if (m_downloadItem != null && m_downloadItem.isVisible())
            {
                m_downloadItem.setVisible(false);
                itemsChanged = true;
            }

            if (m_cancelDownloadItem != null && m_cancelDownloadItem.isVisible())
            {
                m_cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }

            if (m_deleteItem != null && m_deleteItem.isVisible())
            {
                m_deleteItem.setVisible(false);
                itemsChanged = true;
            }
            if (itemsChanged)
            {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * These four items stay null until onCreateOptionsMenu runs, which is why every helper checks
     * them before use.
     */
    private MenuItem m_gotoItem;
    private MenuItem m_downloadItem;
    private MenuItem m_cancelDownloadItem;
    private MenuItem m_deleteItem;

    /**
     * Loaded from Podcast11548_PlaylistManager in onStart and onNewIntent. onServiceConnected may
     * replace it with the service's own playlist object when both describe the same playlist.
     */
    private Playlist m_playlist;

    private void setTotalTime(final String time)
    {
        if (m_totalTimeView == null)
        {
            m_totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (m_totalTimeView != null)
        {
            m_totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time)
    {
        if (m_currentTimeView == null)
        {
            m_currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (m_currentTimeView != null)
        {
            m_currentTimeView.setText(time);
        }
    }

    /**
     * Also called for the Stopped state and for broadcasts about other tracks, so the bar and time
     * never show a stale position.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null)
        {
            m_seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the seek bar, time labels and buttons in line with the audio service. It does nothing
     * until the service is bound, including not installing the seek listener. When the service is
     * prepared and on this track, it uses the live duration and position. Otherwise it falls back
     * to the cache's saved progress for the shown item.
     */
    private void syncPlaybackUi()
    {
        // Show current playback time, total time
        m_seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (m_seekBar != null && m_audioService != null)
        {
            final boolean playlistsMatch = (m_playlist != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
            final boolean isTrackPlaying = (playlistsMatch && m_audioService.getTrackIndex() == m_trackIndex);
            if (m_audioService.isPrepared() && isTrackPlaying)
            {
                // The maximum is set before the progress so that the live position is not clamped
                // to a maximum left over from a previous track.
                m_seekBar.setMax(m_audioService.getDuration());

                final int pos = m_audioService.getPosition();
                if (pos > 0)
                {
                    m_seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    m_seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = m_audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (m_audioService.isPlaying())
                {
                    // Starts the once-a-second updater only while playing. The updater reschedules
                    // itself for as long as the service keeps playing.
                    m_seekBar.postDelayed(m_trackProgressUpdater, 1000);
                }
            }
            else
            {
                // Position based on saved progress for current track, if set
                AudioItem item = null;
                if (m_playlist != null)
                {
                    item = m_playlist.getItem(m_trackIndex);
                }
                if (m_cacheService != null && item != null)
                {
                    // Saved progress lets a track that is not playing show where it will resume.
                    // For example, a saved 120000 puts the bar two minutes in.
                    final int progress = m_cacheService.getProgress(item.getUri());
                    if (progress > 0)
                    {
                        m_seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else
                    {
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without a cache service or an item, only the bar is zeroed; the time text is
                    // left as it is.
                    m_seekBar.setProgress(0);
                }
            }

            m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user are handled. setProgress calls from the updater and
                    // broadcasts also fire this callback, and without the fromUser check they
                    // would be sent back to the service as seeks.
                    if (fromUser && m_audioService != null)
                    {
                        final boolean isTrackPlaying = (m_playlist != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()) && m_audioService.getTrackIndex() == m_trackIndex);
                        if (isTrackPlaying)
                        {
                            // Seeks the service only when it is on this track. For any other
                            // track, the new position is just stored as cache progress below, and
                            // playTrack later reads it from the bar as SEEK_TO.
                            m_audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (m_cacheService != null)
                        {
                            final String currentUri = getCurrentUri();
                            m_cacheService.setProgress(currentUri, progress);
                        }
                    }
                }
            });

            final boolean isPlaying = m_audioService.isPlaying();
            // The pause button is shown only when the service is playing this exact track. Playing
            // a different track still shows play on this screen.
            setPlaybackControls(isPlaying && isTrackPlaying);
        }
    }

    /**
     * Replaced from PodcastPreferences in every onStart. The play button and the play context item
     * use it, while the stream item always forces STREAM.
     */
    private AudioPlaybackMode playMode = AudioPlaybackMode.STREAM;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityUtils.ActionBarIconHelper m_actionBarIconHelper = new ActivityUtils.ActionBarIconHelper();

    /**
     * -1 means no track is shown. The value is saved under Track in onSaveInstanceState and read
     * back in onCreate.
     */
    private int m_trackIndex = -1;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler m_handler = new Handler();

    /**
     * Runs on the UI thread through the seek bar's postDelayed. It reads m_seekBar at run time, so
     * it stops for good once onStop nulls the field or the service is unbound. It reschedules
     * itself every 1000 ms only while the service is playing. A paused service gets one final
     * position update and no new schedule.
     */
    private final Runnable m_trackProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Update track current playback time and seek bar
            final SeekBar seekBar = m_seekBar;
            if (seekBar != null && m_audioService != null)
            {
                if (m_audioService.isPlaying() || m_audioService.isPaused())
                {
                    // Make sure service is playing this playlist, and the current track
                    final boolean playlistsMatch = (m_playlist != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
                    final boolean isTrackPlaying = (playlistsMatch && m_audioService.getTrackIndex() == m_trackIndex);
                    // Positions are written only for this track, but while the service plays
                    // another track the loop keeps rescheduling without touching the bar.
                    if (isTrackPlaying)
                    {
                        final int pos = m_audioService.getPosition();
                        if (pos > 0)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (m_audioService.isPlaying())
                    {
                        seekBar.postDelayed(m_trackProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts only when the current-time view has already been looked up by setCurrentTime. The
     * label is made visible at the same moment, so blinking starts from a shown state.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (m_currentTimeView != null)
            {
                blinkTimer.start();
                m_currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Each tick toggles the current-time label and flips blinkVisible. The tick timing belongs to
     * BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (m_currentTimeView != null)
            {
                if (blinkVisible)
                {
                    m_currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Single instances, so setPlaybackControls can swap them on the buttons container. onCreate
     * gives each to its own button.
     */
    private final PlayClickListener m_playClickListener = new PlayClickListener();
    private final PauseClickListener m_pauseClickListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            playTrack(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            pauseTrack();
        }
    }

    /**
     * On connect, the service is cast through ServiceBinder and the UI is synced, then the two
     * playlists are reconciled. An empty service playlist receives the local one. The same
     * playlist makes this screen adopt the service's object. A different playlist is left alone
     * while it is Preparing, Playing or Paused, and replaced otherwise. With no local playlist,
     * the service's playlist is adopted when its owner matches this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            m_audioService = (AudioService) ((ServiceBinder) service).getService();
            if (m_audioService != null)
            {
                audioBound = true;

                // Runs before the playlist reconciliation, so the bar reflects the service as it
                // was on connect. A later showTrack or broadcast refreshes it.
                syncPlaybackUi();
                if (m_playlist != null)
                {
                    // The local playlist is played unless the service is already busy with another one
                    final Playlist servicePlaylist = m_audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        // Play local m_playlist
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.prepare();
                    }
                    else
                    {
                        final boolean samePlaylist = m_playlist.isSamePlaylist(servicePlaylist);

                        if (samePlaylist)
                        {
                            // Use service's playlist
                            m_playlist = servicePlaylist;
                        }
                        else
                        {
                            final AudioService.PlaybackState serviceState = servicePlaylist.getPlaybackState();
                            // The busy check reads the state stored on the service's playlist. A
                            // Stopped or other state there lets the local playlist take over the
                            // service.
                            if (serviceState == AudioService.PlaybackState.Preparing ||
                                    serviceState == AudioService.PlaybackState.Playing ||
                                    serviceState == AudioService.PlaybackState.Paused)
                            {
                                // Continue playing service's playlist
                            }
                            else
                            {
                                // Play local Playlist
                                m_audioService.setPlaylist(m_playlist);
                                m_audioService.prepare();
                            }
                        }
                    }

                    invalidateOptionsMenu();

                    // Show correct play/pause button
                    if (m_audioService != null && m_playlist.getCurrentIndex() == m_trackIndex && m_audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        final AudioItem item = m_playlist.getCurrentItem();
                        if (item != null && item.isSameItem(m_audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
                else
                {
                    final Playlist servicePlaylist = m_audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0)
                    {
                        // Only a service whose player type is 2 is considered, the same type this
                        // screen puts in every PLAY and START intent.
                        if (m_audioService.getPlayerType() == 2)
                        {
                            // Now make sure it's the right podcast
                            final String thisClassName = (Podcast11548_Episode.this.getClass().getName());
                            final String thatClassName = servicePlaylist.getOwnerClassName();

                            // The owner matches when the class names are equal, or when this class
                            // name contains the playlist's owner name.
                            if (thisClassName.equals(thatClassName) || thisClassName.contains(servicePlaylist.getOwnerName()))
                            {
                                // Use the existing playlist
                                m_playlist = servicePlaylist;

                                // Update the screen display
                                showTrack(m_playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Android calls this when the service connection is lost, not when unbindService is
            // called. audioBindRequested is left set, so onStop still unbinds and onStart does not
            // bind again.
            audioBound = false;
            m_audioService = null;
        }
    };

    /**
     * On connect, the cache selects Podcast11548_cache.dat, the same name that onStop saves and
     * that the LOADED broadcast filter checks. The shown item then gets its status, menu
     * visibility and saved progress. Saved progress is skipped when the bound audio service is
     * already on this track, because its live position takes precedence.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Cast
            m_cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            if (m_cacheService != null)
            {
                m_cacheService.selectCacheFile("Podcast11548_cache.dat");
                if (m_playlist != null)
                {
                    final AudioItem item = m_playlist.getItem(m_trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.getUri());

                        if (m_audioService != null)
                        {
                            // Set progress to saved progress (if current track is not already playing)
                            final boolean isPlayingThisTrack = m_playlist.isSamePlaylist(m_audioService.getPlaylist()) && m_audioService.getTrackIndex() == m_trackIndex;
                            if (!isPlayingThisTrack)
                            {
                                restoreSavedProgress(item.getUri());
                            }
                        }
                        else
                        {
                            restoreSavedProgress(item.getUri());
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Disconnect
            cacheBound = false;
            // Only the service reference and bound flag are cleared here; onStop handles the
            // unbind.
            m_cacheService = null;
        }
    };

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Dialog id 0 is built by DialogFactory; every other id goes to the default handling. Java
     * allows the default label to come before the case.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 0:
            {
                dialog = DialogFactory.createDialog(this);
            }
            break;
        }
        return dialog;
    }

    /**
     * Recomputes every conditional menu item each time the menu is prepared. The static
     * downloadEnabled flag hides all download items when false. Here cancel appears for both
     * QUEUED and DOWNLOADING, while updateDownloadMenuItems checks DOWNLOADING only. The goto item
     * appears when the service holds this playlist and its current index is a real track other
     * than the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if (m_gotoItem != null)
        {
            // Show goto menu item if playing a different track from this playlist
            if (m_playlist != null && m_audioService != null)
            {
                final boolean samePlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                final int currentTrack = m_playlist.getCurrentIndex();
                m_gotoItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != m_trackIndex);
            }
            else
            {
                m_gotoItem.setVisible(false);
            }
        }

        if (downloadEnabled && m_cacheService != null && m_playlist != null)
        {
            final String uri = getCurrentUri();

            final AudioItem item = m_playlist.getItem(m_trackIndex);
            boolean downloadable = (item != null && item.isDownloadable() && !m_cacheService.isCached(uri));

            if (m_downloadItem != null)
            {
                m_downloadItem.setVisible(downloadable && canDownload(uri));
            }

            if (m_cancelDownloadItem != null)
            {
                m_cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }

            if (m_deleteItem != null)
            {
                m_deleteItem.setVisible(m_cacheService.isCached(getCurrentUri()));
            }
        }
        else
        {
            if (m_downloadItem != null)
            {
                m_downloadItem.setVisible(false);
            }

            if (m_cancelDownloadItem != null)
            {
                m_cancelDownloadItem.setVisible(false);
            }

            if (m_deleteItem != null)
            {
                m_deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Lifecycle
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Sets up views, button listeners, context menus and the action bar. It also restores the
        // track index from a saved bundle. The playlist is normally still null here, so the
        // showTrack calls below only run when m_playlist has been set. onStart then loads the
        // playlist and shows the restored or intent track.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast11548);

        // Set status text color, if possible
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            try
            {
                // ColorParser.parseColor can throw IllegalArgumentException; in that case the
                // layout's own text color stays.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (final IllegalArgumentException e)
            {
            }
        }

        if (m_playButton == null)
        {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_playButton != null)
        {
            m_playButton.setOnClickListener(m_playClickListener);
            // Registering the play button, the pause button and their container means a long press
            // opens onCreateContextMenu.
            registerForContextMenu(m_playButton);
        }

        if (m_pauseButton == null)
        {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (m_pauseButton != null)
        {
            m_pauseButton.setOnClickListener(m_pauseClickListener);
            registerForContextMenu(m_pauseButton);
        }

        if (m_buttonsView == null)
        {
            m_buttonsView = (View) findViewById(R.id.buttons);
        }
        if (m_buttonsView != null)
        {
            registerForContextMenu(m_buttonsView);
        }

        // The theme index is looked up by activity class name once per instance. Its result picks
        // the action bar title below.
        if (themeId == -1)
        {
            themeId = ActivityUtils.findActivityIndex(this, "com.altaro.quranpak.Podcast11548");
        }

        // Action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityUtils.setupActionBar(actionBar, true, m_actionBarIconHelper.getIcon(this, "list"));

            if (themeId >= 0)
            {
                final String appTitle = ActivityUtils.getTitle(this, themeId);
                ActivityUtils.setTitle(actionBar, appTitle);
            }
            else
            {
                ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            // The background image drawable is released again in onDestroy.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11548_background_image);
        }

        // Set frosting over the background image
        View backgroundFrosting = (View) findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState != null)
        {
            // The index is stored by onSaveInstanceState under the same Track key.
            m_trackIndex = savedInstanceState.getInt("Track");

            if (m_playlist != null && m_trackIndex != -1)
            {
                showTrack(m_trackIndex);
            }
        }

        if (m_playlist != null && m_trackIndex == -1)
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                m_playlist = Podcast11548_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }

        LifecycleHelper.onCreate(this);

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Inflates the menu and keeps the four items that the visibility helpers change. When sharing
     * is on, the share text is built from the shown item: the title, followed in parentheses by
     * the author, subtitle and date that are present, joined with commas, and then the item URI.
     * For example, title T, author A and subtitle S give T (A, S) followed by the URI.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        m_gotoItem = menu.findItem(R.id.goto_current_track);
        m_downloadItem = menu.findItem(R.id.download);
        m_cancelDownloadItem = menu.findItem(R.id.cancel_download);
        m_deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            final MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null)
            {
                final ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                // The share provider keeps its history of chosen targets in this file.
                actionProvider.setShareHistoryFileName("share_history.xml");

                String shareText = "";
                final String activityTitle = getTitle().toString();

                if (m_playlist != null)
                {
                    final AudioItem item = m_playlist.getItem(m_trackIndex);
                    if (item != null)
                    {
                        String trackTitle = item.getTitle();
                        final String trackAuthor = item.getArtist();
                        final String trackSubtitle = item.getAlbum();
                        final String trackDate = item.getDate();

                        final boolean hasAuthor = (trackAuthor != null && trackAuthor.length() > 0);
                        final boolean hasSubtitle = (trackSubtitle != null && trackSubtitle.length() > 0);
                        final boolean hasDate = (trackDate != null && trackDate.length() > 0);

                        if (hasAuthor || hasSubtitle || hasDate)
                        {
                            String infoText = trackTitle + " (";
                            if (hasAuthor)
                            {
                                infoText += trackAuthor;
                                if (hasSubtitle)
                                {
                                    infoText += ", " + trackSubtitle;
                                }
                                if (hasDate)
                                {
                                    // date
                                    final Date d = DateParser.parse(trackDate);
                                    // A date that cannot be parsed is left out of the share text
                                    // rather than shown raw.
                                    if (d != null)
                                    {
                                        infoText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSubtitle)
                            {
                                infoText += trackSubtitle;
                                if (hasDate)
                                {
                                    // date
                                    final Date d = DateParser.parse(trackDate);
                                    if (d != null)
                                    {
                                        infoText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                final Date d = DateParser.parse(trackDate);
                                if (d != null)
                                {
                                    infoText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = infoText + ")";
                        }

                        shareText = trackTitle + " " + item.getUri();
                    }
                }
                else
                {
                    // With no playlist, the activity title is shared instead of a track.
                    shareText = activityTitle;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                actionProvider.setShareIntent(intent);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Common menu items come after the episode items.
        ActivityUtils.addCommonMenuItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);

        // The background drawables are cleared after super.onDestroy so the image view no longer
        // holds the loaded bitmap.
        super.onDestroy();

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // finish is called directly after the helper, in place of the default back handling.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    /**
     * Handles options-menu actions. Download and delete call the cache service when it is bound;
     * otherwise they send DOWNLOAD or DELETE intents with FROM_URI so the service handles the
     * request on its own. Stop and rewind act only when the service holds this playlist. Unknown
     * items go to ActivityUtils and then to super, and false is returned only when neither handles
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (m_playlist != null)
                {
                    int currentIndex = m_playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.download:
            {
                if (m_cacheService != null)
                {
                    final boolean fromUser = false;
                    // fromUser and the third argument are both false, so the menu download only
                    // downloads, matching AUTOPLAY false in the intent fallback.
                    m_cacheService.downloadFile(getCurrentUri(), fromUser, false);
                }
                else
                {
                    final boolean autoplay = false;
                    final Intent downloadIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoplay);
                    startService(downloadIntent);
                }
                break;
            }

            case R.id.cancel_download:
            {
                if (m_cacheService != null)
                {
                    m_cacheService.cancelDownload(getCurrentUri());
                }
                break;
            }

            case R.id.rewind:
            {
                if (isPlayingThisPlaylist())
                {
                    // Rewinds the service's current track, which may not be the track shown here.
                    m_audioService.seekTo(0);

                    if (m_cacheService != null && m_playlist != null)
                    {
                        AudioItem currentItem = m_playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            // The zeroed progress is stored for the playlist's current item, the
                            // one the service plays, not necessarily the shown one.
                            m_cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    // The shown bar is reset only when it belongs to the track the service is on.
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case R.id.delete:
            {
                if (m_cacheService != null)
                {
                    m_cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    final Intent deleteIntent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            }

            case R.id.stop:
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent stopIntent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            }

            case R.id.preferences:
            {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            default:
            {
                if (!ActivityUtils.handleCommonMenuItem(this, item))
                {
                    if (!super.onOptionsItemSelected(item))
                    {
                        result = false;
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * Builds the long-press menu only while the cache is bound and a playlist exists. Ids 11 to 19
     * match the cases in onContextItemSelected. A downloadable, uncached item gets download,
     * cancel, stream, pause and stop entries. Any other item gets play, pause and stop. Rewind and
     * delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (m_cacheService != null && m_playlist != null)
            {
                final AudioItem item = m_playlist.getItem(m_trackIndex);
                boolean downloadable = (item != null && item.isDownloadable() && !m_cacheService.isCached(getCurrentUri()));

                if (downloadable)
                {
                    // If not currently downloading the current track
                    if (downloadEnabled && canDownload(getCurrentUri()))
                    {
                        // 11 downloads and then plays; 12 only downloads.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream if not playing and not downloaded, and not playing from cache
                    final boolean canStream;
                    final String uri = getCurrentUri();
                    if (m_cacheService != null)
                    {
                        CacheItem.CacheState status = m_cacheService.getStatus(uri);

                        // Streaming is offered only when the URI is not already streaming,
                        // downloading, downloaded, playing or paused. A NONE or CANCELLED status,
                        // for example, allows it.
                        canStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED;
                    }
                    else
                    {
                        canStream = false;
                    }

                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isPlayingThisTrack returns true only with a bound service, so the isPlaying
                    // call after it always has a service.
                    if (isPlayingThisTrack() && m_audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingThisTrack() && (m_audioService.isPlaying() || m_audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (m_audioService != null)
                    {
                        // Play if not playing
                        if (!isPlayingThisTrack() || !m_audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingThisTrack() && m_audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingThisTrack() && (m_audioService.isPlaying() || m_audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // Play if not playing
                        if (!isPlayingThisTrack() || !m_audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only when the bar has moved past 0.
                if (m_seekBar != null && m_seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (m_cacheService.isCached(getCurrentUri()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Context menus use the platform android.view.MenuItem, not the ActionBarSherlock type used by
     * the options menu. Ids 11 to 19 are handled here; any other id goes to super.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean done = false;
        final int id = item.getItemId();
        switch (id)
        {
            case 11: // Download and play
            {
                if (m_cacheService != null)
                {
                    final boolean fromUser = false;
                    // Download and play: the third argument is true, as is AUTOPLAY in the intent
                    // fallback. The DOWNLOADED broadcast then starts playback.
                    m_cacheService.downloadFile(getCurrentUri(), fromUser, true);
                }
                else
                {
                    final boolean autoplay = true;
                    final Intent downloadIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoplay);
                    startService(downloadIntent);
                }

                done = true;
            }
            break;

            case 12: // Download only
            {
                if (m_cacheService != null)
                {
                    final boolean fromUser = false;
                    m_cacheService.downloadFile(getCurrentUri(), fromUser, false);
                }
                else
                {
                    final boolean autoplay = false;
                    final Intent downloadIntent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoplay);
                    startService(downloadIntent);
                }

                done = true;
            }
            break;

            case 13: // Cancel download
            {
                if (m_cacheService != null)
                {
                    m_cacheService.cancelDownload(getCurrentUri());
                }
                done = true;
            }
            break;

            case 14: // Stream
            {
                // Forces streaming whatever playMode the preferences set.
                playTrack(AudioPlaybackMode.STREAM);
                done = true;
            }
            break;

            case 15: // Play
            {
                playTrack(playMode);
                done = true;
            }
            break;

            case 16: // Pause
            {
                // Checked again because the service may have changed track since the menu was
                // built.
                if (isPlayingThisTrack())
                {
                    pauseTrack();
                }
                done = true;
            }
            break;

            case 17: // Stop
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent stopIntent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                done = true;
            }
            break;

            case 18: // Rewind
            {
                if (isPlayingThisPlaylist())
                {
                    m_audioService.seekTo(0);

                    if (m_cacheService != null && m_playlist != null)
                    {
                        AudioItem currentItem = m_playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            m_cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                done = true;
            }
            break;

            case 19: // Delete downloaded file
            {
                if (m_cacheService != null)
                {
                    m_cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    final Intent deleteIntent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                done = true;
                break;
            }
        }
        return (done) ? true : super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate and shown once onStart has loaded the playlist.
        outState.putInt("Track", m_trackIndex);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);

        super.onPause();
    }

    /**
     * Handles audio service broadcasts while the activity is started. STATE_CHANGED updates the
     * controls only when the broadcast is for player type 2 and for the playlist's current item,
     * and that item is the shown track. Otherwise the screen is reset to a stopped look.
     * POSITION_CHANGED and TRACK_CHANGED follow the service's position and track, and ERROR shows
     * the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // If music player state changed, sync
            final String action = intent.getAction();
            if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action))
            {
                // This extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf below looks it up by name.
                final String playbackState = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
                final int playerType = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);

                final AudioItem currentItem = intent.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");

                if (playerType == 2 && m_playlist != null && currentItem != null && m_playlist.getCurrentIndex() == m_trackIndex && currentItem.isSameItem(m_playlist.getCurrentItem()))
                {
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    setPlaybackControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        startBlinking();
                        setCacheStatusText(getCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        setCacheStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        setCacheStatusText(getCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (m_playlist != null)
                        {
                            final AudioItem item = m_playlist.getItem(m_trackIndex);
                            if (item != null && item.isDownloadable())
                            {
                                if (m_cacheService == null || !m_cacheService.isCached(item.getUri()))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only when playback starts, since that is when the
                    // playlist's current index moves.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // A state change for any other item or player leaves this screen's track
                    // stopped: the bar is zeroed, play is shown and the time blinks.
                    resetSeekBar();
                    setPlaybackControls(false);
                    startBlinking();
                }
            }
            else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text is not shown on this screen
            }
            else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
                // Only positions for the shown URI are applied. Each one also becomes the saved
                // cache progress, so the last broadcast position survives a restart.
                if (isCurrentTrack(uri))
                {
                    final int pos = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        m_seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if (m_cacheService != null)
                    {
                        m_cacheService.setProgress(uri, pos);
                    }
                }
            }
            else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed
                final int trackIndex = intent.getIntExtra("com.altaro.quranpak.extra.TRACK_INDEX", -1);
                // Broadcasts for the track already shown are ignored, which avoids refilling the
                // screen.
                if (trackIndex != m_trackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.altaro.quranpak.broadcast.ERROR".equals(action))
            {
                if (m_audioService != null)
                {
                    setCacheStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Handles cache service broadcasts. LOADED is filtered by cache file name; every other action
     * is applied only when its FROM_URI or FILE extra equals the shown track's URI. Each branch
     * updates the status line and then recomputes the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast11548_cache.dat"))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        if (m_downloadProgress == null)
                        {
                            m_downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (m_downloadProgress != null)
                        {
                            m_downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();

                        // AUTOPLAY comes from the request that started the download: true for
                        // download-and-play, false for download only.
                        final boolean autoplay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final Intent playIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            setCacheStatusText(CacheItem.CacheState.PLAYING);
                            if (uri != null && m_cacheService != null && m_playlist != null)
                            {
                                // pos stays -1 while the audio service is unbound, so only the
                                // status is stored. With a bound service, its current position is
                                // stored together with the status.
                                int pos = -1;
                                if (m_audioService != null)
                                {
                                    pos = m_audioService.getPosition();
                                }
                                if (pos != -1)
                                {
                                    m_cacheService.setProgressStatus(uri, pos, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    m_cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            // This PLAY intent carries no SEEK_TO extra.
                            playIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", m_trackIndex);
                            playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                            startAudioService(playIntent);
                        }
                        else
                        {
                            setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
                            if (uri != null && m_cacheService != null && m_playlist != null)
                            {
                                int pos = -1;
                                if (m_audioService != null)
                                {
                                    pos = m_audioService.getPosition();
                                }
                                if (pos != -1)
                                {
                                    m_cacheService.setProgressStatus(uri, pos, CacheItem.CacheState.DOWNLOADED);
                                }
                                else
                                {
                                    m_cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Set status after 4.5 seconds
                        if (m_handler != null)
                        {
                            // After 4500 ms the status line is restored from the service when it
                            // is playing or paused, and from the cache status otherwise. The
                            // download menu is then refreshed as well.
                            final long deletedTextDelay = 4500;
                            m_handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (m_audioService != null)
                                    {
                                        if (m_audioService.isPlaying())
                                        {
                                            setCacheStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (m_audioService.isPaused())
                                        {
                                            setCacheStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (m_cacheService != null)
                                        {
                                            setCacheStatusText(m_cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else
                                    {
                                        if (m_cacheService != null)
                                        {
                                            setCacheStatusText(m_cacheService.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, deletedTextDelay);
                        }
                        Toast.makeText(Podcast11548_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        setCacheStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        // An error message from the broadcast is shown inside the error_message
                        // string; without one, the generic ERROR label is used.
                        final String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setCacheStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        final String statusValue = intent.getStringExtra("com.altaro.quranpak.extra.STATUS");
                        if (statusValue != null)
                        {
                            // STATUS must hold the exact name of a CacheState constant for valueOf
                            // to accept it.
                            final CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
                            setCacheStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles byte-level download broadcasts for the shown URI. PROGRESS updates the status text
     * and progress bar, and CANCELLED and ERROR hide the bar and set the status. Each branch then
     * refreshes the download menu items, which invalidate the menu only on a visibility change.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        final long completed = intent.getLongExtra("com.altaro.quranpak.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.altaro.quranpak.extra.TOTAL_BYTES", 0);
                        // A total of 0 means the download reported no length, so only the byte
                        // count is shown and the progress bar is left alone.
                        if (total > 0)
                        {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, completed, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same TimeFormatter.toProgressUnits
                            // conversion before setMax and setProgress, because ProgressBar takes
                            // int values and the counts are long.
                            final int scaledCompleted = TimeFormatter.toProgressUnits(completed);
                            final int scaledTotal = TimeFormatter.toProgressUnits(total);
                            if (m_downloadProgress == null)
                            {
                                m_downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (m_downloadProgress != null)
                            {
                                m_downloadProgress.setMax(scaledTotal);
                                m_downloadProgress.setProgress(scaledCompleted);
                                // The bar stays visible only while the scaled completed count is
                                // below the scaled total. It hides itself on the progress update
                                // that reaches the total.
                                m_downloadProgress.setVisibility(scaledCompleted < scaledTotal ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // No content-length provided
                            setStatusMessage(TimeFormatter.formatBytes(context, completed, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        setCacheStatusText(CacheItem.CacheState.CANCELLED);
                        if (m_downloadProgress == null)
                        {
                            m_downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (m_downloadProgress != null)
                        {
                            m_downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (uri.equals(getCurrentUri()))
                    {
                        final String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setCacheStatusText(CacheItem.CacheState.ERROR);
                        }
                        if (m_downloadProgress == null)
                        {
                            m_downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (m_downloadProgress != null)
                        {
                            m_downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        if (intent != null)
        {
            // Storing the new intent means a later onStart reads its TRACK_INDEX instead of the
            // one from the first launch.
            setIntent(intent);

            Playlist newPlaylist = Podcast11548_PlaylistManager.getPlaylist();
            // A null playlist from the manager keeps the current one instead of clearing it.
            if (newPlaylist != null)
            {
                m_playlist = newPlaylist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Loads the playlist if none is set and shows the restored or requested track. It reads the
     * play mode, binds both services once, and registers the three receivers once. Each step has a
     * matching undo in onStop. The final syncPlaybackUi only has an effect when the audio service
     * is already bound. On a first start, bindService completes later, and onServiceConnected does
     * the sync.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        if (m_playlist == null)
        {
            m_playlist = Podcast11548_PlaylistManager.getPlaylist();
            m_playlist = Podcast11548_PlaylistManager.getPlaylist();
            final Playlist playlist = m_playlist;
        }

        // If we have a playlist, display the track
        if (m_playlist != null)
        {
            // A restored or previously shown index takes priority over the intent's TRACK_INDEX.
            if (m_trackIndex != -1)
            {
                showTrack(m_trackIndex);
            }
            else
            {
                final Intent intent = getIntent();
                if (intent != null)
                {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        // Track index passed in by caller
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to Service if we need to
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            // The START intent is only used for binding. BIND_AUTO_CREATE creates the service if
            // it is not running, and the PLAY intents later start it with startService.
            final Intent startIntent = new Intent("com.altaro.quranpak.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            final Intent startIntent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Create and register for notifications
            final IntentFilter audioFilter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.altaro.quranpak.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so it still matches broadcasts that set
            // that category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            // The downloader filter also includes DOWNLOADED, which FileDownloaderReceiver has no
            // branch for. Completion is handled through the cache service's DOWNLOADED and
            // ALREADY_IN_CACHE broadcasts.
            final IntentFilter downloadFilter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        if (cacheServiceReceiver == null)
        {
            final IntentFilter cacheFilter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
            {
                registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves the cache under the file name selected on connect, by a direct call or a SAVE_CACHE
     * intent. It then unbinds both services, including a bind that is still pending, and
     * unregisters all three receivers. Finally it drops the cached status and seek bar views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save cache
        if (m_cacheService != null)
        {
            m_cacheService.saveCache("Podcast11548_cache.dat");
        }
        else
        {
            // Use service
            final Intent saveIntent = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.altaro.quranpak.extra.FILENAME", "Podcast11548_cache.dat");
            startService(saveIntent);
        }

        if (audioBound || audioBindRequested)
        {
            // Unbinding must happen while a bind was requested even if it never connected,
            // otherwise the connection would stay registered after the activity stops.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            m_audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            m_cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        m_statusText = null;
        // Nulling m_seekBar also ends the progress updater, which reads this field on each run and
        // stops when it is null.
        m_seekBar = null;

        LifecycleHelper.onStop(this);
    }
}
