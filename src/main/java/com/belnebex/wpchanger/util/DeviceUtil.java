package com.belnebex.wpchanger.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Facts about the device and this app's installation.
 */
public final class DeviceUtil {
    private DeviceUtil() {}

    /**
     * Height in pixels of the status bar, from the platform's own dimension; 0 where it has none.
     */
    public static int getStatusBarHeight(Context context) {
        return getPlatformDimension(context, "status_bar_height");
    }

    /**
     * Height in pixels of the navigation bar in the given orientation; 0 where the platform has
     * none.
     */
    public static int getNavigationBarHeight(Context context, boolean portrait) {
        return getPlatformDimension(context,
                portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    private static int getPlatformDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * This app's package information, or null when it can't be had.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
