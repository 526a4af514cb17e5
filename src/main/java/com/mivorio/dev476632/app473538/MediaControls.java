/*
 * Wraps the MediaPlayer that AudioService plays from, forwarding start, pause, seek, position,
 * duration and release to it unchanged; callers check isSupported before calling seekTo, since a
 * stream built as not seekable has no position to move to.
 */
package com.mivorio.dev476632.app473538;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the item that AudioService plays. A live stream has no position to seek to.
 */
class MediaControls {
    enum Action {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    private final boolean seekable;

    MediaControls(MediaPlayer mediaPlayer, boolean seekable) {
        this.mediaPlayer = mediaPlayer;
        this.seekable = seekable;
    }

    boolean isSupported(Action action) {
        // Only SEEK_TO depends on the seekable flag; every other action is supported.
        return action != Action.SEEK_TO || seekable;
    }

    void seekTo(int positionMs) {
        mediaPlayer.seekTo(positionMs);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        mediaPlayer.release();
    }
}
