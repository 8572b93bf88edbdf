/*
 * Keeps the NativeActivity and its decor view's Handler in static fields when native code calls
 * init; deinit only logs and clears neither.
 */
package io.bravaria;

import android.app.NativeActivity;
import android.os.Handler;
import android.util.Log;

@xtJNIAccess
public final class xtNone {

	private static NativeActivity activity;
	private static Handler handler;

	@xtJNIAccess
	private static void deinit() {
		Log.v("xtNone", "Deinit...");
	}

    @xtJNIAccess
	private static void init(NativeActivity activity) {
		Log.v("xtNone", "Init...");
		xtNone.activity = activity;
		handler = xtNone.activity.getWindow().getDecorView().getHandler();
	}

}
