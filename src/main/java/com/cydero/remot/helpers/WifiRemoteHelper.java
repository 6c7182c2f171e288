/*
 * Turns a discovered network device object (a WifiRemote) into a saved on-screen remote and opens
 * it. verifyAndSaveRemote connects first and chooses per type how to react: a cancellable loader,
 * a password or PIN prompt, or an OAuth screen whose tokens come back as Otto bus events. On
 * success it calls a save method, either directly or through the executeSave dispatcher. Each save
 * method either takes its layout from a WifiSaver subclass or builds a RemoteObj by hand, turning
 * supported WifiFeature values and WifiExtraKey objects into positioned RemoteFunction buttons,
 * and every save method calls saveAndAdvance to store and open the result. Two pieces of state are
 * shared: the per-instance PREFFERED_TV_FEATURES queue, which getNextAvailableFeature consumes,
 * and the static WIDTH_CELLS width, which executeSave and saveNestRemote refresh.
 */
package com.cydero.remot.helpers;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.OnBoardingActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.wifi.WifiSaver;
import com.cydero.remot.model.wifi.WifiSaverAndroidTv;
import com.cydero.remot.model.wifi.WifiSaverAppleTv;
import com.cydero.remot.model.wifi.WifiSaverDenonTcp;
import com.cydero.remot.model.wifi.WifiSaverDenonUpnp;
import com.cydero.remot.model.wifi.WifiSaverFireTv;
import com.cydero.remot.model.wifi.WifiSaverItunes;
import com.cydero.remot.model.wifi.WifiSaverLifx;
import com.cydero.remot.model.wifi.WifiSaverLifxHttp;
import com.cydero.remot.model.wifi.WifiSaverPhilipsHue;
import com.cydero.remot.model.wifi.WifiSaverSonyAndroidTv;
import com.cydero.remot.model.wifi.WifiSaverVncClient;
import com.cydero.remot.model.wifi.WifiSaverXbmc;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.uiwifi.WifiRemoteOAuthActivity;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiUnit;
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
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;
import com.cydero.remot.wifi.limitlessled.LimitlessLedWiFiRemote;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.orvibo.OrviboWifiRemote;
import com.cydero.remot.wifi.ottoevents.InsteonAuthComplete;
import com.cydero.remot.wifi.ottoevents.LifxAuthComplete;
import com.cydero.remot.wifi.ottoevents.NestAuthComplete;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.cydero.remot.wifi.philipstv.PhilipsTvWifiRemote;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.samsungtv.SamsungTVWifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonysmarttv.SonySmartTvWifiRemote;
import com.cydero.remot.wifi.tcplights.TcpLightsWifiRemote;
import com.cydero.remot.wifi.tivo.TivoWiFiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;
import com.cydero.remot.wifi.xbmc.Logger;
import com.cydero.remot.wifi.xbmc.XBMCRemote;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;
import com.squareup.otto.Subscribe;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * One helper serves one hosting activity, which shows its popups and loaders, reads and writes
 * preferences and starts the next screen; saveAndAdvance calls finish on that activity once a
 * remote is stored.
 */
public class WifiRemoteHelper {

	/**
	 * The hosting screen. Some paths cast it to DiscoverWifiDevice to open a password prompt, and
	 * handleOnConnectFailed tests for OnBoardingActivity so that one kind of failure shows nothing
	 * there.
	 */
	BaseActivity activity;

	/**
	 * Fills the preferred-feature queue once per instance. The queue is consumed as TV slots are
	 * assigned, so a second TV saved through the same helper only gets the entries the first one
	 * left.
	 */
	public WifiRemoteHelper(BaseActivity act) {
		activity = act;
		initPreferedFeatures();
	}

	/**
	 * Ordered queue of fallback features for the spare TV slots such as power, mute, the two extra
	 * buttons and the four extras. Index 0 is the next candidate; getNextAvailableFeature removes
	 * entries from the front and savePlexRemote removes four by value. The list reference is
	 * final, but its contents shrink over the helper's life.
	 */
	public final ArrayList<WifiFeature> PREFFERED_TV_FEATURES = new
	ArrayList<WifiFeature>();

	/**
	 * Appends 30 features in priority order, and that order decides which spare slot gets which
	 * feature. Example: a device that supports KEY_HOME and KEY_MENU but not KEY_POWEROFF gets
	 * KEY_HOME in the first spare slot and KEY_MENU in the second. Calling this again appends a
	 * second copy rather than resetting the queue.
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
	 * Screen width in layout cells, shared by all instances because it is static. It is read when
	 * the class loads and reassigned at the start of executeSave and in saveNestRemote; builders
	 * reached from verifyAndSaveRemote callbacks without going through executeSave read whatever
	 * value was stored last.
	 */
	public static int WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

	/**
	 * Turns a connect-failure code into text for the error popup. Codes 0 to 4 have fixed phrases,
	 * and anything else, negative values included, gives "unknown". Code 4, the credentials case,
	 * is also the value that makes several failure handlers below open a password, PIN or OAuth
	 * prompt instead of showing this text.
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

	/**
	 * Shows the generic failure popup under the error title; for example reason 1 produces "Could
	 * not connect. Reason: unreachable target".
	 */
	public void showConnectionFailedMessage(int reason) {
		activity.showPopupMessage("Could not connect. Reason: " + reasonToString(reason),
				activity.getString(R.string.error), null);
	}

	/**
	 * Picks the layout builder for a remote that has just connected. Only the two Wemo types are
	 * exclusive; the rest are independent if statements, so an object that is an instance of two
	 * listed classes runs both save methods, and each of those ends in saveAndAdvance. Types with
	 * no branch here, such as PlexWiFiRemote or NestWiFiRemote, are saved directly from their
	 * verifyAndSaveRemote callbacks instead.
	 */
	public void executeSave(WifiRemote rmt) {

		// Re-reads the width before any builder divides by it or compares against it, so layouts
		// follow the current screen rather than the value read at class load.
		WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

		// WemoLinkWiFiRemote is tested first, so an object that were both Wemo types would only
		// get the link layout.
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
				// The casts are there because these save methods take the concrete type, which
				// they hand on to a WifiSaver subclass constructor or use directly.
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
	 * Failure handler for remotes connected through the last, generic branch of
	 * verifyAndSaveRemote. The if-else order picks the first matching type: LgTvWiFiRemote and
	 * LgOldWifiRemote share the PIN prompt, XBMCRemote, VlcWiFiRemote, MPDWiFiRemote and
	 * VncClientWifiRemote get a password retry loop, and SonySmartTvWifiRemote gets a PIN prompt.
	 * A FireTvWifiRemote gets its own message only for reason 3; everything else gets the generic
	 * popup.
	 */
	private void handleOnConnectFailed(final WifiRemote rmt, int reason) {
		if (rmt instanceof SamsungTVWifiRemote) {
			// Inside OnBoardingActivity a SamsungTVWifiRemote failure shows nothing at all,
			// whatever the reason.
			if (!(activity instanceof OnBoardingActivity)) {
				// Reason 0 shows the wifi_samsung_changed_wifi text in an OK/Cancel popup; any
				// other reason shows the generic message.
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
	 * Password retry for XBMCRemote. Reason 4 opens the activity's password prompt with a Runnable
	 * for its OK action; that Runnable reconnects, saves on success and reopens the prompt on
	 * another reason 4. When the activity is not a DiscoverWifiDevice, reason 4 shows nothing;
	 * other reasons show the generic message.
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
					// failure with any other reason, which shows the generic message.
					instance = this;
					// A fresh callback is built on every run, so each retry reports its own
					// result.
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							// A successful retry saves through saveXbmcRemote directly, skipping
							// executeSave and its WIDTH_CELLS refresh.
							saveXbmcRemote(xbmc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								((DiscoverWifiDevice) activity).popupEnterPassword(xbmc, instance);
							} else {
								showConnectionFailedMessage(reason);
							}
						}
					};
					// Reconnects the same remote object. This method sets no credentials itself,
					// so whatever the prompt collected must already be on the remote when the OK
					// action runs.
					xbmc.connect(connectCallback);
				}
			};

			if(activity instanceof DiscoverWifiDevice) {
			((DiscoverWifiDevice) activity).popupEnterPassword(xbmc, onOkRunnable);
			}
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Same retry loop as onConnectFailedXbmc, but both prompts sit behind the DiscoverWifiDevice
	 * test, and outside that screen reason 4 falls back to the generic message instead of showing
	 * nothing.
	 */
	private void onConnectedFailedVlc(final WifiRemote vlc, int reason) {
		Log.e("#vlc", "fail, reason: " + reason);
		if (reason == 4) {
			Runnable onOkRunnable = new Runnable() {
				Runnable instance = null;

				@Override
				public void run() {
					// Captured so the nested callback, which has no name for the anonymous
					// Runnable, can pass it to the next prompt.
					instance = this;
					final OnWifiConnectCallback connectCallback = new OnWifiConnectCallback() {

						public void onDeviceConnected() {
							// A successful retry saves through saveVlcRemote, which reports the
							// remote and builds its fixed media layout.
							saveVlcRemote(vlc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								if (activity instanceof DiscoverWifiDevice) {
									((DiscoverWifiDevice) activity).popupEnterPassword(vlc, instance);
								}
							} else {
								showConnectionFailedMessage(reason);
							}
						}
					};
					vlc.connect(connectCallback);
				}
			};

			if (activity instanceof DiscoverWifiDevice) {
				((DiscoverWifiDevice) activity).popupEnterPassword(vlc, onOkRunnable);
			} else {
				showConnectionFailedMessage(reason);
			}
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Retry loop for VncClientWifiRemote with the same shape as onConnectedFailedVlc. Success goes
	 * to saveVncClientWifiRemote, which also closes the connection used for this check before
	 * saving.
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
							// The cast is needed because this handler receives the remote as a
							// plain WifiRemote.
							saveVncClientWifiRemote((VncClientWifiRemote)vnc);
						}

						public void onConnectFailed(int reason) {
							if (reason == 4) {
								if (activity instanceof DiscoverWifiDevice) {
									((DiscoverWifiDevice) activity).popupEnterPassword(vnc, instance);
								}
							} else {
								showConnectionFailedMessage(reason);
							}
						}
					};
					vnc.connect(connectCallback);
				}
			};

			if (activity instanceof DiscoverWifiDevice) {
				((DiscoverWifiDevice) activity).popupEnterPassword(vnc, onOkRunnable);
			} else {
				showConnectionFailedMessage(reason);
			}
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Sony SMART TV connect popup with PIN
	 */
	private void onConnectionFailedSony(final WifiRemote sony, int reason) {
		Log.e("#SONY SMART TV", "connect failed, reason: " + reason);
		// Reason 4 opens a PIN entry popup instead of the generic message. Entering a PIN stores
		// it as the password and restarts verifyAndSaveRemote; a SonySmartTvWifiRemote goes
		// through that method's generic branch, whose failures come back here, so a wrong PIN
		// reopens this popup.
		if (reason == 4) {

			final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);

			popup.setMessage("Please enter the PIN number you see on your tv")
					.setTitle(activity.getString(R.string.information));

			popup.setOKLeftButton("Connect").setCancelRightButton(activity.getString(R.string.cancel));
			popup.setEditorHint("enter pin here");

			// ok and cancel only hide the popup, and the PIN itself is handled in onDataReturned;
			// what the boolean results mean is decided inside PopupBuilder.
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
						sony.setPassword(data);
					// verifyAndSaveRemote is called without a loader flag, so it shows the loader
					// again for this attempt.
					verifyAndSaveRemote(sony);
					popup.hide();
				}
			});

			popup.display();
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * PIN flow shared by LgTvWiFiRemote and LgOldWifiRemote. Reason 4 first stops the pending
	 * connection and then asks for the PIN; other reasons show the generic message. Both types
	 * loop: the newer type's failures arrive from its own branch of verifyAndSaveRemote and the
	 * older type's from handleOnConnectFailed, and both lead back here.
	 */
	private void onConnectFailedLG(final WifiRemote lg, int reason) {
		Log.e("#LG TV", "connect failed, reason: " + reason);
		if (reason == 4) {
				// Stopped before the popup so the failed attempt does not keep running while the
				// user types; the fresh attempt starts from verifyAndSaveRemote once a PIN is
				// entered.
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
						// The PIN is stored as the password on the same remote object, so the next
						// connect made by verifyAndSaveRemote uses it.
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
	 * Password retry for MPDWiFiRemote, the same shape as onConnectedFailedVlc; a successful retry
	 * saves through saveMPDRemote.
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
							} else {
								showConnectionFailedMessage(reason);
							}
						}
					};
					rmt.connect(connectCallback);
				}
			};
			if (activity instanceof DiscoverWifiDevice) {
				((DiscoverWifiDevice) activity).popupEnterPassword(rmt, onOkRunnable);
			} else {
				showConnectionFailedMessage(reason);
			}
		} else {
			showConnectionFailedMessage(reason);
		}
	}

	/**
	 * Entry point after the user picks a device: reports the attempt, optionally shows a loader,
	 * then connects with a callback chosen by type and saves on success. Branches are tested in
	 * order, so SonyAndroidTvWifiRemote is matched before AndroidTvWifiRemote. Types without their
	 * own branch reach the last one, which saves through executeSave and routes failures to
	 * handleOnConnectFailed. The varargs flags only control the loader.
	 */
	public void verifyAndSaveRemote(final WifiRemote rmt, boolean... showLoaders) {

		// The analytics call sits in its own try so any exception from it, or from the type lookup
		// that feeds it, cannot stop the connection attempt.
		try {
			Analytics.sendUserEvent("user", "wifi_discovery", "attempt_save", RemoteType.findByWifiRemote(rmt).name(), rmt.getName(), "", "");
		} catch (Exception e) {
		}

		boolean showLoader = false;
		// Only the first flag is read. Examples: verifyAndSaveRemote(r) and verifyAndSaveRemote(r,
		// true) show the loader, while verifyAndSaveRemote(r, false) and verifyAndSaveRemote(r,
		// false, true) do not.
		if (showLoaders.length == 0 || showLoaders.length > 0 && showLoaders[0])
			showLoader = true;
		// The plain loader is shown for every type before branching; the branches that allow
		// cancelling call showLoading again with a listener.
		if (showLoader) activity.showLoading();
		// PlexWiFiRemote: a cancellable loader, then connect. Failures show the generic message
		// with no credentials prompt, and success saves through savePlexRemote.
		if (rmt instanceof PlexWiFiRemote) {
			final PlexWiFiRemote plex = (PlexWiFiRemote) rmt;
			Log.e("#plex", "connecting");
			if (showLoader) {
				// Cancelling the loader calls stopDeviceConnection on the remote being connected.
				activity.showLoading(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						plex.stopDeviceConnection();
					}
				});
			}

			// savePlexRemote is reached only from this callback, since executeSave has no branch
			// for this type.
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
			// Same pattern as the Plex branch for PhilipsHueWiFiRemote; success saves the
			// WifiSaverPhilipsHue layout.
			final PhilipsHueWiFiRemote philipsHueWiFiRemote = (PhilipsHueWiFiRemote) rmt;
			Log.e("#philipshue", "connecting");
			if (showLoader) {
				activity.showLoading(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						philipsHueWiFiRemote.stopDeviceConnection();
					}
				});
			}

			// savePhilipsHueRemote is not among executeSave's branches, so this callback is the
			// path that saves this type.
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

			// Same pattern for LifxWiFiRemote, saved through WifiSaverLifx; LifxHttpWiFiRemote
			// further down goes through the OAuth flow instead.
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

			// InsteonWiFiRemote: the callback listens on the Otto bus for the result of the OAuth
			// screen. Reason 4 opens that screen; when an InsteonAuthComplete event arrives, the
			// tokens are stored on the remote and the same callback reconnects. Success
			// unregisters and saves; any other failure shows the message and unregisters.
			final InsteonWiFiRemote insteonRemote = (InsteonWiFiRemote) rmt;
			// connect receives the callback only after its initializer has registered it on the
			// bus.
			insteonRemote.connect(new OnWifiConnectCallback() {

				{
					// This instance initializer registers the callback while it is being
					// constructed, before connect is called, so an auth event can reach it at any
					// point of the flow.
					OttoBus.register(this);
				}

				public void onDeviceConnected() {

					try {
						// Errors are swallowed because onAuthComplete may already have
						// unregistered this callback, and a failed unregister must not block the
						// save.
						OttoBus.unregister(this);
					} catch (Exception e) {
					}

					saveInsteonRemote(rmt);
				}

				public void onConnectFailed(int reason) {

					// 4: the device needs authorization first
					if (reason == 4) {
						// onAuthComplete unregistered this callback; the next token must reach it too
						OttoBus.register(this);
						startInsteonAuth();
					} else {
						// Any reason other than 4 ends the flow: the message is shown and the
						// callback leaves the bus, so later auth events no longer reach it.
						showConnectionFailedMessage(reason);
						try {
							OttoBus.unregister(this);
						} catch (Exception e) {
						}
					}
				}

				// Called by the Otto bus when an InsteonAuthComplete event is posted; the
				// @Subscribe annotation and the parameter type route the event here.
				@Subscribe
				public void onAuthComplete(InsteonAuthComplete event) {

					Debug.d("#INSTEON AUTH COMPLETE");
					// Unregistered before reconnecting; if the reconnect fails with reason 4
					// again, onConnectFailed registers it anew before reopening the auth screen,
					// so each round listens for one result.
					OttoBus.unregister(this);

					// The refresh token goes into the remote's username field and the access token
					// into its password field.
					rmt.setUsername(event.refreshToken);
					rmt.setPassword(event.authToken);

					// The reconnect only happens on a DiscoverWifiDevice; elsewhere the tokens are
					// stored, no connect follows, and the callback is already off the bus.
					if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
						rmt.connect(this);
				}
			});
		} else if (rmt instanceof LifxHttpWiFiRemote) {

			// Same OAuth loop as the InsteonWiFiRemote branch, driven by startLifxAuth and
			// LifxAuthComplete events.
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
					// This callback is the only caller of saveLifxHttpRemote shown here, which is
					// why that method can cast its argument.
					saveLifxHttpRemote(rmt);
				}

				public void onConnectFailed(int reason) {

					// 4: the device needs authorization first
					if (reason == 4) {
						// onAuthComplete unregistered this callback; the next token must reach it too
						OttoBus.register(this);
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
					// Unlike the InsteonWiFiRemote branch, the activity is also handed to the
					// remote as its context before the reconnect.
					rmt.setCtx(WifiRemoteHelper.this.activity);

					if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
						rmt.connect(this);
				}
			});
		} else if (rmt instanceof NestWiFiRemote) {

			// Same OAuth loop for NestWiFiRemote; the NestAuthComplete event carries a single
			// token.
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

					// saveNestRemote is reached only from this callback, which is why it refreshes
					// WIDTH_CELLS itself.
					saveNestRemote(rmt);
				}

				public void onConnectFailed(int reason) {

					// 4: the device needs authorization first
					if (reason == 4) {
						// onAuthComplete unregistered this callback; the next token must reach it too
						OttoBus.register(this);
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
					// The single token is stored as the password; the username is left as it was.
					rmt.setPassword(event.token);
					if (WifiRemoteHelper.this.activity instanceof DiscoverWifiDevice)
						rmt.connect(this);
				}
			});
		} else if (rmt instanceof SonyAndroidTvWifiRemote) {

			// Any failure, whatever the reason, opens the pairing-code prompt. That prompt only
			// stores the entered code as the password and starts no reconnect.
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
			// LgTvWiFiRemote gets its own branch so a failure goes straight to onConnectFailedLG
			// and a cancellable loader can stop the attempt.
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
					// The handler runs before the log call; on reason 4 it stops the connection
					// and opens the PIN popup, otherwise it shows the generic message.
					onConnectFailedLG(rmt, reason);
					Log.e("#lgtv", "connect failed, reason: " + reason);
				}
			});
		} else {
			// Default branch: success dispatches through executeSave, which also refreshes
			// WIDTH_CELLS, and failures go through handleOnConnectFailed.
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
	/**
	 * Shows an OK/Cancel popup with a text field and stores the entered text as the remote's
	 * password. It connects nothing itself, so the code only takes effect on a later connect of
	 * the same remote object.
	 */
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
				// The entered code replaces any password stored earlier on the remote.
				wrem.setPassword(data);
				popup.hide();
			}
		});

		popup.display();
	}

	/**
	 * Same popup as promptAndroidTvPairingCode with password wording; the entered text becomes the
	 * remote's password and no connect is started here.
	 */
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

	/**
	 * Opens WifiRemoteOAuthActivity on the authorization page for InsteonWiFiRemote. String.format
	 * fills the two %s slots with the URL-encoded client id and redirect address, in that order.
	 * The result comes back only as an InsteonAuthComplete bus event, which the registered
	 * callback in verifyAndSaveRemote is waiting for.
	 */
	private void startInsteonAuth() {
		// URLEncoder.encode declares UnsupportedEncodingException; any exception in this block is
		// swallowed, so on failure no screen opens and the registered callback keeps waiting.
		try {
			String insteonAuthUrl = "https://connect.insteon.com/api/v2/oauth2/auth?client_id=%s&state=state&response_type=code&redirect_uri=%s";
			insteonAuthUrl = String.format(insteonAuthUrl, URLEncoder.encode(InsteonWiFiRemote.INTEON_API_KEY, "UTF-8"), URLEncoder.encode("https://www.remote-app.example/insteon/auth.php", "UTF-8"));
			Debug.d("#INSTEON AUTH " + insteonAuthUrl);
			Intent intent = new Intent(activity, WifiRemoteOAuthActivity.class);
			// AUTH_URL_KEY and customTitle are the two extras handed to the OAuth screen; the
			// other two auth starters pass the same keys.
			intent.putExtra("AUTH_URL_KEY", insteonAuthUrl);
			intent.putExtra("customTitle", "Authorize your Insteon");
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the authorization address by appending query parameters without encoding and opens
	 * the same OAuth screen. Nothing here throws a checked exception, so there is no try block;
	 * the result arrives as a LifxAuthComplete event.
	 */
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

	/**
	 * Opens the OAuth screen on a fixed authorization address; the token comes back as a
	 * NestAuthComplete event.
	 */
	private void startNestAuth() {

		String nestAuthUrl = "https://home.nest.com/login/oauth2?client_id=YOUR_NEST_CLIENT_ID&state=STATE";
		Intent intent = new Intent(activity, WifiRemoteOAuthActivity.class);
		intent.putExtra("AUTH_URL_KEY", nestAuthUrl);
		intent.putExtra("customTitle", "Authorize your Nest");
		activity.startActivity(intent);

	}

	/**
	 * Builds a TV remote for LgOldWifiRemote from its named extra keys rather than from
	 * WifiFeature values. The layout is a current-track display across the top, the pad slots in
	 * the TV map, a 3x3 digit grid with 0 centred below it, then remaining buttons and sliders in
	 * a four-column grid. Each named key must exist, because findExtraKey returns null for a
	 * missing name and wExtra2RemoteFunc dereferences its key.
	 */
	private void saveLgTvOldRemote(WifiRemote wrmt) {

		 // report
		 reportAddedRemote(wrmt, RemoteType.LGTV_OLD.getServerId());

 		 // create remote
		 int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;
		 // The id built just above is a random value no greater than zero; saveLgTvRemote shows
		 // its range.
		 RemoteObj remote = new RemoteObj();
		 remote.setType("TV");
		 remote.setBrand("LG");
		 remote.setModel(wrmt.getName());
		 remote.setName(wrmt.getName());
		 remote.setHas_colors(false);
		 remote.setHas_numbers(false);
		 // The id doubles as the file name: an id of -12345 gives the path name -12345.json.
		 remote.setId("" + id);
		 remote.setPathName(remote.getId() + ".json");
		 remote.setStatus(673);
		 remote.setIsWifiRemote(true);
		 // The RemoteObj keeps the live WifiRemote, and each button built below receives it as
		 // well through the conversion helpers.
		 remote.setWifiRemoteObj(wrmt);

		 ////////  track
		 RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
		 // Sizes are in layout cells; 24 wide matches the three 8-wide digits and the four 6-wide
		 // buttons per row used further down.
		 fct.setAbsWidth(24);
		 fct.setAbsHeight(8);
		 fct.setAbsX(0);
		 fct.setAbsY(0);
		 fct.setFunction("CURRENT TRACK");
		 remote.getAll_codes().add(fct);

		 // tv buttons
		 ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		 // Marks the remote as having the TV pad, whose slots are filled through the map below.
		 remote.setIs_tv(true);
		 HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		 tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW UP")));
		 tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW DOWN")));
		 tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW RIGHT")));
		 tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW LEFT")));
		 tvButtons.put(Globals.FCT_BUT1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OK")));

		 // setFunction replaces only the label; the original function name was already copied from
		 // the key name inside wExtra2RemoteFunc.
		 RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
		 f.setFunction("CH +");
		 tvButtons.put(Globals.FCT_CHUP, f);

		 f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
		 f.setFunction("CH -");
		 tvButtons.put(Globals.FCT_CHDO, f);

		 f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME UP"));
		 f.setFunction("VOL +");
		 tvButtons.put(Globals.FCT_VOLUP, f);

		 f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME DOWN"));
		 f.setFunction("VOL -");
		 tvButtons.put(Globals.FCT_VOLDO, f);

		 // The power slot gets a red background and image markup as its label in place of the key
		 // name.
		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWER TOGGLE"));
		 fct.setColor("#FFFF0000");
		 fct.setFunction("<img src=\"button_icon_power_togle\">");
		 tvButtons.put(Globals.FCT_POWER, fct);

		 tvButtons.put(Globals.FCT_MUTE, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE")));
		 tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MENU")));
		 tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BACK")));

		 // Feature-based functions share the TV map with key-based ones; here the two playlist
		 // features are relabelled as channel and app lists.
		 f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		 f.setFunction("CHANNELS");
		 tvButtons.put(Globals.FCT_EXTRA0, f);

		 f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		 f.setFunction("TV APPS");
		 tvButtons.put(Globals.FCT_EXTRA1, f);

		 f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
		 tvButtons.put(Globals.FCT_EXTRA2, f);

		 f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MOUSE_CURSOR);
		 f.setFunction("MOUSE CONTROL");
		 tvButtons.put(Globals.FCT_EXTRA3, f);


		 // The same lookups are repeated to record which keys already have a place; the leftover
		 // loop compares against this list, so a key placed above but not recorded here would be
		 // added a second time.
		 usedKeys.add(findExtraKey(wrmt, "ARROW UP"));
		 usedKeys.add(findExtraKey(wrmt, "ARROW DOWN"));
		 usedKeys.add(findExtraKey(wrmt, "ARROW RIGHT"));
		 usedKeys.add(findExtraKey(wrmt, "ARROW LEFT"));
		 usedKeys.add(findExtraKey(wrmt, "OK"));
		 usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
		 usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
		 usedKeys.add(findExtraKey(wrmt, "VOLUME UP"));
		 usedKeys.add(findExtraKey(wrmt, "VOLUME DOWN"));
		 usedKeys.add(findExtraKey(wrmt, "POWER TOGGLE"));
		 usedKeys.add(findExtraKey(wrmt, "MUTE"));
		 usedKeys.add(findExtraKey(wrmt, "MENU"));
		 usedKeys.add(findExtraKey(wrmt, "BACK"));


		 // The map is attached after filling; later reads go through getTv_buttons.
		 remote.setTv_buttons(tvButtons);

		 // digits
		 int cy = 2;
		 // cy starts at 2 and steps once per digit row, reaching 6 after the 0 key; the first
		 // leftover row is then at absY 6*4+1 = 25, just under the 0 key, which covers 20 to 23.
		 int cx = 0;

		 // Digits use fixed absolute cells, 8 wide and 4 tall, three per row, starting at absY 8
		 // below the 8-tall track display.
		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 1"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(0);
		 fct.setAbsY(8);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 2"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(8);
		 fct.setAbsY(8);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 3"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(16);
		 fct.setAbsY(8);
		 remote.getAll_codes().add(fct);
		 cy++;

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 4"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(0);
		 fct.setAbsY(12);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 5"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(8);
		 fct.setAbsY(12);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 6"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(16);
		 fct.setAbsY(12);
		 remote.getAll_codes().add(fct);         
		 cy++;


		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 7"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(0);
		 fct.setAbsY(16);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 8"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(8);
		 fct.setAbsY(16);
		 remote.getAll_codes().add(fct);

		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 9"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(16);
		 fct.setAbsY(16);
		 remote.getAll_codes().add(fct);         
		 cy++;


		 // 0 sits in the middle column of its own row, under 8.
		 fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 0"));
		 fct.setAbsWidth(8);
		 fct.setAbsHeight(4);
		 fct.setAbsX(8);
		 fct.setAbsY(20);
		 remote.getAll_codes().add(fct);         
		 cy++;

		 // other keys
		 for (WifiExtraKey key : wrmt.getExtraKeys())
		 {
			 // Keys already placed and names starting with DIGIT are skipped, so digits are not
			 // added twice; keys of a type other than BUTTON or SLIDER pass this test but match
			 // neither branch and are left out.
			 if (!usedKeys.contains(key) && ! key.getName().startsWith("DIGIT"))    	 
			 {
				 if (key.getType() == WifiExtraKey.Type.BUTTON)
				 {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					// Both grid coordinates and absolute cells are set: absX is cx*6 and absY is
					// cy*4+1, so with cy=6 the row starts at 25.
					fct.setX(cx);
					fct.setY(cy);

					fct.setAbsX(cx * 6);
					fct.setAbsY(cy * 4 + 1);

					cx++;
					// Four buttons per row: after the fourth, cx returns to 0 and cy moves down,
					// so keys five to eight form the next row.
					if (cx > 3) { cy++; cx = 0; }
					remote.getAll_codes().add(fct);
				 }
				 // A slider takes a full row: it starts a new row at column 0, spans 24 by 4 cells
				 // and moves cy on once more so the next button starts below it. Example: at cx=2,
				 // cy=6 the slider lands on cy=7 (absY 29) and the next button starts at cy=8.
				 if (key.getType() == WifiExtraKey.Type.SLIDER)
				 {
					cx = 0;
	 				cy++;

	 				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy * 4 + 1);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0;
					cy ++;

					remote.getAll_codes().add(fct);
				 }
			 }
		 }


 		 // save
 		saveAndAdvance(remote);
	}

	/**
	 * Hand-built TV remote for SonySmartTvWifiRemote. Arrows, confirm, channel and volume keys
	 * fill the pad; the power slot is a wake-on-LAN function rather than a device key, and the
	 * POWER OFF key sits in the mute slot labelled OFF. Below come a digit grid from absY 0, a
	 * DOT/0/ENTER row, four colour keys and then remaining buttons four per row. Named keys must
	 * exist, since findExtraKey returns null otherwise.
	 */
	private void saveSonySmartTv(WifiRemote wrmt) {

		// report
		reportAddedRemote(wrmt, RemoteType.SONY_TV.getServerId());

		 // create remote
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Sony");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(true);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		// The map is attached now and filled in place below; the same object is attached again
		// after filling.
		remote.setTv_buttons(tvButtons);

		RemoteFunction f;
		RemoteFunction fct;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

	    tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW UP")));
	    tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW DOWN")));
	    tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW RIGHT")));
	    tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROW LEFT")));
	    tvButtons.put(Globals.FCT_BUT1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CONFIRM")));

	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
	    f.setFunction("CH +");
	    tvButtons.put(Globals.FCT_CHUP, f);

	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
	    f.setFunction("CH -");
	    tvButtons.put(Globals.FCT_CHDO, f);

	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME UP"));
	    f.setFunction("VOL +");
	    tvButtons.put(Globals.FCT_VOLUP, f);

	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUME DOWN"));
	    f.setFunction("VOL -");
	    tvButtons.put(Globals.FCT_VOLDO, f);

	    // Built by hand: code1 names the wake-on-LAN action and code2 carries the remote's MAC
	    // address. Unlike the helper-built functions, it gets no remote id, wifi flag or
	    // WifiRemote.
	    fct = new RemoteFunction();
	    fct.setId(Utils.randomId());
	    fct.setCode1("action_wake_on_lan");
	    fct.setFunction("ON");
	    fct.setCode2(wrmt.getMacAddress());
	    fct.setColor("#FFFF0000");
	    fct.setFontColor(Color.WHITE);
	    tvButtons.put(Globals.FCT_POWER, fct);

	    // The power-off key goes into the mute slot, so the pad ends up with separate ON and OFF
	    // buttons.
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWER OFF"));
	    fct.setFunction("OFF");
	    tvButtons.put(Globals.FCT_MUTE, fct);

	    tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "HOME")));
	    tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RETURN")));

	    f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE"));
	    tvButtons.put(Globals.FCT_EXTRA0, f);

	    f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
	    f.setFunction("TV APPS");
	    tvButtons.put(Globals.FCT_EXTRA1, f);

	    f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MOUSE_CURSOR);
	    f.setFunction("MOUSE CURSOR");
	    tvButtons.put(Globals.FCT_EXTRA2, f);

	    tvButtons.put(Globals.FCT_EXTRA3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "EXIT")));


	    usedKeys.add(findExtraKey(wrmt, "ARROW UP"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW RIGHT"));
	    usedKeys.add(findExtraKey(wrmt, "ARROW LEFT"));
	    usedKeys.add(findExtraKey(wrmt, "CONFIRM"));
	    usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
	    usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "VOLUME UP"));
	    usedKeys.add(findExtraKey(wrmt, "VOLUME DOWN"));
	    usedKeys.add(findExtraKey(wrmt, "POWER OFF"));
	    usedKeys.add(findExtraKey(wrmt, "MUTE"));
	    usedKeys.add(findExtraKey(wrmt, "HOME"));
	    usedKeys.add(findExtraKey(wrmt, "RETURN"));
	    usedKeys.add(findExtraKey(wrmt, "EXIT"));

	    remote.setTv_buttons(tvButtons);

	    // digits
	    int cy = 0;
	    // cy steps once after each of the five rows below (three digit rows, the DOT/0/ENTER row
	    // and the colour row), so leftovers start at cy=5, absY 5*4+1 = 21, just under the colour
	    // row at 16 to 19.
	    int cx = 0;

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 1"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 2"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 3"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(0);
	    remote.getAll_codes().add(fct);
	    cy++;

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 4"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 5"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 6"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(4);
	    remote.getAll_codes().add(fct);
	    cy++;


	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 7"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 8"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 9"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(8);
	    remote.getAll_codes().add(fct);         
	    cy++;


	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DOT"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(12);
	    remote.getAll_codes().add(fct);         

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DIGIT 0"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(8);
	    fct.setAbsY(12);
	    remote.getAll_codes().add(fct);         

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ENTER"));
	    fct.setAbsWidth(8);
	    fct.setAbsHeight(4);
	    fct.setAbsX(16);
	    fct.setAbsY(12);
	    remote.getAll_codes().add(fct);
	    cy++;

	    // Colour keys are 6 wide, so four fit across the 24 cells at x 0, 6, 12 and 18.
	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RED"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(0);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GREEN"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(6);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "YELLOW"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(12);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);

	    fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BLUE"));
	    fct.setAbsWidth(6);
	    fct.setAbsHeight(4);
	    fct.setAbsX(18);
	    fct.setAbsY(16);
	    remote.getAll_codes().add(fct);
	    cy++;


	    // The colour keys are recorded only after placement, which is still before the leftover
	    // loop reads the list.
	    usedKeys.add(findExtraKey(wrmt, "RED"));
	    usedKeys.add(findExtraKey(wrmt, "GREEN"));
	    usedKeys.add(findExtraKey(wrmt, "YELLOW"));
	    usedKeys.add(findExtraKey(wrmt, "BLUE"));

	    // other keys
	    for (WifiExtraKey key : wrmt.getExtraKeys())
	    {
	   	 // Null entries are skipped here, and the DIGIT prefix includes the trailing space; only
	   	 // BUTTON keys are placed, so sliders are left out of this layout.
	   	 if (key != null && !usedKeys.contains(key) && !key.getName().startsWith("DIGIT "))    	 
	   	 {
	   		 if (key.getType() == WifiExtraKey.Type.BUTTON)
	   		 {
	   			fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
	       		fct.setX(cx);
	       		fct.setY(cy);

	       		fct.setAbsX(cx * 6);
	            fct.setAbsY(cy * 4 + 1);

	       		cx++;
	       		if (cx > 3) { cy++; cx = 0; }
	       		remote.getAll_codes().add(fct);
	   		 }
	   	 }
	    }	


	    // save
	 	saveAndAdvance(remote);
	}

	/**
	 * Feature-based TV remote for LgTvWiFiRemote. The TV pad is added only when the four arrows
	 * and select are all supported; channel and volume pairs are mapped only when both halves
	 * exist, and the eight spare slots come from the preferred-feature queue. Six fixed controls
	 * follow regardless of support: a volume slider, apps, channels, rewind, fast forward and send
	 * text.
	 */
	private void saveLgTvRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.LG_TV.getServerId());
		// nextInt(Integer.MAX_VALUE) returns 0 to 2147483646, so Math.abs changes nothing and the
		// product runs from 0 down to -2147483646; zero is possible. The same expression gives the
		// id in every hand-built remote here.
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("LG");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		// The feature list is read once and reused for every support check and for the queue
		// lookups.
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		// All five navigation features must be supported; otherwise the remote stays non-TV and
		// only the fixed controls below are added.
		if (feats.contains(WifiFeature.KEY_ARROW_DOWN) && feats.contains(WifiFeature.KEY_ARROW_LEFT) && feats.contains(WifiFeature.KEY_ARROW_UP) && feats.contains(WifiFeature.KEY_ARROW_RIGHT) && feats.contains(WifiFeature.KEY_SELECT)) {
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN) && feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
				tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
				tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
			}
			if (feats.contains(WifiFeature.KEY_VOLUME_DOWN) && feats.contains(WifiFeature.KEY_VOLUME_UP)) {
				tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
				tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			}
			// Each call takes the next supported entry from the shared queue. With the default
			// queue and a device supporting KEY_POWEROFF, KEY_HOME and KEY_MUTE, the power slot
			// gets KEY_POWEROFF, mute gets KEY_HOME and BUT2 gets KEY_MUTE; later slots stay empty
			// once the queue runs dry.
			WifiFeature feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			remote.setTv_buttons(tvButtons);
		}
		// These six are added without checking getSupportedFeatures. The slider spans 24 cells at
		// the top, the four 6-wide buttons share one row at absY 6, and send text fills the row at
		// absY 10.
		RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("MASTER VOLUME");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		fct.setFunction("APPS");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("CHANNELS");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD);
		fct.setFunction("REWIND");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD);
		fct.setFunction("FAST FWD");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
		fct.setFunction("SEND TEXT");
		fct.setAbsWidth(24);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(10);
		remote.getAll_codes().add(fct);

		saveAndAdvance(remote);
	}

	/**
	 * Reports a kept remote twice: an analytics event, then a background request to the
	 * ASSOCIATE_MODEL address carrying the URL-encoded device UDID, model=wifi and the server id.
	 * The thread is not joined, so saving continues at once; the response is only logged and a
	 * failure only printed. Example: server id 7 ends the query with &model=wifi&id=7.
	 */
	public static void reportAddedRemote(WifiRemote wrmt, final int id) {
		Analytics.sendUserEvent("config", "keep_remote", "wifi", RemoteType.findByWifiRemote(wrmt).name(), "", wrmt.getName(), "");
		new Thread() {
			public void run() {
				try {
					String response = HttpConnectionUtils.readFromUrl(Globals.ASSOCIATE_MODEL + "?udid=" + URLEncoder.encode(ApplicationContext.getUDID(), "UTF-8") + "&model=wifi&id=" + id);
					Log.e("#server", "response: " + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Wraps a WifiFeature as a button: code1 holds the enum name, which inHash later matches, and
	 * the label comes from RemoteObj.wifiFeatureToButton. The original function name is copied
	 * before callers relabel, so a later setFunction("APPS") still leaves the default label as the
	 * original name. The id is a random int as text and may be negative.
	 */
	private RemoteFunction wFeat2RemoteFunc(WifiRemote wrem, String remoteId, WifiFeature feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.name());
		rf.setFunction(RemoteObj.wifiFeatureToButton(feat));
		rf.setId(rand.nextInt() + "");
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setFontColor(Color.WHITE);
		rf.setWifiRemote(wrem);
		return rf;
	}

	/**
	 * Wraps an extra key as a button: code1 holds the key's serialized form and the label is its
	 * name. The id is random unless the key has a non-zero id, which then wins, so a key id of 5
	 * gives the id "5". A null key throws here, so callers must pass keys that exist.
	 */
	private RemoteFunction wExtra2RemoteFunc(WifiRemote wrem, String remoteId, WifiExtraKey feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.toSerializedString());
		rf.setFunction(feat.getName());
		rf.setId(rand.nextInt() + "");
		rf.setFontColor(Color.WHITE);
		if (feat.getId() != 0) {
			rf.setId(feat.getId() + "");
		}
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setWifiRemote(wrem);
		rf.setWifiExtraKey(feat);
		return rf;
	}

	/**
	 * Delegates persistence of the converted Remote to RemoteManager.
	 */
	private void saveRemote(Remote remote) {
		RemoteManager.saveRemote(remote);
	}

	/**
	 * Fixed media layout for VlcWiFiRemote, built without checking which features the player
	 * supports: a track display, a row of previous, pause, play and next, a row of mute, volume
	 * down, volume up and crossfade, a 24-wide volume slider at absY 16, and a row of repeat,
	 * shuffle, playlist and files at absY 22. Returns the RemoteObj that saveAndAdvance returns.
	 */
	private RemoteObj saveVlcRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.VLC.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("VLC");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
		fct.setAbsWidth(24);
		fct.setAbsHeight(8);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("CURRENT TRACK");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
		// These buttons are placed by grid cell (x, y) rather than absolute cells; saveAndAdvance
		// runs migrateTvToGrid on the remote before converting it.
		fct.setX(0);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_previous\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
		fct.setX(1);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_pause\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
		fct.setX(2);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_play\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
		fct.setX(3);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_next\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
		fct.setX(0);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_mute\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
		fct.setX(1);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_down\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
		fct.setX(2);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_up\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
		fct.setX(3);
		fct.setY(3);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(16);
		fct.setFunction("VOLUME");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("PLAYLIST");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		fct.setFunction("FILES");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		return saveAndAdvance(remote);
	}

	/**
	 * TV remote for SamsungTVWifiRemote built from its features. The pad logic matches
	 * saveLgTvRemote, and the power slot gets the red power icon. Every feature outside the pad,
	 * then every BUTTON extra key, flows left to right in equal-width buttons, wrapping when the
	 * next one would not fit.
	 */
	private void saveSamsungSmartTvRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.SAMSUNG_TV.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Samsung");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		if (feats.contains(WifiFeature.KEY_ARROW_DOWN) && feats.contains(WifiFeature.KEY_ARROW_LEFT) && feats.contains(WifiFeature.KEY_ARROW_UP) && feats.contains(WifiFeature.KEY_ARROW_RIGHT) && feats.contains(WifiFeature.KEY_SELECT)) {
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN) && feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
				tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
				tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
			}
			if (feats.contains(WifiFeature.KEY_VOLUME_DOWN) && feats.contains(WifiFeature.KEY_VOLUME_UP)) {
				tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
				tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			}
			WifiFeature feat = getNextAvailableFeature(feats);
			if (feat != null) {
				RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setColor("#FFFF0000");
				fct.setFunction("<img src=\"button_icon_power_togle\">");
				tvButtons.put(Globals.FCT_POWER, fct);
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			remote.setTv_buttons(tvButtons);
		}
		int absX = 0;
		int absY = 0;
		// Four buttons per row on phones and seven on tablets, by integer division: WIDTH_CELLS 24
		// gives width 6, and 42 on a tablet also gives 6.
		int btnWidth = WIDTH_CELLS / 4;
		if (activity.isTablet()) {
			btnWidth = WIDTH_CELLS / 7;
		}
		for (WifiFeature feat : feats) {
			// Features already in the TV map are skipped through the code1 match in inHash.
			if (inHash(remote.getTv_buttons(), feat))
				continue;
			RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setAbsX(absX);
			fct.setAbsY(absY);
			fct.setAbsHeight(4);
			fct.setAbsWidth(btnWidth);

			absX += btnWidth;
			// Wrap test: the next position must leave room for a whole button. With WIDTH_CELLS 26
			// and width 6, buttons start at 0, 6, 12 and 18; absX then becomes 24, which exceeds
			// 20, so the row ends and the while loop stretches the button at 18 to width 8,
			// reaching 26.
			if (absX > WIDTH_CELLS - btnWidth) {
				absX = 0;
				absY += 4;
				// grow button width //
				while (fct.getAbsX() + fct.getAbsWidth() < WIDTH_CELLS) {
					fct.setAbsWidth(fct.getAbsWidth() + 1);
				}
				// A row landing on absY 16 or 33 is pushed down one cell, so rows run 0, 4, 8, 12,
				// 17, 21, 25, 29, 34 and onward.
				if (absY == 16 || absY == 33)
					absY++;
			}
			remote.getAll_codes().add(fct);
		}

		// Extra keys continue from the absX and absY the feature loop left behind, so they share
		// its last row; non-button keys are skipped.
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() != WifiExtraKey.Type.BUTTON) {
				continue;
			}
			RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
			fct.setAbsX(absX);
			fct.setAbsY(absY);
			fct.setAbsHeight(4);
			fct.setAbsWidth(btnWidth);

			absX += btnWidth;
			if (absX > WIDTH_CELLS - btnWidth) {
				absX = 0;
				absY += 4;
				// grow button width //
				while (fct.getAbsX() + fct.getAbsWidth() < WIDTH_CELLS) {
					fct.setAbsWidth(fct.getAbsWidth() + 1);
				}
				if (absY == 16 || absY == 33)
					absY++;
			}
			remote.getAll_codes().add(fct);
		}

		saveAndAdvance(remote);
	}

	/**
	 * TV remote for PhilipsTvWifiRemote: the feature-based pad as in saveLgTvRemote, a volume
	 * slider across the whole width at the top, then remaining features and BUTTON extra keys in a
	 * four-column grid.
	 */
	private void savePhilipsTvRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.PHILIPS_TV.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Philips");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);

		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		//add the magic TV buttons
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

		if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
				&& feats.contains(WifiFeature.KEY_ARROW_LEFT)
				&& feats.contains(WifiFeature.KEY_ARROW_UP)
				&& feats.contains(WifiFeature.KEY_ARROW_RIGHT)
				&& feats.contains(WifiFeature.KEY_SELECT)) {
			//We have UP, Down, Left, Right and select... let's add a TV arrows.

			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

			//if the TV supports channel up and down, we map our channel keys
			if (feats.contains(WifiFeature.KEY_CHANNEL_DOWN)
					&& feats.contains(WifiFeature.KEY_CHANNEL_UP)) {
				tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
				tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));
			}

			//Check for volume support
			if (feats.contains(WifiFeature.KEY_VOLUME_DOWN)
					&& feats.contains(WifiFeature.KEY_VOLUME_UP)) {
				tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
				tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			}

			WifiFeature feat;
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			//MUTE
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			remote.setTv_buttons(tvButtons);
		}

		// cy starts at 2, so the first grid row sits at absY 8, just below the slider, which is 7
		// tall.
		int cx = 0;
		int cy = 2;

		RemoteFunction fct;

		//Add a volume slider.
		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		// The slider spans the current WIDTH_CELLS rather than a fixed 24.
		fct.setAbsWidth(WIDTH_CELLS);
		fct.setAbsHeight(7);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("VOLUME");
		remote.getAll_codes().add(fct);

		for (WifiFeature feat : feats) {
			// The volume feature is excluded because the slider above already covers it, and pad
			// features are excluded through inHash.
			if (feat != WifiFeature.SET_SPECIFIC_VOLUME
					&& !inHash(remote.getTv_buttons(), feat)) {
				fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				cx++;
				// Four columns 6 cells apart; cy*4 keeps rows 4 cells apart.
				if (cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		//Add extra keys
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				cx++;
				if (cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Lights remote for LimitlessLedWiFiRemote made only from BUTTON extra keys, 6 by 4 cells
	 * each, flowing left to right. Buttons whose label ends in ON get a red background.
	 */
	private void saveLimitlessLedRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.LIMITLESS_LED.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("lights");
		remote.setBrand("limitless");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);

		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		remote.setIs_tv(false);

		RemoteFunction fct;

		int absx = 0;
		int absy = 0;
		//Add extra keys
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				// The check is on the label text, so any name ending in those two letters is
				// coloured.
				if (fct.getFunction().endsWith("ON"))
					fct.setColor("#FFFF0000");

				fct.setAbsX(absx);
				fct.setAbsY(absy);
				fct.setAbsWidth(6);
				fct.setAbsHeight(4);
				absx += 6;
				// Wraps once absx reaches WIDTH_CELLS - 1; with 24 cells the buttons sit at 0, 6,
				// 12 and 18, and absx 24 triggers the wrap.
				if (absx >= WIDTH_CELLS - 1) {
					absx = 0;
					absy += 4;
					// A row landing on a multiple of 16 moves down one cell: rows go 0, 4, 8, 12,
					// 17, 21 and onward, and 17+4k never lands on a later multiple of 16.
					if (absy % 16 == 0) {
						absy++;
					}

				}
				remote.getAll_codes().add(fct);
			}
		}
		saveAndAdvance(remote);
	}

	/**
	 * Tells whether the TV map already holds a function whose code1 equals the feature's enum
	 * name, as wFeat2RemoteFunc writes it. Example: a map holding the KEY_ARROW_UP function
	 * returns true for KEY_ARROW_UP. Extra-key functions store their serialized key in code1, so
	 * they match a feature only if that string equals the enum name.
	 */
	private static boolean inHash(HashMap<String, RemoteFunction> hash, WifiFeature feat) {
		Set<String> keys = hash.keySet();
		for (String key : keys) {
			if (hash.get(key).getCode1().equals(feat.name()))
				return true;
		}
		return false;
	}

	/**
	 * Pops entries off the front of the shared queue until one is in availableFeats and returns
	 * it; every popped entry is gone, supported or not, and an empty queue gives null. Example:
	 * queue [KEY_POWEROFF, KEY_HOME, KEY_MENU] with only KEY_HOME and KEY_MENU supported returns
	 * KEY_HOME after removing two entries, then KEY_MENU, then null.
	 */
	public WifiFeature getNextAvailableFeature(ArrayList<WifiFeature> availableFeats) {
		while (PREFFERED_TV_FEATURES.size() != 0) {
			WifiFeature top = PREFFERED_TV_FEATURES.get(0);
			PREFFERED_TV_FEATURES.remove(top);
			if (availableFeats.contains(top))
				return top;
		}
		return null;
	}

	/**
	 * Remote for RokuWifiRemote. When the five navigation features exist, the pad is filled with a
	 * fixed mapping and no further support checks: home on the power slot, play and pause on the
	 * two buttons, back and star on extras. Other features and extra keys of any type follow in a
	 * four-column grid.
	 */
	private void saveRokuRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.ROKU.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Roku");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);

		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		//add the magic TV buttons
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

		if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
				&& feats.contains(WifiFeature.KEY_ARROW_LEFT)
				&& feats.contains(WifiFeature.KEY_ARROW_UP)
				&& feats.contains(WifiFeature.KEY_ARROW_RIGHT)
				&& feats.contains(WifiFeature.KEY_SELECT)) {
			//We have UP, Down, Left, Right and select... let's add a TV arrows.
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

			// Channel and volume are mapped here without the pair checks that saveLgTvRemote
			// makes.
			tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_UP));
			tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_CHANNEL_DOWN));

			tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
			tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE));
			tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD));
			tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD));
			tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME));
			tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY));
			tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE));
			tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK));
			tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_STAR));

			remote.setTv_buttons(tvButtons);
		}


		int cx = 0;
		int cy = 0;
		for (WifiFeature feat : feats) {
			if (!inHash(remote.getTv_buttons(), feat)) {
				RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				//Show the current playlist feature as the channel list
				if (feat == WifiFeature.GET_CURRENT_PLAYLIST) {
					fct.setFunction("CHANNELS");
				}
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				cx++;
				if (cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}
		// No type filter here: sliders and other key types are placed as ordinary grid cells.
		for (WifiExtraKey extraKey : wrmt.getExtraKeys()) {
			RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
			fct.setX(cx);
			fct.setY(cy);
			fct.setAbsX(cx * 6);
			fct.setAbsY(cy * 4);
			cx++;
			if (cx >= 4) {
				cx = 0;
				cy++;
			}
			remote.getAll_codes().add(fct);
		}
		saveAndAdvance(remote);
	}

	/**
	 * Layout and fields come from WifiSaverFireTv; this method only saves the result.
	 */
	private void saveFireTvRemote(FireTvWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverFireTv(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	/**
	 * Remote for PlexWiFiRemote. The pad puts fast forward and rewind on the channel keys and play
	 * and pause on the volume keys, then fills spare slots from the queue and lays remaining
	 * features in a grid.
	 */
	private void savePlexRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.PLEX.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Plex");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		//add the magic TV buttons
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

		if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
				&& feats.contains(WifiFeature.KEY_ARROW_LEFT)
				&& feats.contains(WifiFeature.KEY_ARROW_UP)
				&& feats.contains(WifiFeature.KEY_ARROW_RIGHT)
				&& feats.contains(WifiFeature.KEY_SELECT)) {
			//We have UP, Down, Left, Right and select... let's add a TV arrows.
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_FORWARD));
			tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_FAST_BACKWARD));
			tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY));
			tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE));
			// These four are dropped from the queue so getNextAvailableFeature cannot hand them to
			// a spare slot as well; the removal lasts for the rest of this helper's life.
			PREFFERED_TV_FEATURES.remove(WifiFeature.KEY_FAST_FORWARD);
			PREFFERED_TV_FEATURES.remove(WifiFeature.KEY_FAST_BACKWARD);
			PREFFERED_TV_FEATURES.remove(WifiFeature.KEY_PLAY);
			PREFFERED_TV_FEATURES.remove(WifiFeature.KEY_PAUSE);
			WifiFeature feat;
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			//MUTE
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}

			remote.setTv_buttons(tvButtons);
		}


		int cx = 0;
		int cy = 0;
		for (WifiFeature feat : feats) {
			if (!inHash(remote.getTv_buttons(), feat)) {
				RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				cx++;
				if (cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	private void savePhilipsHueRemote(PhilipsHueWiFiRemote wrmt) {
		WifiSaver saver = new WifiSaverPhilipsHue(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	private void saveLifxRemote(LifxWiFiRemote wrmt) {
		WifiSaver saver = new WifiSaverLifx(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	/**
	 * Remote for BoxeeWiFiRemote: next and previous track stand in for the channel keys, spare
	 * slots come from the queue, and remaining features fill a four-column grid.
	 */
	private void saveBoxeeRemote(WifiRemote wrmt) {
		Random rand = new Random();
		// Report to server.
		reportAddedRemote(wrmt, RemoteType.BOXEE.getServerId());
		// A negative randomly generated ID for the remote will effectively and naively decrease chance of
		// conflict with other remotes
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		// Set remote basics
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Boxee");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		// The following flags it as a specific Wifi remote.
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();

		// Add how the remote will look like
		if (feats.contains(WifiFeature.KEY_ARROW_DOWN)
				&& feats.contains(WifiFeature.KEY_ARROW_LEFT)
				&& feats.contains(WifiFeature.KEY_ARROW_UP)
				&& feats.contains(WifiFeature.KEY_ARROW_RIGHT)
				&& feats.contains(WifiFeature.KEY_SELECT)) {
			// It's a complex TV remote
			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<>();
			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));
			// Next and previous track go on the channel keys without support checks, as do the
			// volume keys below.
			tvButtons.put(Globals.FCT_CHUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK));
			tvButtons.put(Globals.FCT_CHDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK));
			tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP));
			tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN));
			WifiFeature feat;

			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_BUT3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA0, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA1, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA2, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			feat = getNextAvailableFeature(feats);
			if (feat != null) {
				tvButtons.put(Globals.FCT_EXTRA3, wFeat2RemoteFunc(wrmt, remote.getId(), feat));
			}
			remote.setTv_buttons(tvButtons);
		}
		// Every other button is added in the "all_codes"
		int cx = 0;
		int cy = 0;
		for (WifiFeature feat : feats) {
			if (!inHash(remote.getTv_buttons(), feat)) {
				RemoteFunction fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				// Pre-increment: cx advances and is tested in one step, wrapping after the fourth
				// column.
				if (++cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}
		saveAndAdvance(remote);
	}

	private void saveXbmcRemote(WifiRemote wrmt) {
		WifiSaver saver = new WifiSaverXbmc(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	private void saveItunesRemote(ITunesWiFiRemote wrmt) {
		WifiSaver saver = new WifiSaverItunes(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	/**
	 * Speaker remote for SonosWifiRemote with a fixed theme whose button colours are copied onto
	 * each function. The layout follows saveVlcRemote except that the fourth cell of the bottom
	 * row is left for extra keys, and when the device reports more than one unit a volume slider
	 * is added per unit.
	 */
	private RemoteObj saveSonosRemote(WifiRemote wrmt) {
		Random rand = new Random();
		// Report to server.
		reportAddedRemote(wrmt, RemoteType.SONOS.getServerId());
		// A negative randomly generated ID for the remote will effectively and naively decrease chance of
		// conflict with other remotes
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		// Set remote basics
		RemoteObj remote = new RemoteObj();
		remote.setType("speakers");
		remote.setBrand("sonos");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		// The following flags it as a specific Wifi remote.
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		// Set remote theme
		ColorTheme theme = new ColorTheme();
		// The theme object is attached to the remote and also read back for each button's
		// background and text colour.
		theme.setName("Night Sky");
		theme.setButtonBgColor(Color.rgb(0x46, 0x6a, 0x83));
		theme.setButtonTextColor(Color.WHITE);
		theme.setActionBarBgColor(Color.rgb(0x33, 0x41, 0x4e));
		theme.setActionBarTextColor(Color.WHITE);
		theme.setScreenBgColor(Color.rgb(0x26, 0x30, 0x3b));
		remote.setTheme(theme);

		RemoteFunction fct;

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
		fct.setAbsWidth(24);
		fct.setAbsHeight(8);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("CURRENT TRACK");
		// colorToString turns the theme's int colour into the string form setColor takes.
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
		fct.setOriginalFunctionName("PREVIOUS TRACK");
		fct.setX(0);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_previous\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
		fct.setOriginalFunctionName("PAUSE");
		fct.setX(1);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_pause\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
		fct.setOriginalFunctionName("PLAY");
		fct.setX(2);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_play\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
		fct.setOriginalFunctionName("NEXT TRACK");
		fct.setX(3);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_next\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
		fct.setX(0);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_mute\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
		fct.setX(1);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_down\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
		fct.setX(2);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_up\">");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
		fct.setX(3);
		fct.setY(3);
		remote.getAll_codes().add(fct);
		// The colours are set after the add, which still takes effect because the list holds this
		// same object.
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(16);
		fct.setFunction("MASTER VOLUME");
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(22);
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(22);
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("QUEUE");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(22);
		fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
		fct.setFontColor(theme.getButtonTextColor());
		remote.getAll_codes().add(fct);

		// Any extra keys will be placed below
		int cx = 3;
		int cy = 22;
		// Extra keys start at cx=3, cy=22, the free fourth cell of the repeat/shuffle/queue row.
		// Here cy is an absolute row that steps by 4. Example: two keys put the first at (18, 22);
		// cx then wraps, cy becomes 26, and the second sits at (0, 26).
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy);
				fct.setColor(UiUtils.colorToString(theme.getButtonBgColor()));
				fct.setFontColor(theme.getButtonTextColor());
				if (++cx >= 4) {
					cx = 0;
					cy += 4;
				}
				remote.getAll_codes().add(fct);
			}
		}
		// if there's more than one room, we add the sliders just below the basic buttons
		if (wrmt.getAvailableUnits().size() > 1) {
			int unitPos = 1;
			for (WifiUnit unit : wrmt.getAvailableUnits()) {
				// With two extra keys cx ends at 1 and cy at 26, so the half-filled row is skipped
				// and the first slider sits at 30, the second at 36.
				fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
				// code2 carries the unit id; the label becomes the unit name and the original name
				// is that name prefixed with VOLUME.
				fct.setCode2(unit.getId());
				fct.setAbsWidth(24);
				fct.setAbsHeight(6);
				fct.setAbsX(0);
				// Sliders stack 6 units apart, starting just below the last button row. With
				// no extra keys that is the mode row, which ends at 22+4=26, so the first unit
				// is at 26, the second at 32 and the third at 38.
				fct.setAbsY((unitPos - 1) * 6 + (cx == 0 ? cy : cy + 4));
				fct.setFunction(unit.getName());
				fct.setOriginalFunctionName("VOLUME " + unit.getName());
				remote.getAll_codes().add(fct);
				unitPos++;
			}
		}
		return saveAndAdvance(remote);
	}

	/**
	 * Fixed layout for MPDWiFiRemote, the same as saveVlcRemote except that the playlist button
	 * reads QUEUE.
	 */
	private RemoteObj saveMPDRemote(WifiRemote wrmt) {
		Random rand = new Random();
		// Report to server.
		reportAddedRemote(wrmt, RemoteType.MPD.getServerId());
		// A negative randomly generated ID for the remote will effectively and naively decrease chance of
		// conflict with other remotes
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		// Set remote basics
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Music Player Daemon");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		// The following flags it as a specific Wifi remote.
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
		fct.setAbsWidth(24);
		fct.setAbsHeight(8);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("CURRENT TRACK");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PREV_TRACK);
		fct.setX(0);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_previous\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PAUSE);
		fct.setX(1);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_pause\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_PLAY);
		fct.setX(2);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_play\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_NEXT_TRACK);
		fct.setX(3);
		fct.setY(2);
		fct.setFunction("<img src=\"button_icon_next\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
		fct.setX(0);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_mute\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
		fct.setX(1);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_down\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
		fct.setX(2);
		fct.setY(3);
		fct.setFunction("<img src=\"button_icon_volume_up\">");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.TOGGLE_CROSSFADE);
		fct.setX(3);
		fct.setY(3);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(16);
		fct.setFunction("MASTER VOLUME");
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_REPEAT);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.MODE_SHUFFLE);
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("QUEUE");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_ALL_PLAYLISTS);
		fct.setFunction("FILES");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(22);
		remote.getAll_codes().add(fct);

		return saveAndAdvance(remote);
	}

	/**
	 * Remote for WdTvWifiRemote. Each feature or extra key placed by hand is removed from feats or
	 * extras, so the grid loops at the end only see what is left. The TV pad needs the five
	 * navigation features; a row of services, search, setup and eject and a row of send text and
	 * mute are added in any case; colour and digit keys go into their own maps.
	 */
	private void saveWdTvRemote(WifiRemote wrmt) {
		Random rand = new Random();

		reportAddedRemote(wrmt, RemoteType.WD_LIVE.getServerId());

		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();

		remote.setType("WIFI");
		remote.setBrand("Western Digital");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(true);
		remote.setHas_numbers(true);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		// add buttons
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		List<WifiExtraKey> extras = wrmt.getExtraKeys();

		RemoteFunction fct;

		if(feats.contains(WifiFeature.KEY_ARROW_DOWN) &&
		   feats.contains(WifiFeature.KEY_ARROW_LEFT) &&
		   feats.contains(WifiFeature.KEY_ARROW_UP) &&
		   feats.contains(WifiFeature.KEY_ARROW_RIGHT) &&
		   feats.contains(WifiFeature.KEY_SELECT) ) {

			remote.setIs_tv(true);
			HashMap<String, RemoteFunction> tvButtons = new HashMap<>();

			tvButtons.put(Globals.FCT_CURUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP));
			tvButtons.put(Globals.FCT_CURDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN));
			tvButtons.put(Globals.FCT_CURR, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT));
			tvButtons.put(Globals.FCT_CURL, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT));
			tvButtons.put(Globals.FCT_BUT1, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT));

			// Page up and down are extra keys given by WdTvWifiRemote constants and shown as page
			// icons on the channel slots.
			fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_PREV_PAGE);
			fct.setFunction("<img src=\"button_icon_page_up\">");
			tvButtons.put(Globals.FCT_CHUP, fct);
			// Removing the key from extras keeps the final loop from placing it again.
			extras.remove(WdTvWifiRemote.KEY_PREV_PAGE);

			fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_NEXT_PAGE);
			fct.setFunction("<img src=\"button_icon_page_down\">");
			tvButtons.put(Globals.FCT_CHDO, fct);
			extras.remove(WdTvWifiRemote.KEY_NEXT_PAGE);

			// Back and menu stand in for the volume keys.
			tvButtons.put(Globals.FCT_VOLUP, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_BACK));
			feats.remove(WifiFeature.KEY_BACK);

			tvButtons.put(Globals.FCT_VOLDO, wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MENU));
			feats.remove(WifiFeature.KEY_MENU);

			// Only the power and mute slots take features from the queue here; the remaining slots
			// get fixed features.
			WifiFeature feat = getNextAvailableFeature(feats);
			if(feat != null)
				tvButtons.put(Globals.FCT_POWER, wFeat2RemoteFunc(wrmt, remote.getId(), feat));

			feat = getNextAvailableFeature(feats);
			if(feat != null)
				tvButtons.put(Globals.FCT_MUTE, wFeat2RemoteFunc(wrmt, remote.getId(), feat));

			// From here the slots hold fixed features; play doubles as play/pause, so KEY_PAUSE is
			// removed too and gets no button of its own.
			feat = WifiFeature.KEY_PLAY;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_play_pause\">");
			tvButtons.put(Globals.FCT_BUT2, fct);
			feats.remove(feat);
			feats.remove(WifiFeature.KEY_PAUSE);

			feat = WifiFeature.KEY_STOP;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_stop\">");
			tvButtons.put(Globals.FCT_BUT3, fct);
			feats.remove(feat);

			feat = WifiFeature.KEY_PREV_TRACK;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_previous\">");
			tvButtons.put(Globals.FCT_EXTRA0, fct);
			feats.remove(feat);

			feat = WifiFeature.KEY_NEXT_TRACK;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_next\">");
			tvButtons.put(Globals.FCT_EXTRA1, fct);
			feats.remove(feat);

			feat = WifiFeature.KEY_FAST_BACKWARD;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_rewind\">");
			tvButtons.put(Globals.FCT_EXTRA2, fct);
			feats.remove(feat);

			feat = WifiFeature.KEY_FAST_FORWARD;
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			fct.setFunction("<img src=\"button_icon_ffwd\">");
			tvButtons.put(Globals.FCT_EXTRA3, fct);
			feats.remove(feat);

			remote.setTv_buttons(tvButtons);

		}

		// add advanced WD TV buttons
		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		// This slider and the next six controls are placed whether or not the pad was built;
		// without a pad they are the whole fixed part.
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setFunction("MASTER VOLUME");
		feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);
		remote.getAll_codes().add(fct);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
		fct.setFunction("SERVICES");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);
		feats.remove(WifiFeature.GET_CURRENT_PLAYLIST);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SEARCH);
		fct.setFunction("SEARCH");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(6);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);
		feats.remove(WifiFeature.KEY_SEARCH);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), WdTvWifiRemote.KEY_SETUP);
		fct.setFunction("SETUP");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);
		extras.remove(WdTvWifiRemote.KEY_SETUP);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_EJECT);
		fct.setFunction("EJECT");
		fct.setAbsWidth(6);
		fct.setAbsHeight(4);
		fct.setAbsX(18);
		fct.setAbsY(6);
		remote.getAll_codes().add(fct);
		feats.remove(WifiFeature.KEY_EJECT);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT);
		fct.setFunction("SEND TEXT");
		fct.setAbsWidth(12);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(10);
		remote.getAll_codes().add(fct);
		feats.remove(WifiFeature.SEND_STRING_TEXT);

		fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_MUTE);
		fct.setFunction("<img src=\"button_icon_mute\">");
		fct.setAbsWidth(12);
		fct.setAbsHeight(4);
		fct.setAbsX(12);
		fct.setAbsY(10);
		remote.getAll_codes().add(fct);
		feats.remove(WifiFeature.KEY_MUTE);

		// create tv_colors
		HashMap<String, RemoteFunction> colors =new HashMap<>();
		Iterator<WifiExtraKey> it = extras.iterator();
		while (it.hasNext()) {
			WifiExtraKey extra = it.next();
			// Colour keys are found by comparing ids with the String.hashCode of KEY_RED,
			// KEY_GREEN, KEY_YELLOW and KEY_BLUE. Each goes into the colour map and is removed
			// through the iterator, which lets the loop remove while iterating without a
			// ConcurrentModificationException.
			if (extra.getId() == "KEY_RED".hashCode() ||
				extra.getId() == "KEY_GREEN".hashCode() ||
				extra.getId() == "KEY_YELLOW".hashCode() ||
				extra.getId() == "KEY_BLUE".hashCode()) {

				fct = wExtra2RemoteFunc(wrmt, remote.getId(), extra);
				if(extra.getId() == "KEY_RED".hashCode())
					fct.setColor("red");
				if(extra.getId() == "KEY_GREEN".hashCode())
					fct.setColor("green");
				if(extra.getId() == "KEY_YELLOW".hashCode())
					fct.setColor("yellow");
				if(extra.getId() == "KEY_BLUE".hashCode())
					fct.setColor("blue");
				// The map key is the colour name set just above, so the four colour keys do not
				// overwrite each other.
				colors.put(fct.getColor(), fct);
				it.remove();
			}
		}
		remote.setColors(colors);

		// Deal with all remaining buttons
		int cx = 0;
		// Remaining features start at cy=4, absY 16, below the send-text row at absY 10, which is
		// 4 tall.
		int cy = 4;
		for(WifiFeature feat : feats) {
			// GET_REMOTE_STATE is left out of the grid along with pad features.
			if(!inHash(remote.getTv_buttons(), feat) && !feat.equals(WifiFeature.GET_REMOTE_STATE)) {

				fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx*6);
				fct.setAbsY(cy*4);

				cx++;
				if(cx >= 4) {
					cx = 0;
					cy++;
				}

				remote.getAll_codes().add(fct);
			}
		}

		// add numbers
		HashMap<String, RemoteFunction> numbers = new HashMap<>();
		it = extras.iterator();
		while (it.hasNext()) {
			WifiExtraKey extra = it.next();
			// Digit keys go into the numbers map under names such as digit_5 for DIGIT 5, and are
			// removed so the last loop skips them.
			if(extra.getName().startsWith("DIGIT")) {
				numbers.put(extra.getName().replace("DIGIT ", "digit_"),
						wExtra2RemoteFunc(wrmt, remote.getId(), extra));
				it.remove();
			}
		}
		remote.setNumbers(numbers);

		// What remains of extras, with colours and digits gone, continues the same grid after the
		// features; only BUTTON keys are placed.
		for(WifiExtraKey feat : extras) {
			if(feat.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx*6);
				fct.setAbsY(cy*4);

				cx++;
				if(cx >= 4) {
					cx = 0;
					cy++;
				}

				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Receiver remote for YamahaWifiRemote split into two panels: a right panel of fixed controls
	 * stored as tv_codes, and a left panel grid of everything else stored as all_codes. Each
	 * placed feature or key is removed from feats or extraKeys so the grid loops skip it.
	 */
	private void saveYamahaRemote(WifiRemote wrmt) {
		Random rand = new Random();

		reportAddedRemote(wrmt, RemoteType.YAMAHA.getServerId());

		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;
		RemoteObj remote = new RemoteObj();

		remote.setType("receiver");
		remote.setBrand("Yamaha");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		remote.setIs_tv(true);

		// add buttons
		ArrayList<WifiFeature> feats = wrmt.getSupportedFeatures();
		List<WifiExtraKey> extraKeys = wrmt.getExtraKeys();

		// Right-panel items use absolute cells; left-panel items use a four-column grid.
		ArrayList<RemoteFunction> rightPanelButtons = new ArrayList<>();
		ArrayList<RemoteFunction> leftPanelButtons = new ArrayList<>();
		RemoteFunction fct;
		RemoteFunction f;

		// The cursor pad is one function whose macro list holds the five navigation functions,
		// each labelled with its pad slot name such as Globals.FCT_CURUP; code1 arrows_pad names
		// it. It covers 24 by 24 cells from absY 4 and is transparent.
		fct=new RemoteFunction();
		fct.setFunction("CURSOR PAD");
		fct.setCode1("arrows_pad");
		rightPanelButtons.add(fct);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_UP);
		f.setFunction(Globals.FCT_CURUP);
		fct.getFunctionsMacro().add(f);
		feats.remove(WifiFeature.KEY_ARROW_UP);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_DOWN);
		f.setFunction(Globals.FCT_CURDO);
		fct.getFunctionsMacro().add(f);
		feats.remove(WifiFeature.KEY_ARROW_DOWN);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_LEFT);
		f.setFunction(Globals.FCT_CURL);
		fct.getFunctionsMacro().add(f);
		feats.remove(WifiFeature.KEY_ARROW_LEFT);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_ARROW_RIGHT);
		f.setFunction(Globals.FCT_CURR);
		fct.getFunctionsMacro().add(f);
		feats.remove(WifiFeature.KEY_ARROW_RIGHT);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_SELECT);
		f.setFunction(Globals.FCT_BUT1);
		fct.getFunctionsMacro().add(f);
		feats.remove(WifiFeature.KEY_SELECT);

		fct.setColor("transparent");
		// setAbsX returns the function, so the position calls can be chained.
		fct.setAbsX(0).setAbsY(4)
				.setAbsWidth(24)
				.setAbsHeight(24);

		// The volume slider sits at absY 28, directly under the pad, which covers 4 to 27.
		RemoteFunction volBar = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SET_SPECIFIC_VOLUME);
		volBar.setAbsWidth(24);
		volBar.setAbsHeight(6);
		volBar.setAbsX(0);
		volBar.setAbsY(28);
		volBar.setFunction("MASTER VOLUME");
		rightPanelButtons.add(volBar);
		feats.remove(WifiFeature.SET_SPECIFIC_VOLUME);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_HOME);
		f.setAbsX(0).setAbsY(0)
				.setAbsWidth(6)
				.setAbsHeight(4);
		rightPanelButtons.add(f);
		feats.remove(WifiFeature.KEY_HOME);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_INFO);
		f.setAbsX(6).setAbsY(0)
				.setAbsWidth(6)
				.setAbsHeight(4);
		rightPanelButtons.add(f);
		feats.remove(WifiFeature.KEY_INFO);

		// Four menu keys are picked out by id, compared with _hashCode() of
		// YamahaDevice.MenuControl constants. Option and display take the left edge of the pad
		// area at absY 4 and 17, 11 cells square, while on-screen and top-menu complete the top
		// row at x 12 and 18.
		Iterator<WifiExtraKey> it = extraKeys.iterator();
		while(it.hasNext()) {
			WifiExtraKey key = it.next();
			if(key.getId() == YamahaDevice.MenuControl.OPTION._hashCode()) {
				f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				f.setShape(1);
				f.setFontSize(21);
				f.setAbsX(0).setAbsY(4)
						.setAbsWidth(11)
						.setAbsHeight(11);
				rightPanelButtons.add(f);
				it.remove();
			} else if(key.getId() == YamahaDevice.MenuControl.DISPLAY._hashCode()) {
				f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				f.setShape(3);
				f.setFontSize(21);
				f.setAbsX(0).setAbsY(17)
						.setAbsWidth(11)
						.setAbsHeight(11);
				rightPanelButtons.add(f);
				it.remove();
			} else if(key.getId() == YamahaDevice.MenuControl.ON_SCREEN._hashCode()) {
				f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				f.setAbsX(12).setAbsY(0)
						.setAbsWidth(6)
						.setAbsHeight(4);
				rightPanelButtons.add(f);
				it.remove();
			} else if(key.getId() == YamahaDevice.MenuControl.TOP_MENU._hashCode()) {
				f = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				f.setAbsX(18).setAbsY(0)
						.setAbsWidth(6)
						.setAbsHeight(4);
				rightPanelButtons.add(f);
				it.remove();
			}
		}

		// Volume up and down mirror option and display on the right edge at x 13, so the four
		// 11-cell buttons lie over the pad's area.
		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_UP);
		f.setShape(2);
		f.setFontSize(21);
		f.setAbsX(13).setAbsY(4)
				.setAbsWidth(11)
				.setAbsHeight(11);
		rightPanelButtons.add(f);
		feats.remove(WifiFeature.KEY_VOLUME_UP);

		f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.KEY_VOLUME_DOWN);
		f.setShape(4);
		f.setFontSize(21);
		f.setAbsX(13).setAbsY(17)
				.setAbsWidth(11)
				.setAbsHeight(11);
		rightPanelButtons.add(f);
		feats.remove(WifiFeature.KEY_VOLUME_DOWN);

		// Deal with all remaining buttons
		int cx = 0;
		int cy = 0;

		// Everything left, features and then extra keys of any type, fills the left panel four per
		// row.
		for(WifiFeature feat : feats) {
			f = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
			f.setX(cx);
			f.setY(cy);
			f.setAbsX(cx * 6);
			f.setAbsY(cy * 4);

			cx++;
			if(cx >= 4) {
				cx = 0;
				cy++;
			}

			leftPanelButtons.add(f);
		}

		for(WifiExtraKey feat : extraKeys) {
			f = wExtra2RemoteFunc(wrmt, remote.getId(), feat);
			f.setX(cx);
			f.setY(cy);
			f.setAbsX(cx * 6);
			f.setAbsY(cy * 4);

			cx++;
			if (cx >= 4) {
				cx = 0;
				cy++;
			}

			leftPanelButtons.add(f);
		}
		// Both lists are replaced rather than appended to, and the flag marks the right panel as
		// already in grid form before saveAndAdvance calls migrateTvToGrid.
		remote.setAll_codes(leftPanelButtons);
		remote.setTv_codes(rightPanelButtons);
		remote.setTvMigratedToGrid(true);

		saveAndAdvance(remote);
	}

	private void saveDenonRemote(DenonWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverDenonTcp(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	private void saveDenonUpnpRemote(DenonUpnpWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverDenonUpnp(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	/**
	 * One-column layout of BUTTON extra keys. cy grows by 5 and absY is cy*5, so buttons sit at
	 * absY 0, 25, 50 and onward.
	 */
	private void saveBelkinRemote(WifiRemote wrmt) {
		Random rand = new Random();

		reportAddedRemote(wrmt, RemoteType.BELKIN_WEMO.getServerId());

		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();

		remote.setType("WIFI");
		remote.setBrand("");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;

		int cy = 0;
		for(WifiExtraKey k : wrmt.getExtraKeys()) {
			if(k.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), k);
				fct.setX(0);
				fct.setY(cy);
				fct.setAbsX(0);
				fct.setAbsY(cy*5);
				cy+=5;

				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Remote for AmikoWiFiRemote: BUTTON extra keys are added in key order with no position set.
	 * migrateTvToGrid runs here and once more inside saveAndAdvance.
	 */
	private void saveAmikoRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.AMIKO.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Amiko");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		int cy = 0, cx = 0;
		RemoteFunction fct;

		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				if (++cx > 3) {cx = 0; cy++;}
				remote.getAll_codes().add(fct);
			}
		}

		remote.migrateTvToGrid();

		saveAndAdvance(remote);
	}

	/**
	 * TV remote for SharpTvWiFiRemote built from named extra keys. Each key is looked up once and
	 * recorded in usedKeys as it is placed; a VOLUME key then takes the top row, and the rest
	 * follow below.
	 */
	private void saveSharpTvRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.SHARP_TV.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("TV");
		remote.setBrand("Sharp");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(true);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		WifiExtraKey extraKey;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();
		// Each key is fetched once into extraKey and reused for both the function and usedKeys, so
		// the two cannot diverge.
		extraKey = findExtraKey(wrmt, "ARROW UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURUP, fct);

		extraKey = findExtraKey(wrmt, "ARROW DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURDO, fct);

		extraKey = findExtraKey(wrmt, "ARROW RIGHT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURR, fct);

		extraKey = findExtraKey(wrmt, "ARROW LEFT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURL, fct);

		extraKey = findExtraKey(wrmt, "OK");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT1, fct);

		extraKey = findExtraKey(wrmt, "CHANNEL UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHUP, fct);

		extraKey = findExtraKey(wrmt, "CHANNEL DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHDO, fct);

		extraKey = findExtraKey(wrmt, "VOLUME UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("VOL +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLUP, fct);

		extraKey = findExtraKey(wrmt, "VOLUME DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("VOL -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLDO, fct);

		extraKey = findExtraKey(wrmt, "POWER TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("POWER");
		fct.setColor("#FF0000");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_POWER, fct);

		extraKey = findExtraKey(wrmt, "MUTE TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_MUTE, fct);

		extraKey = findExtraKey(wrmt, "EXIT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT2, fct);

		extraKey = findExtraKey(wrmt, "MENU");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT3, fct);

		extraKey = findExtraKey(wrmt, "INPUT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA0, fct);

		extraKey = findExtraKey(wrmt, "STOP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA1, fct);

		extraKey = findExtraKey(wrmt, "PAUSE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA2, fct);

		extraKey = findExtraKey(wrmt, "PLAY");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA3, fct);

		// The VOLUME key takes 24 by 6 cells at the top, so the grid below starts at cy=2, absY 8.
		extraKey = findExtraKey(wrmt, "VOLUME");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		fct.setX(0);
		fct.setY(0);
		fct.setAbsX(0);
		fct.setAbsY(0);
		fct.setAbsWidth(24);
		fct.setAbsHeight(6);
		remote.getAll_codes().add(fct);

		int cy = 2, cx = 0;
		// Buttons fill four columns; a slider starts a fresh row, spans 24 by 4 and moves the next
		// item below it.
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {cx = 0; cy++;}
					remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0; cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}


	/**
	 * Receiver remote for OnkyoWiFiRemote. usedKeys stays empty, so every extra key is checked by
	 * the same button and slider grid used for the saveSharpTvRemote leftovers, starting at the
	 * top.
	 */
	private void saveOnkyoRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.ONKYO.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("receiver");
		remote.setBrand("Onkyo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(false);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		int cy = 0, cx = 0;
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {cx = 0; cy++;}
					remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0; cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Receiver remote for Systemline7WiFiRemote. Buttons fill four columns and sliders take full
	 * rows, with a flag so a slider right after a wrapped row does not leave a blank one.
	 * Favourite keys are split between all_codes and the removed buttons list.
	 */
	private void saveSystemlineWifiRemote(Systemline7WiFiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.SYSTEMLINE_S7.getServerId());
		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE))*-1;
		RemoteObj remote = new RemoteObj();
		remote.setType("receiver");
		remote.setBrand("Systemline");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(""+id);
		remote.setPathName(remote.getId()+".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		remote.setIs_tv(false);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);

		RemoteFunction fct;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		int cy = 0, cx = 0;
		// True while the current row holds buttons. Example: after exactly four buttons cx wraps,
		// cy becomes 1 and the flag turns false, so a slider uses cy=1 (absY 4); after two buttons
		// the flag is true and the slider first moves to cy=1. Two sliders in a row add no gap,
		// since the first clears the flag.
		boolean incrementForSlider = true;
		for(WifiExtraKey key : wrmt.getExtraKeys()) {
			if(!usedKeys.contains(key)) {
				if(key.getType() == WifiExtraKey.Type.BUTTON) {
					incrementForSlider=true;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx*6);
					fct.setAbsY(cy*4);
					if (++cx > 3) {
						cx = 0;
						cy++;
						incrementForSlider = false;
					}

					// Only Fav1..Fav10 are shown; other favourites go to the removed buttons
					if(key.getName().startsWith("Fav")) {
						boolean isVisibleFav = false;
						// The test compares the key id with the hashCode of the strings Fav1 to
						// Fav10; a Fav key matching none of them has still used up a grid cell,
						// since cx advanced before this test.
						for(int i=1;i<=10;i++) {
							if(key.getId() == ("Fav" + i).hashCode()) {
								isVisibleFav = true;
								break;
							}
						}
						if(isVisibleFav) remote.getAll_codes().add(fct);
						else remote.getRemoved_buttons().add(fct);
					} else remote.getAll_codes().add(fct);
				}

				if(key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0;
					if(incrementForSlider) cy++;
					incrementForSlider = false;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy*4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0; cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Fields and layout come from WifiSaverVncClient; this method only saves the result. The
	 * checked connection closes here: the remote screen connects its own, and this one would
	 * forward its keys too.
	 */
	private void saveVncClientWifiRemote(VncClientWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverVncClient(wrmt);
		RemoteObj remote = saver.getRemote();
		// getRemote runs first, while the connection opened for the check is still up; the
		// disconnect follows before saving.
		wrmt.disconnect();
		saveAndAdvance(remote);
	}

	/**
	 * TV remote for TivoWiFiRemote from named keys without spaces such as CHANNELUP and NUM1.
	 * Thumbs up and down take the volume slots, the keyboard feature takes BUT3, and the media
	 * keys fill the extras. A number pad follows, then leftover buttons, then supported features
	 * not already in the pad.
	 */
	private void saveTivoRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.TIVO.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Tivo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		// 32|1|128|512 evaluates to 673, the same value the other builders pass as a literal.
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;
		RemoteFunction f;
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		// start of TV
		remote.setIs_tv(true);
		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();

		// Standard buttons
		// up
		tvButtons.put(Globals.FCT_CURUP,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "UP")));
		// down
		tvButtons.put(Globals.FCT_CURDO,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "DOWN")));
		// right
		tvButtons.put(Globals.FCT_CURR,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RIGHT")));
		// left
		tvButtons.put(Globals.FCT_CURL,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "LEFT")));
		// ok/enter
		tvButtons.put(Globals.FCT_BUT1,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "SELECT")));

		// Up
		tvButtons.put(Globals.FCT_CHUP, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "CHANNELUP")));
		// The assignment inside the put argument keeps a handle on the function so its label can
		// be replaced after it is in the map.
		f.setFunction("CH +");
		// Down
		tvButtons.put(Globals.FCT_CHDO, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "CHANNELDOWN")));
		f.setFunction("CH -");
		// thumbs up
		tvButtons.put(Globals.FCT_VOLUP,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "THUMBSUP")));
		f.setFunction("THUMBS<br>UP");
		// thumbs down
		tvButtons.put(Globals.FCT_VOLDO,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "THUMBSDOWN")));
		f.setFunction("THUMBS<br>DOWN");

		RemoteFunction fct2;
		// The standby key becomes the red power button with the power icon as its label.
		fct2 = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "STANDBY"));
		fct2.setColor("#FFFF0000");
		fct2.setFunction("<img src=\"button_icon_power_togle\">");
		tvButtons.put(Globals.FCT_POWER, fct2);

		// tivo
		tvButtons.put(Globals.FCT_MUTE,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "TIVO")));

		// guide
		tvButtons.put(Globals.FCT_BUT2,
				wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GUIDE")));
		// SEND_STRING_TEXT is a feature, so inHash finds it later and the features loop does not
		// add it again.
		tvButtons.put(
				Globals.FCT_BUT3,
				f = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.SEND_STRING_TEXT));
		f.setFunction("KEYBOARD");

		// Rewind
		tvButtons.put(Globals.FCT_EXTRA0, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "REVERSE")));
		f.setFunction("<img src=\"button_icon_rewind\">");
		// Pause
		tvButtons.put(Globals.FCT_EXTRA1,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PAUSE")));
		f.setFunction("<img src=\"button_icon_pause\">");
		// Play
		tvButtons.put(Globals.FCT_EXTRA2,
				f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PLAY")));
		f.setFunction("<img src=\"button_icon_play\">");
		// Ffwd
		tvButtons.put(Globals.FCT_EXTRA3, f = wExtra2RemoteFunc(wrmt, remote.getId(),
				findExtraKey(wrmt, "FORWARD")));
		f.setFunction("<img src=\"button_icon_ffwd\">");

		// Mark the main TV buttons as used so they are not added again as
		// extra buttons
		usedKeys.add(findExtraKey(wrmt, "UP"));
		usedKeys.add(findExtraKey(wrmt, "DOWN"));
		usedKeys.add(findExtraKey(wrmt, "RIGHT"));
		usedKeys.add(findExtraKey(wrmt, "LEFT"));
		usedKeys.add(findExtraKey(wrmt, "SELECT"));
		usedKeys.add(findExtraKey(wrmt, "CHANNELUP"));
		usedKeys.add(findExtraKey(wrmt, "CHANNELDOWN"));
		usedKeys.add(findExtraKey(wrmt, "THUMBSUP"));
		usedKeys.add(findExtraKey(wrmt, "THUMBSDOWN"));
		usedKeys.add(findExtraKey(wrmt, "STANDBY"));
		usedKeys.add(findExtraKey(wrmt, "TIVO"));
		usedKeys.add(findExtraKey(wrmt, "GUIDE"));
		usedKeys.add(findExtraKey(wrmt, "REVERSE"));
		usedKeys.add(findExtraKey(wrmt, "PAUSE"));
		usedKeys.add(findExtraKey(wrmt, "PLAY"));
		usedKeys.add(findExtraKey(wrmt, "FORWARD"));

		remote.setTv_buttons(tvButtons);

		// cy and cx give the current y and x, coordinates in the grid
		int cx, cy;
		// cy steps once after each of the four pad rows, so the leftover loop begins at cy=4, absY
		// 4*4+1 = 17, just under the MINUS/0/ENTER row at 12 to 15.
		cx = cy = 0;

		// Number keys are 8 by 4 cells, three per row, from absY 0.
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM1"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM2"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM3"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(0);
		remote.getAll_codes().add(fct);

		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM4"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM5"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM6"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(4);
		remote.getAll_codes().add(fct);

		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM7"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM8"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM9"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(8);
		remote.getAll_codes().add(fct);

		cy++;

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MINUS"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(0);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NUM0"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(8);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ENTER"));
		fct.setAbsWidth(8);
		fct.setAbsHeight(4);
		fct.setAbsX(16);
		fct.setAbsY(12);
		remote.getAll_codes().add(fct);

		cy++;

		// Add rest of unused extra buttons
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			// The NUM prefix keeps number keys out of the leftovers; only BUTTON keys are placed.
			if (!usedKeys.contains(key) && !key.getName().startsWith("NUM")
					&& key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4 + 1);
				if (++cx > 3) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		// Add supported features
		for (WifiFeature feat : wrmt.getSupportedFeatures()) {
			if (!inHash(remote.getTv_buttons(), feat)) {
				fct = wFeat2RemoteFunc(wrmt, remote.getId(), feat);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4 + 1);
				if (++cx >= 4) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Remote for DirecTVWifiRemote from named keys: play and pause on the volume slots, enter on
	 * the mute slot, and rewind, stop, advance and fast forward on the extras. A channel display
	 * and channel-list button are added when supported, then leftover keys fill a grid from absY
	 * 12.
	 */
	private void saveDirectvRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.DIRECTTV.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("Direct TV");
		remote.setBrand("DirecTV");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		RemoteFunction fct;
		// start of TV
		HashMap<String, RemoteFunction> tvButtons = new HashMap<String, RemoteFunction>();
		remote.setTv_buttons(tvButtons);
		ArrayList<WifiExtraKey> usedKeys = new ArrayList<WifiExtraKey>();

		remote.setIs_tv(true);

		// Standard buttons
		// up
		WifiExtraKey extraKey = findExtraKey(wrmt, "ARROW UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURUP, fct);
		// down
		extraKey = findExtraKey(wrmt, "ARROW DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURDO, fct);
		// right
		extraKey = findExtraKey(wrmt, "ARROW RIGHT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURR, fct);
		// left
		extraKey = findExtraKey(wrmt, "ARROW LEFT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CURL, fct);
		// ok,enter
		extraKey = findExtraKey(wrmt, "OK");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT1, fct);

		// Up
		extraKey = findExtraKey(wrmt, "CHANNEL UP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH +");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHUP, fct);

		// Down
		extraKey = findExtraKey(wrmt, "CHANNEL DOWN");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("CH -");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_CHDO, fct);

		// PLAY
		extraKey = findExtraKey(wrmt, "PLAY");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("PLAY");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLUP, fct);

		// PAUSE
		extraKey = findExtraKey(wrmt, "PAUSE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("PAUSE");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_VOLDO, fct);

		// POWER/on off
		extraKey = findExtraKey(wrmt, "POWER TOGGLE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		fct.setFunction("POWER");
		fct.setColor("#FF0000");
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_POWER, fct);

		// Enter
		extraKey = findExtraKey(wrmt, "ENTER");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_MUTE, fct);

		// Exit
		extraKey = findExtraKey(wrmt, "EXIT");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT2, fct);

		// MENU
		extraKey = findExtraKey(wrmt, "MENU");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_BUT3, fct);

		// Rewind
		extraKey = findExtraKey(wrmt, "REWIND");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA0, fct);
		// Stop
		extraKey = findExtraKey(wrmt, "STOP");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA1, fct);
		// Advance
		extraKey = findExtraKey(wrmt, "ADVANCE");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA2, fct);
		// Ffwd
		extraKey = findExtraKey(wrmt, "FAST FORWARD");
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
		usedKeys.add(extraKey);
		tvButtons.put(Globals.FCT_EXTRA3, fct);

		// Features

		if (wrmt.isFeatureSupported(WifiFeature.GET_CURRENT_TRACK)) {
			// Added only when supported; without it these rows stay empty and the grid below still
			// starts at absY 12.
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_TRACK);
			fct.setAbsWidth(24);
			fct.setAbsHeight(8);
			fct.setAbsX(0);
			fct.setAbsY(0);
			fct.setFunction("CURRENT CHANNEL");
			remote.getAll_codes().add(fct);
		}

		if (wrmt.isFeatureSupported(WifiFeature.GET_CURRENT_PLAYLIST)) {
			fct = wFeat2RemoteFunc(wrmt, remote.getId(), WifiFeature.GET_CURRENT_PLAYLIST);
			fct.setAbsWidth(24);
			fct.setAbsHeight(4);
			fct.setAbsX(0);
			fct.setAbsY(8);
			fct.setFunction("VIEW CHANNELS LIST");
			remote.getAll_codes().add(fct);
		}

		int cx, cy;
		cx = 0;
		// cy=3 puts the first row at absY 12, below the display (0 to 7) and the list button (8 to
		// 11).
		cy = 3;
		// Add rest of unused extra buttons
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (!usedKeys.contains(key)) {
				if (key.getType() == WifiExtraKey.Type.BUTTON) {
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(cx * 6);
					fct.setAbsY(cy * 4);
					if (++cx > 3) {
						cx = 0;
						cy++;
					}
					remote.getAll_codes().add(fct);
				}
				if (key.getType() == WifiExtraKey.Type.SLIDER) {
					cx = 0;
					cy++;
					fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
					fct.setX(cx);
					fct.setY(cy);
					fct.setAbsX(0);
					fct.setAbsY(cy * 4);
					fct.setAbsWidth(24);
					fct.setAbsHeight(4);
					cx = 0;
					cy++;
					remote.getAll_codes().add(fct);
				}
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Non-TV remote for ChromecastWifiRemote: BUTTON keys four per row and SLIDER keys on full
	 * rows, in key order.
	 */
	private void saveChromecastRemote(WifiRemote wrmt) {
		// Report wifi remote
		reportAddedRemote(wrmt, RemoteType.CHROMECAST.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("WIFI");
		remote.setBrand("Chromecast");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(32 | 1 | 128 | 512);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		remote.setIs_tv(false);

		RemoteFunction fct;
		int cx, cy;
		cx = cy = 0;
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				if (++cx > 3) {
					cx = 0;
					cy++;
				}
				remote.getAll_codes().add(fct);
			}
			if (key.getType() == WifiExtraKey.Type.SLIDER) {
				cx = 0;
				cy++;
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(0);
				fct.setAbsY(cy * 4);
				fct.setAbsWidth(24);
				fct.setAbsHeight(4);
				cx = 0;
				cy++;
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * TV remote for FreeBoxWifiRemote. Arrow, volume and power key names have no spaces while
	 * channel names do, and each lookup must find a key. A row of four colour keys sits at absY 0,
	 * and the grid of leftover keys starts at cy=1, absY 4.
	 */
	private void saveFreeboxRemote(WifiRemote wrmt) {
		reportAddedRemote(wrmt, RemoteType.FREEBOX.getServerId());

		int id = Math.abs(new Random().nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("Set Top Box");
		remote.setBrand("Freebox");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		ArrayList<WifiExtraKey> usedKeys = new ArrayList<>();

		remote.setIs_tv(true);

		HashMap<String, RemoteFunction> tvButtons = new HashMap<>();

		tvButtons.put(Globals.FCT_CURUP, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWUP")));
		tvButtons.put(Globals.FCT_CURDO, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWDOWN")));
		tvButtons.put(Globals.FCT_CURR, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWRIGHT")));
		tvButtons.put(Globals.FCT_CURL, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "ARROWLEFT")));
		tvButtons.put(Globals.FCT_BUT1,  wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OK")));
		RemoteFunction f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL UP"));
		f.setFunction("CH +");
		tvButtons.put(Globals.FCT_CHUP, f);
		f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "CHANNEL DOWN"));
				f.setFunction("CH -");
		tvButtons.put(Globals.FCT_CHDO, f);
		f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUMEUP"));
		f.setFunction("VOL +");
		tvButtons.put(Globals.FCT_VOLUP, f);
		f = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "VOLUMEDOWN"));
		f.setFunction("VOL -");
		tvButtons.put(Globals.FCT_VOLDO, f);
		RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "POWERTOGGLE"));
		fct.setColor("#FFFF0000");
		fct.setFunction("<img src=\"button_icon_power_togle\">");
		tvButtons.put(Globals.FCT_POWER, fct);

		tvButtons.put(Globals.FCT_MUTE, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "MUTE")));
		tvButtons.put(Globals.FCT_BUT2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "OPTIONS")));
		tvButtons.put(Globals.FCT_BUT3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BACK")));
		tvButtons.put(Globals.FCT_EXTRA0, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "INFO")));
		tvButtons.put(Globals.FCT_EXTRA1, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "HOME")));
		tvButtons.put(Globals.FCT_EXTRA2, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "PREVIOUS")));
		tvButtons.put(Globals.FCT_EXTRA3, wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "NEXT")));

		// add used keys to ignore in extra buttons
		usedKeys.add(findExtraKey(wrmt, "ARROWUP"));
		usedKeys.add(findExtraKey(wrmt, "ARROWDOWN"));
		usedKeys.add(findExtraKey(wrmt, "ARROWRIGHT"));
		usedKeys.add(findExtraKey(wrmt, "ARROWLEFT"));
		usedKeys.add(findExtraKey(wrmt, "OK"));
		usedKeys.add(findExtraKey(wrmt, "CHANNEL UP"));
		usedKeys.add(findExtraKey(wrmt, "CHANNEL DOWN"));
		usedKeys.add(findExtraKey(wrmt, "VOLUMEUP"));
		usedKeys.add(findExtraKey(wrmt, "VOLUMEDOWN"));
		usedKeys.add(findExtraKey(wrmt, "POWERTOGGLE"));
		usedKeys.add(findExtraKey(wrmt, "MUTE"));
		usedKeys.add(findExtraKey(wrmt, "OPTIONS"));
		usedKeys.add(findExtraKey(wrmt, "BACK"));
		usedKeys.add(findExtraKey(wrmt, "INFO"));
		usedKeys.add(findExtraKey(wrmt, "HOME"));
		usedKeys.add(findExtraKey(wrmt, "NEXT"));
		usedKeys.add(findExtraKey(wrmt, "PREVIOUS"));

		remote.setTv_buttons(tvButtons);

		int cx = 0;
		int cy = 1;

		// Colour keys get only a position; their width and height keep whatever a new
		// RemoteFunction starts with.
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "RED"));
		fct.setAbsY(0);
		fct.setAbsX(0);
		usedKeys.add(findExtraKey(wrmt, "RED"));
		remote.getAll_codes().add(fct);
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "GREEN"));
		fct.setAbsX(6);
		fct.setAbsY(0);
		usedKeys.add(findExtraKey(wrmt, "GREEN"));
		remote.getAll_codes().add(fct);
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "YELLOW"));
		fct.setAbsX(12);
		fct.setAbsY(0);
		usedKeys.add(findExtraKey(wrmt, "YELLOW"));
		remote.getAll_codes().add(fct);
		fct = wExtra2RemoteFunc(wrmt, remote.getId(), findExtraKey(wrmt, "BLUE"));
		fct.setAbsX(18);
		fct.setAbsY(0);
		usedKeys.add(findExtraKey(wrmt, "BLUE"));
		remote.getAll_codes().add(fct);

		// Keys placed above, the four colour keys included, are skipped.
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (usedKeys.contains(key)) {
				continue;
			}
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(cx * 6);
				fct.setAbsY(cy * 4);
				++cx;
				if (cx > 3) {
					cx = 0;
					++cy;
				}
				remote.getAll_codes().add(fct);
			}

			if (key.getType() == WifiExtraKey.Type.SLIDER) {
				cx = 0;
				++cy;
				fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(cx);
				fct.setY(cy);
				fct.setAbsX(0);
				fct.setAbsY(cy * 4);
				fct.setAbsWidth(24);
				fct.setAbsHeight(4);
				cx = 0;
				++cy;
				remote.getAll_codes().add(fct);
			}
		}

		saveAndAdvance(remote);
	}

	/**
	 * Lights remote for WemoLinkWiFiRemote laid out in key order. A SLIDER takes 24 by 6 cells and
	 * moves down 6. Other keys with value 1 go in the middle column at x 8, or at x 0 in red when
	 * they are TOGGLE; keys with any other value go at x 16 and end the row, moving down 5.
	 * Example: TOGGLE value 1, BUTTON value 1, BUTTON value 0, SLIDER gives x 0, 8 and 16 on absY
	 * 0 and the slider at absY 5.
	 */
	private void saveWemoLinkRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.WEMO_LINK.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("lights");
		remote.setBrand("Wemo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		wrmt.getSupportedFeatures();
		int absCy = 0;

		List<WifiExtraKey> keys = wrmt.getExtraKeys();

		for (WifiExtraKey extraKey : keys) {
			RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), extraKey);
			fct.setAbsX(0);
			fct.setAbsY(absCy);
			if (extraKey.getType().equals(WifiExtraKey.Type.SLIDER)) {
				fct.setAbsWidth(24);
				fct.setAbsHeight(6);
				absCy += 6;
			} else {
				if (extraKey.getValue() == 1) {
					fct.setAbsX(8);
					fct.setAbsWidth(8);
					fct.setAbsHeight(5);
					if (extraKey.getType().equals(WifiExtraKey.Type.TOGGLE)) {
						fct.setAbsX(0);
						fct.setColor("#FF0000");
					}
				} else {
					fct.setAbsX(16);
					fct.setAbsWidth(8);
					fct.setAbsHeight(5);
					absCy += 5;
				}
			}
			remote.getAll_codes().add(fct);
		}
		saveAndAdvance(remote);
	}

	/**
	 * Plug remote for WemoInsightWiFiRemote: BUTTON keys stacked in one column, 20 by 8 cells at x
	 * 2, 10 apart from absY 4, so at 4, 14, 24 and onward.
	 */
	private void saveWemoInsightRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.WEMO_INSIGHT.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("plug");
		remote.setBrand("Wemo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		wrmt.getSupportedFeatures();
		int absY = 4;

		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON) {
				RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(0);
				fct.setY(0);
				fct.setAbsX(2);
				fct.setAbsY(absY);
				fct.setAbsHeight(8);
				fct.setAbsWidth(20);
				absY += 10;
				remote.getAll_codes().add(fct);
			}
		}
		saveAndAdvance(remote);
	}

	/**
	 * Same stacked layout for OrviboWifiRemote, taking TOGGLE keys as well as BUTTON keys.
	 */
	private void saveOrvibo(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.ORVIBO.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("plug");
		remote.setBrand("Orvibo");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		wrmt.getSupportedFeatures();
		int absY = 4;

		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (key.getType() == WifiExtraKey.Type.BUTTON || key.getType() == WifiExtraKey.Type.TOGGLE) {
				RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
				fct.setX(0);
				fct.setY(0);
				fct.setAbsX(2);
				fct.setAbsY(absY);
				fct.setAbsHeight(8);
				fct.setAbsWidth(20);
				absY += 10;
				remote.getAll_codes().add(fct);
			}
		}
		saveAndAdvance(remote);
	}

	/**
	 * Lights remote for TcpLightsWifiRemote with one 12-cell band per light. Keys are grouped by
	 * id; within a band a TOGGLE takes the left third in red, a BUTTON with value 0 the right
	 * third and other buttons the middle third, and a SLIDER runs full width 5 cells lower.
	 * Example with 24 cells: thirds of 8 give x 0, 8 and 16, the slider covers absY 5 to 10, and
	 * the next light starts at 12.
	 */
	private void saveTCPLightsRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.TCP_LIGHTS.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1;

		RemoteObj remote = new RemoteObj();
		remote.setType("lights");
		remote.setBrand("TCP");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId("" + id);
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);

		int absCy = 0;

		// collect the distinct light ids, one row of controls per light
		List<Integer> lightIds = new ArrayList<>();
		// First-seen order of ids sets the band order; the list holds boxed Integers, so contains
		// compares values.
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (!lightIds.contains(key.getId())) {
				lightIds.add(key.getId());
			}
		}

		// Each band rescans the whole key list, so the work grows with lights times keys.
		for (int lightId : lightIds) {
			for (WifiExtraKey key : wrmt.getExtraKeys()) {
				if (key.getId() == lightId) {
					if (key.getType() == WifiExtraKey.Type.TOGGLE) {
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(0);
						fct.setAbsY(absCy);
						// Integer division: WIDTH_CELLS 25 still gives thirds of 8, at x 0, 8 and
						// 16.
						fct.setAbsWidth(WIDTH_CELLS / 3);
						fct.setAbsHeight(5);
						fct.setColor("#FFFF0000");
						remote.getAll_codes().add(fct);
					}
					if (key.getType() == WifiExtraKey.Type.BUTTON) {
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(WIDTH_CELLS / 3);
						if (key.getValue() == 0) {
							fct.setAbsX(WIDTH_CELLS / 3 * 2);
						}
						fct.setAbsY(absCy);
						fct.setAbsWidth(WIDTH_CELLS / 3);
						fct.setAbsHeight(5);
						remote.getAll_codes().add(fct);
					}
					if (key.getType() == WifiExtraKey.Type.SLIDER) {
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(0);
						// The slider sits 5 cells under the top of the band and is 6 tall, ending
						// before the next band starts 12 cells down.
						fct.setAbsY(absCy + 5);
						fct.setAbsWidth(WIDTH_CELLS);
						fct.setAbsHeight(6);
						remote.getAll_codes().add(fct);
					}
				}
			}
			absCy += 12;

		}
		saveAndAdvance(remote);
	}

	/**
	 * Thermostat remote for NestWiFiRemote, built from keys looked up by numeric id; every id used
	 * here must exist, because wExtra2RemoteFunc dereferences the key. The tablet layout is
	 * computed first and then rewritten for phones, and each key's label and colour are set right
	 * after its lookup.
	 */
	private void saveNestRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.NEST_THERMO.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1; // force it to be negative
		RemoteObj remote = new RemoteObj();
		remote.setType("thermostat");
		remote.setBrand("Nest");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);
		remote.setWifiRemoteObj(wrmt);
		int absY = 0;
		// Refreshed here because this builder is reached from the OAuth callback in
		// verifyAndSaveRemote rather than through executeSave.
		WIDTH_CELLS = ApplicationContext.getScreenWidthInCells();

		WifiExtraKey key = findExtraKey(wrmt, 11);
		RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
		fct.setAbsX(0);
		fct.setAbsY(absY);
		fct.setAbsWidth(WIDTH_CELLS);
		fct.setAbsHeight(17);
		remote.getAll_codes().add(fct);
		// The top display is 17 tall, so the temperature row starts at absY 17.
		absY += fct.getAbsHeight();

		WifiExtraKey keyHeatDown = findExtraKey(wrmt, 4);
		RemoteFunction fctHeatDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyHeatDown);
		fctHeatDown.setAbsX(0);
		fctHeatDown.setAbsY(absY);
		fctHeatDown.setAbsWidth(WIDTH_CELLS / 6);
		fctHeatDown.setAbsHeight(5);
		fctHeatDown.setFunction("<big>HEAT</big><br>TEMP DOWN");
		fctHeatDown.setColor("#fffc4e33");
		fctHeatDown.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctHeatDown);

		WifiExtraKey keyHeatUp = findExtraKey(wrmt, 3);
		RemoteFunction fctHeatUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyHeatUp);
		// Each button starts where the previous one ends, found as the last entry of all_codes.
		// With 40 cells the six buttons are 6 wide at x 0, 6, 12, 18 and 24, and the last starts
		// at 30 and is widened to 10 to reach the edge.
		RemoteFunction prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctHeatUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
		fctHeatUp.setAbsY(absY);
		fctHeatUp.setAbsWidth(WIDTH_CELLS / 6);
		fctHeatUp.setAbsHeight(5);
		fctHeatUp.setFunction("<big>HEAT</big><br>TEMP UP");
		fctHeatUp.setColor("#fffc4e33");
		fctHeatUp.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctHeatUp);


		WifiExtraKey keyTempDown = findExtraKey(wrmt, 2);
		RemoteFunction fctTempDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyTempDown);
		prevFct = fctHeatUp;
		fctTempDown.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
		fctTempDown.setAbsY(absY);
		fctTempDown.setAbsWidth(WIDTH_CELLS / 6);
		fctTempDown.setAbsHeight(5);
		fctTempDown.setFunction("TEMP DOWN");
		fctTempDown.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctTempDown);

		WifiExtraKey keyTempUp = findExtraKey(wrmt, 1);
		RemoteFunction fctTempUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyTempUp);
		prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctTempUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
		fctTempUp.setAbsY(absY);
		fctTempUp.setAbsWidth(WIDTH_CELLS / 6);
		fctTempUp.setAbsHeight(5);
		fctTempUp.setFunction("TEMP UP");
		fctTempUp.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctTempUp);

		/**************COOL*************************/
		WifiExtraKey keyCoolDown = findExtraKey(wrmt, 6);
		RemoteFunction fctCoolDown = wExtra2RemoteFunc(wrmt, remote.getId(), keyCoolDown);
		prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctCoolDown.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
		fctCoolDown.setAbsY(absY);
		fctCoolDown.setAbsWidth(WIDTH_CELLS / 6);
		fctCoolDown.setAbsHeight(5);
		fctCoolDown.setFunction("<big>COOL</big><br>TEMP DOWN");
		fctCoolDown.setColor("#ff2888c2");
		fctCoolDown.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctCoolDown);

		WifiExtraKey keyCoolUp = findExtraKey(wrmt, 5);
		RemoteFunction fctCoolUp = wExtra2RemoteFunc(wrmt, remote.getId(), keyCoolUp);
		prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctCoolUp.setAbsX(prevFct.getAbsX() + prevFct.getAbsWidth());
		fctCoolUp.setAbsY(absY);
		fctCoolUp.setAbsWidth(WIDTH_CELLS - fctCoolUp.getAbsX());
		fctCoolUp.setAbsHeight(5);
		fctCoolUp.setFunction("<big>COOL</big><br>TEMP UP");
		fctCoolUp.setColor("#ff2888c2");
		fctCoolUp.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctCoolUp);

		// Mode rows follow 6 cells lower in two halves, heat-and-cool beside off and then cool
		// beside heat; each right half starts at its left half's width because the left half
		// starts at 0.
		absY += 6;

		WifiExtraKey keyModeHeatCool = findExtraKey(wrmt, 9);
		RemoteFunction fctModeHeatCool = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeHeatCool);
		fctModeHeatCool.setAbsX(0);
		fctModeHeatCool.setAbsY(absY);
		fctModeHeatCool.setAbsWidth(WIDTH_CELLS / 2);
		fctModeHeatCool.setAbsHeight(5);
		fctModeHeatCool.setFunction("<big><big>HEAT & COOL</big></big><br><small>MODE</small>");
		fctModeHeatCool.setColor("#ffEA9627");
		fctModeHeatCool.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctModeHeatCool);

		WifiExtraKey keyModeOff = findExtraKey(wrmt, 10);
		RemoteFunction fctModeOff = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeOff);
		prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctModeOff.setAbsX(prevFct.getAbsWidth());
		fctModeOff.setAbsY(absY);
		fctModeOff.setAbsWidth(WIDTH_CELLS - fctModeOff.getAbsX());
		fctModeOff.setAbsHeight(5);
		fctModeOff.setFunction("<big><big>POWER OFF</big></big><br><small>MODE</small>");
		fctModeOff.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctModeOff);

		absY += 6;

		WifiExtraKey keyModeCool = findExtraKey(wrmt, 7);
		RemoteFunction fctModeCool = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeCool);
		fctModeCool.setAbsX(0);
		fctModeCool.setAbsY(absY);
		fctModeCool.setAbsWidth(WIDTH_CELLS / 2);
		fctModeCool.setAbsHeight(5);
		fctModeCool.setFunction("<big><big>COOL</big></big><br><small>MODE</small>");
		fctModeCool.setColor("#ff2888c2");
		fctModeCool.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctModeCool);

		WifiExtraKey keyModeHeat = findExtraKey(wrmt, 8);
		RemoteFunction fctModeHeat = wExtra2RemoteFunc(wrmt, remote.getId(), keyModeHeat);
		prevFct = remote.getAll_codes().get(remote.getAll_codes().size() - 1);
		fctModeHeat.setAbsX(prevFct.getAbsWidth());
		fctModeHeat.setAbsY(absY);
		fctModeHeat.setAbsWidth(WIDTH_CELLS - fctModeHeat.getAbsX());
		fctModeHeat.setAbsHeight(5);
		fctModeHeat.setColor("#fffc4e33");
		fctModeHeat.setFunction("<big><big>HEAT</big></big><br><small>MODE</small>");
		fctModeHeat.setFontColor(Color.WHITE);
		remote.getAll_codes().add(fctModeHeat);


		// Phone layout: the four heat and cool buttons share the temperature row in quarters and
		// the two temp buttons move to the bottom. With 24 cells they sit at x 0, 6, 12 and 18,
		// the four mode buttons stack full width at absY 22, 27, 32 and 37, and temp down and up
		// split absY 43 into two 12-cell halves.
		if (!activity.isTablet()) {
			fctHeatDown.setAbsWidth(WIDTH_CELLS / 4);

			fctHeatUp.setAbsWidth(WIDTH_CELLS / 4);
			fctHeatUp.setAbsX(fctHeatDown.getAbsX() + fctHeatDown.getAbsWidth());

			fctCoolDown.setAbsWidth(WIDTH_CELLS / 4);
			fctCoolDown.setAbsX(fctHeatUp.getAbsX() + fctHeatUp.getAbsWidth());

			fctCoolUp.setAbsX(fctCoolDown.getAbsX() + fctCoolDown.getAbsWidth());
			fctCoolUp.setAbsWidth(WIDTH_CELLS - fctCoolUp.getAbsX());


			absY = fctCoolUp.getAbsY() + fctCoolUp.getAbsHeight();

			fctModeHeatCool.setAbsWidth(WIDTH_CELLS);
			fctModeHeatCool.setAbsY(absY);
			fctModeHeatCool.setAbsX(0);
			absY += 5;

			fctModeHeat.setAbsWidth(WIDTH_CELLS);
			fctModeHeat.setAbsY(absY);
			fctModeHeat.setAbsX(0);
			absY += 5;

			fctModeCool.setAbsWidth(WIDTH_CELLS);
			fctModeCool.setAbsY(absY);
			fctModeCool.setAbsX(0);
			absY += 5;

			fctModeOff.setAbsWidth(WIDTH_CELLS);
			fctModeOff.setAbsY(absY);
			fctModeOff.setAbsX(0);
			absY += 6;

			fctTempDown.setAbsY(absY);
			fctTempDown.setAbsX(0);
			fctTempDown.setAbsWidth(WIDTH_CELLS / 2);

			fctTempUp.setAbsY(absY);
			fctTempUp.setAbsX(fctTempDown.getAbsWidth());
			fctTempUp.setAbsWidth(WIDTH_CELLS - fctTempDown.getAbsWidth());
		}

		saveAndAdvance(remote);
	}

	/**
	 * Layout comes from WifiSaverLifxHttp; the cast holds because the only caller shown is the
	 * LifxHttpWiFiRemote branch of verifyAndSaveRemote.
	 */
	private void saveLifxHttpRemote(WifiRemote wrmt) {
		WifiSaver saver = new WifiSaverLifxHttp((LifxHttpWiFiRemote) wrmt);
		final RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	/**
	 * Lights remote for InsteonWiFiRemote with the same per-light bands as saveTCPLightsRemote:
	 * one 12-cell band per distinct key id, with a toggle, buttons placed by value and a slider
	 * below.
	 */
	private void saveInsteonRemote(WifiRemote wrmt) {
		Random rand = new Random();
		reportAddedRemote(wrmt, RemoteType.INSTEON.getServerId());
		int id = Math.abs(rand.nextInt(Integer.MAX_VALUE)) * -1; // force it to be negative
		RemoteObj remote = new RemoteObj();
		remote.setType("lights");
		remote.setBrand("Insteon");
		remote.setModel(wrmt.getName());
		remote.setName(wrmt.getName());
		remote.setHas_colors(false);
		remote.setHas_numbers(false);
		remote.setId(id + "");
		remote.setPathName(remote.getId() + ".json");
		remote.setStatus(673);
		remote.setIsWifiRemote(true);

		remote.setWifiRemoteObj(wrmt);
		int absCy = 0;

		List<Integer> lightIds = new ArrayList<>();
		for (WifiExtraKey key : wrmt.getExtraKeys()) {
			if (!lightIds.contains(key.getId())) lightIds.add(key.getId());
		}
		for (int lightId : lightIds) {

			for (WifiExtraKey key : wrmt.getExtraKeys()) {

				if (key.getId() == lightId) {

					if (key.getType() == WifiExtraKey.Type.TOGGLE){
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(0);
						fct.setAbsY(absCy);
						fct.setAbsWidth(WIDTH_CELLS / 3);
						fct.setAbsHeight(5);
						fct.setColor("#FFFF0000");
						remote.getAll_codes().add(fct);
					}

					if (key.getType() == WifiExtraKey.Type.BUTTON) {
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(WIDTH_CELLS / 3);
						if (key.getValue() == 0) fct.setAbsX((WIDTH_CELLS / 3) * 2);
						fct.setAbsY(absCy);
						fct.setAbsWidth(WIDTH_CELLS / 3);
						fct.setAbsHeight(5);
						remote.getAll_codes().add(fct);
					}

					if (key.getType() == WifiExtraKey.Type.SLIDER){
						RemoteFunction fct = wExtra2RemoteFunc(wrmt, remote.getId(), key);
						fct.setAbsX(0);
						fct.setAbsY(absCy+5);
						fct.setAbsWidth(WIDTH_CELLS);
						fct.setAbsHeight(6);
						remote.getAll_codes().add(fct);
					}
				}
			}
			// start a new row
			absCy += 12;
		}

		saveAndAdvance(remote);
	}

	/**
	 * Saves the WifiSaverAppleTv layout, then loads the stored Remote by the returned id and
	 * removes right-side elements whose shape name starts with tri_.
	 */
	private RemoteObj saveAppleTvRemote(AppleTvWiFiRemote wrmt) {
		WifiSaver saver = new WifiSaverAppleTv(wrmt);
		RemoteObj remote = saver.getRemote();
		RemoteObj rm = saveAndAdvance(remote);

		// The lookup uses the id on the RemoteObj that saveAndAdvance returned, which is the id
		// the converted Remote was saved under.
		Remote newRemote = RemoteManager.getRemoteByOriginalId(rm.getId());
		ArrayList<Element> elements = newRemote.getRightSideGroup().getElements();
		// Elements are collected first and removed after the loop, since removing inside a
		// for-each over the same list would throw ConcurrentModificationException.
		ArrayList<Element> markedForDeletion = new ArrayList<>();
		for (Element element : elements) {
			if (element.getShape().name().startsWith("tri_")) markedForDeletion.add(element);
		}
		for(Element el: markedForDeletion) elements.remove(el);
		return rm;
	}

	private void saveSonyAndroidTvRemote(SonyAndroidTvWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverSonyAndroidTv(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}

	private void saveAndroidTvRemote(AndroidTvWifiRemote wrmt) {
		WifiSaver saver = new WifiSaverAndroidTv(wrmt);
		RemoteObj remote = saver.getRemote();
		saveAndAdvance(remote);
	}


	/**
	 * Returns the first extra key whose name matches ignoring case, so "arrow up" finds ARROW UP,
	 * or null when none does.
	 */
	public WifiExtraKey findExtraKey(WifiRemote wrem, String name) {
		Iterator<WifiExtraKey> iterator = wrem.getExtraKeys().iterator();
		while (iterator.hasNext()) {
			WifiExtraKey k = iterator.next();
			if (k.getName().equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Returns the first extra key with this id, or null; saveNestRemote looks up its controls this
	 * way.
	 */
	public WifiExtraKey findExtraKey(WifiRemote wrem, int id) {
		Iterator<WifiExtraKey> iterator = wrem.getExtraKeys().iterator();
		while (iterator.hasNext()) {
			WifiExtraKey k = iterator.next();
			if (k.getId() == id) {
				return k;
			}
		}
		return null;
	}



	/**
	 * Final step of every save method: the remote is migrated to grid form, converted to a Remote,
	 * stored, given auto-tasks, counted in preferences and opened, and the hosting activity is
	 * finished. It returns the RemoteObj it was given, not the converted Remote.
	 */
	public RemoteObj saveAndAdvance(RemoteObj remote) {
		// Runs before conversion, so the converted Remote reflects the migrated layout.
		remote.migrateTvToGrid();
		Remote rem = MigrationHelper.remoteObjToRemote(remote);
		saveRemote(rem);

		// create auto-tasks for the new remote
		AutoTaskCreator autoTaskCreator = new AutoTaskCreator();
		// AutoTaskCreator receives the stored Remote together with the activity.
		autoTaskCreator.handleNewRemote(rem, activity);

		// Read-modify-write of the remote count, so 3 becomes 4; the last-used key then points at
		// the new remote's path name.
		activity.putIntToPreff(Globals.FAIRY_NO_REMOTES, activity.retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) + 1);
		activity.putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, rem.getPathName());

		// The screen class comes from RemoteActivity.getIntentClass and receives the new id and a
		// version string; finish then closes the hosting activity.
		Intent i = new Intent(activity, RemoteActivity.getIntentClass(activity));
		i.putExtra("id", "" + rem.getId());
		i.putExtra("version", "70");
		activity.startActivity(i);
		activity.finish();
		return remote;
	}

}
