/*
 * Future task that records the concrete RemoteAction class it runs, so tasks can be cancelled by
 * action type; a callable that is not a RemoteAction throws ClassCastException.
 */
package com.cydero.remot.wifi.control.concurrent;

import com.cydero.remot.wifi.control.RemoteAction;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class FutureTaskWrapper<T> extends FutureTask<T> {
    private Class<? extends RemoteAction> clazz;
    public FutureTaskWrapper(Callable<T> c) {
        super(c);
        clazz = (Class<? extends RemoteAction>) ((RemoteAction) c).getClass();
    }
    public Class<? extends RemoteAction> getRemoteActionClass() {
        return clazz;
    }
    public abstract int getTaskId(); 
}
