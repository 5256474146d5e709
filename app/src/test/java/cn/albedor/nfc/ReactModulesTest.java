/*
 * Exercises the native modules as ReactHost loads them. It covers the packages' module names, the
 * NFC module opening its screen for reading or writing, its behaviour on bad JSON or with no
 * current activity, and the settings module's Intent and callback. Fields are set up per test
 * instance, so each test has its own host, and a destroyed host does not carry over.
 */
package cn.albedor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import cn.albedor.R;
import cn.albedor.nfc.utils.EventEmitter;
import cn.albedor.stubs.ReactHost;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.valnolin.opensettings.OpenSettingsModule;
import com.valnolin.opensettings.OpenSettingsPackage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native modules as the React Native host loads them. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    private final ReactHost host = new ReactHost();
    private final NFCIntentModule nfc = (NFCIntentModule) host.modules.get("NFCIntentModule");

    private static String text(NFCMainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void packagesGiveTheirModules() {
        // Creating NFCReactPackage's modules is expected to leave the very same context object in
        // EventEmitter.mReactContext.
        assertEquals("NFCIntentModule", new NFCReactPackage().createNativeModules(host.context).get(0).getName());
        assertEquals("OpenSettings", new OpenSettingsPackage().createNativeModules(host.context).get(0).getName());
        assertSame(host.context, EventEmitter.mReactContext);
    }

    @Test
    public void nfcReadAndWriteOpenTheScreen() {
        // A read request shows the read title and hides the order panel.
        nfc.nfcRead("{\"type\":1,\"userNumber\":\"\"}");
        NFCMainActivity read = host.openedScreen().get();
        assertEquals("NFC读卡", text(read, R.id.titleDetailTxt));
        assertEquals(View.GONE, read.findViewById(R.id.order_view).getVisibility());

        // For a write the order panel shows the code, the money given as a JSON number with its
        // currency unit, the gas with m³, and the card number.
        nfc.nfcWrite("{\"type\":2,\"orderCode\":\"DD7\",\"orderMoney\":12.5,\"gasPurchase\":\"30\",\"userNumber\":\"8600000000000001\"}");
        NFCMainActivity write = host.openedScreen().get();
        assertEquals("NFC写卡", text(write, R.id.titleDetailTxt));
        assertEquals(View.VISIBLE, write.findViewById(R.id.order_view).getVisibility());
        assertEquals("DD7", text(write, R.id.order_code));
        assertEquals("12.5 元", text(write, R.id.payment_amount));
        assertEquals("30 m³", text(write, R.id.buyer_volume));
        assertEquals("8600000000000001", text(write, R.id.user_crad_number));
    }

    @Test
    public void malformedJsonOrNoActivityOpensNothing() {
        // Malformed JSON is expected to surface as React Native's argument exception instead of
        // opening a screen.
        assertThrows(JSApplicationIllegalArgumentException.class, () -> nfc.nfcRead("{\"type\":"));
        // With the host destroyed there is no current activity, so nfcWrite is expected to open
        // nothing and not throw.
        host.context.onHostDestroy();
        nfc.nfcWrite("{\"type\":2}");
        assertNull(host.openedScreen());
    }

    @Test
    public void openNetworkSettingsOpensTheAppsDetails() {
        OpenSettingsModule settings = (OpenSettingsModule) host.modules.get("OpenSettings");
        List<Object> answers = new ArrayList<>();
        // The callback's first argument records whether a settings screen was started.
        settings.openNetworkSettings(args -> answers.add(args[0]));
        Intent intent = shadowOf(host.foreground).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The Intent targets this app's own details page in system settings.
        assertEquals("package:cn.albedor", intent.getDataString());

        // With no host activity the second call is expected to answer false, so the answers read
        // true, then false.
        host.context.onHostDestroy();
        settings.openNetworkSettings(args -> answers.add(args[0]));
        assertEquals(List.of(true, false), answers);
    }
}
