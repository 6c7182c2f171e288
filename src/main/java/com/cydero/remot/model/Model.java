package com.cydero.remot.model;

import com.cydero.remot.R;

import java.io.Serializable;

/**
 * A device model of the code database, as the model search lists it: brand, model name, category,
 * code-set version, repeat count and the chance (percent) that its codes fit.
 */
public class Model implements Serializable {

	private String id;

	private String brand;

	private String model;

	private String type;

	private String version;

	private int repeatCount;

	private int percentage;

	/**
	 * Icon of a category (upper or lower case), e.g. "TV"; categories without one get the
	 * generic category image.
	 */
	public static int typeLogo(String category) {
		String cat = category == null ? "" : category.trim().toUpperCase();
		if (cat.contains("RECORD")) return R.drawable.cat_record;
		if (cat.contains("WIFI")) return R.drawable.cat_wifi;
		if (cat.equals("TV")) return R.drawable.cat_tv;
		if (cat.startsWith("AUDIO")) return R.drawable.cat_audio;
		if (cat.startsWith("AIR CONDITIONING")) return R.drawable.cat_ac;
		if (cat.contains("CAMERA")) return R.drawable.cat_camera;
		if (cat.startsWith("GAME")) return R.drawable.cat_game;
		if (cat.startsWith("HOUSE")) return R.drawable.cat_house;
		if (cat.startsWith("PROJECTOR")) return R.drawable.cat_projector;
		if (cat.startsWith("SET TOP BOX")) return R.drawable.cat_settopbox;
		if (cat.startsWith("SWITCHER")) return R.drawable.cat_switcher;
		if (cat.startsWith("VIDEO PROCESSOR")) return R.drawable.cat_videoproc;
		return R.drawable.cat_multizone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
