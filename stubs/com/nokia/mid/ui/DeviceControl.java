// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// The backlight belongs to the phone; the emulator has none, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
