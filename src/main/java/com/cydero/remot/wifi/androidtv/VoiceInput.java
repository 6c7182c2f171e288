package com.cydero.remot.wifi.androidtv;

/**
 * Declares a listener for recorded audio, which receives the format, the data packets and a stop
 * signal. It holds fields for a recording thread, a buffer size and a lock; isRecording returns
 * mRecording, which starts false.
 */
final class VoiceInput {
    public interface VoiceInputListener {
        public void onRecord(int sampleRate, int bitsPerSample, int channels);
        public void onPacket(byte[] data);
        public void onStop();
    }

    private boolean mRecording = false;
    private final Object mRecordingLock = new Object();
    private VoiceInputListener mListener;
    private Thread mRecordingThread;
    private int mBufferSize;

    public void start(VoiceInputListener listener) {
    }

    public void stop() {
    }

    public boolean isRecording() {
        return mRecording;
    }
}
