package info.brasanor.slidingmenu.model;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers for the receipt printers.
 */
public class Utils {

    /**
     * The bitmap as an ESC/POS raster image command, GS v 0 m xL xH yL yH d1...dk: one bit per
     * pixel, most significant bit leftmost, a bit set for a dark opaque pixel.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xff);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xff);
        data[6] = (byte) (height & 0xff);
        data[7] = (byte) ((height >> 8) & 0xff);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bmp.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
