/*
 * Tests the soundboard playback service against Robolectric's shadow media player. setUp registers
 * four 10-second sources and creates the service. Each test sends action intents to onStartCommand
 * and idles the main looper, then checks playback state, position, title, foreground notification
 * and audio focus. Time passes only through idleFor on the main looper, so playFor is how a test
 * moves the fake player's position forward.
 */
package com.fenrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String BELL = "/sdcard/sounds/bell.mp3";
    private SoundboardService service;
    private ShadowAudioManager audioManager;

    @Before
    public void setUp() {
        // Each source gets MediaInfo(10_000, 0), a 10000 ms duration with no preparation delay;
        // the shadow player cannot prepare a source it has no info for.
        for (String sound : new String[] {BELL, "/sdcard/sounds/one.mp3", "/sdcard/sounds/two.mp3", "https://sounds/stream.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        }
        service = Robolectric.buildService(SoundboardService.class).create().get();
        audioManager = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    private void send(String action, String data) {
        // Null data sends an intent without a URI, which the pause, stop, skip and rewind actions
        // use.
        service.onStartCommand(new Intent(action, data == null ? null : Uri.parse(data)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String sound) {
        send(service.getPlayAction(), sound);
    }

    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Besides the stopped state, checks that the foreground state was dropped and that the focus
     * request abandoned is the same object the service requested focus with.
     */
    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertSame(service.focusRequest, audioManager.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void playsASoundAndRestartsItWhenPlayedAgain() {
        play(BELL);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("bell.mp3 (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertSame(service.focusRequest, audioManager.getLastAudioFocusRequest().audioFocusRequest);

        // After 2000 ms of play, playing the same sound again is expected to restart it at
        // position 0 rather than go on.
        playFor(2000);
        play(BELL);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void pausesAndResumes() {
        // Pausing with nothing playing leaves the state Stopped and posts no foreground
        // notification.
        send(service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());

        play(BELL);
        playFor(1000);
        send(service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // Time passed while paused does not move the position. The PAUSE_IF_PLAYING that follows
        // is a no-op, and PLAY_IF_PAUSED resumes at 1000.
        playFor(1000);
        send("com.sampledev.soundboard.action.PAUSE_IF_PLAYING", null);
        send("com.sampledev.soundboard.action.PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(1000, service.player.getCurrentPosition());
        // PLAY_IF_PAUSED while already playing, even with a URI, does not restart the sound, so
        // after the pause the position is still 1000.
        send("com.sampledev.soundboard.action.PLAY_IF_PAUSED", BELL);
        send("com.sampledev.soundboard.action.PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(1000, service.player.getCurrentPosition());
    }

    @Test
    public void stopsOnStopAndAtTheEndOfTheSound() {
        play(BELL);
        send(service.getStopAction(), null);
        assertStopped();
        assertNull(service.player);

        play(BELL);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // 11000 ms is past the 10000 ms duration, so the sound completes and the service is
        // expected to stop fully, as with the stop action.
        playFor(11_000);
        assertStopped();
    }

    @Test
    public void playsSkipsAndRewindsTheHandedOverPlaylist() {
        Playlist.Expander expander = new Playlist.Expander("list", "List");
        expander.addTracks(new String[] {"/sdcard/sounds/one.mp3", "/sdcard/sounds/two.mp3"},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio/mpeg", "audio/mpeg"});
        // The playlist is handed to AudioService before play, so a play action with no data starts
        // its first track.
        AudioService.onPlaylistLoaded(expander.build());
        play(null);
        assertEquals("One", service.getCurrentTitle());
        send(service.getSkipAction(), null);
        assertEquals("Two", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        playFor(3000);
        // After 3000 ms on the second track, rewind is expected to go back to 0 on that same
        // track.
        send(service.getRewindAction(), null);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals("Two", service.getCurrentTitle());
    }

    @Test
    public void playsAUrl() {
        send("com.sampledev.soundboard.action.URL", "https://sounds/stream.mp3");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("stream.mp3", service.getCurrentTitle());
    }

    @Test
    public void unpluggedHeadphonesAndLostFocusPause() {
        play(BELL);
        // A becoming-noisy broadcast, as sent when headphones are unplugged, is expected to pause
        // playback.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("com.sampledev.soundboard.action.PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // A transient focus loss pauses and drops focus, but the service is expected to stay in
        // the foreground.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
