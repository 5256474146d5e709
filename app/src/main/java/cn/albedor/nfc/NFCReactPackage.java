/*
 * Registers NFCIntentModule with React Native and adds no view managers.
 */
package cn.albedor.nfc;

import cn.albedor.nfc.utils.EventEmitter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NFCReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // The context is stored statically so that EventEmitter can emit events to JS; until this
        // runs, sendEvent drops every event.
        EventEmitter.mReactContext = reactApplicationContext;
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new NFCIntentModule(reactApplicationContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
