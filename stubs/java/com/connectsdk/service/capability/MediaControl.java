// Stand-in for the LG Connect SDK: media playback.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Has no getPlayState, getPosition or getDuration, which the Connect SDK's MediaControl declares.
 */
public interface MediaControl extends CapabilityMethods {
    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);
}
