package com.cydero.remot.model;

/**
 * Answers of a popup (PopupBuilder): ok() for the positive button or a list item, cancel() for the
 * negative button or a back-press.
 */
public interface IDialogComm {
	boolean ok();

	boolean cancel();
}
