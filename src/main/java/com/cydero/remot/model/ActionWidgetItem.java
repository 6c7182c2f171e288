/*
 * Serializable bean that pairs an action string with two extra strings and a description; the two
 * constants are action names defined alongside it.
 */
package com.cydero.remot.model;

import java.io.Serializable;

public class ActionWidgetItem implements Serializable {
	public static final transient String ACTION_TOGGLE_CHATHEAD = "com.cydero.remot.ACTION_TOGGLE_CHATHEAD";
	public static final transient String ACTION_SHOW_REMOTE = "com.cydero.remot.ACTION_SHOW_REMOTE";
	
	/**
	 * A fixed value, so instances serialized earlier still deserialize after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -8396909967892343404L;
	private String action;
	private String extra;
	private String extra2;
	private String extraDescription;
	
	public String getExtra2() { return extra2; }
	public void setExtra2(String extra2) { this.extra2 = extra2; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getExtra() { return extra; }
	public void setExtra(String extra) { this.extra = extra; }
	public String getExtraDescription() { return extraDescription; }
	public void setExtraDescription(String extraDescription) { this.extraDescription = extraDescription; }
}
