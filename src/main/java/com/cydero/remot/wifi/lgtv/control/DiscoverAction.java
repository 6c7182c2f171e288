/*
 * Scans the local network for LG WebOS and Netcast TVs for a fixed three seconds and reports each
 * capable device to an OnWifiDiscoveryListener. execute configures the shared DiscoveryManager,
 * starts SSDP discovery and sleeps, then removes itself and stops and destroys the manager. During
 * the scan, onDeviceAdded publishes capable devices as progress, and onProgress converts each into
 * the fields the listener expects. onSuccess, onFail and onCancelled each repeat the same teardown
 * before telling the listener how the scan ended.
 */
package com.cydero.remot.wifi.lgtv.control;

import android.util.Log;

import com.connectsdk.DefaultPlatform;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.network.MacAddress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, ConnectableDevice, Void> implements DiscoveryManagerListener {
    public DiscoverAction(OnWifiDiscoveryListener onWifiDiscoveryListener) {
        // No remote is passed, so the action has no target device.
        super(onWifiDiscoveryListener, null);
    }

    @Override
    public void onFail(OnWifiDiscoveryListener onWifiDiscoveryListener, Throwable reason) {
        DiscoveryManager.getInstance().removeListener(this);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.getInstance().onDestroy();
        // An InterruptedException, such as one thrown from the sleep in execute, is reported as a
        // user interrupt; any other reason is reported as ERR_EXCEPTION.
        if (reason instanceof InterruptedException) {
            onWifiDiscoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        } else {
            onWifiDiscoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
        }
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener onWifiDiscoveryListener, Void object) {
        DiscoveryManager.getInstance().removeListener(this);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.getInstance().onDestroy();
        onWifiDiscoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener onWifiDiscoveryListener) {
        onWifiDiscoveryListener.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void aVoid) {
        DiscoveryManager.getInstance().removeListener(this);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.getInstance().onDestroy();
        listener.onWifiScanStopped();
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener listener, ConnectableDevice... values) {
        // Only the first value is read, because onDeviceAdded publishes one device per call.
        ConnectableDevice lgTvDevice = values[0];
        String macAddress = MacAddress.getHardwareAddress(lgTvDevice.getIpAddress());
        // The pairing type is set to PIN code before the device is serialised to JSON for the
        // listener.
        lgTvDevice.setPairingType(DeviceService.PairingType.PIN_CODE);
        // The port is passed as a fixed string, while the MAC comes from resolving the device IP.
        listener.onWifiRemoteDiscovered(lgTvDevice.getIpAddress(), "3001", macAddress,
                lgTvDevice.getFriendlyName(), RemoteType.LG_TV, lgTvDevice.toJSONObject().toString());
    }


    @Override
    public void execute(Void... params) throws InterruptedException {
        // getInstance throws an Error until init has run, and in that case the manager is
        // initialised here.
        try {
            DiscoveryManager.getInstance();
        } catch (Error e) {
            DiscoveryManager.init(wifiRemote.getCtx());
        }

        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);

        DiscoveryManager.getInstance().addListener(this);
        registerDeviceServices(new HashMap<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>>() {{
            put(WebOSTVService.class, SSDPDiscoveryProvider.class);
            put(NetcastTVService.class, SSDPDiscoveryProvider.class);
        }});

        DiscoveryManager.getInstance().start();
        // Discovery runs only for this 3000 ms window; devices found after the teardown are not
        // reported.
        Thread.sleep(3000);
        DiscoveryManager.getInstance().removeListener(this);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.getInstance().onDestroy();
    }

    /**
     * Clears current services loaded in discovery manager and loads passed services
     *
     * @param deviceServices a map with device services and their appropriate discovery providers
     */
    private void registerDeviceServices(HashMap<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>> deviceServices) {
        // Each default pair is unregistered by class name and classes that cannot be loaded are
        // skipped; the given pairs are then registered.
        HashMap<String, String> deviceServiceMap = DefaultPlatform.getDeviceServiceMap();
        Iterator<Map.Entry<String, String>> iter = deviceServiceMap.entrySet().iterator();
        //Unregistering all known current services
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                DiscoveryManager.getInstance().unregisterDeviceService(Class.forName(key), Class.forName(value));
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        //Registering user defined services
        Iterator<Map.Entry<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>>> iterator = deviceServices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>> entry = iterator.next();
            Class<? extends DeviceService> key = entry.getKey();
            Class<? extends DiscoveryProvider> value = entry.getValue();
            DiscoveryManager.getInstance().registerDeviceService(key, value);

        }
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        Log.e(getClass().toString(), "onDeviceAdded: " + device);
        // Only capable devices are published, each one passing through onProgress.
        if (LgTvWiFiRemote.isDeviceCapable(device)) {
            publishProgress(device);
        }
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        // Updates are only logged, so a device is reported once, when it is first added.
        Log.e(getClass().toString(), "onDeviceAdded: " + device);
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {

    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        // Discovery errors become a failure that onFail reports as ERR_EXCEPTION, since they are
        // not InterruptedException.
        publishFailure(error);
    }
}
