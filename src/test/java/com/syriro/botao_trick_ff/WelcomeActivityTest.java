/*
 * Robolectric tests for WelcomeActivity covering open counting, the start button and its ad
 * dialog, the share, rate and privacy links, the remote-config promo image, the native ad's
 * lifetime, the rating reminder and the retry delay after failed ad loads. Remote config is fed
 * from a temporary properties file whose path goes into the firebase.remoteconfig.file system
 * property. Preferences last for one test only, so tests that launch several times see counts and
 * times build up across those launches.
 */
package com.syriro.botao_trick_ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private static final String PKG = "com.syriro.botao_trick_ff";
    private static final String MARKET = "market://details?id=" + PKG;
    private static final String WEB = "https://play.google.com/store/apps/details?id=" + PKG;

    @After
    public void clearRemoteConfig() {
        // A system property outlives the test, so without clearing it a later test would still
        // read this test's file.
        System.clearProperty("firebase.remoteconfig.file");
    }

    private static ActivityController<WelcomeActivity> launch() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Runs the tasks posted while starting, such as the rating popup and ad requests, before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Dialog ratingPopup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; if anything else sits on top, this gives null even
        // when the popup exists below it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnRateNow) != null ? dialog : null;
    }

    private static void remoteConfig(String text) throws Exception {
        File file = File.createTempFile("remote-config", ".properties");
        // The temp file stays until the JVM exits, long enough for every launch in the test.
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        System.setProperty("firebase.remoteconfig.file", file.getPath());
    }

    @Test
    public void openStoresCountAndRequestsAds() {
        WelcomeActivity activity = launch().get();
        // The first launch stores an open count of 1.
        assertEquals(1, prefs().getInt("AppOpenCount", 0));
        FrameLayout container = activity.findViewById(R.id.nativeAdContainer);
        assertTrue(container.getChildAt(0) instanceof MaxNativeAdView);
    }

    @Test
    public void startShowsAdDialogThenMainScreen() {
        WelcomeActivity activity = launch().get();
        activity.findViewById(R.id.card_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("CARGANDO ANUNCIOS", shadowOf((android.app.ProgressDialog) dialog).getMessage().toString());
        // No activity starts while the dialog is up; MainActivity starts only once it closes at
        // the 1.5 s mark.
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithNoAdReadyGoesStraightOn() {
        // This uses create only, without start, resume or idling, so no interstitial is ready yet
        // and the tap moves on at once with no dialog.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        activity.findViewById(R.id.card_start).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensChooser() {
        launch().get().findViewById(R.id.ln_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir App", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // endsWith allows any message text before the web store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(WEB));
    }

    @Test
    public void rateOpensStore() {
        launch().get().findViewById(R.id.ln_rate).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MARKET, intent.getDataString());
    }

    @Test
    public void privacyOpensPolicy() {
        launch().get().findViewById(R.id.ln_privacy).performClick();
        assertEquals("https://policy.example/home", nextStarted().getDataString());
    }

    @Test
    public void liveRemoteConfigShowsPromo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port, and the 4x4 PNG is served over a real local socket.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            // is_ads_live=yes turns the promo on, native_image_url points at the local server, and
            // native_click_url is what a tap on the image opens.
            remoteConfig("is_ads_live=yes\nnative_image_url=http://127.0.0.1:" + server.getAddress().getPort()
                    + "/promo.png\nnative_click_url=https://promo.example/\n");
            WelcomeActivity activity = launch().get();
            View image = activity.findViewById(R.id.myNative);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.myNativeLayout).getVisibility());
            // Polls at most 200 times 25 ms, about 5 s, because the image arrives on another
            // thread and appears only after the main looper runs its result.
            for (int i = 0; i < 200 && ((android.widget.ImageView) image).getDrawable() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(((android.widget.ImageView) image).getDrawable());
            image.performClick();
            assertEquals("https://promo.example/", nextStarted().getDataString());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void promoHiddenOnFailedFetchOrOtherValue() throws Exception {
        // With no config file the fetch fails and the promo stays hidden.
        assertEquals(View.GONE, launch().get().findViewById(R.id.myNativeLayout).getVisibility());
        // The capital Y shows the match is case-sensitive: "Yes" also keeps the promo hidden.
        remoteConfig("is_ads_live=Yes\n");
        WelcomeActivity activity = launch().get();
        assertEquals(View.GONE, activity.findViewById(R.id.myNativeLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.myNative).getVisibility());
    }

    @Test
    public void nativeAdSitsAloneAndIsDestroyedWithScreen() {
        ActivityController<WelcomeActivity> controller = launch();
        FrameLayout container = controller.get().findViewById(R.id.nativeAdContainer);
        assertEquals(1, container.getChildCount());
        controller.pause().stop().destroy();
        // Destroying the screen empties the native ad container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void reminderFromSecondLaunchUntilRated() {
        launch();
        // The popup is absent on the first launch and appears from the second.
        assertNull(ratingPopup());
        launch();
        Dialog popup = ratingPopup();
        // Discards an intent already started, so the next read is the store intent from the tap.
        nextStarted();
        popup.findViewById(R.id.btnRateNow).performClick();
        assertEquals(MARKET, nextStarted().getDataString());
        assertFalse(popup.isShowing());
        launch();
        // After Rate now the popup never returns.
        assertNull(ratingPopup());
    }

    /** The app's clock is the real one: the stored time is moved back instead of waiting. */
    @Test
    public void remindLaterWaitsThreeHours() {
        launch();
        launch();
        ratingPopup().findViewById(R.id.tvRemindLater).performClick();
        assertNull(ratingPopup());
        long clicked = prefs().getLong("LastReminderTime", 0);
        // The stored stamp is the wall-clock time of the tap, within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - clicked) < 60_000);
        long threeHours = Duration.ofHours(3).toMillis();
        // Backdating by three hours less one minute leaves the gap under three hours, so the popup
        // stays hidden.
        prefs().edit().putLong("LastReminderTime", clicked - threeHours + 60_000).commit();
        launch();
        assertNull(ratingPopup());
        // Backdating by the full three hours makes the gap at least three hours, so the popup
        // shows again.
        prefs().edit().putLong("LastReminderTime", clicked - threeHours).commit();
        launch();
        assertNotNull(ratingPopup());
    }

    @Test
    public void noStoreAppFallsBack() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        launch();
        // The second launch is the one that shows the rating popup.
        WelcomeActivity activity = launch().get();
        activity.findViewById(R.id.ln_rate).performClick();
        ratingPopup().findViewById(R.id.btnRateNow).performClick();
        assertEquals(WEB, nextStarted().getDataString());
    }

    @Test
    public void loadFailuresBackOffUpToSixtyFourSeconds() {
        WelcomeActivity activity = launch().get();
        // Each failure doubles the delay from 2 s, up to a cap of 64 s: 2, 4, 8, 16, 32, 64, 64.
        long[] seconds = {2, 4, 8, 16, 32, 64, 64};
        for (long expected : seconds) {
            activity.onAdLoadFailed("intr", null);
            // The delay is read as the last scheduled task time minus the current uptime.
            assertEquals(Duration.ofSeconds(expected), shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()
                    .minusMillis(android.os.SystemClock.uptimeMillis()));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        activity.onAdLoadFailed("intr", null);
        // After the pending retry has run, a new failure is back at 2 s.
        assertEquals(Duration.ofSeconds(2), shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()
                .minusMillis(android.os.SystemClock.uptimeMillis()));
    }
}
