/*
 * Implements the preference half of BaseContext for services, using one private SharedPreferences
 * file named by Globals.FAIRY_SHARED_PREFF. It is abstract and leaves getIBaseContext, isTablet
 * and the Service binding to subclasses. Every call reopens the preferences by name, so services
 * read and write the same store as any other code that uses that name.
 */
package com.cydero.remot;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;

import com.cydero.remot.model.Globals;

public abstract class BaseService extends Service implements BaseContext {

  @Override
  public String retrieveStringFromPreff(String key) {
    // A missing key yields an empty string here, the caller's default in the overload below, and 0
    // for ints.
    SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Activity.MODE_PRIVATE);
    return remotePreffs.getString(key, "");
  }

  @Override
  public String retrieveStringFromPreff(String key, String def) {
    SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Activity.MODE_PRIVATE);
    return remotePreffs.getString(key, def);
  }

  @Override
  public int retrieveIntFromPreff(String key) {
    SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Activity.MODE_PRIVATE);
    return remotePreffs.getInt(key, 0);
  }

  @Override
  public void putStringToPreff(String key, String val) {
    SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Activity.MODE_PRIVATE);
    SharedPreferences.Editor e = remotePreffs.edit();
    e.putString(key, val);
    // commit writes synchronously on the calling thread and returns only after the value is
    // stored.
    e.commit();
  }

  @Override
  public void putIntToPreff(String key, int val) {
    SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Activity.MODE_PRIVATE);
    SharedPreferences.Editor e = remotePreffs.edit();
    e.putInt(key, val);
    e.commit();
  }

}
