/*
 * Wraps AudioManager focus calls for AudioService. The stream-type forms suit releases before
 * Android O and the AudioFocusRequest forms suit O and later. Focus changes reach the service
 * through this object as the listener.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and tells it when focus is gained or
 * lost. Each call returns whether the AudioManager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The legacy abandon names this listener, which must be the one the legacy request registered.
     */
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a full gain, including a transient or duck loss, counts as a loss
        // and pauses playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusGained();
        } else {
            service.onFocusLost();
        }
    }
}
