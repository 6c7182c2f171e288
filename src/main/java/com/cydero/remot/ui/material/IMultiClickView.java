package com.cydero.remot.ui.material;

import android.view.View;

import com.cydero.remot.pojo.Element;

import java.util.List;

/**
 * Interface for objects which can have multiple click listeners and touch handlers
 * 
 */
public interface IMultiClickView {

	/**
	 * Add a OnClickListener object for the multi views.
	 * 
	 * @see #getClickableAreasIds()
	 * @param e The element of the view
	 * @param key Identification of the multi view
	 * @param listener The OnClickListener
	 */
	void setOnClickListener(Element e, String key, View.OnClickListener listener);

	/**
	 * Keys of the clickable areas. Pass one of them as the key to setOnClickListener or
	 * setOnTouchListener.
	 */
	List<String> getClickableAreasIds();

	/**
	 * Add a OnTouchListener object for the multi views.
	 * 
	 * @see #getClickableAreasIds()
	 * @param key Identification of the multi view
	 * @param listener The OnTouchListener
	 */
	void setOnTouchListener(String key, View.OnTouchListener listener);
}
