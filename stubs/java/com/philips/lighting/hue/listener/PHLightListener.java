// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the outcome of a light state change.
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

public interface PHLightListener {
    void onSuccess();

    void onError(int code, String message);

    void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);
}
