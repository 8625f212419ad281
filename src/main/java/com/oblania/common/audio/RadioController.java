/*
 * Drives push-to-talk audio by reacting to RadioStateMachine: each state the machine enters makes
 * update start the matching work, and that work fires the next trigger when it ends. Recording
 * writes a raw file whose path is kept in mFilePath. Encoding converts it on a background thread
 * to the same path with "pcm" replaced by "mp3". Sending hands that file to the AudioBroadcaster
 * set through prepareForUpload and reports the result through UploadListener on the main thread.
 * Clips waiting in the shared play queue are played one per PLAY cycle after a beep, and returning
 * to IDLE or finishing a send with clips still queued triggers PLAY again.
 */
package com.oblania.common.audio;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblania.common.R;
import com.oblania.common.audio.RadioStateMachine.RadioState;
import com.oblania.common.audio.RadioStateMachine.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class RadioController implements Observer {

    private static final String TAG = "RadioController";
    /**
     * All five values go to AudioConverter during encoding; NUM_CHANNELS and SAMPLE_RATE describe
     * the recorded input as mono at 8000.
     */
    public static final int BITRATE = 32, MODE = 1, QUALITY = 2,
            NUM_CHANNELS = 1, SAMPLE_RATE = 8000;

    private AudioBroadcaster mAudioBroadcaster;
    private AudioPlayerWithCallback mPlayer;
    private SpeechRecorder mRecorder;
    private RadioStateMachine mStateMachine;
    private UploadListener mListener;
    private Queue<String> mPlayQueue;

    private String mFilePath;

    /**
     * Returns the last path segment of the encoded name, e.g. mFilePath "/d/rec.pcm" gives
     * "rec.mp3"; before any recording mFilePath is null, and the resulting NullPointerException is
     * rethrown as IllegalStateException.
     */
    public String getFilename() throws IllegalStateException {
        try {
            String filename = getFilenameEncoded();
            String[] split = filename.split("/");
            return split[split.length-1];
        } catch (NullPointerException e) {
            throw new IllegalStateException("filename not yet stored");
        }
    }
    
    private String getFilenameEncoded(){
        // replace swaps every occurrence of "pcm", not only the extension: "/pcmdir/a.pcm" becomes
        // "/mp3dir/a.mp3".
        return mFilePath.replace("pcm", "mp3");
    }

    public RadioController(RadioStateMachine stateMachine,
            SpeechRecorder fileRecorder, AudioPlayerWithCallback playerProxy,
            Queue<String> queue) {
        mStateMachine = stateMachine;
        mRecorder = fileRecorder;
        mPlayer = playerProxy;
        mPlayQueue = queue;
        eraseDownloadedAudio();
    }

    private void eraseDownloadedAudio() {
        File storageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "RadioDigital-down");
        // Only entries that delete() can remove are cleared; non-empty subfolders remain.
        if (storageDir.isDirectory()) {
            String[] children = storageDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(storageDir, children[i]).delete();
            }
        }
    }

    public void operateRadio(Trigger trigger) {
        mStateMachine.triggerTransition(trigger);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        RadioState state = (RadioState) arg1;
        switch (state) {
        case IDLE:
            // Queued clips start a play cycle as soon as the machine comes to rest; the transition
            // runs synchronously, so the beep starts before the recorder check below.
            if (!mPlayQueue.isEmpty()) {
                mStateMachine.triggerTransition(Trigger.PLAY);
            }
            // A recording can still be running when a cancel lands here, and stopping it is
            // best-effort.
            if (mRecorder.getIsRecording()) {
                try {
                    mRecorder.stopRecording();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            break;
        case ENCODING:
            // END_RECORD can arrive while the recorder is still running, so it is stopped before
            // the file size is read.
            if (mRecorder.getIsRecording()) {
                mRecorder.stopRecording();
            }
            encodeAudio();
            break;
        case PLAYING:
            playNext();
            break;
        case RECORDING:
            try {
                // Any failure to start recording cancels back to IDLE, whose handler stops the
                // recorder if it reports recording.
                mFilePath = mRecorder.startRecording();
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
            }
            catch (Exception e) {
                e.printStackTrace();
                mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
            }
            break;
        case BEEPING:
            beep();
            break;
        case SENDING:
            try {
                sendAudio();
            } catch (NullPointerException e) {
                Log.e(TAG, "send audio without preparing");
            }
            // END_SEND in sendAudio has already moved the state on, and IDLE's handler checked the
            // queue too, so this PLAY takes effect only if the current state has a PLAY
            // transition.
            if (!mPlayQueue.isEmpty()) {
                mStateMachine.triggerTransition(Trigger.PLAY);
            }
            break;
        case PLAYING_AND_SENDING:
            playNext();
            break;
        default:
            break;
        }
    }

    /**
     * Completion callback shared by every played clip; END_PLAY leads to IDLE or SENDING depending
     * on whether a send is still in progress.
     */
    private Runnable mEndPlaying = new Runnable() {
        @Override
        public void run() {
            mStateMachine.triggerTransition(Trigger.END_PLAY);
        }
    };

    private void beep() {
        mPlayer.play(R.raw.pip_pip, new Runnable() {
            @Override
            public void run() {
                mStateMachine.triggerTransition(Trigger.END_BEEP);
            }
        });
    }

    private void playNext() {
        try {
            // One clip is taken per PLAY cycle; mEndPlaying moves the machine on when playback
            // ends.
            String audioPath = mPlayQueue.poll();
            mPlayer.play(audioPath, mEndPlaying);
        } catch (NoSuchElementException e) {
            mEndPlaying.run();
            e.printStackTrace();
        }
    }

    private void encodeAudio() {
        File selectedFile = new File(mFilePath);
        // A missing or empty file has length 0: the recording is cancelled and an error reported
        // instead of encoding. The listener call is guarded because prepareForUpload may not have
        // run.
        if (selectedFile.length() < 1) {
            mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
            try {
                mListener.notifyError();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // END_ENCODING is fired from this worker thread, and transitions run synchronously, so
            // the SENDING work (the upload) also runs on this thread.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    AudioConverter converter = new AudioConverter(NUM_CHANNELS,
                            SAMPLE_RATE, BITRATE, MODE, QUALITY);
                    converter.convertRawPcmToMp3(mFilePath, getFilenameEncoded());
                    mStateMachine.triggerTransition(Trigger.END_ENCODING);
                }
            };
            Thread threadEncode = new Thread(r);
            threadEncode.start();
        }
    }

    /**
     * Must be called before a recording reaches ENCODING or SENDING; the listener's callbacks are
     * delivered on the main thread.
     */
    public void prepareForUpload(AudioBroadcaster audioBroadcaster,
            UploadListener listener) {
        mAudioBroadcaster = audioBroadcaster;
        mListener = listener;
    }

    private void sendAudio() {
        File selectedFile = new File(getFilenameEncoded());
        try {
            mAudioBroadcaster.broadcastAudio(selectedFile);
            mListener.notifySuccess();
        } catch (IOException e) {
            mListener.notifyError();
        } finally {
            // END_SEND fires whether the upload succeeds, fails with IOException or throws an
            // unchecked exception, so the machine always leaves the sending state.
            mStateMachine.triggerTransition(Trigger.END_SEND);
        }
    }

    /**
     * Results are posted to the main looper, so onSuccess and onError run on the UI thread
     * whatever thread reports them; subclasses override those two methods.
     */
    public static class UploadListener {
        final Handler handler;
        {
            handler = new Handler(Looper.getMainLooper());
        }

        private void notifyStatus(final boolean status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status) {
                        onSuccess();
                    } else {
                        onError();
                    }
                }
            });
        }

        public final void notifyError() {
            notifyStatus(false);
        }

        public final void notifySuccess() {
            notifyStatus(true);
        }

        public void onError() {
        };

        public void onSuccess() {
        };
    }

}
