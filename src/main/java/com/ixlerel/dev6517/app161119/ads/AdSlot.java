package com.ixlerel.dev6517.app161119.ads;

/**
 * The places on a screen where an ad can be shown.
 */
public enum AdSlot {
    CONTENT
}
