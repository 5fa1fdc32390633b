/*
 * Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), which no package
 * registry serves and no desktop can play: it keeps what it is told and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain = 255;
    private boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
