/*
 * Creates a fresh StreamProvider by reflection from a class or class name through its no-argument
 * constructor. Any failure, including a class of the wrong type, becomes a RuntimeException.
 */
package com.cydero.remot.wifi.sonos.stream;

public class StreamProviderFactory {

	public static StreamProvider getProvider(Class<? extends StreamProvider> classs) {
		try {
			return classs.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static StreamProvider getProvider(String classname) {
		try {
			Class<?> classs = Class.forName(classname);
			return (StreamProvider) classs.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}


}
