// Stand-in for the LG Connect SDK: a command the TV does not offer.
package com.connectsdk.service.command;

public class NotSupportedServiceCommandError extends ServiceCommandError {
    public NotSupportedServiceCommandError() {
        super(503, "not supported");
    }
}
