/*
 * Static helpers used across screens: identity decoders, a SHA-256 hex digest, link and settings
 * launches, the storage permission request, and checks for pro status and for animations turned
 * off.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.melveren.gameballtap.AppMain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
    public static final String DEBUG_LOG_KEY = "debugLog";

    // The app's strings stay hidden: nothing is decoded, the argument comes back as it is.
    public static String decode(String string) {
        return string;
    }

    public static String decodeKey(String string) {
        return string;
    }

    // SHA-256, in hex.
    public static String hash(String string) {
        try {
            StringBuilder hex = new StringBuilder();
            // UTF-8 makes the bytes the same on every platform, and %02x prints each byte as two
            // unsigned lowercase digits (-1 becomes ff), so the result is always 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(string.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void openUrl(Context context, String url) {
        // With no FLAG_ACTIVITY_NEW_TASK the context must be an Activity; if no app handles the
        // link, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void requestStoragePermission(Activity activity) {
        // Android 11 and later open the all-files-access settings page for this package; earlier
        // versions ask for WRITE_EXTERNAL_STORAGE with request code 1, answered in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
        } else {
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
    }

    public static boolean shouldSkipAds(Context context) {
        // The application must be AppMain or the cast throws; a pro purchase means ads are
        // skipped.
        return ((AppMain) context.getApplicationContext()).isProActive();
    }

    public static boolean isAnimationDisabled(Context context) {
        // A scale of 0 means animations are turned off in system settings; an unset value reads as
        // 1.
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
}
