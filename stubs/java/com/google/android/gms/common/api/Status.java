// Stand-in for Play services' call status: success is code 0 or below.
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code <= 0;
    }

    public int getStatusCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Status{" + code + "}";
    }
}
