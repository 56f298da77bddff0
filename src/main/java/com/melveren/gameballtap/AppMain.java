/*
 * Holds process-wide app state. onCreate opens the private "app" preferences through the lenient
 * Prefs wrapper, counts the launch and prepares a Volley queue for the JSON config at config_url.
 * loadConfig raises requestsInFlight before queuing a request, and either answer lowers it, so
 * shouldWait reports a pending fetch. Only a successful answer fills the maintenance fields and
 * adsEnabled, stores ig_link and sets dataLoaded. Screens drive startup through the setters for
 * the URL, attempts and flags, and they read results through the getters, the network check and
 * the Billing-backed pro check.
 */
package com.melveren.gameballtap;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.unity3d.ads.InterstitialAd;

import billing.Billing;
import unnamed.AppUtils;

public class AppMain extends Application {
    /**
     * Static so any class can reach it through getPrefs; it stays null until onCreate has run.
     */
    private static Prefs prefs;
    private RequestQueue queue;
    private String configUrl;
    private boolean forceAltConfig;
    private boolean dataLoaded;
    /**
     * Each loadConfig adds one and either callback removes one, so repeated calls stack: two calls
     * give 2 until both answer. Volley delivers both callbacks on the main thread.
     */
    private int requestsInFlight;
    private int loadAttempts;
    private boolean introRunning;
    private boolean appStarted;
    private boolean maintenance;
    private String maintenanceTitle;
    private String maintenanceMessage;
    private boolean adsEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(getSharedPreferences("app", MODE_PRIVATE));
        // Needs prefs from the line above, since getLaunchCount reads it; on a first launch the
        // missing key reads 0, so 1 is stored.
        prefs.putInt("launchCount", getLaunchCount() + 1);
        configUrl = getString(R.string.config_url);
        queue = Volley.newRequestQueue(this);
    }

    public static Prefs getPrefs() {
        return prefs;
    }

    public int getLaunchCount() {
        return prefs.getInt("launchCount");
    }

    /**
     * Calls are not merged: each one queues a new GET (the body argument is null) to the current
     * configUrl. A failed request only lowers the count, so dataLoaded and the fields keep what an
     * earlier answer set.
     */
    public void loadConfig() {
        loadAttempts++;
        requestsInFlight++;
        queue.add(new JsonObjectRequest(configUrl, null, json -> {
            requestsInFlight--;
            // org.json's opt methods turn missing keys into false or an empty string. So {"ads":
            // true} leaves maintenance false, title and message empty and adsEnabled true, and it
            // stores an empty ig_link.
            maintenance = json.optBoolean("maintenance");
            maintenanceTitle = json.optString("title");
            maintenanceMessage = json.optString("message");
            adsEnabled = json.optBoolean("ads");
            prefs.putString("ig_link", json.optString("ig_link"));
            dataLoaded = true;
        }, error -> requestsInFlight--));
    }

    public boolean shouldWait() {
        return requestsInFlight > 0;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public void setLoadAttempts(int loadAttempts) {
        this.loadAttempts = loadAttempts;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getAltConfigUrl() {
        return getString(R.string.alt_config_url);
    }

    public void setForceAltConfig(boolean forceAltConfig) {
        this.forceAltConfig = forceAltConfig;
    }

    public boolean isUsingAltConfig() {
        return forceAltConfig;
    }

    public boolean isInMaintenance() {
        return maintenance;
    }

    public String getMaintenanceTitle() {
        return maintenanceTitle;
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void setIntroRunning(boolean introRunning) {
        this.introRunning = introRunning;
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }

    // An intro launched again on top of the running app is closed.
    public boolean handleStartupCheck(Activity intro) {
        // Returns true only after calling finish, so the caller can stop its own startup; an intro
        // that is the task root is left running.
        if (intro.isTaskRoot()) {
            return false;
        }
        intro.finish();
        return true;
    }

    public boolean isProActive() {
        return Billing.isPurchased("pro");
    }

    public void setAccountStatus(String status) {
        // The key comes from AppUtils.decode, which hands its argument back unchanged, so readers
        // must pass the same literal to Prefs.
        prefs.putString(AppUtils.decode(""), status);
    }

    public void initAds() {
        InterstitialAd.initialize(this);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    // SharedPreferences read leniently: a key that holds a value of another type reads as the default.
    public static class Prefs {
        private final SharedPreferences preferences;

        Prefs(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @SuppressWarnings("unchecked")
        private <T> T get(String key, T defaultValue) {
            // defaultValue must not be null, because getClass is called on it; its boxed class
            // decides which stored type is accepted.
            Object value = preferences.getAll().get(key);
            // A missing key gives null, and isInstance(null) is false, so a missing key and a
            // value of another type both give the default. For example, launchCount stored as the
            // String "3" makes getInt return 0.
            return defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
        }

        public boolean getBoolean(String key) {
            return get(key, false);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return get(key, defaultValue);
        }

        public String getString(String key) {
            return get(key, "");
        }

        public String getString(String key, String defaultValue) {
            return get(key, defaultValue);
        }

        public int getInt(String key) {
            return get(key, 0);
        }

        public void putBoolean(String key, boolean value) {
            // apply updates the in-memory values at once and writes to disk later, so a read right
            // after a put already sees the new value.
            preferences.edit().putBoolean(key, value).apply();
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }

        public void putInt(String key, int value) {
            preferences.edit().putInt(key, value).apply();
        }
    }
}
