// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): the SDK's checked error.
package com.telpo.tps550.api;

public class TelpoException extends Exception {
}
