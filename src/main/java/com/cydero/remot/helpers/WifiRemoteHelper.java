package com.cydero.remot.helpers;
import android.util.Log;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.OnBoardingActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.androidtv.AndroidTvWifiRemote;
import com.cydero.remot.wifi.androidtv.SonyAndroidTvWifiRemote;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoInsightWiFiRemote;
import com.cydero.remot.wifi.belkin.WemoLinkWiFiRemote;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.chromecast.ChromecastWifiRemote;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.generic.AmikoWiFiRemote;
import com.cydero.remot.wifi.generic.DirecTVWifiRemote;
import com.cydero.remot.wifi.generic.FreeBoxWifiRemote;
import com.cydero.remot.wifi.generic.OnkyoWiFiRemote;
import com.cydero.remot.wifi.generic.SharpTvWiFiRemote;
import com.cydero.remot.wifi.generic.Systemline7WiFiRemote;
import com.cydero.remot.wifi.insteon.InsteonWiFiRemote;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.lgtv.LgTvWiFiRemote;
import com.cydero.remot.wifi.lgtvold.LgOldWifiRemote;
import com.cydero.remot.wifi.limitlessled.LimitlessLedWiFiRemote;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;
import com.cydero.remot.wifi.orvibo.OrviboWifiRemote;
import com.cydero.remot.wifi.philipstv.PhilipsTvWifiRemote;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonysmarttv.SonySmartTvWifiRemote;
import com.cydero.remot.wifi.tcplights.TcpLightsWifiRemote;
import com.cydero.remot.wifi.tivo.TivoWiFiRemote;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;
import com.cydero.remot.wifi.xbmc.Logger;
import com.cydero.remot.wifi.xbmc.XBMCRemote;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;
import java.util.ArrayList;

/**
 * Helper that saves a connected WiFi remote through a save routine chosen by its class, and turns
 * connect failures into popups or password/PIN prompts on the owning activity.
 */
public class WifiRemoteHelper {

	BaseActivity activity;

	/**
	 * Fills the preferred-feature list at once, so every new helper starts with the full list.
	 */
	public WifiRemoteHelper(BaseActivity act) {
		activity = act;
		initPreferedFeatures();
	}

	/**
	 * Preferred features in insertion order. The list is final, but its contents can still be
	 * changed.
	 */
	public final ArrayList<WifiFeature> PREFFERED_TV_FEATURES = new
	ArrayList<WifiFeature>();

	/**
	 * This only appends. A second call, from outside or elsewhere, adds every feature again as a
	 * duplicate.
	 */
	public void initPreferedFeatures() {
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_POWEROFF);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HOME);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_MENU);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_EXIT);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_STOP);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_PLAY);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_PAUSE);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_NEXT_TRACK);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_PREV_TRACK);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_BACK);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HDMI);
		PREFFERED_TV_FEATURES.add(WifiFeature.SCROLL_ASPECT_RATIO);
		PREFFERED_TV_FEATURES.add(WifiFeature.MODE_REPEAT);
		PREFFERED_TV_FEATURES.add(WifiFeature.MODE_SHUFFLE);
		PREFFERED_TV_FEATURES.add(WifiFeature.TOGGLE_CROSSFADE);
		PREFFERED_TV_FEATURES.add(WifiFeature.TOGGLE_FULLSCREEN);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HDMI1);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HDMI2);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HDMI3);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_HDMI4);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_EJECT);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_INFO);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_SEARCH);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_INSTANT_REPLAY);
		PREFFERED_TV_FEATURES.add(WifiFeature.FULL_KEYBOARD);
		PREFFERED_TV_FEATURES.add(WifiFeature.SEND_STRING_TEXT);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_MUTE);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_CHANNEL_LIST);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_FAST_FORWARD);
		PREFFERED_TV_FEATURES.add(WifiFeature.KEY_FAST_BACKWARD);
	}

	/**
	 * This is taken once when the class loads and shared by all instances; executeSave refreshes
	 * it.
	 */
	public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

	/**
	 * These are the connect failure codes used below: 3 means incorrect target and 4 means
	 * incorrect username or password, which triggers the password and PIN prompts. Any code
	 * outside 0 to 4 maps to "unknown".
	 */
	public static String reasonToString(int reason) {
		switch (reason) {
		case 0:
			return "unknown exception";
		case 1:
			return "unreachable target";
		case 2:
			return "not connected to WiFi";
		case 3:
			return "incorrect target";
		case 4:
			return "incorrect username or password";
		default:
			return "unknown";
		}
	}

	public void showConnectionFailedMessage(int reason) {
		activity.showPopupMessage("Could not connect. Reason: " + reasonToString(reason),
				activity.getString(R.string.error), null);
	}

	/**
	 * Wemo Link and Wemo Insight are exclusive branches, and Link is tested first. The remaining
	 * checks are independent ifs, so an object that is an instance of several listed types runs
	 * every matching save, in this order. A type not listed here is not saved at all.
	 */
	public void executeSave(WifiRemote rmt) {

		// Reads the screen width again before each save, so code reading WIDTH_CELLS during the
		// save sees the current value rather than the one from class load.
		WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

		if (rmt instanceof WemoLinkWiFiRemote) {
			saveWemoLinkRemote(rmt);
		} else if (rmt instanceof WemoInsightWiFiRemote) {
			saveWemoInsightRemote(rmt);
		} else {
			if (rmt instanceof SonosWifiRemote) {

				saveSonosRemote(rmt);
			}
			if (rmt instanceof SamsungTVWifiRemote) {
				saveSamsungSmartTvRemote(rmt);
			}
			if (rmt instanceof PhilipsTvWifiRemote) {
				savePhilipsTvRemote(rmt);
			}
			if (rmt instanceof RokuWifiRemote) {
				saveRokuRemote(rmt);
			}
			if (rmt instanceof BoxeeWiFiRemote) {
				saveBoxeeRemote(rmt);
			}
			if (rmt instanceof AppleTvWiFiRemote) {
				saveAppleTvRemote((AppleTvWiFiRemote) rmt);
			}
			if (rmt instanceof ITunesWiFiRemote) {
				saveItunesRemote((ITunesWiFiRemote) rmt);
			}
			if (rmt instanceof LimitlessLedWiFiRemote) {
				saveLimitlessLedRemote(rmt);
			}
			if (rmt instanceof YamahaWifiRemote) {
				saveYamahaRemote(rmt);
			}
			if (rmt instanceof FireTvWifiRemote) {
				saveFireTvRemote((FireTvWifiRemote) rmt);
			}
			if (rmt instanceof DenonWifiRemote) {
				saveDenonRemote((DenonWifiRemote) rmt);
			}
			if (rmt instanceof DenonUpnpWifiRemote) {
				saveDenonUpnpRemote((DenonUpnpWifiRemote) rmt);
			}
			if (rmt instanceof AmikoWiFiRemote) {
				saveAmikoRemote(rmt);
			}
			if (rmt instanceof ChromecastWifiRemote) {
				saveChromecastRemote(rmt);
			}
			if (rmt instanceof FreeBoxWifiRemote) {
				saveFreeboxRemote(rmt);
			}
			if (rmt instanceof LgTvWiFiRemote) {
				saveLgTvRemote(rmt);
			}
			if (rmt instanceof XBMCRemote) {
				saveXbmcRemote(rmt);
			}
			if (rmt instanceof VlcWiFiRemote) {
				saveVlcRemote(rmt);
			}
			if (rmt instanceof MPDWiFiRemote) {
				saveMPDRemote(rmt);
			}
			if (rmt instanceof OnkyoWiFiRemote) {
				saveOnkyoRemote(rmt);
			}
			if (rmt instanceof LgOldWifiRemote) {
				saveLgTvOldRemote(rmt);
			}
			if (rmt instanceof TcpLightsWifiRemote) {
				saveTCPLightsRemote(rmt);
			}
			if (rmt instanceof TivoWiFiRemote) {
				saveTivoRemote(rmt);
			}
			if (rmt instanceof DirecTVWifiRemote) {
				saveDirectvRemote(rmt);
			}
			if (rmt instanceof AndroidTvWifiRemote) {
				saveAndroidTvRemote((AndroidTvWifiRemote) rmt);
			}
			if (rmt instanceof OrviboWifiRemote) {
				saveOrvibo(rmt);
			}
			if(rmt instanceof SharpTvWiFiRemote) {
				saveSharpTvRemote(rmt);
			}
			if(rmt instanceof SonySmartTvWifiRemote){
				saveSonySmartTv(rmt);
			}
			if(rmt instanceof WdTvWifiRemote){
				saveWdTvRemote(rmt);
			}
			if(rmt instanceof InsteonWiFiRemote) {
				saveInsteonRemote(rmt);
			}
			if(rmt instanceof SonyAndroidTvWifiRemote){
				saveSonyAndroidTvRemote((SonyAndroidTvWifiRemote) rmt);
			}
			if(rmt instanceof Systemline7WiFiRemote) {
				saveSystemlineWifiRemote((Systemline7WiFiRemote) rmt);
			}
			if(rmt instanceof VncClientWifiRemote) {
				saveVncClientWifiRemote((VncClientWifiRemote) rmt);
			}
		}
	}

	/**
	 * Chooses a failure reaction by remote type, testing the types in this order. A type that is
	 * not matched falls through to the generic message.
	 */
	private void handleOnConnectFailed(final WifiRemote rmt, int reason) {
		if (rmt instanceof SamsungTVWifiRemote) {
			// While onboarding, a Samsung failure shows nothing, whatever the reason.
			if (!(activity instanceof OnBoardingActivity)) {
				// For Samsung, reason 0 is reported with its own message instead of "unknown
				// exception".
				if (reason == 0) {
					activity.showPopupOkCancel(activity.getString(R.string.wifi_samsung_changed_wifi));

				} else {
					showConnectionFailedMessage(reason);
				}
			}
		} else if (rmt instanceof LgTvWiFiRemote) {
			onConnectFailedLG(rmt, reason);
		} else if(rmt instanceof LgOldWifiRemote){
			onConnectFailedLG(rmt,reason);
		} else if (rmt instanceof XBMCRemote) {
			onConnectFailedXbmc(rmt, reason);
		} else if (rmt instanceof VlcWiFiRemote) {
			onConnectedFailedVlc(rmt, reason);
		} else if (rmt instanceof MPDWiFiRemote) {
			onConnectFailedMPD(rmt, reason);
		} else if (rmt instanceof SonySmartTvWifiRemote) {
			onConnectionFailedSony(rmt, reason);
		} else if (rmt instanceof FireTvWifiRemote && reason == 3) {
			activity.showPopupMessage(activity.getString(R.string.popup_fire_tv_adb),
					activity.getString(R.string.information), null);
		} else if (rmt instanceof VncClientWifiRemote) {
			onConnectedFailedVnc(rmt, reason);
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Reason 4 asks for a password and retries the connect. Every other reason shows the generic
	 * message.
	 */
	private void onConnectFailedXbmc(final WifiRemote xbmc, int reason) {
		Logger.d("#xbmc", "connect failed, reason: " + reason);
		if (reason == 4) {
			Runnable onOkRunnable = new Runnable() {
				Runnable instance = null;

				@Override
				public void run() {
					// The runnable keeps a reference to itself so that a retry failing again with
					// reason 4 can reopen the same prompt. The loop only ends on success, or on a
					// failure with any other reason, which shows nothing.
					instance = this;
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							saveXbmcRemote(xbmc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								((DiscoverWifiDevice) activity).popupEnterPassword(xbmc, instance);
							}
						}
					};
					xbmc.connect(connectCallback);
				}
			};

			// Only a DiscoverWifiDevice can show the password prompt. On any other activity,
			// reason 4 for XBMC shows nothing.
			if(activity instanceof DiscoverWifiDevice) {
			((DiscoverWifiDevice) activity).popupEnterPassword(xbmc, onOkRunnable);
			}
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * This follows the same password retry loop as XBMC, but saves with the VLC routine on
	 * success.
	 */
	private void onConnectedFailedVlc(final WifiRemote vlc, int reason) {
		Log.e("#vlc", "fail, reason: " + reason);
		if (reason == 4) {
			Runnable onOkRunnable = new Runnable() {
				Runnable instance = null;

				@Override
				public void run() {
					instance = this;
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							saveVlcRemote(vlc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								if (activity instanceof DiscoverWifiDevice) {
									((DiscoverWifiDevice) activity).popupEnterPassword(vlc, instance);
								}
							}
						}
					};
					vlc.connect(connectCallback);
				}
			};

			((DiscoverWifiDevice) activity).popupEnterPassword(vlc, onOkRunnable);
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * This follows the same password retry loop, and on success saves with the VNC client routine.
	 */
	private void onConnectedFailedVnc(final WifiRemote vnc, int reason) {
		Log.e("#vnc", "fail, reason: " + reason);
		if (reason == 4) {
			Runnable onOkRunnable = new Runnable() {
				Runnable instance = null;

				@Override
				public void run() {
					instance = this;
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							saveVncClientWifiRemote((VncClientWifiRemote)vnc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								if (activity instanceof DiscoverWifiDevice) {
									((DiscoverWifiDevice) activity).popupEnterPassword(vnc, instance);
								}
							}
						}
					};
					vnc.connect(connectCallback);
				}
			};

			((DiscoverWifiDevice) activity).popupEnterPassword(vnc, onOkRunnable);
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Sony SMART TV connect popup with PIN
	 */
	private void onConnectionFailedSony(final WifiRemote sony, int reason) {
		Log.e("#SONY SMART TV", "connect failed, reason: " + reason);
		// Reason 4 here means a PIN is needed. The entered PIN is stored as the remote's password
		// and then checked through verifyAndSaveRemote.
		if (reason == 4) {

			final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);

			popup.setMessage("Please enter the PIN number you see on your tv")
					.setTitle(activity.getString(R.string.information));

			popup.setOKLeftButton("Connect").setCancelRightButton(activity.getString(R.string.cancel));
			popup.setEditorHint("enter pin here");

			popup.addEditView(new PopupBuilder.IDialogDataReturn() {

					// The OK and Cancel handlers only close the popup. The PIN is acted on only in
					// onDataReturned.
					@Override
				public boolean ok() {
					popup.hide();
					return true;
				}

					@Override
				public boolean cancel() {
					popup.hide();
					return false;
				}

					@Override
				public void onDataReturned(String data) {
						// Whatever text is returned is set without any check, including an empty
						// string.
						sony.setPassword(data);
					verifyAndSaveRemote(sony);
					popup.hide();
				}
			});

			popup.display();
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	private void onConnectFailedLG(final WifiRemote lg, int reason) {
		Log.e("#LG TV", "connect failed, reason: " + reason);
		if (reason == 4) {
				// The pending connection is stopped before asking for the PIN, so the attempt
				// through verifyAndSaveRemote starts from a stopped connection.
				lg.stopDeviceConnection();
			final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);

			popup.setMessage("Please enter the PIN number you see on your tv")
					.setTitle(activity.getString(R.string.information));

			popup.setOKLeftButton("Connect").setCancelRightButton(activity.getString(R.string.cancel));
			popup.setEditorHint("enter pin here");

			popup.addEditView(new PopupBuilder.IDialogDataReturn() {

					@Override
				public boolean ok() {
					popup.hide();
					return true;
				}

					@Override
				public boolean cancel() {
					popup.hide();
					return false;
				}

					@Override
				public void onDataReturned(String data) {
						Log.e("#LG TV", "connect pin popup");
						lg.setPassword(data);
					verifyAndSaveRemote(lg);
					popup.hide();
				}
			});

			popup.display();
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * This follows the same password retry loop as XBMC, and on success saves with the MPD
	 * routine.
	 */
	private void onConnectFailedMPD(final WifiRemote rmt, int reason) {
		Log.e("#mpd", "fail, reason: " + reason);
		if (reason == 4) {
			Runnable onOkRunnable = new Runnable() {
				Runnable instance = null;

				@Override
				public void run() {
					instance = this;
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							saveMPDRemote(rmt);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								if (activity instanceof DiscoverWifiDevice) {
									((DiscoverWifiDevice) activity).popupEnterPassword(rmt, instance);
								}
							}
						}
					};
					rmt.connect(connectCallback);
				}
			};
			((DiscoverWifiDevice) activity).popupEnterPassword(rmt, onOkRunnable);
		} else {
			showConnectionFailedMessage(reason);
		}
	}

}
