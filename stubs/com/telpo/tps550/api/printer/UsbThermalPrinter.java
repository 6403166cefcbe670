// Stand-in for the Telpo TPS USB thermal printer SDK (a device; not served): "prints" by appending to usb-printer.txt in the app's files directory.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.telpo.tps550.api.TelpoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The built-in USB thermal printer, cool, with paper unless paperOut is set (a run's stand-in for an
 * empty paper roll: checkStatus() answers 1 and printing throws NoPaperException). addString collects text; printString
 * writes each non-empty line of it to usb-printer.txt; a logo writes "[image WxH]" and walkPaper
 * "[walk N]". Layout settings (alignment, sizes, gray, bold) do not show in the file.
 */
public class UsbThermalPrinter {

    private static final String FILE_NAME = "usb-printer.txt";
    private static final Object LOCK = new Object();

    private final Context context;
    private final StringBuilder pending = new StringBuilder();
    public static volatile boolean paperOut;

    public UsbThermalPrinter(Context context) {
        this.context = context;
    }

    public void start(int mode) throws TelpoException {
    }

    public void stop() {
    }

    public void reset() throws TelpoException {
        synchronized (pending) {
            pending.setLength(0);
        }
    }

    public String getVersion() throws TelpoException {
        return "USB printer stand-in 1.0";
    }

    /** 0 = ready (paper present, not overheated). */
    public int checkStatus() throws TelpoException {
        return paperOut ? 1 : 0;
    }

    public void setAlgin(int align) throws TelpoException {
    }

    public void setLeftIndent(int indent) throws TelpoException {
    }

    public void setLineSpace(int space) throws TelpoException {
    }

    public void setFontSize(int size) throws TelpoException {
    }

    public void setTextSize(int size) throws TelpoException {
    }

    public void setGray(int level) throws TelpoException {
    }

    public void setBold(boolean bold) throws TelpoException {
    }

    public void addString(String text) throws TelpoException {
        synchronized (pending) {
            pending.append(text).append('\n');
        }
    }

    public void printString() throws TelpoException {
        if (paperOut) throw new NoPaperException();
        String text;
        synchronized (pending) {
            text = pending.toString();
            pending.setLength(0);
        }
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.trim().length() > 0) {
                out.append(line).append('\n');
            }
        }
        append(out.toString());
    }

    public void printLogo(Bitmap bitmap, boolean fit) throws TelpoException {
        if (bitmap != null) {
            append("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
        }
    }

    public void walkPaper(int lines) throws TelpoException {
        if (paperOut) throw new NoPaperException();
        append("[walk " + lines + "]\n");
    }

    public void searchMark(int searchDistance, int walkDistance) throws TelpoException {
    }

    private void append(String text) {
        if (text.length() == 0) {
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
                Log.e("UsbThermalPrinter", "print failed", e);
            }
        }
    }
}
