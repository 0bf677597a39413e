// Stand-in for Fabric's Kit: a library that Fabric.with() registers for the app.
package io.fabric.sdk.android;

public abstract class Kit {
}
