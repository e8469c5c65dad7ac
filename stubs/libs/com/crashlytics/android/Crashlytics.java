// Stands in for com.crashlytics.android.Crashlytics (Fabric's crash reporting, which cannot be had):
// a kit handed to Fabric.with that reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
