/*
 * Shared base for the podcast screen tests. A subclass passes its podcast number, calls start in
 * setUp and then open to launch the list screen. open fills the controller, screen and options
 * fields that the other helpers read, so it must come before them, and host, set in start, is run
 * after each action to finish the pending work. The helpers drive menus through the activity's own
 * callbacks and read rows, markers and AudioService straight from the screen and host.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the podcast screens' tests do as a user and a host would: open a podcast from its launcher
 * entry, use its menus and rows, and run the app's services meanwhile.
 */
abstract class PodcastScreens {
    final String podcast;
    Host host;
    /**
     * controller, screen and options stay null until open; options is built only there, so click
     * finds its items in the menu made at open.
     */
    ActivityController<Activity> controller;
    SherlockListActivity screen;
    Menu options;

    PodcastScreens(String podcast) {
        this.podcast = podcast;
    }

    /** Serves the podcast host's stand-in, runs the services, and lets each remote episode play. */
    void start(String... remoteEpisodes) throws Exception {
        FeedServer.start();
        host = new Host(AudioCacheService.class, AudioService.class);
        for (String uri : remoteEpisodes) {
            // Each URI and its cache temp path get 60000 ms of media, so both the stream and the
            // downloaded copy can be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap().getTempPath(uri)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    void open() throws Exception {
        // The launcher entry is found by the podcast's component name, for example
        // com.altaro.quranpak.Podcast11548.
        controller = Launcher.start(Launcher.entry("com.altaro.quranpak.Podcast" + podcast));
        screen = (SherlockListActivity) controller.get();
        options = optionsMenu(screen);
    }

    /** What the window does to show a screen's options menu. */
    static Menu optionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // The panel is created and then prepared with no view, so visibility set while preparing
        // shows in the returned menu.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    void click(int id) {
        // Selects the item from the options menu made at open, then runs the pending work.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(id));
        host.run();
    }

    /** Downloads the row's episode and deletes it, then downloads it again and plays the copy. */
    void downloadDeleteThenDownloadAndPlay(int position) {
        choose(position, 12);
        host.until(() -> text(row(position), R.id.status).equals("Downloaded"));
        // A downloaded row must offer groups 15 and 19 before the delete.
        assertTrue(groups(position).containsAll(List.of(15, 19)));
        choose(position, 19);
        host.until(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        choose(position, 11);
        host.until(() -> audio().isPlaying());
        assertTrue(audio().isPlayingLocal());
    }

    /**
     * Starts a slow download of the row's episode and cancels it while it runs. The cache's
     * announcements are read, since it may hold CANCELLED only until the downloader's next reply.
     */
    void downloadThenCancel(int position, String uri) {
        // A slow transfer keeps the download running long enough to cancel it.
        FeedServer.slowMillisPerBlock = 400;
        choose(position, 12);
        host.until(() -> text(row(position), R.id.status).equals("Downloading"));
        String statusChange = "com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE";
        // Broadcasts already recorded are skipped, so only a CANCELLED status for this URI after
        // the cancel counts.
        int before = host.broadcasts(statusChange).size();
        choose(position, 13);
        host.until(() -> host.broadcasts(statusChange).stream().skip(before)
                .anyMatch(change -> uri.equals(change.getStringExtra("com.altaro.quranpak.extra.FILE"))
                        && "CANCELLED".equals(change.getStringExtra("com.altaro.quranpak.extra.STATUS"))));
        assertFalse(host.service(AudioCacheService.class).isCached(uri));
    }

    /** Taps a button of the screen's player bar. */
    void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    ListAdapter adapter() {
        return screen.getListView().getAdapter();
    }

    void awaitRows(int count) {
        host.until(() -> adapter() != null && adapter().getCount() == count);
    }

    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu info has no target view and uses the position as both its position and its id.
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return menu;
    }

    List<Integer> groups(int position) {
        Menu menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        // Group ids are kept in menu order, so tests compare whole menus by their groups.
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    void choose(int position, int group) {
        Menu menu = contextMenu(position);
        MenuItem chosen = null;
        // When several items share the group, the last one is chosen; a group with no item fails
        // with its number in the message.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no item in group " + group, chosen);
        screen.onContextItemSelected(chosen);
        host.run();
    }

    View row(int position) {
        // A fresh row view is built on each call, with no view passed for reuse, so it shows the
        // adapter's current data.
        return adapter().getView(position, null, screen.getListView());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    int marker(int position) {
        ImageView marker = row(position).findViewById(R.id.play_marker);
        // Gives the resource id the marker's drawable was made from when the marker is visible,
        // and 0 when it is not.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    void idle(long millis) {
        // Moves the main looper's clock forward, then runs the host's pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }
}
