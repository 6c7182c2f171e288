/*
 * One entry of an exit popup's action list: its id, title, action and the action's data.
 */
package com.cydero.remot.model;

public class ExitPopupListItem {
	public String id;
	public String title;
	public String action;
	public String data;
}
