/*
 * Exercises the static bridge methods of xtSystem and xtNone by reflection, the way the native
 * engine calls them, and checks what each one does to Android: started intents, dialogs, toasts,
 * files and the lines logged as engine callbacks. Each test begins with a freshly launched
 * activity handed to both init methods. Text-input tests open xtTextInputActivity from the very
 * intent the bridge started, then read the ordered callback log to see what was reported and in
 * which order. Dialogs and toasts only appear after the test idles the main looper by hand. A call
 * that blocks is made from a separate thread so the test can keep idling.
 */
package io.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.foreversaturn.pockettown.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 3-10: the engine's calls into xtSystem and xtNone, and the text input screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemBridgeTest {
    /**
     * Launched anew before each test; the bridge keeps a reference to it after init.
     */
    private xtActivity activity;

    @Before
    public void startAppAndInitBridge() throws Exception {
        activity = TestApp.launch();
        sys("init", activity);
        TestApp.call(xtNone.class, "init", activity);
        // The flag is static, so clearing it makes the next getCacheDirectory call choose a
        // directory again instead of returning one resolved in an earlier test.
        TestApp.field(xtSystem.class, "cacheDirResolved").set(null, false);
    }

    /**
     * Delegates to TestApp.call, which invokes the first declared static method with this name, so
     * overloads are not told apart and an unknown name fails the test.
     */
    static Object sys(String name, Object... args) {
        return TestApp.call(xtSystem.class, name, args);
    }

    /**
     * Runs the tasks already queued on the main looper, which Robolectric does not run by itself;
     * the dialog and toast checks below depend on it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initHoldsActivityApplicationAndHandlerAndDeinitKeepsRunning() throws Exception {
        assertSame(activity, TestApp.field(xtSystem.class, "activity").get(null));
        assertSame(activity.getApplication(), TestApp.field(xtSystem.class, "application").get(null));
        // xtNone's handler must be bound to the main looper so the work it posts runs on the UI
        // thread.
        assertSame(Looper.getMainLooper(), ((Handler) TestApp.field(xtNone.class, "handler").get(null)).getLooper());
        // Neither deinit is asserted on; the test only requires both to return without throwing.
        sys("deinit");
        TestApp.call(xtNone.class, "deinit");
    }

    @Test
    public void deviceInfoInputDeviceNetworkAndLanguage() throws Exception {
        String[] info = (String[]) sys("getDeviceInfo");
        // Seven fixed entries come first, then one per supported ABI, so two ABIs give nine
        // entries; entry 0 is not checked.
        assertEquals(7 + Build.SUPPORTED_ABIS.length, info.length);
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info[1]);
        assertEquals(Arrays.asList(Build.MANUFACTURER, Build.DEVICE, Build.MODEL, Build.PRODUCT, Build.HARDWARE),
                Arrays.asList(info).subList(2, 7));
        assertArrayEquals(Build.SUPPORTED_ABIS, Arrays.copyOfRange(info, 7, info.length));
        // An id that matches no input device yields an empty string rather than null.
        assertEquals("", sys("getInputDeviceNameByDeviceId", 4711));

        // Robolectric reports an active network by default; removing it must turn the answer to
        // false.
        assertEquals(true, sys("getNetworkAvailability"));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(false, sys("getNetworkAvailability"));

        // Only the language part of the default locale is returned, so France gives "fr".
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", sys("getDefaultLanguage"));
    }

    @Test
    public void launchBrowserStartsBrowsableView() throws Exception {
        sys("launchBrowser", "https://example.com/rate");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/rate"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Asks the bridge for the text screen with a fixed title and hint, then builds that screen
     * from the exact intent it started so the extras arrive as sent; setup() takes it through
     * create, start, resume and visible.
     */
    private ActivityController<xtTextInputActivity> openTextInput(String initial, int max, boolean autocorrect) throws Exception {
        sys("showTextInput", "Your name", "type here", initial, max, autocorrect);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(xtTextInputActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(xtTextInputActivity.class, intent).setup();
    }

    /**
     * Counts log lines equal to the whole call string, so "xtTextInputOver 1" never matches
     * "xtTextInputOver 10".
     */
    private static long count(String call) {
        return TestApp.engineCalls().stream().filter(call::equals).count();
    }

    @Test
    public void textInputReportsEditsAndSubmitsOnce() throws Exception {
        ActivityController<xtTextInputActivity> controller = openTextInput("Bob", 5, false);
        xtTextInputActivity screen = controller.get();
        EditText edit = screen.findViewById(R.id.TextInputEdit);
        assertEquals("Your name", screen.getTitle().toString());
        assertEquals("type here", edit.getHint().toString());
        assertEquals("Bob", edit.getText().toString());
        // The maximum length becomes the first input filter, and autocorrect off selects the
        // visible-password variation.
        assertEquals(5, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType());
        assertEquals(1, count("xtTextInputUpdateIsFocused true"));

        // Three letters plus "by" reach the five-character limit, so the filter drops "zz" and the
        // text stays "Bobby"; the dropped edit logs no second update.
        edit.append("by");
        edit.append("zz");
        assertEquals("Bobby", edit.getText().toString());
        assertEquals(1, count("xtTextInputUpdateText Bobby"));

        // Enter and Done both try to submit; the checks below require a single submit result.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        controller.pause().stop().destroy();
        List<String> calls = TestApp.engineCalls();
        int over = calls.indexOf("xtTextInputOver 1");
        // The final text is sent once more right before the submit result, which is why "Bobby" is
        // counted twice.
        assertEquals("xtTextInputUpdateText Bobby", calls.get(over - 1));
        assertEquals(2, count("xtTextInputUpdateText Bobby"));
        assertEquals(1, count("xtTextInputOver 1"));
        // Destroying a screen that has already submitted must not also report leaving.
        assertEquals(0, count("xtTextInputOver 2"));
        assertEquals("xtTextInputUpdateIsFocused false", calls.get(calls.size() - 1));
    }

    @Test
    public void backgroundTapEndsWithZeroAndLeavingGivesTwo() throws Exception {
        ActivityController<xtTextInputActivity> controller = openTextInput("", 10, true);
        xtTextInputActivity screen = controller.get();
        EditText edit = screen.findViewById(R.id.TextInputEdit);
        // With autocorrect on, the sentence-capitalisation and auto-correct flags are set instead
        // of the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, edit.getInputType());
        View pad = screen.findViewById(R.id.BackgroundInputPad);
        // Ten pixels below the edit field still lies inside the background pad, as the next
        // assertion ensures, so the touch reaches the pad and not the field.
        float y = edit.getBottom() + 10;
        assertTrue(pad.getHeight() > y);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // A press alone does not end input; the result comes on release.
        assertEquals(0, count("xtTextInputOver 0"));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, count("xtTextInputOver 2"));

        // A screen opened and destroyed with neither submit nor tap reports 2 exactly once, while
        // the earlier tap stays the only 0.
        openTextInput("x", 3, false).pause().stop().destroy();
        assertEquals(1, count("xtTextInputOver 2"));
        assertEquals(1, count("xtTextInputOver 0"));
    }

    @Test
    public void assertDialogBlocksItsCallerUntilOk() throws Exception {
        // displayAssertDialog blocks its caller, so it runs on its own thread while this thread
        // idles the main looper.
        Thread engine = new Thread(() -> sys("displayAssertDialog", "x > 0", "x was -1", "game.cpp", 42));
        engine.start();
        AlertDialog dialog = null;
        // Up to 500 tries 10 ms apart, about five seconds, idling each time so the dialog gets
        // shown.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(dialog != null);
        assertEquals("Assert failed!", shadowOf(dialog).getTitle().toString());
        // The message joins file and line, the quoted condition and, on a new line, the extra
        // text.
        assertEquals("game.cpp(42): 'x > 0'\nx was -1", shadowOf(dialog).getMessage().toString());
        // After 200 ms the caller must still be waiting on the dialog.
        engine.join(200);
        assertTrue(engine.isAlive());
        // Pressing OK and idling releases the caller, which must then finish within five seconds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        engine.join(5000);
        assertFalse(engine.isAlive());

        sys("displayToast", "Saved");
        // Both calls only queue UI work, so nothing shows until the idle.
        sys("displayDialog", "Server down");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server down", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void cacheDirectoryIsFirstWritableCandidateAndKept() throws Exception {
        File cache = activity.getCacheDir();
        assertTrue(cache.delete() || !cache.exists());
        assertTrue(cache.createNewFile());
        // With a plain file where the cache directory should be, the files directory is chosen.
        assertEquals(activity.getFilesDir().getAbsolutePath(), xtSystem.getCacheDirectory());
        // Restoring a real cache directory does not change the answer, because the first choice is
        // kept until the flag is reset.
        assertTrue(cache.delete() && cache.mkdir());
        assertEquals(activity.getFilesDir().getAbsolutePath(), xtSystem.getCacheDirectory());

        Thread t = new Thread(() -> {
            sys("xtSetThreadName", "engine-io");
            // A null name leaves the earlier name in place, which is checked once the thread has
            // ended.
            sys("xtSetThreadName", (Object) null);
        });
        t.start();
        t.join(5000);
        assertEquals("engine-io", t.getName());
    }

    @Test
    public void shareImageWritesJpegBehindProviderUriAndShareTextUsesChooser() throws Exception {
        // A 4 by 3 image needs 12 pixels, each given the same value.
        int[] pixels = new int[4 * 3];
        Arrays.fill(pixels, 0xFF3366CC);
        sys("beginNativeShareFlowForImage", "My town", pixels, 4, 3);
        // The share goes through a chooser that wraps the actual ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("My town", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The image is handed over as a content URI from the app's file provider, not as a file
        // path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.foreversaturn.pockettown.shareprovider", uri.getAuthority());
        // Exactly one file is written under the cache's img_share folder, and the URI path names
        // that file.
        File[] written = new File(activity.getCacheDir(), "img_share").listFiles();
        assertEquals(1, written.length);
        assertEquals("/img_share/" + written[0].getName(), uri.getPath());
        byte[] jpeg = Files.readAllBytes(written[0].toPath());
        // The first two bytes read big-endian must be 0xFFD8, the marker a JPEG stream begins
        // with.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));

        sys("beginNativeShareFlowForText", "Join me", "Play with me", "https://x.io");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and link are joined with a single space.
        assertEquals("Play with me https://x.io", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void currencyKeepsAllowedSymbolOtherwiseAppendsCode() throws Exception {
        // The US locale fixes the number style, giving "5.50" with a dot.
        Locale.setDefault(Locale.US);
        String allowed = "$0123456789.,";
        // When the allowed characters include the currency's symbol, the symbol form is kept.
        assertEquals("€5.50", sys("formatCurrencyString", 5.5f, "EUR", allowed + "€"));
        // Without the euro sign among them, the amount is followed by a space and the currency
        // code.
        assertEquals("5.50 EUR", sys("formatCurrencyString", 5.5f, "EUR", allowed));
        // An unknown code takes the same fallback.
        assertEquals("3.50 XYZ", sys("formatCurrencyString", 3.5f, "XYZ", allowed));
    }
}
