// Stand-in for the OneSignal push SDK (its servers can't be reached here). requestPermission shows
// no prompt: it answers, successfully, whether the app holds POST_NOTIFICATIONS.
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.function.Consumer;

public final class OneSignal {
    private static Context appContext;
    private static final Notifications NOTIFICATIONS = new Notifications();

    public static void initWithContext(Context context, String appId) {
        // The app id is ignored here; OneSignal uses it to pick the app on its servers.
        appContext = context.getApplicationContext();
    }

    public static Notifications getNotifications() {
        return NOTIFICATIONS;
    }

    public static final class Notifications {
        public void requestPermission(boolean fallbackToSettings, Consumer<ContinueResult<Boolean>> continuation) {
            boolean granted = appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            continuation.accept(new ContinueResult<>(true, granted));
        }
    }
}
