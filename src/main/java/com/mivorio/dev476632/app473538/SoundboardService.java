/*
 * Plays short sounds through the AudioService machinery on the system stream. onStartCommand maps
 * each incoming action string to an inherited playback call, and the receiver registered in
 * onCreate turns the audio-becoming-noisy broadcast into a pause request through that same method.
 * Playing while already playing restarts the sound from zero, and onPrepared starts playback and
 * updates the notification once the player is ready. On API 26 and later the focus request is
 * built once and reused for every focus call.
 */
package com.mivorio.dev476632.app473538;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The pause intent goes straight into onStartCommand, not through the system, so
                // it reaches the getPauseAction branch and calls pause(true) at once.
                Intent intentPause = new Intent(getPauseAction(), null, context, AudioService.class);
                intentPause.putExtra("com.mivorio.dev476632.app473538.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intentPause, 0, 0);
            }
        }
    };

    /**
     * Null until buildAudioFocusRequest first runs; after that, the call returns this same object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent)
    {
        // Restart the sound from the beginning when it is already playing
        if ((state == PlaybackState.Playing) && (player != null) && (player.isSupported(MediaControls.Action.SEEK_TO))) player.seekTo(0);
        // The seek happens only when the player reports SEEK_TO support; super.play handles the
        // intent either way.
        super.play(intent);
    }

    @Override
    protected final void onSeekUpdate(String url, long timeMs)
    {
    }

    @Override
    final int getStreamType()
    {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getNotificationId()
    {
        return 2;
    }

    /**
     * These action strings are the values onStartCommand compares against; intents must carry
     * exactly these to be handled.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev476632.app473538.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev476632.app473538.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev476632.app473538.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev476632.app473538.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev476632.app473538.soundboard.action.REWIND";
    }

    @Override
    protected final void onTrackChanged(String url)
    {

    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest()
    {
        // Reusing one request matters because AudioManager matches abandonAudioFocusRequest
        // against the request that was granted. setWillPauseWhenDucked(true) makes the system
        // report a focus change to the listener instead of lowering the volume itself.
        if(focusRequest == null) {
            focusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void onFocusGained()
    {
        // At API level 26 and above the cached AudioFocusRequest is used; older versions use the
        // helper's request-less or stream-based overloads.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((audioFocus == AudioFocus.Focused)
                && (audioFocusHelper != null)
                && (audioFocusHelper.abandonFocus(this.buildAudioFocusRequest()))
                ) audioFocus = AudioFocus.NoFocus;
        }else if ((audioFocus == AudioFocus.Focused)
                && (audioFocusHelper != null)
                && (audioFocusHelper.abandonFocus())
                ) audioFocus = AudioFocus.NoFocus;
    }

    @Override
    final void onFocusLost()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((audioFocus != AudioFocus.Focused)
                && (audioFocusHelper != null)
                && (audioFocusHelper.requestFocus(this.buildAudioFocusRequest()))
                ) audioFocus = AudioFocus.Focused;
        }else if  ((audioFocus != AudioFocus.Focused)
                && (audioFocusHelper != null)
                && (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                ) audioFocus = AudioFocus.Focused;
    }

    @Override
    protected final void onPaused()
    {
    }

    @Override
    protected final void onStopped()
    {
    }

    @Override
    protected final void onCompleted()
    {
    }

    @Override
    protected final void onSkipped()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<SoundboardService>(this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        try {
            // Registered on the application context and unregistered on that same context in
            // onDestroy; exceptions from either call are swallowed, so a failed registration only
            // means noisy events go unhandled.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }catch (Exception e){}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }catch (Exception e){}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // A null intent does nothing and still returns START_NOT_STICKY.
        if (intent != null)
        {

            String action = intent.getAction();

            // Constants are compared on the left, so a null action matches nothing instead of
            // throwing.
            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev476632.app473538.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.mivorio.dev476632.app473538.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev476632.app473538.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Runs when the MediaPlayer finishes preparing: the state becomes Playing, then the
        // notification shows the title followed by the audio_notification_playing text in
        // parentheses, then playback starts.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
}
