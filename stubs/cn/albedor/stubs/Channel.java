// Stand-in: the secure-channel cryptography that the gas card stand-in (GasCard) and the card
// system's server stand-in (CardServer) share. Not the real card system's scheme.
package cn.albedor.stubs;

import cn.albedor.utils.PosUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Channel {
    private static final byte[] CHANNEL_KEY = PosUtils.stringToBcd("5C1E9A0B7D3F42E6A8B19C0D2E7F3A64");

    static final byte[] HOST = {'H'};
    static final byte[] CARD = {'C'};
    static final byte[] CONFIRM = {'O', 'K'};

    private Channel() {
    }

    /** The session key of the randoms of card and server. */
    static byte[] sessionKey(byte[] cardRandom, byte[] hostRandom) {
        return Arrays.copyOf(mac(CHANNEL_KEY, cardRandom, hostRandom), 16);
    }

    /** An 8-byte cryptogram of the parts under the key. */
    static byte[] cryptogram(byte[] key, byte[]... parts) {
        return Arrays.copyOf(mac(key, parts), 8);
    }

    /** AES of one 16-byte block under the key. */
    static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
