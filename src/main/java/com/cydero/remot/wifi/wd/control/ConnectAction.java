/*
 * Finds and binds a WD TV box over UPnP for the remote this action runs against. execute registers
 * a DeviceChangeListener on the remote's shared ControlPoint, passes it the devices the control
 * point already knows, starts discovery and then polls the answered flag. A match is a
 * MediaRenderer whose model name holds "wd" and "tv" and whose MAC equals the stored one; it is
 * stored as a WdTvDevice on the remote and success is published, which onSuccess reports as
 * onDeviceConnected. A timeout throws NoRouteToHostException, which onFail turns into an error
 * code, and the listener is removed on every exit.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {
    /** Set once deviceAdded has reported the outcome; execute waits for it. */
    private final AtomicBoolean answered = new AtomicBoolean(false);
    /**
     * Milliseconds that execute waits for a matching box after starting the control point.
     */
    private static final long DISCOVERY_TIMEOUT = 5000;

    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable error) {
        // The order matters: NoRouteToHostException and UnknownHostException are both
        // IOExceptions, so they must be tested before the general IOException branch, or every
        // network error would read as ERR_WIFI_NOT_CONNECTED. The discovery timeout lands in this
        // first branch.
        if (error instanceof NoRouteToHostException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
        } else if (error instanceof UnknownHostException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if (error instanceof IOException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        } else listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
    }

    public ConnectAction(OnWifiConnectCallback listener, Void... params) {
        super(listener, null, params);
    }

    @Override
    public void execute(Void... params) throws InterruptedException, NoRouteToHostException {
        Debug.d("WdTv.ConnectAction", "trying to connect to: " + wifiRemote.getIpAddress() + ":" + wifiRemote.getPort());


        final WdTvWifiRemote rmt = (WdTvWifiRemote) wifiRemote;

        final ControlPoint mControlPoint = rmt.getControlPoint();
        mControlPoint.setNMPRMode(true);
        // With UPnP limited to IPv4, the location parsing in deviceAdded, which cuts the host at
        // the last colon, sees plain IPv4 hosts.
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

        DeviceChangeListener listener = new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device dev) {

                // Appending "" turns a null model name into "null", which holds neither "wd" nor
                // "tv", so such a device is skipped instead of throwing.
                String deviceType = (dev.getModelName() + "").toLowerCase().trim();

                if (dev.getDeviceType().trim()
                        .contains("urn:schemas-upnp-org:device:MediaRenderer:1")
                        && deviceType.contains("wd") && deviceType.contains("tv")) {

                    String location = dev.getLocation()
                            .replace("http://", "");
                    String hostPort = location.substring(0, location.lastIndexOf("/")); // cut everything behind last "/"
                    String ip = hostPort.substring(0, location.lastIndexOf(":"));
                    Debug.d("WdTv", " IP " + ip);
                    // The box is matched by the MAC looked up from its IP, so the IP found by
                    // discovery need not equal the IP stored on the remote.
                    String mac = MacAddress.getHardwareAddress(ip);
                    Debug.d("WdTv", " MAC " + mac);

                    // Only the box with the stored MAC is bound. Any other matching WD TV is
                    // skipped; if none matches, the timeout reports failure code 1 through onFail.
                    if (mac.equals(wifiRemote.getMacAddress())){
                        WdTvDevice device = new WdTvDevice(dev);
                        ((WdTvWifiRemote)wifiRemote).setCurrentControlledDevice(device);
                        // publishSuccess runs before answered is set, so execute cannot stop
                        // polling and return ahead of it.
                        publishSuccess();
                        answered.set(true);
                    } else {
                        Debug.d("WdTv", " skipping device with MAC " + mac);
                    }
                }
            }

            @Override
            public void deviceRemoved(Device arg0) {
            }
        };

        mControlPoint.addDeviceChangeListener(listener);
        try {

        // report already added devices
        if (mControlPoint.getDeviceList() != null) {
            DeviceList devList = mControlPoint.getDeviceList();
            for (int j = 0; j < devList.size(); j++) {
                Debug.d("upnp", "reporting previously added devices: "
                        + devList.getDevice(j)
                        .getFriendlyName());
                // Devices found before the listener was added are fed through the same listener,
                // so a box the control point already knows can still be matched.
                listener.deviceAdded(devList.getDevice(j));
            }
        }

        // The outcome is reported only from deviceAdded, so execute waits for it (returning
        // earlier would report success at once), up to DISCOVERY_TIMEOUT ms, after which no box
        // answered. Start errors are ignored.
        try {
            mControlPoint.start();
        } catch (Exception e) {
            // do nothing
        }
        // Polling every 100 ms gives about 50 checks before the deadline; answered is an
        // AtomicBoolean so that a write made in deviceAdded is seen by this polling loop.
        long giveUp = System.currentTimeMillis() + DISCOVERY_TIMEOUT;
        while (!answered.get()) {
            if (System.currentTimeMillis() > giveUp) {
                throw new NoRouteToHostException();
            }
            Thread.sleep(100);
        }
        } finally {
            // Removing the listener on success and on timeout stops later discoveries on the
            // shared control point from calling this finished action's deviceAdded.
            mControlPoint.removeDeviceChangeListener(listener);
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback listener, Void result) {
        listener.onDeviceConnected();
    }
}
