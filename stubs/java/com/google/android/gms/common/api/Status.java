/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api).
 */
package com.google.android.gms.common.api;

/**
 * Holds one status code, and only zero counts as success.
 */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
