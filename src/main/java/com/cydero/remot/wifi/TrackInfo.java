/*
 * Model of a playable item, whether audio, video, application or channel, that also carries an
 * image through ImageHoldingObject. toJson and fromJson turn it into JSON and back; compareTo
 * orders items by track number. nextTrack, isFavourite and the bitmap are not part of the JSON, so
 * they do not survive a round trip.
 */
package com.cydero.remot.wifi;

import org.json.JSONObject;

public class TrackInfo extends ImageHoldingObject implements Comparable<TrackInfo>{
	public enum Type{AUDIO,VIDEO,UNKNOWN,APPLICATION, CHANNEL}


	private String id;

	private String artist;
	private String track;
	private String album;
	private int trackNumber;

	private int duration;
	private int currentPosition;

	private String trackPath;
	private String metaInfo;

	private Type type;
	/**
	 * Links items into a chain; toString prints it through this item's own toString, so the whole
	 * chain appears.
	 */
	private TrackInfo nextTrack;
	private boolean isFavourite;



	public int getTrackNumber() {
		return trackNumber;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}

	public TrackInfo getNextTrack() {
		return nextTrack;
	}

	public void setNextTrack(TrackInfo nextTrack) {
		this.nextTrack = nextTrack;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

	public String getTrackPath() {
		return trackPath;
	}

	public void setTrackPath(String trackPath) {
		this.trackPath = trackPath;
	}

	public String getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isFavourite() {
		return isFavourite;
	}

	public void setFavourite(boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	/**
	 * Never returns null. getString and getInt throw on a missing key, so parsing stops at the
	 * first absent field and later fields keep defaults. Only "type", "album" and "metaInfo" are
	 * optional (a missing album or metaInfo reads as null), and an unknown
	 * type name also stops before imageSource.
	 */
	public static TrackInfo fromJson(String json){
		TrackInfo info = new TrackInfo();
		try {
			JSONObject jso = new JSONObject(json);
			info.setId(jso.getString("id"));
			info.setTrackPath(jso.getString("trackPath"));
			info.setArtist(jso.getString("artist"));
			info.setTrack(jso.getString("track"));
			info.setAlbum(jso.optString("album", null));
			info.setDuration(jso.getInt("duration"));
			info.setCurrentPosition(jso.getInt("currentPosition"));
			info.setMetaInfo(jso.optString("metaInfo", null));
			info.setTrackNumber(jso.getInt("trackNumber"));
			// Type is read only when present; without it the type stays null.
			if(jso.has("type")){
				info.setType(TrackInfo.Type.valueOf(jso.getString("type")));
			}
			info.setImageSource(jso.getString("imageSource"));
		} catch (Exception e) {}

		return info;
	}

	public String toJson(){
		String ret = "{}";
		try {
			JSONObject jso = new JSONObject();
			// With org.json a null value leaves its key out, and fromJson then stops at that key unless it is optional there.
			jso.put("id", id);
			jso.put("artist", artist);
			jso.put("track", track);
			jso.put("album", album);
			jso.put("duration", duration);
			jso.put("currentPosition", currentPosition);
			jso.put("trackPath", trackPath);
			jso.put("metaInfo", metaInfo);
			jso.put("trackNumber", trackNumber);
			// A null type is left out, which fromJson reads back as null.
			if(type!=null){
				jso.put("type", type.name());
			}
			// Only the image source is written; the bitmap must be loaded again after parsing.
			jso.put("imageSource", getImageSource());
			ret = jso.toString();
		} catch (Exception e) {e.printStackTrace();}

		return ret;
	}

	@Override
	public int compareTo(TrackInfo another) {
		Integer mine = this.trackNumber;
		Integer his = another.trackNumber;
		return mine.compareTo(his);
	}

	@Override
	public String toString() {
		return
				"TrackInfo{" + "id='" + id + '\'' +
				", artist='" + artist + '\'' +
				", track='" + track + '\'' +
				", album='" + album + '\'' +
				", duration=" + duration +
				", currentPosition=" + currentPosition +
				", trackPath='" + trackPath + '\'' +
				", metaInfo='" + metaInfo + '\'' +
				", trackNumber=" + trackNumber +
				", type=" + type +
				", nextTrack=" + nextTrack +
				", img=" + getImageSource() +
				'}';
	}
}
