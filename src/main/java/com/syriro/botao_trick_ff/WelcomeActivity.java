/*
 * Runs the welcome screen: it starts loading an AppLovin MAX interstitial and native ad, asks
 * OneSignal for notification permission, and reads a Firebase Remote Config switch that decides
 * whether a self-hosted image ad is shown. Open count, rated flag and last reminder time live in
 * SharedPreferences and decide whether the rate-us popup appears. Tapping the start card goes to
 * MainActivity directly, or through the interstitial when one is loaded, in which case the
 * listener callbacks perform the navigation. Share, rate and privacy rows launch outside intents.
 */
package com.syriro.botao_trick_ff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends AppCompatActivity implements MaxAdListener{
    /**
     * The progress dialog covers the 1.5 second pause before the interstitial shows; the
     * interstitial is shared by the start click, the retry handler and onDestroy.
     */
    ProgressDialog adsDialog; private MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive interstitial load failures; it sets the backoff exponent and is reset by
     * a successful load.
     */
    private int retryAttempt;
    private CardView start; private LinearLayout share,rate,privacy;
    private static final String PREFS_NAME = "MyPrefs";
    private static final String PREFS_KEY_IS_RATED = "IsRated";
    private static final String PREFS_KEY_APP_OPEN_COUNT = "AppOpenCount";
    private static final String PREFS_KEY_LAST_REMINDER_TIME = "LastReminderTime";

    /**
     * In-memory copies of the stored preference values, loaded in onCreate and written back by the
     * save helpers.
     */
    private int appOpenCount;
    private boolean isRated; private long lastReminderTime;
    private MaxNativeAdLoader nativeAdLoader;
    /**
     * Most recently loaded native ad, kept so it can be destroyed when replaced or when the
     * activity ends.
     */
    private MaxAd nativeAd;
    ImageView nativeImageView;
    private FrameLayout nativeLayout;
    /**
     * Stays null until a config fetch succeeds, so the "yes" checks fail before then.
     */
    private String isAdsLive,nativeImageUrl,nativeClickUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        adsDialog = new ProgressDialog(WelcomeActivity.this);
        adsDialog.setMessage("CARGANDO ANUNCIOS");
        createInterstitialAd();
        createNativeAd();
        // The callback reads the permission result only when the request itself succeeded.
        OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {
            if (r.isSuccess()) {
                boolean accepted = r.getData();
            }
        }));
        start = findViewById(R.id.card_start);
        share = findViewById(R.id.ln_share);
        rate = findViewById(R.id.ln_rate);
        privacy = findViewById(R.id.ln_privacy);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // On first launch these fall back to 0, false and 0; a zero reminder time lets the
        // three-hour check pass at once.
        appOpenCount = prefs.getInt(PREFS_KEY_APP_OPEN_COUNT, 0); isRated = prefs.getBoolean(PREFS_KEY_IS_RATED, false);  lastReminderTime = prefs.getLong(PREFS_KEY_LAST_REMINDER_TIME, 0);
        nativeImageView = findViewById(R.id.myNative);
        nativeLayout = findViewById(R.id.myNativeLayout);
        // The fetch is asynchronous, so the image ad's visibility is settled later in its
        // callback.
        fetchRemoteConfig();
        // The check uses the count read before the increment, so the popup never shows on the very
        // first launch; on the second launch the stored count is 1 and it shows if the app is
        // unrated and no reminder was set within three hours.
        if (appOpenCount >= 1 && !isRated && shouldShowReminder()) { showRatingPopup(); }
        incrementAppOpenCount();
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When an ad is ready, navigation is left to onAdHidden or onAdDisplayFailed;
                // otherwise the user goes straight on.
                if(interstitialAd.isReady()) {
                    adsDialog.show();
                    new Handler().postDelayed(() -> showAds(),1500);

                }  else {
                    Intent intent = new Intent(WelcomeActivity.this,MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the welcome screen from the back stack.
                    finish();
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is built from the running package name, so it always points at this
                // app's store page.
                String shareUrl = "https://play.google.com/store/apps/details?id="+getPackageName();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,"Descarga el asistente del botón de disparo: [Bolitas Azules FF]\n"+shareUrl);
                startActivity(Intent.createChooser(intent, "Compartir App"));
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStoreForRating();
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/home"));
                startActivity(intent);
            }
        });
    }
    /**
     * On load, the image ad and its layout are hidden so the network ad takes their place; a
     * config fetch that completes later with is_ads_live set to yes makes them visible again.
     */
    void createNativeAd(){
        nativeAdLoader = new MaxNativeAdLoader(getString(R.string.applovin_ntv),this);
        FrameLayout nativeAdContainer = findViewById(R.id.nativeAdContainer);
        // Setup native ad callbacks
        nativeAdLoader.setNativeAdListener( new MaxNativeAdListener()
        {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView maxNativeAdView, final MaxAd ad)
            {
                if(nativeImageView.getVisibility() == View.VISIBLE) {
                    nativeImageView.setVisibility(View.GONE);
                }
                if(nativeLayout.getVisibility() == View.VISIBLE) {
                    nativeLayout.setVisibility(View.GONE);
                }
                // Clean up any pre-existing native ad.
                if ( nativeAd != null )
                {
                    // Only one native ad is kept; the previous one is released before the
                    // reference is overwritten.
                    nativeAdLoader.destroy( nativeAd );
                }

                // Keep a reference to the current ad and show its view.
                nativeAd = ad;
                // Clearing first keeps exactly one ad view in the container.
                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView( maxNativeAdView );
            }

            // A failed native load is not retried; the image ad stays as the config left it.
            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error)
            {
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad)
            {
            }
        } );

// Load the ad
        nativeAdLoader.loadAd();
    }
    /**
     * The dialog is dismissed before the ad appears; moving on happens in the ad listener
     * callbacks.
     */
    public void showAds() {
        adsDialog.dismiss();
        interstitialAd.showAd();
    }
    /**
     * On success the image ad is shown only when is_ads_live equals "yes"; any other value leaves
     * the layout's visibility as it was, while a failed fetch hides it.
     */
    private void fetchRemoteConfig(){
        FirebaseRemoteConfig firebaseRemoteConfig = ((MyApplication) getApplication()).getFirebaseRemoteConfig();
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                setRemoteConfigValues();
                if(Objects.equals(isAdsLive, "yes")) {
                    nativeImageView.setVisibility(View.VISIBLE);
                    nativeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                nativeImageView.setVisibility(View.GONE);
                nativeLayout.setVisibility(View.GONE);
            }
        });
    }
    private void setRemoteConfigValues() {
        FirebaseRemoteConfig firebaseRemoteConfig = ((MyApplication) getApplication()).getFirebaseRemoteConfig();
        isAdsLive = firebaseRemoteConfig.getString("is_ads_live"); nativeImageUrl = firebaseRemoteConfig.getString("native_image_url"); nativeClickUrl = firebaseRemoteConfig.getString("native_click_url");
        // Glide loads the image asynchronously into the view.
        Glide.with(this).load(nativeImageUrl).into(nativeImageView);
        nativeImageView.setOnClickListener(v -> {
            // The flag is checked again at click time, so the link opens only while ads are marked
            // live.
            if(Objects.equals(isAdsLive, "yes")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nativeClickUrl)));
            }
        });
    }
    private void showRatingPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();View dialogView = inflater.inflate(R.layout.dialog_rate_us, null);
        builder.setView(dialogView);
        // Not cancelable, so the popup closes only through one of its two buttons.
        final AlertDialog dialog = builder.create(); dialog.setCancelable(false);
        dialog.show();
        Button btnRateNow = dialogView.findViewById(R.id.btnRateNow);
        TextView tvRemindLater = dialogView.findViewById(R.id.tvRemindLater);
        btnRateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStoreForRating();
                // The app is marked rated as soon as the store opens, and once stored the popup
                // never shows again.
                isRated = true;
                saveRatingStatus();
                dialog.dismiss();
            }
        });
        tvRemindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the time of the click; shouldShowReminder waits 3 hours past it.
                lastReminderTime = System.currentTimeMillis();
                saveReminderTime();  dialog.dismiss();
            }
        });
    }
    private void openPlayStoreForRating() {
        // Tries the store app's market scheme first and falls back to the web page when no app
        // handles it.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    private void saveRatingStatus() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_KEY_IS_RATED, isRated);
        // commit writes synchronously, so the flag is stored before the dialog closes.
        editor.commit();
    }
    private void saveReminderTime() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_KEY_LAST_REMINDER_TIME, lastReminderTime);
        editor.commit();
    }
    private void incrementAppOpenCount() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Rereads the stored count instead of the field, so the result is stored value plus one: 3
        // becomes 4.
        appOpenCount = prefs.getInt(PREFS_KEY_APP_OPEN_COUNT, 0) + 1;
        // apply writes in the background without blocking onCreate.
        editor.putInt(PREFS_KEY_APP_OPEN_COUNT, appOpenCount);  editor.apply();
    }
    private boolean shouldShowReminder() {
        long currentTime = System.currentTimeMillis();
        // 3 * 60 * 60 * 1000 is 10,800,000 ms, which fits in an int; a reminder set two hours ago
        // gives 7,200,000 and returns false.
        return (currentTime - lastReminderTime) >= (3 * 60 * 60 * 1000);
    }
    void createInterstitialAd(){
        interstitialAd = new MaxInterstitialAd(getString(R.string.applovin_intr),this );
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }
    @Override
    public void onAdLoaded(MaxAd ad) {

        // A successful load resets the backoff so the next failure waits only two seconds.
        retryAttempt=0;
    }
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryAttempt++;
        // Waits 2 to the power min(6, attempts) seconds: 2, 4, 8, 16, 32, then 64 for the sixth
        // and every later failure.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);

    }
    @Override
    public void onAdDisplayed(MaxAd ad) {

    }
    @Override
    public void onAdClicked(MaxAd ad) {
    }
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // If the ad cannot be displayed the user still moves on to MainActivity.
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }
    @Override
    public void onAdHidden(MaxAd ad) {
        // Closing the ad is the normal path onward from the start card when an ad was shown.
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);finish();
    }
    @Override
    protected void onDestroy() {
        // The loaded ad is released through the loader before the loader itself is destroyed.
        if ( nativeAd != null )
        {
            nativeAdLoader.destroy( nativeAd );
            nativeAd = null;
        }
        // Destroyed ads stop calling back, so pending retries no longer reload them.
        interstitialAd.destroy();
        nativeAdLoader.destroy();
        super.onDestroy();
    }
}
