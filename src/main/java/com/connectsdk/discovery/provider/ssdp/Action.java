/*
 * Holds an action's name and its list of arguments.
 */
package com.connectsdk.discovery.provider.ssdp;

import java.util.List;

public class Action {

	String mName;
	List<Argument> mArgumentList;
	
	public Action(String name) { mName = name; }	
}
