package com.mivorio.dev476632.app473538;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {
    public static class Screen extends Activity
            implements TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
        int clicked = -1;
        int chosen = -1;

        public void onTrackClick(int position) {
            clicked = position;
        }

        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            menu.add(15, position, 0, "Play");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            chosen = item.getItemId();
            return true;
        }
    }

    private final Map<String, CacheItem.CacheState> states = new HashMap<>();
    private final AudioCacheContract cache = new AudioCacheContract() {
        public CacheItem.CacheState getState(String key) {
            return states.containsKey(key) ? states.get(key) : CacheItem.CacheState.NONE;
        }

        public int getProgress(String key) {
            return -1;
        }
    };

    private RecyclerView list(Screen screen, Playlist playlist) {
        RecyclerView recycler = new RecyclerView(screen);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new TrackListAdapter(screen, screen, screen, playlist, cache));
        screen.setContentView(recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static String state(RecyclerView recycler, int position) {
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return ((TextView) recycler.getChildAt(position).findViewById(R.id.track_list_state)).getText().toString();
    }

    @Test
    public void theCurrentRowShowsThePlaybackStateOverItsCacheStateAndOthersTheirCacheState() {
        Playlist playlist = AudioServiceTest.playlist(Playlist.RepeatMode.OFF, "http://h/a.mp3", "http://h/b.mp3");
        states.put("http://h/a.mp3", CacheItem.CacheState.DOWNLOADING);
        states.put("http://h/b.mp3", CacheItem.CacheState.DOWNLOADED);
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView recycler = list(Robolectric.setupActivity(Screen.class), playlist);
        assertEquals("Episode a", ((TextView) recycler.getChildAt(0).findViewById(R.id.track_list_title)).getText().toString());
        assertEquals("Downloading", state(recycler, 0));
        assertEquals("Playing", state(recycler, 1));
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals("Paused", state(recycler, 1));
        playlist.playbackState = AudioService.PlaybackState.Stopped;
        assertEquals("Downloaded", state(recycler, 1));
    }

    @Test
    public void aTapAndTheLongPressMenusChoiceReachTheScreenWithTheRowsPosition() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        RecyclerView recycler = list(screen, AudioServiceTest.playlist(Playlist.RepeatMode.OFF, "http://h/a.mp3", "http://h/b.mp3"));
        recycler.getChildAt(1).performClick();
        assertEquals(1, screen.clicked);
        recycler.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, screen.chosen);
    }
}
