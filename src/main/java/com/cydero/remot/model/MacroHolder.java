package com.cydero.remot.model;

import java.util.ArrayList;

/**
 * Content of a legacy macro file: the list of macros, each a RemoteFunction with its steps.
 */
public class MacroHolder {

	private ArrayList<RemoteFunction> macros = new ArrayList<RemoteFunction>();

	public ArrayList<RemoteFunction> getMacros() {
		return macros;
	}

	public void setMacros(ArrayList<RemoteFunction> macros) {
		this.macros = macros;
	}
}
