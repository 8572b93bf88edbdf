// Stand-in for Play services' availability check: SUCCESS unless a test sets another status; store dialog and resolution for 1-3.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    /**
     * Availability is this field, SUCCESS until setStatus changes it, instead of a check of the
     * device; Play services has no setStatus.
     */
    private static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public static void setStatus(int code) {
        status = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * Only codes 1 to 3 count as resolvable here, while Play services also counts SERVICE_INVALID
     * (9).
     */
    public boolean isUserResolvableError(int code) {
        return code >= 1 && code <= 3;
    }

    public PendingIntent getErrorResolutionPendingIntent(Context context, int code, int requestCode) {
        if (!isUserResolvableError(code)) return null;
        return PendingIntent.getActivity(context, requestCode, storeIntent(), PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean showErrorDialogFragment(final Activity activity, int code, final int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (!isUserResolvableError(code)) return false;
        new AlertDialog.Builder(activity)
                .setMessage(getErrorString(code))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(storeIntent(), requestCode))
                .setOnCancelListener(cancelListener)
                .show();
        return true;
    }

    public String getErrorString(int code) {
        switch (code) {
            case 0: return "SUCCESS";
            case 1: return "SERVICE_MISSING";
            case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3: return "SERVICE_DISABLED";
            case 9: return "SERVICE_INVALID";
            default: return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }

    private static Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
    }
}
