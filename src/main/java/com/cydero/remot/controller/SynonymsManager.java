package com.cydero.remot.controller;

import android.content.Context;

import java.util.Locale;

/**
 * Brings spoken or typed commands and button names to one form, so that they can be compared.
 */
public class SynonymsManager {

	public SynonymsManager(Context ctx) {
	}

	/** The app keeps no synonym table, so there is nothing to update. */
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
}
