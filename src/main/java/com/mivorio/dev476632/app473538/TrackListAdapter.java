/*
 * Playlist and cache can each be swapped through a setter, which redraws every row, and a null
 * playlist shows no rows. Each row's holder registers its click and context menu listeners once
 * and reads the row's position only when an event fires, so the position stays right after rows
 * move or are rebound. The state text of a row combines the cache's state for its uri with the
 * playlist's playback state.
 */
package com.mivorio.dev476632.app473538;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its title and its cache state, or for the playlist's current
 * track while it plays or is paused, that playback state. A tap goes to the click listener; a long
 * press opens the activity's context menu, which the context menu listener fills for the row. The
 * listener puts the row's position in its items' ids, so onContextItemSelected reads it there.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used only to turn cache states into their labels.
     */
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; onBindViewHolder is only called while getItemCount is above zero, so playlist
     * is non-null there.
     */
    private Playlist playlist;
    /**
     * May be null, and then rows show no cache state.
     */
    private AudioCacheContract audioCache;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, AudioCacheContract audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheContract audioCache) {
        this.audioCache = audioCache;
        // Every row is rebound, since any row's cache state may change.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null text clears the title a reused holder still shows from an earlier row.
        holder.titleText.setText((item != null) ? item.title : null);
        // Null when there is no item or no cache.
        CacheItem.CacheState state = (item != null && audioCache != null) ? audioCache.getState(item.uri) : null;
        if (playlist.isCurrentIndex(position)) {
            // While playing, a STREAMING state is kept and any other state, null included, becomes
            // PLAYING; while paused, any state becomes PAUSED. Other playback states keep the
            // cache state.
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = (state == CacheItem.CacheState.STREAMING) ? state : CacheItem.CacheState.PLAYING;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = CacheItem.CacheState.PAUSED;
            }
        }
        // Null clears the state text left from an earlier row.
        holder.stateText.setText((state != null) ? state.getLabel(context) : null);
    }

    /**
     * Not static, so it reaches the adapter's listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView stateText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.track_list_title);
            stateText = (TextView) itemView.findViewById(R.id.track_list_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION while the row is being removed; it is
            // passed on as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
