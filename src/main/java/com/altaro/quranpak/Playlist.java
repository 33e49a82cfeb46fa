package com.altaro.quranpak;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A podcast's tracks, with the current track and the playback state that the audio service keeps
 * in it. The list screens, the episode screens and the service share one instance, so a change
 * made by one shows in the others.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistMode { MANUAL }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track, which repeats a track under
     * RepeatMode.ONE_TRACK.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private final String id;
    private final String title;
    private final String description;
    private final String episodeActivity;
    private final String link;
    private final String author;
    private final String imageUrl;
    private final String category;
    private final String language;
    private final long lastModified;
    private final List<AudioItem> items;

    private volatile int currentIndex = -1;
    private volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private volatile RepeatMode repeatMode = RepeatMode.OFF;
    private volatile int[] playOrder;

    private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        episodeActivity = builder.episodeActivity;
        link = builder.link;
        author = builder.author;
        imageUrl = builder.imageUrl;
        category = builder.category;
        language = builder.language;
        lastModified = builder.lastModified;
        this.items = Collections.unmodifiableList(items);
        setShuffleMode(builder.shuffleMode);
        repeatMode = builder.repeatMode;
    }

    /**
     * True when a track type in the arrays is a feed, which the playlist manager expands. Reads
     * the resources only; no network.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        int count = Math.min(types.length, res.getStringArray(trackFilesId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists keep no shared state, so there is nothing to check before they are compared.
     */
    public static void checkPlaylists() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The assets folder of the playlist's bundled tracks: its id.
     */
    public String getFolder() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * When the playlist was built or expanded, in milliseconds; saving keeps it.
     */
    public long getLastModified() {
        return lastModified;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    /**
     * The class name of the episode screen that shows this playlist's tracks.
     */
    public String getOwnerClassName() {
        return episodeActivity;
    }

    /**
     * The podcast the playlist belongs to: the first part of its id, such as "Podcast11543".
     */
    public String getOwnerName() {
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : id;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the current track to the next one in play order. Past the last track it wraps under
     * RepeatMode.ALL_TRACKS and otherwise stays; the end of a track stays on it under ONE_TRACK.
     * With no current track it moves to the first.
     *
     * @return False when the current track did not change because the list ended or is empty.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves the current track to the previous one in play order; before the first it wraps under
     * RepeatMode.ALL_TRACKS and otherwise stays. With no current track it moves to the first.
     *
     * @return False when the current track did not change.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition();
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int orderPosition() {
        int[] order = playOrder;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    public AudioService.PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(AudioService.PlaybackState state) {
        playbackState = state;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /**
     * SEQUENTIAL plays the tracks in list order; SHUFFLE in a new random order.
     */
    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (mode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
        }
        int[] newOrder = new int[order.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = order.get(i);
        }
        playOrder = newOrder;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public int[] getPlayOrder() {
        return playOrder.clone();
    }

    /**
     * Takes another copy's play order; one of another length is ignored.
     */
    public void setPlayOrder(int[] order) {
        if (order != null && order.length == items.size()) {
            playOrder = order.clone();
        }
    }

    /**
     * The same podcast playlist: the same id. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Another copy of this playlist: the same id and the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This very instance.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. The list screens give it their resource arrays; a playlist manager gives
     * it a feed's entries, which build() fetches and expands into the feed's episodes on the
     * manager's worker thread. cancel() may come from another thread while build() runs.
     */
    public static class PlaylistBuilder {
        private String id;
        private String title;
        private String description;
        private String episodeActivity;
        private String link;
        private String author;
        private String imageUrl;
        private String category;
        private String language;
        private long lastModified;
        private PlaylistMode mode = PlaylistMode.MANUAL;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile PlaylistParser parser;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public PlaylistBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PlaylistBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PlaylistBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public PlaylistBuilder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public PlaylistBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public PlaylistBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public PlaylistBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public PlaylistBuilder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public PlaylistBuilder setMode(PlaylistMode mode) {
            this.mode = mode;
            return this;
        }

        public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }

        public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        public PlaylistBuilder setEpisodeActivity(String className) {
            this.episodeActivity = className;
            return this;
        }

        /**
         * Tracks from the four parallel string arrays of a podcast.
         */
        public PlaylistBuilder setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return withTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistBuilder setTracks(List<AudioItem> tracks) {
            this.tracks.clear();
            this.tracks.addAll(tracks);
            return this;
        }

        /**
         * Adds one track for each file; a title or description the arrays lack stays empty. The
         * types are AudioItem.Type names.
         */
        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            int count = Math.min(files.length, types.length);
            for (int i = 0; i < count; i++) {
                tracks.add(new AudioItem(AudioItem.Type.valueOf(types[i]), files[i],
                        i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                        "", 0, "", ""));
            }
            return this;
        }

        /**
         * Feed tracks are replaced by the feed's episodes, and the feed fills in the title,
         * description and other details the builder was not given.
         *
         * @return The playlist, or null when a feed could not be read or the build was cancelled.
         */
        public Playlist build() {
            started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem track : tracks) {
                    if (track.getType() != AudioItem.Type.FEED) {
                        items.add(track);
                    } else if (!expand(track.getUri(), items)) {
                        return null;
                    }
                }
                if (lastModified == 0) {
                    lastModified = System.currentTimeMillis();
                }
                return cancelled ? null : new Playlist(this, items);
            } finally {
                finished = true;
            }
        }

        private boolean expand(String url, List<AudioItem> items) {
            PlaylistParser.ParseResult result;
            try {
                HttpURLConnection connection = HttpUtils.openConnection(url,
                        "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    parser = new RssPlaylistParser();
                    if (cancelled) {
                        return false;
                    }
                    result = parser.parse(new ByteArrayInputStream(readAll(connection.getInputStream())),
                            url, null, null, AudioItem.Type.FEED, null);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
            if (!result.valid) {
                return false;
            }
            for (Object item : result.items) {
                items.add((AudioItem) item);
            }
            PlaylistInfo info = result.info;
            title = title != null ? title : info.title;
            description = description != null ? description : info.description;
            link = link != null ? link : info.link;
            author = author != null ? author : info.author;
            imageUrl = imageUrl != null ? imageUrl : info.imageUrl;
            category = category != null ? category : info.category;
            language = language != null ? language : info.language;
            return true;
        }

        public void cancel() {
            cancelled = true;
            PlaylistParser running = parser;
            if (running != null) {
                running.cancel();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * A playlist's file in the app's private files: one JSON object with the playlist and the
     * time it was built. readFrom reads the file and its timestamp; toPlaylist then makes the
     * playlist from what was read. cancelFlag may be set from another thread.
     */
    public static class PlaylistFile {
        public enum CancelFlag { CANCELLED }

        public volatile CancelFlag cancelFlag;
        /**
         * The saved playlist's getLastModified, set by readFrom.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private boolean failed;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        public void readFrom(Context context, String fileName) throws IOException {
            started = true;
            try {
                FileInputStream in = context.openFileInput(fileName);
                String text;
                try {
                    text = new String(readAll(in), "UTF-8");
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text);
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                failed = true;
            } finally {
                finished = true;
            }
        }

        /**
         * The playlist read by readFrom, or null when the file did not hold one.
         */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null))
                        .setDescription(json.optString("description", null))
                        .setEpisodeActivity(json.optString("episodeActivity", null))
                        .setLink(json.optString("link", null))
                        .setAuthor(json.optString("author", null))
                        .setImageUrl(json.optString("imageUrl", null))
                        .setCategory(json.optString("category", null))
                        .setLanguage(json.optString("language", null))
                        .setLastModified(timestamp);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.tracks.add(new AudioItem(AudioItem.Type.valueOf(item.getString("type")),
                            item.getString("uri"), item.optString("title"), item.optString("description"),
                            item.optString("date"), item.optInt("duration"), item.optString("artist"),
                            item.optString("album")));
                }
                return builder.build();
            } catch (JSONException ex) {
                ex.printStackTrace();
                failed = true;
                return null;
            }
        }

        public void write(Context context, String fileName) throws IOException {
            started = true;
            try {
                JSONObject out = new JSONObject()
                        .put("timestamp", playlist.getLastModified())
                        .put("id", playlist.id)
                        .putOpt("title", playlist.title)
                        .putOpt("description", playlist.description)
                        .putOpt("episodeActivity", playlist.episodeActivity)
                        .putOpt("link", playlist.link)
                        .putOpt("author", playlist.author)
                        .putOpt("imageUrl", playlist.imageUrl)
                        .putOpt("category", playlist.category)
                        .putOpt("language", playlist.language);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("type", item.getType().name())
                            .put("uri", item.getUri())
                            .putOpt("title", item.getTitle())
                            .putOpt("description", item.getDescription())
                            .putOpt("date", item.getDate())
                            .put("duration", item.getDuration())
                            .putOpt("artist", item.getArtist())
                            .putOpt("album", item.getAlbum()));
                }
                out.put("items", items);
                FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() {
            return cancelFlag == CancelFlag.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
