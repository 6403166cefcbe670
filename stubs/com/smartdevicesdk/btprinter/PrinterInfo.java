// Stand-in for the smartdevicesdk Bluetooth printer SDK (a device; not served): printer state as read after connecting.
package com.smartdevicesdk.btprinter;

public class PrinterInfo {
    private final int paper;

    PrinterInfo(int paper) {
        this.paper = paper;
    }

    /** Paper sensor state: 0 = paper loaded (the callers toast "out of paper" for any other value). */
    public int getPaper() {
        return paper;
    }
}
