package io.bravaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
        return logs("tradetown-native");
    }

    /** The messages logged under a tag. */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Calls a static method the way the engine does through JNI, private or not. */
    static Object call(Class<?> cls, String name, Object... args) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    /** A static field, private or not, such as a value the app keeps for the process. */
    static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
