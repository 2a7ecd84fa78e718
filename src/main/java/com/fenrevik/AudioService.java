package com.fenrevik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Base player service
 *
 * This class owns the player, audio focus and the foreground notification, and plays single sounds
 * or the tracks of the playlist the playlist manager hands over. Subclasses name the actions, the
 * stream and the focus request, and start a prepared sound in onPrepared.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState {
        Stopped, Paused, Playing
    }

    enum FocusState {
        Focused, NoFocus
    }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * Static, so the playlist handed over by the playlist manager, from its worker thread, reaches
     * whichever player instance runs.
     */
    private static Playlist playlist = null;
    /**
     * Reset to 0 on every handover, so it stays within a new, shorter list.
     */
    private static int trackIndex = 0;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player = null;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper = null;
    private String source = null;
    private String sourceTitle = null;

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Synchronized with moveToTrack so a handover can't interleave with a move.
     */
    private static synchronized void handOver(Playlist newPlaylist) {
        playlist = newPlaylist;
        trackIndex = 0;
    }

    /**
     * Moves step tracks on, wrapping at the end; step 0 gives the current track. Null when there is
     * no track to play.
     */
    private static synchronized Playlist.Track moveToTrack(int step) {
        if (playlist == null || playlist.tracks.isEmpty()) {
            return null;
        }
        // With 3 tracks at index 2, step 1 gives (2 + 1) % 3 = 0, the first track.
        trackIndex = (trackIndex + step) % playlist.tracks.size();
        return playlist.tracks.get(trackIndex);
    }

    abstract int getStreamType();

    abstract int getFocusGain();

    abstract AudioFocusRequest getFocusRequest();

    abstract void requestFocus();

    abstract void releaseFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onSourceChanged(String newSource);

    protected abstract void onPositionChanged(String newSource, long position);

    protected abstract void onStreamStart();

    protected abstract void onStreamStop();

    protected abstract void onStreamError();

    protected abstract void onStreamReset();

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        // Channels exist from Android O on. Creating the same id again only updates its name. Low
        // importance means no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Gives up player, notification and focus before the service goes.
        stopPlayback();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Plays the sound the intent's data names, a file path or a URL, unless it is the one already
     * playing. With none, a paused sound resumes and a stopped player plays the playlist's current
     * track.
     */
    void play(Intent intent) {
        String newSource = intent != null ? intent.getDataString() : null;
        if (newSource != null) {
            // The source already playing is left alone. A paused one restarts from the beginning,
            // since setSource prepares it anew.
            if (playbackState != PlaybackState.Playing || !newSource.equals(source))
                setSource(newSource, null);
        } else if (playbackState == PlaybackState.Paused && player != null) {
            // Paused with no player falls to the last branch instead. If the player is still
            // preparing, START is refused below and starting is left to onPrepared.
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        } else if (playbackState != PlaybackState.Playing) {
            // The playlist's current track; with no playlist or no tracks nothing happens.
            playTrack(0);
        }
    }

    void playUrl(Intent intent) {
        // Unlike play, this restarts even the source already playing.
        if (intent.getData() != null)
            setSource(intent.getDataString(), null);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    /**
     * Pauses a playing sound where it is. A stopped player is left alone when ignoreIfStopped is
     * set, else it is marked paused, so that a sound still being prepared counts as paused too.
     */
    void pause(boolean ignoreIfStopped) {
        if (ignoreIfStopped && playbackState == PlaybackState.Stopped)
            return;
        // When the player can't pause yet, for example while preparing, only the state changes.
        if (player != null && player.isAllowed(AudioPlayer.Action.PAUSE)) {
            player.pause();
            // Reports where the sound stopped, in milliseconds.
            onPositionChanged(source, player.getCurrentPosition());
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
        setPlaybackState(PlaybackState.Paused);
    }

    void skip() {
        playTrack(1);
    }

    void rewind() {
        // Only in Prepared, Started, Paused or Completed; otherwise nothing seeks and nothing is
        // reported.
        if (player != null && player.isAllowed(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(0);
            onPositionChanged(source, 0);
        }
    }

    void stopPlayback() {
        // Runs in full even when already stopped, so onStreamStop can come more than once. The
        // player goes first, then the notification and focus.
        if (player != null) {
            player.release();
            player = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        onStreamStop();
        stopForeground(true);
        releaseFocus();
    }

    void startPlayer() {
        // Focus is asked for even when the player can't start yet.
        requestFocus();
        if (player != null && player.isAllowed(AudioPlayer.Action.START)) {
            player.start();
            onStreamStart();
        }
    }

    void setPlaybackState(PlaybackState newState) {
        playbackState = newState;
    }

    /**
     * The track's title, else the sound's file name.
     */
    String getCurrentTitle() {
        if (sourceTitle != null)
            return sourceTitle;
        return source != null ? Uri.parse(source).getLastPathSegment() : "";
    }

    /**
     * Shows the foreground notification with the given text, and actions that send this service's
     * own intents back to it.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(text)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .setShowWhen(false);
        addAction(builder, android.R.drawable.ic_media_rew, R.string.audio_action_rewind, getRewindAction());
        addAction(builder, android.R.drawable.ic_media_play, R.string.audio_action_play, getPlayAction());
        addAction(builder, android.R.drawable.ic_media_pause, R.string.audio_action_pause, getPauseAction());
        addAction(builder, android.R.drawable.ic_delete, R.string.audio_action_stop, getStopAction());
        addAction(builder, android.R.drawable.ic_media_next, R.string.audio_action_skip, getSkipAction());
        // The same id each time replaces the notification; the first call makes the service
        // foreground.
        startForeground(R.id.audio_player_notification, builder.build());
    }

    private void addAction(NotificationCompat.Builder builder, int icon, int title, String action) {
        // Aimed at the concrete subclass. The intents differ by action, so request code 0 still
        // gives a distinct PendingIntent per action.
        Intent intent = new Intent(action, null, this, getClass());
        // Android 12 and later require a mutability flag; immutable keeps the intent as built.
        builder.addAction(icon, getString(title), PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private void playTrack(int step) {
        Playlist.Track track = moveToTrack(step);
        if (track != null)
            setSource(track.file, track.title);
    }

    /**
     * Loads the sound into the player and prepares it asynchronously; onPrepared starts it. A
     * sound that ends stops playback, one that fails is reported and stops it.
     */
    private void setSource(String newSource, String title) {
        // Title null means getCurrentTitle falls back to the file name.
        source = newSource;
        sourceTitle = title;
        if (player == null) {
            // One player per service, reused through reset until stopPlayback releases it. A
            // finished sound stops playback, with no move to the next track.
            player = new AudioPlayer(
                    this,
                    mediaPlayer -> stopPlayback(),
                    (mediaPlayer, what, extra) -> {
                        onStreamError();
                        stopPlayback();
                        // Handled, so no completion callback follows the error.
                        return true;
                    });
        } else {
            // reset brings the player back to Idle, the only state that takes a new data source.
            player.reset();
            onStreamReset();
        }
        try {
            player.setAudioAttributes(getAudioAttributes());
            player.setDataSource(newSource);
            onSourceChanged(newSource);
            player.prepareAsync();
        } catch (Exception ex) {
            onStreamError();
            stopPlayback();
        }
    }
}
