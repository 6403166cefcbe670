// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): thrown when no black mark was found (null message, as callers compare toString() with the class name).
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class BlackBlockNotFoundException extends TelpoException {
}
