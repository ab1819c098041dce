/*
 * Puts a tintable, resizable, draggable circle image on screen as a system overlay window, plus a
 * small lock button window that decides whether the circle takes touches. toggleTrick checks the
 * overlay permission. Turning on builds the circle window, adds the lock button, enables the
 * controls and applies values from SharedPreferences; turning off removes both windows and
 * disables the controls again. The seek bars, switch and colour dialog act on the live images only
 * while imgTrick exists, and saveSettings stores alpha, size, position and the background flag for
 * loadSavedSettings to restore. AppLovin banner and interstitial ads load at creation,
 * interstitials appear 1.5 s after a progress dialog on several actions, and failed loads are
 * retried.
 */
package com.syriro.botao_trick_ff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements MaxAdListener so the interstitial's load, display and hide callbacks land on the
 * activity's own onAd methods; the banner uses a separate anonymous listener.
 */
public class MainActivity extends AppCompatActivity implements MaxAdListener {

    /**
     * Private preferences file opened in initializeViews; every key below is read and written
     * through it.
     */
    private SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "MyPrefs";
    /**
     * Becomes true on the first save; while it is false, loadSavedSettings uses the 285-pixel
     * default layout instead of the stored size.
     */
    private static final String FIRST_OPEN_KEY = "opened";
    private static final String SIZE_KEY = "size";

    private static final String BG_OPACITY_KEY = "bgOpacity";
    private static final String BG_ENABLED_KEY = "bgEnabled";
    private static final String COLOR_KEY = "color";
    private static final String OPACITY_KEY = "opacity";
    private static final String POSITION_X_KEY = "positionX";
    private static final String POSITION_Y_KEY = "positionY";
    /**
     * Mirrors FIRST_OPEN_KEY: loaded in loadSavedSettings and set to true by saveSettings.
     */
    private boolean opened;

    /**
     * True from turning the overlay on until turning it off. It gates the colour dialog and the
     * background switch, and tells onDestroy whether windows still need removing.
     */
    private boolean displayTrickEnabled = false;
    /**
     * Window params of the circle overlay; with CENTER gravity, x and y are pixel offsets from the
     * screen centre, and the lock button toggles FLAG_NOT_TOUCHABLE in its flags.
     */
    private WindowManager.LayoutParams params;

    private View btnTrickView;
    /**
     * Both window managers come from WINDOW_SERVICE; this one holds the circle window,
     * trickBtnWindowManager holds the lock button window.
     */
    private WindowManager trickWindowManager;

    private WindowManager trickBtnWindowManager;
    /**
     * imgTrick, imgTrickBg and strokeImg are stacked views from the inflated button_view and are
     * always resized together to imgSize.
     */
    private ImageView imgTrick;

    private ImageView strokeImg;

    /**
     * Preview in the activity layout that receives the same tint as the overlay.
     */
    private ImageView imageThumb;
    private ImageView imgTrickBg;

    private SeekBar seekBarSize, seekBarOpacity;
    private SeekBar seekBarBgOpacity;

    private SeekBar strokeSeekBar;
    /**
     * Side length in pixels of the three overlay images; updateButtonTrickSize derives it as
     * progress * 5 + 35, so progress 50 gives 285.
     */
    private int imgSize;


    private LinearLayout saveButton;
    private SwitchCompat switchDisplayBg;

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private SwitchCompat switchVl;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private SwitchCompat switchVll;

    private LinearLayout colorBtn;
    private ImageButton overlayButton;

    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;
    /**
     * When true the circle window carries FLAG_NOT_TOUCHABLE, so touches fall through to whatever
     * is beneath it; the lock button window stays touchable either way.
     */
    private boolean passClicksThroughOverlay = false;
    /**
     * Anchored TOP | START, so x and y are pixel offsets from the top-left corner of the screen.
     */
    private WindowManager.LayoutParams buttonParams;
    /**
     * Whether the background disc is shown; stored under BG_ENABLED_KEY and restored by
     * loadSavedSettings.
     */
    private boolean bgActive;
    /**
     * Visible while the overlay is off and hidden while it is on.
     */
    private FrameLayout overlayBg;
    /**
     * After changeOverlayColor or loadSavedSettings this holds an ARGB value from
     * ContextCompat.getColor, which getCircleStrokeDrawable uses as the stroke colour.
     */
    int strokeColor;

    /**
     * Scrolling is enabled only while the overlay is on; turning it off also scrolls back to the
     * top.
     */
    CustomScrollView customScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeViews();
        setupListeners();
        adsDialog = new ProgressDialog(this);
        adsDialog.setMessage("CARGANDO ANUNCIOS");
        LoadBannerAd();
        createInterstitialAd();
    }

    private void initializeViews() {
        switchDisplayBg = findViewById(R.id.switch_display_bg);
        switchVl = findViewById(R.id.switch_vl);
        switchVll = findViewById(R.id.switch_vll);
        seekBarSize = findViewById(R.id.seekbar_size);
        // The defaults 50, 100 and 32 are set before any listener exists, so they change no
        // overlay view; size 50 matches the 285-pixel first-run size.
        seekBarSize.setProgress(50);
        seekBarOpacity = findViewById(R.id.seekbar_opacity);
        seekBarOpacity.setProgress(100);
        seekBarBgOpacity = findViewById(R.id.seekbar_bg_opacity);
        seekBarBgOpacity.setProgress(32);
        strokeSeekBar = findViewById(R.id.seekbar_stroke);
        colorBtn = findViewById(R.id.changeColorButton);
        saveButton = findViewById(R.id.saveButton);
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        imageThumb = findViewById(R.id.color_thumb);
        // The overlay does not exist yet, so every control starts disabled.
        disableSeekBar();
        trickWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayBg = findViewById(R.id.overlayLayout);
        strokeColor = R.color.color1;

        customScrollView = findViewById(R.id.customScrollView);
    }

    /**
     * The target state is the inverse of the current one. Without overlay permission only the
     * alert is shown and displayTrickEnabled stays unchanged, so the user has to tap again after
     * granting it.
     */
    public void toggleTrick(View view) {
        boolean startTrick = !displayTrickEnabled;
        ImageView btnIcon = findViewById(R.id.btn_ic);
        if (!hasOverlayPermission()) {
            showOverlayPermissionAlert();
        } else {
            // Set before the views are built, so the switch listener fired by setChecked in
            // enableSeekBar and loadSavedSettings already sees the overlay as on.
            displayTrickEnabled = startTrick;
            if (startTrick) {
                // The ad shows 1.5 s later through showAds, while the overlay below is built at
                // once; isReady is checked only here, at scheduling time.
                if (interstitialAd.isReady()) {
                    adsDialog.show();
                    new Handler().postDelayed(
                            this::showAds, 1500);
                }
                // Must come first: enableSeekBar and loadSavedSettings both dereference
                // imgTrickBg, imgTrick and params, which only exist after this call.
                initializeTrickView();
                // Applies the previous bgActive value first; loadSavedSettings then overwrites it
                // with the stored one.
                enableSeekBar();
                showTrickBtn();
                loadSavedSettings();
                overlayBg.setVisibility(View.GONE);
                customScrollView.setScrollEnabled(true);
                btnIcon.setImageResource(R.drawable.on);
            } else {
                // Off path: both windows are removed and the controls are locked again behind the
                // visible overlayBg.
                removeTrickView();
                removeTrickBtn();
                disableSeekBar();
                overlayBg.setVisibility(View.VISIBLE);
                customScrollView.setScrollEnabled(false);
                customScrollView.scrollTo(0, 0);
                btnIcon.setImageResource(R.drawable.non);
            }
        }
    }

    private void setupListeners() {

        // Shows the background only when the overlay is on and the switch is checked; any uncheck,
        // or a check while off, hides it. setChecked calls from enableSeekBar and
        // loadSavedSettings also land here, so a restored checked state can schedule an
        // interstitial too.
        switchDisplayBg.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (displayTrickEnabled && isChecked) {

                if (interstitialAd.isReady()) {
                    adsDialog.show();
                    new Handler().postDelayed(
                            this::showAds, 1500);
                }

                // Always true on this branch.
                bgActive = isChecked;
                imgTrickBg.setVisibility(View.VISIBLE);
                seekBarBgOpacity.setEnabled(true);

            } else {
                bgActive = false;
                // A restored checked state (after rotation) fires this before any overlay exists.
                if (imgTrickBg != null) {
                    imgTrickBg.setVisibility(View.GONE);
                }
                seekBarBgOpacity.setEnabled(false);
            }
        });

        // Each bar gets its own listener instance from the same factory; the listener decides what
        // to change by comparing the SeekBar reference.
        seekBarSize.setOnSeekBarChangeListener(createSeekBarChangeListener());
        seekBarOpacity.setOnSeekBarChangeListener(createSeekBarChangeListener());
        seekBarBgOpacity.setOnSeekBarChangeListener(createSeekBarChangeListener());
        strokeSeekBar.setOnSeekBarChangeListener(createSeekBarChangeListener());

        colorBtn.setOnClickListener(view -> {
            if (displayTrickEnabled) {
                showColorSelectionDialog();

                if (interstitialAd.isReady()) {
                    adsDialog.show();
                    new Handler().postDelayed(
                            this::showAds, 1500);
                }

            } else {
                Toast.makeText(this, "Active el macro primero", Toast.LENGTH_SHORT).show();
            }
        });

        saveButton.setOnClickListener(v -> {
            saveSettings();
        });

    }

    /**
     * Every branch needs imgTrick, so moving a bar does nothing before the overlay has been built
     * once.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (imgTrick != null) {
                    if (seekBar == seekBarSize) {
                        updateButtonTrickSize(progress);
                    } else if (seekBar == seekBarOpacity) {
                        // Progress maps directly to alpha: 60 gives 0.6 on both the circle and its
                        // stroke.
                        imgTrick.setAlpha((float) progress / 100);
                        strokeImg.setAlpha((float) progress / 100);
                    } else if (seekBar == seekBarBgOpacity && imgTrickBg != null) {
                        // Because of the +5 offset, the background never becomes fully
                        // transparent: progress 0 still gives alpha 0.05.
                        imgTrickBg.setAlpha((float) (progress + 5) / 100);
                    } else if (seekBar == strokeSeekBar && imgTrickBg != null) {
                        // Progress is used as the stroke width in pixels, drawn in the current
                        // strokeColor.
                        strokeImg.setImageDrawable(getCircleStrokeDrawable(progress, strokeColor));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private Drawable getCircleStrokeDrawable(int borderWidth, int borderColor) {
        // The circle_stroke resource must be a shape drawable, or this cast throws
        // ClassCastException.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle_stroke);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    /**
     * Inflated with no parent because the view becomes the root of its own window.
     * FLAG_NOT_FOCUSABLE keeps key and back events with the app behind it.
     */
    private void initializeTrickView() {
        btnTrickView = LayoutInflater.from(this).inflate(R.layout.button_view, null);
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;
        imgTrick = btnTrickView.findViewById(R.id.trickImgView);
        // Uses the current imgSize; loadSavedSettings replaces it right afterwards on the turn-on
        // path.
        imgTrick.getLayoutParams().width = imgSize;
        imgTrick.getLayoutParams().height = imgSize;

        imgTrickBg = btnTrickView.findViewById(R.id.trickImgBg);
        imgTrickBg.getLayoutParams().width = imgSize;
        imgTrickBg.getLayoutParams().height = imgSize;
        // Same progress + 5 mapping as the seek bar listener.
        float progressPercentage = seekBarBgOpacity.getProgress() + 5;
        imgTrickBg.setAlpha(progressPercentage / 100);

        strokeImg = btnTrickView.findViewById(R.id.trickImgStrk);
        strokeImg.getLayoutParams().width = imgSize;
        strokeImg.getLayoutParams().height = imgSize;

        // Adding a TYPE_APPLICATION_OVERLAY window needs the overlay permission, which toggleTrick
        // checks before calling this method.
        trickWindowManager.addView(btnTrickView, params);

        setBtnTrickTouchListener();

    }

    /**
     * Builds a new ImageButton on every turn-on and places it 45 px right and 165 px down from the
     * top-left corner.
     */
    private void showTrickBtn() {
        overlayButton = new ImageButton(this);
        overlayButton.setImageResource(R.drawable.lock_open);
        // The new image window starts touchable, so the lock starts open.
        passClicksThroughOverlay = false;
        overlayButton.setBackgroundColor(Color.TRANSPARENT);

        buttonParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        buttonParams.gravity = Gravity.TOP | Gravity.START;
        buttonParams.x = 45;
        buttonParams.y = 165;


        trickBtnWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        trickBtnWindowManager.addView(overlayButton, buttonParams);

        overlayButton.setOnClickListener(v -> {
            handleOverlayButtonClick();
        });


        // Its touch listener handles both dragging and taps.
        setBtnLockTouchListener();
    }

    /**
     * Nulling btnTrickView turns a second call into a no-op, so turning off and then onDestroy
     * cannot remove the same window twice.
     */
    private void removeTrickView() {
        if (btnTrickView != null) {
            trickWindowManager.removeView(btnTrickView);
            btnTrickView = null;
            disableSeekBar();
        }
    }

    /**
     * Removes the lock button window if one was ever created.
     */
    private void removeTrickBtn() {
        if (overlayButton != null) {
            trickBtnWindowManager.removeView(overlayButton);
        }
    }

    /**
     * For example, progress 50 gives 50 * 5 + 35 = 285 px and progress 0 gives 35 px; all three
     * stacked images get that size. The final setProgress passes the value the bar already holds
     * when called from the listener.
     */
    private void updateButtonTrickSize(int progress) {
        imgSize = progress * 5 + 35;
        imgTrick.getLayoutParams().width = imgSize;
        imgTrick.getLayoutParams().height = imgSize;

        imgTrickBg.getLayoutParams().width = imgSize;
        imgTrickBg.getLayoutParams().height = imgSize;

        strokeImg.getLayoutParams().width = imgSize;
        strokeImg.getLayoutParams().height = imgSize;

        // Reapplies the window params so the wrap-content window is laid out again around the new
        // image size.
        trickWindowManager.updateViewLayout(btnTrickView, params);
        seekBarSize.setProgress(progress);
    }

    /**
     * Each tap flips the state. A closed lock makes the circle pass touches through, which also
     * stops it from being dragged until the lock is opened again.
     */
    private void handleOverlayButtonClick() {
        passClicksThroughOverlay = !passClicksThroughOverlay;

        if (passClicksThroughOverlay) {


            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            overlayButton.setImageResource(R.drawable.lock_close);

        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            overlayButton.setImageResource(R.drawable.lock_open);
        }

        // Only the circle's flags change; the lock button window is updated with unchanged params.
        trickWindowManager.updateViewLayout(btnTrickView, params);
        trickBtnWindowManager.updateViewLayout(overlayButton, buttonParams);

    }

    /**
     * Lock button window position and raw finger position saved at ACTION_DOWN; each move is
     * measured against them.
     */
    private int initialBtnX;
    private int initialBtnY;
    private float initialTouchBtnX;
    private float initialTouchBtnY;


    /**
     * Moves the button by the finger's offset since touch-down: start x 45 and a finger moving 30
     * px right gives x 75. A release within 5 px of the start on both axes counts as a tap, even
     * after a drag that returns near its start.
     */
    private void setBtnLockTouchListener() {
        overlayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialBtnX = buttonParams.x;
                        initialBtnY = buttonParams.y;
                        initialTouchBtnX = event.getRawX();
                        initialTouchBtnY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        float deltaX = event.getRawX() - initialTouchBtnX;
                        float deltaY = event.getRawY() - initialTouchBtnY;
                        if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
                            // Click ocurred
                            handleOverlayButtonClick();
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // Raw screen coordinates are used because the view moves with the window,
                        // so view-relative coordinates would shift under the finger.
                        buttonParams.x = initialBtnX + (int) (event.getRawX() - initialTouchBtnX);
                        buttonParams.y = initialBtnY + (int) (event.getRawY() - initialTouchBtnY);
                        trickBtnWindowManager.updateViewLayout(overlayButton, buttonParams);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }


    /**
     * Circle window position and raw finger position saved at ACTION_DOWN for dragging the circle.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * Drag only, with no tap detection. It receives events only while the lock is open, because
     * FLAG_NOT_TOUCHABLE keeps all touches from the window.
     */
    private void setBtnTrickTouchListener() {
        btnTrickView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:


                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        trickWindowManager.updateViewLayout(btnTrickView, params);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Needs imgTrickBg to be non-null, so it must follow initializeTrickView. The background
     * opacity bar is enabled only when bgActive is true, and setChecked here can fire the switch
     * listener.
     */
    private void enableSeekBar() {
        seekBarSize.setEnabled(true);
        seekBarOpacity.setEnabled(true);
        switchDisplayBg.setEnabled(true);
        strokeSeekBar.setEnabled(true);
        switchVl.setEnabled(true);
        switchVll.setEnabled(true);

        if (bgActive) {
            seekBarBgOpacity.setEnabled(true);
            switchDisplayBg.setChecked(true);
            imgTrickBg.setVisibility(View.VISIBLE);
        } else {
            seekBarBgOpacity.setEnabled(false);
            switchDisplayBg.setChecked(false);
            imgTrickBg.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call before any overlay exists because it touches only activity controls;
     * initializeViews relies on that.
     */
    private void disableSeekBar() {
        seekBarSize.setEnabled(false);
        seekBarOpacity.setEnabled(false);
        seekBarBgOpacity.setEnabled(false);
        strokeSeekBar.setEnabled(false);
        switchDisplayBg.setEnabled(false);
        switchVl.setEnabled(false);
        switchVll.setEnabled(false);
    }

    /**
     * The views are taken from the inflated layout after show(). Touches outside do not close the
     * dialog, and picking a colour leaves it open, so several tints can be tried before the button
     * dismisses it.
     */
    private void showColorSelectionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

// Inflar el diseño personalizado
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_color_selection, null);
        builder.setView(dialogView);

// Crear y mostrar el AlertDialog
        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

// Obtener referencias a los elementos del diseño
        TextView textViewTitle = dialogView.findViewById(R.id.textViewTitle);
        RecyclerView recyclerViewColors = dialogView.findViewById(R.id.recyclerViewColors);
        Button buttonPositive = dialogView.findViewById(R.id.buttonPositive);

// Configurar el botón positivo
        buttonPositive.setOnClickListener(v -> {
            // Cerrar el diálogo
            dialog.dismiss();
        });

        // Three columns lay the twelve colours out in four rows.
        int numColumns = 3;

        recyclerViewColors.setLayoutManager(new GridLayoutManager(this, numColumns));
        List<ColorItem> colorItemList = createColorItems();
        // Each tap in the grid passes a colour resource id straight to changeOverlayColor.
        ColorItemAdapter adapter = new ColorItemAdapter(colorItemList, colorResId -> changeOverlayColor(colorResId));
        recyclerViewColors.setAdapter(adapter);
    }

    /**
     * Twelve fixed colour resources in display order; the first one is also the default in
     * loadSavedSettings.
     */
    private List<ColorItem> createColorItems() {
        List<ColorItem> colorItemList = new ArrayList<>();

        // Agrega los colores a la lista utilizando ColorItem
        colorItemList.add(new ColorItem(R.color.color1));
        colorItemList.add(new ColorItem(R.color.color2));
        colorItemList.add(new ColorItem(R.color.color3));
        colorItemList.add(new ColorItem(R.color.color4));
        colorItemList.add(new ColorItem(R.color.color5));
        colorItemList.add(new ColorItem(R.color.color6));
        colorItemList.add(new ColorItem(R.color.color7));
        colorItemList.add(new ColorItem(R.color.color8));
        colorItemList.add(new ColorItem(R.color.color9));
        colorItemList.add(new ColorItem(R.color.color10));
        colorItemList.add(new ColorItem(R.color.color11));
        colorItemList.add(new ColorItem(R.color.color12));

        return colorItemList;
    }

    /**
     * SRC_IN keeps each image's shape and alpha but replaces its colour. Only the resource id is
     * stored, and it is written right away without waiting for the save button; loadSavedSettings
     * resolves it again with getColor.
     */
    private void changeOverlayColor(int colorResId) {
        if (imgTrick != null) {

            imgTrick.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            imageThumb.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            imgTrickBg.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            strokeColor = ContextCompat.getColor(this, colorResId);
            // The stroke keeps its current width and only gets the new colour.
            int strokeProgress = strokeSeekBar.getProgress();
            strokeImg.setImageDrawable(getCircleStrokeDrawable(strokeProgress, strokeColor));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(COLOR_KEY, colorResId);
            editor.apply();
        }
    }

    /**
     * The ad is scheduled even when nothing is saved. Settings are written only when the overlay
     * has been built, and they store alpha values and pixel sizes rather than seek bar progress.
     */
    private void saveSettings() {
        if (interstitialAd.isReady()) {
            adsDialog.show();
            new Handler().postDelayed(
                    this::showAds, 1500);
        }
        if (imgTrick != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat(OPACITY_KEY, imgTrick.getAlpha());
            editor.putFloat(BG_OPACITY_KEY, imgTrickBg.getAlpha());
            editor.putInt(SIZE_KEY, imgSize);
            // Offsets from the screen centre, because the circle window uses CENTER gravity.
            editor.putInt(POSITION_X_KEY, params.x);
            editor.putInt(POSITION_Y_KEY, params.y);
            editor.putBoolean(BG_ENABLED_KEY, bgActive);
            opened = true;
            // Marks that settings exist, so later loads take the saved-size branch.
            editor.putBoolean(FIRST_OPEN_KEY, opened);
            editor.apply();

            Toast.makeText(this, "Configuraciones guardadas", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Defaults when nothing is stored: alpha 1.0, size 35, centre position and color1. The stored
     * values, including opened and bgActive, are read even when no overlay exists.
     */
    private void loadSavedSettings() {
        float savedOpacity = sharedPreferences.getFloat(OPACITY_KEY, 1.0f);
        float bgOpacity = sharedPreferences.getFloat(BG_OPACITY_KEY, 1.0f);
        imgSize = sharedPreferences.getInt(SIZE_KEY, 35);
        int savedX = sharedPreferences.getInt(POSITION_X_KEY, 0);
        int savedY = sharedPreferences.getInt(POSITION_Y_KEY, 0);
        opened = sharedPreferences.getBoolean(FIRST_OPEN_KEY, false);
        bgActive = sharedPreferences.getBoolean(BG_ENABLED_KEY, false);
        int colorResId = sharedPreferences.getInt(COLOR_KEY, R.color.color1);

        if (imgTrick != null) {

            imgTrick.setAlpha(savedOpacity);
            imgTrick.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            imageThumb.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            imgTrickBg.setColorFilter(ContextCompat.getColor(this, colorResId), PorterDuff.Mode.SRC_IN);

            strokeColor = ContextCompat.getColor(this, colorResId);

            // The stroke width is not stored; it comes from the bar's current position.
            int strokeProgress = strokeSeekBar.getProgress();

            strokeImg.setImageDrawable(getCircleStrokeDrawable(strokeProgress, strokeColor));

            strokeImg.setAlpha(savedOpacity);
            imgTrickBg.setAlpha(bgOpacity);

            params.x = savedX;
            params.y = savedY;
            // On a first run the 0,0 default keeps the circle centred.
            trickWindowManager.updateViewLayout(btnTrickView, params);

            // setChecked here fires the switch listener, which applies the same visibility again
            // and may schedule an interstitial.
            if (bgActive) {
                imgTrickBg.setVisibility(View.VISIBLE);
                seekBarBgOpacity.setEnabled(true);
                switchDisplayBg.setChecked(true);
            } else {
                imgTrickBg.setVisibility(View.GONE);
                switchDisplayBg.setChecked(false);
                seekBarBgOpacity.setEnabled(false);
            }

            // Before the first save, the 285-pixel default is used; setProgress(50) fires the size
            // listener only if the bar has moved away from 50.
            if (!opened) {
                seekBarSize.setProgress(50);
                seekBarOpacity.setProgress(100);
                imgTrick.getLayoutParams().width = 285;
                imgTrick.getLayoutParams().height = 285;
                imgTrickBg.getLayoutParams().width = 285;
                imgTrickBg.getLayoutParams().height = 285;
                strokeImg.getLayoutParams().height = 285;
                strokeImg.getLayoutParams().width = 285;

                float bgOpacityProgress = seekBarBgOpacity.getProgress();
                // Same +5 offset as the seek bar listener, so progress 32 gives 0.37.
                imgTrickBg.setAlpha((bgOpacityProgress + 5) / 100);

                imgSize = 285;

            } else {
                imgTrick.getLayoutParams().width = imgSize;
                imgTrick.getLayoutParams().height = imgSize;
                imgTrickBg.getLayoutParams().width = imgSize;
                imgTrickBg.getLayoutParams().height = imgSize;
                strokeImg.getLayoutParams().height = imgSize;
                strokeImg.getLayoutParams().width = imgSize;

                // Inverts the size formula with integer division: 285 gives (285 - 35) / 5 = 50.
                int progress = (imgSize - 35) / 5;
                seekBarSize.setProgress(progress);
                // An alpha of 0.6 becomes progress 60.
                seekBarOpacity.setProgress(Math.round(savedOpacity * 100));
                // Removes the +5 offset: alpha 0.37 gives 37 - 5 = 32.
                seekBarBgOpacity.setProgress(Math.round(bgOpacity * 100) - 5);

            }

        }
    }

    /**
     * Below API 23 the overlay permission is granted at install, so the check returns true there.
     */
    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.canDrawOverlays(this);
        }
        return true;
    }

    /**
     * Opens the system overlay permission screen for this package.
     */
    private void requestOverlayPermission() {
        Intent intent = new Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
        );
        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!hasOverlayPermission()) {
                Toast.makeText(this, "Permiso de superposición no concedido", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Explains the permission before sending the user to the settings screen; Cancel leaves
     * everything unchanged.
     */
    private void showOverlayPermissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Se requiere permiso de superposición");
        builder.setMessage("Esta aplicación requiere permiso de superposición para funcionar correctamente. Por favor, concede el permiso en la próxima pantalla.");
        builder.setPositiveButton("Permitir", (dialog, which) -> {
            // Request overlay permission
            requestOverlayPermission();
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancelar", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //initializing ADS

    ProgressDialog adsDialog;

    /**
     * Runs 1.5 s after the progress dialog appears and closes that dialog before showing the
     * interstitial.
     */
    public void showAds() {
        adsDialog.dismiss();
        interstitialAd.showAd();
    }

    private MaxAdView adView;

    /**
     * Loads a bottom-aligned banner into adLayout; its listener only reacts to load failures,
     * reloading at once with no delay.
     */
    private void LoadBannerAd() {
        adView = new MaxAdView(getString(R.string.applovin_bnr), this);
        adView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                adView.loadAd();
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }


        });
        int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        adView.setBackgroundColor(ContextCompat.getColor(this, R.color.ui_color));
        LinearLayout adContainer = findViewById(R.id.adLayout);
        adContainer.addView(adView);

        // Load the ad
        adView.loadAd();
    }

    private MaxInterstitialAd interstitialAd;
    /**
     * Count of consecutive interstitial load failures, used for the retry delay and reset to zero
     * on a successful load.
     */
    private int retryAttempt;

    /**
     * Registers this activity as the listener before loading, so the first load result reaches
     * onAdLoaded or onAdLoadFailed.
     */
    void createInterstitialAd() {

        interstitialAd = new MaxInterstitialAd(getString(R.string.applovin_intr), this);

        interstitialAd.setListener(this);

        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError adError) {
        // Interstitial ad failed to load; retry with exponential backoff (up to 64 s)
        retryAttempt++;
        // 2 to the power of the attempt count, capped at 6: the first failure waits 2 s, the third
        // 8 s, the sixth and later 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    /**
     * Reloads so a later isReady check can succeed again.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Interstitial ad failed to display. Load the next ad
        interstitialAd.loadAd();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    /**
     * A shown interstitial is used up, so the next one is loaded at once.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        // Interstitial ad is hidden. Pre-load the next ad
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }


    /**
     * Overlay windows are not tied to the activity, so they are removed here or they would stay on
     * screen with nothing left to remove them.
     */
    @Override
    protected void onDestroy() {
        // After turning off, both windows are already gone, so removal runs only while the overlay
        // is on.
        if (displayTrickEnabled) {
            removeTrickView();
            removeTrickBtn();
        }
        // Releases both ad objects created in onCreate.
        interstitialAd.destroy();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showRateUs();
    }

    /**
     * The dialog cannot be cancelled, so one of its three actions must be chosen to close it.
     */
    private void showRateUs() {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_support_us, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.show();

        Button rateBtn = view.findViewById(R.id.btnRate);
        Button shareBtn = view.findViewById(R.id.btnShare);
        TextView exitTv = view.findViewById(R.id.tvExit);


        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateInPlaystore();
                dialog.dismiss();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares a store web link built from this package name through the system chooser.
                String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Descarga el asistente del botón de disparo: [Bolitas Azules FF]\n" + shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Compartir App"));
                dialog.dismiss();
            }
        });
        exitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the task to the background without finishing the activity, so onDestroy
                // does not run and the overlay windows stay on screen.
                moveTaskToBack(true);
                dialog.dismiss();
            }
        });


    }


    /**
     * Tries the store app's market scheme first and falls back to the web page when no activity
     * can handle it.
     */
    private void rateInPlaystore() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Uri uri1 = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
            startActivity(intent);
        }
    }
}
