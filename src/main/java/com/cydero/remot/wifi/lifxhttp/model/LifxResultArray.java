/*
 * Wraps a list of LifxRequestResult objects; the list starts empty rather than null, and
 * setResults replaces the stored reference outright.
 */
package com.cydero.remot.wifi.lifxhttp.model;

import java.util.ArrayList;
import java.util.List;

public class LifxResultArray {

	List<LifxRequestResult> results = new ArrayList<LifxRequestResult>();

	public List<LifxRequestResult> getResults() {
		return results;
	}

	public void setResults(List<LifxRequestResult> results) {
		this.results = results;
	}
}
