package com.mivorio.dev476632.app473538;

/**
 * How the episode screen plays an episode that is not in the cache: stream it, or download it first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
