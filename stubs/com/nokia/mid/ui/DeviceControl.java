// Plain stand-in for the Nokia UI API's DeviceControl: this machine has no vibrator, so the call
// is accepted and does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
    }
}
