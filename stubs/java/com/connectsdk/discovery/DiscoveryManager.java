// Stand-in for the LG Connect SDK's discovery manager: one per app; runs the providers of the
// registered services and keeps one ConnectableDevice per address, with a service per protocol.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;

    private final Map<Class<?>, Class<?>> services = new LinkedHashMap<>();
    private final Map<Class<?>, DiscoveryProvider> providers = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Devices leave this map only through onDestroy, so no listener ever gets onDeviceRemoved; the
     * SDK's manager removes a device once discovery loses its services.
     */
    private final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();

    private DiscoveryManager() {
    }

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    /** Nothing in this stand-in reads the level. */
    public void setPairingLevel(PairingLevel level) {
    }

    /** A new listener first hears of each device already found, as the SDK's manager tells it. */
    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            for (ConnectableDevice device : devices.values()) {
                listener.onDeviceAdded(this, device);
            }
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public synchronized void registerDeviceService(Class<?> deviceService, Class<?> provider) {
        services.put(deviceService, provider);
    }

    public synchronized void unregisterDeviceService(Class<?> deviceService, Class<?> provider) {
        if (provider.equals(services.get(deviceService))) {
            services.remove(deviceService);
        }
    }

    private static String filterOf(Class<?> service) {
        try {
            return (String) service.getField("SERVICE_FILTER").get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public synchronized void start() {
        stop();
        Map<Class<?>, List<String>> targets = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, Class<?>> e : services.entrySet()) {
            String filter = filterOf(e.getKey());
            if (filter != null) {
                targets.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(filter);
            }
        }
        for (Map.Entry<Class<?>, List<String>> e : targets.entrySet()) {
            try {
                DiscoveryProvider provider = (DiscoveryProvider) e.getKey().getDeclaredConstructor().newInstance();
                providers.put(e.getKey(), provider);
                provider.start(e.getValue(), new DiscoveryProvider.Callback() {
                    @Override
                    public void onServiceFound(String ipAddress, String searchTarget, String friendlyName) {
                        found(ipAddress, searchTarget, friendlyName);
                    }

                    @Override
                    public void onDiscoveryFailed(Exception ex) {
                        for (DiscoveryManagerListener l : listeners) {
                            l.onDiscoveryFailed(DiscoveryManager.this, new ServiceCommandError(0, String.valueOf(ex.getMessage())));
                        }
                    }
                });
            } catch (ReflectiveOperationException ex) {
                for (DiscoveryManagerListener l : listeners) {
                    l.onDiscoveryFailed(this, new ServiceCommandError(0, ex.toString()));
                }
            }
        }
    }

    private void found(String ipAddress, String searchTarget, String friendlyName) {
        Class<?> serviceClass = null;
        synchronized (this) {
            for (Class<?> c : services.keySet()) {
                if (searchTarget.equals(filterOf(c))) {
                    serviceClass = c;
                }
            }
        }
        if (serviceClass == null) {
            return;
        }
        DeviceService service;
        try {
            service = (DeviceService) serviceClass.getConstructor(String.class).newInstance(ipAddress);
        } catch (ReflectiveOperationException e) {
            return;
        }
        ConnectableDevice device = devices.get(ipAddress);
        boolean isNew = device == null;
        if (isNew) {
            device = new ConnectableDevice(ipAddress, friendlyName);
            devices.put(ipAddress, device);
        }
        if (!device.addService(service)) {
            return;
        }
        for (DiscoveryManagerListener l : listeners) {
            if (isNew) {
                l.onDeviceAdded(this, device);
            } else {
                l.onDeviceUpdated(this, device);
            }
        }
    }

    public synchronized void stop() {
        for (DiscoveryProvider p : providers.values()) {
            p.stop();
        }
        providers.clear();
    }

    public void onDestroy() {
        stop();
        devices.clear();
    }
}
