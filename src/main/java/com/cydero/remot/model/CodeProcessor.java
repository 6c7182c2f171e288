/*
 * Loads the "ndk1" native library when the class initializes and exposes its process function as a
 * static method.
 */
package com.cydero.remot.model;

import android.util.Log;

public class CodeProcessor {
	public static String encKey = "";

	 static {
		 System.loadLibrary("ndk1");
		 Log.e("#native", "loaded native library");
	 }

	 public native static String process(String input, String encKey);
}
