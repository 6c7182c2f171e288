// Stand-in for the LG Connect SDK's error callback.
package com.pelririo.service.capability.listeners;

import com.pelririo.service.command.ServiceCommandError;

public interface ErrorListener {
    void onError(ServiceCommandError error);
}
