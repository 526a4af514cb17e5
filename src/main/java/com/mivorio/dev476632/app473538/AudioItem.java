package com.mivorio.dev476632.app473538;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type tells where the uri points: a file in the app's assets (under
 * the playlist's folder), a file on the device, a raw resource of the app, a remote file, a live
 * stream, or a podcast feed, which the playlist manager replaces by its episodes.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        LOCAL_FILE,
        EMBEDDED,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED,
        UNSUPPORTED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String date;
    /** In seconds; 0 when unknown. */
    public final int duration;
    public final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        date = builder.date;
        duration = builder.duration;
        type = builder.type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    /**
     * The item with an empty uri, standing for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.PODCAST_FEED;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A file on the device or in the assets; raw resources are isEmbedded.
     */
    public boolean isLocal() {
        return isLocalFile() || isAsset();
    }

    public boolean isEmbedded() {
        return type == Type.EMBEDDED;
    }

    public boolean isUnsupported() {
        return type == Type.UNSUPPORTED;
    }

    /**
     * The same track: the uri is equal, whatever the other fields hold.
     */
    public boolean isSame(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri = "";
        public String title;
        public String description;
        public String album;
        public String artist;
        public String date;
        public int duration;
        public Type type = Type.UNSUPPORTED;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
