/*
 * Robolectric tests that drive MainActivity as a user would, then check views, overlay windows,
 * dialogs, toasts, started intents and the "MyPrefs" preferences. Each test starts from launch,
 * which grants the overlay permission and brings the activity to resumed. toggle taps the on/off
 * card and advances the paused main looper. Overlay windows are found through the shadow
 * WindowManager by their TYPE_APPLICATION_OVERLAY type. The first is the image window and the
 * second the lock button, an order these tests rely on.
 */
package com.syriro.botao_trick_ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This package name must appear in the data URIs of the settings and store intents.
     */
    private static final String PKG = "com.syriro.botao_trick_ff";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The permission is granted by default so toggle adds windows; tests of the refusal path
        // clear it before toggling.
        ShadowSettings.setCanDrawOverlays(true);
        // setup runs create, start, postCreate, resume and visible, so the layout and its
        // listeners exist before any test acts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs tasks posted during start-up so they do not fire in the middle of a test's first
        // assertion.
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the on/off card and lets the interstitial it may start run its course. */
    private void toggle() {
        ((View) activity.findViewById(R.id.btn_ic).getParent()).performClick();
        // idleFor moves the paused clock 1.5 s ahead and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private List<View> overlays() {
        List<View> views = new ArrayList<>();
        // getViews lists every view added through this WindowManager, activity windows included,
        // which is why the type filter follows.
        ShadowWindowManagerImpl shadow = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : shadow.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    private View imageWindow() {
        // Throws IndexOutOfBoundsException while the overlay is off, so it is only valid after a
        // toggle that switched it on.
        return overlays().get(0);
    }

    private WindowManager.LayoutParams windowParams(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private <T extends View> T view(int id) {
        // The generic return lets callers assign straight to SeekBar or SwitchCompat; a wrong type
        // fails as ClassCastException at the call site.
        return activity.findViewById(id);
    }

    private ImageView overlayImage(int id) {
        // Searches the image window, not the activity, because the overlay images live in their
        // own window.
        return imageWindow().findViewById(id);
    }

    private static Dialog shownDialogWith(int id) {
        // getShownDialogs also keeps dialogs that were dismissed later, hence the isShowing check.
        // The first showing dialog holding the id wins, and null means none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static SharedPreferences prefs() {
        // Robolectric gives each test a fresh application, so this file starts empty in every
        // test.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static Intent nextStarted() {
        // Takes one started intent off Robolectric's record and returns null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x, float y) {
        // The event has downTime 0 and metaState 0 and goes through dispatchTouchEvent, so the
        // view's touch listener sees it as it would see a finger.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static int imageRes(View image) {
        // Reads the resource id Robolectric recorded when the drawable was loaded, which tells on
        // from non and lock_open from lock_close.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private int color(int colorResId) {
        // Resolves a colour resource to the ARGB int that views and drawables report back.
        return ContextCompat.getColor(activity, colorResId);
    }

    @Test
    public void withoutPermissionAsksAndSendsToSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        toggle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Se requiere permiso de superposición", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());
        // This delivers a cancelled result to the request the activity started with this intent,
        // as if the user had returned from settings without granting.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Permiso de superposición no concedido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClosesAndNothingStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        toggle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
        assertTrue(overlays().isEmpty());
        // Granting afterwards shows the cancel left nothing half done: the next toggle adds both
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
        toggle();
        assertEquals(2, overlays().size());
    }

    @Test
    public void toggleAddsAndRemovesWindows() {
        toggle();
        // The two windows are the image window and the lock button.
        assertEquals(2, overlays().size());
        assertEquals(R.drawable.on, imageRes(view(R.id.btn_ic)));
        // overlayLayout is visible only while the overlay is off, and the sliders are enabled only
        // while it is on.
        assertEquals(View.GONE, view(R.id.overlayLayout).getVisibility());
        assertTrue(view(R.id.seekbar_size).isEnabled());
        toggle();
        assertTrue(overlays().isEmpty());
        assertEquals(R.drawable.non, imageRes(view(R.id.btn_ic)));
        assertEquals(View.VISIBLE, view(R.id.overlayLayout).getVisibility());
        assertFalse(view(R.id.seekbar_size).isEnabled());
        // After switching off, the control panel's scroll position is back at 0.
        assertEquals(0, view(R.id.customScrollView).getScrollY());
    }

    @Test
    public void firstOpenDefaults() {
        toggle();
        // These are the fallback values used when preferences are empty; changing them in the
        // activity means changing these numbers.
        assertEquals(285, overlayImage(R.id.trickImgView).getLayoutParams().width);
        assertEquals(0.37f, overlayImage(R.id.trickImgBg).getAlpha(), 0.001f);
    }

    @Test
    public void recreatedWithBackgroundOnLeavesNoWindows() {
        toggle();
        ((SwitchCompat) view(R.id.switch_display_bg)).setChecked(true);
        idle();
        // recreate destroys the old instance and builds a new one. The windows must go with the
        // old instance, and the new one starts switched off even though the background switch was
        // on.
        activity = controller.recreate().get();
        assertTrue(overlays().isEmpty());
        assertEquals(R.drawable.non, imageRes(view(R.id.btn_ic)));
    }

    @Test
    public void sizeSliderResizesImage() {
        toggle();
        ((SeekBar) view(R.id.seekbar_size)).setProgress(20);
        for (int id : new int[] {R.id.trickImgView, R.id.trickImgBg, R.id.trickImgStrk}) {
            // Progress 20 gives 135 px on all three stacked images, so they stay the same size as
            // one another.
            assertEquals(135, overlayImage(id).getLayoutParams().height);
        }
    }

    @Test
    public void opacitySliderFadesImageAndStroke() {
        toggle();
        ((SeekBar) view(R.id.seekbar_opacity)).setProgress(40);
        // Progress 40 gives alpha 0.4, that is progress / 100, and the stroke ring follows the
        // image.
        assertEquals(0.4f, overlayImage(R.id.trickImgView).getAlpha(), 0.001f);
        assertEquals(0.4f, overlayImage(R.id.trickImgStrk).getAlpha(), 0.001f);
    }

    @Test
    public void backgroundSwitchAndOpacity() {
        toggle();
        SwitchCompat background = view(R.id.switch_display_bg);
        background.setChecked(true);
        assertEquals(View.VISIBLE, overlayImage(R.id.trickImgBg).getVisibility());
        // The background slider is enabled only while the background switch is on.
        assertTrue(view(R.id.seekbar_bg_opacity).isEnabled());
        ((SeekBar) view(R.id.seekbar_bg_opacity)).setProgress(45);
        // Progress 45 gives 0.5, not 0.45, so the background uses a different mapping from the
        // main opacity slider; only this one point is pinned.
        assertEquals(0.5f, overlayImage(R.id.trickImgBg).getAlpha(), 0.001f);
        background.setChecked(false);
        assertEquals(View.GONE, overlayImage(R.id.trickImgBg).getVisibility());
        assertFalse(view(R.id.seekbar_bg_opacity).isEnabled());
    }

    @Test
    public void strokeSliderSetsRingWidth() {
        toggle();
        ((SeekBar) view(R.id.seekbar_stroke)).setProgress(12);
        GradientDrawable ring = (GradientDrawable) overlayImage(R.id.trickImgStrk).getDrawable();
        ShadowGradientDrawable shadow = Shadow.extract(ring);
        // Progress 12 becomes a 12 px stroke. With no colour picked yet, the ring uses
        // R.color.color1.
        assertEquals(12, shadow.getStrokeWidth());
        assertEquals(color(R.color.color1), shadow.getStrokeColor());
    }

    @Test
    public void colourPickTintsAndSaves() {
        toggle();
        view(R.id.changeColorButton).performClick();
        idle();
        Dialog dialog = shownDialogWith(R.id.recyclerViewColors);
        RecyclerView colors = dialog.findViewById(R.id.recyclerViewColors);
        // The picker is a grid of three columns holding twelve colours.
        assertEquals(3, ((GridLayoutManager) colors.getLayoutManager()).getSpanCount());
        assertEquals(12, colors.getAdapter().getItemCount());
        // Position 1 holds R.color.color2.
        colors.findViewHolderForAdapterPosition(1).itemView.performClick();
        PorterDuffColorFilter tint = new PorterDuffColorFilter(color(R.color.color2), PorterDuff.Mode.SRC_IN);
        // PorterDuffColorFilter equality compares both colour and mode, so this checks an SRC_IN
        // tint in the picked colour.
        assertEquals(tint, overlayImage(R.id.trickImgView).getColorFilter());
        assertEquals(tint, overlayImage(R.id.trickImgBg).getColorFilter());
        assertEquals(tint, ((ImageView) view(R.id.color_thumb)).getColorFilter());
        assertEquals(color(R.color.color2), ((ShadowGradientDrawable) Shadow.extract(
                overlayImage(R.id.trickImgStrk).getDrawable())).getStrokeColor());
        // The resource id itself is saved, not the resolved ARGB value.
        assertEquals(R.color.color2, prefs().getInt("color", 0));
        dialog.findViewById(R.id.buttonPositive).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colourWithOverlayOffAsksToSwitchOn() {
        view(R.id.changeColorButton).performClick();
        // With the overlay off, the colour button only shows a toast and opens no picker.
        assertEquals("Active el macro primero", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialogWith(R.id.recyclerViewColors));
    }

    @Test
    public void saveStoresAndRestoresSettings() {
        toggle();
        ((SeekBar) view(R.id.seekbar_size)).setProgress(20);
        ((SeekBar) view(R.id.seekbar_opacity)).setProgress(40);
        ((SwitchCompat) view(R.id.switch_display_bg)).setChecked(true);
        ((SeekBar) view(R.id.seekbar_bg_opacity)).setProgress(45);
        View window = imageWindow();
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        // The drag moves the window by (+30, -40) from 0, 0, so save stores x 30 and y -40.
        touch(window, MotionEvent.ACTION_MOVE, 130, 60);
        view(R.id.saveButton).performClick();
        assertEquals("Configuraciones guardadas", ShadowToast.getTextOfLatestToast());
        assertEquals(135, prefs().getInt("size", 0));
        assertEquals(30, prefs().getInt("positionX", 0));
        // Switching off and on rebuilds the overlay, which must come back with the saved values.
        toggle();
        toggle();
        assertEquals(20, ((SeekBar) view(R.id.seekbar_size)).getProgress());
        assertEquals(45, ((SeekBar) view(R.id.seekbar_bg_opacity)).getProgress());
        assertEquals(40, ((SeekBar) view(R.id.seekbar_opacity)).getProgress());
        assertEquals(135, overlayImage(R.id.trickImgView).getLayoutParams().width);
        assertEquals(0.5f, overlayImage(R.id.trickImgBg).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, overlayImage(R.id.trickImgBg).getVisibility());
        // The y of -40 (60 - 100) from the drag survived the round trip.
        assertEquals(-40, windowParams(imageWindow()).y);
    }

    @Test
    public void dragMovesImageWindow() {
        toggle();
        View window = imageWindow();
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 150, 170);
        // The window moves by the finger's offset from a start of 0, 0: 150 - 100 = 50 and 170 -
        // 100 = 70.
        assertEquals(50, windowParams(window).x);
        assertEquals(70, windowParams(window).y);
    }

    @Test
    public void lockButtonPassesTouchesAndDrags() {
        toggle();
        ImageView lock = (ImageView) overlays().get(1);
        touch(lock, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up 2 px apart count as a tap, which locks the image window by making it
        // untouchable so touches pass through it.
        touch(lock, MotionEvent.ACTION_UP, 12, 10);
        assertTrue((windowParams(imageWindow()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(R.drawable.lock_close, imageRes(lock));
        // performClick toggles the lock back off.
        lock.performClick();
        assertEquals(0, windowParams(imageWindow()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(R.drawable.lock_open, imageRes(lock));
        touch(lock, MotionEvent.ACTION_DOWN, 10, 10);
        touch(lock, MotionEvent.ACTION_MOVE, 60, 70);
        // The lock button moves by the same offset rule: start 45, 165 plus (50, 60) gives 95,
        // 225.
        assertEquals(95, windowParams(lock).x);
        assertEquals(225, windowParams(lock).y);
    }

    @Test
    public void bannerSitsInAdLayout() {
        LinearLayout adLayout = view(R.id.adLayout);
        assertTrue(adLayout.getChildAt(0) instanceof MaxAdView);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height),
                adLayout.getChildAt(0).getLayoutParams().height);
        // Reads MaxAdView's private listener field to fire a load failure by hand.
        MaxAdViewAdListener listener = ReflectionHelpers.getField(adLayout.getChildAt(0), "listener");
        listener.onAdLoadFailed("bnr", null);
        // A retry must be scheduled after a failed load, so the main looper is no longer idle.
        assertFalse("a failed banner asks again", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void interstitialsAtSwitchOnBackgroundColourAndSave() {
        // Each of these four actions must first show the "CARGANDO ANUNCIOS" progress dialog,
        // which closes within 1.5 s.
        Runnable[] actions = {
                () -> ((View) activity.findViewById(R.id.btn_ic).getParent()).performClick(),
                () -> ((SwitchCompat) view(R.id.switch_display_bg)).setChecked(true),
                () -> view(R.id.changeColorButton).performClick(),
                () -> view(R.id.saveButton).performClick()};
        for (Runnable action : actions) {
            action.run();
            ProgressDialog ads = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(ads.isShowing());
            assertEquals("CARGANDO ANUNCIOS", shadowOf(ads).getMessage().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertFalse(ads.isShowing());
            // Runs whatever the closed dialog released before the next action starts.
            idle();
        }
    }

    @Test
    public void backShowsSupportDialog() {
        // Each back press opens the support dialog again, so every button is tested on a fresh
        // dialog.
        activity.onBackPressed();
        shownDialogWith(R.id.btnRate).findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
        activity.onBackPressed();
        shownDialogWith(R.id.btnShare).findViewById(R.id.btnShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        activity.onBackPressed();
        Dialog dialog = shownDialogWith(R.id.tvExit);
        dialog.findViewById(R.id.tvExit).performClick();
        // Exit moves the task to the back and closes the dialog.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(dialog.isShowing());
    }
}
