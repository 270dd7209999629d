// Stand-in for Fabric's kit type (crash reporting; Fabric is not served): it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
