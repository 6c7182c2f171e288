/*
 * Browses a ContentDirectory container on the current zone group's coordinator and returns a
 * paging iterator. Every track that iterator loads is tagged with this provider class. With no
 * zone group it returns an empty iterator instead. A lazily created shared instance comes from
 * getInstance.
 */
package com.cydero.remot.wifi.sonos.stream;

import com.cydero.remot.wifi.sonos.State;
import com.cydero.remot.wifi.sonos.ZoneGroup;
import com.cydero.remot.wifi.util.Debug;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.Action;

public class PlaylistProvider implements StreamProvider {

    private static PlaylistProvider instance;

    @Override
    public Iterator<StreamInfo> browse(final String id) {

        Debug.d("Browse " + id);

        ZoneGroup group = State.getZoneGroup();
        if (group == null) {
            return Collections.<StreamInfo>emptyList().iterator();
        } else {
            Action action = group.getCoordinator().getDevice()
                    .getService("urn:schemas-upnp-org:service:ContentDirectory:1")
                    .getAction("Browse");

            // Creating the iterator already posts the first Browse request. The override tags each
            // page as it is parsed, including the first page loaded inside the constructor and
            // later pages fetched by next.
            return new StreamInfoIterator(action, id) {
                @Override
                protected void processTracks(List<StreamInfo> tracks) {
                    for (StreamInfo streamInfo : tracks) {
                        streamInfo.setProvider(PlaylistProvider.class);
                    }
                }
            };
        }
    }

    public static PlaylistProvider getInstance() {

        if (instance == null) {
            instance = new PlaylistProvider();
        }

        return instance;
    }
}
