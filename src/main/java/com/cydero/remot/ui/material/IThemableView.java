package com.cydero.remot.ui.material;

/**
 * An interface used by several kinds of objects whose design or content need to change if color
 * theme changes
 * 
 */
public interface IThemableView {

	/**
	 * Set the color theme of the object.
	 * 
	 * @param theme the color theme to set
	 */
	public void setTheme(ColorTheme theme);
}
