/*
 * Keeps a process-wide registry of IR blasters keyed by id, saved as a JSON array under the
 * "blasters" key of the "infrared" preferences, and chooses which built-in or external blaster a
 * caller gets. loadBlastersList merges saved entries into the static map, then adds built-in
 * emitters found by the cached probes isHTCSupported, isLgSupported, isKitKatSupported and
 * hasInternalIR; saveBlastersList writes the map back. getBlaster and getInternalIRBlaster first
 * honour the settings_force_* preferences, then fall back through the probes in a fixed order
 * ending in an unconditional HtcIR. The discovery methods start background threads that report
 * external devices to a listener or a GCScanResult callback.
 */
package com.cydero.remot.model.ir;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.OnScanListener;
import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.ReflectedCIRControl;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.externalir.GlobalCacheManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.wifi.NetworkInitializer;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.util.Debug;
import com.lge.hardware.IRBlaster.IRBlaster;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the map, the error counts and the probe caches are shared by every
 * caller in the process.
 */
public class IRFactory {

	/**
	 * These type strings and the idd_ir_* ids below are written to preferences by irToJson and
	 * compared when loading, so changing a value breaks matching of saved entries.
	 */
	public static final String TYPE_INTERNAL = "type_internal";
	public static final String TYPE_ANYMOTE = "type_anymote";
	public static final String TYPE_GLOBAL_CACHE = "type_global_cache";
	public static final String TYPE_JB_MEDIA = "type_jb_media";
	public final static String ID_KITKAT = "idd_ir_kitkat";
	public final static String ID_LG = "idd_ir_lg";
	public final static String ID_SAMSUNG = "idd_ir_samsung";
	public final static String ID_HTC = "idd_ir_htc";
	public final static String ID_INTERNAL = "idd_ir_internal";
	public static String DEFAULT_ID = ID_INTERNAL;
	/**
	 * Registry keyed by blaster id. Readers call loadBlastersList when it is empty (getAllBlasters
	 * always does), and no method here removes entries, only adds or overwrites them.
	 */
	private final static HashMap<String, IRCommunication> blasters = new HashMap<String, IRCommunication>();
	/**
	 * Counts failed lookups per requested id in getBlaster; the count is never reset.
	 */
	private static HashMap<String, Integer> errorsForBlaster = new HashMap<String, Integer>();

	/**
	 * Starts up to two background scans and returns at once: a BLE scan only when the device
	 * reports the Bluetooth LE feature, and always a network discovery through GlobalCacheManager.
	 * Both report to the same listener; found devices are only handed over, and saveBlaster is
	 * what registers one.
	 */
	public static void discoverExternalIRBlasters(
			final IrDeviceDiscoveryListener listener) {

		PackageManager packageManager = ApplicationContext.getAppContext()
				.getPackageManager();
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Thread bleScan = new Thread() {
				public void run() {

					AnyMoteManager.getInstance(
							ApplicationContext.getAppContext())
							.startAnyMoteScan(new OnScanListener() {
								@Override
								public void onScanStopped() {
								}

								@Override
								public void onBleDeviceFound(
										AnyMoteDevice aDevice) {
									Debug.d("IRFactory", "onBleDeviceFound: "+ aDevice.getName());
									// Each found device becomes an external AnyMoteIR whose id is
									// the device address, the same id used later as its registry
									// key.
									final AnyMoteIR any = new AnyMoteIR();
									any.setAnymoteDevice(aDevice);
									any.setId(aDevice.getAddress());
									any.setInternal(false);
									any.setType(TYPE_ANYMOTE);
									any.setName(aDevice.getName());
									listener.onDeviceFound(any);
								}
							});
				}
			};
			bleScan.start();
		}
		Thread wifiScan = new Thread() {
			public void run() {
				GlobalCacheManager.startDiscovery(listener);
			}
		};
		wifiScan.start();

	}

	/**
	 * Stops both scans whether or not discoverExternalIRBlasters started the BLE one.
	 */
	public static void stopIRBlasterDiscovery() {
		AnyMoteManager.getInstance(ApplicationContext.getAppContext())
				.stopAnyMoteScan();
		GlobalCacheManager.stopDiscovery();
	}

	/**
	 * Returns true as soon as one built-in probe succeeds, in the order HTC, KitKat, LG, Samsung
	 * probe; only if none does it load the registry through getAllBlasters and look for an entry
	 * of TYPE_ANYMOTE or TYPE_GLOBAL_CACHE. Each probe caches its answer, so repeat calls skip the
	 * device checks.
	 */
	public static boolean hasAnyIr() {

		boolean ret = false;
		if (ret == false && IRFactory.isHTCSupported()) {
			ret = true;
		}

		if (ret == false && IRFactory.isKitKatSupported()) {
			ret = true;
		}
		if (ret == false && IRFactory.isLgSupported(ApplicationContext.getAppContext())) {
			ret = true;
		}
		if (ret == false && IRFactory.isSamsungSupported()) {
			ret = true;
		}
		if (ret == false) {
			Collection<IRCommunication> coms = IRFactory.getAllBlasters();
			for (IRCommunication com : coms) {
				if (com.getType().equals(TYPE_ANYMOTE)
						|| com.getType().equals(TYPE_GLOBAL_CACHE)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the first entry whose type matches, or null. HashMap iteration order is unspecified,
	 * so with several matches the one returned is not fixed.
	 */
	public static IRCommunication getAnyBlasterWithType(String aType) {
		if (blasters.size() == 0)
			loadBlastersList();
		for (IRCommunication ir : blasters.values()) {
			if (ir.getType().equals(aType)) {
				return ir;
			}
		}
		return null;
	}

	/**
	 * A null or blank id is reported as present. Otherwise the id must equal an entry's own id
	 * exactly, without trimming.
	 */
	public static boolean hasBlasterId(String aId) {
		if (aId == null) {
			return true;
		}
		if (aId.trim().length() == 0) {
			return true;
		}
		if (blasters.size() == 0)
			loadBlastersList();
		for (IRCommunication ir : blasters.values()) {
			if (ir != null && ir.getId() != null) {
				if (ir.getId().equals(aId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first entry reporting supportsIRLearning, or null; with several, which one is
	 * unspecified.
	 */
	public static IRCommunication getAnyBlasterWithLearning() {
		if (blasters.size() == 0)
			loadBlastersList();
		for (IRCommunication ir : blasters.values()) {
			if (ir.supportsIRLearning()) {
				return ir;
			}
		}
		return null;
	}

	/**
	 * Checks the concrete class, not the type field, so an AnyMoteIR counts even if its type was
	 * changed.
	 */
	public static boolean hasAnyMoteHome() {
		boolean ret = false;

		if (blasters.size() == 0)
			loadBlastersList();
		for (IRCommunication ir : blasters.values()) {
			if (ir != null && ir instanceof AnyMoteIR) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Resolves an id to a blaster. A forced-blaster preference wins and returns a new object that
	 * is not put in the registry; the checks run in order, so with several set, settings_force_lg
	 * wins. Otherwise it looks up the registry, reloads once on a miss, and falls back to
	 * getInternalIRBlaster.
	 */
	public static IRCommunication getBlaster(String aBlasterId) {
		if (ApplicationContext.useExternalIrBlasters()) {

		}
		// Null and the literal "ir_internal" both resolve to ID_INTERNAL.
		if (aBlasterId == null || aBlasterId.equals("ir_internal")) {
			aBlasterId = "" + aBlasterId;
			aBlasterId = ID_INTERNAL;
		}
		try {
			IRCommunication temp = null;

			// A missing preference reads as "", so only an exact "true" forces a blaster; any
			// failure in this block falls through to the normal registry lookup.
			if (retrieveStringFromPreff("settings_force_kitkat").equals("true")) {
				temp = new KitKatIR();
				temp.setId(ID_KITKAT);
				temp.setInternal(true);
				temp.setType(TYPE_INTERNAL);
				temp.setName("Android Internal IR Blaster");
			}
			if (retrieveStringFromPreff("settings_force_htc").equals("true")) {
				temp = new HtcIR();
				temp.setId(ID_HTC);
				temp.setInternal(true);
				temp.setType(TYPE_INTERNAL);
				temp.setName("HTC Internal IR Blaster");
			}
			if (retrieveStringFromPreff("settings_force_samsung").equals("true")) {
				temp = new SamsungIR();
				temp.setId(ID_SAMSUNG);
				temp.setInternal(true);
				temp.setType(TYPE_INTERNAL);
				temp.setName("Samsung Internal IR Blaster");
			}
			if (retrieveStringFromPreff("settings_force_lg").equals("true")) {
				temp = new LgIR();
				temp.setId(ID_LG);
				temp.setInternal(true);
				temp.setType(TYPE_INTERNAL);
				temp.setName("LG Internal IR Blaster");
			}
			if (temp != null) {
				return temp;
			}
		} catch (Exception e) {

		}

		if (blasters.size() == 0)
			loadBlastersList();
		IRCommunication ret = blasters.get(aBlasterId);
		// Example: the eleventh miss for one id makes the count 11, which is above 10, so from
		// then on that id returns the internal blaster at once, without reloading preferences or
		// logging.
		if (ret == null) {
			int i = 0;
			if (errorsForBlaster.containsKey(aBlasterId)) {
				i = errorsForBlaster.get(aBlasterId);
			}
			i++;
			errorsForBlaster.put(aBlasterId, i);
			if (errorsForBlaster.get(aBlasterId) > 10) {
				ret = getInternalIRBlaster();
				return ret;
			}
			// Reloading merges preferences into the map again, picking up blasters saved since the
			// last load.
			loadBlastersList();
			ret = blasters.get(aBlasterId);
			if (ret == null) {
				String all = "";
				for (String s : blasters.keySet()) {
					all += "," + s;
				}
				if (ApplicationContext.useExternalIrBlasters()) {
					Log.e("#IR SELECT ERROR",
							"Was requested blaster with id [" + aBlasterId
									+ "] from list [" + all
									+ "], which doesn't exist!"
									+ " Returning internal blaster");
				}
				ret = getInternalIRBlaster();

				// The fallback is stored under its own id, not the requested one, so the same
				// unknown id misses again next time and adds to its count.
				if (ret != null) {
					blasters.put(ret.getId().trim(), ret);
					saveBlastersList();
				}
			}
		}
		return ret;
	}

	/**
	 * Registers or replaces the entry under the trimmed id, connects an AnyMote device right away,
	 * then persists the whole map.
	 */
	public static void saveBlaster(IRCommunication aIr) {
		blasters.put(aIr.getId().trim(), aIr);
		if (aIr instanceof AnyMoteIR) {
			((AnyMoteIR) aIr).getAnymoteDevice().connect();
		}
		saveBlastersList();
	}

	public static IRCommunication getInternalIRBlaster() {
		return getInternalIRBlaster(ApplicationContext.getAppContext());
	}

	/**
	 * Picks a built-in blaster: forced preferences first (the last one set wins, as in
	 * getBlaster), otherwise HTC probe, KitKat emitter, LG probe, Utils.isSamsung, any API 19+
	 * device, and finally HtcIR unconditionally. The result is added to the map only when its id
	 * is absent, yet it is returned even if another object already sits under that id; nothing is
	 * persisted here.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static IRCommunication getInternalIRBlaster(Context app) {
		/**
		 * Checking first if the user have forced any IR
		 */
		IRCommunication ret = null;
		try {

			// The forced KitKat path reuses the cached object from getKitKatIR, while the other
			// forced branches build a new object on each call.
			if (retrieveStringFromPreff("settings_force_kitkat").equals("true")) {
				ret = getKitKatIR();
			}
			if (retrieveStringFromPreff("settings_force_htc").equals("true")) {
				ret = new HtcIR();
				ret.setId(ID_HTC);
				ret.setInternal(true);
				ret.setType(TYPE_INTERNAL);
				ret.setName("HTC Internal IR Blaster");
			}
			if (retrieveStringFromPreff("settings_force_samsung").equals("true")) {
				ret = new SamsungIR();
				ret.setId(ID_SAMSUNG);
				ret.setInternal(true);
				ret.setType(TYPE_INTERNAL);
				ret.setName("Samsung Internal IR Blaster");
			}
			if (retrieveStringFromPreff("settings_force_lg").equals("true")) {
				ret = new LgIR();
				ret.setId(ID_LG);
				ret.setInternal(true);
				ret.setType(TYPE_INTERNAL);
				ret.setName("LG Internal IR Blaster");
			}

			if (ret != null) {
				if (blasters.get(ret.getId()) == null) {
					// Adding blaster to list, so it can be selected afterwards
					blasters.put(ret.getId().trim(), ret);
				}
				return ret;
			}
		} catch (Exception e) {
			ret = null;
		}

		/**
		 * Checking for HTC
		 */
		if (ret == null && isHTCSupported()) {
			ret = new HtcIR();
			ret.setId(ID_HTC);
			ret.setInternal(true);
			ret.setType(TYPE_INTERNAL);
			ret.setName("HTC Internal IR Blaster");
		}

		/**
		 * KitKat IR
		 */
		if (ret == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ConsumerIrManager mCIR = (ConsumerIrManager) app
					.getSystemService(Context.CONSUMER_IR_SERVICE);
			// Only reached on API 19 and above, where CONSUMER_IR_SERVICE exists; an emitter here
			// selects the KitKat blaster before the vendor probes below.
			if (mCIR.hasIrEmitter()) {
				ret = getKitKatIR();
			}
		}

		/**
		 * LG
		 */
		if (ret == null && isLgSupported(app)) {
			ret = new LgIR();
			ret.setId(ID_LG);
			ret.setInternal(true);
			ret.setType(TYPE_INTERNAL);
			ret.setName("LG Internal IR Blaster");
		}

		/**
		 * Samsung
		 */
		if (ret == null && Utils.isSamsung()) {
			// This branch uses Utils.isSamsung, not the irda probe in isSamsungSupported.
			ret = new SamsungIR();
			ret.setId(ID_SAMSUNG);
			ret.setInternal(true);
			ret.setType(TYPE_INTERNAL);
			ret.setName("Samsung Internal IR Blaster");
		}

		/**
		 * KitKat fallback listing
		 */
		if (ret == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// An API 19+ device with no emitter and no vendor match still gets a KitKatIR, so only
			// older devices reach the HtcIR fallback.
			ret = new KitKatIR();
			ret.setId(ID_KITKAT);
			ret.setInternal(true);
			ret.setType(TYPE_INTERNAL);
			ret.setName("Android Internal IR Blaster");
		}

		/**
		 * If all else fails try the existing HTC catch. This will also make
		 * sure we don't return null
		 */
		if (ret == null) {
			ret = new HtcIR();
			ret.setId(ID_HTC);
			ret.setInternal(true);
			ret.setType(TYPE_INTERNAL);
			ret.setName("HTC Internal IR Blaster");
		}

		if (ret != null) {
			if (blasters.get(ret.getId()) == null) {
				// Adding blaster to list, so it can be selected afterwards
				blasters.put(ret.getId().trim(), ret);
			}
		}

		return ret;
	}

	/**
	 * A positive isHTCSupported short-circuits to true; otherwise a KitKat emitter, then
	 * isLgSupported, then isSamsungSupported decide. Unlike isKitKatSupported, this queries
	 * ConsumerIrManager on every call.
	 */
	public static boolean hasInternalIR() {
		Context app = ApplicationContext.getAppContext();
		if (!isHTCSupported()) {
			// KitKat IR
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ConsumerIrManager mCIR = (ConsumerIrManager) app
						.getSystemService(Context.CONSUMER_IR_SERVICE);
				if (mCIR.hasIrEmitter()) {
					return true;
				}
			}

			// LG
			if (!isLgSupported(app)) {
				return isSamsungSupported();
			}
			return isLgSupported(app);
		}
		return true;
	}

	/**
	 * Tri-state cache for isLgSupported: -1 not probed yet, 0 unsupported, 1 supported.
	 * samsungSupported, htcSupported and kitKatSupported use the same scheme, and none is reset
	 * while the process runs.
	 */
	private static int lgSupported = -1;

	public static boolean isLgSupported(Context app) {
		if (lgSupported >= 0) {
			if (lgSupported == 0) {
				return false;
			} else {
				return true;
			}
		}
		// One manufacturer and model pair is cached as unsupported before the SDK is asked;
		// getLgIR applies the same exclusion.
		if (android.os.Build.MANUFACTURER != null
				&& android.os.Build.MANUFACTURER.equals("LGE")
				&& android.os.Build.MODEL != null
				&& android.os.Build.MODEL.equals("LG-D725")) {
			lgSupported = 0;
			return false;
		}
		boolean ret = false;
		try {
			// An exception from the SDK check is cached as unsupported, so it is not retried.
			ret = IRBlaster.isSdkSupported(app);
			if (ret) {
				lgSupported = 1;
			} else {
				lgSupported = 0;
			}
		} catch (Exception e) {
			lgSupported = 0;
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads a setting from the Globals.FAIRY_SHARED_PREFF file, not the "infrared" file used by
	 * getPref; a missing key yields "", so callers compare with "true" without a null check.
	 */
	private static String retrieveStringFromPreff(String aVar) {
		return ApplicationContext.getAppContext()
				.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE)
				.getString(aVar, "");
	}

	/**
	 * Detects if the irda service offers write_irsend. If so, the ir can
	 * be utilized using the irda device.
	 */
	private static int samsungSupported = -1;

	/**
	 * Looks up a system service named "irda" and, by reflection, a public write_irsend(String)
	 * method on its class. Any failure, including a null service making getClass throw, caches 0.
	 */
	public static boolean isSamsungSupported() {
		if (samsungSupported >= 0) {
			if (samsungSupported == 0) {
				return false;
			} else {
				return true;
			}
		}
		try {
			Object s = ApplicationContext.getAppContext().getSystemService(
					"irda");
			Class sc = s.getClass();
			Class[] d = new Class[1];
			d[0] = String.class;
			Method irm;
			irm = sc.getMethod("write_irsend", d);
			irm.getClass();
			// One device identifier is cached as unsupported even when the method exists.
			if (ApplicationContext.rawGetUDID().equals("ff8f1dc56c3cfc0c")) {
				samsungSupported = 0;
				return false;
			}
			samsungSupported = 1;
			return true;
		} catch (Exception e) {
			samsungSupported = 0;
			return false;
		}
	}

	/**
	 * Scans every installed application for an exact package name; isHTCSupported is its only
	 * caller.
	 */
	private static boolean hasPackage(String aPackage) {
		PackageManager packageManager = ApplicationContext.getAppContext()
				.getPackageManager();
		List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
		boolean installed = false;
		String packageName;
		for (ApplicationInfo applicationInfo : list) {
			packageName = applicationInfo.packageName;
			if (packageName.equals(aPackage)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	private static int htcSupported = -1;

	/**
	 * Needs the com.htc.cirmodule package, then tries to build a CIRControl; if that throws a
	 * RuntimeException and the manufacturer matches the vendor check, it loads the JNI library and
	 * tries ReflectedCIRControl instead. Any Error or exception on either path caches 0, and 1 is
	 * cached only when a constructor returns normally.
	 */
	public static boolean isHTCSupported() {
		if (htcSupported >= 0) {
			if (htcSupported == 0) {
				return false;
			} else {
				return true;
			}
		}
		if (!hasPackage("com.htc.cirmodule")) {
			htcSupported = 0;
			return false;
		}
		try {
			// Handler needs a Looper on the calling thread; prepare throws when one already
			// exists, and that is ignored, so this works from the main thread and from a new
			// background thread alike.
			Looper.prepare();
		} catch (Exception e) {
		}
		try {
			new CIRControl(ApplicationContext.getAppContext(), new Handler());
		} catch (RuntimeException e) {
			try {
				if (Build.MANUFACTURER.toLowerCase().contains("htc")) {
					System.loadLibrary("htcirinterface_jni");
					new ReflectedCIRControl(ApplicationContext.getAppContext(),
							new Handler());
				} else {
					htcSupported = 0;
					return false;
				}
			} catch (Error e1) {
				htcSupported = 0;
                return false;
			} catch (Exception e2) {
				htcSupported = 0;
                return false;
            }
		} catch (Error e) {
			htcSupported = 0;
            return false;
		} catch (Exception e2) {
			htcSupported = 0;
            return false;
        }
		htcSupported = 1;
		return true;
	}

	private static int kitKatSupported = -1;

	/**
	 * Caches whether ConsumerIrManager reports an emitter; below API 19 it caches 0 without
	 * touching the service.
	 */
	public static boolean isKitKatSupported() {
		if (kitKatSupported >= 0) {
			if (kitKatSupported == 0) {
				return false;
			} else {
				return true;
			}
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ConsumerIrManager mCIR = (ConsumerIrManager) ApplicationContext
					.getAppContext().getSystemService(
							Context.CONSUMER_IR_SERVICE);
			if (mCIR.hasIrEmitter()) {
				kitKatSupported = 1;

				return true;
			}
		}
		kitKatSupported = 0;

		return false;
	}

	/**
	 * Runs two probes on their own threads: a multicast beacon listener and a TCP connect to port
	 * 4998 on every host NetworkInitializer lists. The first success sets result.delivered and
	 * calls gcIsPresent; gcIsNotPresent is called only once both beaconFinished and
	 * portScanFinished are set with nothing delivered. Callbacks run on these background threads.
	 */
	public static void isGlobalCacheSupportedAsync(GCScanResult result) {

		/**
		 * Scanning using beacon message and collecting first confirmating
		 * message
		 */
		Thread beaconTest = new Thread() {
			public void run() {
				try {
					String group = "239.255.250.250";
					int port = 9131;
					// receive blocks until a datagram arrives, so a watchdog thread closes the
					// socket after 60 seconds to end the wait.
					final MulticastSocket s = new MulticastSocket(port);
					new Thread() {
						public void run() {
							try {
								Thread.sleep(60000);
							} catch (Exception e) {
							}
							// An already closed socket means a packet arrived and the listener
							// thread handled it. Closing it here makes the blocked receive throw,
							// so the catch block below runs the same not-present check.
							if (!s.isClosed()) {
								s.close();
								result.beaconFinished = true;
								if (result.portScanFinished && !result.delivered) {
									result.delivered = true;
									result.gcIsNotPresent();
								}
							}
						}
					}.start();
					s.joinGroup(InetAddress.getByName(group));
					byte[] buf = new byte[1024];
					DatagramPacket pack = new DatagramPacket(buf, buf.length);
					s.receive(pack);
					System.out.println("Received data from: "
							+ pack.getAddress().toString() + ":"
							+ pack.getPort() + " with length: "
							+ pack.getLength());
					s.leaveGroup(InetAddress.getByName(group));
					s.close();
					if (!result.delivered) {
						result.delivered = true;
						// The address text comes from InetAddress.toString, which has the form
						// hostname/literal-ip, with an empty hostname leaving a leading slash.
						result.gcIsPresent("" + pack.getAddress().toString(),
								port);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.beaconFinished = true;
					if (result.portScanFinished && !result.delivered) {
						result.delivered = true;
						result.gcIsNotPresent();
					}
				}
			}
		};
		beaconTest.start();

		/**
		 * Checking all devices on network if has port 4998 opened
		 */
		Thread ipScan = new Thread() {
			public void run() {
				try {
					ExecutorService es;
					// One manufacturer gets a pool of 10 workers, all others 50. Each task makes
					// one connect with a 1000 ms timeout, so 100 silent hosts on 50 workers take
					// about two rounds, roughly 2 seconds.
					if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
						es = Executors.newFixedThreadPool(10);
					} else {
						es = Executors.newFixedThreadPool(50);
					}
					ArrayList<HostBean> hosts = NetworkInitializer
							.getComputersOnNetwork();
					final List<Future<ScanResult>> futures = new ArrayList<Future<ScanResult>>();
					for (HostBean h : hosts) {
						futures.add(portIsOpen(es, h.ipAddress, 4998, 1000));
					}
					// shutdown stops new submissions but lets queued tasks finish; get then waits
					// on each Future in submission order.
					es.shutdown();
					for (final Future<ScanResult> f : futures) {
						final ScanResult sr = f.get();
						if (sr.isOpen) {
							if (!result.delivered) {
								result.delivered = true;
								result.gcIsPresent(sr.ip, 4998);
							}
						}
					}
					Log.e("#scan", "finished");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set even after an exception, so the beacon side can still report absence.
				result.portScanFinished = true;
				if (result.beaconFinished && !result.delivered) {
					result.delivered = true;
					result.gcIsNotPresent();
				}

			}
		};
		ipScan.start();

	}

	/**
	 * Callback plus flags shared by both probe threads: delivered is set before either callback is
	 * called, and the two finished flags decide when absence may be reported.
	 */
	public static abstract class GCScanResult {
		boolean delivered = false;
		boolean portScanFinished = false;
		boolean beaconFinished = false;

		public abstract void gcIsPresent(String ipAddress, int port);

		public abstract void gcIsNotPresent();
	}

	/**
	 * Outcome of one connect attempt: the host string and whether the connection succeeded.
	 */
	public static class ScanResult {
		String ip = "";
		boolean isOpen = false;
	}

	/**
	 * Submits one connect attempt to es and returns its Future; any exception, including timeout
	 * or refusal, yields isOpen false rather than a failed Future.
	 */
	private static Future<ScanResult> portIsOpen(final ExecutorService es,
			final String ip, final int port, final int timeout) {
		return es.submit(new Callable<ScanResult>() {
			@Override
			public ScanResult call() {
				ScanResult sr = new ScanResult();
				sr.ip = ip;
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(ip, port), timeout);
					socket.close();
					sr.isOpen = true;
				} catch (Exception ce) {
					sr.isOpen = false;
				}
				return sr;
			}
		});
	}

	/**
	 * Reuses the HtcIR already registered under ID_HTC; otherwise builds one with only its id set,
	 * leaving type, name and internal flag to the caller, and falls back to getInternalIRBlaster
	 * if construction throws.
	 */
	private static IRCommunication getHtcIR() {
		if (blasters != null && blasters.size() > 0
				&& blasters.containsKey(ID_HTC)) {
			IRCommunication ret = blasters.get(ID_HTC);
			if (ret != null) {
				return ret;
			}
		}
		try {
			HtcIR ret = new HtcIR();
			ret.setId(ID_HTC);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
		return getInternalIRBlaster();
	}

	/**
	 * One KitKatIR shared by every KitKat lookup, so a name or type set on it through the registry
	 * or jsonToIr is seen by all holders.
	 */
	private static KitKatIR kitKatIrCache = null;

	private static IRCommunication getKitKatIR() {
		try {
			if (kitKatIrCache == null) {
				kitKatIrCache = new KitKatIR();
				kitKatIrCache.setId(ID_KITKAT);
				kitKatIrCache.setInternal(true);
				kitKatIrCache.setType(TYPE_INTERNAL);
				kitKatIrCache.setName("Android Internal IR Blaster");
			}
			return kitKatIrCache;
		} catch (Exception e) {
			return getInternalIRBlaster();
		} catch (Error ee) {
			return getInternalIRBlaster();
		}
	}

	/**
	 * Builds a bare SamsungIR with no id set; jsonToIr, its only caller, sets id, type and name
	 * afterwards.
	 */
	private static IRCommunication getSamsungIR() {
		try {
			return new SamsungIR();
		} catch (Exception e) {
		} catch (Error ee) {
		}
		return getInternalIRBlaster();
	}

	/**
	 * Applies the same model exclusion as isLgSupported and otherwise returns a bare LgIR with no
	 * id set here.
	 */
	private static IRCommunication getLgIR() {
		try {
			if (android.os.Build.MANUFACTURER != null
					&& android.os.Build.MANUFACTURER.equals("LGE")
					&& android.os.Build.MODEL != null
					&& android.os.Build.MODEL.equals("LG-D725")) {
				return getInternalIRBlaster();
			}
			return new LgIR();
		} catch (Exception e) {
		} catch (Error ee) {
		}
		return getInternalIRBlaster();
	}

	/**
	 * Always reloads from preferences first and returns the map's live values view, so later
	 * registry changes show through it.
	 */
	public static Collection<IRCommunication> getAllBlasters() {
		loadBlastersList();
		return blasters.values();
	}

	/**
	 * Takes the first element of the filtered copy; which entry comes first depends on HashMap
	 * order.
	 */
	public static IRCommunication getFirstBlaster() {
		Collection<IRCommunication> list = getAllBlasters(true);
		return list.iterator().next();
	}

	/**
	 * Builds a new map keyed by each entry's own id, filling blank names through setNameIfNeeded.
	 * With aIgnoreInvalid, an entry whose id is ID_KITKAT is kept only while isKitKatSupported is
	 * true. Aliases such as the KitKat or HTC object stored under ID_INTERNAL are rekeyed by their
	 * own id, so entries sharing an id collapse into one.
	 */
	public static Collection<IRCommunication> getAllBlasters(
			boolean aIgnoreInvalid) {
		loadBlastersList();
		Collection<IRCommunication> vals = blasters.values();
		HashMap<String, IRCommunication> result = new HashMap<String, IRCommunication>();
		for (IRCommunication com : vals) {
			setNameIfNeeded(com);
			if (aIgnoreInvalid && com != null && com.getId() != null
					&& com.getId().equals(ID_KITKAT)) {
				if (isKitKatSupported()) {
					result.put(com.getId(), com);
				}
			} else {
				result.put(com.getId(), com);
			}

		}
		return result.values();
	}

	/**
	 * Replaces only a null or blank name, with a default chosen by concrete class; any other class
	 * keeps its blank name.
	 */
	private static void setNameIfNeeded(IRCommunication ir) {
		if (ir != null) {
			if (ir.getName() != null && ir.getName().trim().length() > 0) {
				// Name already defined
			} else {
				String prevName = ir.getName();
				if (ir instanceof KitKatIR) {
					ir.setName("Android IR Blaster");
				} else if (ir instanceof HtcIR) {
					ir.setName("HTC IR Blaster");
				} else if (ir instanceof SamsungIR) {
					ir.setName("Samsung IR Blaster");
				} else if (ir instanceof LgIR) {
					ir.setName("LG IR Blaster");
				} else if (ir instanceof AnyMoteIR) {
					ir.setName("AnyMote Home");
				} else if (ir instanceof GlobalCacheIR) {
					ir.setName("Global Cache");
				}
			}
		}
	}

	/**
	 * Merges saved entries into the map without clearing it, so entries added in memory survive
	 * and saved ones overwrite the same key. A parse error stops the loop at the failing element,
	 * keeping those before it. Built-in blasters are then added and external type fields are set
	 * from the concrete class.
	 */
	public static void loadBlastersList() {
		String blast = getPref().getString("blasters", "[]");
		try {
			JSONArray arr = new JSONArray(blast);
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = arr.getJSONObject(i);
				IRCommunication ir = jsonToIr(obj);
				// Entries saved without a type get one from their class, and unnamed internal ones
				// get a default name.
				if (ir.getType() == null) {
					if (ir instanceof AnyMoteIR) {
						ir.setType(TYPE_ANYMOTE);
					} else if (ir instanceof GlobalCacheIR) {
						ir.setType(TYPE_GLOBAL_CACHE);
					} else {
						ir.setType(TYPE_INTERNAL);
						if (ir.getName() == null || ir.getName().equals("")) {
							ir.setName("Internal IR Blaster");
						}
					}
				}
				blasters.put(ir.getId().trim(), ir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an empty registry with a built-in emitter, the internal blaster is registered under
		// its own id, such as ID_KITKAT or ID_HTC.
		if (blasters.size() == 0 && hasInternalIR()) {
			IRCommunication c = getInternalIRBlaster();
			c.setName("Internal IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(c.getId().trim(), c);
		}

		// Adding internal, HTC, LG and KitKat blasters if present
		if (hasInternalIR() && blasters.get(ID_INTERNAL) == null) {
			IRCommunication c = getInternalIRBlaster();
			c.setName("Internal IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(c.getId(), c);
		}
		if (blasters.get(ID_HTC) == null && isHTCSupported()) {
			IRCommunication c = getHtcIR();
			c.setName("HTC IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(c.getId(), c);
		}
		if (blasters.get(ID_LG) == null
				&& isLgSupported(ApplicationContext.getAppContext())) {
			IRCommunication c = getLgIR();
			c.setName("LG IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(c.getId(), c);
		}
		// The ID_INTERNAL key is then filled with the shared KitKat object when an emitter exists;
		// the key differs from that object's own id, ID_KITKAT.
		if (blasters.get(ID_INTERNAL) == null && isKitKatSupported()) {
			IRCommunication c = getKitKatIR();
			c.setName("Android IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(ID_INTERNAL, c);
		}
		// When isHTCSupported is true, ID_INTERNAL is overwritten with the HTC blaster on every
		// load, taking precedence over the KitKat alias.
		if (isHTCSupported()) {
			IRCommunication c = getHtcIR();
			c.setName("HTC IR Blaster");
			c.setType(TYPE_INTERNAL);
			blasters.put(ID_INTERNAL, c);
		}
		// External types are reset from the concrete class, overriding whatever type was loaded.
		for (IRCommunication ir : blasters.values()) {
			if (ir instanceof AnyMoteIR) {
				ir.setType(TYPE_ANYMOTE);
			}
			if (ir instanceof GlobalCacheIR) {
				ir.setType(TYPE_GLOBAL_CACHE);
			}
		}
	}

	/**
	 * Serialises every map value, including aliases under ID_INTERNAL, using each object's own id
	 * rather than its key, so an alias comes back under that id on the next load; commit writes
	 * synchronously.
	 */
	public static void saveBlastersList() {
		try {
			JSONArray arr = new JSONArray();
			for (IRCommunication b : blasters.values()) {
				arr.put(irToJson(b));
			}
			SharedPreferences.Editor editor = getPref().edit();
			editor.putString("blasters", arr.toString());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String all = "";
		for (String s : blasters.keySet()) {
			all += "," + s;
		}
	}

	/**
	 * Storage for the blaster list, kept apart from the settings file read by
	 * retrieveStringFromPreff.
	 */
	public static SharedPreferences getPref() {
		return ApplicationContext.getAppContext().getSharedPreferences(
				"infrared", 0);
	}

	/**
	 * Always writes internal, id and type. AnyMoteIR entries nest the device address, IP and name
	 * under "anymote", and GlobalCacheIR entries write ip_address, address, mac and name at the
	 * top level, the layout jsonToIr reads back; no other blaster gets a saved name.
	 */
	private static JSONObject irToJson(IRCommunication ir) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("internal", ir.isInternal());
			obj.put("id", ir.getId());
			obj.put("type", ir.getType());

			if (ir instanceof AnyMoteIR) {
				AnyMoteIR amir = (AnyMoteIR) ir;
				AnyMoteDevice dev = amir.getAnymoteDevice();
				JSONObject anymote = new JSONObject();
				anymote.put("address", dev.getAddress());
				anymote.put("ip_address", dev.getIpAddress());
				anymote.put("name", dev.getName());
				obj.put("anymote", anymote);
			}
			if (ir instanceof GlobalCacheIR) {
				GlobalCacheIR gcir = (GlobalCacheIR) ir;
				obj.put("ip_address", gcir.getIp());
				obj.put("address", gcir.getConnectorAddr());
				obj.put("mac", gcir.getMacAddress());
				obj.put("name", gcir.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Rebuilds a blaster from irToJson output. Internal entries reuse the factory getter matching
	 * their id and then overwrite type, id, internal flag and name, which changes shared objects
	 * such as the cached KitKatIR or a registered HtcIR. External entries are rebuilt from their
	 * saved fields, and any other case or parse error returns getInternalIRBlaster.
	 */
	private static IRCommunication jsonToIr(JSONObject obj) {
		try {
			String type = TYPE_INTERNAL;
			if (obj.has("type")) {
				type = "" + obj.getString("type");
			}
			String id = "" + obj.getString("id");
			String typeName = "";
			if (obj.has("name")) {
				typeName = "" + obj.getString("name");
			}
			// id and internal are required; a missing one throws and the entry becomes the
			// internal blaster.
			boolean internal = obj.getBoolean("internal");
			if (internal) {
				IRCommunication c = null;
				if (id.equals(ID_HTC)) {
					c = getHtcIR();
				}
				if (id.equals(ID_INTERNAL)) {
					c = getInternalIRBlaster();
				}
				if (id.equals(ID_KITKAT)) {
					c = getKitKatIR();
				}
				if (id.equals(ID_LG)) {
					c = getLgIR();
				}
				if (id.equals(ID_SAMSUNG)) {
					c = getSamsungIR();
				}
				if (c != null) {
					c.setType(type);
					c.setId(id);
					c.setInternal(internal);
					// irToJson writes no name for internal blasters, so this normally sets an
					// empty name, which setNameIfNeeded later fills.
					c.setName(typeName);
					return c;
				}
			} else {
				if (type.equals(TYPE_ANYMOTE) && obj.has("anymote")) {
					JSONObject an = obj.getJSONObject("anymote");
					AnyMoteDevice dev = new AnyMoteDevice();
					dev.setAddress(an.getString("address"));
					dev.setContext(ApplicationContext.getAppContext());
					if (an.has("ip_address")) {
						dev.setIpAddress(an.getString("ip_address"));
					}
					if (an.has("name")) {
						dev.setName(an.getString("name"));
					}
					AnyMoteIR anymote = new AnyMoteIR();
					anymote.setAnymoteDevice(dev);
					anymote.setId(id);
					anymote.setInternal(false);
					anymote.setType(TYPE_ANYMOTE);
					anymote.setName(dev.getName());
					return anymote;
				}
				if (type.equals(TYPE_GLOBAL_CACHE)) {
					GlobalCacheIR gcir = new GlobalCacheIR();
					// address, ip_address and mac are required here; a missing one throws and the
					// entry is replaced by the internal blaster.
					gcir.setConnectorAddr(obj.getString("address"));
					gcir.setId(id);
					gcir.setInternal(false);
					gcir.setIp(obj.getString("ip_address"));
					gcir.setName(typeName);
					gcir.setType(TYPE_GLOBAL_CACHE);
					gcir.setMacAddress(obj.getString("mac"));
					return gcir;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getInternalIRBlaster();
	}
}
