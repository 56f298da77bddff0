/*
 * Wraps the native library "utilmovp", which is loaded when the class initializes, and passes the
 * application context to its native methods. isValid hashes the decoded isOk result and a decoded
 * built-in string, and reports whether the two hashes match.
 */
package com.melveren.gameballtap;

import android.content.Context;
import android.os.Build;

import unnamed.AppUtils;

public class UtilMovp {
    static {
        System.loadLibrary("utilmovp");
    }

    final Context context;

    public UtilMovp(Context context) {
        this.context = context;
    }

    public String getDlContextValue() {
        return dlContext(context.getApplicationContext());
    }

    public String resolveString(String key, boolean extra) {
        // The device API level is passed to the native lookup along with the key.
        return getting(key, context.getApplicationContext(), extra, Build.VERSION.SDK_INT);
    }

    public boolean isValid() {
        String isAppInstall = AppUtils.hash(AppUtils.decode(isOk()));
        String isAppInstall2 = AppUtils.hash(AppUtils.decode("mq3lE48oOjm2JgZ4hdUQiOYFZverKGigmfz6TBsFrb730i2EKneQ9J4A3mh8HmuMojNthDVNTRVqORkRRg5RpxZ1w6omg8F0KG5s6RAphZkmcdXjQxN0NFStfpUqbZPwaaC9XaIeSwuUfcxOBwAfjw=="));
        return isAppInstall.equals(isAppInstall2);

    }

    private native String dlContext(Context context);

    public static native String isOk();

    public native String getting(String key, Context context, boolean extra, int apiLevel);
}
