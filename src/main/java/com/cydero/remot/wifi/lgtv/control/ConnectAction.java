/*
 * Connects the app to one LG TV through Connect SDK and reports the outcome to an
 * OnWifiConnectCallback. execute either sends a stored pairing key to a device already held by the
 * remote, or starts SSDP discovery. During discovery, onDeviceAdded and onDeviceUpdated pick the
 * device whose resolved MAC matches the remote and hand it to connectDevice. Device listener
 * callbacks then publish success or failure. These arrive in onSuccess and onFail, which detach
 * this listener, clear the remote's connecting flag and turn the error into a callback code.
 * Meanwhile execute polls that flag and publishes a timeout failure if nothing finishes.
 */
package com.cydero.remot.wifi.lgtv.control;

import android.util.Log;

import com.connectsdk.DefaultPlatform;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.network.MacAddress;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as a listener on both the DiscoveryManager and the chosen ConnectableDevice, so one
 * object receives discovery events and connection events alike.
 */
public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, ConnectableDevice, ConnectableDevice> implements DiscoveryManagerListener, ConnectableDeviceListener {

    public ConnectAction(OnWifiConnectCallback onConnectCallback, ConnectableDevice wifiRemote, Void... params) {
        super(onConnectCallback, wifiRemote, params);
    }

    @Override
    public void execute(Void... params) throws Exception {
        Log.e("ConnectAction", "executing");
        long connectStartTime = System.currentTimeMillis();

        ConnectableDevice device = ((LgTvWiFiRemote) wifiRemote).getDevice();
        // The shortcut needs three things: a device object already held, a remote that is not
        // connected, and a non-blank password. That password is sent as the pairing key; no
        // discovery starts and no listener is registered in this branch.
        if(device!= null && !wifiRemote.isConnected() && wifiRemote.getPassword() != null && wifiRemote.getPassword().trim().length() > 0){
            device.sendPairingKey(wifiRemote.getPassword());
        }
        else{
            // onDeviceAdded and onDeviceUpdated compare discovered devices against this MAC, so
            // when it is blank it is resolved from the IP address before discovery starts.
            if (wifiRemote.getMacAddress() == null || wifiRemote.getMacAddress().trim().length() == 0) {
                wifiRemote.setMacAddress(MacAddress.getHardwareAddress(wifiRemote.getIpAddress()));
            }
            // DiscoveryManager.getInstance throws an Error until init has been called, so the
            // catch initialises it with the remote's context.
            try {
                DiscoveryManager.getInstance();
            } catch (Error e) {
                DiscoveryManager.init(wifiRemote.getCtx());
            }

            DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);

            DiscoveryManager.getInstance().addListener(this);
            // The default platform services are replaced so that only WebOS and Netcast TVs are
            // found, both over SSDP.
            registerDeviceServices(new HashMap<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>>() {{
                put(WebOSTVService.class, SSDPDiscoveryProvider.class);
                put(NetcastTVService.class, SSDPDiscoveryProvider.class);
            }});

            DiscoveryManager.getInstance().start();
        }

        //Wait until connected, cancelled or timed out
        while (((LgTvWiFiRemote) wifiRemote).isConnecting() && !cancelled.get()) {
            // Polls every 3000 ms. onSuccess, onFail and onCancelled clear the connecting flag,
            // which ends the loop at its next check.
            Thread.sleep(3000);
            if(wifiRemote.isConnected()){
                break;
            }
            long CONNECT_TIMEOUT = 9000;//ms
            // Elapsed time counts from before discovery, and each sleep lasts at least 3000 ms.
            // The test therefore passes 9000 ms on the third pass if any time went by before the
            // loop, otherwise on the fourth, giving a failure after about 9 to 12 seconds that
            // onFail reports as ERR_UNREACHABLE.
            if ((System.currentTimeMillis() - connectStartTime) > CONNECT_TIMEOUT) {
                publishFailure(new NoRouteToHostException());
                break;
            }
        }

    }

    /**
     * Detaches from the device and the manager and clears the connecting flag before reporting
     * failure, so the execute loop stops and later events no longer reach this action.
     */
    @Override
    public void onCancelled(OnWifiConnectCallback onWifiConnectCallback, ConnectableDevice object) {
        if (object != null) {
            object.removeListener(this);
        }
        DiscoveryManager.getInstance().removeListener(this);
        ((LgTvWiFiRemote) wifiRemote).setIsConnecting(new AtomicBoolean(false));
        onWifiConnectCallback.onConnectFailed(0);
    }

    @Override
    public void onFail(OnWifiConnectCallback onWifiConnectCallback, Throwable reason) {
        // Reached when no device was found, e.g. the connect timed out during discovery.
        onFail(onWifiConnectCallback, reason, null);
    }

    /**
     * Cleans up the same way as onCancelled, then stores the device, possibly null, on the remote
     * and turns the reason into a callback code.
     */
    @Override
    public void onFail(OnWifiConnectCallback onWifiConnectCallback, Throwable reason, ConnectableDevice o) {
        if (o != null)
            o.removeListener(this);
        DiscoveryManager.getInstance().removeListener(this);

        ((LgTvWiFiRemote) wifiRemote).setIsConnecting(new AtomicBoolean(false));
        ((LgTvWiFiRemote) wifiRemote).setDevice(o);

        // Codes 401, 403 and 500 from the TV are treated as rejected credentials: the password is
        // cleared and the device is connected again before the credentials error is reported.
        if (reason instanceof ServiceCommandError) {
            ServiceCommandError error = (ServiceCommandError) reason;
            switch (error.getCode()) {
                case 401:
                case 403:
                case 500:
                    wifiRemote.setPassword(null);
                    connectDevice(o);
                    onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                    break;
                default:
                    onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
            }
        } else if (reason instanceof SecurityException) {
            onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
        } else if (reason instanceof NoRouteToHostException) {
            onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
        } else if (reason instanceof UnknownHostException) {
            onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if (reason instanceof IOException) {
            onWifiConnectCallback.onConnectFailed(2);
        } else {
            onWifiConnectCallback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback onWifiConnectCallback, ConnectableDevice connectableDevice) {
        // A success carrying no device is turned into an unreachable failure instead.
        if (connectableDevice == null) {
            publishFailure(new NoRouteToHostException());
        } else {
            connectableDevice.removeListener(this);
            DiscoveryManager.getInstance().removeListener(this);
            ((LgTvWiFiRemote) wifiRemote).setDevice(connectableDevice);
            ((LgTvWiFiRemote) wifiRemote).loadState();

            // The remote is registered on the event bus only after its device is stored and its
            // state loaded.
            OttoBus.register(wifiRemote);

            ((LgTvWiFiRemote) wifiRemote).setIsConnecting(new AtomicBoolean(false));
            onWifiConnectCallback.onDeviceConnected();
        }
    }

    /**
     * Clears current services loaded in discovery manager and loads passed services
     *
     * @param deviceServices a map with device services and their appropriate discovery providers
     */
    private void registerDeviceServices(HashMap<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>> deviceServices) {
        // Each default Connect SDK service and provider pair is unregistered by class name; pairs
        // whose classes cannot be loaded are skipped before the given pairs are registered.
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

    /**
     * Publishes success at once for a device that is already connected. Otherwise it records the
     * device with setResult, forces PIN code pairing and attaches this listener, so onDeviceReady,
     * onPairingRequired, onConnectionFailed and onDeviceDisconnected report the outcome. Any
     * exception thrown while connecting is published as a failure.
     */
    private void connectDevice(ConnectableDevice device) {
        if (device.isConnected()) {
            publishSuccess(device);


        } else {
            try {
                setResult(device);
                device.setPairingType(DeviceService.PairingType.PIN_CODE);
                device.addListener(this);
                device.connect();

            } catch (Exception e) {
                e.printStackTrace();
                publishFailure(e);
            }
        }
    }

    @Override
    public void onDeviceReady(ConnectableDevice device) {
        // A ready device counts as connected only if it also passes isDeviceCapable; otherwise it
        // goes through connectDevice.
        if (device.isConnected() && LgTvWiFiRemote.isDeviceCapable(device)) {
            publishSuccess(device);

        } else {
            connectDevice(device);
        }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        device.removeListener(this);
        // Reported as NoRouteToHostException, which onFail maps to ERR_UNREACHABLE.
        publishFailure(new NoRouteToHostException(), device);


    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        Log.e("#LG CONNECT", "pairing required: " + service.getServiceName() + ", " + pairingType.name());
        switch (pairingType) {
            // First-screen pairing only logs. No result is published here, so the outcome comes
            // from later device callbacks or from the execute timeout.
            case FIRST_SCREEN:

                Log.e("2ndScreenAPP", "Prompt");
                break;
            case PIN_CODE:

                Log.e("2ndScreenAPP", "Pin Code");

                // A blank password publishes a SecurityException, which onFail reports as
                // ERR_INCORRECT_CREDENTIALS; otherwise the stored password is sent as the PIN.
                if (wifiRemote.getPassword() == null || wifiRemote.getPassword().trim().length() == 0) {
                    Log.e("2ndScreenAPP", "Pin Code" + "########");
                    publishFailure(new SecurityException(), device);
                } else {
                    service.sendPairingKey(wifiRemote.getPassword());
                }
                break;
            case NONE:

                publishSuccess(device);
                break;
            default:

                // UnsupportedOperationException matches none of onFail's specific branches and
                // ends as ERR_EXCEPTION.
                publishFailure(new UnsupportedOperationException());
                Log.e("2ndScreenAPP", "unknown");
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {

        // The ServiceCommandError reaches onFail's status code switch together with the device.
        publishFailure(error, device);
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        String macAddress = MacAddress.getHardwareAddress(device.getIpAddress());
        // A device is connected only if its MAC, resolved from its IP, equals the remote's stored
        // MAC and it passes isDeviceCapable.
        if (wifiRemote.getMacAddress().equals(macAddress)) {
            if (LgTvWiFiRemote.isDeviceCapable(device)) {

                connectDevice(device);
            }
        }
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        String macAddress = MacAddress.getHardwareAddress(device.getIpAddress());
        // Same test as onDeviceAdded, so an update for the matching TV can run connectDevice
        // again.
        if (wifiRemote.getMacAddress().equals(macAddress)) {
            if (LgTvWiFiRemote.isDeviceCapable(device)) {

                connectDevice(device);
            }
        }
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        device.removeListener(this);
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {

        DiscoveryManager.getInstance().removeListener(this);
        // The discovery error reaches onFail with no device, going through the same status code
        // switch.
        publishFailure(error);
    }
}
