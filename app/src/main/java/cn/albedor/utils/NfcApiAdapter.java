package cn.albedor.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import cn.albedor.NfcHelper;
import cn.albedor.NfcIntentKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The card session of one screen: NFC dispatch, the handshake, the secure channel and the card
 * commands. Callbacks run on the UI thread.
 */
public class NfcApiAdapter {
    private final Activity activity;
    /**
     * Answers of the secure-channel steps, keyed by NfcIntentKey. They are cleared for every new
     * card.
     */
    private final Map<String, String> values = new HashMap<>();

    public NfcApiAdapter(Activity activity) {
        this.activity = activity;
    }

    public NfcAdapter getAdapter() {
        return NfcAdapter.getDefaultAdapter(activity);
    }

    public PendingIntent getPendingIntent() {
        // SINGLE_TOP sends the tag intent to the open screen instead of starting a second copy.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable because the system adds the tag extras to this intent when it fires.
        return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    public IntentFilter[] getIntentFilter() {
        return new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
    }

    public String[][] getTechList() {
        // Only tags that offer IsoDep are dispatched.
        return new String[][]{{IsoDep.class.getName()}};
    }

    /**
     * Connects to the card, authenticates it and opens step 1 of the secure channel.
     */
    public void createConnect(Intent intent, NfcCallBack cb) {
        // Drops the steps of an earlier card, so onNext starts again at step 2.
        values.clear();
        NfcResult result = NfcHelper.createConnect(intent);
        if (result != null && "9000".equals(result.getCode())) {
            result = send(NfcOrderKey.SSC_FIRST);
            if ("9000".equals(result.getCode())) {
                values.put(NfcIntentKey.SSC_FIRST, result.getMsg());
            }
        }
        // A null result reaches the callback as an error with empty text.
        deliver(result, cb);
    }

    public String onSafeValueData(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Sends the server's data to the card as the next secure-channel step (2, then 3) and returns
     * the card's answer, "9000" for an answer without data, or the error message.
     */
    public String onNext(String data) {
        // Step 2 is stored only when it succeeds, so a failed step 2 is retried by the next call.
        // Every call after that sends step 3.
        boolean second = !values.containsKey(NfcIntentKey.SSC_SECOND);
        NfcResult result = send(second ? NfcOrderKey.getSscSecond(data) : NfcOrderKey.getSscThird(data));
        if ("9000".equals(result.getCode())) {
            values.put(second ? NfcIntentKey.SSC_SECOND : NfcIntentKey.SSC_THIRD, result.getMsg());
        }
        return result.getMsg();
    }

    public void getCardData(NfcCallBack cb) {
        deliver(send(NfcOrderKey.READ_CARD), cb);
    }

    /**
     * Sends an instruction issued by the server; an accepted one arrives with msg "9000".
     */
    public void sendCommand(String apdu, NfcCallBack cb) {
        deliver(send(apdu), cb);
    }

    private NfcResult send(String apdu) {
        NfcResult result = NfcHelper.sendCommand(apdu);
        // An accepted command without data gets msg "9000", so callers never see an empty success
        // message.
        if ("9000".equals(result.getCode()) && result.getMsg().isEmpty()) {
            result.setMsg("9000");
        }
        return result;
    }

    private void deliver(NfcResult result, NfcCallBack cb) {
        // runOnUiThread runs at once when already on the UI thread, otherwise it posts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null && "9000".equals(result.getCode())) {
                    cb.sendOrderSuccess(result);
                } else {
                    // An empty text leaves the dialog's default message.
                    cb.sendOrderError(result == null || result.getMsg() == null ? "" : result.getMsg());
                }
            }
        });
    }
}
