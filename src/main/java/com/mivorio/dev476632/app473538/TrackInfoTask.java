package com.mivorio.dev476632.app473538;

/**
 * A running fetch of what the track info dialog shows; the dialog cancels it when it is closed
 * first. AsyncTask's own cancel serves it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
