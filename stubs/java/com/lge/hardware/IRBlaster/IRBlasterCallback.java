/*
 * Stand-in for LG's IR blaster callback (com.lge.hardware.IRBlaster.IRBlasterCallback, LG phones'
 * IR SDK).
 */
package com.lge.hardware.IRBlaster;

public interface IRBlasterCallback {

    void IRBlasterReady();

    void learnIRCompleted(int status);

    void newDeviceId(int id);
}
