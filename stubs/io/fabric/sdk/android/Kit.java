/*
 * Stand-in for Fabric (a crash-report service, not served here): a kit that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
