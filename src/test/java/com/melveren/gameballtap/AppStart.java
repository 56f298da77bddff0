/*
 * Drives the app in Robolectric as a live session. It launches the manifest's launcher activity,
 * then every 100 ms sleeps in real time and advances the main looper by the same span. On each
 * pass it prints any newly shown dialog, toast or started activity. The loop ends when the
 * activity finishes or the time runs out, and then the controller goes through pause, stop and
 * destroy.
 */
package com.melveren.gameballtap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.ConfigServer;

/**
 * The app's start (README): serves the stand-in config, launches the manifest's launcher activity as a user does,
 * runs the main looper in step with real time and prints what the user sees. -Doffline=true: no network;
 * -Dback=N: the user leaves the app and comes back every N seconds; -Dseconds=N: the run's length (30).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        if (Boolean.getBoolean("offline")) {
            // With no active network, AppMain.isNetworkAvailable reads false, and because no
            // ConfigServer is started, config requests fail too.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        } else {
            ConfigServer.start();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        Activity activity = controller.get();
        // Both TextViews must exist in the first screen's layout, or findViewById gives null and
        // this line throws.
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.nameApp)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.textIntro)).getText());
        Object dialog = null, toast = null;
        // back is in milliseconds and 0 turns the visits off. For example, -Dback=5 gives 5000,
        // and because lastBack starts at the start time, the first visit comes 5 s in.
        long started = System.currentTimeMillis(), back = Long.getLong("back", 0) * 1000, lastBack = started;
        while (!activity.isFinishing() && System.currentTimeMillis() - started < Long.getLong("seconds", 30) * 1000) {
            Thread.sleep(100);
            // Sleeping lets Volley's worker threads answer, and idleFor moves the looper clock 100
            // ms, so delayed posts fire at about real-time pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with the dialog already seen keeps one dialog from printing on every pass.
            if (latest != null && latest.isShowing() && latest != dialog) {
                Button ok = latest.getButton(AlertDialog.BUTTON_POSITIVE);
                System.out.println("Dialog: " + shadowOf(latest).getTitle() + " | " + shadowOf(latest).getMessage()
                        + (ok.getVisibility() == Button.VISIBLE ? " | [" + ok.getText() + "]" : ""));
            }
            // Reset once the dialog is gone, so a dialog that is shown again prints again.
            dialog = latest != null && latest.isShowing() ? latest : null;
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Drains every start recorded since the last pass, so several screens opened within
            // 100 ms all print.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // An intent with no component is an implicit one, such as a link to view, so its
                // action and data are printed instead.
                System.out.println("Opens: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getData()));
            }
            if (back > 0 && System.currentTimeMillis() - lastBack >= back) {
                lastBack = System.currentTimeMillis();
                Log.i("AppStart", "The user leaves the app and comes back");
                // Pausing and resuming runs onPause and onResume, as a return to the app would.
                controller.pause().resume();
            }
        }
        controller.pause().stop().destroy();
    }
}
