/*
 * Holds the named colors that themable views and ClickableDrawable read, as int ARGB values with
 * getters and setters. One shared default instance, returned by getDefault(), is an anonymous
 * subclass whose screen, action bar and button setters throw. To customize colors, build a
 * separate instance, either empty or copied from another theme. The copy constructor, equals and
 * hashCode all work over the same fifteen color fields, so the remaining colors, name, id and
 * theme type are neither copied nor compared.
 */
package com.cydero.remot.ui.material;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Set of colors used by the themable views ({@link IThemableView}).
 * <p>
 * {@link #getDefault()} returns a shared default theme whose main color setters throw; create a
 * new ColorTheme to customize colors.
 */
public class ColorTheme implements Serializable {

	/**
	 * Because the default is an anonymous subclass, its runtime class differs from ColorTheme.
	 * equals checks getClass(), so the default never equals a plain ColorTheme, even one copied
	 * from it with identical colors. Only the setters overridden below throw. Setters such as
	 * setPopupText or setAccentColor are inherited unchanged and still modify this shared
	 * instance.
	 */
	private static final ColorTheme defaultTheme = new ColorTheme() {
		// Throws an unchecked RuntimeException, so a call on the default theme compiles and fails
		// only when it runs.
		private void throwImmutableException() {
			throw new RuntimeException(
					"You have attempted to change the default color theme. You should "
							+ "replace ColorTheme.getDefault() with new ColorTheme()");
		}

		@Override
		public void setScreenBgColor(int screenBgColor) {
			throwImmutableException();
		}

		@Override
		public void setActionBarBgColor(int actionBarBgColor) {
			throwImmutableException();
		}

		@Override
		public void setActionBarTextColor(int actionBarTextColor) {
			throwImmutableException();
		}

		@Override
		public void setButtonTextColor(int buttonTextColor) {
			throwImmutableException();
		}

		@Override
		public void setButtonBgColor(int buttonBgColor) {
			throwImmutableException();
		}

		public void setButtonTouchColor(int buttonTouchColor) {
			throwImmutableException();
		}
	};

	/**
	 * Color of actual screen's background.
	 */
	private int screenBgColor = Color.rgb(38, 50, 56);

	/**
	 * Default color for the action bar template's background
	 */
	private int actionBarBgColor = Color.WHITE;

	/**
	 * Default color for the action bar template's text
	 */
	private int actionBarTextColor = Color.rgb(38, 50, 56);

	/**
	 * Color for all button text color
	 */
	private int buttonTextColor = Color.WHITE;

	/**
	 * The default background color for buttons
	 */
	private int buttonBgColor = Color.rgb(81, 91, 96);

	/**
	 * Used for positive button backgrounds in popups
	 */
	private int buttonPopupPosColor = 0xFF7BC100;

	/**
	 * Used for negative button backgrounds in popups
	 */
	private int buttonPopupNegColor = 0xFFFF4C23;

	/**
	 * Background color of popups
	 */
	private int popupBgColor = Color.WHITE;

	/**
	 * Used for popup texts
	 */
	private int popupText = Color.rgb(38, 50, 56);

	private int navDrawerBckg = Color.rgb(0xBF, 0xC4, 0xC7);

	private int addButtonOrange = Color.rgb(0xFC, 0x4D, 0x30);

	private int executeButtonOrange = Color.rgb(0xFD, 0x8F, 0x34);

	private int executeButtonBlue = Color.rgb(26, 137, 198);

	private int textNormal = Color.WHITE;

	private int textSubtitle = Color.rgb(0x8D, 0xA1, 0xAD);

	private int hintFocused = Color.GREEN;

	private int divider = Color.rgb(0x40, 0x4E, 0x55);

	private int accentColor = Color.rgb(0x7B, 0xC1, 0x00);

	private int errorColor = Color.RED;

	/**
	 * Has only a getter and is not copied, compared or hashed, so every instance returns this
	 * initializer value.
	 */
	private int green = Color.rgb(0x7B, 0xC1, 0x00);

	/**
	 * Color.parseColor reads the eight-digit form as alpha followed by red, green and blue, so
	 * this default carries its own alpha. There is no setter, so every instance keeps it.
	 */
	private int rippleColor = Color.parseColor("#BBBBBBBB");

	private String name = "unnamed";

	private int id = 0;

	private int themeType = 0;

	/**
	 * Starts from the field initializer values, and every setter on the result writes normally.
	 */
	public ColorTheme() {

	}

	/**
	 * Copies fifteen color fields. hintFocused, divider, accentColor, errorColor, green,
	 * rippleColor, name, id and themeType keep their initializer values rather than taking the
	 * source's. Copying getDefault() this way yields a plain theme whose setters all work. A null
	 * source throws NullPointerException on the first field read.
	 */
	public ColorTheme(ColorTheme source) {
		actionBarBgColor = source.actionBarBgColor;
		actionBarTextColor = source.actionBarTextColor;
		addButtonOrange = source.addButtonOrange;
		buttonBgColor = source.buttonBgColor;
		buttonPopupNegColor = source.buttonPopupNegColor;
		buttonPopupPosColor = source.buttonPopupPosColor;
		buttonTextColor = source.buttonTextColor;
		executeButtonBlue = source.executeButtonBlue;
		executeButtonOrange = source.executeButtonOrange;
		navDrawerBckg = source.navDrawerBckg;
		popupBgColor = source.popupBgColor;
		popupText = source.popupText;
		screenBgColor = source.screenBgColor;
		textNormal = source.textNormal;
		textSubtitle = source.textSubtitle;
	}

	/**
	 * Folds the same fifteen fields that equals compares, multiplying by 31 at each step and
	 * letting int overflow wrap, so equal themes always hash alike. Changing a compared color
	 * changes the hash, so a theme stored as a map or set key must not be modified while it is
	 * stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + actionBarBgColor;
		result = prime * result + actionBarTextColor;
		result = prime * result + addButtonOrange;
		result = prime * result + buttonBgColor;
		result = prime * result + buttonPopupNegColor;
		result = prime * result + buttonPopupPosColor;
		result = prime * result + buttonTextColor;
		result = prime * result + executeButtonBlue;
		result = prime * result + executeButtonOrange;
		result = prime * result + navDrawerBckg;
		result = prime * result + popupBgColor;
		result = prime * result + popupText;
		result = prime * result + screenBgColor;
		result = prime * result + textNormal;
		result = prime * result + textSubtitle;
		return result;
	}

	/**
	 * Two themes are equal only when they have the same runtime class and all fifteen listed
	 * colors match. Name, id, themeType and the unlisted colors are ignored, so two themes that
	 * differ only in name compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColorTheme other = (ColorTheme) obj;
		if (actionBarBgColor != other.actionBarBgColor)
			return false;
		if (actionBarTextColor != other.actionBarTextColor)
			return false;
		if (addButtonOrange != other.addButtonOrange)
			return false;
		if (buttonBgColor != other.buttonBgColor)
			return false;
		if (buttonPopupNegColor != other.buttonPopupNegColor)
			return false;
		if (buttonPopupPosColor != other.buttonPopupPosColor)
			return false;
		if (buttonTextColor != other.buttonTextColor)
			return false;
		if (executeButtonBlue != other.executeButtonBlue)
			return false;
		if (executeButtonOrange != other.executeButtonOrange)
			return false;
		if (navDrawerBckg != other.navDrawerBckg)
			return false;
		if (popupBgColor != other.popupBgColor)
			return false;
		if (popupText != other.popupText)
			return false;
		if (screenBgColor != other.screenBgColor)
			return false;
		if (textNormal != other.textNormal)
			return false;
		if (textSubtitle != other.textSubtitle)
			return false;
		return true;
	}

	private static int parseColor(String colorString) {
		return Color.parseColor(colorString);
	}

	/**
	 * Get a reference to the shared default color theme.
	 * <p/>
	 * Its main color setters throw a RuntimeException.
	 * 
	 * @return the default ColorTheme
	 */
	public static ColorTheme getDefault() {
		// Returns the same instance on every call. ClickableDrawable takes its background and
		// touch colors from this default's button background color in its field initializers. It
		// also reads getButtonTextColor from this default on every init, so buttons follow
		// whatever this shared theme holds at those moments.
		return defaultTheme;
	}

	public int getExecuteButtonBlue() {
		return executeButtonBlue;
	}

	public int getScreenBgColor() {
		return screenBgColor;
	}

	public void setScreenBgColor(int screenBgColor) {
		this.screenBgColor = screenBgColor;
	}

	public int getActionBarBgColor() {
		return actionBarBgColor;
	}

	public void setActionBarBgColor(int actionBarBgColor) {
		this.actionBarBgColor = actionBarBgColor;
	}

	public int getActionBarTextColor() {
		return actionBarTextColor;
	}

	public void setActionBarTextColor(int actionBarTextColor) {
		this.actionBarTextColor = actionBarTextColor;
	}

	public int getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(int buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public int getButtonBgColor() {
		return buttonBgColor;
	}

	public void setButtonBgColor(int buttonBgColor) {
		this.buttonBgColor = buttonBgColor;
	}

	public int getButtonPopupPosColor() {
		return buttonPopupPosColor;
	}

	public int getButtonPopupNegColor() {
		return buttonPopupNegColor;
	}

	public int getPopupText() {
		return popupText;
	}

	public int getNavDrawerBckg() {
		return navDrawerBckg;
	}

	public int getTextNormal() {
		return textNormal;
	}

	public int getAddButtonOrange() {
		return addButtonOrange;
	}

	public int getExecuteButtonOrange() {
		return executeButtonOrange;
	}

	public int getTextSubtitle() {
		return textSubtitle;
	}

	public int getPopupBgColor() {
		return popupBgColor;
	}

	/**
	 * Get the hint color of focused EditText
	 * 
	 * @return hint color
	 */
	public int getHintFocused() {
		return hintFocused;
	}

	public int getDivider() {
		return divider;
	}

	public int getAccentColor() {
		return accentColor;
	}

	public int getErrorColor() {
		return errorColor;
	}

	public void setPopupBgColor(int popupBgColor) {
		this.popupBgColor = popupBgColor;
	}

	public void setPopupText(int popupText) {
		this.popupText = popupText;
	}

	public void setTextNormal(int textNormal) {
		this.textNormal = textNormal;
	}

	public void setTextSubtitle(int textSubtitle) {
		this.textSubtitle = textSubtitle;
	}

	public void setButtonPopupPosColor(int buttonPopupPosColor) {
		this.buttonPopupPosColor = buttonPopupPosColor;
	}

	public void setButtonPopupNegColor(int buttonPopupNegColor) {
		this.buttonPopupNegColor = buttonPopupNegColor;
	}

	public void setNavDrawerBckg(int navDrawerBckg) {
		this.navDrawerBckg = navDrawerBckg;
	}

	public void setAddButtonOrange(int addButtonOrange) {
		this.addButtonOrange = addButtonOrange;
	}

	public void setExecuteButtonOrange(int executeButtonOrange) {
		this.executeButtonOrange = executeButtonOrange;
	}

	public void setExecuteButtonBlue(int executeButtonBlue) {
		this.executeButtonBlue = executeButtonBlue;
	}

	/**
	 * Sets the color of focused EditText field's hint color
	 * 
	 * @param hintFocused hint text color
	 */
	public void setHintFocused(int hintFocused) {
		this.hintFocused = hintFocused;
	}

	public void setDivider(int divider) {
		this.divider = divider;
	}

	public void setAccentColor(int accentColor) {
		this.accentColor = accentColor;
	}

	public void setErrorColor(int errorColor) {
		this.errorColor = errorColor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getThemeType() {
		return themeType;
	}

	public void setThemeType(int themeType) {
		this.themeType = themeType;
	}

	public int getGreen() {
		return green;
	}

	/**
	 * Get the light gray color used for touches
	 * 
	 * @return the ripple color
	 */
	public int getRippleColor() {
		return this.rippleColor;
	}
}
