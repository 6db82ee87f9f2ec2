/*
 * Stand-in for Crashlytics (a crash-report service, not served here): the kit that the app hands
 * to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
