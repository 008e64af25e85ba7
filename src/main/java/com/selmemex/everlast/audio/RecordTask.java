/*
 * Captures RECORD_MILLIS of 16-bit mono microphone audio on a background thread. It turns the
 * audio into bytes by counting sign changes in each fixed-size bit block, then reports on the main
 * thread as a broadcast through the application context. doInBackground fills the buffer,
 * demodulate decodes it, and onPostExecute picks the action. An empty result, including plain
 * silence, goes out as the time-out action.
 */
package com.selmemex.everlast.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

/**
 * Records the band's answer from the audio jack and demodulates it (see AudioTrackManager).
 * Broadcasts "ACTION_DECODER_OK" with the bytes under "result", or "ACTION_TIME_OUT" when no answer
 * came within RECORD_MILLIS.
 */
public class RecordTask extends AsyncTask<Void, Void, byte[]> {

    public static final int RECORD_MILLIS = 1500;
    /**
     * A quarter of the sending amplitude, 20000 / 4 = 5000, separates signal from silence both
     * when finding the start and when ending the decode.
     */
    private static final int THRESHOLD = AudioTrackManager.AMPLITUDE / 4;

    private final Context context;

    public RecordTask(Context context) {
        // Keeps the application context so the task does not hold an activity for its run.
        this.context = context.getApplicationContext();
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        // 44100 * 1500 / 1000 = 66150 samples make up the recording window.
        int total = AudioTrackManager.SAMPLE_RATE * RECORD_MILLIS / 1000;
        // At least 66150 * 2 = 132300 bytes, so the whole window fits in the recorder's buffer.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(AudioTrackManager.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), total * 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioTrackManager.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] samples = new short[total];
        try {
            record.startRecording();
            int read = 0;
            while (read < total) {
                int n = record.read(samples, read, total - read);
                // A zero or negative count ends the capture early; the unread tail stays zero and
                // so decodes as silence.
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            record.stop();
        } finally {
            // Release sits in finally so the microphone is freed even when startRecording or read
            // throws.
            record.release();
        }
        return demodulate(samples);
    }

    @Override
    protected void onPostExecute(byte[] result) {
        Intent intent;
        if (result != null && result.length > 0) {
            intent = new Intent("ACTION_DECODER_OK");
            intent.putExtra("result", result);
        } else {
            intent = new Intent("ACTION_TIME_OUT");
        }
        context.sendBroadcast(intent);
    }

    /**
     * The bytes from the first loud sample to the first silent bit block; whole bytes only.
     */
    public static byte[] demodulate(short[] samples) {
        int start = 0;
        // Bit blocks are aligned to the first sample at or above the threshold.
        while (start < samples.length && Math.abs(samples[start]) < THRESHOLD) {
            start++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current = 0, bits = 0;
        for (int block = start; block + AudioTrackManager.SAMPLES_PER_BIT <= samples.length;
             block += AudioTrackManager.SAMPLES_PER_BIT) {
            int crossings = 0, peak = 0;
            for (int j = block; j < block + AudioTrackManager.SAMPLES_PER_BIT; j++) {
                peak = Math.max(peak, Math.abs(samples[j]));
                // One sine cycle over 40 samples changes sign about twice, two cycles about four
                // times.
                if (j > block && (samples[j - 1] < 0) != (samples[j] < 0)) {
                    crossings++;
                }
            }
            // The first quiet block ends the message.
            if (peak < THRESHOLD) {
                break;
            }
            // Three or more crossings decode as 1, else 0, shifted in from the most significant
            // bit; crossings 4,2,2,2,2,2,2,4 give 0x81.
            current = (current << 1) | (crossings >= 3 ? 1 : 0);
            if (++bits == 8) {
                // A partial byte left when the samples or the signal run out is never written.
                out.write(current);
                current = 0;
                bits = 0;
            }
        }
        return out.toByteArray();
    }
}
