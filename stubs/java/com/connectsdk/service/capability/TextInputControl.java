// Stand-in for the LG Connect SDK: typing into the TV's text field.
package com.connectsdk.service.capability;

public interface TextInputControl extends CapabilityMethods {
    void sendText(String text);

    void sendDelete();

    void sendEnter();
}
