// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): thrown when the printer has no paper (null message, as callers compare toString() with the class name).
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class NoPaperException extends TelpoException {
}
