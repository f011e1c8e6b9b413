package com.ixlerel.dev6517.app161119;

import android.content.Context;

import java.io.Serializable;

/**
 * Settings that the photo viewer hands to each of its pages. Serializable, so that they travel in a
 * fragment's arguments.
 */
public final class ViewerSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public static ViewerSettings create(Context context) {
        return new ViewerSettings();
    }
}
