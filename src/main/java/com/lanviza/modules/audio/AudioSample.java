package com.lanviza.modules.audio;

/**
 * One block of recorded audio as the host passes it to onAudioSample: raw PCM bytes, their sample
 * rate in Hz and the capture time in epoch ms.
 */
public class AudioSample {
    /**
     * The array is stored as given, so later changes by the caller show here.
     */
    public final byte[] data;
    public final int sampleRate;
    public final long timestamp;

    public AudioSample(byte[] data, int sampleRate, long timestamp) {
        this.data = data;
        this.sampleRate = sampleRate;
        this.timestamp = timestamp;
    }
}
