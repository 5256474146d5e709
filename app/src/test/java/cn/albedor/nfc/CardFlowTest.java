/*
 * Drives the card screen end to end under Robolectric. Each test asks ReactHost's NFCIntentModule
 * to open the screen with a JSON request pointing at a local CardServer, presents a GasCard, and
 * then checks either the event sent back to the page or the dialog text. The server knows two
 * logins: token-1 for CARD on an account added as valid, and token-2 for OTHER_CARD on one added
 * as invalid. It also knows one open order, id 7 with code DD7 and gas 30. JUnit builds a new
 * instance for each test, so each test gets a fresh server and its order is open again.
 */
package cn.albedor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.albedor.R;
import cn.albedor.stubs.CardServer;
import cn.albedor.stubs.GasCard;
import cn.albedor.stubs.ReactHost;
import cn.albedor.utils.NfcOrderKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Reading and writing a card through the screen that the module opens. */
@RunWith(RobolectricTestRunner.class)
public class CardFlowTest {
    private static final String CARD = "8600000000000001";
    private static final String OTHER_CARD = "8600000000000002";
    private static final String PIN = "123456";

    /**
     * The server closes order 7 after its first writeCard request, so a second write to it within
     * one test would be refused.
     */
    private final CardServer server = new CardServer()
            .account("token-1", CARD, PIN, true)
            .account("token-2", OTHER_CARD, PIN, false)
            .order("7", "DD7", 30);
    private String path;
    private ReactHost host;

    @Before
    public void setUp() throws Exception {
        path = server.start();
        host = new ReactHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the request with order code DD7 and page name page in every case, sends type 1 to
     * nfcRead and any other type to nfcWrite, and returns the screen that call opened. An empty
     * userNumber is accepted; a number that differs from the card gives the mismatch message.
     */
    private ActivityController<NFCMainActivity> open(int type, String token, String userNumber, String orderId) throws Exception {
        String json = new JSONObject().put("type", type).put("path", path).put("token", token)
                .put("userNumber", userNumber).put("orderCode", "DD7").put("orderId", orderId)
                .put("rnPageName", "page").toString();
        NFCIntentModule module = (NFCIntentModule) host.modules.get("NFCIntentModule");
        if (type == 1) {
            module.nfcRead(json);
        } else {
            module.nfcWrite(json);
        }
        return host.openedScreen();
    }

    /**
     * Asserts that the screen stayed open, since a failure keeps it alive to show the dialog, and
     * returns the dialog's text.
     */
    private String dialogAfter(ActivityController<NFCMainActivity> screen, GasCard card) {
        ReactHost.present(screen, card);
        assertFalse(screen.get().isFinishing());
        return ReactHost.dialogText();
    }

    @Test
    public void readSendsTheDecodedCardToThePageAndCloses() throws Exception {
        // token-1 with no expected number: the page gets exactly one event named page, whose data
        // holds the card number, charge count 4 and gas 10 from the GasCard constructor.
        ActivityController<NFCMainActivity> screen = open(1, "token-1", "", "7");
        ReactHost.present(screen, new GasCard(CARD, PIN, 4, 10));

        assertTrue(screen.get().isFinishing());
        assertEquals(1, host.events.size());
        assertEquals("page", host.events.get(0)[0]);
        JSONObject data = new JSONObject(host.events.get(0)[1]).getJSONObject("data");
        assertEquals(CARD, data.getString("cardNo"));
        assertEquals(4, data.getInt("chargeTime"));
        assertEquals(10, data.getInt("pdGas"));
    }

    @Test
    public void readFailuresShowInTheDialog() throws Exception {
        GasCard card = new GasCard(CARD, PIN, 4, 10);
        // The expected number is OTHER_CARD but the card holds CARD.
        assertEquals("读卡失败，卡号不一致", dialogAfter(open(1, "token-1", OTHER_CARD, "7"), card));
        // The server's isvalid lookup for OTHER_CARD finds the account added as invalid, so the
        // account message shows even under token-1.
        assertEquals("您的账户异常,请去营业厅处理", dialogAfter(open(1, "token-1", "", "7"), new GasCard(OTHER_CARD, PIN, 0, 0)));
        // An unknown token makes the server answer every path with its expired code, which the
        // screen turns into the re-login message.
        assertEquals("登录已过期，请您重新登录！", dialogAfter(open(1, "unknown", "", "7"), card));
        // Closing the latest dialog dismisses it; none of the three failures sent anything to the
        // page.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertNull(ReactHost.dialogText());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void withoutNetworkTheCardIsNotTouched() throws Exception {
        // With no active network the screen is expected to fail before touching the card.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Reset first, so that a UUID set afterwards would show that the card was read.
        NfcOrderKey.UUID = null;

        assertEquals("当前网络出问题了，请检测网络是否异常，然后重新贴卡",
                dialogAfter(open(1, "token-1", "", "7"), new GasCard(CARD, PIN, 4, 10)));
        assertNull(NfcOrderKey.UUID);
    }

    @Test
    public void writeChargesTheCardAndCloses() throws Exception {
        GasCard card = new GasCard(CARD, PIN, 4, 10);
        // A write with order 7 for the card's own number.
        ActivityController<NFCMainActivity> screen = open(2, "token-1", CARD, "7");
        ReactHost.present(screen, card);

        assertTrue(screen.get().isFinishing());
        // The charge count rises from 4 to 5 and the gas becomes the order's 30; the page event
        // carries an empty string.
        assertEquals(5, card.charge);
        assertEquals(30, card.gas);
        assertEquals("", host.events.get(0)[1]);
    }

    @Test
    public void writeFailures() throws Exception {
        GasCard other = new GasCard(OTHER_CARD, PIN, 4, 10);
        // The card number differs, so the write stops before any instruction reaches the card, and
        // charge and gas stay 4 and 10.
        assertEquals("读卡失败，卡号不一致", dialogAfter(open(2, "token-1", CARD, "7"), other));
        assertEquals(4, other.charge);
        assertEquals(10, other.gas);

        // Order 99 does not exist, so writeCard answers flag 0 and the write fails without any
        // event to the page.
        assertEquals("写卡失败", dialogAfter(open(2, "token-1", CARD, "99"), new GasCard(CARD, PIN, 4, 10)));
        assertTrue(host.events.isEmpty());
    }
}
