// Stand-in for the crash-reporting SDK's kit type (not served by any registry here).
package io.fabric.sdk.android;

public abstract class Kit {
}
