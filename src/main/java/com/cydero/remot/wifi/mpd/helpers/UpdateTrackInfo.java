/*
 * Runs refresh jobs one at a time on a single worker thread. Each job sends currentsong, skips a
 * song whose file equals the last one read unless forced, builds its AlbumInfo, and posts both to
 * every callback on the main thread. lastFile is read and written only by worker jobs. The
 * callback list is guarded by the instance lock, and a copy of it is taken for each delivery so
 * callbacks run without holding that lock.
 */
package com.cydero.remot.wifi.mpd.helpers;

import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.a0z.mpd.MPD;
import org.a0z.mpd.MPDStatus;
import org.a0z.mpd.item.Music;

/**
 * Reads the current song of the remote's MPD server ("currentsong") off the main thread and hands
 * it, and its album, to the callbacks on the main thread.
 */
public class UpdateTrackInfo {

    public interface FullTrackInfoUpdate {
        void onCoverUpdate(AlbumInfo albumInfo);

        void onTrackInfoUpdate(Music updatedSong, float stickerRating, CharSequence album,
                               CharSequence artist, CharSequence date, CharSequence title);
    }

    private final MPDWiFiRemote remote;
    private final List<FullTrackInfoUpdate> callbacks = new ArrayList<FullTrackInfoUpdate>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only inside worker jobs, which the single-thread executor runs one after another.
     */
    private String lastFile;

    public UpdateTrackInfo(MPDWiFiRemote remote) {
        this.remote = remote;
    }

    public synchronized void addCallback(FullTrackInfoUpdate callback) {
        callbacks.add(callback);
    }

    /** Reads the song again only when it differs from the one last read. */
    public void refresh(MPDStatus status) {
        refresh(status, false);
    }

    /** Reads the current song; forced reads it even when the same song is still playing. */
    public void refresh(final MPDStatus status, final boolean forced) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                MPD mpd = remote.getCurrentControlledDevice();
                // With no device, or a disconnected one, the job returns without callbacks and
                // lastFile stays unchanged.
                if (mpd == null || !mpd.isConnected()) {
                    return;
                }
                try {
                    List<Music> songs = Music.parse(mpd.sendCommand("currentsong"));
                    final Music song = songs.isEmpty() ? null : songs.get(0);
                    String file = song == null ? null : song.getFilename();
                    // A null file skips this check, so "no song" is always delivered, and storing
                    // null makes the next real song count as new.
                    if (!forced && file != null && file.equals(lastFile)) {
                        return;
                    }
                    lastFile = file;
                    final AlbumInfo albumInfo = song == null ? null : new AlbumInfo(
                            song.getAlbumArtistOrArtist(), song.getAlbum(), parentOf(file));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FullTrackInfoUpdate callback : snapshot()) {
                                // Rating is always 0 and date always null here; album, artist and
                                // title are null when nothing is playing.
                                callback.onTrackInfoUpdate(song, 0f,
                                        song == null ? null : song.getAlbum(),
                                        song == null ? null : song.getArtist(), null,
                                        song == null ? null : song.getTitle());
                                callback.onCoverUpdate(albumInfo);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure inside parse or sendCommand happens before lastFile is set, so the
                    // next non-forced refresh reads the song again.
                    e.printStackTrace();
                }
            }
        });
    }

    private synchronized List<FullTrackInfoUpdate> snapshot() {
        // Copied under the lock, so callbacks added during delivery do not disturb the iteration.
        return new ArrayList<FullTrackInfoUpdate>(callbacks);
    }

    private static String parentOf(String file) {
        int slash = file.lastIndexOf('/');
        return slash < 0 ? "" : file.substring(0, slash);
    }
}
