// Stand-in: the phone's NFC reader under Robolectric. It hands each APDU to the gas card stand-in
// that is held to it (GasCard.present), until it is taken away (GasCard.takeAway).
package cn.albedor.stubs;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardReader extends ShadowIsoDep {
    static GasCard card;

    @Override
    @Implementation
    protected boolean isConnected() {
        return card != null && super.isConnected();
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // A missing card throws a plain IOException here. Android throws TagLostException, a
        // subclass of it.
        if (card == null) {
            throw new IOException("Tag was lost.");
        }
        return card.process(data);
    }
}
