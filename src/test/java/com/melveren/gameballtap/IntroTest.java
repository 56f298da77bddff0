/*
 * Robolectric tests of the Intro screen's startup flow against a local ConfigServer. Each test
 * writes config.json into its own temporary folder and launches Intro. It then waits for AppMain's
 * pending config request and moves the main looper to fixed seconds after launch to see which
 * screen, dialog or toast follows. setUp clears Billing purchases and serves an ads-enabled config
 * by default. Started activities are read from the application's shadow, and at() depends on
 * launchedAt, so launch must come first.
 */
package com.melveren.gameballtap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import billing.Billing;
import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppMain app;
    private ActivityController<Intro> controller;
    private long launchedAt;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; setUp points it at each test's folder.
        ConfigServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = (AppMain) RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // purchases is static, so without this it would carry over from the previous test.
        Billing.purchases.clear();
        // dir is read on every request, so a new folder or rewritten file applies to the next
        // request.
        ConfigServer.dir = folder.getRoot().toPath();
        serve("{\"ads\": true}");
    }

    private void serve(String json) throws Exception {
        Files.writeString(ConfigServer.dir.resolve("config.json"), json);
    }

    private Intro launch(Intent intent) throws Exception {
        // Taken before setup, so at() counts seconds from just before onCreate.
        launchedAt = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(Intro.class, intent).setup();
        awaitConfig();
        return controller.get();
    }

    private void awaitConfig() throws Exception {
        // Waits at most 200 × 25 ms = 5 s of real time. Sleeping lets the HTTP answer arrive, and
        // idle runs the Volley callback that lowers AppMain's count. After the limit it just
        // returns.
        for (int i = 0; i < 200 && app.shouldWait(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the main looper to half a second past this second after the launch: the intro's checks fall just after it.
    private void at(int seconds) {
        // For example, launched at uptime 1000 and now at 1200, at(7) idles 7300 ms, so the clock
        // ends at 8500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launchedAt + seconds * 1000L + 500 - SystemClock.uptimeMillis()));
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted before the test looks for results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextScreen() {
        // Starts from any context in the app are recorded here; each call takes the next one and
        // gives null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpens(Class<?> screen) {
        assertEquals(screen.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void splashShowsVersionAndAnimatesUnlessAnimationsAreOff() throws Exception {
        // Only create runs, because the version text and animations are expected to be set in
        // onCreate.
        Intro intro = Robolectric.buildActivity(Intro.class).create().get();
        assertEquals("Versión: 8.5", ((TextView) intro.findViewById(R.id.textIntro)).getText().toString());
        assertTrue(intro.findViewById(R.id.logo).getAnimation() != null && intro.findViewById(R.id.nameApp).getAnimation() != null);
        // A scale of 0 makes AppUtils.isAnimationDisabled true, so the next intro is expected to
        // start no logo animation.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        assertNull(Robolectric.buildActivity(Intro.class).create().get().findViewById(R.id.logo).getAnimation());
        // Lets any config request still counted by AppMain finish before the next test starts.
        awaitConfig();
    }

    @Test
    public void loadedConfigOpensMainScreenAndFinishes() throws Exception {
        Intro intro = launch(null);
        at(7);
        Intent next = nextScreen();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // With CLEAR_TOP, an ActivityMain already in the task is brought forward and the screens
        // above it are closed.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void maintenanceShowsAlertWithLinkAndGoesOnOnceOver() throws Exception {
        serve("{\"maintenance\": true, \"title\": \"Mantenimiento\", \"message\": \"Ve a Instagram\", \"ig_link\": \"https://ig.example/app\"}");
        Intro intro = launch(null);
        at(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mantenimiento", shadowOf(dialog).getTitle().toString());
        assertEquals("Ve a Instagram", shadowOf(dialog).getMessage().toString());
        click(dialog);
        // The dialog's button is expected to open the ig_link the config stored.
        assertEquals("https://ig.example/app", nextScreen().getDataString());

        serve("{}");
        // With maintenance over, resuming is expected to fetch the config again. runChecker starts
        // nothing until that answer arrives, and after it the main screen opens.
        controller.pause().resume();
        assertTrue(app.shouldWait());
        Intro.runChecker(intro);
        assertNull(nextScreen());
        awaitConfig();
        Intro.runChecker(intro);
        assertOpens(ActivityMain.class);
    }

    @Test
    public void maintenanceWithoutTitleGoesOn() throws Exception {
        // An empty title counts as no maintenance, so the flow goes on to the main screen.
        serve("{\"maintenance\": true, \"title\": \"\"}");
        launch(null);
        at(7);
        assertOpens(ActivityMain.class);
    }

    @Test
    public void offlineWithoutConfigOpensDownloads() throws Exception {
        // No config and no network: nothing shows by 10 s. By 12 s there is one toast, the
        // downloads screen and a finishing intro, and nothing more follows a second later.
        Files.delete(ConfigServer.dir.resolve("config.json"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intro intro = launch(null);
        at(10);
        assertNull(ShadowToast.getLatestToast());
        at(12);
        assertEquals("No tienes conexion a internet o reinicia tu internet", ShadowToast.getTextOfLatestToast());
        assertOpens(ActivityDescargas.class);
        assertTrue(intro.isFinishing());
        at(13);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(nextScreen());
    }

    @Test
    public void failingConfigSwitchesToAlternativeUrl() throws Exception {
        // Only alt.json exists, so the config.json request gets ConfigServer's 404. The intro is
        // expected to switch to the alternative URL between 10 and 11 s and reach the main screen
        // by 13 s.
        Files.move(ConfigServer.dir.resolve("config.json"), ConfigServer.dir.resolve("alt.json"));
        launch(null);
        at(10);
        assertFalse(app.isUsingAltConfig());
        at(11);
        assertTrue(app.isUsingAltConfig());
        awaitConfig();
        at(13);
        assertOpens(ActivityMain.class);
    }

    @Test
    public void notificationLinkIsOpened() throws Exception {
        // A url extra is expected to be opened as an ACTION_VIEW link right at launch.
        launch(new Intent(app, Intro.class).putExtra("url", "https://example.com/news"));
        Intent view = nextScreen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void storagePromptAsksForAllFilesAccess() throws Exception {
        AppMain.getPrefs().putBoolean("", true);
        // MODE_ERRORED denies all-files access, so the prompt is expected, and its button leads to
        // the settings page that AppUtils.requestStoragePermission opens on Android 11 and later.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permiso", shadowOf(dialog).getTitle().toString());
        click(dialog);
        Intent settings = nextScreen();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void locationConsentRequestsThePermission() throws Exception {
        AppMain.getPrefs().putBoolean("", true);
        AppMain.getPrefs().putInt("launchCount", 5);
        Intro intro = launch(null);
        at(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Consentimiento", shadowOf(dialog).getTitle().toString());
        click(dialog);
        assertEquals("android.permission.ACCESS_COARSE_LOCATION", shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void interstitialIsShownOnceBeforeMainScreenAndNotToProUsers() throws Exception {
        // With pro, the main screen opens at 5 s with no ad. Without pro, the ad is shown and
        // unityAds is stored at 5 s, so the main screen waits until 6 s. Once unityAds is stored,
        // the next launch opens it at 5 s again.
        Billing.purchases.add("pro");
        launch(null);
        at(5);
        assertOpens(ActivityMain.class);
        Billing.purchases.clear();
        launch(null);
        at(5);
        assertTrue(AppMain.getPrefs().getBoolean("unityAds"));
        assertNull(nextScreen());
        at(6);
        assertOpens(ActivityMain.class);
        launch(null);
        at(5);
        assertOpens(ActivityMain.class);
    }

    @Test
    public void storedAccountStatusIsResetWithoutPro() throws Exception {
        AppMain.getPrefs().putString("", "premium");
        launch(null);
        // Prefs.getString also gives an empty string for a missing key, so this holds whether the
        // status was overwritten or removed.
        assertEquals("", AppMain.getPrefs().getString(""));
    }

    @Test
    public void introOnTopOfRunningAppCloses() throws Exception {
        assertFalse(launch(null).isFinishing());
        controller = Robolectric.buildActivity(Intro.class);
        // The intro stops being the task root before onCreate, so AppMain.handleStartupCheck is
        // expected to finish it during create.
        shadowOf(controller.get()).setIsTaskRoot(false);
        assertTrue(controller.create().get().isFinishing());
    }

    @Test
    public void logsOnlyWithDebugLogOnAndIgnoresBack() throws Exception {
        Intro intro = launch(null);
        // Back is expected to be ignored, leaving the intro open.
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Intro").isEmpty());
        // Logs under the Intro tag are expected only from launches made after the debug flag is
        // turned on.
        AppMain.getPrefs().putBoolean(unnamed.AppUtils.DEBUG_LOG_KEY, true);
        launch(null);
        assertFalse(ShadowLog.getLogsForTag("Intro").isEmpty());
    }

    @Test
    public void utilMovpRunsWithoutDecodingAnything() {
        UtilMovp util = new UtilMovp(app);
        assertFalse(util.isValid());
        assertEquals("k", util.resolveString("k", false));
        assertEquals("", util.getDlContextValue());
    }
}
