package com.ixlerel.dev6517.app161119;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways the photo viewer can hand a photo on to be set as wallpaper.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * ACTION_ATTACH_DATA, the "set as" intent, is part of every SDK.
     */
    public static boolean supportsSetAs() {
        return true;
    }

    /**
     * When no app takes the set-as intent, the viewer sets the photo through WallpaperManager
     * itself rather than falling back to the system's picker, which cannot be handed the photo.
     */
    public static boolean hasFallback() {
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
