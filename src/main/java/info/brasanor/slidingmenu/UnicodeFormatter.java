package info.brasanor.slidingmenu;

/**
 * Hex text of single bytes, for logging printer command bytes.
 */
public class UnicodeFormatter {

    /** Two upper-case hex digits, e.g. 0x1D gives "1D" and -1 gives "FF". */
    public static String byteToHex(byte b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }
}
