package com.selmemex.everlast.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a command on the audio jack. The modulation is plain FSK: each bit is one block of
 * SAMPLES_PER_BIT samples at 44.1 kHz holding one sine cycle for 0 and two for 1, most significant
 * bit first; RecordTask reads it back the same way.
 */
public class AudioTrackManager {

    public static final int SAMPLE_RATE = 44100;
    public static final int SAMPLES_PER_BIT = 40;
    public static final short AMPLITUDE = 20000;

    public static short[] modulate(byte[] data) {
        short[] samples = new short[data.length * 8 * SAMPLES_PER_BIT];
        int index = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                int cycles = ((b >> bit) & 1) + 1;
                for (int j = 0; j < SAMPLES_PER_BIT; j++) {
                    double phase = 2 * Math.PI * cycles * j / SAMPLES_PER_BIT + Math.PI / 4;
                    samples[index++] = (short) (AMPLITUDE * Math.sin(phase));
                }
            }
        }
        return samples;
    }

    public void SendDataInModulation(byte[] data) {
        short[] samples = modulate(data);
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        track.play();
    }
}
