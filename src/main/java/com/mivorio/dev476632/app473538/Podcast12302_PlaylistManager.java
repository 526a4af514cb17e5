/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a JSON
 * playlist from app-private storage, SAVE writes the pending playlist to one, and EXPAND builds a
 * playlist from four parallel string-array resources, fetching RSS feeds in place of feed entries.
 * The static pendingPlaylist is the hand-off in both directions, so callers set it before sending
 * SAVE or EXPAND, and status records the current step for the static getters on any thread. Each
 * outcome goes out as a local broadcast named PREFIX + ".broadcast." + name, carrying the
 * request's extras and the status name.
 */
package com.mivorio.dev476632.app473538;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the podcast's playlist on its worker thread. Playlists go in and out
 * through the static pending slot; results go out as local broadcasts under getPrefix().
 */
public class Podcast12302_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager";
    /**
     * Extra keys are built from this string, which differs from PREFIX, so callers must use it and
     * not PREFIX for extras.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app473538.PlaylistManager.extra.";

    /**
     * volatile so writes made on the worker thread are seen by getters called on other threads.
     */
    private static volatile Playlist pendingPlaylist;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Podcast12302_PlaylistManager() {
        super("Podcast12302_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public static Intent createLoadIntent(Context context, String fileName) {
        // Only the file name is set; without MAX_AGE_MILLISECS, load uses Long.MAX_VALUE, and no
        // file is rejected for its age.
        Intent intent = new Intent(PREFIX + ".action.LOAD", null, context, Podcast12302_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    public static void setPendingPlaylist(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    public static Playlist getPendingPlaylist() {
        return pendingPlaylist;
    }

    /**
     * The playlist last handed to or made by the manager.
     */
    public static Playlist getPlaylist() {
        // The same field as getPendingPlaylist; after a successful LOAD or EXPAND it holds the
        // result.
        return pendingPlaylist;
    }

    public static boolean isRunning(Context context) {
        // LOADING, SAVING and EXPANDING count as running; every other status is idle or finished.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing runs and nothing is broadcast.
        if (intent == null) return;
        String action = intent.getAction();
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        if ((PREFIX + ".action.LOAD").equals(action)) {
            load(intent, fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE));
        } else if ((PREFIX + ".action.SAVE").equals(action)) {
            // Saves whatever pendingPlaylist holds when this intent is handled, not when it was
            // sent.
            save(intent, fileName, pendingPlaylist);
        } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            // An intent with any other action is ignored without a broadcast.
            expand(intent, fileName);
        }
    }

    /**
     * A missing, unreadable or too old file gives PLAYLIST_NOT_LOADED.
     */
    private void load(Intent intent, String fileName, long maxAge) {
        status = PlaylistStatus.LOADING;
        Playlist playlist = null;
        try {
            // A missing file throws FileNotFoundException, an IOException; an unknown mode or type
            // name makes valueOf throw IllegalArgumentException; all end as not loaded.
            playlist = fromJson(new JSONObject(readFile(fileName)));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Reported as PLAYLIST_NOT_LOADED.
        }
        // With maxAge 3600000 and a file saved two hours ago, 7200000 > 3600000 and the file is
        // rejected. A failed load leaves pendingPlaylist as it was.
        if (playlist == null || System.currentTimeMillis() - playlist.lastUpdated > maxAge) {
            status = PlaylistStatus.NOT_LOADED;
            broadcast("PLAYLIST_NOT_LOADED", intent);
        } else {
            pendingPlaylist = playlist;
            status = PlaylistStatus.LOADED;
            broadcast("PLAYLIST_LOADED", intent);
        }
    }

    private void save(Intent intent, String fileName, Playlist playlist) {
        status = PlaylistStatus.SAVING;
        try {
            // Turning a missing playlist into an IOException sends it down the same ERROR_SAVING
            // path as a write failure.
            if (playlist == null) throw new IOException("No playlist to save");
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            status = PlaylistStatus.SAVED;
            broadcast("PLAYLIST_SAVED", intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            // SAVE and EXPAND failures share the ERROR broadcast; receivers tell them apart by the
            // STATUS extra, ERROR_SAVING or ERROR_EXPANDING.
            broadcast("ERROR", intent);
        }
    }

    /**
     * Builds the playlist from the four track arrays, with the pending playlist's id and settings.
     * A feed entry is replaced by the episodes of the feed it names.
     */
    private void expand(Intent intent, String fileName) {
        status = PlaylistStatus.EXPANDING;
        // Read once, so the id, title, folder, detail class and modes come from the playlist set
        // before this intent, although pendingPlaylist is replaced below.
        Playlist settings = pendingPlaylist;
        Resources res = getResources();
        // All four resource ids must be passed: a missing extra gives 0, which is not a valid
        // resource id, and getStringArray then throws Resources.NotFoundException.
        String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        Playlist.Builder builder = new Playlist.Builder(this);
        if (settings != null) {
            builder.id = settings.id;
            builder.title = settings.title;
            builder.folder = settings.folder;
            builder.detailActivityClassName = settings.detailActivityClassName;
            builder.sortMode = settings.sortMode;
            builder.shuffleMode = settings.shuffleMode;
            builder.repeatMode = settings.repeatMode;
        }
        try {
            // The arrays are parallel by index, so titles, descriptions and types must each be at
            // least as long as files.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // Each types entry must be the exact name of an AudioItem.Type constant.
                item.type = AudioItem.Type.valueOf(types[i]);
                // A feed entry is replaced in place by its episodes: files [a.mp3, feedUrl, b.mp3]
                // with a three-episode feed give five items in that order, and the feed entry's
                // own title and description are dropped.
                if (item.type == AudioItem.Type.PODCAST_FEED) {
                    builder.items.addAll(fetchFeed(files[i]));
                } else {
                    builder.items.add(item.build());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_EXPANDING;
            broadcast("ERROR", intent);
            return;
        }
        // This timestamp is what a later load compares against its maximum age.
        builder.timestamp = System.currentTimeMillis();
        // currentIndex of the new playlist starts at 0; the earlier playlist's index is not
        // carried over.
        pendingPlaylist = builder.build();
        status = PlaylistStatus.EXPANDED;
        // The save runs on this thread before PLAYLIST_EXPANDED goes out, so receivers get
        // PLAYLIST_SAVED or ERROR first, and the expanded broadcast then carries SAVED or
        // ERROR_SAVING as its status.
        if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
            save(new Intent(intent).setAction(PREFIX + ".action.SAVE"), fileName, pendingPlaylist);
        }
        broadcast("PLAYLIST_EXPANDED", intent);
    }

    private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
        // Connect timeout 15 s, read timeout 30 s; a null user agent leaves the platform default.
        HttpURLConnection connection = NetworkUtils.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 15000, 30000);
        // A non-HTTP URL gives null from openConnection and fails the expansion as an IOException.
        if (connection == null) throw new IOException("Not an HTTP feed: " + url);
        try {
            // Only 200 is accepted; a redirect HttpURLConnection does not follow itself, such as
            // http to https, ends here as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            // parseFeed reads the whole stream before the finally disconnects.
            return parseFeed(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * RSS 2.0: each item's title, description, enclosure url, pubDate, itunes:duration and
     * itunes:author, with the channel's title as album.
     */
    static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed tags arrive as the literal names "itunes:duration" and
        // "itunes:author"; a feed binding that namespace to another prefix does not match them.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the XML declaration or default.
        parser.setInput(in, null);
        List<AudioItem> episodes = new ArrayList<>();
        String album = null;
        boolean sawChannel = false;
        AudioItem.Builder item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events; the "x".equals(name) comparisons below handle that.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("channel".equals(name)) {
                    sawChannel = true;
                } else if ("item".equals(name)) {
                    item = new AudioItem.Builder();
                    item.type = AudioItem.Type.REMOTE_FILE;
                    item.album = album;
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    // Outside an item, only the first title becomes album, normally the channel's;
                    // album is copied into each item when its <item> starts.
                    if (item != null) item.title = parser.nextText();
                    else if (album == null) album = parser.nextText();
                } else if (item != null && "description".equals(name)) {
                    item.description = parser.nextText();
                } else if (item != null && "pubDate".equals(name)) {
                    item.date = parser.nextText().trim();
                } else if (item != null && "itunes:duration".equals(name)) {
                    item.duration = parseDuration(parser.nextText());
                } else if (item != null && "itunes:author".equals(name)) {
                    item.artist = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                // Items without a non-empty enclosure url are dropped: ten items, two without
                // enclosures, give eight episodes.
                if (item.uri != null && item.uri.length() > 0) episodes.add(item.build());
                item = null;
            }
        }
        // A document with no <channel> start tag, such as an Atom feed, fails even if it parsed
        // cleanly.
        if (!sawChannel) throw new XmlPullParserException("No RSS channel");
        return episodes;
    }

    /**
     * "H:MM:SS", "M:SS" or plain seconds; 0 when unreadable.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723 and "90" gives 90; "1:xx" or an empty
            // string throws NumberFormatException and gives 0.
            for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the reply to their request, for
        // example by FILENAME.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        // The status after the step, such as "ERROR_SAVING", is what receivers read.
        intent.putExtra(EXTRA + "STATUS", status.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String readFile(String fileName) throws IOException {
        InputStream in = openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
            // Decoded as UTF-8, the encoding save writes in.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // org.json drops a key whose value is null, so null fields are left out and come back
            // as null through optString on load.
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("date", item.date).put("duration", item.duration).put("type", item.type.name()));
        }
        // currentIndex is saved but playbackState is not; the three modes must be non-null, since
        // name() is called on them.
        return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                .put("detailActivityClassName", playlist.detailActivityClassName)
                .put("lastUpdated", playlist.lastUpdated).put("currentIndex", playlist.currentIndex)
                .put("sortMode", playlist.sortMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name()).put("items", items);
    }

    private Playlist fromJson(JSONObject json) throws JSONException {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = json.optString("id", null);
        builder.title = json.optString("title", null);
        builder.folder = json.optString("folder", null);
        builder.detailActivityClassName = json.optString("detailActivityClassName", null);
        // lastUpdated, the three mode names and items are required: the get methods throw
        // JSONException when a key is missing, and load catches it.
        builder.timestamp = json.getLong("lastUpdated");
        builder.sortMode = Playlist.SortMode.valueOf(json.getString("sortMode"));
        builder.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = object.getString("uri");
            item.title = object.optString("title", null);
            item.description = object.optString("description", null);
            item.album = object.optString("album", null);
            item.artist = object.optString("artist", null);
            item.date = object.optString("date", null);
            // optInt gives 0 when duration is absent.
            item.duration = object.optInt("duration");
            item.type = AudioItem.Type.valueOf(object.getString("type"));
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        // Set after build because the builder has no index field; an absent key gives 0, and an
        // index outside the list makes getCurrentItem return null.
        playlist.currentIndex = json.optInt("currentIndex");
        return playlist;
    }
}
