// Stand-in: the app's start under Robolectric, in place of React Native's JavaScript. It starts
// the card system's server stand-in with one account and one open order, loads the packages as
// the host does, calls nfcRead (type 1) or nfcWrite (type 2) with the JSON given as -Djson=...,
// presents the gas card stand-in and prints the screen's title, any dialog text and the events.
package cn.albedor.stubs;

import android.widget.TextView;

import cn.albedor.R;
import cn.albedor.nfc.NFCIntentModule;
import cn.albedor.nfc.NFCMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String CARD_NO = "8600000000000001";
    private static final String TOKEN = "token-1";

    @Test
    public void start() throws Exception {
        CardServer server = new CardServer().account(TOKEN, CARD_NO, "123456", true).order("1", "DD0001", 20);
        GasCard card = new GasCard(CARD_NO, "123456", 4, 0);
        String path = server.start();
        JSONObject json = new JSONObject(System.getProperty("json"));
        if (!json.has("path")) {
            json.put("path", path);
        }
        ReactHost host = new ReactHost();
        NFCIntentModule module = (NFCIntentModule) host.modules.get("NFCIntentModule");
        if (json.optInt("type") == 2) {
            module.nfcWrite(json.toString());
        } else {
            module.nfcRead(json.toString());
        }
        ActivityController<NFCMainActivity> screen = host.openedScreen();
        System.out.println("Screen: " + ((TextView) screen.get().findViewById(R.id.titleDetailTxt)).getText());
        ReactHost.present(screen, card);
        System.out.println("Dialog: " + ReactHost.dialogText());
        System.out.println("Card: charge " + card.charge + ", gas " + card.gas);
        System.out.println("Screen closed: " + screen.get().isFinishing());
        server.stop();
    }
}
