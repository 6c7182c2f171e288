package com.cydero.remot.wifi.itunes.network.http.daap;

import java.io.IOException;

/** The music library of a DACP session: its playlists and their tracks. */
public class Library {

    private final Session session;

    public Library(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** Lists the playlists; each "mlit" entry carries miid, minm and mimc. */
    public void readAllPlaylists(ResponseParser.TagListener listener) throws IOException {
        session.request("/databases/" + session.getDatabaseId()
                + "/containers?meta=dmap.itemid,dmap.itemname,dmap.itemcount,dmap.persistentid", listener);
    }

    /** Lists a playlist's tracks; each "mlit" entry carries miid, minm, asar, asal and astm. */
    public void readPlaylist(String playlistId, ResponseParser.TagListener listener) throws IOException {
        session.request("/databases/" + session.getDatabaseId() + "/containers/" + playlistId
                + "/items?meta=dmap.itemid,dmap.itemname,daap.songartist,daap.songalbum,daap.songtime", listener);
    }
}
