package com.cydero.remot.wifi.sonos;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;

/**
 * What a zone player tells about itself: its description location, model name, and the output
 * arguments of the actions handed to setInfo (zone info, media info, transport info, attributes).
 */
public class ZoneInfo {

    private String location;
    private String modelName;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /** Keeps each output argument of the action by name. A null action adds nothing. */
    public void setInfo(Action action) {
        if (action == null) {
            return;
        }
        ArgumentList args = action.getOutputArgumentList();
        for (int i = 0; i < args.size(); i++) {
            Argument arg = args.getArgument(i);
            values.put(arg.getName(), arg.getValue());
        }
    }

    public String get(String name) {
        return values.get(name);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
