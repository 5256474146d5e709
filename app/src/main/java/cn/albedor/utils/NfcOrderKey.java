package cn.albedor.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The card commands (ISO 7816-4 APDUs) as hex text.
 */
public class NfcOrderKey {
    /**
     * SELECT by name of the gas application.
     */
    public static final String SELECT = "00A4040006474153415050";
    /**
     * READ BINARY of the card's 16-byte UUID (short file 1).
     */
    public static final String READ_UUID = "00B0810010";
    /**
     * GET CHALLENGE of 16 bytes.
     */
    public static final String GET_CHALLENGE = "0084000010";
    /**
     * Secure channel, step 1: the card's random.
     */
    public static final String SSC_FIRST = "8050000008";
    /**
     * Reads the card data through the open secure channel.
     */
    public static final String READ_CARD = "80CA000010";
    /**
     * The UUID of the card in the current session.
     */
    public static String UUID;

    private static final String EXTERNAL_KEY_NO = "01";
    /**
     * 32 hex digits, so a 16-byte AES-128 key.
     */
    private static final String EXTERNAL_KEY = "3A7F0C52E19B4D86A2C5F0173B9E64D8";

    /**
     * EXTERNAL AUTHENTICATE: the challenge encrypted under the external-authentication key.
     */
    public static String getExternalAuthentication(String challenge) {
        // ECB without padding needs a challenge of whole 16-byte blocks; any other length fails
        // and is rethrown unchecked.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PosUtils.stringToBcd(EXTERNAL_KEY), "AES"));
            byte[] cryptogram = cipher.doFinal(PosUtils.stringToBcd(challenge));
            // A 16-byte challenge gives a 16-byte cryptogram, so the command is "00820001", then
            // "10", then 32 hex digits.
            return withData("008200" + EXTERNAL_KEY_NO, PosUtils.bcdToString(cryptogram));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Secure channel, step 2, with the server's data of the first handshake.
     */
    public static String getSscSecond(String data) {
        return withData("80520000", data);
    }

    /**
     * Secure channel, step 3, with the server's data of the second handshake.
     */
    public static String getSscThird(String data) {
        return withData("80540000", data);
    }

    private static String withData(String header, String data) {
        // Lc is the data's byte count. For example, "A1B2C3" gives header + "03A1B2C3". Data must
        // be even-length hex of at most 255 bytes to keep Lc two digits.
        return header + String.format("%02X", data.length() / 2) + data;
    }
}
