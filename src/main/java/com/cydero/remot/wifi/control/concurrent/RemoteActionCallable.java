/*
 * Callable that also supplies an id, a wrapping task and a cancel hook.
 */
package com.cydero.remot.wifi.control.concurrent;

import java.util.concurrent.Callable;

public interface RemoteActionCallable extends Callable  {
    public int getId();
    public <T> FutureTaskWrapper<T> newTask();
    public void cancelTask();
}
