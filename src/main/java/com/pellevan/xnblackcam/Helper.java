/*
 * Shows a plain message dialog with a single OK button that just closes it.
 */
package com.pellevan.xnblackcam;

import android.app.AlertDialog;
import android.content.Context;

public class Helper {
	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}
}
