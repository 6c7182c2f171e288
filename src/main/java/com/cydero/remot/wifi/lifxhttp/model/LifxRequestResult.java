package com.cydero.remot.wifi.lifxhttp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The outcome of a state change for one bulb ("ok", "timed_out", "offline"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LifxRequestResult {
	private String id;
	private String label;
	private String status;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
