/*
 * Covers Play Games sign-in through the activity. Consent to optionals creates the client, and the
 * sign-in screen is answered with crafted results; the tests then check errors, sign-out,
 * achievements and avatar fetching by what reached the engine. Each test starts signed out. The
 * helpers are shared with other tests: called polls engine calls for a regex, png draws a blank
 * image, and token builds a three-part id token whose payload carries the subject.
 */
package io.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PlaySignInTest {
    @Before
    public void signedOutProcess() {
        // Every test starts signed out, so a silent sign-in on a later launch happens only after a
        // sign-in made within the same test.
        Auth.GoogleSignInApi.signOut(null);
    }

    /**
     * Joins a base64url header {"alg":"RS256"}, the base64url payload and a fixed third segment
     * with dots, without padding; the payload's sub is the subject reported on success, and a
     * payload without sub is rejected.
     */
    static String token(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Whether the engine heard a call matching the pattern within 5 s (background work included). */
    static boolean called(String regex) throws InterruptedException {
        // 250 rounds of 20 ms sleep make the 5 s. Each round idles the main looper first and
        // matches whole call lines, so the regex must cover every word of the line.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (TestApp.engineCalls().stream().anyMatch(c -> c.matches(regex))) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fully transparent ARGB image of the given size, encoded as PNG; only its dimensions
        // matter to the tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Answers the sign-in screen that the app started for 9002. */
    static void signInScreen(xtActivity a, int result, Intent data) {
        // Idles first so a sign-in started from a posted task has opened its screen before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        // Fails if the activity started its screen under any other request code.
        assertEquals(9002, screen.requestCode);
        shadowOf(a).receiveResult(screen.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static xtActivity signedIn(Uri avatar) {
        xtActivity a = TestApp.launch();
        // Consent to optionals creates the sign-in client; setGPGSLogin(true) then opens the
        // screen, and without the client it reports not initialized.
        a.UserConsentInitializeOptionals();
        a.setGPGSLogin(true);
        // The result carries an id token with sub s-1, player id p-9, a display name and an
        // optional avatar URI string.
        signInScreen(a, Activity.RESULT_OK, new Intent().putExtra("id_token", token("{\"sub\":\"s-1\"}"))
                .putExtra("player_id", "p-9").putExtra("display_name", "Ann")
                .putExtra("avatar_uri", avatar == null ? null : avatar.toString()));
        return a;
    }

    @Test
    public void signInReportsSubjectNameAndTokenAndKeepsItEnabled() throws Exception {
        xtActivity a = signedIn(null);
        assertTrue(called("GPGSConnectionSucceeded s-1 Ann " + token("{\"sub\":\"s-1\"}")));
        // The GPGS setting is 1 after sign-in; after logout the failure test expects 2.
        assertEquals(1, a.getSharedPreferences("settings", 0).getInt("GPGS", -1));

        ShadowLog.clear();
        // A new launch signs in silently from the kept setting: the success line arrives and no
        // sign-in screen is started.
        xtActivity later = TestApp.launch();
        assertTrue(called("GPGSConnectionSucceeded s-1 Ann .*"));
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void signInFailuresCancelLogoutAndMissingClient() throws Exception {
        xtActivity a = TestApp.launch();
        a.setGPGSLogin(true);
        assertTrue(called("GPGSConnectionError Google Play Games login client is not initialized."));

        a.UserConsentInitializeOptionals();
        signInScreen(a, Activity.RESULT_CANCELED, null);
        assertTrue(called("GPGSConnectionCancel"));

        a.setGPGSLogin(true);
        // An OK result with no extras counts as a failed sign-in with code SIGN_IN_FAILED.
        signInScreen(a, Activity.RESULT_OK, new Intent());
        assertTrue(called("GPGSConnectionError Google Sign In failed, code = SIGN_IN_FAILED"));

        a.setGPGSLogin(true);
        // A token whose payload has no sub is rejected as invalid even though the screen returned
        // OK.
        signInScreen(a, Activity.RESULT_OK, new Intent().putExtra("id_token", token("{\"name\":\"x\"}")));
        assertTrue(called("GPGSConnectionError Login succeeded, but Play Games services supplied invalid access token."));

        // Availability status 9 makes setGPGSLogin report SERVICE_INVALID; the finally puts back
        // status 0 so the rest of this test and later tests see services available.
        GoogleApiAvailability.setStatus(9);
        try {
            a.setGPGSLogin(true);
            assertTrue(called("GPGSConnectionError Google Play Services are not available. Error: SERVICE_INVALID"));
        } finally {
            GoogleApiAvailability.setStatus(0);
        }

        a.setGPGSLogin(false);
        assertTrue(called("GPGSConnectionLogout"));
        assertEquals(2, a.getSharedPreferences("settings", 0).getInt("GPGS", -1));
    }

    @Test
    public void signOutForgetsThePlayerAndASuccessWithoutAccountIsAnError() throws Exception {
        xtActivity a = signedIn(null);
        // Reads the private googlePlaySignIn field to reach resolvePlayerId, which maps subject
        // s-1 to player id p-9 while signed in and to null after sign-out.
        GooglePlaySignIn signIn = (GooglePlaySignIn) TestApp.field(xtActivity.class, "googlePlaySignIn").get(a);
        assertEquals("p-9", signIn.resolvePlayerId("s-1"));
        a.setGPGSLogin(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(signIn.resolvePlayerId("s-1"));

        a.setGPGSLogin(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the private onSignInResult directly with a success status and no account, a case
        // the screen flow in these tests does not produce.
        Method onResult = GooglePlaySignIn.class.getDeclaredMethod("onSignInResult", GoogleSignInResult.class);
        onResult.setAccessible(true);
        onResult.invoke(signIn, new GoogleSignInResult(new Status(0), null));
        assertTrue(called("GPGSConnectionError Login succeeded, but Play Games services refused client."));
    }

    @Test
    public void achievementsReachTheEngineOnlyWhenSignedIn() throws Exception {
        xtActivity a = signedIn(null);
        // While signed in, both calls report true with their id and the number passed in, so 7 and
        // 8 come back unchanged.
        a.unlockAchievement("io.bravaria.first", 7L);
        a.setAchievementSteps("io.bravaria.walker", 3, 8L);
        assertTrue(called("unlockCallback true io.bravaria.first 7"));
        assertTrue(called("unlockCallback true io.bravaria.walker 8"));
        a.showAchievements();
        // showAchievements starts the achievements screen for a result under this request code.
        assertEquals(3227993, shadowOf(a).getNextStartedActivityForResult().requestCode);

        a.setGPGSLogin(false);
        shadowOf(Looper.getMainLooper()).idle();
        a.unlockAchievement("io.bravaria.first", 9L);
        a.setAchievementSteps("io.bravaria.walker", 4, 10L);
        // After logout the same calls report false, and showAchievements starts no screen.
        assertTrue(called("unlockCallback false io.bravaria.first 9"));
        assertTrue(called("unlockCallback false io.bravaria.walker 10"));
        a.showAchievements();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void avatarIsFetchedAsA250SquareJpegForTheSignedInIdOnly() throws Exception {
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        // A 96 by 128 PNG in the cache dir is the avatar, given as a file URI; the fetch must
        // return a 250 by 250 JPEG.
        Files.write(avatar.toPath(), png(96, 128));
        xtActivity a = signedIn(Uri.fromFile(avatar));
        a.GPGSBeginFetchPlayerAvatar("s-1");
        // s-2 is not the signed-in subject, so its callback reports false, null data and a 0 by 0
        // size.
        a.GPGSBeginFetchPlayerAvatar("s-2");
        assertTrue(called("GPGSAvatarFetchCallback s-2 false null 0 0"));
        assertTrue(called("GPGSAvatarFetchCallback s-1 true byte\\[\\d+]:ffd8 250 250"));
    }
}
