// Stand-in for the LG Connect SDK: a running subscription to TV state changes.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
