/*
 * Extends the framework's ContextThemeWrapper, so instanceof android.view.ContextThemeWrapper
 * holds here, unlike androidx's class, which extends ContextWrapper.
 */
package androidx.appcompat.view;

import android.content.Context;

/** Stand-in for androidx's ContextThemeWrapper (androidx is not on Maven Central): the framework's does the work. */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
