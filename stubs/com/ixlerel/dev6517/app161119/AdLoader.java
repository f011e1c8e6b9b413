/*
 * Stand-in for the ad service, which is not rebuilt here: it serves no ad and leaves the slot's
 * layout empty.
 */
package com.ixlerel.dev6517.app161119;

import android.app.Activity;
import android.widget.LinearLayout;

import com.ixlerel.dev6517.app161119.ads.AdSlot;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSlot slot) {
    }
}
