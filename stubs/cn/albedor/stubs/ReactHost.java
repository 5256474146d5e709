// Stand-in: the React Native host. React Native's JavaScript runtime cannot run here, so this
// does the host's part and no more: it makes the React context, whose JavaScript side prints and
// keeps each event it receives, loads the app's packages, resumes the app's own activity as the
// foreground one, and runs the NFC screen that a module call opens.
package cn.albedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.albedor.R;
import cn.albedor.nfc.Main2Activity;
import cn.albedor.nfc.NFCMainActivity;
import cn.albedor.nfc.NFCReactPackage;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.valnolin.opensettings.OpenSettingsPackage;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ReactHost {
    /** Each event JavaScript received: its name and its payload. */
    public final List<String[]> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final Activity foreground;

    public ReactHost() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Unlike React Native, which passes each JavaScript module call to JavaScript,
                // this proxy only prints and records the first two arguments, and it casts both to
                // String.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                        new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                            System.out.println("JavaScript got " + args[0] + ": " + args[1]);
                            events.add(new String[]{(String) args[0], (String) args[1]});
                            return null;
                        }));
            }
        };
        for (ReactPackage reactPackage : new ReactPackage[]{new NFCReactPackage(), new OpenSettingsPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        foreground = Robolectric.buildActivity(Main2Activity.class).setup().get();
        context.onHostResume(foreground);
    }

    /** Starts the screen that the foreground activity was last asked to open, or null. */
    public ActivityController<NFCMainActivity> openedScreen() {
        Intent intent = shadowOf(foreground).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(NFCMainActivity.class, intent).setup();
    }

    /** Holds the card to the screen and waits until the screen closes or shows a dialog. */
    public static void present(ActivityController<NFCMainActivity> screen, GasCard card) {
        ShadowDialog.reset();
        screen.newIntent(card.present());
        long end = System.currentTimeMillis() + 20000;
        while (!screen.get().isFinishing() && dialogText() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog on the screen, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.dialog_text);
        return text == null ? null : text.getText().toString();
    }
}
