/*
 * Runs a background queue of load, expand and save requests for one playlist and keeps the result
 * in a static field that other components read through getPlaylist. onHandleIntent handles each
 * queued intent by its action. LOAD reads a cached file and checks its age. EXPAND rebuilds the
 * held playlist with tracks taken from string-array resources. SAVE writes the held playlist back
 * to a file. Each step records its state in a volatile field and in private shared preferences, so
 * the static checks can read progress from any context, and each step announces its outcome with a
 * broadcast. A CANCEL intent is acted on in onStartCommand, before it reaches the queue, by
 * flagging the running tasks.
 */
package com.altaro.quranpak;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.altaro.quranpak.Playlist.PlaylistBuilder;
import com.altaro.quranpak.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast11548_PlaylistManager extends IntentService {
    /**
     * The current file task, used for both reads and writes. It is volatile because onStartCommand
     * and onDestroy run on the main thread while the worker thread assigns it.
     */
    private volatile PlaylistFile loadTask;
    private volatile PlaylistBuilder expandTask;
    private volatile CacheState status;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it. Once it is set, every later LOAD
     * in this instance reports CANCELLED_LOADING and every later EXPAND reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives any one service instance and other classes can read it. LOAD
     * and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns null when the file is missing, stale, cancelled or failed; the status tells these
     * apart. A cancelled load sets no status here and leaves LOADING from the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;

        loadTask = new PlaylistFile();
        if (loadTask != null) {
            try {
                // The clock is sampled before the read, so the age is measured against the start
                // of the read.
                long now = System.currentTimeMillis();
                loadTask.readFrom(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off, and a timestamp in
                    // the future gives a negative age that counts as stale. Example: with the
                    // default 86400000 and a file written 90000000 ms ago, the age is over the
                    // limit, so the status becomes STALE and the result stays null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loadTask.toPlaylist(this);
                        setStatus(CacheState.FRESH);
                    } else {
                        setStatus(CacheState.STALE);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(CacheState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(CacheState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(CacheState.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the playlist last loaded or expanded. It is null until a LOAD or EXPAND succeeds or
     * setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers supply the playlist directly, since EXPAND and SAVE both work on this field.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success, writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or an IOException during the write ends in ERROR_SAVING and
     * an ERROR broadcast instead. The return on success keeps the error path at the end from
     * running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(CacheState.SAVING);
            // Replaces loadTask with a writer, so a CANCEL now flags this save rather than the
            // last read.
            loadTask = new PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.write(this, fileName);
                setStatus(CacheState.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(CacheState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the status in memory and stores its enum name under STATUS in the service's private
     * preferences, where readStatus and the static checks read it. commit writes synchronously, so
     * the stored value is current before any broadcast that follows.
     */
    private void setStatus(CacheState s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.Podcast11548.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so setStatus must be called
     * first. The file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a CacheState name.
     */
    static CacheState readStatus(ContextWrapper cw) {
        CacheState result = CacheState.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.altaro.quranpak.Podcast11548.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = CacheState.valueOf(prefs.getString("STATUS", CacheState.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        boolean result = false;

        CacheState status = readStatus(cw);
        result = status == CacheState.LOADING || status == CacheState.EXPANDING;

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        boolean result = false;

        CacheState status = readStatus(cw);
        result = status == CacheState.EXPANDING;

        return result;
    }

    /**
     * Returns true while SAVING and also while EXPANDING.
     */
    static boolean isSaving(ContextWrapper cw) {
        boolean result = false;

        CacheState status = readStatus(cw);
        result = status == CacheState.SAVING || status == CacheState.EXPANDING;

        return result;
    }

    public Podcast11548_PlaylistManager() {
        super("Podcast11548_PlaylistManager");

        // UNKNOWN is set in memory only. The preferences keep whatever an earlier instance stored
        // until the first setStatus call.
        status = CacheState.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, so only a load is flagged here. The expand task is
        // cancelled whenever it is still pending or running.
        if (status != CacheState.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.cancelFlag = PlaylistFile.CancelFlag.CANCELLED;
            }
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.altaro.quranpak.Podcast11548.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so readers see the service as
                // busy from the start of the request.
                setStatus(CacheState.LOADING);
                final String fileName = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips the read and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes priority over any result: a playlist read before the flag
                    // was seen is dropped and not stored. expandTask is checked too, so if an
                    // earlier expand in this instance still reports cancelled, this load is also
                    // reported as cancelled.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(CacheState.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The held playlist is replaced only on success. The broadcast carries
                            // only the file name, so receivers fetch the playlist through
                            // getPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(CacheState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already in loadedPlaylist, so a LOAD or setPlaylist
                // must come first. With no playlist held, it reports ERROR_EXPANDING with no
                // extras.
                setStatus(CacheState.EXPANDING);
                final Playlist toExpand = loadedPlaylist;
                if (toExpand != null) {
                    Playlist expanded = null;
                    final String playlistId = toExpand.getId();
                    // Each id is 0 when its extra is absent, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot resolve.
                    final int filesArrayId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME");
                    // A null name passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName)
                            && intent.getBooleanExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point stops the expand before any work is
                    // done, and the return skips the outcome checks below.
                    if (cancelled) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.getId());
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the held playlist's id and title, copies its
                            // description, image URL and language, and then adds tracks from the
                            // four resource arrays.
                            expandTask = new PlaylistBuilder(toExpand.getId(), toExpand.getTitle());
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                expanded = expandTask.setTitle(toExpand.getTitle())
                                        .setDescription(toExpand.getDescription())
                                        .setImageUrl(toExpand.getImageUrl())
                                        .setLanguage(toExpand.getLanguage())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reaches the builder while build runs is reported even if build
                    // returned a playlist, and that playlist is discarded.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(CacheState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(CacheState.EXPANDED);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The held playlist is replaced before the broadcast is sent, so
                            // receivers that call getPlaylist see the expanded one.
                            loadedPlaylist = expanded;
                            broadcast.putExtra("com.altaro.quranpak.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(broadcast);
                        }

                        // The save runs synchronously on the worker thread and moves the status on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(CacheState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(CacheState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid. With no held
                // playlist or no file name, the result is ERROR_SAVING.
                setStatus(CacheState.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME"));
            } else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the intent waits in the
        // worker queue, which is how a CANCEL can reach a task that is still running.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.Podcast11548.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.cancelFlag = PlaylistFile.CancelFlag.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass, so it is queued and then ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
