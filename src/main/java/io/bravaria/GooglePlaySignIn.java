/*
 * Drives Google Play Games sign-in for one activity through a state machine held in mState.
 * connect checks Play services availability and then either connects a GoogleApiClient or shows a
 * resolution dialog. Once connected, it tries a silent sign-in and, when required, launches the
 * interactive sign-in screen. The activity must route those results back through
 * handleActivityResult, which accepts a request code only in the matching state. Failure paths
 * reset through setDisconnected before notifying the listener, and the user's on/off choice is
 * stored as a SignInMode ordinal under "GPGS" in the "settings" preferences.
 */
package io.bravaria;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

import org.json.JSONException;

public final class GooglePlaySignIn {
    /**
     * Stored by ordinal in preferences, so reordering these constants changes the meaning of saved
     * values; AUTO is the value used when nothing is stored.
     */
    private enum SignInMode {
        AUTO,
        ENABLED,
        DISABLED
    }

    /**
     * Asynchronous callbacks check this before acting, so a late result from an abandoned attempt
     * is ignored; only Disconnected and Suspended let setLoginEnabled(true) start a new connect.
     */
    enum ConnectionState {
        Disconnected,
        Connecting,
        Suspended,
        ResolvingError,
        SigningIn,
        SignedIn,
    }

    /**
     * Outcomes are reported after the state fields have already been reset or set, so a listener
     * may call getApiClient or resolvePlayerId from inside any of these callbacks.
     */
    public interface GooglePlaySignInListener {
        void onDisconnected();
        void onSignInCancelled();
        void onError(String error);
        void onLoginSuccess(String signInId, String displayName, String token);
    }

    // Request codes used to invoke sign in user interactions.
    private static final int RC_RESOLVE_CONNECTION = 9001;
    /**
     * Each launched flow has its own code, so handleActivityResult can tell which one is
     * returning; the availability dialog and the availability PendingIntent are given separate
     * codes.
     */
    private static final int RC_SIGN_IN_RESULT = 9002;
    private static final int RC_RESOLVE_GMS_AVAILABILITY_DIALOG = 9003;
    private static final int RC_RESOLVE_GMS_AVAILABILITY_INTENT = 9004;

    /**
     * May be null; when set it is passed to requestIdToken, and the resulting ID token's sub claim
     * becomes the sign-in id.
     */
    private final String mServerClientId;
    /**
     * Set by connect and cleared by disconnect; building the client and launching any resolution
     * or sign-in screen need it.
     */
    private Activity mRunningActivity;

    private SignInMode mSignInMode;
    private ConnectionState mState;
    /**
     * Set by setLoginEnabled and cleared by setDisconnected; while true, a successful sign-in
     * persists ENABLED and disconnect during an active attempt reports a cancel.
     */
    private boolean mUserInitiatedSignIn;
    /**
     * Filled together with mSignInId only on successful sign-in, and both are cleared on every
     * reset; resolvePlayerId releases this only to a caller presenting the matching mSignInId.
     */
    private String mPlayerId;
    private String mSignInId;
    private GooglePlaySignInListener mListener;
    /**
     * Built once and reused across reconnects, because buildApiClient returns early when a client
     * already exists and setDisconnected only disconnects it.
     */
    private GoogleApiClient mApiClient;
    /**
     * True only until the first connect, so AUTO mode connects once per instance rather
     * than on every restart.
     */
    private boolean mAutoConnectPending;
    /**
     * Holds the availability fix while its dialog is showing; handleActivityResult clears it
     * before sending, so it is sent at most once.
     */
    private PendingIntent mResolutionIntent;

    /**
     * Reads the stored mode from the given activity without keeping the activity; connect must
     * supply the running activity before anything can start.
     */
    public GooglePlaySignIn(Activity activity, String serverClientId, GooglePlaySignInListener listener) {
        mServerClientId = serverClientId;
        mSignInMode = loadSignInMode(activity);
        mListener = listener;
        mState = ConnectionState.Disconnected;
        mUserInitiatedSignIn = false;
        mPlayerId = null;
        mSignInId = null;
        mAutoConnectPending = true;
        log("into xtGooglePlaySignIn : mServerClientId = " + mServerClientId);
    }

    /**
     * ENABLED connects on every call, AUTO only on the first call for this instance, DISABLED
     * never. Example: in AUTO mode the first connect begins connecting; after disconnect, a second
     * connect does nothing until setLoginEnabled(true) is called.
     */
    public void connect(Activity activity) {
        log("onStart");
        mRunningActivity = activity;
        boolean autoConnect = mAutoConnectPending;
        mAutoConnectPending = false;
        if (mSignInMode == SignInMode.ENABLED
                || mSignInMode == SignInMode.AUTO && autoConnect) {
            beginConnect();
        }
    }

    public void disconnect() {
        log("onStop");
        // Computed before setDisconnected because that resets both mState and
        // mUserInitiatedSignIn; only a user-started attempt that is still in progress is reported
        // as cancelled.
        boolean cancelled = mUserInitiatedSignIn &&
                (mState == ConnectionState.Connecting
                        || mState == ConnectionState.ResolvingError
                        || mState == ConnectionState.SigningIn);
        mRunningActivity = null;
        setDisconnected();
        if (cancelled)
            mListener.onSignInCancelled();
    }

    /**
     * Returns without effect when no activity is running. Disabling persists DISABLED at once on
     * the calling thread; enabling persists ENABLED only later, once a sign-in succeeds while
     * mUserInitiatedSignIn is set.
     */
    public void setLoginEnabled(final boolean desired) {
        log("setUserInitiatedDesiredState:" + desired);
        final Activity activity = mRunningActivity;
        if(activity == null) return;
        mUserInitiatedSignIn = true;
        if(!desired) storeShouldAutoConnect(false);
        // The state change is posted to the UI thread, so beginConnect may run after disconnect
        // has cleared mRunningActivity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("setUserInitiatedDesiredState@2:" + desired);
                if (desired) {
                    // An attempt that is already in progress or signed in is left alone, so
                    // repeated enables do not start parallel connects.
                    if (mState == ConnectionState.Disconnected || mState == ConnectionState.Suspended) { beginConnect(); }
                } else {
                    if (mApiClient != null) {
                        // Each sign-out step catches its own IllegalStateException, so a failing
                        // step skips neither the later steps nor the local reset below.
                        try {
                            Auth.GoogleSignInApi.signOut(mApiClient);
                        }
                        catch (IllegalStateException ise) { }

                        try {
                            Games.signOut(mApiClient);
                        }
                        catch (IllegalStateException ise) { }

                        try {
                            mApiClient.disconnect();
                        }
                        catch (IllegalStateException ise) { }
                    }
                    // Unlike setDisconnected, this path leaves mUserInitiatedSignIn set and
                    // mResolutionIntent untouched, and it reports onDisconnected rather than a
                    // cancel.
                    mState = ConnectionState.Disconnected;
                    mPlayerId = null;
                    mSignInId = null;
                    mListener.onDisconnected();
                }
            }
        });
    }

    /**
     * The activity's onActivityResult must call this. Returns true when the result belongs to the
     * attempt in the matching state, otherwise false so the caller can handle it; for example,
     * RC_SIGN_IN_RESULT arriving while Disconnected is not consumed.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        if (mState == ConnectionState.ResolvingError && requestCode == RC_RESOLVE_CONNECTION) {
            log("onActivityResult:RC_RESOLVE_CONNECTION");
            // RESULT_RECONNECT_REQUIRED is handled like success: the client is connected again
            // instead of the attempt failing.
            if (responseCode == Activity.RESULT_OK || responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // The Google Play services error is now resolved. Try reconnecting the API client.
                connectApiClient();
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // The connection has been cancelled by the user.
                setDisconnected();
                mListener.onSignInCancelled();
            } else {
                // Resolving the connection failed for an unexpected reason, bail out.
                setDisconnected();
                mListener.onError("unexpected response from Google API Client while resolving connection, got = " + responseCode);
            }
            return true;
        }

        // The dialog's result comes back under this code; on OK the saved PendingIntent is sent,
        // and any other response ends the attempt with an error.
        if (mState == ConnectionState.ResolvingError && requestCode == RC_RESOLVE_GMS_AVAILABILITY_DIALOG && mResolutionIntent != null) {
            log("onActivityResult:RC_RESOLVE_GMS_AVAILABILITY_DIALOG");
            PendingIntent pendingIntent = mResolutionIntent;
            mResolutionIntent = null;
            if (responseCode == Activity.RESULT_OK) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                    setDisconnected();
                    mListener.onError("Could not send Google API availability resolution intent");
                }
            } else {
                setDisconnected();
                mListener.onError("Google API is not available");
            }
            return true;
        }

        // Any response under this code, success included, ends the attempt as a cancel.
        if (mState == ConnectionState.ResolvingError && requestCode == RC_RESOLVE_GMS_AVAILABILITY_INTENT) {
            log("onActivityResult:RC_RESOLVE_GMS_AVAILABILITY_INTENT");
            setDisconnected();
            mListener.onSignInCancelled();
            return true;
        }

        // On OK the interactive result goes through onSignInResult, which runs the same checks as
        // a silent sign-in.
        if (mState == ConnectionState.SigningIn && requestCode == RC_SIGN_IN_RESULT) {
            log("onActivityResult:RC_SIGN_IN_RESULT");
            if (responseCode == Activity.RESULT_OK) {
                log("SigningIn : RESULT_OK");
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                onSignInResult(result);
            } else if (responseCode == Activity.RESULT_CANCELED) {
                log("SigningIn : RESULT_CANCELED");
                setDisconnected();
                mListener.onSignInCancelled();
            } else {
                log("SigningIn : FAILED");
                setDisconnected();
                mListener.onError("Google Sign In failed");
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the client only while SignedIn, so callers never receive one mid-connect or after a
     * reset.
     */
    public GoogleApiClient getApiClient () {
        if (mState == ConnectionState.SignedIn) { return mApiClient; }
        return null;
    }

    /**
     * Returns the player id only when signInId equals the sub claim stored at sign-in; a null on
     * either side or any mismatch gives null.
     */
    public String resolvePlayerId (String signInId) {
        if (signInId == null || mSignInId == null) return null;
        if(!signInId.equals(mSignInId)) return null;
        return mPlayerId;
    }

    /**
     * Updates the in-memory mode even without an activity, but writes preferences only when an
     * activity is running and the stored ordinal differs.
     */
    private void storeShouldAutoConnect(boolean desired) {
        log("tryStoreShouldAutoConnect:" + desired);
        final SignInMode mode = desired ? SignInMode.ENABLED : SignInMode.DISABLED;
        mSignInMode = mode;
        if(mRunningActivity == null) return;
        final SharedPreferences prefs = mRunningActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing key compares as AUTO, so with an activity running the first ENABLED or
        // DISABLED choice is written.
        if (prefs.getInt("GPGS", SignInMode.AUTO.ordinal()) != mode.ordinal()) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("GPGS", mode.ordinal());
            editor.apply();
        }
    }

    private SignInMode loadSignInMode(Context context) {
        // Uses the stored int directly as an index into values(); an absent key yields AUTO.
        return SignInMode.values()[context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("GPGS", SignInMode.AUTO.ordinal())];
    }

    /**
     * Shared reset for failures, cancels and stops. It keeps mApiClient so a later connect reuses
     * it, and it does not notify the listener, which each caller does afterwards.
     */
    private void setDisconnected() {
        log("into setDisconnected");
        mState = ConnectionState.Disconnected;
        if (mApiClient != null) { mApiClient.disconnect(); }
        mResolutionIntent = null;
        mUserInitiatedSignIn = false;
        mPlayerId = null;
        mSignInId = null;
    }

    private void connectApiClient() {
        // Sets Connecting first, because onConnectionFailed ignores failures in any other state;
        // optional sign-in mode lets the client connect before silentSignIn runs in
        // onApiConnected.
        mState = ConnectionState.Connecting;
        mApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    /**
     * Success builds or reuses the client and connects it. A user-resolvable problem shows the
     * library's error dialog and waits in ResolvingError. Anything else fails with the library's
     * error string.
     */
    private void beginConnect() {
        log("beginConnect");
        if (mRunningActivity == null) {
            log("into mRunningActivity == null");
            // Only the posted task from setLoginEnabled can get here, since connect sets the
            // activity before calling this.
            setDisconnected();
            mListener.onError("Internal lifetime exception, Google API outlived activity.");
            return;
        }
        GoogleApiAvailability gmsAvailability = GoogleApiAvailability.getInstance();
        int availabilityStatusCode = gmsAvailability.isGooglePlayServicesAvailable(mRunningActivity);
        if (availabilityStatusCode == ConnectionResult.SUCCESS) {
            buildApiClient();
            if (mApiClient != null) { connectApiClient(); }
            else {
                setDisconnected();
                mListener.onError("Cannot create GoogleApiClient");
            }
            return;
        }
        if (gmsAvailability.isUserResolvableError(availabilityStatusCode)) {
            log("into availability.isUserResolvableError(availabilityStatusCode)");
            // The PendingIntent is kept and sent only if the dialog later returns OK; cancelling
            // the dialog goes to onErrorDialogCancel instead.
            PendingIntent availabilityResolution = gmsAvailability.getErrorResolutionPendingIntent(mRunningActivity, availabilityStatusCode, RC_RESOLVE_GMS_AVAILABILITY_INTENT);
            if (availabilityResolution != null) {
                mState = ConnectionState.ResolvingError;
                mResolutionIntent = availabilityResolution;
                gmsAvailability.showErrorDialogFragment(mRunningActivity, availabilityStatusCode, RC_RESOLVE_GMS_AVAILABILITY_DIALOG, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onErrorDialogCancel();
                    }
                });
            } else {
                log("into Google Play Services are not available. Error: " + gmsAvailability.getErrorString(availabilityStatusCode));
                setDisconnected();
                mListener.onError("Google Play Services are not available. Error: " + gmsAvailability.getErrorString(availabilityStatusCode));
            }
            return;
        }
        log("into Google Play Services are not available. Error: " + gmsAvailability.getErrorString(availabilityStatusCode));
        setDisconnected();
        mListener.onError("Google Play Services are not available. Error: " + gmsAvailability.getErrorString(availabilityStatusCode));
    }

    /**
     * Returns without building when a client already exists or no activity is running. Otherwise
     * it uses games sign-in options, adds an ID token request when mServerClientId is set, and
     * puts both the Games and Google Sign-In APIs on one client whose callbacks forward to this
     * object.
     */
    private void buildApiClient() {
        if (mApiClient != null) { return; }
        if (mRunningActivity == null) { return; }
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        if (mServerClientId != null) { builder = builder.requestIdToken(mServerClientId); }
        GoogleSignInOptions options = builder.build();
        mApiClient = new GoogleApiClient.Builder(mRunningActivity)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        onApiConnected(bundle);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        GooglePlaySignIn.this.onConnectionSuspended(cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        GooglePlaySignIn.this.onConnectionFailed(connectionResult);
                    }
                })
                .build();
    }

    /**
     * Moves to SigningIn before requesting silent sign-in, because onSignInResult drops results in
     * any other state. The result is handled inline when it is already done, or later through the
     * callback.
     */
    private void onApiConnected(Bundle bundle) {
        log("GoogleApiClient_onConnected");
        mState = ConnectionState.SigningIn;
        OptionalPendingResult<GoogleSignInResult> pending = Auth.GoogleSignInApi.silentSignIn(mApiClient);
        if (pending.isDone()) {
            GoogleSignInResult result = pending.get();
            onSignInResult(result);
        } else {
            pending.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    onSignInResult(googleSignInResult);
                }
            });
        }
    }

    /**
     * Only active states become Suspended, and Suspended lets setLoginEnabled(true) start a
     * fresh connect.
     */
    private void onConnectionSuspended(int cause) {
        log("GoogleApiClient_onConnectionSuspended:" + cause);
        if (mState == ConnectionState.Connecting || mState == ConnectionState.ResolvingError || mState == ConnectionState.SigningIn || mState == ConnectionState.SignedIn) {
            mState = ConnectionState.Suspended;
        }
    }

    /**
     * Failures outside Connecting are ignored, so a failure during resolution or sign-in does not
     * start a second resolution.
     */
    private void onConnectionFailed(ConnectionResult connectionResult) {
        log("GoogleApiClient_onConnectionFailed");
        if (mState != ConnectionState.Connecting) { return; }
        if (!connectionResult.hasResolution()) {
            // Non-recoverable error
            setDisconnected();
            mListener.onError("Google Play Games login failed with unresolvable error, code = " + connectionResult.getErrorCode());
            return;
        }
        try {
            // Set before starting the resolution so handleActivityResult accepts
            // RC_RESOLVE_CONNECTION.
            mState = ConnectionState.ResolvingError;
            connectionResult.startResolutionForResult(mRunningActivity, RC_RESOLVE_CONNECTION);
        } catch (IntentSender.SendIntentException sie) {
            // failed to start the resolution intent. Retry the connection.
            connectApiClient();
        }
    }

    /**
     * Checks run in order: cancelled, sign-in required, other failure, Games API not connected,
     * missing account or player, then an unreadable sub claim. The session is stored only when all
     * of them pass.
     */
    private void onSignInResult(GoogleSignInResult result) {
        log("GoogleApiClient_onSignInResult: isSuccess = " + result.isSuccess());
        log("GoogleApiClient_onSignInResult: getSignInAccount = " + result.getSignInAccount());
        log("GoogleApiClient_onSignInResult: getStatus = " + result.getStatus());
        if (mState != ConnectionState.SigningIn) {
            return;
        }
        if(result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            log("into SIGN_IN_CANCELLED");
            setDisconnected();
            mListener.onSignInCancelled();
            return;
        }
        if (result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
            log("into SIGN_IN_REQUIRED");
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mApiClient);
            // State stays SigningIn, so handleActivityResult will accept RC_SIGN_IN_RESULT for
            // this screen.
            mRunningActivity.startActivityForResult(signInIntent, RC_SIGN_IN_RESULT);
            return;
        }
        if (!result.isSuccess()) {
            log("into !result.isSuccess()");
            log("Google Sign In failed, code = " + GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
            setDisconnected();
            mListener.onError("Google Sign In failed, code = " + GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
            return;
        }
        // A successful Google sign-in without a connected Games API is reported as a cancel, not
        // an error.
        if (!mApiClient.hasConnectedApi(Games.API)) {
            log("into !mApiClient.hasConnectedApi(Games.API)");
            setDisconnected();
            mListener.onSignInCancelled();
            return;
        }

        GoogleSignInAccount account = result.getSignInAccount();
        Player player = Games.Players.getCurrentPlayer(mApiClient);

        if (account == null || player == null) {
            log("into Login succeeded, but Play Games services refused client.");
            setDisconnected();
            mListener.onError("Login succeeded, but Play Games services refused client.");
            return;
        }
        final String token = account.getIdToken();

        // A null token, a malformed token, or a missing or empty sub claim all lead to the
        // invalid-token error below.
        final String signInId = getSubjectFromToken(token);
        if (signInId == null) {
            log("Login succeeded, but Play Games services supplied invalid access token.");
            setDisconnected();
            mListener.onError("Login succeeded, but Play Games services supplied invalid access token.");
            return;
        }

        final String playerId = player.getPlayerId();
        final String displayName = player.getDisplayName();
        // Only user-started sign-ins persist ENABLED, so an automatic sign-in in AUTO mode leaves
        // the stored mode unchanged.
        if (mUserInitiatedSignIn) { storeShouldAutoConnect(true); }
        // State and ids are set before the callback, so the listener can call getApiClient and
        // resolvePlayerId from inside it.
        mState = ConnectionState.SignedIn;
        mPlayerId = playerId;
        mSignInId = signInId;
        mListener.onLoginSuccess(signInId, displayName, token);
        log("!!!-into onLoginSuccess:signInId = " + signInId);
        log("!!!-into onLoginSuccess:displayName = " + displayName);
        log("!!!-into onLoginSuccess:token = " + token);
    }

    /**
     * Runs when the availability dialog is dismissed without a choice; it is ignored unless that
     * dialog's attempt is still pending.
     */
    private void onErrorDialogCancel() {
        log("GoogleApiAvailability_onErrorDialogCancel");
        if (mState != ConnectionState.ResolvingError) { return; }
        setDisconnected();
        mListener.onSignInCancelled();
    }

    /**
     * Returns the sub claim only when it is present and non-empty; a null or undecodable token
     * gives null, and any remaining JSON error also gives null.
     */
    private String getSubjectFromToken(String token) {
        final JwtDecoder.DecodedToken decoded = JwtDecoder.decodeToken(token);
        if (decoded == null || !decoded.payload.has("sub") || decoded.payload.optString("sub") == null || decoded.payload.optString("sub").length() == 0) { return null; }
        try {
            return decoded.payload.getString("sub");
        } catch (JSONException e) {
            return null;
        }
    }

    private void log (String message) {
    }
}
