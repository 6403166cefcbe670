/*
 * Encrypts and decrypts strings with AES in CBC mode, using one fixed key and IV held in the
 * class. encrypt zero-pads the UTF-8 text to whole 16-byte blocks and returns raw cipher bytes,
 * which callers turn into lower-case hex with bytesToHex. decrypt takes that hex back, decrypts it
 * and trims the trailing zero bytes. Both throw on a null or empty argument.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with the fixed key and IV that the backend shares. The text is padded with
 * zero bytes to a multiple of 16; decrypt strips that padding. Cipher text travels as
 * lower-case hex.
 */
public class MCrypt {

    private static final String IV = "fedcba9876543210";
    private static final String SECRET_KEY = "0123456789abcdef";

    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
    private final SecretKeySpec keyspec = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        // With NoPadding the cipher accepts only whole blocks, which padString guarantees; an
        // 18-byte text becomes 32 bytes, two blocks.
        return cipher.doFinal(padString(text));
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // The hex is read two digits per byte, and a byte count that is not a multiple of 16 makes
        // doFinal throw.
        byte[] decrypted = cipher.doFinal(hexToBytes(code));
        int end = decrypted.length;
        while (end > 0 && decrypted[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(decrypted, end);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps a negative byte to two digits, so -1 gives "ff".
            str.append(String.format("%02x", b & 0xff));
        }
        return str.toString();
    }

    private static byte[] hexToBytes(String str) {
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

    private static byte[] padString(String source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = source.getBytes("UTF-8");
        out.write(bytes);
        // Starting at the remainder, the loop writes 16 minus the remainder zeros: 18 bytes runs i
        // from 2 to 15 and writes 14 zeros, while a length already a multiple of 16 writes none.
        for (int i = bytes.length % 16; i != 0 && i < 16; i++) {
            out.write(0);
        }
        return out.toByteArray();
    }
}
