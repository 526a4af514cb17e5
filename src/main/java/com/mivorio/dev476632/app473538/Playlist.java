package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with the index of the current one and the modes that move it. The id names
 * the playlist; the part before its first "/" is the tag of the activity it belongs to.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum SortMode {
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one finished.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final Random random = new Random();

    public final String id;
    public final String title;
    public final String folder;
    public final String detailActivityClassName;
    public final String activityTag;
    public final List<AudioItem> items;
    public final long lastUpdated;
    public int currentIndex;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode;
    public SortMode sortMode;
    public RepeatMode repeatMode;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        detailActivityClassName = builder.detailActivityClassName;
        activityTag = (id != null) ? id.split("/", 2)[0] : null;
        items = builder.items;
        lastUpdated = builder.timestamp;
        shuffleMode = builder.shuffleMode;
        sortMode = builder.sortMode;
        repeatMode = builder.repeatMode;
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The index of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track and tells whether there is one. A finished track is played again
     * under ONE_TRACK; shuffle picks another track at random; ALL_TRACKS wraps from the last
     * track to the first, while OFF ends there.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size() > 1) {
            int index;
            do {
                index = random.nextInt(size());
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        return moveTo(currentIndex + 1);
    }

    /**
     * Moves to the track before, wrapping to the last under ALL_TRACKS.
     */
    public boolean previous() {
        return moveTo(currentIndex - 1);
    }

    private boolean moveTo(int index) {
        if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) index = (index + size()) % size();
        if (!isValidIndex(index)) return false;
        currentIndex = index;
        return true;
    }

    /**
     * Runs before two playlists are compared field by field; nothing needs preparing here.
     */
    public static void beforeCompare() {
    }

    /**
     * True when the podcast's track list names a feed, whose episodes the playlist manager fetches.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Podcast12302_track_types)) {
            if (AudioItem.Type.PODCAST_FEED.name().equals(type)) return true;
        }
        return false;
    }

    /**
     * The same playlist: the id is equal, whatever the tracks and modes are now.
     */
    public boolean isSame(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public static class Builder {
        public enum State {
            STARTED,
            CANCELLED,
            FINISHED
        }

        public String id;
        public String title;
        public String folder;
        public String detailActivityClassName;
        public List<AudioItem> items = new ArrayList<>();
        public long timestamp;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public State state;

        public Builder(Context context) {
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }
}
