/*
 * Runs the card session step by step through NfcApiAdapter against a GasCard, with a CardServer
 * supplying the host side of each handshake where the channel must be opened. Callback outcomes
 * are appended to one StringBuilder and removed with take, so each assertion sees only the latest
 * step. The first test follows the order the session needs: connect and step 1, then steps 2 and 3
 * with server data, then the card read. The second test checks that out-of-order, wrong or
 * interrupted steps end as errors.
 */
package cn.albedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.albedor.NfcIntentKey;
import cn.albedor.stubs.CardServer;
import cn.albedor.stubs.GasCard;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The card session through NfcHelper and NfcApiAdapter against the stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class CardSessionTest {
    private final GasCard card = new GasCard("8600000000000001", "123456", 4, 10);
    /**
     * The adapter's callbacks go through runOnUiThread. Here they run on the Robolectric main
     * thread, so they run at once and outcome is filled before each call returns.
     */
    private final NfcApiAdapter adapter = new NfcApiAdapter(Robolectric.buildActivity(Activity.class).setup().get());
    private final StringBuilder outcome = new StringBuilder();
    private final NfcCallBack callBack = new NfcCallBack() {
        @Override
        protected void sendOrderSuccess(NfcResult result) {
            outcome.append("success ").append(result.getMsg());
        }

        @Override
        protected void sendOrderError(String result) {
            outcome.append("error ").append(result);
        }
    };

    /**
     * Returns the recorded text and clears it for the next step.
     */
    private String take() {
        String taken = outcome.toString();
        outcome.setLength(0);
        return taken;
    }

    /**
     * Posts the given hex as byteString under the token-1 login and returns the data field of the
     * JSON reply.
     */
    private static String serverData(String url, String path, String byteString) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "token-1");
        connection.getOutputStream().write(new JSONObject().put("byteString", byteString).toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("data");
    }

    @Test
    public void handshakeAndSecureChannelRunInOrder() throws Exception {
        CardServer server = new CardServer().account("token-1", "8600000000000001", "123456", true);
        String url = server.start();
        try {
            adapter.createConnect(card.present(), callBack);
            // Step 1 stores the card's random as 16 hex digits, and connecting also records the
            // card's UUID as 32 hex digits.
            String first = adapter.onSafeValueData(NfcIntentKey.SSC_FIRST, null);
            assertEquals("success " + first, take());
            assertTrue(first.matches("[0-9A-F]{16}"));
            assertTrue(NfcOrderKey.UUID.matches("[0-9A-F]{32}"));

            // The first handshake's reply, the host random followed by its cryptogram, goes to the
            // card as step 2; the card's answer is both returned and stored under SSC_SECOND.
            String second = adapter.onNext(serverData(url, "/nfc/firstHandshake", first));
            assertEquals(second, adapter.onSafeValueData(NfcIntentKey.SSC_SECOND, null));
            // The card answers step 3 without data, so send turns the empty message into 9000,
            // which is also the value stored.
            assertEquals("9000", adapter.onNext(serverData(url, "/nfc/secondHandshake", second)));
            assertEquals("9000", adapter.onSafeValueData(NfcIntentKey.SSC_THIRD, null));

            adapter.getCardData(callBack);
            // With the channel open, the read returns a 16-byte record as 32 hex digits.
            assertTrue(take().matches("success [0-9A-F]{32}"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedStepsEndInErrors() {
        // No server is started here; every failure below comes from the card itself.
        adapter.createConnect(card.present(), callBack);
        take();

        // The card data before the channel is open.
        adapter.getCardData(callBack);
        // A read before steps 2 and 3 is refused, and the refusal's message arrives through
        // sendOrderError.
        assertEquals("error 数据异常，请重新贴卡后检查数据", take());

        // Step 2 with a wrong cryptogram.
        assertEquals("数据异常，请重新贴卡后检查数据", adapter.onNext("00000000000000000000000000000000"));
        assertNull(adapter.onSafeValueData(NfcIntentKey.SSC_SECOND, null));

        // A card whose external authentication fails.
        adapter.sendCommand(NfcOrderKey.GET_CHALLENGE, callBack);
        take();
        // The card issued a fresh challenge, but the cryptogram is computed for a different value,
        // so authentication is refused.
        adapter.sendCommand(NfcOrderKey.getExternalAuthentication("00000000000000000000000000000000"), callBack);
        assertEquals("error 数据异常，请重新贴卡后检查数据", take());

        // The card taken away after a step that succeeded.
        adapter.createConnect(card.present(), callBack);
        take();
        card.takeAway();
        adapter.getCardData(callBack);
        assertEquals("error 卡连接中断，请重新贴卡", take());
    }
}
