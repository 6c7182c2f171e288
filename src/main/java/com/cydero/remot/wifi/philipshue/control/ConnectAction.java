/*
 * Connects the Hue SDK to the bridge whose IP and MAC are stored on the remote, and reports the
 * outcome to an OnWifiConnectCallback. execute builds an access point and asks the SDK to connect,
 * unless it is already connected or this instance already asked for that IP, then blocks while
 * isRunning is true. The SDK listener methods drive the rest: onAuthenticationRequired starts
 * pushlink, onBridgeConnected selects the bridge and clears isRunning, and onError turns handled
 * codes into exceptions for publishFailure. onFail, onSuccess and onCancelled unregister this
 * listener, report to the callback and clear isRunning.
 */
package com.cydero.remot.wifi.philipshue.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;

public class ConnectAction extends RemoteAction<PHHueSDK, OnWifiConnectCallback, PHAccessPoint, Void> implements PHSDKListener {

    private static final String TAG = ConnectAction.class.getSimpleName();
    /**
     * IPs for which this instance has already called connect; with two executes for the same
     * unconnected bridge, only the first issues a connect request and the second just waits.
     */
    private Set<String> ipAuthenticationInProgress = new HashSet<>();

    public ConnectAction(PHHueSDK phHueSDK , OnWifiConnectCallback callback)
    {

        super(callback, null, phHueSDK);
    }

    @Override
    protected boolean canExecute()
    {
        // At least one parameter is required because every handler here reads getParams()[0] as
        // the SDK instance.
        return super.canExecute() && getParams() != null && getParams().length > 0;
    }



    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable reason)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        // The exception type picks the error code: InvalidCredentialsException gives
        // ERR_INCORRECT_CREDENTIALS, NoRouteToHostException ERR_WIFI_NOT_CONNECTED,
        // UnknownHostException ERR_INCORRECT_TARGET, and HttpException or anything else
        // ERR_EXCEPTION.
        if(reason instanceof InvalidCredentialsException)
        {


            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
        }else if(reason instanceof NoRouteToHostException)
        {


            listener.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        }else if(reason instanceof UnknownHostException)
        {

            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        }else if(reason instanceof HttpException)
        {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
        else
        {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
        // Cleared last so the wait loop in execute ends only after the callback has been told.
        isRunning.set(false);
    }

    @Override
    public void onSuccess(OnWifiConnectCallback listener, Void result)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        listener.onDeviceConnected();
        isRunning.set(false);

    }

    @Override
    public void onCancelled(OnWifiConnectCallback onWifiDiscoveryListener, Void aVoid)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        // A cancel has no code of its own and is reported as a generic ERR_EXCEPTION.
        onWifiDiscoveryListener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);

        isRunning.set(false);
    }

    @Override
    public void execute(PHHueSDK... params) throws InterruptedException
    {
        isRunning.set(true);


        PHAccessPoint ap = new PHAccessPoint();
        // The bridge is identified by the IP and MAC stored on the remote; the SDK comes from
        // getParams()[0], not from the params argument.
        ap.setIpAddress(wifiRemote.getIpAddress());
        ap.setMacAddress(wifiRemote.getMacAddress());
        final PHHueSDK phHueSDK = getParams()[0];
        if (!phHueSDK.isAccessPointConnected(ap))
        {
            Debug.d(TAG,"AP not connected.");
            Debug.d(TAG,"Auth in progress for " + ap.getIpAddress());
            for(String key : ipAuthenticationInProgress)
            {
                Debug.d(TAG,"\tIP:"+key);
            }
            Debug.d(TAG,"/Auth in progress:");

            // Only the first request for an IP calls connect; a later one logs and skips it but
            // still falls into the wait below until a callback clears isRunning.
            if(!ipAuthenticationInProgress.contains(ap.getIpAddress()))
            {
                Debug.d(TAG,"Requesting connection for " + ap.getIpAddress());
                ipAuthenticationInProgress.add(ap.getIpAddress());
                connect(ap);
            }
            else
            {
                Debug.d(TAG,"not requesting connection for {"+ap.getIpAddress()+"}, it was already in progress");
            }
        }
        else
        {
            // Already connected, so the flag is cleared and the loop below exits at once.
            isRunning.set(false);
        }
        // Blocks the calling thread until onBridgeConnected, onFail, onSuccess or onCancelled sets
        // isRunning to false.
        while(isRunning.get() ){
            //wait here
        }
    }

    /**
     * Shared between the thread in execute and the threads delivering callbacks; AtomicBoolean
     * makes each set visible to the spinning loop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Connects to the given access point, using a default username when none is stored.
     */
    private void connect(PHAccessPoint ap){

        String un = wifiRemote.getUsername();
        // A null or empty stored name is replaced and written back to the remote so later connects
        // reuse it; onBridgeConnected overwrites it with the username the SDK reports.
        if(un == null || un.equals("")){
            un = "SmartRemoteAnymote";

            wifiRemote.setUsername(un);
        }
        ap.setUsername(un);
        Debug.w(TAG,"Connecting with username . . . " + ap.getUsername());
        getParams()[0].connect(ap);

    }

    @Override
    public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) {
    }

    @Override
    public void onBridgeConnected(PHBridge b, String username) {
        Debug.w(TAG, "onBridgeConnected");

        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.setSelectedBridge(b);
        phHueSDK.enableHeartbeat(b, 10000L);
        // Heartbeat every 10000 ms (10 s); the last-heartbeat map is seeded with the current time,
        // keyed by the bridge's configured IP.
        phHueSDK.getLastHeartbeat().put(b.getResourceCache().getBridgeConfiguration().getIpAddress(),  System.currentTimeMillis());

        isRunning.set(false);
        wifiRemote.setUsername(username);
    }

    @Override
    public void onAuthenticationRequired(PHAccessPoint accessPoint) {
        Debug.w(TAG,"Authentication Required.");

        PHHueSDK phHueSDK = getParams()[0];
        // Starts pushlink for the access point the SDK reports; isRunning stays true, so execute
        // keeps waiting for onBridgeConnected or an onError failure.
        phHueSDK.startPushlinkAuthentication(accessPoint);

    }

    @Override
    public void onAccessPointsFound(List<PHAccessPoint> accessPoint) {
            //do nothing
    }


    @Override
    public void onError(int code, final String message) {
        // Handled codes become exceptions of the types onFail maps, e.g. code 22 becomes
        // NoRouteToHostException and so ERR_WIFI_NOT_CONNECTED; codes not listed are only logged
        // and leave isRunning unchanged.
        Debug.e(TAG,"on Error Called : " + code + ":" + message);

        //here we handle the errors
        switch(code)
        {
            // Code 1 takes the same path as PUSHLINK_AUTHENTICATION_FAILED.
            case 1:
            case PHMessageType.PUSHLINK_AUTHENTICATION_FAILED:
                Debug.w(TAG,"Authenticaton failed . . . " );
                publishFailure(new InvalidCredentialsException());
                break;
            case 22: //no connection
                Debug.w(TAG,"On No Connection");
                publishFailure(new NoRouteToHostException());
                break;

            case PHMessageType.BRIDGE_NOT_RESPONDING:
                Debug.w(TAG,"Bridge Not Responding . . . ");
                publishFailure(new UnknownHostException());
                break;

        case PHMessageType.BRIDGE_NOT_FOUND:
                Debug.w(TAG,"Bridge Not Found . . . ");
            publishFailure(new UnknownHostException());
            // falls through
            default:
            Debug.w(TAG,"Other error not handled . . . ");

                break;
        }
    }

    @Override
    public void onConnectionResumed(PHBridge bridge) {
    }

    @Override
    public void onConnectionLost(PHAccessPoint accessPoint) {
    }

    @Override
    public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
    }


}
