// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl {

    /** The phone's backlight; there is none here, so this does nothing. */
    public static void setLights(int num, int level) {
    }
}
