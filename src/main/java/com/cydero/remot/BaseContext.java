/*
 * Contract for reading and writing string and int preferences, returning a BaseContext, and
 * reporting whether the device is a tablet.
 */
package com.cydero.remot;

public interface BaseContext {

  public String retrieveStringFromPreff(String key);

  public String retrieveStringFromPreff(String key, String def);

  public int retrieveIntFromPreff(String key);

  public void putStringToPreff(String key, String val);

  public void putIntToPreff(String key, int val);

  public BaseContext getIBaseContext();

  public boolean isTablet();

}
