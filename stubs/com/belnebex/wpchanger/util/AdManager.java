/*
 * Stand-in for the ad service, which is not rebuilt here. It keeps the calls that
 * WpChangerSettingsActivity makes and shows no ad: the ad area stays empty.
 */
package com.belnebex.wpchanger.util;

import android.app.Activity;

public class AdManager {
    public AdManager(Activity activity) {
    }

    public void handleAdOnCreate(int containerId) {
    }

    public void handleAdOnPause() {
    }

    public void handleAdOnResume() {
    }

    public void handleAdOnDestroy() {
    }
}
