// Stand-in for the Nokia UI API's backlight control, which no registry serves: this machine has
// no device to light, so the call is taken and nothing else happens. Called members only.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
