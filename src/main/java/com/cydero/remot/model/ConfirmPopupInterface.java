/*
 * Callback for a confirm popup: subclasses must implement ok, while cancel does nothing by
 * default.
 */
package com.cydero.remot.model;

public abstract class ConfirmPopupInterface {
	public abstract void ok();
	
	public void cancel() {}
}
