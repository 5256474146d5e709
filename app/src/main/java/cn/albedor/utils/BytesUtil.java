package cn.albedor.utils;

import java.util.Arrays;

/**
 * Splits a card response into its data and its two-byte status word.
 */
public class BytesUtil {

    /**
     * True when the status word is 90 00.
     */
    public static boolean getAnswer(byte[] response) {
        // The cast is needed: 0x90 alone is the int 144, which a signed byte never equals. Fewer
        // than two bytes gives false.
        int n = response.length;
        return n >= 2 && response[n - 2] == (byte) 0x90 && response[n - 1] == 0x00;
    }

    /**
     * The data before the status word.
     */
    public static byte[] getResult(byte[] response) {
        // Needs at least two bytes; a shorter response makes the length negative and copyOf
        // throws.
        return Arrays.copyOf(response, response.length - 2);
    }
}
