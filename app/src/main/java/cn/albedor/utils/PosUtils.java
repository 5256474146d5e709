package cn.albedor.utils;

public class PosUtils {

    /**
     * Hex text, two digits a byte, to bytes.
     */
    public static byte[] stringToBcd(String hex) {
        // An odd trailing digit is dropped. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Bytes to upper-case hex text, two digits a byte.
     */
    public static String bcdToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns byte -1 into 255, so it prints "FF" rather than "FFFFFFFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
