/*
 * Callback that discovery calls once for each external blaster it finds.
 */
package com.cydero.remot.model.ir;

public interface IrDeviceDiscoveryListener {

	public void onDeviceFound(IRCommunication device);
	
}
