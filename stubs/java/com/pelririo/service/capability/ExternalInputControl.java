// Stand-in for the LG Connect SDK: the TV's inputs.
package com.pelririo.service.capability;

import com.pelririo.core.ExternalInputInfo;
import com.pelririo.service.capability.listeners.ResponseListener;
import com.pelririo.service.sessions.LaunchSession;

import java.util.List;

public interface ExternalInputControl extends CapabilityMethods {
    interface ExternalInputListListener extends ResponseListener<List<ExternalInputInfo>> {
    }

    void getExternalInputList(ExternalInputListListener listener);

    void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener);

    void launchInputPicker(Launcher.AppLaunchListener listener);

    void closeInputPicker(LaunchSession session, ResponseListener<Object> listener);
}
