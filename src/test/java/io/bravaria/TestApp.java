package io.bravaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reads what reached the engine stand-in. */
final class TestApp {
    private TestApp() {
    }

    /** The manifest's launcher activity, created, started, resumed and visible. */
    static xtActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends xtActivity> cls = Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(xtActivity.class);
            xtActivity activity = Robolectric.buildActivity(cls, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Each native call the engine stand-in logged, as "name arg1 arg2 ...". */
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tradetown-native")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
