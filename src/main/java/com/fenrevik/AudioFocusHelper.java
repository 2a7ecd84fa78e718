package com.fenrevik;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of a player service, and pauses its sound when
 * focus is lost. Each call answers whether the AudioManager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Used with the AudioFocusRequest API. The listener is whichever one the request carries, not
     * this helper.
     */
    boolean request(AudioFocusRequest focusRequest) {
        return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Uses the stream-type call, with this helper as listener and the gain the service names.
     */
    boolean requestWithType(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, service.getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonRequest(AudioFocusRequest focusRequest) {
        return audioManager.abandonAudioFocusRequest(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandon() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Focus changes that are losses are negative, gains positive.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any loss, transient or duckable too, pauses. A regain only marks focus and resumes
        // nothing; zero changes nothing.
        if (focusChange < 0) {
            service.focusState = AudioService.FocusState.NoFocus;
            service.pauseIfPlaying();
        } else if (focusChange > 0) {
            service.focusState = AudioService.FocusState.Focused;
        }
    }
}
