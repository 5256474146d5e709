/*
 * React Native module, named "NFCIntentModule" to JS, whose nfcRead and nfcWrite each parse a JSON
 * string with Gson into a SendParamsBen. The result opens NFCMainActivity from the current
 * activity, with the object as the "sendParamsBen" extra. Neither method adds a "type" extra, so
 * whatever sets the two apart must come from the JSON itself.
 */
package cn.albedor.nfc;

import android.app.Activity;
import android.content.Intent;

import cn.albedor.nfc.ben.SendParamsBen;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

public class NFCIntentModule extends ReactContextBaseJavaModule {

    /**
     * Package-private; NFCReactPackage creates it.
     */
    NFCIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void nfcRead(String json) {
        try {
            Gson gson = new Gson();
            SendParamsBen sendParamsBen = gson.fromJson(json, SendParamsBen.class);
            Activity currentActivity = getCurrentActivity();
            // With no activity in front the call does nothing, and JS gets no error.
            if (null != currentActivity) {
                Intent intent = new Intent(currentActivity, NFCMainActivity.class);
                intent.putExtra("sendParamsBen", sendParamsBen);
                currentActivity.startActivity(intent);
            }

        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException(
                    "不能打开Activity : " + e.getMessage());
        }
    }

    @ReactMethod
    public void nfcWrite(String json) {
        try {
            Gson gson = new Gson();
            SendParamsBen sendParamsBen = gson.fromJson(json, SendParamsBen.class);
            Activity currentActivity = getCurrentActivity();
            if (null != currentActivity) {
                // Same steps as nfcRead.
                Intent toDetailIntent = new Intent(currentActivity, NFCMainActivity.class);
                toDetailIntent.putExtra("sendParamsBen", sendParamsBen);
                currentActivity.startActivity(toDetailIntent);
            }

        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException(
                    "不能打开Activity : " + e.getMessage());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    @Override
    public String getName() {
        return "NFCIntentModule";
    }
}
