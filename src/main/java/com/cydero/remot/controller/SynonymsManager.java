package com.cydero.remot.controller;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Words people use for the same button ("volume up", "louder", "VOL +"). Each phrase maps to one
 * canonical name, so a spoken or typed command can be matched with a button's name.
 */
public class SynonymsManager {

	/** Each row: the canonical name, then the phrases meaning the same. */
	static final String[][] SYNONYMS = {
			{ "vol +", "volume up", "vol up", "volume +", "louder", "turn up the volume", "turn the volume up", "increase volume", "increase the volume" },
			{ "vol -", "volume down", "vol down", "volume -", "quieter", "softer", "turn down the volume", "turn the volume down", "decrease volume", "decrease the volume" },
			{ "ch +", "channel up", "ch up", "channel +", "next channel" },
			{ "ch -", "channel down", "ch down", "channel -", "previous channel" },
			{ "power", "turn on", "turn off", "switch on", "switch off", "on", "off", "toggle power", "power toggle" },
			{ "mute", "unmute", "silence", "mute sound", "sound off" },
			{ "ok", "button1", "select", "enter", "confirm" },
			{ "arrow up", "up", "cursor up" },
			{ "arrow down", "down", "cursor down" },
			{ "arrow left", "left", "cursor left" },
			{ "arrow right", "right", "cursor right" },
			{ "play", "resume", "start playing" },
			{ "pause", "hold" },
			{ "stop", "stop playing" },
			{ "ffwd", "fast forward", "forward" },
			{ "fbwd", "rewind", "fast backward", "backward" },
			{ "next track", "next", "skip", "next song" },
			{ "prev track", "previous track", "previous", "previous song" },
			{ "back", "return", "go back" },
			{ "guide", "epg", "tv guide" },
			{ "input", "source", "change input", "change source" },
	};

	private static final HashMap<String, String> DB = new HashMap<String, String>();

	static {
		for (String[] row : SYNONYMS) {
			for (String phrase : row) {
				DB.put(normalize(phrase), row[0]);
			}
		}
	}

	public SynonymsManager(Context ctx) {
	}

	/** The table ships with the app, so there is nothing to update. */
	public void updateSynonymsDbEventually() {
	}

	/**
	 * Lower case, button icons by their name, no other markup or punctuation, single spaces, and
	 * no leading "please"/"the" or trailing "please".
	 */
	public static String normalize(String phrase) {
		if (phrase == null) {
			return "";
		}
		String s = phrase.toLowerCase(Locale.US)
				.replaceAll("<img src=\"button_icon_([^\"]*)\"[^>]*>", " $1 ")
				.replaceAll("<[^>]*>", " ")
				.replaceAll("[^\\p{L}\\p{N}+\\- ]", " ")
				.replaceAll("\\s+", " ").trim();
		s = s.replaceAll("^(please )+", "").replaceAll("( please)+$", "").replaceAll("^the ", "");
		return s.trim();
	}

	/** The canonical name of a phrase, or the normalized phrase when it has no synonyms. */
	public String canonical(String phrase) {
		String s = normalize(phrase);
		String c = DB.get(s);
		return c == null ? s : c;
	}
}
