/*
 * Maps tag names in a now-playing key/value map onto fields of a TrackInfo. getInfoForTag turns a
 * tag into its constant, falling back to META. setTrackInfoForInfo then reads the value stored
 * under that constant's tag and converts it before passing it to the matching setter. Conversion
 * covers parsing numbers, the video/audio type and an hours:minutes:seconds duration.
 */
package com.cydero.remot.wifi.boxee.model;

import com.cydero.remot.wifi.TrackInfo;

import java.util.Map;

/**
 * Metadata objects describing song or video information.
 */
public enum NowPlayingInfo {

        FILENAME("Filename"),
        STATUS("PlayStatus"),
        VIDEO_NO("VideoNo"),
        TYPE("Type"),
        SHOW_TITLE("Show Title"),
        TITLE("Title"),
        THUMB("Thumb"),
        POSITION("Percentage"),
        DURATION("Duration"),
        META("");

        private String tagName;

        private NowPlayingInfo(String tagName) {
                this.tagName = tagName;
        }

        public static NowPlayingInfo getInfoForTag(String tag) {
                for (NowPlayingInfo info : values()) {
                        // Matching ignores case, so "title" and "TITLE" both give TITLE, and a tag
                        // that matches nothing ends at META.
                        if (info.tagName.equalsIgnoreCase(tag))
                                return info;
                }
                return META;
        }

        public void setTrackInfoForInfo(TrackInfo track, Map<String, String> info) {
                switch (this) {
                case FILENAME:
                        track.setTrackPath(info.get(tagName));
                        break;
                case VIDEO_NO:
                        // Unlike DURATION, a non-numeric value here lets NumberFormatException
                        // propagate to the caller.
                        track.setTrackNumber(Integer.parseInt(info.get(tagName)));
                        break;
                case TYPE:
                        // Any type other than "video", in any case, is treated as audio.
                        track.setType(info.get(tagName).equalsIgnoreCase("Video") ? TrackInfo.Type.VIDEO : TrackInfo.Type.AUDIO);
                        break;
                case SHOW_TITLE:
                        track.setAlbum(info.get(tagName));
                        break;
                case TITLE:
                        track.setTrack(info.get(tagName));
                        break;
                case THUMB:
                        track.setImageSource(info.get(tagName));
                        break;
                case POSITION:
                        track.setCurrentPosition(Integer.parseInt(info.get(tagName)));
                        break;
                case DURATION:
                        track.setDuration(parseTime(info.get(tagName)));
                        break;
                default:
                        track.setMetaInfo(info.get(tagName));
                        break;
                }
        }

        private int parseTime(String value) {
                int ret = 0;
                try {
                        // Parts are read from the right: "1:02:03" gives 3 + 2*60 + 1*3600 = 3723
                        // and "45" gives 45. Parts beyond the third from the right are ignored.
                        String[] numbers = value.split(":");
                        int c = numbers.length;
                        ret = Integer.parseInt(numbers[c - 1]);
                        if (c > 1)
                                ret += Integer.parseInt(numbers[c - 2]) * 60;
                        if (c > 2)
                                ret += Integer.parseInt(numbers[c - 3]) * 60 * 60;
                } catch (NumberFormatException nfe) {
                        // Any non-numeric part makes the whole duration 0 rather than a partial
                        // sum.
                        ret = 0;
                }
                return ret;
        }
}
