/*
 * Stand-in for the MPD client library: a connection over one socket, shared by all commands.
 */
package org.a0z.mpd.connection;

public class MPDConnectionMonoSocket extends MPDConnection {

    public MPDConnectionMonoSocket(int readTimeout) {
        super(readTimeout);
    }
}
