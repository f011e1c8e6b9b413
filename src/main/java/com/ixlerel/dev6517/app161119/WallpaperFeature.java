package com.ixlerel.dev6517.app161119;

import android.os.Build;

/**
 * Whether this device can have its wallpaper set by the app.
 */
public final class WallpaperFeature {
    private WallpaperFeature() {
    }

    /**
     * WallpaperManager, which every wallpaper path uses, came with SDK 5.
     */
    public static boolean isUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
