/*
 * A soundboard playback service that maps action strings, all built from one prefix, onto the
 * player operations it inherits from AudioService. Intents arrive through onStartCommand, which
 * dispatches on the action; the becoming-noisy receiver registered in onCreate feeds a pause
 * intent into the same path. Audio focus is requested and released through focusHelper, with
 * focusState recording the result. On Android O and later this uses a cached AudioFocusRequest,
 * and on older versions a stream-type request. play() rewinds an already playing clip to position
 * 0 before delegating.
 */
package com.fenrevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Player service
 *
 * This class handles basic player functions and handles all intents related to the player. The
 * user interface can base its commands on the ones defined in here for functionality to work.
 */
public class SoundboardService extends AudioService {

    // Intent names
    private static final String INTENT_ACTION_PREFIX = "com.sampledev.soundboard.action.";
    /**
     * Built lazily by getFocusRequest and then kept, so that requesting and abandoning focus use
     * the same object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent) {

        // The position is reset to 0 only when playback is already running and the player allows
        // seeking; otherwise super.play receives the player unchanged.
        if (playbackState == PlaybackState.Playing && player != null) {
            if (player.isAllowed(AudioPlayer.Action.SEEK_TO))
                player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onSourceChanged(String newSource) {
    }

    @Override
    protected final void onPositionChanged(String newSource, long position) {
    }

    @Override
    protected final void onStreamStart() {
    }

    @Override
    protected final void onStreamStop() {
    }

    @Override
    protected final void onStreamError() {
    }

    @Override
    protected final void onStreamReset() {
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /**
     * These getters return the same strings onStartCommand compares against, so an intent built
     * from them reaches the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return INTENT_ACTION_PREFIX + "PLAY";
    }

    @Override
    public final String getPauseAction() {
        return INTENT_ACTION_PREFIX + "PAUSE";
    }

    @Override
    public final String getStopAction() {
        return INTENT_ACTION_PREFIX + "STOP";
    }

    @Override
    public final String getSkipAction() {
        return INTENT_ACTION_PREFIX + "SKIP";
    }

    @Override
    public final String getRewindAction() {
        return INTENT_ACTION_PREFIX + "REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {

        // Built only once, because abandoning focus matches on the request object, and
        // releaseFocus must pass the same instance that was used to request.
        if (focusRequest == null) {
            focusRequest =
                    new AudioFocusRequest.
                            Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
                            setAudioAttributes(getAudioAttributes()).
                            setAcceptsDelayedFocusGain(true).
                            setWillPauseWhenDucked(true).
                            setOnAudioFocusChangeListener(focusHelper).
                            build();
        }

        return focusRequest;
    }

    private BroadcastReceiver noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {

                    // ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the
                    // speaker, for example when headphones are unplugged.
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        Intent pauseIntent =
                                new Intent(
                                        INTENT_ACTION_PREFIX + "PAUSE",
                                        null,
                                        context,
                                        AudioService.class).putExtra("com.sampledev.extra.IGNORE_PAUSE_IF_STOPPED", true);
                        // Calls onStartCommand directly instead of starting the service, so the
                        // pause runs at once in this instance through the PAUSE branch.
                        onStartCommand(
                                pauseIntent,
                                0,
                                0);
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    // Override onCreate to register the becoming-noisy receiver
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, which onDestroy also uses to unregister; any
            // failure is swallowed, so the service starts even without the receiver.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    // Override onDestroy to unregister the becoming-noisy receiver
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering throws if the receiver was never registered, for example after a
            // failed register in onCreate; the catch keeps destroy from failing.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once MediaPlayer has finished preparing; the state and notification text change
        // before startPlayer, so both already read as playing when the sound begins.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatch on the intent action
        if (intent != null) {

            final String action = intent.getAction();

            if ((INTENT_ACTION_PREFIX + "PLAY").equals(action)) {
                play(intent);
            } else if ((INTENT_ACTION_PREFIX + "PAUSE").equals(action)) {
                pause(true);
            } else if ((INTENT_ACTION_PREFIX + "SKIP").equals(action)) {
                skip();
            } else if ((INTENT_ACTION_PREFIX + "STOP").equals(action)) {
                stopPlayback();
            } else if ((INTENT_ACTION_PREFIX + "REWIND").equals(action)) {
                rewind();
            } else if ((INTENT_ACTION_PREFIX + "URL").equals(action)) {
                playUrl(intent);
            } else if ((INTENT_ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((INTENT_ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {

        // Each branch asks only when focus is not already held and sets Focused only if
        // focusHelper reports success, so repeated calls do not stack requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.request(getFocusRequest()))
                focusState = FocusState.Focused;
        } else {
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestWithType(AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;

        }

    }

    /**
     * Release audio focus
     */
    @Override
    final void releaseFocus() {

        // Mirrors requestFocus: NoFocus is set only when focus is currently held and the abandon
        // call succeeds, and the O path passes the cached request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonRequest(getFocusRequest()))
                focusState = FocusState.NoFocus;
        } else {
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandon())
                focusState = FocusState.NoFocus;

        }

    }
}
