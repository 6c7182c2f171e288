/*
 * Immutable result holder for a remote load: the data factory fills only the value and the error
 * factory fills only the throwable, leaving the other field null.
 */
package com.cydero.remot.wifi.vlc.model;

public final class RemoteObject<T>
{
    public final T data;
    public final Throwable error;

    private RemoteObject(T data, Throwable error)
    {
        this.data = data;
        this.error = error;
    }

    public static <T> RemoteObject<T> data(T data) {
        return new RemoteObject<>(data, null);
    }

    public static <T> RemoteObject<T> error(Throwable error) {
        return new RemoteObject<>(null, error);
    }
}
