// Stand-in for the LG Connect SDK: what every capability interface is.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
}
