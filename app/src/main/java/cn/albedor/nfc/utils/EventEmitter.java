/*
 * Sends a string event to JS through RCTDeviceEventEmitter, using the static context that
 * NFCReactPackage sets.
 */
package cn.albedor.nfc.utils;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventEmitter {
    public static ReactContext mReactContext;

    public static void sendEvent(String eventName, String eventParams) {
        Log.i("进入发送RN事件", eventName + eventParams);
        // Before that context is set, the event is only logged and then dropped.
        if (mReactContext == null) {
            Log.i("mReactContext为空", eventName + eventParams);
            return;
        }
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventParams);
    }
}
