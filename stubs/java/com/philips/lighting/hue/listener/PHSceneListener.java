// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the outcome of a scene request.
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHScene;

import java.util.List;
import java.util.Map;

public interface PHSceneListener {
    void onSuccess();

    void onError(int code, String message);

    void onScenesReceived(List<PHScene> scenes);

    void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);
}
