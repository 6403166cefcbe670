// Stand-in for the smartdevicesdk Bluetooth printer SDK (a device; not served): printer status callback.
package com.smartdevicesdk.btprinter;

public interface ICoallBack {
    void onPrinterStatus(int statusCode, String title);
}
