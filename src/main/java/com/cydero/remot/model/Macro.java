package com.cydero.remot.model;

/**
 * Names of the macros the app makes by itself.
 */
public class Macro {

	/** The macro that powers off every remote with a discrete power-off command. */
	public static final String MACRO_POWER_OFF_ALL = "POWER OFF ALL";
}
