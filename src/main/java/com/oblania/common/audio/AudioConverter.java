package com.oblania.common.audio;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes raw PCM (signed 16-bit little-endian, interleaved) into MP3 with jump3r, a Java port of
 * LAME. The settings are LAME's: bitrate in kbit/s (CBR), mode is LAME's MPEG mode (0 stereo,
 * 1 joint stereo, 2 dual channel, 3 mono; one-channel input is always encoded mono) and quality
 * runs from 0 (best) to 9 (fastest).
 */
public class AudioConverter {

    private static final String TAG = "AudioConverter";

    private final int mNumChannels;
    private final int mSampleRate;
    private final int mBitrate;
    private final int mMode;
    private final int mQuality;

    public AudioConverter(int numChannels, int sampleRate, int bitrate, int mode, int quality) {
        mNumChannels = numChannels;
        mSampleRate = sampleRate;
        mBitrate = bitrate;
        mMode = mode;
        mQuality = quality;
    }

    /**
     * Writes the MP3 of the PCM file. On failure the error is logged and no MP3 file is left
     * behind, so a later reader of mp3Path finds nothing to send.
     */
    public void convertRawPcmToMp3(String pcmPath, String mp3Path) {
        File mp3 = new File(mp3Path);
        try {
            encode(new File(pcmPath), mp3);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot encode " + pcmPath + " to MP3", e);
            mp3.delete();
        }
    }

    private void encode(File pcm, File mp3) throws IOException {
        AudioFormat source = new AudioFormat(mSampleRate, 16, mNumChannels, true, false);
        int channelMode = mNumChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : mMode;
        LameEncoder encoder = new LameEncoder(source, mBitrate, channelMode, mQuality, false);
        int frameSize = 2 * mNumChannels;
        byte[] input = new byte[encoder.getPCMBufferSize() / frameSize * frameSize];
        byte[] output = new byte[encoder.getMP3BufferSize()];
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcm));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3))) {
            int filled;
            while ((filled = readFully(in, input)) > 0) {
                int length = filled / frameSize * frameSize;
                if (length == 0) {
                    break;
                }
                int encoded = encoder.encodeBuffer(input, 0, length, output);
                out.write(output, 0, encoded);
            }
            int encoded = encoder.encodeFinish(output);
            out.write(output, 0, encoded);
        } finally {
            encoder.close();
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        while (filled < buffer.length) {
            int read = in.read(buffer, filled, buffer.length - filled);
            if (read < 0) {
                break;
            }
            filled += read;
        }
        return filled;
    }
}
