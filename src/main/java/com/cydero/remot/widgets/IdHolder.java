/*
 * Groups the view ids of one widget button's container, text, icon and background; any id not
 * given stays 0.
 */
package com.cydero.remot.widgets;

public class IdHolder {
	int container = 0;
	int text = 0;
	int icon = 0;
	int bg = 0;

	public IdHolder() {
	}
	
	public IdHolder(int container, int text, int icon){
		this.container = container;
		this.text = text;
		this.icon = icon;
	}
	
	public IdHolder(int container, int text, int icon, int bg) {
		this.container = container;
		this.text = text;
		this.icon = icon;
		this.bg = bg;
	}
}
