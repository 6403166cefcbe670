package utils;

/**
 * ESC/POS command bytes for the Bluetooth receipt printer, handed to PrintService.write.
 */
public class PrintCommand {

    /** ESC B n t: beep n times, each t x 50 ms. */
    public static byte[] set_Buzzer(int times, int duration) {
        return new byte[]{0x1B, 0x42, (byte) times, (byte) duration};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] set_Align(int align) {
        return new byte[]{0x1B, 0x61, (byte) align};
    }

    /**
     * ESC ! n (bold 0x08, double height 0x10, double width 0x20, underline 0x80), then ESC G n
     * (double strike); each argument is 0 (off) or 1 (on).
     */
    public static byte[] set_FontStyle(int bold, int doubleWidth, int doubleHeight, int doubleStrike, int underline) {
        int mode = 0;
        if (bold != 0) mode |= 0x08;
        if (doubleHeight != 0) mode |= 0x10;
        if (doubleWidth != 0) mode |= 0x20;
        if (underline != 0) mode |= 0x80;
        return new byte[]{0x1B, 0x21, (byte) mode, 0x1B, 0x47, (byte) (doubleStrike != 0 ? 1 : 0)};
    }

    /** ESC d n: print what is buffered and feed n lines. */
    public static byte[] set_PrintAndFeedLine(int lines) {
        return new byte[]{0x1B, 0x64, (byte) lines};
    }
}
