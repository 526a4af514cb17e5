/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services, an audio player service and an audio cache service. onStart fetches the
 * playlist, shows the current track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters them, so every service field can be
 * null between those calls, and each use checks it first. User actions come from the play and
 * pause buttons, the seek bar, the context menu and the options menu; they either call a bound
 * service directly or send it a start intent. The services answer with broadcasts, which the
 * receivers match against the shown file before they update the seek bar, status text, blink timer
 * and menu items.
 */
package com.mivorio.dev476632.app473538;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev476632.app473538.CacheItem.CacheState;

import java.util.Date;

/**
 * The overrides up to onBackPressed return fixed settings that the base activity reads for its
 * toolbar, analytics and parent navigation.
 */
public class Podcast12302_Episode extends MivorioActivity
{
    /**
     * Bundle key for trackIndex. onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String STATE_KEY_TRACK = "Track";
    /**
     * Tag this screen writes into the audio service's playerType and sends as PLAYER_TYPE.
     * STATE_CHANGED broadcasts are applied only when they carry it, and a service playlist is
     * adopted only when the service reports it.
     */
    private static final int PLAYER_TYPE_EPISODE = 2;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Static, so every instance shares it. When it is false, the context menu offers no download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array is the first one onCreate searches when it looks for parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
    
    /**
     * Position of this podcast's entry in the activity class arrays, found in onCreate; it stays
     * -1 when no entry matches. loadTrack passes it to AppTitles.
     */
    int parentClassIndex = -1;
    
    /**
     * Position of the shown episode in playlist, or -1 while none is loaded. Many checks compare
     * it with the playlist's or the service's current index to decide whether the shown episode is
     * the one the player is on.
     */
    private int trackIndex = -1;
    
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Decides how playTrack handles a remote episode with no ready cached copy: STREAM plays the
     * URI at once, and any other mode downloads it first. onStart reloads it from preferences each
     * time, so a changed preference applies after returning to this screen.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    
    /**
     * Created while the activity is constructed, so its runnables run on that thread's looper.
     * Used to restore the status text a few seconds after a delete.
     */
    private final Handler handler = new Handler();
    
    /**
     * Comes from the playlist manager or from the audio service. When it has the same content as
     * the service's playlist, onServiceConnected swaps in the service's own instance, so
     * getCurrentIndex then follows the player.
     */
    private Playlist playlist;
    
    /**
     * Saved in onCreateOptionsMenu so visibility can be changed later without rebuilding the menu.
     * These are null until the menu has been created, and every user checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * All three receivers are registered here, so they only see broadcasts sent through the local
     * broadcast manager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Tint for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it, and keeps this starting value when the theme attribute cannot
     * be resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last swatch color from onToolbarSwatchReady. It is painted behind the controls bar and the
     * episode header.
     */
    private int headerColor;
    
    /**
     * Attached to the play button, and to the buttons area while nothing plays. It passes the
     * current playerMode, so the choice between stream and download follows the preference read in
     * onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Start or restart playing
            playTrack(playerMode);
            
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Attached to the pause button, and to the buttons area while the shown episode plays.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Pause
            pausePlayback();
        }
    }
    /**
     * One instance of each is kept, so setPlayPauseVisible can swap the buttons-area listener on
     * every state change without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * True when the cache holds no live or finished copy. Any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING counts, so NONE, CANCELLED, ERROR and PAUSED all allow a new
     * download. It returns false while the cache service is unbound, which hides download choices
     * until the service connects.
     */
    private boolean isDownloadable(String filename)
    {
        if (audioCacheService == null) return false;
        
        CacheState state = audioCacheService.getState(filename);
        return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING 
                 && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
    }
    /**
     * Used by updateMenuItems for the cancel item. A QUEUED file does not count here.
     */
    private boolean isDownloading(String filename)
    {
        if (audioCacheService == null) return false;
        
        CacheState state = audioCacheService.getState(filename);
        return (state == CacheState.DOWNLOADING);
    }
    /**
     * Used by the context menu and onPrepareOptionsMenu, so cancel is offered for a file still
     * waiting in the queue as well as for one being fetched.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (audioCacheService == null) return false;
        
        CacheState state = audioCacheService.getState(filename);
        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }
    /**
     * Returns NONE when the cache service is unbound, so callers treat the file as one the cache
     * has never seen.
     */
    private CacheState getCacheState(String filename)
    {
        return (audioCacheService != null) ? audioCacheService.getState(filename) : CacheState.NONE;
    }
    /**
     * True when the service is playing this playlist, on any track. Stop and rewind act only in
     * that case, because they address the service's current item rather than the shown one.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }
    /**
     * Reads the playlist's own current index. When playlist is the service's instance, that index
     * is the player's position, so this tells whether the player sits on the shown track.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    /**
     * Stricter than isCurrentTrack: it also needs a bound service, a matching playlist, and the
     * service's own currentIndex equal to trackIndex.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
               && audioService.currentIndex == trackIndex);
    }
    /**
     * Broadcasts identify files by URI. A null or empty name never matches, so a broadcast missing
     * its file extra is ignored.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }
    /**
     * URI of the shown episode, or an empty string when no playlist or item is loaded. The cache
     * calls and every receiver filter use this value.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
                
        return "";
    }
    
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set before
     * bindService, so that onStart and startAndBindService do not bind a second time while a
     * connection is pending. onStop clears both flags.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Runs after bindService succeeds. It decides whether the service takes this screen's playlist
     * or the screen takes the service's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioService = (AudioService)((ServiceBinder)rawBinder).service.get();
            // If the binder yields no service, serviceBound stays false and the screen is left
            // unchanged.
            if (audioService == null) return;

            serviceBound = true;
            
            // Sets the seek bar from what the service holds now, before the playlist checks below.
            // A later loadTrack or state broadcast refreshes it again.
            setupSeekBar();

            // Check if the requested playlist matches the current playlist in the service. If not,
            // hand this playlist to the service.
            if (playlist != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Same content: adopt the service's instance so that later index checks follow
                    // the player. If the content differs while the service is Preparing, Playing
                    // or Paused, neither branch runs and the service keeps its own playlist.
                    if (playlist.isSame(serviceList))
                    {
                        playlist = serviceList;
                    }
                    else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
                              && serviceList.playbackState != AudioService.PlaybackState.Playing
                              && serviceList.playbackState != AudioService.PlaybackState.Paused)
                    {
                        // Service playlist is not active, so replace it
                        audioService.setPlaylist(playlist);
                        // The tag lets a later connection from this kind of screen recognise the
                        // playlist as its own.
                        audioService.playerType = PLAYER_TYPE_EPISODE;
                    }
                }
                else
                {
                    // A missing or empty service playlist is always replaced by this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_EPISODE;
                }
                
                // Goto-track and the download items depend on which playlist the service now
                // holds, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                
                // Check if the current track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex 
                    && audioService.state == AudioService.PlaybackState.Paused)
                {
                    // The time starts blinking only if the service's paused item is the shown
                    // episode itself, not just an item at the same index.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSame(audioService.getCurrentItem()))
                    {
                        startBlink();
                    }
                }
            }
            else
            {
                // No playlist yet: take over the service's playlist if it belongs to this activity
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, the screen shows the service's playlist only when
                // the service was last used by this player type. The playlist must also name this
                // class as its detail activity, or carry a tag contained in the class name.
                // loadTrack then shows the service's current track.
                if (serviceList != null && serviceList.size() > 0)
                {
                    if (audioService.getPlayerType() == PLAYER_TYPE_EPISODE) 
                    {
                        String name = Podcast12302_Episode.this.getClass().getName();
                        if (name.equals(serviceList.detailActivityClassName) || name.contains(serviceList.activityTag))
                        {
                            playlist = serviceList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // The binding itself stays registered after a disconnect, so serviceBinding is left
            // set and onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * The cache holds each file's state and saved position. These drive the status text, the menus
     * and the seek bar.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).service.get();
            // Set even when the binder yields no service, so onStart does not bind again until
            // onStop clears it.
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // switchTo runs before preload. onStart repeats the same pair when the service is
                // already bound.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.preload("Podcast12302_cache.dat");
                
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        
                        // When the player is on the shown track, setupSeekBar shows its live
                        // position, so the stored position must not overwrite it.
                        boolean isCurrentFile = (audioService != null && playlist.isSame(audioService.getPlaylist())
                                                  && audioService.currentIndex == trackIndex);
                        if (!isCurrentFile) 
                        {
                            // Get last playback position from cache
                            restoreSeekProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on the cache state that was
                    // just read.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    /**
     * Handles the player broadcasts STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     * NOW_PLAYING_TEXT_CHANGED is registered but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check service state
            if ("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED".equals(action))
            {
                // Must be the exact name of a PlaybackState, because valueOf below throws for null
                // or for an unknown name.
                String playbackStatus = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.STATE");

                // Get type of player service that sent the broadcast
                int serviceType = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", 0);

                // Check if state change applies to the episode currently being displayed
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev476632.app473538.extra.CURRENT_ITEM");
                // The shown episode counts as playing only when the sender is this player type,
                // the playlist's current index equals trackIndex, and the broadcast item matches
                // the playlist's current item. Any other state broadcast puts this screen back to
                // its idle look.
                boolean thisFileIsPlaying = (serviceType == PLAYER_TYPE_EPISODE 
                                              && playlist != null && currentItem != null
                                              && playlist.getCurrentIndex() == trackIndex
                                              && currentItem.isSame(playlist.getCurrentItem()));
                if (thisFileIsPlaying)
                {
                    // Step through state changes for this episode
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStatus);
                    // Only Playing shows the pause button; every other state shows play.
                    setPlayPauseVisible((state == AudioService.PlaybackState.Playing));
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlink();
                        // A recorded cache state such as DOWNLOADED is shown in place of PLAYING;
                        // see resolveCacheState.
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                        showCacheStatus(CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlink();
                        // The shown status falls back to STOPPED, which showCacheStatus renders as
                        // empty text, when the cache has no state for the file.
                        showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlink();
                        if (playlist != null) 
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering text appears only for remote items the cache cannot
                            // serve yet. The early return also skips the goto-track refresh below.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isReady(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else
                    {
                        return; // Do nothing for other states
                    }

                    // Refresh Goto Track menu item if state is now Playing
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // Only reached for Playing. Paused and Stopped leave the goto item as it
                        // was.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Another episode or another player is active, so the shown episode returns to
                    // zero with the play button showing.
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar position when audio position changes, but only if the file is this file
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILE");
                // Positions for other files are ignored, so one playing episode cannot move the
                // bar of another.
                if (isCurrentFile(filename))
                {
                    // Position in milliseconds, as formatMillis shows it. It is 0 when the extra
                    // is missing.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.SEEK_POSITION", 0);

                    // Move seek bar position indicator
                    if (getSeekBar() != null)
                    {
                        // getSeekBar has just filled the seekBar field, so it is non-null here.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    
                    // Save the position in the audio cache
                    if (audioCacheService != null)
                    {
                        // Saving on every update lets loadTrack, setupSeekBar and
                        // restoreSeekProgress resume from this point later.
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev476632.app473538.broadcast.TRACK_CHANGED".equals(action))
            {
                // loadTrack returns without changes when the playlist has no item at this index.
                int newTrack = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", -1);

                // A TRACK_CHANGED broadcast for the track already shown is skipped, so the screen
                // is not rebuilt for no reason, and so is one while the service plays another
                // playlist, whose index means nothing here.
                if (newTrack != trackIndex && isPlaylistActive()) loadTrack(newTrack);
            }
            else if ("com.mivorio.dev476632.app473538.broadcast.ERROR".equals(action))
            {
                // The error status is shown whenever the player is bound; it is not filtered by
                // file.
                if (audioService != null)
                {
                    // Show error status
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }
    /**
     * Handles progress, cancel and error broadcasts from the downloader, each filtered to the
     * shown episode's URI. The filter registered in onStart also includes DOWNLOADED, which
     * matches none of the branches here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    long curProg = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.PROGRESS_BYTES", 0);
                    long totalProg = intent.getLongExtra("com.mivorio.dev476632.app473538.extra.TOTAL_BYTES", 0);
                    // A known total shows an "x of y" text and the progress bar. A total of 0, an
                    // unknown length, shows only the byte count and leaves the bar as it is.
                    if (totalProg > 0)
                    {
                        setStatusText(TimeFormatter.formatBytesProgress(context, curProg, totalProg, 
                                          context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update the download progress bar
                        int curInt = TimeFormatter.toProgressValue(curProg);
                        int totalInt = TimeFormatter.toProgressValue(totalProg);
                        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(curInt);
                            // Example: 4,000 of 10,000 bytes keeps the bar visible, and once the
                            // current count reaches the total the bar is hidden.
                            downloadProgress.setVisibility((curInt < totalInt) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatBytes(context, curProg, 
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    
                    // The download and cancel items change visibility as the cache state moves
                    // along.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    showCacheStatus(CacheState.CANCELLED);

                    // Hide progress bar
                    hideDownloadProgress();
                    
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app473538.FileDownloader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE");
                    // The message from the service is preferred. Without one, the generic ERROR
                    // label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) 
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }

                    // Hide progress bar
                    hideDownloadProgress();
                    
                    updateMenuItems();
                }
            }
        }
    }
    /**
     * Handles cache broadcasts for loading of the two cache files, the download lifecycle,
     * deletion, and direct state changes for a file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
                // Only the two cache files this screen uses trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12302_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0)
                {
                    if (filename.equals(getCurrentFile()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app473538.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // ALREADY_IN_CACHE is handled exactly like a finished download.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    // Hide download progress if active
                    hideDownloadProgress();
                    updateMenuItems();
                    
                    showCacheStatus(CacheState.DOWNLOADED);
                    
                    // Store the downloaded state in the cache, with the playback position if known
                    if (filename != null && audioCacheService != null && playlist != null)
                    {
                        // With a bound player, its current position is stored together with the
                        // new state, so the place reached during streaming survives. -1, used when
                        // the player is unbound, stores the state alone.
                        int pos = (audioService != null) ? audioService.getCurrentPosition() : -1;
                        if (pos != -1)
                        {
                            audioCacheService.setProgressState(filename, pos, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setState(filename, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.DELETED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    
                    // Show the current audio status again after a few seconds
                    if (handler != null)
                    {
                        // After 4,500 ms the status reverts to Playing or Paused when the player
                        // reports one. Otherwise it shows the file's cache state, which is
                        // normally no longer DOWNLOADED. The deleted text stays visible until
                        // then.
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying()) showCacheStatus(CacheState.PLAYING);
                                    else if (audioService.isPaused()) showCacheStatus(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                    {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    
                    // The toast appears at once, while the status text change is reverted later.
                    Toast.makeText(Podcast12302_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) 
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        showCacheStatus(CacheState.ERROR);
                    }
                    
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.STATUS");
                    if (statusString != null)
                    {
                        // STATUS must be an exact CacheState name, because valueOf throws
                        // otherwise. A missing extra is skipped by the null check.
                        CacheState state = CacheState.valueOf(statusString);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. Null means
     * not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean statusBlinkOn;
    
    /**
     * View references are looked up on first use and then kept. onStop clears statusText and
     * seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Makes the current time blink while the episode is paused: each tick flips its visibility.
     * Ticks change nothing until the time view has been looked up.
     */
    private BlinkTimer statusBlinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility((statusBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    
    /**
     * Looks the seek bar up only when the field is empty. Callers then use the field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Polls the player for its position once a second while it plays. It reposts itself only while
     * isPlaying, so one last update runs after a pause and then the loop ends. setupSeekBar starts
     * it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar == null || audioService == null) return;
            
            if (audioService.isPlaying() || audioService.isPaused())
            {
                // The bar moves only when the player is on the shown track, but the loop keeps
                // running for other tracks while the player plays.
                boolean isCurrentFile = (playlist != null && playlist.isSame(audioService.getPlaylist())
                                          && audioService.currentIndex == trackIndex);
                if (isCurrentFile)
                {
                    int pos = audioService.getCurrentPosition();
                    // Zero or negative positions show 0:00.
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    // Update progress once a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Applies the player's current state to the buttons, seek bar, blink and status, using the
     * same rules as the STATE_CHANGED handler. loadTrack calls it last, so this state wins over
     * the cached values set before it.
     */
    private void syncPlaybackState()
    {
        if (audioService == null) return;
        
        setPlayPauseVisible(audioService.isPlaying());
        
        // Sync seek bar and status
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startBlink();
            showCacheStatus(CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopBlink();
            if (playlist != null) 
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isReady(item.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }
    /**
     * The cache state wins over the fallback unless it is NONE. Example: playing a downloaded file
     * shows DOWNLOADED, while streaming a file the cache has never seen shows PLAYING.
     */
    private CacheState resolveCacheState(String filename, CacheState playingState)
    {
        // Check state in cache (if state is still NONE, use the passed in state)
        CacheState state = (audioCacheService != null) ? audioCacheService.getState(filename) : CacheState.NONE;
        return (state != CacheState.NONE) ? state : playingState;
    }

    /**
     * Looks the bar up if needed, but does not attach the seek listener; only setupSeekBar does
     * that.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    
    /**
     * Looks the bar up afresh, sets its range and position, attaches the seek listener and sets
     * the play and pause buttons. Without a bound player it returns before the listener is
     * attached.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        
        boolean isCurrentFile = 
            ((playlist != null && playlist.isSame(audioService.getPlaylist()))
              && audioService.currentIndex == trackIndex);
        
        // Live values are used only when the player has prepared the shown track. getDuration
        // becomes the bar's maximum, so progress is measured in the player's milliseconds.
        if (audioService.isPrepared() && isCurrentFile)
        {
            seekBar.setMax(audioService.getDuration());
            
            // Set current position
            int pos = audioService.getCurrentPosition();
            if (pos > 0)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            
            // Set total time
            int duration = audioService.getDuration();
            setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
            
            // Starts the once-a-second progressUpdater loop only while audio is actually playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            // Get cached progress
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null)
            {
                int cachePos = audioCacheService.getProgress(item.uri);
                if (cachePos > 0)
                {
                    seekBar.setProgress(cachePos);
                    setCurrentTime(TimeFormatter.formatMillis(cachePos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }
                
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress changes made by code are ignored, so only user drags seek and save.
                if (!fromUser || audioService == null) return;
                
                boolean isCurrentFile = 
                    ((playlist != null && playlist.isSame(audioService.getPlaylist()))
                      && audioService.currentIndex == trackIndex);
                // Dragging while the player is on another episode only moves the bar and saves the
                // position, and playTrack starts from it later.
                if (isCurrentFile) audioService.seekTo(progress);
                
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (audioCacheService != null) audioCacheService.setProgress(getCurrentFile(), progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Set play/pause visibility
        setPlayPauseVisible((audioService.isPlaying() && isCurrentFile));
    }
    
    /**
     * The position sent as SEEK_TO when playback starts, or 0 when the bar is missing.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    
    /**
     * Shown when the service plays this playlist on a track other than the shown one. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem == null) return;
        
        boolean show = (audioService != null && trackIndex != -1
                         && isPlaylistActive() && !isCurrentTrack());
        if (gotoTrackItem.isVisible() != show) 
        {
            gotoTrackItem.setVisible(show);

            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Sends the shown track to the player, or starts its download, depending on where the audio
     * comes from and on playerMode. Nothing happens without a playlist or with an index the
     * playlist rejects.
     */
    private void playTrack(PlayerMode playerMode)
    {
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) return;

        AudioItem item;

        if (audioService != null)
        {
            // A bound service gets the playlist first, so the TRACK_INDEX in the play intent
            // refers to it, and auto-play is turned on.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_EPISODE;
            audioService.setAutoPlay(true);
        }
        
        // Play local tracks directly; remote tracks are played from the cache, streamed or downloaded
        item = playlist.getItem(trackIndex);
        if (item == null) return;
        // Local and embedded items need no cache. The bar's position is passed as SEEK_TO and also
        // stored as the item's saved position.
        if (item.isLocal() || item.isEmbedded())
        {
            Intent startIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", trackIndex);
            startIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
            int seekTo = getSeekPosition();
            startIntent.putExtra("com.mivorio.dev476632.app473538.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekTo);
            showCacheStatus(CacheState.PLAYING);
            startAndBindService(startIntent);
        }
        else if (item.isUnsupported() || item.isRemote() == false)
        {
            // Unsupported items, and items that are neither local, embedded nor remote, are not
            // played.
            return;
        }
        else
        {
            // Remote items need the cache service to know whether a copy is ready, so playback
            // stops here with a toast while it is unbound.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // See if already downloaded and if so, play without asking
            else if (audioCacheService.isReady(item.uri))
            {
                Intent startIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                startIntent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
                int seekTo = getSeekPosition();
                startIntent.putExtra("com.mivorio.dev476632.app473538.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // STREAMING is shown only when the player is already on this file and reports
                // streaming; otherwise PLAYING is shown.
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                     && audioService.isStreaming() ? CacheState.STREAMING 
                                     : CacheState.PLAYING);
                startAndBindService(startIntent);
            }
            else
            {
                // STREAM mode plays the remote URI at once, without waiting for a download.
                if (playerMode == PlayerMode.STREAM)
                {
                    Intent startIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
                    int seekTo = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev476632.app473538.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // PLAYING is shown when the player is already on this file and reads it from
                    // the cache; otherwise STREAMING is shown.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) 
                                         && audioService.isPlayingFromCache() 
                                          ? CacheState.PLAYING : CacheState.STREAMING);
                    startAndBindService(startIntent);
                }
                else if (isDownloadable(item.uri))
                {
                    // Other modes download first, and the current position is saved so later
                    // playback resumes there. Nothing happens when isDownloadable is false, for
                    // example while the file is already queued or downloading.
                    String fromUri = item.uri;
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (NetworkUtils.isExternalStorageAvailable())
                        {
                            // Save current position
                            audioCacheService.setProgress(item.uri, getSeekPosition());

                            // A false result means the download was not started, and the user is
                            // told.
                            if (audioCacheService.download(fromUri, true) == false)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_download, 
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * true shows the pause button and makes a tap on the buttons area pause. false shows the play
     * button and makes a tap there start playback.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        
        // Clicks on the buttons area pause or play depending on the current state
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        
        if (playButton != null) playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the episode at newTrackIndex and makes it the shown track. It returns before changing
     * trackIndex when the playlist has no item there. Order: header texts, cache status, saved
     * position, duration, menus, and syncPlaybackState last so the player's state overrides the
     * cached status and position.
     */
    private void loadTrack(int newTrackIndex)
    {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) return;
        
        trackIndex = newTrackIndex;
        
        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0)
        {
            // Parsed dates become relative text with a minimum unit of one minute and abbreviated
            // wording. Unparseable dates are shown exactly as stored.
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null)
            {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(), 
                                DateUtils.MINUTE_IN_MILLIS, 
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = item.date;
            }
        }

        // Display title
        TextView label = null;
        if ((label = (TextView)findViewById(R.id.title_text)) != null)
        {
            label.setText(title);
        }
        
        // Display track line (e.g. X of Y)
        label = null;
        String displayText = null;
        if ((label = (TextView)findViewById(R.id.track_text)) != null)
        {
            if (trackIndex != -1 && playlist != null)
            {
                // The zero-based index becomes one-based: trackIndex 0 in a 12-item playlist
                // passes 1 and 12 to the x_of_y string.
                displayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (label != null)
                {
                    label.setText(displayText);
                    label.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                label.setVisibility(View.GONE);
            }
        }
        
        // Display date
        if ((label = (TextView)findViewById(R.id.date_text)) != null)
        {
            if (date != null && date.length() > 0) 
            {
                label.setText(date);
                label.setVisibility(View.VISIBLE);
            }
            else
            {
                label.setVisibility(View.GONE);
            }
        }
        
        // Display description
        if ((label = (TextView)findViewById(R.id.description_text)) != null)
        {
            label.setText((description != null) ? description : getString(R.string.no_description));
        }
        
        // Display artist info
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0)
        {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null)
            {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        // Update status (Downloaded, Queued, ...)
        updateCacheStatus(item.uri);
        // A running download keeps its progress bar; any other state hides it.
        if (getCacheState(item.uri) != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        
        // Restore the saved position for the requested track index
        restoreSeekProgress(item.uri);
        
        // Set Duration
        if (item.duration > 0)
        {
            // item.duration is in seconds while positions are in milliseconds, hence the factor
            // 1000: 1,800 seconds gives a maximum of 1,800,000. Items without a duration keep the
            // bar's previous range.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }

        // Show or hide goto current item menu item
        updateGotoTrackItem();
        
        // Update cache menu items
        updateMenuItems();
        
        // Sync playback controls with the audio service
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppTitles.getTitle(this, parentClassIndex)).append(")");
    }
    
    /**
     * Adds an item only once per menu, since several branches below can ask for the same id.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int stringResId)
    {
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, stringResId);
    }
    /**
     * Ids of the context menu items, matched in onContextItemSelected.
     */
    private static final int CTXT_MENUID_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXT_MENUID_DOWNLOAD = 12;
    private static final int CTXT_MENUID_CANCEL_DOWNLOAD = 13;
    private static final int CTXT_MENUID_STREAM = 14;
    private static final int CTXT_MENUID_PLAY = 15;
    private static final int CTXT_MENUID_PAUSE = 16;
    private static final int CTXT_MENUID_STOP = 17;
    private static final int CTXT_MENUID_REWIND = 18;
    private static final int CTXT_MENUID_DELETE = 19;
    
    /**
     * Items depend on where the episode lives. Episodes that are local, missing or already cached
     * get play, plus pause and stop when a player is bound. Remote uncached ones get download,
     * cancel, stream, pause and stop choices. Rewind and delete are checked in both cases. Nothing
     * is added while the cache service or the playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null) return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            // Download is only available if it's a remote episode that is not already in the cache
            if (item == null || !item.isRemote() || audioCacheService.isReady(getCurrentFile()))
            {
                // no download options are available if episode isn't a remote episode or is already in the cache
                if (audioService == null)
                {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) 
                    {
                        addContextMenuItem(menu, CTXT_MENUID_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) 
                    {
                        addContextMenuItem(menu, CTXT_MENUID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) 
                    {
                        addContextMenuItem(menu, CTXT_MENUID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addContextMenuItem(menu, CTXT_MENUID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            else
            {
                // Download choices need downloadEnabled and a cache state that allows a new
                // download.
                if (downloadEnabled 
                        && isDownloadable(getCurrentFile()))
                {
                    addContextMenuItem(menu, CTXT_MENUID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, CTXT_MENUID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addContextMenuItem(menu, CTXT_MENUID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                boolean streaming = false;
                if (audioCacheService != null)
                {
                    CacheState state = (audioCacheService != null) ? audioCacheService.getState(getCurrentFile()) : CacheState.NONE;
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. QUEUED, NONE, CANCELLED and ERROR all allow
                    // it.
                    streaming = (state != CacheState.STREAMING && state != CacheState.DOWNLOADING 
                                  && state != CacheState.DOWNLOADED && state != CacheState.PLAYING
                                  && state != CacheState.PAUSED);
                }
                if (streaming) addContextMenuItem(menu, CTXT_MENUID_STREAM, R.string.audio_context_menu_stream);
                if (isCurrentPlaying() && audioService.isPlaying())
                {
                    addContextMenuItem(menu, CTXT_MENUID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addContextMenuItem(menu, CTXT_MENUID_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears whenever the bar shows a position past 0, including a saved position
            // for an episode the player is not on.
            if (seekBar != null && seekBar.getProgress() > 0) 
            {
                addContextMenuItem(menu, CTXT_MENUID_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete needs a cached copy that is ready to play.
            if (audioCacheService.isReady(getCurrentFile()))
            {
                addContextMenuItem(menu, CTXT_MENUID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * Carries out the context menu actions. Download and delete call the bound cache service, or
     * send it a start intent when it is unbound; cancel needs the bound service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case CTXT_MENUID_PLAY:
                playTrack(playerMode);
                break;
            case CTXT_MENUID_STREAM:
                // Play the selected track
                playTrack(PlayerMode.STREAM);
                break;
            case CTXT_MENUID_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. Otherwise, PendingIntents that match on intent and request code
                        // are shared.
                        int requestCode = IdGenerator.next();
                        PendingIntent intentToPlay = Podcast12302.createPlayPendingIntent(
                                                         this, playlist, trackIndex, 
                                                         playlistItem.title, requestCode);
                        if (audioCacheService != null)
                        {
                            // The play PendingIntent travels with the download request, either
                            // directly or as the AUTOPLAY_INTENT extra.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, intentToPlay);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD", 
                                                   null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT", intentToPlay);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case CTXT_MENUID_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD", 
                                           null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CTXT_MENUID_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CTXT_MENUID_PAUSE:
                // Ignored unless the player is on the shown track.
                if (isCurrentPlaying()) pausePlayback();
                return true;
            case CTXT_MENUID_STOP:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.audio.action.STOP", 
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CTXT_MENUID_REWIND:
                if (isPlaylistActive())
                {
                    // Rewind acts on the player's current item. The cleared saved position is that
                    // item's, and the bar resets only when that item is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) 
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CTXT_MENUID_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DELETE", 
                                           null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
        
        return true;
    }
    
    /**
     * STOPPED and READY clear the text; every other state shows the label from getLabel.
     */
    private void showCacheStatus(CacheState state)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (state == CacheState.STOPPED || state == CacheState.READY) statusText.setText("");
            else statusText.setText(state.getLabel(this));
        }
    }
    /**
     * Used for free text such as buffering, byte counts and error messages. A later
     * showCacheStatus call overwrites it.
     */
    private void setStatusText(String s)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(s);
    }
    /**
     * Nothing changes while the cache service is unbound, so the previous text stays.
     */
    private void updateCacheStatus(String filename)
    {
        if (audioCacheService != null) showCacheStatus(audioCacheService.getState(filename));
    }
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }
    /**
     * Only positive saved positions are applied. Zero or less leaves the bar as it is.
     */
    private void restoreSeekProgress(String filename)
    {
        if (audioCacheService != null)
        {
            int cachePos = audioCacheService.getProgress(filename);
            if (cachePos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(cachePos);
                setCurrentTime(TimeFormatter.formatMillis(cachePos));
            }
        }
    }
    
    /**
     * Sets download, cancel and delete visibility from the cache state, and invalidates the menu
     * only if one of them changed. Download and cancel appear only for remote items with no ready
     * copy, and delete only when a copy is ready. Without the cache service or a playlist, all
     * three are hidden.
     */
    private void updateMenuItems()
    {
        boolean refresh = false;
        if (audioCacheService != null && playlist != null)
        {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean iconsEnabled = (item != null && item.isRemote() && !audioCacheService.isReady(filename));
            if (downloadItem != null)
            {
                boolean show = (iconsEnabled && isDownloadable(filename));
                if (downloadItem.isVisible() != show)
                {
                    downloadItem.setVisible(show);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean show = (iconsEnabled && isDownloading(filename));
                if (cancelDownloadItem.isVisible() != show)
                {
                    cancelDownloadItem.setVisible(show);
                    refresh = true;
                }
            }
            if (deleteItem != null)
            {
                boolean show = (audioCacheService.isReady(getCurrentFile()));
                if (deleteItem.isVisible() != show)
                {
                    deleteItem.setVisible(show);
                    refresh = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        
        if (refresh)
        {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }
    private void setTotalTime(String time)
    {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }
    /**
     * Starts the blink loop. stopBlink makes the time text visible again.
     */
    private void startBlink()
    {
        if (statusBlinkTimer != null) statusBlinkTimer.start(); 
    }
    private void stopBlink()
    {
        if (statusBlinkTimer != null && currentTimeText != null)
        {
            statusBlinkTimer.stop(); 
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A new bind is made only when none is active. If the player is already bound,
     * onServiceConnected will not run again, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent startIntent)
    {
        startService(startIntent);
        
        if (serviceBound == false)
        {
            // Bind to the service and retrieve binder in the onServiceConnected
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }
    /**
     * The file is marked PAUSED in the cache before the player is told to pause. Nothing happens
     * unless the player is on the shown track.
     */
    private void pausePlayback()
    {
        if (isCurrentPlaying())
        {
            if (audioCacheService != null)
            {
                // Pause - update cache state
                audioCacheService.setState(getCurrentFile(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.PAUSE", 
                                                null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Inflates the control bar, wires the buttons and their context menus, finds parentClassIndex
     * and reads the saved track. The playlist itself is fetched and shown in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12302_activity_title);
        
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            // Inflate play/pause buttons
            controlsView.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with the stub's.
            controlsView.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (controlsView.inflate() == null) controlsView.setVisibility(View.GONE);
        }

        // Set button listeners
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) 
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) 
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);
        
        if (parentClassIndex == -1)
        {
            // Find the position of the parent class name in the activity class arrays
            int[] values = { R.array.activity_000_classes,
                                R.array.hidden_activity_classes };
            // Each array entry is a class name relative to the package. The first match wins, and
            // the outer loop stops once one is found. Example: a matching entry at position 4 of
            // the first array gives parentClassIndex 4, and the hidden array is not searched.
            for (int value : values)
            {
                String[] classNames = getResources().getStringArray(value);
                String packagePrefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++)
                {
                    String name = packagePrefix + classNames[index];
                    if ("com.mivorio.dev476632.app473538.Podcast12302".equals(name))
                    {
                        parentClassIndex = index;
                        break;
                    }
                }
                if (parentClassIndex != -1) break;
            }
        }
        
        // Set track if it was saved in bundle
        if (savedInstanceState != null)
        {
            // onStart shows this restored index with loadTrack once it has fetched the playlist.
            trackIndex = savedInstanceState.getInt(STATE_KEY_TRACK);
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }
        
        // Load the track passed in the launching intent
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // This local variable hides the trackIndex field; loadTrack sets the field.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12302_PlaylistManager.getPlaylist();

                // Load the selected track
                loadTrack(trackIndex);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 asks applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);
    }
    
    /**
     * Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
     * manage.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Keep menu items so their visibility can be updated later
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Actions that open another screen break out of the switch to startActivity; the others return
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {       
        Intent intent;
        
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Advance to the current track if the playlist is still active
                int toastMessage;
                // Jumps to the playlist's current track. -1 means nothing is current, and a toast
                // says so.
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                        return true;
                    }
                    
                    toastMessage = R.string.no_current_track;
                }
                else
                {
                    toastMessage = R.string.error_no_playlist;
                }
                
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.share:
            {
                // The shared text is the episode title, then whichever of artist, album and
                // publication date exist in parentheses, then the URI, all wrapped in the
                // listening_to string. Example: with artist and album known and an unparseable
                // date it becomes "Title (Artist, Album) uri".
                String body = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        String podcastTitle = playlistItem.title;
                        String artist = playlistItem.artist;
                        String album = playlistItem.album;
                        String pubDate = playlistItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            podcastTitle += " (";
                            if (hasArtist)
                            {
                                podcastTitle += artist;
                                if (hasAlbum)
                                {
                                    podcastTitle += (", " + album);
                                }
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null)
                                    {
                                        podcastTitle += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                podcastTitle += album;
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null)
                                    {
                                        podcastTitle += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null)
                                {
                                    podcastTitle += (DateUtils.formatDateTime(this, parsedDate.getTime(), 
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            podcastTitle += ")";
                        }
                        podcastTitle += " ";
                        podcastTitle += playlistItem.uri;
                        
                        body = podcastTitle;
                    }
                    // With a playlist, title becomes the built text, which is empty when the item
                    // is missing. Only without a playlist is the screen title shared.
                    title = body;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                break;
                
            // Play Controls Menu Selection
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.audio.action.STOP", 
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    // Same as the context menu rewind: it acts on the player's current item.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null)
                        {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) 
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
                
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.delete(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DELETE", 
                                           null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
                
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        
        startActivity(intent);
        
        return true;
    }
    
    /**
     * Runs whenever the menu is shown or invalidated, and recomputes every managed item. Goto
     * needs this playlist to be the service's and a current index other than -1 and trackIndex.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean active = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(active && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean iconsEnabled = (item != null && item.isRemote() && !audioCacheService.isReady(filename));
            if (downloadItem != null) downloadItem.setVisible(iconsEnabled && isDownloadable(filename));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(iconsEnabled && isQueuedOrDownloading(filename));
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.isReady(getCurrentFile()));
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Replaces the stored intent so getIntent returns the new one, takes the manager's playlist
     * when it has one, and shows the requested track when an index is given.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast12302_PlaylistManager.getPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) loadTrack(newIndex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        // The blink timer's handler would otherwise keep ticking for the destroyed screen.
        if (statusBlinkTimer != null) statusBlinkTimer.stop();
        super.onDestroy();
    }
 
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_TRACK, trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Fetches the playlist, shows a track, reads playerMode, binds both services and registers the
     * receivers. Each step is guarded, so another onStart before onStop does not bind or register
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Load playlist if it is not set yet
        if (playlist == null)
        {
            playlist = Podcast12302_PlaylistManager.getPlaylist();
        }
        
        if (playlist != null)
        {
            // A track that is already known, from saved state or an earlier display, wins over the
            // launch intent's index.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                // Check if the launching intent included a track index
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Reload the player mode in case it was changed in the preferences
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The player is only bound here, with a START action and the player type. It is started
        // later through startAndBindService when something plays.
        if (!serviceBound && !serviceBinding)
        {
            // Bind to the audio service
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.START", 
                    null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service to check whether file has been downloaded
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds.
            Intent startIntent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.START", 
                                       null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.preload("Podcast12302_cache.dat");
        }

        // Register broadcast receiver to receive AudioService actions
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app473538.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app473538.broadcast.ERROR");
            // Each filter carries CATEGORY_DEFAULT. A broadcast must match one of its actions and
            // its categories to be delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        
        // Register broadcast receiver to receive FileDownloader download updates
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        // Register broadcast receiver for download messages from the AudioCacheService
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Show current seek position of audio file
        setupSeekBar();
    }

    /**
     * Saves the cache, then releases both bindings and all receivers. The flags and fields are
     * reset so the next onStart binds and registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        // A bind still waiting for its connection is released as well, so the next start binds
        // again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next lookup finds the views again.
        statusText = null;
        seekBar = null;
    }

    /**
     * toolbarColor -1 means no swatch color, so the header is left alone and only the tint is
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorPrimary)
    {
        if (toolbarColor != -1)
        {
            headerColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(headerColor);
            LinearLayout headerBackgroundLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerBackgroundLayout != null) headerBackgroundLayout.setBackgroundColor(headerColor);
        }

        applyToolbarColor(colorPrimary);
    }
    
    /**
     * Sets tintColor and paints play, pause and the texts with it. -1 derives a contrast color
     * from the toolbar theme. If the theme attribute resolves to 0, the current tintColor is
     * reused.
     */
    private void applyToolbarColor(int colorPrimary)
    {
        if (colorPrimary == -1)
        {
            // Derive the color from the toolbar theme
            int id = ScreenUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                colorPrimary = ScreenUtils.getContrastColor(ScreenUtils.getThemeColor(this, id));
                tintColor = colorPrimary;
            }
        }
        else
        {
            tintColor = colorPrimary;
        }
        
        ImageView playButtonLocal = (ImageView)findViewById(R.id.play);
        if (playButtonLocal != null)
        {
            // SRC_IN draws the tint only where the icon is opaque, so the icon keeps its shape in
            // the new color.
            playButtonLocal.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonLocal = (ImageView)findViewById(R.id.pause);
        if (pauseButtonLocal != null)
        {
            pauseButtonLocal.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeLocal = (TextView)findViewById(R.id.time_current);
        if (currentTimeLocal != null)
        {
            currentTimeLocal.setTextColor(tintColor);
        }
        TextView statusTextLocal = (TextView)findViewById(R.id.status_text);
        if (statusTextLocal != null)
        {
            statusTextLocal.setTextColor(tintColor);
        }
        TextView totalTimeLocal = (TextView)findViewById(R.id.time_total);
        if (totalTimeLocal != null)
        {
            totalTimeLocal.setTextColor(tintColor);
        }
        TextView trackTextLocal = (TextView)findViewById(R.id.track_text);
        if (trackTextLocal != null)
        {
            trackTextLocal.setTextColor(tintColor);
        }
        TextView dateTextLocal = (TextView)findViewById(R.id.date_text);
        if (dateTextLocal != null)
        {
            dateTextLocal.setTextColor(tintColor);
        }
    }
}
