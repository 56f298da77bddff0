/*
 * Screen that only shows the activity_descargas layout, with BasicActivity doing all the setup.
 */
package com.melveren.gameballtap;

public class ActivityDescargas extends BasicActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_descargas;
    }
}
