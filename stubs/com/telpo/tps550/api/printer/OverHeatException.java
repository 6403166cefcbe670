// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): thrown when the print head is too hot (null message, as callers compare toString() with the class name).
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class OverHeatException extends TelpoException {
}
