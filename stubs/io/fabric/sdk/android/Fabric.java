// Stand-in for the crash-reporting SDK (not served by any registry here): no crash service is reachable, so it sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static void with(Context context, Kit... kits) {
	}
}
