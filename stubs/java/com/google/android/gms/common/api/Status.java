// Stand-in for Play services' call status: c() is success (code 0 or below), d() the status code.
package com.google.android.gms.common.api;

public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean c() {
        return code <= 0;
    }

    public int d() {
        return code;
    }

    @Override
    public String toString() {
        return "Status{" + code + "}";
    }
}
