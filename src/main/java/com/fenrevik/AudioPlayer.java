/*
 * Wraps one MediaPlayer and mirrors its state in a field. Each mutating method calls the
 * MediaPlayer first and then records the state that call leads to. The prepared, completion and
 * error callbacks record Prepared, Completed or Error before handing the event to the listeners
 * given at construction. This object is the MediaPlayer's only registered listener, so those
 * listeners see events only through it.
 */
package com.fenrevik;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps a MediaPlayer and keeps track of its state, so callers can ask whether an action is allowed
 * before they take it.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {
        Idle, Initialized, Preparing, Prepared, Started, Paused, Completed, Error, End
    }

    enum Action {
        START, PAUSE, SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;
    /**
     * Volatile because the MediaPlayer's callbacks may come in on another thread than the calls.
     */
    private volatile State state = State.Idle;

    AudioPlayer(
            MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener,
            MediaPlayer.OnErrorListener errorListener) {
        this.preparedListener = preparedListener;
        this.completionListener = completionListener;
        this.errorListener = errorListener;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Answers from the MediaPlayer's state diagram.
     */
    boolean isAllowed(Action action) {
        switch (action) {
            case PAUSE:
                // Pause is valid only while Started or Paused, so a Prepared or Completed player
                // answers false.
                return EnumSet.of(State.Started, State.Paused).contains(state);
            default:
                // START and SEEK_TO share this set, so a player that is Idle, Initialized,
                // Preparing, in Error or released answers false.
                return EnumSet.of(State.Prepared, State.Started, State.Paused, State.Completed).contains(state);
        }
    }

    void setAudioAttributes(AudioAttributes attributes) {
        mediaPlayer.setAudioAttributes(attributes);
    }

    void setDataSource(String source) throws IOException {
        mediaPlayer.setDataSource(source);
        // Set only after setDataSource returns; if it throws, the state keeps its previous value.
        state = State.Initialized;
    }

    void prepareAsync() {
        // Set before the call, so an onPrepared arriving on another thread writes Prepared after
        // this and is not overwritten by Preparing.
        state = State.Preparing;
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
        state = State.Started;
    }

    void pause() {
        mediaPlayer.pause();
        state = State.Paused;
    }

    void seekTo(int position) {
        // Seeking leaves the tracked state unchanged.
        mediaPlayer.seekTo(position);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void reset() {
        mediaPlayer.reset();
        // After reset the MediaPlayer takes a new data source, unlike after release, which ends in
        // End for good.
        state = State.Idle;
    }

    void release() {
        mediaPlayer.release();
        state = State.End;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.Prepared;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.Completed;
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.Error;
        // The listener's return value tells the MediaPlayer whether the error was handled; false
        // makes it also call onCompletion.
        return errorListener.onError(mp, what, extra);
    }
}
