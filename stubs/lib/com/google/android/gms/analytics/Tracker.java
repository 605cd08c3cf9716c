package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' tracker, which is not served: Pdf2iPadApp only holds the type.
 */
public class Tracker {
}
