// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): device model names.
package com.telpo.tps550.api.util;

public class StringUtil {
    public enum DeviceModelEnum {
        TPS390, TPS550, TPS900
    }
}
