/*
 * Records the microphone into a new .pcm file in the cache directory. startRecording checks the
 * format, opens the file and an AudioRecord, then hands both to a writer thread that loops in
 * writeAudio while the volatile mIsRecording flag stays true. stopRecording clears the flag, stops
 * the microphone, waits for the thread to close the file and releases the record. Calls must
 * alternate: a second start throws an IOException, and a stop without a start throws an
 * IllegalStateException.
 */
package com.oblania.common.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as raw PCM (8000 Hz, mono, 16-bit little-endian) into a .pcm file in the
 * app's cache directory, on a thread of its own, until stopRecording is called.
 */
public class SpeechRecorder {

    private static final String TAG = "SpeechRecorder";
    public static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final Context mContext;
    /**
     * Volatile because the writer thread reads it in its loop while stopRecording clears it from
     * another thread.
     */
    private volatile boolean mIsRecording;
    private AudioRecord mAudioRecord;
    private Thread mThread;

    public SpeechRecorder(Context context) {
        mContext = context;
    }

    public boolean getIsRecording() {
        return mIsRecording;
    }

    /**
     * Starts recording and returns the path of the .pcm file being written. Throws an IOException
     * when the file or the microphone cannot be opened or a recording is already running.
     */
    public synchronized String startRecording() throws IOException {
        if (mIsRecording) {
            throw new IOException("already recording");
        }
        // A zero or negative result means the device cannot record in this format; negative values
        // are AudioRecord error codes.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (minBuffer <= 0) {
            throw new IOException("recording at " + SAMPLE_RATE + " Hz is not supported");
        }
        // 8000 / 5 * 2 = 3200 bytes, which is 1600 two-byte mono samples, or 200 ms at 8000 Hz.
        final int bufferSize = Math.max(minBuffer, SAMPLE_RATE / 5 * 2); // at least 200 ms
        final File file = new File(mContext.getCacheDir(), "speech_" + System.currentTimeMillis() + ".pcm");
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IOException("the microphone cannot be opened");
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release();
                throw new IOException("the microphone is in use");
            }
        } catch (IOException | RuntimeException e) {
            // On any setup failure the empty file is closed and deleted, and the flag stays false,
            // so a later start can try again.
            out.close();
            file.delete();
            throw e;
        }
        mAudioRecord = record;
        mIsRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudio(record, out, bufferSize);
            }
        }, TAG);
        mThread.start();
        return file.getAbsolutePath();
    }

    private void writeAudio(AudioRecord record, OutputStream out, int bufferSize) {
        // Buffer sizes are in bytes, and each 16-bit sample takes two.
        short[] samples = new short[bufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        try {
            while (mIsRecording) {
                int read = record.read(samples, 0, samples.length);
                // A negative count is an AudioRecord error code; the loop ends, and the file keeps
                // what was written so far.
                if (read < 0) {
                    Log.e(TAG, "microphone read failed: " + read);
                    break;
                }
                // Each sample is written low byte first, so 0x1234 becomes 0x34 then 0x12, which
                // is the little-endian layout of the file.
                for (int i = 0; i < read; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write the recording", e);
        } finally {
            try {
                // Closing on the writer thread flushes the buffered stream, so the file is
                // complete once join returns.
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close the recording", e);
            }
        }
    }

    /** Stops the microphone and waits until the .pcm file is complete. */
    public synchronized void stopRecording() {
        if (!mIsRecording) {
            throw new IllegalStateException("not recording");
        }
        // Cleared first, so the writer loop exits after its current read.
        mIsRecording = false;
        try {
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "microphone already stopped", e);
        }
        try {
            // Waits for writeAudio to close the file before the record it reads from is released.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.release();
        mAudioRecord = null;
        mThread = null;
    }
}
