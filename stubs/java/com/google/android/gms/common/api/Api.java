/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names one API a
 * client asks for, with options of type O. An API that reaches a device on the network (Cast) has
 * an opener: what GoogleApiClient.connect() uses to open the link to it.
 */
package com.google.android.gms.common.api;

import java.io.Closeable;
import java.io.IOException;

public final class Api<O> {

    /** Opens the link an API's options point at. */
    public interface Opener<O> {
        Closeable open(O options) throws IOException;
    }

    private final String name;
    private final Opener<O> opener;

    public Api(String name) {
        this(name, null);
    }

    public Api(String name, Opener<O> opener) {
        this.name = name;
        this.opener = opener;
    }

    public String getName() {
        return name;
    }

    Opener<O> getOpener() {
        return opener;
    }
}
