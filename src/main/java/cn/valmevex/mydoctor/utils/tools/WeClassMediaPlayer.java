/*
 * Plays one audio URL through a single MediaPlayer. prepare loads it asynchronously. start plays
 * at once or, before preparation ends, sets startWhenPrepared so that onPrepared starts it. A
 * refresh task copies the position to the seek bar and listener each second while playing. onError
 * sets failed, which nothing clears, so start returns false from then on.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * Plays a class's audio from its URL and keeps the seek bar and the listener in step with it.
 */
public class WeClassMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {

    public interface RefreshPositionListener {
        void currentPosition(int current);

        void totalTime(int total);
    }

    private static final int REFRESH_MS = 1000;

    private final SeekBar seekBar;
    private final String url;
    private final RefreshPositionListener listener;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler();
    private String wktId;
    private boolean prepared;
    private boolean startWhenPrepared;
    private boolean failed;

    /** Pauses when the sound would move from headphones to the speaker. */
    public IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Only pauses; registering it with intentFilter is left to the caller.
     */
    public BroadcastReceiver noisyAudioStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (prepared) {
                int current = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(current);
                listener.currentPosition(current);
            }
            // Reposts itself only while playing or waiting to play, so pause ends the loop and
            // start posts it again.
            if (isPlaying()) {
                handler.postDelayed(this, REFRESH_MS);
            }
        }
    };

    public WeClassMediaPlayer(Activity activity, SeekBar seekBar, String url, RefreshPositionListener listener) {
        this.seekBar = seekBar;
        this.url = url;
        this.listener = listener;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void setYGWktID(String wktId) {
        this.wktId = wktId;
    }

    /** Starts loading the audio; totalTime is reported once it is ready. */
    public void prepare() {
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A data source that cannot be opened is routed through onError, so it ends in the
            // same failed state as a later playback error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Plays now, or as soon as the audio is ready; false when it cannot play. */
    public boolean start() {
        if (failed) {
            return false;
        }
        if (!prepared) {
            startWhenPrepared = true;
            return true;
        }
        mediaPlayer.start();
        handler.post(refresh);
        return true;
    }

    public void pause() {
        // Clearing the flag cancels a start that is still waiting for preparation.
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        // A pending start counts as playing, which also keeps the refresh loop alive until
        // preparation ends.
        return startWhenPrepared || (prepared && mediaPlayer.isPlaying());
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /** Stops and frees the player. */
    public void unregister() {
        // Callbacks are removed before release so the refresh task never reads a released player.
        handler.removeCallbacks(refresh);
        prepared = false;
        startWhenPrepared = false;
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int total = mp.getDuration();
        // The seek bar maximum becomes the duration in milliseconds, so progress and position
        // share units.
        seekBar.setMax(total);
        listener.totalTime(total);
        handler.post(refresh);
        if (startWhenPrepared) {
            // Cleared before start so that isPlaying reflects the player itself from here on.
            startWhenPrepared = false;
            start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("WeClassMediaPlayer", "class " + wktId + ": cannot play " + url + " (" + what + ", " + extra + ")");
        failed = true;
        prepared = false;
        startWhenPrepared = false;
        // Returning true marks the error as handled, so the player does not go on to report
        // completion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffer percent is scaled to the bar's millisecond range: a maximum of 200000 at 40
        // percent gives 80000.
        seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek; the refresh task's own setProgress calls arrive with fromUser
        // false, so they do not seek back into the player.
        if (fromUser && prepared) {
            mediaPlayer.seekTo(progress);
            listener.currentPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
