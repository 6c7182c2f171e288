/*
 * Iterates the children of a ContentDirectory object, fetched in pages of up to 300 through one
 * reused Browse action. The constructor posts the first request synchronously and reads
 * TotalMatches as the total. When next uses up a full page it requests the following one,
 * replacing the track list and resetting pos while offset tracks items consumed earlier.
 * processTracks runs on each parsed page so subclasses can adjust items.
 */
package com.cydero.remot.wifi.sonos.stream;

import com.cydero.remot.wifi.sonos.FetchingIterator;

import java.util.List;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;

public class StreamInfoIterator implements FetchingIterator {

    private final Action browseAction;
    private int pos;
    private int offset;
    private int trackCount;
    /**
     * Page size asked of the device and the pos at which next fetches the following page.
     */
    private static final int count = 300;
    private List<StreamInfo> tracks;

    public StreamInfoIterator(Action action, String root) {

        browseAction = action;
        pos = 0;
        offset = 0;

        // These arguments stay set on the action, so later pages only change StartingIndex.
        action.setArgumentValue("BrowseFlag", "BrowseDirectChildren");
        action.setArgumentValue("Filter", "*");
        action.setArgumentValue("RequestedCount", count);
        action.setArgumentValue("SortCriteria", "");
        action.setArgumentValue("ObjectID", root);
        action.setArgumentValue("StartingIndex", "0");

        action.postControlAction();
        trackCount = action.getArgumentIntegerValue("TotalMatches");

        String xml = action.getArgumentValue("Result");
        tracks = StreamInfo.parseList(xml);
        processTracks(tracks);
    }

    @Override
    public boolean hasNext() {
        // Ends at the reported total or when the page runs out, e.g. 650 matches gives pages of
        // 300, 300 and 50 at offsets 0, 300 and 600.
        return (offset + pos < trackCount && pos < tracks.size());
    }

    @Override
    public StreamInfo next() {
        // The 300th item of a page is taken before the next page is requested, so it still comes
        // from the old page.
        StreamInfo track = tracks.get(pos++);
        if (pos >= count) {
            offset += count;

            browseAction.setArgumentValue("StartingIndex", offset);
            if (browseAction.postControlAction()) {
                ArgumentList args = browseAction.getOutputArgumentList();
                for (Object element : args) {
                    Argument arg = (Argument) element;
                    if (arg.getName().equals("Result")) {
                        String xml = arg.getValue();
                        tracks = StreamInfo.parseList(xml);
                        processTracks(tracks);
                        pos = 0;
                    }
                }
            } else {
                // On a failed request the taken track is dropped and null returned, though offset
                // has already advanced.
                track = null;
            }
        }

        return track;
    }

    /**
     * Can be overridden to process tracks as they are loaded
     */
    protected void processTracks(List<StreamInfo> tracks) {

    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int getTrackCount() {
        return this.trackCount;
    }

    @Override
    public int getTotal() {
        return trackCount;
    }

    @Override
    public boolean needsFetch() {
        // True when pos is 299, so the next call to next is the one that fetches a page.
        return pos + 1 == count;
    }

    @Override
    public boolean canSearch() {
        return true;
    }
}
