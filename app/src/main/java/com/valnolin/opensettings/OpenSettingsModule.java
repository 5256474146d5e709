/*
 * React Native bridge module that exposes one JavaScript-callable method for launching the app's
 * own details screen in system settings and reporting the outcome through a callback.
 */
package com.valnolin.opensettings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingsModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        // JavaScript reaches this module under this exact name in NativeModules.
        return "OpenSettings";
    }

    public OpenSettingsModule(ReactApplicationContext context) {
        super(context);
    }
    // Opens this app's details page in the system settings.
    @ReactMethod
    public void openNetworkSettings(Callback cb) {
        Activity currentActivity = getCurrentActivity();

        // Without an attached activity nothing can be started, so the callback receives false.
        if (null == currentActivity) {
            cb.invoke(false);
        }else {
          try {
                Intent settings = new Intent();
                settings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI selects which app's details page opens.
                settings.setData(Uri.parse("package:" + currentActivity.getPackageName()));
                currentActivity.startActivity(settings);
                cb.invoke(true);
            }catch(Exception e) {
                // On failure the callback receives the exception message instead of a boolean.
                cb.invoke(e.getMessage());
            }


        }
    }
}
