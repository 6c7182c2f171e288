// Stand-in for the LG Connect SDK: one TV found on the network and the services it offers.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.ServiceCommandError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String ipAddress;
    private final String friendlyName;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice(String ipAddress, String friendlyName) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean addService(DeviceService service) {
        for (DeviceService s : services) {
            if (s.getClass() == service.getClass()) {
                return false;
            }
        }
        service.setDevice(this);
        services.add(service);
        return true;
    }

    public List<DeviceService> getServices() {
        return new ArrayList<>(services);
    }

    /**
     * Unlike the SDK, which compares each service's priority level for the capability and returns
     * the highest, this stub returns the first service that implements it.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
        for (DeviceService s : services) {
            if (capability.isInstance(s)) {
                return capability.cast(s);
            }
        }
        return null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        for (DeviceService s : services) {
            s.setPairingType(pairingType);
        }
    }

    public void connect() {
        for (DeviceService s : services) {
            if (!s.isConnected()) {
                s.connect();
            }
        }
    }

    public void disconnect() {
        for (DeviceService s : services) {
            s.disconnect();
        }
    }

    public boolean isConnected() {
        for (DeviceService s : services) {
            if (s.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public void sendPairingKey(String pairingKey) {
        for (DeviceService s : services) {
            s.sendPairingKey(pairingKey);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ipAddress", ipAddress);
            json.put("friendlyName", friendlyName);
            JSONArray array = new JSONArray();
            for (DeviceService s : services) {
                array.put(s.getServiceName());
            }
            json.put("services", array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // called by the services
    public void onServiceReady(DeviceService service) {
        for (ConnectableDeviceListener l : listeners) {
            l.onDeviceReady(this);
        }
    }

    public void onServiceDisconnected(DeviceService service) {
        for (ConnectableDeviceListener l : listeners) {
            l.onDeviceDisconnected(this);
        }
    }

    public void onPairingRequired(DeviceService service, DeviceService.PairingType type) {
        for (ConnectableDeviceListener l : listeners) {
            l.onPairingRequired(this, service, type);
        }
    }

    public void onConnectionFailed(DeviceService service, ServiceCommandError error) {
        for (ConnectableDeviceListener l : listeners) {
            l.onConnectionFailed(this, error);
        }
    }

    @Override
    public String toString() {
        return friendlyName + " (" + ipAddress + ")";
    }
}
