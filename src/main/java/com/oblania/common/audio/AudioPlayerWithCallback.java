/*
 * Plays raw resources or files through one MediaPlayer at a time. Each play call builds a new
 * player, and start releases the current one before making the new one current, so a newer sound
 * cuts off an older one without running the older callback. Completion and playback errors go
 * through finish, while setup failures go through fail; both release their player and clear
 * mPlayer only if it still holds that player.
 */
package com.oblania.common.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one sound at a time with MediaPlayer and runs a callback on the main looper when it ends.
 * A sound that cannot be played ends at once, so whoever waits on the callback is not left
 * waiting.
 */
public class AudioPlayerWithCallback {

    private static final String TAG = "AudioPlayerWithCallback";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The current player, guarded by this object's lock; null when nothing plays.
     */
    private MediaPlayer mPlayer;

    public AudioPlayerWithCallback(Context context) {
        mContext = context;
    }

    /** Plays a raw resource, such as R.raw.pip_pip. */
    public void play(int rawResId, Runnable onEnd) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(rawResId);
            try {
                // The descriptor may be closed once setDataSource has returned, so it is closed
                // here even when the call fails.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            start(player, onEnd);
        } catch (IOException | RuntimeException e) {
            fail(player, "raw resource " + rawResId, e, onEnd);
        }
    }

    /** Plays an audio file. */
    public void play(String path, Runnable onEnd) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (path == null) {
                throw new IOException("no file to play");
            }
            player.setDataSource(path);
            start(player, onEnd);
        } catch (IOException | RuntimeException e) {
            fail(player, path, e, onEnd);
        }
    }

    private synchronized void start(MediaPlayer player, final Runnable onEnd) throws IOException {
        // Releasing the current player first keeps at most one player alive.
        stopCurrent();
        mPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish(mp, onEnd);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "playback error " + what + "/" + extra);
                finish(mp, onEnd);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onEnd runs only once.
                return true;
            }
        });
        // prepare is synchronous; if it throws, mPlayer already holds this player, and fail clears
        // it.
        player.prepare();
        player.start();
    }

    private void finish(MediaPlayer player, Runnable onEnd) {
        synchronized (this) {
            // Clears only its own player, never one that a later play call has made current.
            if (mPlayer == player) {
                mPlayer = null;
            }
        }
        player.release();
        if (onEnd != null) {
            onEnd.run();
        }
    }

    private void fail(MediaPlayer player, String what, Exception e, final Runnable onEnd) {
        Log.e(TAG, "cannot play " + what, e);
        synchronized (this) {
            if (mPlayer == player) {
                mPlayer = null;
            }
        }
        player.release();
        if (onEnd != null) {
            // Posted rather than run, so onEnd never runs inside the failing play call and always
            // runs on the main looper.
            mMainHandler.post(onEnd);
        }
    }

    /** Stops what is playing without running its callback. */
    private void stopCurrent() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
