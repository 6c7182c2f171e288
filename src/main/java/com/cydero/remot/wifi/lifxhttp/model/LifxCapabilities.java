/*
 * Plain data holder with two boolean flags, has_color and has_variable_color_temp, each exposed
 * through a matching is/set accessor pair; both start as false until set.
 */
package com.cydero.remot.wifi.lifxhttp.model;

public class LifxCapabilities {

	private boolean has_color;
	private boolean has_variable_color_temp;
	public boolean isHas_color() {
		return has_color;
	}
	public void setHas_color(boolean has_color) {
		this.has_color = has_color;
	}
	public boolean isHas_variable_color_temp() {
		return has_variable_color_temp;
	}
	public void setHas_variable_color_temp(boolean has_variable_color_temp) {
		this.has_variable_color_temp = has_variable_color_temp;
	}
	
	
}
