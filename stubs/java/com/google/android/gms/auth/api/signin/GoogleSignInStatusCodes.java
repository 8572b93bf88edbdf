// Stand-in for Play services' sign-in status codes and their names.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int code) {
        switch (code) {
            case 0: return "SUCCESS";
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
            // Play services names other common codes too, such as 7.
            default: return "unknown status code: " + code;
        }
    }
}
