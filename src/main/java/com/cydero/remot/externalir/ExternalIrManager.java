/*
 * Holds integer type codes for two kinds of external IR hardware.
 */
package com.cydero.remot.externalir;

public class ExternalIrManager {
	
	public static final int TYPE_ANYMOTE_HOME = 4;
	public static final int TYPE_GENERIC_BLE = 5;
}
