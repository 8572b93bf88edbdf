package io.bravaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Facebook login over the SDK's login manager. A login completes only once the user's name has
 * come back from a Graph "me" request; each attempt ends in exactly one listener call.
 */
public final class FacebookLogin {
    public interface FacebookLoginListener {
        void onLoginSuccess(String userId, String userName, String accessToken);
        void onLogout();
        void onLoginError(String errorDesc);
        void onLoginCancelled(String errorDesc);
    }

    private final Activity mActivity;
    private final FacebookLoginListener mListener;
    private final CallbackManager mCallbackManager;

    public FacebookLogin(Activity activity, FacebookLoginListener listener) {
        mActivity = activity;
        mListener = listener;
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                fetchUserName(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                mListener.onLoginCancelled("Facebook login cancelled by the user");
            }

            @Override
            public void onError(FacebookException error) {
                mListener.onLoginError("Facebook login failed: " + error.getMessage());
            }
        });
    }

    /**
     * Starts the login screen; its result comes back through handleActivityResult.
     */
    public void attemptLogin() {
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList("public_profile"));
    }

    public void logout() {
        LoginManager.getInstance().logOut();
        mListener.onLogout();
    }

    /**
     * Returns true only for the login screen's request code, so other results pass on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A failed name request logs the user out again, so the engine never holds a token that it
     * was told did not log in.
     */
    private void fetchUserName(final AccessToken token) {
        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        new GraphRequest(token, "/me", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject me = response.getJSONObject();
                if (response.getError() != null || me == null || me.optString("name").length() == 0) {
                    LoginManager.getInstance().logOut();
                    mListener.onLoginError("Facebook user request failed: "
                            + (response.getError() != null ? response.getError().getMessage() : "no name"));
                    return;
                }
                mListener.onLoginSuccess(token.getUserId(), me.optString("name"), token.getToken());
            }
        }).executeAsync();
    }
}
