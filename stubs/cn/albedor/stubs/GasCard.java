// Stand-in: the prepaid gas card (a device). It answers the APDUs the app sends, by their
// header, from its own state, and refuses out-of-order or wrong data with an ISO 7816 status word.
package cn.albedor.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import cn.albedor.utils.PosUtils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

public class GasCard {
    private static final String AID = "474153415050";
    /** The external-authentication key, number 01, that the card was issued with. */
    private static final byte[] EXTERNAL_KEY = PosUtils.stringToBcd("3A7F0C52E19B4D86A2C5F0173B9E64D8");

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SECURITY_NOT_SATISFIED = {0x69, (byte) 0x82};
    private static final byte[] CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    private static final byte[] WRONG_SM_DATA = {0x69, (byte) 0x88};
    private static final byte[] VERIFICATION_FAILED = {0x63, 0x00};
    private static final byte[] WRONG_DATA = {0x6A, (byte) 0x80};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] KEY_NOT_FOUND = {0x6A, (byte) 0x88};
    private static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};

    private final SecureRandom random = new SecureRandom();
    private final byte[] uuid;
    private final String cardNo;
    private final String pin;
    public int charge;
    public int gas;

    private boolean selected;
    private byte[] challenge;
    private boolean authenticated;
    private byte[] cardRandom;
    private byte[] sessionKey;
    private int channelStep;
    private boolean pinVerified;

    /** cardNo: 16 digits; pin: an even number of digits. */
    public GasCard(String cardNo, String pin, int charge, int gas) {
        this.uuid = new byte[16];
        random.nextBytes(uuid);
        this.cardNo = cardNo;
        this.pin = pin;
        this.charge = charge;
        this.gas = gas;
    }

    /** Holds the card to the reader, powered anew: the intent that NFC dispatch hands the screen. */
    public Intent present() {
        reset();
        ShadowCardReader.card = this;
        Tag tag = Tag.createMockTag(uuid, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Takes the card away from the reader. */
    public void takeAway() {
        ShadowCardReader.card = null;
    }

    private void reset() {
        selected = authenticated = pinVerified = false;
        challenge = cardRandom = sessionKey = null;
        channelStep = 0;
    }

    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return WRONG_LENGTH;
        }
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        if (data.length > 0 && data.length != (apdu[4] & 0xFF)) {
            return WRONG_LENGTH;
        }
        String header = PosUtils.bcdToString(Arrays.copyOf(apdu, 2));
        if (header.equals("00A4")) {
            return select(data);
        }
        if (!selected) {
            return CONDITIONS_NOT_SATISFIED;
        }
        switch (header) {
            case "00B0":
                return apdu[2] == (byte) 0x81 ? answer(uuid) : NOT_FOUND;
            case "0084":
                challenge = new byte[16];
                random.nextBytes(challenge);
                return answer(challenge);
            case "0082":
                return externalAuthenticate(apdu[3], data);
            case "8050":
                return channelFirst();
            case "8052":
                return channelSecond(data);
            case "8054":
                return channelThird(data);
            case "80CA":
                return readRecord();
            case "0020":
                return verifyPin(data);
            case "80DC":
                return writeGas(Arrays.copyOf(apdu, 4), data);
            default:
                return INS_NOT_SUPPORTED;
        }
    }

    private byte[] select(byte[] data) {
        reset();
        selected = PosUtils.bcdToString(data).equals(AID);
        return selected ? OK : NOT_FOUND;
    }

    private byte[] externalAuthenticate(byte keyNo, byte[] data) {
        if (challenge == null) {
            return CONDITIONS_NOT_SATISFIED;
        }
        if (keyNo != 0x01) {
            return KEY_NOT_FOUND;
        }
        byte[] expected = Channel.aes(Cipher.ENCRYPT_MODE, EXTERNAL_KEY, challenge);
        challenge = null;
        authenticated = Arrays.equals(expected, data);
        return authenticated ? OK : VERIFICATION_FAILED;
    }

    private byte[] channelFirst() {
        if (!authenticated) {
            return SECURITY_NOT_SATISFIED;
        }
        cardRandom = new byte[8];
        random.nextBytes(cardRandom);
        channelStep = 1;
        return answer(cardRandom);
    }

    private byte[] channelSecond(byte[] data) {
        if (channelStep != 1) {
            return CONDITIONS_NOT_SATISFIED;
        }
        if (data.length != 16) {
            return WRONG_DATA;
        }
        byte[] hostRandom = Arrays.copyOf(data, 8);
        byte[] key = Channel.sessionKey(cardRandom, hostRandom);
        if (!Arrays.equals(Channel.cryptogram(key, Channel.HOST, cardRandom, hostRandom), Arrays.copyOfRange(data, 8, 16))) {
            channelStep = 0;
            return VERIFICATION_FAILED;
        }
        sessionKey = key;
        channelStep = 2;
        return answer(Channel.cryptogram(key, Channel.CARD, hostRandom, cardRandom));
    }

    private byte[] channelThird(byte[] data) {
        if (channelStep != 2) {
            return CONDITIONS_NOT_SATISFIED;
        }
        if (!Arrays.equals(Channel.cryptogram(sessionKey, Channel.CONFIRM), data)) {
            channelStep = 0;
            return VERIFICATION_FAILED;
        }
        channelStep = 3;
        return OK;
    }

    /** The record, card number (BCD), charge count and gas, encrypted under the session key. */
    private byte[] readRecord() {
        if (channelStep != 3) {
            return SECURITY_NOT_SATISFIED;
        }
        byte[] record = ByteBuffer.allocate(16).put(PosUtils.stringToBcd(cardNo))
                .putShort((short) charge).putInt(gas).array();
        return answer(Channel.aes(Cipher.ENCRYPT_MODE, sessionKey, record));
    }

    private byte[] verifyPin(byte[] data) {
        if (channelStep != 3) {
            return SECURITY_NOT_SATISFIED;
        }
        pinVerified = PosUtils.bcdToString(data).equals(pin);
        return pinVerified ? OK : VERIFICATION_FAILED;
    }

    /** Charge count (2 bytes) and gas (4 bytes), with the cryptogram of header and both. */
    private byte[] writeGas(byte[] header, byte[] data) {
        if (channelStep != 3 || !pinVerified) {
            return SECURITY_NOT_SATISFIED;
        }
        if (data.length != 14) {
            return WRONG_DATA;
        }
        byte[] values = Arrays.copyOf(data, 6);
        if (!Arrays.equals(Channel.cryptogram(sessionKey, header, values), Arrays.copyOfRange(data, 6, 14))) {
            return WRONG_SM_DATA;
        }
        ByteBuffer buffer = ByteBuffer.wrap(values);
        charge = buffer.getShort() & 0xFFFF;
        gas = buffer.getInt();
        return OK;
    }

    private static byte[] answer(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }
}
