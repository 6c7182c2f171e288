/*
 * Contract for a playlist entry exposing its id, name, two display text lines and whether it is
 * current.
 */
package com.cydero.remot.wifi.vlc.model;

public abstract interface PlaylistItem
{
    public abstract int getId();

    public abstract String getName();

    public abstract CharSequence getText1();

    public abstract CharSequence getText2();

    public abstract boolean isCurrent();
}
