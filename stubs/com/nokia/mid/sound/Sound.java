// Plain stand-in for the Nokia UI API's tone player (com.nokia.mid.sound.Sound): this machine
// plays no Nokia tones, so it accepts the tone data and the calls without making a sound.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
