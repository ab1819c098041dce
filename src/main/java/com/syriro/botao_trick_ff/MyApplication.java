/*
 * Runs once per process before any activity starts. It takes the Firebase Remote Config singleton
 * and starts OneSignal with the app id. Activities reach the config through
 * getFirebaseRemoteConfig, which returns null only if it is called before onCreate has run.
 */
package com.syriro.botao_trick_ff;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OneSignal;

public class MyApplication extends Application {
    private static final String ONESIGNAL_APP_ID = "00000000-0000-0000-0000-000000000000";
    private FirebaseRemoteConfig firebaseRemoteConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return firebaseRemoteConfig;
    }
}
