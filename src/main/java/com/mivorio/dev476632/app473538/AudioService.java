/*
 * Drives one MediaPlayer at a time through MediaControls: playItem releases the old player, builds
 * a new one and prepares it asynchronously, and onPrepared starts it, taking audio focus on the
 * way. The state field is mirrored into the playlist, and each change is sent as a STATE_CHANGED
 * local broadcast carrying the current item. Commands arrive through onStartCommand; completion
 * and errors come back from the player and lead on to the next item or to stop. A bound
 * AudioCacheService, once connected, supplies downloaded files for remote items, and while
 * playing, a handler repeats a position broadcast every second.
 */
package com.mivorio.dev476632.app473538;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of its playlist, or a single uri, with a MediaPlayer. Screens bind it (START)
 * and send it their actions; it answers with local broadcasts. Subclasses change the action
 * strings and the hooks (onPrepared, onTrackChanged, onSeekUpdate, onPaused, onStopped,
 * onCompleted, onSkipped, onFocusGained, onFocusLost).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playItem until onPrepared; isPrepared counts only Playing and Paused.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocus,
        Focused
    }

    /**
     * setState also copies this into the playlist's playbackState.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null before the first item and after releasePlayer, which removes positionUpdater before
     * dropping the player because the runnable reads it.
     */
    MediaControls player;
    /**
     * Set on a granted request or a gain and cleared on a successful abandon or a loss;
     * startPlayback asks for focus only while this is NoFocus.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Only carried along: each PLAY intent may replace it, and STATE_CHANGED echoes it.
     */
    public int playerType;
    /**
     * The playlist index of the item playing; -1 for a single uri.
     */
    public int currentIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean useCache = true;
    private AudioCacheService audioCacheService;
    /**
     * Until this connects, audioCacheService is null and remote items stream.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects AudioCacheService's binder to be a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };
    /**
     * Set for each item in playItem; the public getters use it only while not stopped.
     */
    private boolean playingFromCache;
    /**
     * Consulted only in onCompleted.
     */
    private boolean autoPlay = true;
    /**
     * Where the prepared item starts, or -1 for where it stands.
     */
    private int pendingSeek = -1;
    /**
     * Cached by buildAudioFocusRequest so that focus can be abandoned with the request that took
     * it.
     */
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A Handler built with no looper uses the looper of the constructing thread, here the
     * service's main thread, so player callbacks and updates share one thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reports the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            onSeekUpdate(currentItem.uri, player.getCurrentPosition());
            // Reschedules itself until removeCallbacks stops it in pause, onCompletion or
            // releasePlayer.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy unbinds.
        bindService(new Intent("com.mivorio.dev476632.app473538.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // From O on, the audio_player channel must exist before updateNotification posts on it;
        // IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing first stops the position updates and the player before the cache binding goes
        // away.
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only starts the service; a null intent or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The first seven actions are compared through the getters, so a subclass that renames
            // them is matched; the last three strings are fixed.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev476632.app473538.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev476632.app473538.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev476632.app473538.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // another start is pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev476632.app473538.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev476632.app473538.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev476632.app473538.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev476632.app473538.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev476632.app473538.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.mivorio.dev476632.app473538.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev476632.app473538.audio.action.REWIND";
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current index when absent), from SEEK_TO when given.
     * The item already prepared keeps its player: it plays on, or resumes. A PLAYLIST_ID naming
     * another playlist than the service's has PLAYLIST_LOAD_INTENT load it first.
     */
    void play(Intent intent) {
        // Without PLAYER_TYPE the previous value stays.
        playerType = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", playerType);
        int seekTo = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.SEEK_TO", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_LOAD_INTENT");
        // A load needs both extras and a different id: with playlist "a" loaded, an intent for "b"
        // loads first, while one for "a" plays at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylistAndPlay(intent, loadIntent);
            return;
        }
        // With no playlist and nothing to load, the request is dropped.
        if (playlist == null) return;
        int index = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // All three must hold; while the item is still Preparing this falls to playIndex, which
        // starts preparing it again.
        if (index == currentIndex && item.isSame(currentItem) && isPrepared()) {
            if (seekTo >= 0) seekTo(seekTo);
            // A playing item keeps playing; only the seek applies.
            if (isPaused()) playPrepared();
        } else {
            playIndex(index, seekTo);
        }
    }

    /**
     * Fires the playlist manager's load intent and plays once its PLAYLIST_LOADED has arrived.
     */
    private void loadPlaylistAndPlay(final Intent playIntent, PendingIntent loadIntent) {
        String prefix = playIntent.getStringExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_MANAGER_PREFIX");
        // The receiver is registered before the load intent is sent, so a reply that comes at once
        // is not missed.
        IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered first, so it acts on one reply only.
                localBroadcastManager.unregisterReceiver(this);
                setPlaylist(Podcast12302_PlaylistManager.getPendingPlaylist());
                // With the load intent gone, play skips the load branch even if the ids still
                // differ, so it cannot loop.
                playIntent.removeExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_LOAD_INTENT");
                play(playIntent);
            }
        }, filter);
        try {
            // If the intent is canceled, the exception is printed and nothing plays.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the uri in the intent's data, outside the playlist.
     */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri == null) return;
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // A uri with an http or https scheme counts as remote and may come from the cache;
        // anything else, such as a content uri or a file path, is taken as a local file.
        builder.type = (uri.startsWith("http://") || uri.startsWith("https://"))
                ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LOCAL_FILE;
        // -1 keeps the playlist's own index untouched and makes onCompleted stop instead of
        // advancing.
        currentIndex = -1;
        playItem(builder.build(), -1);
    }

    void playIfPaused(Intent intent) {
        // Playing or Preparing items are left alone.
        if (isPaused()) play(intent);
    }

    /**
     * Pauses the prepared item. A pause asked for gives up audio focus; one on losing focus has
     * none to give.
     */
    void pause(boolean abandonFocus) {
        // During Preparing this does nothing, so the item still starts once it is prepared.
        if (!isPrepared()) return;
        handler.removeCallbacks(positionUpdater);
        player.pause();
        if (abandonFocus) abandonAudioFocus();
        setState(PlaybackState.Paused);
        onPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void stop() {
        // Releasing the player also stops the position updates; stopForeground(true) removes the
        // notification before the Stopped state is broadcast.
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        onStopped();
    }

    void next() {
        // Plays only when the playlist reports that it moved.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex(), -1);
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            playIndex(playlist.getCurrentIndex(), -1);
        }
    }

    /**
     * Ends the current item before its end; onSkipped decides what follows.
     */
    void skip() {
        // stop broadcasts Stopped before onSkipped runs; by default onSkipped calls next, and if
        // the playlist does not move the service stays stopped.
        stop();
        onSkipped();
    }

    void rewind() {
        seekTo(0);
    }

    public void seekTo(int positionMs) {
        // Does nothing before preparation or when the player reports SEEK_TO unsupported.
        if (isPrepared() && player.isSupported(MediaControls.Action.SEEK_TO)) player.seekTo(positionMs);
    }

    private void playIndex(int index, int seekTo) {
        // Both indexes are set together so the service and the playlist agree.
        currentIndex = index;
        playlist.setCurrentIndex(index);
        playItem(playlist.getItem(index), seekTo);
    }

    /**
     * Prepares a new player for the item; onPrepared starts it. A remote item plays from its
     * downloaded file when the cache is in use and holds it.
     */
    private void playItem(AudioItem item, int seekTo) {
        // Releasing first keeps a single player alive at a time.
        releasePlayer();
        currentItem = item;
        // Kept until startPlayback, since the seek needs a prepared player.
        pendingSeek = seekTo;
        // Local files, assets and raw resources never consult the cache.
        String cachedPath = (useCache && item.isRemote()) ? getCachedFilePath(item.uri) : null;
        playingFromCache = (cachedPath != null);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(getStreamType());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new MediaControls(mediaPlayer, !item.type.isLiveStream());
        // currentIndex is already set here, by playIndex or to -1 by playUrl, so TRACK_CHANGED
        // carries the new index.
        onTrackChanged(item.uri);
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        try {
            if (playingFromCache) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Only playlist items are assets, so playlist is set here. With folder "talks" and
                // uri "a.mp3" the asset opened is "talks/a.mp3"; a null or empty folder opens
                // "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else if (item.isEmbedded()) {
                // For a uri "intro" this names the raw resource intro of this package.
                mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.uri));
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the player's callback.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failed source goes through onError, so the ERROR broadcast and stop happen as for
            // a player error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The downloaded file of a remote item as it lies in the cache folder, or null to stream it.
     */
    private String getCachedFilePath(String uri) {
        // Without the cache service, or with the item not marked ready, the item streams.
        if (audioCacheService == null || !audioCacheService.isReady(uri)) return null;
        String path = audioCacheService.getCacheFilePath(audioCacheService.getFilePath(uri));
        // A file deleted since it was recorded makes the item stream instead.
        return new File(path).exists() ? path : null;
    }

    private void releasePlayer() {
        // Removed first, since the runnable reads player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // playPrepared is shared with resuming from pause.
        playPrepared();
    }

    private void playPrepared() {
        setState(PlaybackState.Playing);
        // updateNotification also puts the service in the foreground.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Takes audio focus, goes to the pending position and starts the prepared player.
     */
    void startPlayback() {
        // Focus is asked for only when not held, with the request object from O on and the stream
        // type before; a refusal leaves audioFocus at NoFocus, but playback still starts.
        if (audioFocus != AudioFocus.Focused
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                        : audioFocusHelper.requestFocus(getStreamType()))) {
            audioFocus = AudioFocus.Focused;
        }
        if (pendingSeek >= 0 && player.isSupported(MediaControls.Action.SEEK_TO)) player.seekTo(pendingSeek);
        // Cleared so a later resume does not jump back to the same position.
        pendingSeek = -1;
        player.start();
        // Removing before posting keeps a single update chain, for example when resuming from
        // pause.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void abandonAudioFocus() {
        // A failed abandon leaves audioFocus at Focused.
        if (audioFocus == AudioFocus.Focused
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(positionUpdater);
        // Stopped is set before onCompleted, so a following playIndex moves on to Preparing.
        setState(PlaybackState.Stopped);
        onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message names the current title, which stop does not clear.
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.ERROR")
                .putExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE",
                        getString(R.string.error_playing_track, getCurrentTitle())));
        stop();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    void setState(PlaybackState newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step.
        if (playlist != null) playlist.playbackState = newState;
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev476632.app473538.extra.STATE", newState.name())
                .putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", playerType)
                .putExtra("com.mivorio.dev476632.app473538.extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so every receiver of
        // these broadcasts must add CATEGORY_DEFAULT to its filter, as loadPlaylistAndPlay does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the notification shown.
        startForeground(getNotificationId(), notification);
    }

    int getNotificationId() {
        return 1;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        // The attributes carry only the legacy stream type, so getStreamType overrides apply on O
        // and later too.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Built once: focus is abandoned with the request that took it.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        // The same request object must be passed to abandon as to request, so it is built on first
        // use and reused.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void onFocusGained() {
        // Only records the gain; a paused item stays paused.
        audioFocus = AudioFocus.Focused;
    }

    void onFocusLost() {
        audioFocus = AudioFocus.NoFocus;
        // Pauses without abandoning, since the focus is already gone.
        pause(false);
    }

    /**
     * The default hooks broadcast; subclasses may replace or extend them.
     */
    protected void onTrackChanged(String url) {
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.TRACK_CHANGED")
                .putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", currentIndex));
    }

    protected void onSeekUpdate(String url, long timeMs) {
        broadcast(new Intent("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED")
                .putExtra("com.mivorio.dev476632.app473538.extra.FILE", url)
                .putExtra("com.mivorio.dev476632.app473538.extra.SEEK_POSITION", (int) timeMs));
    }

    protected void onPaused() {
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onStopped() {
    }

    /**
     * A finished item is followed by the next one (the same one under ONE_TRACK) while autoplay
     * is on; the service stops after the last one, or after a single uri.
     */
    protected void onCompleted() {
        if (autoPlay && playlist != null && currentIndex != -1
                && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    /**
     * By default the next item is played, when the playlist moves.
     */
    protected void onSkipped() {
        next();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Neither currentIndex nor the current player changes; the next play uses the new list.
        this.playlist = playlist;
    }

    /**
     * Never null: AudioItem.empty() when nothing was played.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        // Compared by uri with the empty item, so an item whose uri is "" counts as no track.
        return !currentItem.isSame(AudioItem.empty());
    }

    /**
     * The item's title, else its uri, else the no_track text.
     */
    String getCurrentTitle() {
        if (!TextUtils.isEmpty(currentItem.title)) return currentItem.title;
        // An item with no title but uri "a.mp3" shows "a.mp3".
        return hasCurrentTrack() ? currentItem.uri : getString(R.string.no_track);
    }

    /**
     * What NOW_PLAYING_TEXT_CHANGED announces: the current title, or no_track once stopped.
     */
    public String getNowPlayingTitle() {
        return isStopped() ? getString(R.string.no_track) : getCurrentTitle();
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The player has prepared the current item: it plays or is paused.
     */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /**
     * The milliseconds played of the prepared item, or -1.
     */
    public int getCurrentPosition() {
        // -1 while Stopped or Preparing.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds of the prepared item, or -1.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isStreaming() {
        // True while Preparing too, once a remote item is not taken from the cache.
        return !isStopped() && currentItem.isRemote() && !playingFromCache;
    }

    public boolean isPlayingFromCache() {
        return !isStopped() && playingFromCache;
    }
}
