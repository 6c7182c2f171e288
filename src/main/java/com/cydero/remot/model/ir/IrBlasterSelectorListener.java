/*
 * Receives the blaster dialog's outcome: a cancel, or the chosen blaster.
 */
package com.cydero.remot.model.ir;

public interface IrBlasterSelectorListener {
	
	public void onCancel();
	
	public void onBlasterSelected(IRCommunication blaster);
	
}
