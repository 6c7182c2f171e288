/*
 * Exposes one static string array whose single entry is a comma-separated run of integers ending
 * in a comma.
 */
package com.cydero.remot.test;

public class TestCodes {
	public static final String codes[]={"38461,340,173,21,22,21,21,22,21,22,22,21,21,21,21,22,22,21,21,21,21,22,21,22,21,21,22,21,65,21,21,22,21,22,21,21,21,22,21,22,21,21,21,22,21,22,21,22,21,21,21,22,63,22,64,22,64,22,63,22,64,22,64,22,63,22,63,22,1846,342,86,21,3696,342,86,22,3695,"};
}
