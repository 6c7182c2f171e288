/*
 * Jackson-bound model of one bulb, with nested colour and product types that also ignore unknown
 * JSON fields. Nested objects and power start with defaults, so a bulb parsed from JSON that omits
 * those fields still has non-null values.
 */
package com.cydero.remot.wifi.lifxhttp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One bulb as the LIFX HTTP API lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LifxLightBulb {

	/**
	 * Hue, saturation and kelvin stay 0 when the JSON omits them.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LifxColor {
		private float hue;
		private float saturation;
		private int kelvin;

		public float getHue() {
			return hue;
		}

		public void setHue(float hue) {
			this.hue = hue;
		}

		public float getSaturation() {
			return saturation;
		}

		public void setSaturation(float saturation) {
			this.saturation = saturation;
		}

		public int getKelvin() {
			return kelvin;
		}

		public void setKelvin(int kelvin) {
			this.kelvin = kelvin;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LifxProduct {
		private String name;
		/**
		 * Starts as an empty instance, so getCapabilities is non-null unless the JSON or the
		 * setter supplies null.
		 */
		private LifxCapabilities capabilities = new LifxCapabilities();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public LifxCapabilities getCapabilities() {
			return capabilities;
		}

		public void setCapabilities(LifxCapabilities capabilities) {
			this.capabilities = capabilities;
		}
	}

	private String id;
	private String label;
	private boolean connected;
	/**
	 * Stays "off" when the JSON has no power field.
	 */
	private String power = "off";
	private float brightness;
	/**
	 * color and product start as empty objects, so a bulb listed without them can still be read
	 * without null checks.
	 */
	private LifxColor color = new LifxColor();
	private LifxProduct product = new LifxProduct();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public LifxColor getColor() {
		return color;
	}

	public void setColor(LifxColor color) {
		this.color = color;
	}

	public void setProduct(LifxProduct product) {
		this.product = product;
	}
}
