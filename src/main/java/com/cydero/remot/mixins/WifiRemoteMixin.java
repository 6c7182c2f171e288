/*
 * Jackson mix-in that records the concrete class under "@class" and keeps the Android Context
 * field and its getter out of the JSON.
 */
package com.cydero.remot.mixins;

import android.content.Context;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
public class WifiRemoteMixin {
	@JsonIgnore
	Context ctx;
	
	@JsonIgnore
	public Context getCtx() { return null; }
}
