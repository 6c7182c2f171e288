package com.cydero.remot.controller;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.AppsListActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.material.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Helpers shared across the app: ids, text, colours, permissions, device checks, Tasker, widgets
 * and IR code conversion.
 */
public class Utils {

	/** Button names offered when naming a recorded button. */
	public static final String[] COMMANDS = { "POWER", "POWER ON", "POWER OFF", "MUTE", "VOL +", "VOL -",
			"CH +", "CH -", "ARROW UP", "ARROW DOWN", "ARROW LEFT", "ARROW RIGHT", "OK", "MENU", "BACK",
			"HOME", "EXIT", "INFO", "GUIDE", "INPUT", "SOURCE", "PLAY", "PAUSE", "STOP", "RECORD", "FFWD",
			"FBWD", "NEXT TRACK", "PREV TRACK", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "RED",
			"GREEN", "YELLOW", "BLUE" };

	/** Request code of the permission requests; the activities' result handlers check it. */
	static final int PERMISSION_REQUEST = 13;

	private static final String TASKER_TASKS = "content://net.dinglisch.android.tasker/tasks";
	private static final String TASKER_ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static String randomId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * First letter of each word upper case, the rest lower case: "UNITED KINGDOM" gives
	 * "United Kingdom".
	 */
	public static String ucWords(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		boolean start = true;
		for (char c : text.toCharArray()) {
			if (Character.isWhitespace(c)) {
				start = true;
				sb.append(c);
			} else {
				sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
				start = false;
			}
		}
		return sb.toString();
	}

	public static String colorToHex(int color) {
		return UiUtils.colorToString(color);
	}

	public static int adjustAlpha(int color, float factor) {
		return UiUtils.setAlpha(color, Math.round(Color.alpha(color) * factor));
	}

	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Dotted IPv4 address, four parts of 0 to 255. */
	public static boolean isValidIp(String ip) {
		if (ip == null) {
			return false;
		}
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The functions an activity result carries under "function": one Item or a list of them.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Item> getFunctionsArray(Intent data) {
		ArrayList<Item> items = new ArrayList<Item>();
		if (data == null) {
			return items;
		}
		Serializable extra = data.getSerializableExtra("function");
		if (extra instanceof Item) {
			items.add((Item) extra);
		} else if (extra instanceof List) {
			for (Object o : (List<Object>) extra) {
				if (o instanceof Item) {
					items.add((Item) o);
				}
			}
		}
		return items;
	}

	/**
	 * Pronto hex ("0000 006D 0022 0002 0156 00AB ...") to the integer form "frequency,count,count,..."
	 * with durations in carrier cycles. The once sequence is sent first, then the repeat sequence
	 * timesToRepeat times (the once sequence itself when there is no repeat sequence).
	 */
	public static String convertProntoHexStringToIntString(String pronto, int timesToRepeat) {
		String[] words = pronto.trim().split("\\s+");
		int[] w = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			w[i] = Integer.parseInt(words[i], 16);
		}
		int frequency = IRCommunication.Strings.getFrequency(words[1]);
		int once = w[2] * 2;
		int repeat = w[3] * 2;
		if (4 + once + repeat > w.length) {
			once = w.length - 4;
			repeat = 0;
		}
		int times = Math.max(1, timesToRepeat);
		StringBuilder sb = new StringBuilder().append(frequency);
		if (repeat == 0) {
			for (int t = 0; t < times; t++) {
				append(sb, w, 4, once);
			}
		} else {
			append(sb, w, 4, once);
			for (int t = 0; t < times; t++) {
				append(sb, w, 4 + once, repeat);
			}
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, int[] w, int from, int count) {
		for (int i = from; i < from + count; i++) {
			sb.append(',').append(w[i]);
		}
	}

	/** True while Jackson is building an object on this thread (a setter called from it). */
	public static boolean isJacksonThread() {
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			if (e.getClassName().startsWith("org.codehaus.jackson.")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTablet(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHTC() {
		return ("" + Build.MANUFACTURER).toLowerCase(Locale.US).contains("htc");
	}

	public static boolean isSamsung() {
		return ("" + Build.MANUFACTURER).toLowerCase(Locale.US).contains("samsung");
	}

	/** A build signed with test keys, or one that names a community ROM. */
	public static boolean isCustomRom(Context ctx) {
		String tags = ("" + Build.TAGS).toLowerCase(Locale.US);
		String build = (Build.DISPLAY + " " + Build.FINGERPRINT + " " + Build.HOST).toLowerCase(Locale.US);
		return tags.contains("test-keys") || build.contains("cyanogen") || build.contains("lineage");
	}

	public static boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) ApplicationContext.getAppContext()
				.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public static boolean hasPermission(String permission) {
		Context ctx = ApplicationContext.getAppContext();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		if ("android.permission.SYSTEM_ALERT_WINDOW".equals(permission)) {
			return Settings.canDrawOverlays(ctx);
		}
		return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(new String[] { permission }, PERMISSION_REQUEST);
		}
	}

	/** Opens the system page of this app, where the user can grant what was refused. */
	public static void goToPermissionsPage(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static void vibrateButton() {
		try {
			Vibrator v = (Vibrator) ApplicationContext.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(30);
			}
		} catch (Exception e) {
		}
	}

	/** Asks every home-screen widget of this app to redraw. */
	public static void refreshWidgets(Context ctx) {
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		if (manager == null) {
			return;
		}
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			if (!info.provider.getPackageName().equals(ctx.getPackageName())) {
				continue;
			}
			int[] ids = manager.getAppWidgetIds(info.provider);
			if (ids.length == 0) {
				continue;
			}
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			update.setComponent(info.provider);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			ctx.sendBroadcast(update);
		}
	}

	/** SHA-1 of the app's signing certificate, as colon-separated hex ("AB:CD:..."). */
	public static String getCertificateSHA1Fingerprint(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			Signature sig = info.signatures[0];
			byte[] digest = MessageDigest.getInstance("SHA1").digest(sig.toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The app's own log, for the "send logs" setting. */
	public static String getLog() {
		StringBuilder log = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
		}
		return log.toString();
	}

	/**
	 * Reports, once, the launchable apps installed (package names) as an app event, so the app's
	 * backend knows which apps "open app" buttons may name.
	 */
	public static void postInstalledApps() {
		final ApplicationContext ctx = ApplicationContext.getAppContext();
		if (ctx.retrieveStringFromPreff("installed_apps_posted", "").equals("true")) {
			return;
		}
		ctx.putStringToPreff("installed_apps_posted", "true");
		new Thread() {
			public void run() {
				try {
					StringBuilder apps = new StringBuilder();
					for (ApplicationInfo app : AppsListActivity.getAllInstalledApplications(ctx)) {
						apps.append(apps.length() > 0 ? "," : "").append(app.packageName);
					}
					Analytics.sendAppEvent("installed_apps", "list", "", apps.toString(), "", "", "");
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/** Names of the tasks Tasker holds; empty when Tasker is missing or refuses. */
	public static ArrayList<String> getCommandListFromTasker() {
		ArrayList<String> tasks = new ArrayList<String>();
		Cursor c = null;
		try {
			ContentResolver cr = ApplicationContext.getAppContext().getContentResolver();
			c = cr.query(Uri.parse(TASKER_TASKS), null, null, null, null);
			if (c != null) {
				int col = c.getColumnIndex("name");
				while (c.moveToNext()) {
					tasks.add(c.getString(col));
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return tasks;
	}

	/** Asks Tasker to run the named task. */
	public static void executeTaskerTask(String taskName) {
		Intent intent = new Intent(TASKER_ACTION_TASK);
		intent.putExtra("version_number", "1.1");
		intent.putExtra("task_name", taskName);
		ApplicationContext.getAppContext().sendBroadcast(intent);
	}
}
