/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names one API a
 * client asks for, with options of type O.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
