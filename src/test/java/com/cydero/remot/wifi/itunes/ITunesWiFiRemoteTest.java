package com.cydero.remot.wifi.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;

import devices.dacp.DacpStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ITunesWiFiRemoteTest {

    @Test
    public void aPairedLibraryTakesKeysAndShowsItsPlaylistsAndTrack() throws Exception {
        DacpStandIn itunes = DacpStandIn.launch(DacpStandIn.PORT);
        ITunesWiFiRemote remote = new ITunesWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(DacpStandIn.PORT);
            // The extra data is the pairing GUID, and the login request is expected to carry it
            // with a 0x prefix.
            remote.setExtraData("0000000000000001");
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
            assertTrue(itunes.awaitReceived("/login?pairing-guid=0x0000000000000001", 1000));

            final AtomicReference<TrackInfo> track = new AtomicReference<>();
            remote.registerTrackInfoUpdates(new OnTrackInfoUpdateListener() {
                @Override
                public void onTrackInfoUpdated(TrackInfo info) {
                    track.set(info);
                }
            });
            // The wait needs a track titled One, not just any non-null update, before the artist
            // is checked.
            assertTrue(RemoteWait.until(() -> track.get() != null && "One".equals(track.get().getTrack()), 5000));
            assertEquals("Artist A", track.get().getArtist());

            remote.sendButtonKey(WifiFeature.KEY_PLAY);
            // The play key is expected as a playpause request carrying session id 42.
            assertTrue(itunes.awaitReceived("GET /ctrl-int/1/playpause?session-id=42", 5000));

            final AtomicReference<List<WifiFolder>> playlists = new AtomicReference<>();
            remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
                @Override
                public void onPlaylistsLoaded(List<WifiFolder> loaded) {
                    playlists.set(loaded);
                }

                // Failures are ignored, so a failed load shows up only as the timeout of the wait
                // below.
                @Override
                public void onPlaylistsLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> playlists.get() != null, 5000));
            // The first playlist is expected to be Favourites, so the order of the list matters.
            WifiFolder favourites = playlists.get().get(0);
            assertEquals("Favourites", favourites.getTitle());

            final AtomicReference<WifiFolder> songs = new AtomicReference<>();
            remote.browse(favourites, new OnPlaylistLoadListener() {
                @Override
                public void onPlaylistLoaded(WifiFolder playlist) {
                    songs.set(playlist);
                }

                @Override
                public void onPlaylistLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> songs.get() != null, 5000));
            // Index 1 is the second song of the browsed playlist.
            assertEquals("Two", songs.get().getTracks().get(1).getTrack());
        } finally {
            remote.disconnect();
            itunes.stop();
        }
    }

    @Test
    public void aLibraryTrackKeptOnAButtonReadsBackItsDuration() {
        // built as toWiFiFolder builds a library track: no album and no meta info
        TrackInfo track = new TrackInfo();
        track.setId("7");
        track.setTrack("Two");
        track.setArtist("Artist A");
        track.setDuration(245);
        track.setTrackPath("");
        // Duration 245 must survive toJson and then fromJson even with the album and meta info
        // unset and an empty track path.
        assertEquals(245, TrackInfo.fromJson(track.toJson()).getDuration());
    }
}
