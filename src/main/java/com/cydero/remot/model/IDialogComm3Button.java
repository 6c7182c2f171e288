package com.cydero.remot.model;

/** A popup listener that also answers the popup's third (extra) button. */
public interface IDialogComm3Button extends IDialogComm {
	void extraButtonClick();
}
