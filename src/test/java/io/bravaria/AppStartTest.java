/*
 * Launches the app's activity under Robolectric and checks it through the engine calls the test
 * helper records and through the decor view's system UI flags. The tests check that platform
 * details are sent once, that focus picks the immersive mode, and that a configuration change
 * keeps the same activity.
 */
package io.bravaria;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final int STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private static final int PLAIN = View.SYSTEM_UI_FLAG_IMMERSIVE;

    @Test
    public void launcherStartsUnderTheApplicationAndReportsPlatformDetailsOnce() {
        xtActivity activity = TestApp.launch();
        assertTrue(activity.getApplication() instanceof xtApplication);
        assertSame(activity, xtActivity.activity);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        List<String> details = new ArrayList<>();
        for (String call : TestApp.engineCalls()) {
            if (call.startsWith("XTSetupPlatformDetails ")) {
                details.add(call);
            }
        }
        assertEquals(1, details.size());
        String[] args = details.get(0).split(" ");
        // The first two arguments are the densities in dots per metre: one inch is 0.0254 m, so
        // 160 dpi becomes about 6299.2.
        assertEquals(metrics.xdpi / 0.0254f, Float.parseFloat(args[1]), 0.01f);
        assertEquals(metrics.ydpi / 0.0254f, Float.parseFloat(args[2]), 0.01f);

        // A pause and resume must report the initial consent result yet not send the platform
        // details a second time.
        activity.onPause();
        activity.onResume();
        assertTrue(TestApp.engineCalls().stream().anyMatch(c -> c.startsWith("UserConsentInitialResultAvailable ")));
        assertEquals(1, TestApp.engineCalls().stream().filter(c -> c.startsWith("XTSetupPlatformDetails ")).count());
    }

    @Test
    public void windowFocusChoosesStickyOrPlainImmersiveMode() {
        xtActivity activity = TestApp.launch();
        View decor = activity.getWindow().getDecorView();

        activity.onWindowFocusChanged(false);
        // Masking with both flags isolates the immersive choice from other visibility bits. Losing
        // focus gives plain immersive mode and regaining it gives sticky mode.
        assertEquals(PLAIN, decor.getSystemUiVisibility() & (STICKY | PLAIN));
        activity.onWindowFocusChanged(true);
        assertEquals(STICKY, decor.getSystemUiVisibility() & (STICKY | PLAIN));
    }

    @Test
    public void configurationChangeKeepsTheActivityInStickyImmersiveMode() {
        ActivityController<xtActivity> controller = Robolectric.buildActivity(xtActivity.class).setup();
        xtActivity activity = controller.get();
        activity.onWindowFocusChanged(false);

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(rotated);
        // The same instance means the activity handled the change itself instead of being
        // recreated. It is back in sticky mode even though focus was last reported lost.
        assertSame(activity, controller.get());
        assertEquals(STICKY, activity.getWindow().getDecorView().getSystemUiVisibility() & (STICKY | PLAIN));
    }
}
