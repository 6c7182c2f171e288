/*
 * Serves as the launch screen. onCreate loads the stored remotes and repairs their positions,
 * settles the demo, pro and external-blaster flags from the package name and preferences, and
 * shows the splash layout. waitAndLoad either continues at once or first shows the terms, whose
 * accept button resumes the same path. startLoadingApp may pass through a license-key screen
 * before init, which counts launches, pings a server and calls moveToNextScreen to pick the
 * remote, onboarding or search screen and finish. Worker threads do the network calls and post UI
 * work back through h.
 */
package com.cydero.remot;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.wifi.WifiManager;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.CodeProcessor;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.ir.HtcIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.KitKatIR;
import com.cydero.remot.model.ir.LgIR;
import com.cydero.remot.model.ir.SamsungIR;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Layout;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.tablet.TabRemoteActivity;
import com.cydero.remot.tablet.TabSearch;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {

  /**
   * These static targets are replaced by the tablet classes in startLoadingApp when isTablet() is
   * true. Because they are static, the switch lasts for the rest of the process, including later
   * instances of this activity.
   */
  private static Class ACTIVITY_REMOTE = RemoteActivity.class;
  private static Class ACTIVITY_SEARCH = Search.class;
  /**
   * When this extra is present in the launching intent, onCreate saves its value as the last-used
   * remote id preference.
   */
  public static String CURRENT_REMOTE_ID_EXTRA = "CURRENT_REMID";
  /**
   * If the launching intent has this extra, moveToNextScreen copies it onto the remote-screen
   * intent as the string "true".
   */
  public static String OPEN_NAV_FLAG = "OPEN_NAV";
  /**
   * Created in doLicenseCheck and released in onDestroy, which null-checks it because init may
   * never have run.
   */
  private LicenseChecker mChecker;
  private LicenseCheckerCallback mLicenseCheckerCallback;
  public View root;
  /**
   * When true, startLoadingApp goes through setupLicenseCheck's key entry screen instead of
   * calling init directly.
   */
  public boolean shouldCheckLicense = false;
  /**
   * Sent as the beta query parameter of the main ping.
   */
  public boolean beta = false;
  String title = "WARNING";
  String subtitle = "Your device is not supported because it doesn't have an IR Blaster, or the manufacturer doesn't allow other apps to access it.";
  String message = "Supported phones are: Galaxy S4, S5, Note 3, Note 4, HTC One M7, HTC One M8 or LG G3 (beta).<br><br>Please continue only if you have a prototype <a href=\"https://shop.example/page/home\">AnyMote Home.";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    RemoteManager.migrateRemotesIfNeeded();
    RemoteManager.loadRemotes();
    RemoteManager.ensureGridSizeCorrectlySet();

    List<Remote> remotes = RemoteManager.getRemotesByKind(
            "default", "chathead"
    );

    // For each remote of the two kinds, every group of the main layout is passed to
    // fixElementsOutsideOfScreen. The call sits on the left of the ||, so it runs for every group
    // even after changed is true. Once any group reports a fix, changed stays true, and the remote
    // is saved once after its groups are done.
    for (Remote rem : remotes) {
      boolean changed = false;
      if (rem.getLayouts() != null) {
        Layout layout = rem.getMainLayout();
        if (layout.getGroups() != null) {
          for (Group g : layout.getGroups()) {
            if (g.fixElementsOutsideOfScreen() || changed) {
              changed = true;
            } else {
              changed = false;
            }
          }
        }
      }
      if (changed) {
        RemoteManager.saveRemote(rem);
      }
    }

    // Written unconditionally after the repair pass, whether or not any remote was saved.
    putStringToPreff("fixed_buttons_outside_of_screen", "true");
    AnyMoteManager.HANDLE_ANYMOTUIONOS = false;
    WifiManager.ENABLED = true;

    // The package name sets the starting demo/pro state. The preference checks below can change
    // it, and the block at the end forces pro for "com.cydero.remot".
    if (getPackageName().equals("com.cydero.remo")) {
      ApplicationContext.demo = true;
      ApplicationContext.permanentlyPro = false;
    } else {
      ApplicationContext.demo = false;
      ApplicationContext.permanentlyPro = true;
    }

    AnyMoteManager.getInstance(this);
    // Stored before the layout is set, so any screen opened later can read it as the last-used
    // remote.
    if (getIntent().getStringExtra(CURRENT_REMOTE_ID_EXTRA) != null) {
      putStringToPreff(
              Globals.FAIRY_PREFF_LASTUSED_ID,
              getIntent().getStringExtra(CURRENT_REMOTE_ID_EXTRA)
      );
    }

    setHasActionBar(true);
    setContentView(R.layout.splash);
    enableActionBarSimple("");

    isTablet();

    root = findViewById(R.id.root);
    root.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

    // In the "com.cydero.remo" package, a missing billing permission shows a popup and returns.
    // The preference flags, the tablet fix, waitAndLoad and the launch event below then never run,
    // so the app stays on the splash screen.
    if (getPackageName().equals("com.cydero.remo")) {
      String permission = "com.android.vending.BILLING";
      int res = checkCallingOrSelfPermission(permission);
      if (res != PackageManager.PERMISSION_GRANTED) {
        // No permission
        showPopupOkCancel("There is no billing permission - this build is broken");
        return;
      }
    }

    // A stored "demo" of "true" turns demo on only when not permanently pro. With the package
    // defaults above, that can matter only in the "com.cydero.remo" package.
    if (retrieveStringFromPreff("demo").equals("true") && !ApplicationContext.permanentlyPro) {
      ApplicationContext.demo = true;
    }

    // Runs after the demo check, so it wins over it. For example, demo "true" with permanently_pro
    // "true" ends with demo false and pro true.
    if (retrieveStringFromPreff("permanently_pro", "false").equals("true")) {
      ApplicationContext.permanentlyPro = true;
      ApplicationContext.demo = false;
    }

    // External blasters are switched on only in the "com.cydero.remo" package, either by
    // preference or because there is no internal IR.
    if (retrieveStringFromPreff("use_external_blasters", "false").equals("true")
            || !IRFactory.hasInternalIR()
            ) {
      if (getPackageName().equals("com.cydero.remo")) {
        ApplicationContext.useExternalBlasters = true;
      }
    }

    if (getPackageName().equals("com.cydero.remot")) {
      //permanently pro
      ApplicationContext.demo = false;
      ApplicationContext.permanentlyPro = true;
    }

    new CodeProcessor();
    fixTabletLayouts(this);

    waitAndLoad();

    Analytics.sendUserEvent(
            "navigation",
            "",
            "app_launch",
            "",
            "",
            "",
            ""
    );
  }

  public void waitAndLoad() {

    // The terms screen's accept button calls startLoadingApp, so both branches reach the same
    // loading path. The Wi-Fi and blaster steps below run in either case, without waiting for
    // acceptance.
    if (ApplicationContext.isPrivacySet()) {
      startLoadingApp();
    } else {
      preparePrivacyPopup();
    }

    if (RemoteManager.getRemotesByKind("default").size() == 0) {
      // No remotes yet, so start the Wi-Fi scanner
      startService(new Intent(StartActivity.this, WifiScannerService.class));
    }

    // initIrBlaster calls getBlaster on a worker thread that is not joined, so it runs
    // concurrently with the getInternalIRBlaster call on this thread.
    initIrBlaster();
    IRCommunication internalBlaster = IRFactory.getInternalIRBlaster();
    // Maps the concrete class of the internal blaster to DEFAULT_ID. The checks are separate ifs,
    // so if an object matched more than one class, the last match would win. A null blaster leaves
    // DEFAULT_ID unchanged.
    if (internalBlaster != null) {
      if (internalBlaster instanceof KitKatIR) {
        IRFactory.DEFAULT_ID = "idd_ir_kitkat";
      }

      if (internalBlaster instanceof HtcIR) {
        IRFactory.DEFAULT_ID = "idd_ir_htc";
      }

      if (internalBlaster instanceof LgIR) {
        IRFactory.DEFAULT_ID = "idd_ir_lg";
      }

      if (internalBlaster instanceof SamsungIR) {
        IRFactory.DEFAULT_ID = "idd_ir_samsung";
      }
    }
  }

  /**
   * Uses force false, so the fit runs at most once per install, as recorded by the
   * "fixed_tablet_layouts" preference.
   */
  public static void fixTabletLayouts(BaseActivity act) {
    fixTabletLayouts(act, false);
  }

  public static void fixTabletLayouts(BaseActivity act, boolean force) {
    // Runs only on tablets. The done flag is written before the fit, so a crash during it is not
    // retried without force.
    if (act.isTablet()
            && (force || !act.retrieveStringFromPreff("fixed_tablet_layouts", "false").equals("true"))
            ) {
      act.putStringToPreff("fixed_tablet_layouts", "true");

      int cellSize = ApplicationContext.CELL_SIZE;
      if (ApplicationContext.isBigTablet) {
        cellSize = ApplicationContext.toPx(19.0f);
      }

      // Shrinks the cell by one pixel per step until no element crosses the usable width. For
      // example, starting at 60 with everything fitting at 52, "52" is stored as a string under
      // "custom_cell_size".
      while (areRemotesOutOfBounds(cellSize, act)) {
        cellSize--;
      }

      act.putStringToPreff("custom_cell_size", "" + cellSize);
    }
  }

  /**
   * Returns true as soon as any element of any layout of a default remote ends past the usable
   * width. Otherwise it returns false, including when there are no remotes.
   */
  private static boolean areRemotesOutOfBounds(int cellSize, BaseActivity act) {
    List<Remote> remotes = RemoteManager.getRemotesByKind("default");
    DisplayMetrics metrics = act.getResources().getDisplayMetrics();
    int screenWidth = metrics.widthPixels;
    for (Remote remote : remotes) {
      // The usable width is recomputed for each remote. For example, with a 1200 px screen and
      // toPx(24.0f) returning 48, screenDiff is 1152. For a TV remote at cellSize 20 it drops by
      // 20*24+48 = 528, to 624.
      int screenDiff = screenWidth - ApplicationContext.toPx(24.0f);
      if (remote.isIs_tv()) {
        int left = cellSize * 24;
        int panelWidth = ApplicationContext.toPx(24.0f);
        int seventhColumnX = left + panelWidth;
        screenDiff = screenDiff - seventhColumnX;
      }

      // All layouts are checked here, not only the main layout used by the repair pass in
      // onCreate.
      for (Layout layout : remote.getLayouts()) {
        for (Group group : layout.getGroups()) {
          for (Element element : group.getElements()) {
            // The element's right edge in cells is scaled by the cell size. That value is compared
            // against the usable width above.
            int elWidth = element.getX() + element.getWidth();
            // For example, x 10 and width 4 end at cell 14. At cellSize 80 that is 1120 px, which
            // fits 1152; at 90 it is 1260, which does not.
            int xOnScreen = elWidth * cellSize;
            if (xOnScreen > screenDiff) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  public void initIrBlaster() {
    // The blaster returned by getBlaster is discarded, and nothing waits for this thread.
    new Thread() {
      public void run() {
        IRFactory.getBlaster("");
      }
    }.start();
  }

  public void uninstallSelf() {
    // Builds a "package:" URI for the running package, which ACTION_UNINSTALL_PACKAGE needs to
    // target this app.
    Uri packageUri = Uri.parse("package:" + getPackageName());
    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
    startActivity(uninstallIntent);
  }

  public void preparePrivacyPopup() {
    // Posting to h delays showTerms until the current message, the rest of onCreate, has finished.
    // The billing check repeats the one in onCreate but only shows the popup and does not stop the
    // terms screen.
    h.post(new Runnable() {

      @Override
      public void run() {
        showTerms();
        if (getPackageName().equals("com.cydero.remo")) {
          String permission = "com.android.vending.BILLING";
          int res = checkCallingOrSelfPermission(permission);
          if (res != PackageManager.PERMISSION_GRANTED) {
            // No permission
            showPopupOkCancel("There is no billing permission - this build is broken");
          }
        }
      }
    });
  }

  public void showTerms() {
    findViewById(R.id.root).setVisibility(View.VISIBLE);
    actionBarMenuIcon.setVisibility(View.GONE);
    ((RelativeLayout) actionBar).setGravity(Gravity.LEFT);
    actionBarTitle.setText(getString(R.string.privacy));
    actionBarTitle.setPadding((int) getResources().getDimension(R.dimen.padding), 0, 0, 0);
    ((ImageView) findViewById(R.id.logo)).setVisibility(View.GONE);
    ((ImageView) findViewById(R.id.copyright)).setVisibility(View.GONE);

    TextView webView = (TextView) findViewById(R.id.webview);

    // Reads terms.html from assets line by line and adds back the newline that readLine strips.
    // Any failure is swallowed, leaving the text empty while the accept button below is still
    // wired.
    StringBuilder buf = new StringBuilder();
    InputStream inputStream;
    try {
      inputStream = getAssets().open("terms.html");
      BufferedReader in =
              new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String str;

      while ((str = in.readLine()) != null) {
        buf.append(str + "\n");
      }

      in.close();

      // Below KitKat, the parsed HTML is flattened with toString, so styling and links are
      // dropped. From KitKat on, the Spanned result keeps them.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        webView.setText(Html.fromHtml(buf.toString()).toString());
      } else {
        webView.setText(Html.fromHtml(buf.toString()));
      }
    } catch (Exception e) {

    }
    webView.setTextColor(Color.LTGRAY);

    webView.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

    MaterialButton mat_buton = (MaterialButton) findViewById(R.id.btn_privacy_acc);
    mat_buton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Accepting records the user as not private and then continues the same path waitAndLoad
        // takes when privacy is already set.
        ApplicationContext.setPrivateUser(false);
        startLoadingApp();
      }
    });
    mat_buton.setTheme(ApplicationContext.getApplicationExecGreen());
  }

  public void startLoadingApp() {
    ApplicationContext.isTablet = -1;

    // isTablet is queried after the cached ApplicationContext.isTablet is reset to -1.
    if (isTablet()) {
      ACTIVITY_REMOTE = TabRemoteActivity.class;
      ACTIVITY_SEARCH = TabSearch.class;
    }

    if (shouldCheckLicense) {
      setupLicenseCheck();
    } else {
      init();
    }

    // The base value comes from the server-provided "settings_use_long_codes" preference that ping
    // stores. A non-empty manual preference overrides it: server "true" with manual "false" gives
    // false. ping applies the same rule when a fresh reply arrives.
    if (retrieveStringFromPreff("settings_use_long_codes", "").equals("true")) {
      ApplicationContext.useLongCommands = true;
    } else {
      ApplicationContext.useLongCommands = false;
    }

    if (!retrieveStringFromPreff("settings_use_long_codes_manual").equals("")) {
      if (retrieveStringFromPreff("settings_use_long_codes_manual").equals("true")) {
        ApplicationContext.useLongCommands = true;
      } else {
        ApplicationContext.useLongCommands = false;
      }
    }

    // Unlike long codes, this flag has no manual override.
    if (retrieveStringFromPreff("settings_use_wtf_code", "").equals("true")) {
      ApplicationContext.useWtfCodes = true;
    } else {
      ApplicationContext.useWtfCodes = false;
    }
  }

  public void setupLicenseCheck() {
    // Skipped once a key has been accepted, because "license_check_ok" is then "true" and init
    // runs directly.
    if (!retrieveStringFromPreff("license_check_ok", "false").equals("true")) {
      setContentView(R.layout.license_check);
      final EditText edit = (EditText) findViewById(R.id.edit);
      View submit = findViewById(R.id.submit);
      submit.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          final String licenseKey = edit.getText().toString().trim();
          // The key is trimmed first, so an input of only spaces is rejected as empty.
          if (licenseKey.length() == 0) {
            showPopupMessage(
                    "License key cannot be empty",
                    getString(R.string.information),
                    null
            );
          } else {
            showLoading();
            new Thread() {
              public void run() {
                try {
                  // The lookup runs off the UI thread, and its reply must be a JSON object. The
                  // "status" text is always toasted, but only code 200 stores the flag and calls
                  // init, both on h. Network or parse errors are only printed.
                  String str = HttpConnectionUtils.readFromUrl(Globals.LICENSE_CHECK
                                           + "?udid="
                                           + URLEncoder.encode(getIdd(), "UTF-8")
                                           + "&key="
                                           + URLEncoder.encode(licenseKey, "UTF-8"));

                  final JSONObject obj = new JSONObject(str);
                  h.post(new Runnable() {

                    @Override
                    public void run() {
                      dismissLoading();
                      try {
                        Toast.makeText(StartActivity.this, obj.getString("status"), Toast.LENGTH_LONG).show();
                        if (obj.getInt("code") == 200) {
                          putStringToPreff("license_check_ok", "true");
                          init();
                        }
                      } catch (Exception e) {
                        e.printStackTrace();
                      }
                    }
                  });
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }.start();
          }
        }
      });
    } else {
      init();
    }
  }

  public void init() {
    // The counter is increased on every init, including re-entry from the license screen.
    putIntToPreff("num_starts", retrieveIntFromPreff("num_starts") + 1);
    // A stored "0", or an absent value through the default, means no first start has been
    // recorded. The current epoch milliseconds are saved once as a string.
    String firstStartStr = retrieveStringFromPreff("first_start", "0");
    long firstStartInt = Long.parseLong(firstStartStr);
    if (firstStartInt == 0) {
      putStringToPreff("first_start", "" + System.currentTimeMillis());
    }

    // Sets the preference to "true" only when it is empty, so a later "false" is kept.
    if (retrieveStringFromPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN).equals("")) {
      putStringToPreff(Globals.FAIRY_PREFF_CUSTOM_SHOWAGAIN, "true");
    }

    // After any earlier successful download, the ping refreshes settings in the background while
    // navigation happens now. On the first launch, ping(true) shows loading and navigates itself
    // once the reply is handled or fails.
    if (retrieveStringFromPreff("settings_downloaded").length() > 0) {
      ping(false);
      moveToNextScreen();
    } else {
      ping(true);
    }

    // Runs in both branches, even after moveToNextScreen may already have called finish.
    doLicenseCheck();
  }

  public void moveToNextScreen() {
    // "settings_disable_access" comes from a "disable_access" key in the ping reply. Both popup
    // buttons finish the activity without navigating.
    if (retrieveStringFromPreff("settings_disable_access", "false").equals("true")) {
      ConfirmPopupInterface inter = new ConfirmPopupInterface() {

        @Override
        public void ok() {
          finish();
        }

        @Override
        public void cancel() {
          finish();
        }
      };

      showPopupMessage(
              getString(R.string.pirate_disabled),
              getString(R.string.warning),
              inter,
              getString(R.string.iunderstand)
      );
    } else {
      ArrayList<Remote> remotes = RemoteManager.getRemotesByKind("default");
      
      // Saved remotes open the remote screen; otherwise the server flag "settings_use_onboarding"
      // chooses onboarding over search.
      if (remotes.size() != 0) {
        Intent remote = new Intent(this, ACTIVITY_REMOTE);
        if (getIntent().hasExtra("forward_to_settings")) {
          remote.putExtra("forward_to_settings", true);
        }
        if (getIntent().hasExtra(OPEN_NAV_FLAG)) {
          remote.putExtra(OPEN_NAV_FLAG, "true");
        }
        startActivity(remote);
      } else {
        boolean useOnboarding = retrieveStringFromPreff("settings_use_onboarding", "false").equals("true");
        if (Debug.isOn()) {
        }
        
        if(useOnboarding) {
          Intent tutorial = new Intent(this, OnBoardingActivity.class);
          startActivity(tutorial);
        } else {
          Intent choose = new Intent(this, ACTIVITY_SEARCH);
          startActivity(choose);
        }
      }

      // The fade is set right after startActivity, and finish removes this screen so Back does not
      // return to the splash.
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

      finish();
    }
  }

  private void ping(final boolean shouldMoveToNextScreen) {

    // Only the waiting variant shows the loading indicator; the other call navigates on its own.
    if (shouldMoveToNextScreen) {
      showLoading();
    }

    new Thread() {

      public void run() {
        try {
          // Stays 2 if the package lookup throws.
          int versionCode = 2;
          try {
            versionCode = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
          } catch (Exception e) {
            e.printStackTrace();
          }

          try {

            // Becomes "" when the platform returns null; a thrown lookup leaves the single space.
            String installer = " ";
            try {
              installer = getPackageManager()
                      .getInstallerPackageName(getPackageName());
            } catch (Exception e) {
            }

            if (installer == null) {
              installer = "";
            }

            String str;
            String url;
            url = Globals.PING
                  + "?udid="
                  + URLEncoder.encode(
                    getIdd(),
                    "UTF-8"
            )
                  + "&brand="
                  + URLEncoder.encode(
                    Build.BRAND
                    + " "
                    + Build.MODEL,
                    "UTF-8"
            )
                  + "&email="
                  + URLEncoder.encode(
                    ApplicationContext.getEmail(StartActivity.this),
                    "UTF-8"
            )
                  + "&v="
                  + versionCode
                  + "&android_ver="
                  + URLEncoder.encode(
                    Build.VERSION.RELEASE,
                    "UTF-8"
            )
                  + "&signature="
                  + URLEncoder.encode(
                    Utils.getCertificateSHA1Fingerprint(StartActivity.this),
                    "UTF-8"
            )
                  + "&beta="
                  + beta
                  + "&custom_rom="
                  + Utils.isCustomRom(StartActivity.this)
                  + "&package="
                  + URLEncoder.encode(
                    getPackageName(),
                    "UTF-8"
            )
                  + "&installer="
                  + URLEncoder.encode(
                    installer,
                    "UTF-8"
            )
                  + "&has_ir="
                  + URLEncoder.encode(
                    "" + IRFactory.hasAnyIr(),
                    "UTF-8"
            )
                  + "&num_remotes="
                  + RemoteManager.getRemotesByKind("default").size();
            // Each key of the JSON reply is stored as "settings_" plus the key, with getString's
            // value. For example, {"use_onboarding":"true"} becomes "settings_use_onboarding" =
            // "true", which moveToNextScreen reads.
            str = HttpConnectionUtils.readFromUrl(url);

            JSONObject obj = new JSONObject(str);

            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
              final String key = keys.next();
              putStringToPreff(
                      "settings_" + key,
                      obj.getString(key)
              );

              // These two keys also update the in-memory flags at once, using the same manual
              // override as startLoadingApp.
              if (key != null) {
                if (key.equals("use_long_codes")) {
                  if (obj.getString(key) != null && obj.getString(key).equals("true")) {
                    ApplicationContext.useLongCommands = true;
                  } else {
                    ApplicationContext.useLongCommands = false;
                  }

                  if (!retrieveStringFromPreff("settings_use_long_codes_manual").equals("")) {
                    if (retrieveStringFromPreff("settings_use_long_codes_manual").equals("true")) {
                      ApplicationContext.useLongCommands = true;
                    } else {
                      ApplicationContext.useLongCommands = false;
                    }
                  }
                }

                if (key.equals("use_wtf_code")) {
                  if (obj.getString(key) != null && obj.getString(key).equals("true")) {
                    ApplicationContext.useWtfCodes = true;
                  } else {
                    ApplicationContext.useWtfCodes = false;
                  }
                }
              }
            }

            // Written only after the whole reply is stored, so a failure earlier leaves it unset
            // and the next launch waits for the ping again.
            putStringToPreff("settings_downloaded", "done");
            // dismissLoading is posted to h, but moveToNextScreen is called directly on this
            // worker thread.
            if (shouldMoveToNextScreen) {
              h.post(new Runnable() {

                public void run() {
                  dismissLoading();
                }
              });
              moveToNextScreen();
            }
            // Returning skips the fallback below, so navigation happens exactly once on success.
            return;
          } catch (Exception e) {
            e.printStackTrace();
          }
        } catch (Exception errs) {
          errs.printStackTrace();
        }

        // On any failure, the waiting variant still navigates, so the user is not left on the
        // splash screen without settings.
        if (shouldMoveToNextScreen) {
          moveToNextScreen();
        }
      };
    }.start();

    // Reports device identifiers and each blaster support check. It runs whatever
    // shouldMoveToNextScreen is, concurrently with the ping above, and ignores the reply.
    new Thread() {

      public void run() {
        try {

          String url = Globals.PING_CAPABILITIES + "?udid="
                       + URLEncoder.encode(
                  getIdd(),
                  "UTF-8"
          ) + "&brand="
                       + URLEncoder.encode(
                  Build.BRAND,
                  "UTF-8"
          ) + "&model="
                       + URLEncoder.encode(
                  Build.MODEL,
                  "UTF-8"
          ) + "&device="
                       + URLEncoder.encode(
                  Build.DEVICE,
                  "UTF-8"
          ) + "&product="
                       + URLEncoder.encode(
                  Build.PRODUCT,
                  "UTF-8"
          ) + "&manufacturer="
                       + URLEncoder.encode(
                  Build.MANUFACTURER,
                  "UTF-8"
          ) + "&android_ver="
                       + URLEncoder.encode(
                  Build.VERSION.RELEASE,
                  "UTF-8"
          ) + "&ir_htc="
                       + IRFactory.isHTCSupported()
                       + "&ir_kitkat="
                       + IRFactory.isKitKatSupported()
                       + "&ir_samsung="
                       + IRFactory.isSamsungSupported()
                       + "&ir_lg="
                       + IRFactory.isLgSupported(StartActivity.this);
          HttpConnectionUtils.readFromUrl(url);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Each license outcome is only reported to the server, as a status string with its reason or
   * error code. Nothing here blocks access.
   */
  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

    public void allow(int policyReason) {
      pingLvl("allow", policyReason);
    }

    public void dontAllow(int policyReason) {
      pingLvl("dont_allow", policyReason);
    }

    public void applicationError(int errorCode) {
      pingLvl("error", errorCode);
    }
  }

  private void doLicenseCheck() {
    mLicenseCheckerCallback = new MyLicenseCheckerCallback();

    // checkAccess answers asynchronously through the callback, so checkIfActuallyPro runs before
    // any outcome is known.
    mChecker = new LicenseChecker(this, new StrictPolicy(), Globals.LVL_KEY);

    mChecker.checkAccess(mLicenseCheckerCallback);

    checkIfActuallyPro();
  }

  public String getIdd() {
    // Supplies the udid parameter for all four requests this activity makes.
    return ApplicationContext.getUDID();
  }

  @Override
  protected void onDestroy() {
    // Destroy activity - This is used for cleanup
    if (mChecker != null) {
      // Releases the checker's resources when the activity is destroyed, which may happen before
      // the asynchronous check has answered.
      mChecker.onDestroy();
    }
    super.onDestroy();
  }

  private void pingLvl(final String status, final int statusCode) {
    // Runs off the UI thread. Failures in the lookup or the request are only printed, and the
    // reply is ignored.
    new Thread() {

      public void run() {
        try {
          PackageManager myapp = getPackageManager();
          String installer = "";
          try {
            // Looks up the installer of the fixed "com.cydero.remot" package. The installer of
            // the running package, checked next, replaces it when non-empty.
            installer = myapp.getInstallerPackageName("com.cydero.remot");
          } catch (Exception e) {

          }

          if (installer == null) {
            installer = "";
          }

          String installer2 = "";
          try {
            installer2 = myapp.getInstallerPackageName(getPackageName());
          } catch (Exception e) {

          }

          if (installer2 == null) {
            installer2 = "";
          }
          String inst = installer;
          // For example, an empty own installer with "com.cydero.remot" installed by a store sends
          // that store's installer name.
          if (installer2.length() > 0) {
            inst = installer2;
          }

          HttpConnectionUtils.readFromUrl(Globals.LVL_PING + "?udid=" + URLEncoder.encode(getIdd(), "UTF-8")
                                   + "&status=" + URLEncoder.encode(status, "UTF-8")
                                   + "&statusCode=" + statusCode
                                   + "&inst=" + URLEncoder.encode(inst, "UTF-8"));
        } catch (Exception e) {
          e.printStackTrace();
        }
      };
    }.start();
  }
}
