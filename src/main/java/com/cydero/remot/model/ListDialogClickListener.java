package com.cydero.remot.model;

/** Told which option of an option-list popup was chosen. */
public interface ListDialogClickListener {
	void onItemSelected(String itemText, int itemPosition);
}
