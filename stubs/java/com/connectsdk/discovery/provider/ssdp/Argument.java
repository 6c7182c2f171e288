// Stand-in for the LG Connect SDK's SSDP action argument (com.connectsdk is served by no registry);
// Action holds a list of these.
package com.connectsdk.discovery.provider.ssdp;

public class Argument {
    String mName;
    String mValue;

    public Argument(String name) {
        mName = name;
    }
}
