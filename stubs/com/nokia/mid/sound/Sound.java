// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
package com.nokia.mid.sound;

/**
 * Keeps the tone data, the gain and whether it is playing; it makes no sound.
 */
public class Sound {

    private byte[] data;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stop();
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
