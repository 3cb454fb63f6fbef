package com.samsung.util;

/**
 * Plain stand-in for the Samsung phone's sound device (com.samsung.util.AudioClip),
 * which no registry serves. It keeps its own copy of the clip's bytes and whether
 * it is playing; nothing is played aloud.
 */
public class AudioClip {

    private byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] audioData, int audioOffset, int audioLength) {
        data = new byte[audioLength];
        System.arraycopy(audioData, audioOffset, data, 0, audioLength);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
