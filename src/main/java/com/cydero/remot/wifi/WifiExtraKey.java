/*
 * Describes one extra control key for the remote: a button, toggle, slider, color picker or VNC
 * launcher with an id, a name and value fields. toSerializedString writes it as JSON behind a
 * KEY_EXTRA_ prefix and fromSerializedString reads that back. equals and hashCode identify a key
 * by id and name alone, with a null name counted as empty.
 */
package com.cydero.remot.wifi;

import java.io.Serializable;

import org.json.JSONObject;

public class WifiExtraKey implements Serializable{
	private int id;
	private String name;
	/**
	 * value is meant to lie between minValue and maxValue, but no setter enforces that.
	 */
	private int value, minValue, maxValue;
	private boolean toggleValue;
	private int extraValue1,extraValue2;
	private Type type = Type.BUTTON;
	public enum Type{BUTTON,TOGGLE, SLIDER, COLOR_PICKER, VNC_LAUNCHER}

	public WifiExtraKey() {
	}
	public WifiExtraKey(int id, Type type) {
		this.id = id;
		this.type = type;
	}
	public WifiExtraKey(int id,String name, Type type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}
	public WifiExtraKey(String name, Type type) {
		this.name = name;
		this.type = type;
	}
	public WifiExtraKey(int id, String name) {
		this(id, name, Type.BUTTON);
	}
	public WifiExtraKey(int id, String name, Type type, boolean toggle) {
		this(id, name, type);
		this.toggleValue = toggle;

	}

	public WifiExtraKey(int id, String name, Type type, int minValue, int maxValue) {
		// Slider-style constructor whose value starts at 0.
		this(id, name, type,minValue,maxValue,0);
	}
	public WifiExtraKey(int id, String name, Type type, int minValue, int maxValue, int value) {
		this(id, name, type);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = value;

	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	/**
	 * Maps a 0 to 100 percentage onto the range and drops the fraction; e.g. min 10, max 110 and
	 * 50 give 10 + 100 * 0.5 = 60.
	 */
	public void setValuePercentage(int value) {
		int dif = this.maxValue - this.minValue;
		this.value = (int)(this.minValue + (dif * (value/100F)));
	}
	/**
	 * Integer division runs before the float conversion, so the result is whole; e.g. value 30 and
	 * max 120 give 25.0. A max of 0 is permanently replaced by 100 first.
	 */
	public float getValuePercentage() {
		if(this.maxValue == 0)
			this.maxValue = 100;

		return (this.value * 100) / this.maxValue;
	}


	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public boolean isToggleValue() {
		return toggleValue;
	}
	public void setToggleValue(boolean toggleValue) {
		this.toggleValue = toggleValue;
	}
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}

	public int getExtraValue1() {
		return extraValue1;
	}
	public void setExtraValue1(int extraValue1) {
		this.extraValue1 = extraValue1;
	}

	public int getExtraValue2() {
		return extraValue2;
	}
	public void setExtraValue2(int extraValue2) {
		this.extraValue2 = extraValue2;
	}

	@Override
	public int hashCode() {
		String keyName = getName();
		if(keyName == null){
			keyName = "";
		}
		return id + keyName.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WifiExtraKey)) {
			return false;
		}
		WifiExtraKey other = (WifiExtraKey) o;
		String keyName = getName() == null ? "" : getName();
		String otherKeyName = other.getName() == null ? "" : other.getName();
		return id == other.id && keyName.equals(otherKeyName);
	}

	/**
	 * A null name is written as an empty string, so it reads back as empty; equals treats the two
	 * alike. Returns an empty string if building the JSON fails.
	 */
	public String toSerializedString() {
		String ret = "";
		try {
			String strName = getName();
			if (strName == null) {
				strName = "";
			}
			JSONObject jso = new JSONObject();
			jso.put("id", id);
			jso.put("name", strName);
			jso.put("value", value);
			jso.put("maxValue", maxValue);
			jso.put("minValue", minValue);

			jso.put("extraValue1", extraValue1);
			jso.put("extraValue2", extraValue2);

			jso.put("toggleValue", toggleValue);
			jso.put("type", type.name());
			ret = "KEY_EXTRA_" + jso.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static WifiExtraKey fromSerializedString(String jsonStr) {
		// Starts from id 0, a BUTTON type and a null name, so every missing field keeps these
		// defaults, and failing input returns this key.
		WifiExtraKey ret = new WifiExtraKey(0, WifiExtraKey.Type.BUTTON);
		try {
			// Every KEY_EXTRA_ occurrence is removed, not only the leading one.
			jsonStr = jsonStr.replace("KEY_EXTRA_", "");
			JSONObject jso = new JSONObject(jsonStr);

			if (jso.has("id")) {
				ret.setId(jso.getInt("id"));
			}

			if (jso.has("name")) {
				ret.setName(jso.getString("name"));
			}

			if (jso.has("value")) {
				ret.setValue(jso.getInt("value"));
			}

			if (jso.has("maxValue")) {
				ret.setMaxValue(jso.getInt("maxValue"));
			}

			if (jso.has("minValue")) {
				ret.setMinValue(jso.getInt("minValue"));
			}


			if (jso.has("toggleValue")) {
				ret.setToggleValue(jso.getBoolean("toggleValue"));
			}

			// An unknown type name throws, which stops parsing here, so the extra values that
			// follow keep their defaults.
			if (jso.has("type")) {
				ret.setType(Type.valueOf(jso.getString("type")));
			}

			if (jso.has("extraValue1")) {
				ret.setExtraValue1(jso.getInt("extraValue1"));
			}

			if (jso.has("extraValue2")) {
				ret.setExtraValue2(jso.getInt("extraValue2"));
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
