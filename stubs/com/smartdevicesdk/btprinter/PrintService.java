// Stand-in for the smartdevicesdk Bluetooth printer SDK (a device; not served): "prints" by appending to bt-printer.txt in the app's files directory.
package com.smartdevicesdk.btprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A Bluetooth ESC/POS printer connection. connectDevice takes the printer's address from the intent
 * extra "device_address" (DeviceListActivity.EXTRA_DEVICE_ADDRESS); when Bluetooth is on and the
 * address is valid it reports status 2 (connecting) and then 3 (connected) on the main thread.
 * While connected, printText writes each non-empty line of its text and an image writes a line
 * "[image WxH]" to bt-printer.txt; ESC/POS command bytes (write) leave no trace there.
 */
public class PrintService {

    private static final String FILE_NAME = "bt-printer.txt";
    private static final String EXTRA_DEVICE_ADDRESS = "device_address";
    private static final Object LOCK = new Object();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ICoallBack callBack;
    private volatile boolean connected;

    public PrintService(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void connectDevice(Intent data, boolean secure) {
        final String address = data == null ? null : data.getStringExtra(EXTRA_DEVICE_ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)
                || adapter == null || !adapter.isEnabled()) {
            Log.w("PrintService", "cannot connect to " + address);
            return;
        }
        connected = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(2, "Connecting " + address);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                report(3, "Connected " + address);
            }
        });
    }

    private void report(int status, String title) {
        ICoallBack cb = callBack;
        if (cb != null) {
            cb.onPrinterStatus(status, title);
        }
    }

    public void setOnPrinterStatus(ICoallBack callBack) {
        this.callBack = callBack;
    }

    /** Code page for text; the file is written as UTF-8 whatever is chosen. */
    public void setPrint_Language(String charsetName, int codePage) {
    }

    public PrinterInfo getPrinterInfo() {
        return new PrinterInfo(0);
    }

    /** Sends raw ESC/POS command bytes (alignment, font, buzzer, feed): nothing is written to the file. */
    public void write(byte[] command) {
    }

    public void printText(String text) {
        if (text == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.trim().length() > 0) {
                out.append(line).append('\n');
            }
        }
        append(out.toString());
    }

    public void printGrayImage(Bitmap bitmap) {
        printImage(bitmap);
    }

    public void printRasterImage(Bitmap bitmap) {
        printImage(bitmap);
    }

    private void printImage(Bitmap bitmap) {
        if (bitmap != null) {
            append("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
        }
    }

    private void append(String text) {
        if (!connected || text.length() == 0) {
            return;
        }
        synchronized (LOCK) {
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true), "UTF-8");
                try {
                    w.write(text);
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                Log.e("PrintService", "print failed", e);
            }
        }
    }
}
