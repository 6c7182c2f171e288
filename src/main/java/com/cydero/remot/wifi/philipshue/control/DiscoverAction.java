/*
 * Runs a Hue bridge search and reports each access point found to an OnWifiDiscoveryListener.
 * execute starts the SDK search manager and blocks while isRunning is true; a 30 s timer clears
 * it, and so does a 3 s timer started for each access point in onAccessPointsFound, so a search
 * with results ends about 3 s after they arrive. Each found access point is passed to
 * publishProgress, and onProgress reports one as a Philips Hue remote on port 80. onFail,
 * onSuccess and onCancelled unregister this listener, report to the callback and clear isRunning.
 */
package com.cydero.remot.wifi.philipshue.control;

import android.os.Build;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.auth.InvalidCredentialsException;

public class DiscoverAction extends RemoteAction<PHHueSDK, OnWifiDiscoveryListener, PHAccessPoint, Void> implements PHSDKListener {

    private static final String TAG = DiscoverAction.class.getSimpleName();

    public DiscoverAction(PHHueSDK phHueSDK , OnWifiDiscoveryListener callback)
    {
        super(callback, null, phHueSDK);
    }

    @Override
    protected boolean canExecute()
    {
        // At least one parameter is required because the handlers read getParams()[0] as the SDK.
        return super.canExecute() && getParams() != null && getParams().length > 0;
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener dialog)
    {
        dialog.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable reason)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        // Only a NoRouteToHostException is reported, as ERR_OTHER; any other reason clears the
        // flag without a listener call.
        if(reason instanceof NoRouteToHostException)
        {


            listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_OTHER);
        }
        isRunning.set(false);
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void result)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        listener.onWifiScanStopped();
        isRunning.set(false);

    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener onWifiDiscoveryListener, Void aVoid)
    {
        final PHHueSDK phHueSDK = getParams()[0];
        phHueSDK.getNotificationManager().unregisterSDKListener(this);
        onWifiDiscoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);

        isRunning.set(false);
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener listener, PHAccessPoint... progress)
    {
        // Only the first access point of a call is used; the port "80" and the name are fixed, and
        // the last argument is null.
        PHAccessPoint remote = progress[0];
        listener.onWifiRemoteDiscovered(remote.getIpAddress(),"80",remote.getMacAddress(), "Philips hue", RemoteType.PHILIPS_HUE, null);
    }

    @Override
    public void execute(PHHueSDK... params) throws InterruptedException
    {
        isRunning.set(true);
        // The SDK service with id 1 is cast to the search manager; the same lookup is repeated in
        // onAccessPointsFound.
        PHBridgeSearchManager sm = (PHBridgeSearchManager) params[0].getSDKService((byte) 1);
        sm.search(true, true);

        // The true argument makes the timer thread a daemon; after 30000 ms (30 s) its task clears
        // isRunning, ending the wait even if nothing is found.
        Timer searchMonitor = new Timer("SearchMonitor", true);
        searchMonitor.schedule( new TimerTask() {

            @Override
            public void run() {
                isRunning.set(false);
            }

        } , 30000 );
        // Ends on the 30 s timer, a per-access-point 3 s timer, or an outcome handler clearing the
        // flag.
        while (isRunning.get())
        {
            //do nothing, just wait here
        }
        // Discards the 30 s task if the wait ended earlier, so it cannot run later.
        searchMonitor.cancel();
    }
    /**
     * Shared by the loop in execute, the timer threads and the callbacks; AtomicBoolean makes each
     * set visible to the loop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) {
    }

    @Override
    public void onBridgeConnected(PHBridge b, String username) {
            // Discovery only logs a connected bridge's name and leaves isRunning as it is.
            Debug.w(TAG, "Found bridge: " +b.getResourceCache().getBridgeConfiguration().getName());
    }

    @Override
    public void onAuthenticationRequired(PHAccessPoint accessPoint) {
        Debug.w(TAG,"Authentication Required.");


    }

    @Override
    public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
        final PHHueSDK phHueSDK = getParams()[0];

        if(accessPoints != null && accessPoints.size()>0)
        {
            Debug.w(TAG,"Access Points Found. " + accessPoints.size());

            for(final PHAccessPoint ap:accessPoints)
            {
                Debug.w(TAG,"Access Point: IP:" + ap.getIpAddress() + " MAC: "+ ap.getMacAddress() + " U: " + ap.getUsername());
                publishProgress(ap);
                //add a timer
                final Timer discoveryMonitor = new Timer("DiscoveryMonitor", true);
                // One 3000 ms timer per access point; with two found, both fire near 3 s and the
                // first clears isRunning, so discovery ends then.
                discoveryMonitor.schedule( new TimerTask() {

                    @Override
                    public void run()
                    {
                        // Each task cancels its own DiscoveryMonitor when it fires.
                        discoveryMonitor.cancel();
                        isRunning.set(false);
                    }

                } , 3000 );
            }

            // Replaces the SDK's stored list with this batch, so it holds only the latest results.
            phHueSDK.getAccessPointsFound().clear();
            phHueSDK.getAccessPointsFound().addAll(accessPoints);
        }else
        {
            // Null or empty result: on API level 9 (GINGERBREAD) or later a second search with
            // other flags starts, and isRunning is left for the 30 s timer or a later result to
            // clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService((byte) 1);
                sm.search(false, false, true);
            }
        }
    }


    @Override
    public void onError(int code, final String message) {
        // Same code-to-exception mapping as ConnectAction; of these types, onFail here reports
        // only NoRouteToHostException, which comes from code 22.
        Debug.e(TAG,"on Error Called : " + code + ":" + message);

        //here we handle the errors
        switch(code)
        {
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
