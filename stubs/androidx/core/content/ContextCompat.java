package androidx.core.content;

import android.content.Context;

/** Stand-in for androidx's ContextCompat (androidx is not on Maven Central): hands on to the framework. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
