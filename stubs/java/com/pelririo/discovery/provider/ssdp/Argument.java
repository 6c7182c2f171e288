// Stand-in for the LG Connect SDK's SSDP action argument (com.pelririo is served by no registry);
// the first commit's Action holds a list of these.
package com.pelririo.discovery.provider.ssdp;

public class Argument {
    String mName;
    String mValue;

    public Argument(String name) {
        mName = name;
    }
}
