package com.lanviza.modules.audio;

import com.lanviza.session2.SessionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the audio samples of the session. Nothing sends them.
 */
public class AudioRecorder {
    private final List<AudioSample> samples = new ArrayList<AudioSample>();

    /**
     * The SessionInfo is not kept.
     */
    public AudioRecorder(SessionInfo sessionInfo) {
    }

    public void add(AudioSample sample) {
        // Locking on the list keeps adds from several threads from interleaving.
        synchronized (samples) {
            samples.add(sample);
        }
    }
}
