package com.mivorio.dev476632.app473538;

/**
 * What a Shoutcast server's status page (7.html) tells of its stream: the seven comma-separated
 * values of its body, in their order. The empty instance stands for none.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(new String[]{"0", "0", "0", "0", "0", "0", ""});

    public final int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Throws NumberFormatException or ArrayIndexOutOfBoundsException for values not in the page's
     * form.
     */
    StreamMetadata(String[] values) {
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
