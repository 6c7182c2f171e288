/*
 * Serializable holder of playback and stream counters, one private field per counter with a plain
 * getter and setter; setters store any value without checks, including negatives. Status keeps one
 * instance in its stats field. The class declares no serialVersionUID, so Java derives one from
 * the class shape, and adding, removing or retyping a field changes it and stops older serialized
 * copies from reading back. It does not override toString, so Status.toString prints it in the
 * default Object form of class name and hash code.
 */
package com.cydero.remot.wifi.vlc.model;

import java.io.Serializable;

public class Stats implements Serializable {

	/**
	 * Stored as a double, unlike most counters here, so fractional rates are kept.
	 */
	private double inputbitrate;
	private int sentbytes;
	private int lostabuffers;
	private int averagedemuxbitrate;
	private int readpackets;
	private int demuxreadpackets;
	private int lostpictures;
	private int displayedpictures;
	private int sentpackets;
	private int demuxreadbytes;
	/**
	 * Also a double; keep the getter and setter types in step with the field when changing it.
	 */
	private double demuxbitrate;
	private int playedabuffers;
	private int demuxdiscontinuity;
	private int decodedaudio;
	/**
	 * Held as an int while inputbitrate and demuxbitrate are doubles, so any fraction must be
	 * dropped before calling the setter.
	 */
	private int sendbitrate;
	/**
	 * The only long field, so it can hold counts above the int maximum of 2147483647 that the int
	 * counters cannot.
	 */
	private long readbytes;
	private int averageinputbitrate;
	private int demuxcorrupted;
	private int decodedvideo;
	
	
	public double getInputbitrate() {
		return inputbitrate;
	}
	public void setInputbitrate(double inputbitrate) {
		this.inputbitrate = inputbitrate;
	}
	public int getSentbytes() {
		return sentbytes;
	}
	public void setSentbytes(int sentbytes) {
		this.sentbytes = sentbytes;
	}
	public int getLostabuffers() {
		return lostabuffers;
	}
	public void setLostabuffers(int lostabuffers) {
		this.lostabuffers = lostabuffers;
	}
	public int getAveragedemuxbitrate() {
		return averagedemuxbitrate;
	}
	public void setAveragedemuxbitrate(int averagedemuxbitrate) {
		this.averagedemuxbitrate = averagedemuxbitrate;
	}
	public int getReadpackets() {
		return readpackets;
	}
	public void setReadpackets(int readpackets) {
		this.readpackets = readpackets;
	}
	public int getDemuxreadpackets() {
		return demuxreadpackets;
	}
	public void setDemuxreadpackets(int demuxreadpackets) {
		this.demuxreadpackets = demuxreadpackets;
	}
	public int getLostpictures() {
		return lostpictures;
	}
	public void setLostpictures(int lostpictures) {
		this.lostpictures = lostpictures;
	}
	public int getDisplayedpictures() {
		return displayedpictures;
	}
	public void setDisplayedpictures(int displayedpictures) {
		this.displayedpictures = displayedpictures;
	}
	public int getSentpackets() {
		return sentpackets;
	}
	public void setSentpackets(int sentpackets) {
		this.sentpackets = sentpackets;
	}
	public int getDemuxreadbytes() {
		return demuxreadbytes;
	}
	public void setDemuxreadbytes(int demuxreadbytes) {
		this.demuxreadbytes = demuxreadbytes;
	}
	public double getDemuxbitrate() {
		return demuxbitrate;
	}
	public void setDemuxbitrate(double demuxbitrate) {
		this.demuxbitrate = demuxbitrate;
	}
	public int getPlayedabuffers() {
		return playedabuffers;
	}
	public void setPlayedabuffers(int playedabuffers) {
		this.playedabuffers = playedabuffers;
	}
	public int getDemuxdiscontinuity() {
		return demuxdiscontinuity;
	}
	public void setDemuxdiscontinuity(int demuxdiscontinuity) {
		this.demuxdiscontinuity = demuxdiscontinuity;
	}
	public int getDecodedaudio() {
		return decodedaudio;
	}
	public void setDecodedaudio(int decodedaudio) {
		this.decodedaudio = decodedaudio;
	}
	public int getSendbitrate() {
		return sendbitrate;
	}
	public void setSendbitrate(int sendbitrate) {
		this.sendbitrate = sendbitrate;
	}
	public long getReadbytes() {
		return readbytes;
	}
	public void setReadbytes(long readbytes) {
		this.readbytes = readbytes;
	}
	public int getAverageinputbitrate() {
		return averageinputbitrate;
	}
	public void setAverageinputbitrate(int averageinputbitrate) {
		this.averageinputbitrate = averageinputbitrate;
	}
	public int getDemuxcorrupted() {
		return demuxcorrupted;
	}
	public void setDemuxcorrupted(int demuxcorrupted) {
		this.demuxcorrupted = demuxcorrupted;
	}
	public int getDecodedvideo() {
		return decodedvideo;
	}
	public void setDecodedvideo(int decodedvideo) {
		this.decodedvideo = decodedvideo;
	}
}
