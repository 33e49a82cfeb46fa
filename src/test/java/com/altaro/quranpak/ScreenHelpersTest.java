/*
 * Robolectric tests for small screen helpers: the play-mode preference screen, deferring a screen
 * change behind an interstitial while audio plays, the time, size, date and colour formatters and
 * parsers, the blink timer and image loading. The deferred-open test first puts AudioService into
 * playback of a shadowed 60-second track, then checks that LifecycleHelper.runDeferred pauses the
 * audio, shows the ad, resumes and only then starts the activity. The formatter and parser checks
 * are plain calls on fixed inputs with no shared state.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    private final Host host = new Host(AudioCacheService.class, AudioService.class);

    @Test
    public void preferencesChooseThePlayMode() {
        // Before any preference screen exists, the stored mode falls back to STREAM.
        assertEquals(AudioPlaybackMode.STREAM, PodcastPreferences.getPlayMode(host.app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) screen.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        // The list offers exactly two modes, and its summary shows the label of the chosen one.
        assertEquals(2, mode.getEntries().length);

        // setValue persists the choice, so getPlayMode reads DOWNLOAD_AND_PLAY from the same
        // preferences without the screen being involved.
        mode.setValue("DOWNLOAD_AND_PLAY");
        assertEquals("Download and play", mode.getSummary().toString());
        assertEquals(AudioPlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(host.app));
    }

    @Test
    public void runDeferredShowsTheAdAroundTheAudioThenOpens() {
        String uri = "http://localhost:8642/audio/podcast11543_episode1.wav";
        // Registers a 60000 ms duration with no preparation delay, so the shadow player can
        // prepare the remote track at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistBuilder("P/1", "T").setTracks(List.of(
                new AudioItem(AudioItem.Type.REMOTE, uri, "One", "", "", 60, "", ""))).build());
        host.app.startService(new Intent("com.altaro.quranpak.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.altaro.quranpak.extra.TRACK_INDEX", 0));
        // host.run lets the PLAY intent be handled; only then does isPlaying turn true.
        host.run();
        assertTrue(audio.isPlaying());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The helper needs onCreate and onStart for this activity before runDeferred can defer
        // work around an ad.
        LifecycleHelper.onCreate(activity);
        LifecycleHelper.onStart(activity);
        Intent episode = new Intent(activity, PodcastPreferences.class);
        LifecycleHelper.runDeferred(activity, new DeferredIntent(activity, episode));
        // Nothing opens yet; instead a PAUSE_IF_PLAYING intent goes to the audio service while the
        // interstitial is shown.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals("com.altaro.quranpak.audio.action.PAUSE_IF_PLAYING", shadowOf(host.app).peekNextStartedService().getAction());
        // Clearing here drops the earlier "Playing" broadcast from starting playback, so only the
        // pause and resume around the ad are counted.
        shadowOf(host.app).clearBroadcastIntents();
        // MobileCore reports the interstitial closed through a post to the main looper, so the
        // resume and the deferred start happen only after this run.
        host.run();
        assertEquals(List.of("Paused", "Playing"), host.broadcasts("com.altaro.quranpak.broadcast.STATE_CHANGED").stream()
                .map(i -> i.getStringExtra("com.altaro.quranpak.extra.STATE")).collect(java.util.stream.Collectors.toList()));
        // The deferred intent is started after audio resumes, which fixes the order as pause, ad,
        // resume, open.
        assertEquals(episode, shadowOf(activity).getNextStartedActivity());

        // The ad is used up, so the next screen opens at once.
        LifecycleHelper.runDeferred(activity, new DeferredIntent(activity, episode));
        assertEquals(episode, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textsForTimesSizesDatesAndColours() {
        // 65000 ms is 65 s, shown as 1 minute 5 seconds; 3661 s below is 1 h, 1 min, 1 s.
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        assertEquals("1:01:01", TimeFormatter.formatSeconds(3661));
        // 30 of 60 gives 50%.
        assertEquals("50%", TimeFormatter.formatPercent(30, 60));
        String progress = TimeFormatter.formatByteProgress(host.app, 1000, 2000000, "%1$s of %2$s");
        // A regex is used because the exact size text comes from the platform formatter; the
        // message shows the actual text on failure.
        assertTrue(progress, progress.matches("1\\.0 kB of 2\\.0 MB"));
        // The expected 1953 equals 2000000 divided by 1024 with the fraction dropped.
        assertEquals(1953, TimeFormatter.toProgressUnits(2000000));

        Date date = DateParser.parse("Tue, 01 Dec 2026 08:00:00 GMT");
        assertEquals(1796112000000L, date.getTime());
        // A GMT suffix and a +0000 offset must give the same instant; unparseable text gives null
        // rather than an exception.
        assertEquals(date, DateParser.parse("Tue, 01 Dec 2026 08:00:00 +0000"));
        assertNull(DateParser.parse("sometime"));

        // Six hex digits get a fully opaque alpha byte, FF, in front.
        assertEquals(0xFFBEBEBE, ColorParser.parseColor("#bebebe"));
        try {
            ColorParser.parseColor("beige-ish");
            throw new AssertionError("no colour");
        } catch (IllegalArgumentException expected) {
            // The caller keeps the text's colour.
        }
    }

    @Test
    public void blinkTimerTogglesUntilStoppedAndImagesLoad() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // Two toggles must arrive within the first simulated second after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.stop();
        // After stop, a further second of idle time must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());

        ImageView view = new ImageView(host.app);
        ImageLoader.loadImage(view, host.app.getResources(), R.drawable.ic_list);
        // The loaded drawable must come from the given resource id.
        assertEquals(R.drawable.ic_list, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
