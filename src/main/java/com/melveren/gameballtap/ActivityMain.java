/*
 * Main screen, built by BasicActivity from the activity_main layout with an interstitial already
 * loaded.
 */
package com.melveren.gameballtap;

public class ActivityMain extends BasicActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }
}
