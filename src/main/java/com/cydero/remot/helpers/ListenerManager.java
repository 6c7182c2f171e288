/*
 * Declares a callback interface that maps an action's result to a string.
 */
package com.cydero.remot.helpers;

public class ListenerManager {


	interface OnActionListener {
		public String onActionFinished(String result);
	}

	public static void createListenerStrings()
	{
	}

}
