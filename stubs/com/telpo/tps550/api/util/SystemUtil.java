// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): reports the device model.
package com.telpo.tps550.api.util;

public class SystemUtil {
    /** The stand-in printer is a TPS550 (neither the TPS390 battery rule nor the TPS900 gray default applies). */
    public static int getDeviceType() {
        return StringUtil.DeviceModelEnum.TPS550.ordinal();
    }
}
