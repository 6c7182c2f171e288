/*
 * Data for an exit popup: a title, a message, two button labels, a typed second action with its
 * data, and a list of action items.
 */
package com.cydero.remot.model;

import java.util.ArrayList;

public class ExitPopup {
	public String id;
	public String title;
	public String message;
	public String button1;
	public String button2;
	public String action2_type;
	public String action2_data;
	public ArrayList<ExitPopupListItem> list_actions;
}
