package com.cydero.remot.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.R;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.uiwifi.WifiRemoteOAuthActivity;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.insteon.InsteonWiFiRemote;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.ottoevents.InsteonAuthComplete;
import com.cydero.remot.wifi.ottoevents.LifxAuthComplete;
import com.cydero.remot.wifi.ottoevents.NestAuthComplete;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.xbmc.Logger;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;

public class WifiRemoteHelper {

    BaseActivity activity;

    public void verifyAndSaveRemote(final WifiRemote rmt, boolean... showLoaders) {

        try {
            Analytics.sendUserEvent("user", "wifi_discovery", "attempt_save", RemoteType.findByWifiRemote(rmt).name(), rmt.getName(), "", "");
        } catch (Exception e) {
        }

        boolean showLoader = false;
        if (showLoaders.length == 0 || showLoaders.length > 0 && showLoaders[0])
            showLoader = true;
        if (showLoader) activity.showLoading();
        if (rmt instanceof PlexWiFiRemote) {
            final PlexWiFiRemote plex = (PlexWiFiRemote) rmt;
            Log.e("#plex", "connecting");
            if (showLoader) {
                activity.showLoading(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        plex.stopDeviceConnection();
                    }
                });
            }

            plex.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    savePlexRemote(rmt);
                }

                public void onConnectFailed(int reason) {
                    showConnectionFailedMessage(reason);
                    Log.e("#plex", "connect failed, reason: " + reason);
                }
            });
        } else if (rmt instanceof PhilipsHueWiFiRemote) {
            final PhilipsHueWiFiRemote philipsHueWiFiRemote = (PhilipsHueWiFiRemote) rmt;
            Log.e("#philipshue", "connecting");
            if (showLoader) {
                activity.showLoading(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        philipsHueWiFiRemote.stopDeviceConnection();
                    }
                });
            }

            philipsHueWiFiRemote.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    savePhilipsHueRemote((PhilipsHueWiFiRemote) rmt);
                }

                public void onConnectFailed(int reason) {
                    Log.e("#philipshue", "connect failed, reason: " + reason);
                    showConnectionFailedMessage(reason);
                }
            });
        } else if (rmt instanceof LifxWiFiRemote) {

            final LifxWiFiRemote lifxWiFiRemote = (LifxWiFiRemote) rmt;
            Logger.e("#lifx", "connecting");
            if (showLoader) {
                activity.showLoading(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        lifxWiFiRemote.stopDeviceConnection();
                    }
                });
            }

            lifxWiFiRemote.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    saveLifxRemote((LifxWiFiRemote)rmt);
                }

                public void onConnectFailed(int reason) {
                    Log.e("#lifx", "connect failed, reason: " + reason);
                    showConnectionFailedMessage(reason);
                }
            });
        } else if (rmt instanceof InsteonWiFiRemote) {

            final InsteonWiFiRemote insteonRemote = (InsteonWiFiRemote) rmt;
            insteonRemote.connect(new OnWifiConnectCallback() {

                {
                    OttoBus.register(this);
                }

                public void onDeviceConnected() {

                    try {
                        OttoBus.unregister(this);
                    } catch (Exception e) {
                    }

                    saveInsteonRemote(rmt);
                }

                public void onConnectFailed(int reason) {

                    // 4: the device needs authorization first
                    if (reason == 4) {
                        startInsteonAuth();
                    } else {
                        showConnectionFailedMessage(reason);
                        try {
                            OttoBus.unregister(this);
                        } catch (Exception e) {
                        }
                    }
                }

                @Subscribe
                public void onAuthComplete(InsteonAuthComplete event) {

                    Debug.d("#INSTEON AUTH COMPLETE");
                    OttoBus.unregister(this);

                    rmt.setUsername(event.refreshToken);
                    rmt.setPassword(event.authToken);

                    if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
                        rmt.connect(this);
                }
            });
        } else if (rmt instanceof LifxHttpWiFiRemote) {

            final LifxHttpWiFiRemote lifxRemote = (LifxHttpWiFiRemote) rmt;
            lifxRemote.connect(new OnWifiConnectCallback() {

                {
                    OttoBus.register(this);
                }

                public void onDeviceConnected() {

                    try {
                        OttoBus.unregister(this);
                    } catch (Exception e) {
                    }

                    Debug.d("LIFX BEFORE SAVE");
                    saveLifxHttpRemote(rmt);
                }

                public void onConnectFailed(int reason) {

                    // 4: the device needs authorization first
                    if (reason == 4) {
                        startLifxAuth();
                    } else {
                        showConnectionFailedMessage(reason);
                        try {
                            OttoBus.unregister(this);
                        } catch (Exception e) {
                        }
                    }
                }

                @Subscribe
                public void onAuthComplete(LifxAuthComplete event) {

                    Debug.d("#LIFX AUTH COMPLETE");

                    OttoBus.unregister(this);

                    rmt.setUsername(event.refreshToken);
                    rmt.setPassword(event.authToken);
                    rmt.setCtx(WifiRemoteHelper.this.activity);

                    if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
                        rmt.connect(this);
                }
            });
        } else if (rmt instanceof NestWiFiRemote) {

            final NestWiFiRemote nestWiFiRemote = (NestWiFiRemote) rmt;
            nestWiFiRemote.connect(new OnWifiConnectCallback() {

                {
                    OttoBus.register(this);
                }

                public void onDeviceConnected() {

                    Debug.d("#NEST WIFI HELPER CONNECTED");
                    try {
                        OttoBus.unregister(this);
                    } catch (Exception e) {
                    }

                    saveNestRemote(rmt);
                }

                public void onConnectFailed(int reason) {

                    // 4: the device needs authorization first
                    if (reason == 4) {
                        startNestAuth();
                    } else {
                        showConnectionFailedMessage(reason);
                        try {
                            OttoBus.unregister(this);
                        } catch (Exception e) {
                        }
                    }
                }

                @Subscribe
                public void onAuthComplete(NestAuthComplete event) {
                    OttoBus.unregister(this);
                    rmt.setPassword(event.token);
                    if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
                        rmt.connect(this);
                }
            });
        } else if (rmt instanceof SonyAndroidTvWifiRemote) {

            final SonyAndroidTvWifiRemote androidTv = (SonyAndroidTvWifiRemote) rmt;
            Log.e("# sony android Tv", "connecting");
            androidTv.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    saveSonyAndroidTvRemote((SonyAndroidTvWifiRemote) rmt);
                }

                public void onConnectFailed(int reason) {
                    Log.e("#android Tv", "connect failed, reason: " + reason);
                    promptAndroidTvPairingCode(androidTv);
                }
            });
        } else if (rmt instanceof AndroidTvWifiRemote) {
            final AndroidTvWifiRemote androidTv = (AndroidTvWifiRemote) rmt;
            Log.e("#android Tv", "connecting");
            androidTv.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    saveAndroidTvRemote((AndroidTvWifiRemote) rmt);
                }

                public void onConnectFailed(int reason) {
                    Log.e("#android Tv", "connect failed, reason: " + reason);
                    promptAndroidTvPairingCode(androidTv);
                }
            });
        } else if (rmt instanceof LgTvWiFiRemote) {
            Log.e("#lgtv", "connecting");
            Log.e("#lgtv", "remote: " + rmt.getClass());

            if (showLoader) {
                activity.showLoading(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        rmt.stopDeviceConnection();
                    }
                });
            }

            rmt.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    saveLgTvRemote(rmt);
                }

                public void onConnectFailed(final int reason) {
                    onConnectFailedLG(rmt, reason);
                    Log.e("#lgtv", "connect failed, reason: " + reason);
                }
            });
        } else {
            rmt.connect(new OnWifiConnectCallback() {
                public void onDeviceConnected() {
                    executeSave(rmt);
                }

                public void onConnectFailed(int reason) {
                    Log.e("#connect failed", "reason: " + reason);
                    handleOnConnectFailed(rmt, reason);
                }
            });
        }
    }
	private void promptAndroidTvPairingCode(final WifiRemote wrem) {

        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setMessage("Please enter the PIN code you see on your TV").setTitle(activity.getString(R.string.information));
        popup.setOKLeftButton(activity.getString(R.string.ok)).setCancelRightButton(activity.getString(R.string.cancel));
        popup.setEditorHint("pin code");
        popup.addEditView(new PopupBuilder.IDialogDataReturn() {
            public boolean ok() {
                popup.hide();
                return true;
            }

            public boolean cancel() {
                popup.hide();
                return false;
            }

            public void onDataReturned(String data) {
                wrem.setPassword(data);
                popup.hide();
            }
        });

        popup.display();
    }

    private void promptVncAuth(final WifiRemote wrem) {

        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setMessage("Please enter the password for the VNC authentication").setTitle(activity.getString(R.string.information));
        popup.setOKLeftButton(activity.getString(R.string.ok)).setCancelRightButton(activity.getString(R.string.cancel));
        popup.setEditorHint("password");
        popup.addEditView(new PopupBuilder.IDialogDataReturn() {
            public boolean ok() {
                popup.hide();
                return true;
            }

            public boolean cancel() {
                popup.hide();
                return false;
            }

            public void onDataReturned(String data) {
                wrem.setPassword(data);
                popup.hide();
            }
        });

        popup.display();
    }

    private void startInsteonAuth() {
        try {
            String insteonAuthUrl = "https://connect.insteon.com/api/v2/oauth2/auth?client_id=%s&state=state&response_type=code&redirect_uri=%s";
            insteonAuthUrl = String.format(insteonAuthUrl, URLEncoder.encode(InsteonWiFiRemote.INTEON_API_KEY, "UTF-8"), URLEncoder.encode("https://www.remote-app.example/insteon/auth.php", "UTF-8"));
            Debug.d("#INSTEON AUTH " + insteonAuthUrl);
            Intent intent = new Intent(activity, WifiRemoteOAuthActivity.class);
            intent.putExtra("AUTH_URL_KEY", insteonAuthUrl);
            intent.putExtra("customTitle", "Authorize your Insteon");
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void startLifxAuth() {

			String lifxAuthUrl = "https://cloud.lifx.com/oauth/authorize";
            lifxAuthUrl += "?client_id=YOUR_LIFX_CLIENT_ID";
            lifxAuthUrl += "&state=hstAvdgdvPtalNNmt";
            lifxAuthUrl += "&scope=remote_control:all&response_type=code";

            Intent intent = new Intent(activity, WifiRemoteOAuthActivity.class);
            intent.putExtra("AUTH_URL_KEY", lifxAuthUrl);
            intent.putExtra("customTitle", "Authorize your Lifx");
            activity.startActivity(intent);

    }

    private void startNestAuth() {

        String nestAuthUrl = "https://home.nest.com/login/oauth2?client_id=YOUR_NEST_CLIENT_ID&state=STATE";
        Intent intent = new Intent(activity, WifiRemoteOAuthActivity.class);
        intent.putExtra("AUTH_URL_KEY", nestAuthUrl);
        intent.putExtra("customTitle", "Authorize your Nest");
        activity.startActivity(intent);

    }

}
