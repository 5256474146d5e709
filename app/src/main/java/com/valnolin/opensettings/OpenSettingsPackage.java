/*
 * Gives React Native one native module, built on the application context it is handed, and no view
 * managers; the tests expect that module to report the name OpenSettings.
 */
package com.valnolin.opensettings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the OpenSettings native module with React Native and declares no views.
 */
public class OpenSettingsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // A new list and a new module on each call, so each load gets its own instance.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new OpenSettingsModule(reactApplicationContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The shared empty list is immutable, so callers cannot add views to it.
        return Collections.emptyList();
    }

}
