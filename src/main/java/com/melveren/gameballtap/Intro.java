/*
 * Runs the launch screen. onCreate records which location permissions are missing, resets the
 * application's load flags, starts the configuration load and schedules checkState on a Handler.
 * After a first delay of 3 or 5 seconds, checkState runs once a second and chooses, in order,
 * between a location consent dialog, an interstitial ad, a maintenance alert, or opening the main
 * screen and finishing. While the configuration is still loading, it counts ticks, retries with an
 * alternate configuration URL, or falls back to the downloads screen when there is no network. The
 * lifecycle callbacks keep the resumed flag and the open dialog in step with the screen's
 * visibility.
 */
package com.melveren.gameballtap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import unnamed.AppUtils;

public class Intro extends BasicActivity {
    /**
     * Filled once by the static block. In onCreate, every entry that is not yet granted is copied
     * into permissionsToBeRequested.
     */
    private static final List<String> locationPermissions = new ArrayList<>();
    TextView versionText;
    /**
     * Restored from the saved bundle and written back in onSaveInstanceState. onResume only ever
     * resets it to false.
     */
    private boolean showingConsentDialog;
    /**
     * Holds the last dialog built by showAlertDialog. checkState tests it so maintenance alerts do
     * not stack, and onPause and onDestroy dismiss it.
     */
    AlertDialog dialog;
    /**
     * A copy of status taken in onCreate. checkState tests its contents before it may overwrite
     * status.
     */
    String savedStatus;
    private String status;


    /**
     * Created in onCreate before the first post of checker. checker reposts itself here, and
     * onDestroy removes it.
     */
    private Handler handler;
    boolean pendingCheck = false;
    boolean termsAccepted = false;
    List<String> permissionsToBeRequested = new ArrayList<>();
    boolean permissionRequested = false;

    // Re-checks the startup state every second until the intro moves on.
    private Runnable checker = new Runnable() {
        @Override
        public void run() {
            try {
                logDebug("Running mChecker");
                checkState();

            } finally {
                // The repost sits in finally so the loop survives an exception from checkState.
                // The loop ends only when onDestroy removes the callback.
                handler.postDelayed(checker, 1000);
            }
        }
    };
    boolean paused = false;
    boolean shownOnce = false;
    /**
     * consentDialogShown limits the location consent dialog to one build per activity instance.
     * consentDialogOpen makes each tick return early until the OK button clears it.
     */
    boolean consentDialogShown = false;
    boolean consentDialogOpen = false;
    boolean adShown = false;

    /**
     * Raised each time a six-tick wait ends while the network is up. At 5 it forces the alternate
     * configuration URL and goes back to 0.
     */
    int retryCount = 0;
    /**
     * Counts ticks without loaded data. On the seventh such tick (about seven seconds at one tick
     * per second), the network and retry branch runs and the count restarts.
     */
    int waitCount = 0;
    /**
     * True between onResume and onPause or onDestroy, and also cleared by
     * showStoragePermissionDialog. checkState advances only while it is true.
     */
    boolean resumed = false;

    static {
        locationPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.intro;
    }

    public void logDebug(String message) {
        if (AppMain.getPrefs().getBoolean(AppUtils.DEBUG_LOG_KEY)) {
            Log.i("Intro", message);
        }
    }

    /**
     * permissionRequested ensures the permission request with code 1 is sent at most once, even if
     * this is called again.
     */
    public void onConsentDismissed() {
        if (!this.permissionRequested) {
            this.permissionRequested = true;
            requestPermissions(this.permissionsToBeRequested.toArray(new String[0]), 1);
        }
    }

    private void onStorageOk(DialogInterface dialogInterface, int which) {
        AppUtils.requestStoragePermission(this);
    }

    private void showStoragePermissionDialog() {
        // Clearing resumed keeps checkState from advancing behind this non-cancelable dialog until
        // the next onResume.
        resumed = false;
        // On M and above the activity is wrapped in a themed context. Below M the style is passed
        // as the builder's theme argument.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PlayerD)) : new AlertDialog.Builder(this, R.style.PlayerD);
        builder.setTitle("Permiso");
        builder.setMessage("Movie! Plus Necesita permisos para Almacenamiento/Escritura debido a que se tienen que cargar y escribir datos esenciales de la aplicación para su funcionamiento.\n\nMovie! Plus solo accede y/o modifica archivos de la misma, por consiguiente no obtenemos/leemos ninguna información de aplicaciones terceras instaladas NI MUCHO MENOS accedemos a información personal.\n");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", this::onStorageOk);
        if (!this.isDestroyed() && !this.isFinishing()) {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // getButton returns the button only after show(), so the styling has to follow it.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.btn_alert);
        }
    }

    private void setIntroAdShown(boolean shown) {
        AppMain.getPrefs().putBoolean("adIntro", shown);
    }

    /**
     * Static accessors that let code holding an Intro reach its handler, run checkState and get
     * the checker runnable.
     */
    static Handler getHandler(Intro intro) {
        return intro.handler;
    }

    static void runChecker(Intro intro) {
        intro.checkState();
    }

    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PlayerD)) : new AlertDialog.Builder(this, R.style.PlayerD);
        builder.setIcon(R.mipmap.ic_launcher);
        if (title != null) {
            builder.setTitle(title);
        }
        // The positive button depends on the message text. A message naming instagram links to the
        // stored link, and one naming telegram links to the fixed channel. If both names appear,
        // the second setPositiveButton replaces the first. If neither appears, the non-cancelable
        // dialog has no button.
        if (message.toLowerCase().contains("instagram")) {
            builder.setPositiveButton("Ir", this::onInstagramClick);
        }
        if (message.toLowerCase().contains("telegram")) {
            builder.setPositiveButton("Ir", this::onTelegramClick);
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        if (!this.isDestroyed() && !this.isFinishing()) {
            try {
                logDebug("Try Alet Show");
                this.dialog = builder.create();
                this.dialog.show();
            } catch (Throwable e) {
                e.printStackTrace();

            }
        }
    }

    private void onInstagramClick(DialogInterface dialogInterface, int which) {
        AppUtils.openUrl(this, AppMain.getPrefs().getString("ig_link"));
    }

    private void onTelegramClick(DialogInterface dialogInterface, int which) {
        AppUtils.openUrl(this, "https://t.me/ExampleChannel");
    }

    static Runnable getChecker(Intro intro) {
        return intro.checker;
    }

    private boolean isIntroAdShown() {
        // Defaults to false when the preference was never written.
        return AppMain.getPrefs().getBoolean("adIntro", false);
    }

    private void onConsentAccepted(DialogInterface dialogInterface, int which) {
        this.consentDialogOpen = false;
        this.onConsentDismissed();
    }

    private void openDownloads() {
        safedkStartActivity(this, new Intent(this, ActivityDescargas.class));
        finish();
    }

    private void checkState() {
        logDebug("Close!");
        // While the consent dialog is open, a tick does nothing; onConsentAccepted clears the
        // flag.
        if (this.consentDialogOpen) {
            logDebug("ShowDialog! close false!");
            return;
        }
        if (!this.permissionsToBeRequested.isEmpty() && !this.consentDialogShown) {
            logDebug("!permissionsToBeRequested.isEmpty() && !showConsentDialog2");
            // The consent dialog needs all of these: a missing location permission, the
            // "ubicacion" preference unset, a second preference flag set, and a launch count of at
            // least 5. "ubicacion" is set at once, so later launches skip the dialog.
            if (!AppMain.getPrefs().getBoolean("ubicacion") && AppMain.getPrefs().getBoolean(AppUtils.decode("")) && this.app.getLaunchCount() >= 5) {
                this.consentDialogShown = true;
                this.consentDialogOpen = true;
                AppMain.getPrefs().putBoolean("ubicacion", true);
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PlayerD)) : new AlertDialog.Builder(this, R.style.PlayerD);
                builder.setTitle("Consentimiento");
                builder.setMessage("Movie! Plus quiere adicionar precisar tu ubicación solo con fines para mostrar Anuncios más relevantes según tu zona, de lo contrario igualmente se mostraran anuncios sin embargo no podrián ser reelevantes para tí.");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", this::onConsentAccepted);
                if (!this.isDestroyed() && !this.isFinishing()) {
                    builder.show();
                }
                return;
            }
        }
        if (this.app.isDataLoaded()) {

            // Everything below needs loaded data and a resumed, non-finishing activity. Otherwise
            // the tick ends and the next tick tries again.
            if (resumed && !this.isFinishing()) {
                if (this.savedStatus.contains(AppUtils.decode("")) || this.savedStatus.contains(AppUtils.decode(""))) {
                    this.status = AppUtils.decode("");
                    AppMain.getPrefs().putBoolean(AppUtils.decodeKey(""), true);
                }

                // While the application asks to wait, the intro-ad flag is cleared and the tick
                // ends without moving on.
                if (this.app.shouldWait()) {
                    this.setIntroAdShown(false);
                    return;
                }


                else if (this.showInterstitialAd()) {
                    // Once an ad is shown the tick ends. The "unityAds" preference set by
                    // showInterstitialAd stops a second showing.
                    return;
                } else if(this.isIntroAdShown()){
                    // A stored intro-ad flag is consumed and this tick ends without navigating, so
                    // the next tick reaches the final branch.
                    this.setIntroAdShown(false);

                } else {
                    // Repeats the checks of showInterstitialAd except the ads-enabled flag, so
                    // this path can show an ad while that flag is off.
                    if (this.interstitialAd != null && this.interstitialAd.isReady() && !AppMain.getPrefs().getBoolean("unityAds") && this.status.equals(AppUtils.decode("")) && AppMain.getPrefs().getBoolean(AppUtils.decode("")) && !AppUtils.shouldSkipAds(this)) {
                        this.interstitialAd.showAd();
                        this.logDebug("DisplayInterstitialAd Intro2");
                        AppMain.getPrefs().putBoolean("unityAds", true);
                        return;
                    }

                    if (this.app.isInMaintenance()) {
                        // During maintenance with a non-empty title, an alert is shown and the
                        // tick returns, so the user stays here. With an empty title, control falls
                        // through to the main screen.
                        if (!StringUtils.isEmpty(this.app.getMaintenanceTitle())) {

                            // A new alert is built only when no earlier one is still showing, so
                            // repeated ticks do not stack dialogs.
                            if (this.dialog != null) {
                                if (!this.dialog.isShowing()) {
                                    this.showAlertDialog(this.app.getMaintenanceTitle(), this.app.getMaintenanceMessage());
                                    return;
                                }
                            } else {
                                this.showAlertDialog(this.app.getMaintenanceTitle(), this.app.getMaintenanceMessage());
                            }

                            return;
                        }
                    } else if (this.dialog != null && this.dialog.isShowing()) {
                        try {
                            // Outside maintenance, a leftover maintenance alert is closed before
                            // leaving.
                            this.dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    Intent intent = new Intent(this, ActivityMain.class);
                    // CLEAR_TOP lets an existing main screen come forward with the activities
                    // above it removed, and then the intro finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    safedkStartActivity(this, intent);
                    finish();

                    return;
                }
            }
        } else {
            logDebug("No getData!");
            // Reached once six idle ticks have been counted. With no network, the user sees a
            // toast and the downloads screen opens one second later.
            if (this.waitCount >= 6) {
                if(!this.app.isNetworkAvailable()){
                    this.waitCount = 0;
                    Toast.makeText(this, "No tienes conexion a internet o reinicia tu internet", Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(this::openDownloads, 1000);
                } else {
                    this.waitCount = 0;

                    this.retryCount++;

                    // The "fixLoadConf" flag alternates between rounds. For example: round one
                    // sets it, switches to the alternate URL and reloads; round two (if still not
                    // on the alternate config) clears it and shows the wait toast; round three
                    // switches again.
                    if(!AppMain.getPrefs().getBoolean("fixLoadConf") && !this.app.isUsingAltConfig()){
                        AppMain.getPrefs().putBoolean("fixLoadConf" , true);
                        this.app.setConfigUrl(this.app.getAltConfigUrl());
                        this.app.setForceAltConfig(true);
                        this.app.loadConfig();
                        return;
                    } else {
                        AppMain.getPrefs().putBoolean("fixLoadConf" , false);
                    }
                    // If five rounds with the network up have passed and the alternate config is
                    // still not in use, it is forced and the counter is reset.
                    if(this.retryCount >= 5&&!this.app.isUsingAltConfig()){
                        this.retryCount = 0;
                        this.app.setConfigUrl(this.app.getAltConfigUrl());
                        this.app.setForceAltConfig(true);
                        this.app.loadConfig();
                        return;
                    }

                    Toast.makeText(this, "Conexion establecida, pero tu red aún no ha aprobado la solicitud, ¡Espera!", Toast.LENGTH_LONG).show();

                }

            } else {

                this.waitCount++;
            }
            return;
        }
    }

    /**
     * Only logs. super is not called, so Back cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
        this.logDebug("onBackPressed");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The launch intent goes through the same onNewIntent handling as later intents.
        onNewIntent(getIntent());

        // Falls back to the Application object when the base class has not set app.
        if(app==null){
            app = (AppMain) this.getApplication();
        }

        app.setIntroRunning(true);
        app.setAppStarted(true);


        if (getIntent().getExtras() != null) {

            // Only the first "url" extra opens a link; other keys are just logged.
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("NotificationMain", "Notification Recibida Intro Key: " + key + " Value: " + value);

                if(key.equals("url")){
                    logDebug("Open Url!");
                    AppUtils.openUrl(this ,  String.valueOf(value) );

                    break;
                }
            }
        } else {
            Log.d("NotificationMain", "Notification Recibida NULL");
        }

        // The handler must exist before checker is posted below.
        this.handler = new Handler();
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                this.permissionsToBeRequested.add(permission);
            }
        }


        if (bundle != null) {
            this.showingConsentDialog = bundle.getBoolean("ShowingConsentDialog");
        }

        // The logo and name animations run only on O and later, and only when animations are not
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!AppUtils.isAnimationDisabled(this)){
                Animation topAnimation = AnimationUtils.loadAnimation(this, R.anim.top_animation);
                Animation bottomAnimation = AnimationUtils.loadAnimation(this, R.anim.buttom_animation);
                findViewById(R.id.logo).startAnimation(topAnimation);
                findViewById(R.id.nameApp).startAnimation(bottomAnimation);
            }

        }
        versionText = findViewById(R.id.textIntro);
        versionText.setText("Versión: 8.5");
        com.android.volley.VolleyLog.DEBUG = false;

        // Resetting the load state before loadConfig makes checkState wait for this launch's load
        // instead of an earlier one.
        app.setLoadAttempts(0);
        app.setDataLoaded(false);
        this.status = AppUtils.decode(AppMain.getPrefs().getString(AppUtils.decode(""), ""));
        app.loadConfig();
        if (!this.status.equals(AppUtils.decode(""))) {
            if (this.status.contains(AppUtils.decode(""))) {
                if (app.isProActive()) {
                    logDebug("PRO ACTIVATED!");
                } else {
                    logDebug("PRO ACCOUNT OK! Status Account DISABLE.");
                    this.app.setAccountStatus(AppUtils.decode(""));
                }
            }
        }

        this.termsAccepted = AppMain.getPrefs().getBoolean("Terms", false);
        this.savedStatus = this.status;

        // If the startup check takes over, this returns before ad setup and before checker is ever
        // posted, so checkState never runs from this instance.
        if (this.app.handleStartupCheck(this)) {

            return;
        }


        this.savedStatus = this.status;

        app.initAds();
        if (this.status.equals(AppUtils.decode("")) && this.app.isAdsEnabled() && AppMain.getPrefs().getBoolean(AppUtils.decode(""))) {
            logDebug("CARGANDO ANUNCIOS Unity!");
        } else {
            setIntroAdShown(false);
        }

        // Only the first tick waits 5 or 3 seconds depending on status; checker then reposts every
        // second.
        if(status.equals(AppUtils.decode(""))){
            this.handler.postDelayed(this.checker, 5000);
        } else {
            this.handler.postDelayed(this.checker, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.logDebug("onDestroy");
        this.resumed = false;
        this.paused = false;
        // Removing the callback is what ends the once-a-second loop.
        this.handler.removeCallbacks(this.checker);
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                try {
                    this.dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
        this.logDebug("onPause");
        this.paused = true;
        // The dismissed alert is not showing any more, so after resume checkState rebuilds the
        // maintenance alert if it is still needed.
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                try {
                    this.dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.logDebug("onResume");
        this.resumed = true;

        // Runs only when a preference flag is set. On R and later, all-files access is enough;
        // otherwise write permission is checked. When neither is held, the permission dialog is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppMain.getPrefs().getBoolean(AppUtils.decode(""))) {
            if (Environment.isExternalStorageManager()) {
                this.logDebug("Environment.isExternalStorageManager()");
            } else {
                this.logDebug("Environment.isExternalStorageManager() no permission");
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.logDebug("Permiso ok!");
                } else {
                    this.showStoragePermissionDialog();
                }
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && AppMain.getPrefs().getBoolean(AppUtils.decode(""))) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                this.logDebug("Permiso ok!");
            } else {
                this.showStoragePermissionDialog();
            }
        }

        if (this.showingConsentDialog) {

            this.showingConsentDialog = false;
        }

        // During maintenance the configuration is reloaded on every resume, so coming back can
        // pick up the end of maintenance.
        if (this.app.isInMaintenance()) {
            logDebug("Check version in mant");
            this.app.loadConfig();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("ShowingConsentDialog", this.showingConsentDialog);
    }

    public boolean showInterstitialAd() {
        // Shows the ad only when all of these hold: the ad exists and is ready, ads are not
        // skipped, "unityAds" is unset, status matches, ads are enabled and a preference flag is
        // set. Setting "unityAds" makes later calls return false while it stays set.
        if (!(this.interstitialAd == null || !this.interstitialAd.isReady() || AppUtils.shouldSkipAds(this) || AppMain.getPrefs().getBoolean("unityAds") || !this.status.equals(AppUtils.decode("")) || !this.app.isAdsEnabled() || !AppMain.getPrefs().getBoolean(AppUtils.decode("")))) {
            logDebug("DisplayInterstitialAd Intro");
            this.interstitialAd.showAd();
            AppMain.getPrefs().putBoolean("unityAds", true);
            return true;
        }
        return false;
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // Logs before the null check; a null intent is then ignored without starting anything.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
