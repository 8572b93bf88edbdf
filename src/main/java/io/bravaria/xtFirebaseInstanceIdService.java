package io.bravaria;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class xtFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Passes true, so a token that arrives after the short wait is handed to native code by the
     * helper thread, while this call logs a failure.
     */
    @Override
    public void onTokenRefresh() {
        String token = fetchToken(true);
        if(token == null)
        {
            Log.d("xtFirebaseService", "Failed to refresh token");
            return;
        }
        Log.d("xtFirebaseService", "Refreshed token");

        // pass the new token on to native code
        try
        {
            handleTokenRefresh(token);
        }
        catch (UnsatisfiedLinkError ex)
        {
            Log.w("xtFirebaseService", "couldn't announce new token.", ex);
        }
    }

    // queries the token on a helper thread and waits for it only briefly; if
    // the query finishes later and callTokenRefresh is set, the helper thread
    // hands the token to native code itself
    static String fetchToken(boolean callTokenRefresh) {
        final Object lock = new Object();
        // Arrays hold the results because the helper's anonymous class can only capture final
        // locals.
        final String[] tokenHolder = new String[1];
        final boolean[] callerStoppedWaiting = new boolean[1];
        // True once the caller has stopped waiting. It is written under the lock, so the helper
        // and the caller agree which of them delivers the token.
        callerStoppedWaiting[0] = false;
        Thread helper = new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;

                try {
                    token = FirebaseInstanceId.getInstance().getToken();
                } catch (IllegalStateException e) {
                    token = null;
                }

                synchronized (lock) {
                    tokenHolder[0] = token;

                    // if the caller already stopped waiting, pass the token
                    // on directly
                    if (callTokenRefresh && callerStoppedWaiting[0]) {
                        xtFirebaseInstanceIdService.handleTokenRefresh(token);
                    } else if (!callerStoppedWaiting[0]) {
                        lock.notify(); // notify the waiting thread that the
                                       // token is here
                    }
                }
            }
        }, "FirebaseTokenQueryAsyncWorker");
        helper.start();
        String token = null;
        synchronized (lock) {
            try {
                // Waits at most 10 ms. If the helper finished before this lock was taken, its
                // notify went unheard, but tokenHolder already holds the token.
                lock.wait(10); // timeout = 10
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            callerStoppedWaiting[0] = true;
            token = tokenHolder[0];
        }
        return token;
    }

    public static native void handleTokenRefresh(String newToken);

}
