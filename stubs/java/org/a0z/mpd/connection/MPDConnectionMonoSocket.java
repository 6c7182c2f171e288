package org.a0z.mpd.connection;

/** Stand-in for the MPD client library: a connection over one socket, shared by all commands. */
public class MPDConnectionMonoSocket extends MPDConnection {

    public MPDConnectionMonoSocket(int readTimeout) {
        super(readTimeout);
    }
}
