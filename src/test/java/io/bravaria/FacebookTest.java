/*
 * Drives the activity's Facebook login, logout and profile-photo calls against a local HTTP server
 * that answers Graph-style requests. It then checks which callback lines reach the engine. Each
 * test gets a fresh server on a free port, published through the facebook.graph.url system
 * property, and starts with no current access token. loginScreen plays the login screen's answer
 * back into the activity, and the assertions poll engine calls through PlaySignInTest.called. Only
 * token t-1 is accepted, so a token's validity decides whether login and photo loads succeed.
 */
package io.bravaria;

import static io.bravaria.PlaySignInTest.called;
import static io.bravaria.PlaySignInTest.png;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private HttpServer graph;
    private String base;

    /** A Graph server for token t-1: "/me", and "/{id}/picture" whose image is the id's size (WxH), or a silhouette. */
    @Before
    public void startGraph() throws Exception {
        // Every test starts with no current token; the first photo load in
        // silhouetteOversizeAndNoTokenFailThePhoto relies on that to fail.
        AccessToken.setCurrentAccessToken(null);
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + graph.getAddress().getPort();
        // Points the code's Graph requests at this server through the facebook.graph.url system
        // property.
        System.setProperty("facebook.graph.url", base);
        graph.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            byte[] body;
            int code = 200;
            // Image paths are served before the token check, so the picture URL returned below
            // loads without a token; /img/120x120 yields a blank 120 by 120 PNG.
            if (path.startsWith("/img/")) {
                String[] wh = path.substring(5).split("x");
                body = png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            } else if (query == null || !query.contains("access_token=t-1")) {
                code = 400;
                body = "{\"error\":{\"message\":\"Invalid OAuth access token\"}}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/me")) {
                body = "{\"id\":\"u-1\",\"name\":\"Bob\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                // For /sil/picture the split gives "", "sil", "picture", so id[1] is the id; only
                // the id sil is reported as a silhouette, and the url points back at /img/{id}.
                String[] id = path.split("/");
                boolean silhouette = id[1].equals("sil");
                body = ("{\"data\":{\"is_silhouette\":" + silhouette + ",\"url\":\"" + base + "/img/" + id[1] + "\"}}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            // The length is the byte count of the UTF-8 body, which is the count the response must
            // declare.
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        graph.start();
    }

    @After
    public void stopGraph() {
        graph.stop(0);
    }

    /**
     * Calls FBAttemptLogin, takes the activity it started for a result, hands that screen the
     * given result code and intent, then idles the main looper so callbacks posted there run.
     */
    static void loginScreen(xtActivity a, int result, Intent data) {
        a.FBAttemptLogin();
        ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(screen.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Result extras for a login screen returning user u-1 with the given token; the server accepts
     * only t-1.
     */
    static Intent token(String token) {
        return new Intent().putExtra("user_id", "u-1").putExtra("access_token", token);
    }

    @Test
    public void loginReportsUserNameAndTokenAndLogoutClearsIt() throws Exception {
        xtActivity a = TestApp.launch();
        loginScreen(a, Activity.RESULT_OK, token("t-1"));
        // u-1 and the name come from the server's /me answer, and t-1 from the result intent.
        assertTrue(called("FBLoginCallbackOnLoginSuccess u-1 Bob t-1"));
        a.FBDoLogout();
        assertTrue(called("FBLoginCallbackOnLogout"));
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void loginCancelErrorAndRejectedTokenAndOtherResults() throws Exception {
        xtActivity a = TestApp.launch();
        loginScreen(a, Activity.RESULT_CANCELED, null);
        assertTrue(called("FBLoginCallbackOnLoginCancelled .*"));
        loginScreen(a, Activity.RESULT_CANCELED, new Intent().putExtra("error", "net down"));
        assertTrue(called("FBLoginCallbackOnLoginError .*net down"));
        // t-2 gets past the login screen but /me rejects it, so login ends in an error with the
        // server's message and no token is kept.
        loginScreen(a, Activity.RESULT_OK, token("t-2"));
        assertTrue(called("FBLoginCallbackOnLoginError .*Invalid OAuth access token"));
        assertEquals(null, AccessToken.getCurrentAccessToken());
    }

    @Test
    public void photoIsLoadedAsJpegFromTheGraphUrl() throws Exception {
        xtActivity a = TestApp.launch();
        loginScreen(a, Activity.RESULT_OK, token("t-1"));
        a.FBLoadPhoto("120x120");
        // The PNG served is delivered as a byte array starting ffd8, the JPEG start marker, with
        // its 120 by 120 size.
        assertTrue(called("FBLoginCallbackOnPhotoLoadSuccess 120x120 byte\\[\\d+]:ffd8 120 120"));
    }

    @Test
    public void silhouetteOversizeAndNoTokenFailThePhoto() throws Exception {
        xtActivity a = TestApp.launch();
        // No login has happened yet, so there is no token and this first load fails.
        a.FBLoadPhoto("120x120");
        assertTrue(called("FBLoginCallbackOnPhotoLoadFailed 120x120"));
        loginScreen(a, Activity.RESULT_OK, token("t-1"));
        a.FBLoadPhoto("sil");
        // sil is reported as a silhouette, and 241x120 is wider than the 120x120 image that loads
        // in the test above; both loads are expected to fail.
        a.FBLoadPhoto("241x120");
        assertTrue(called("FBLoginCallbackOnPhotoLoadFailed sil"));
        assertTrue(called("FBLoginCallbackOnPhotoLoadFailed 241x120"));
    }
}
