/*
 * Walks the user through adding a Bluetooth LE IR blaster. On each resume it checks hardware, OS
 * level, Bluetooth, location services and location permission, then shows either the add button on
 * BG_COLOR_OK or an explanation on BG_COLOR_NOT_OK. Tapping add, or launching with the startScan
 * extra, animates the button, starts a scan on a worker thread after a second, and arms a
 * 10-second not-found timer. The first found device that is neither on Wi-Fi nor already saved
 * stops the scan and is connected to. Success leads to naming, saving and a firmware check;
 * failure leads to the link-button pairing prompt. The fields anyMoteDevice, inPairingMode and
 * connectionTries carry this state between callbacks, and each new scan resets them.
 */
package com.cydero.remot;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.welvivio.anymotesdk.OnScanListener;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.ble.OnValueReadListener;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.events.AnyMoteFWUpdateRequired;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.OttoBus;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Iterator;

import sensortag.MainActivity;

/**
 * Fonts, popups, the loading indicator and the preference helpers used below are inherited, since
 * this class does not declare them.
 */
public class AddIrBlasterActivity extends BaseActivity {

    private static final String TAG = "AddAnyMote";
    private static final String X = "✗";
    private static final String CHECK = "✓";

    View parent, nameHolder, bgTransition;
    private TextView subtitle;
    private TextView checklist;
    EditText nameEdit;
    TextView title;
    private View addButtonOverlay;
    private MaterialButton addButton;
    private LayoutInflater inflater;
    int index = 0;
    private Handler uiHandler = null;
    /**
     * Results of the last prepareChecklist run, which onResume reads to choose the explanation
     * text.
     */
    boolean hasBLE = false, hasAndroid43 = false, isBleEnabled = false;
    /**
     * Starts true so that on API 22 and below, where prepareChecklist never checks location, the
     * location message cannot appear.
     */
    boolean isLocationEnabled = true;
    boolean hasLocationPermission = false;
    int BG_COLOR_OK, BG_COLOR_NOT_OK;
    /**
     * True only when every check that applies to this API level passed; it decides whether
     * onResume shows the add button.
     */
    boolean allOk = false;
    // time of the last permission request, used to detect an automatic denial
    long requestPermissionStart;

    {
        // BG_COLOR_OK backs the ready state. BG_COLOR_NOT_OK backs both the failed checklist and
        // the not-found overlay in showAnymoteNotFound.
        BG_COLOR_OK = Color.parseColor("#65B4CC");
        BG_COLOR_NOT_OK = Color.parseColor("#AA0000");
    }


    /**
     * Posted 10 s after each scan starts and removed when a new, unsaved device is found, so it
     * only runs when nothing suitable turned up. The same instance is used for posting and
     * removing, so removeCallbacks can match it.
     */
    Runnable anyMoteNotFoundRunnable = new Runnable() {
        @Override
        public void run() {
            showAnymoteNotFound();
        }
    };
    /**
     * Set on the first link-button tap, so a later failure shows the power-cycle message instead
     * of the first prompt.
     */
    boolean inPairingMode = false;
    /**
     * Counts link-button taps since the last scan started; once it is above 1, the prompt asks for
     * a factory reset.
     */
    int connectionTries = 0;
    /**
     * Device picked by the scan; null until onBleDeviceFound assigns one, and reset to null each
     * time startBleScan runs.
     */
    AnyMoteDevice anyMoteDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.add_blaster_activity);
        uiHandler = new Handler(Looper.getMainLooper());
        inflater = LayoutInflater.from(this);
        parent = findViewById(R.id.parent);
        bgTransition = findViewById(R.id.bg_transition);
        nameHolder = findViewById(R.id.anymote_name_holder);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        subtitle = (TextView) findViewById(R.id.layout_hint_text2);
        checklist = (TextView) findViewById(R.id.layout_hint_text3);
        addButtonOverlay = findViewById(R.id.addButtonOverlay);
        addButton = (MaterialButton) findViewById(R.id.addButton);

        setStyle();
        // When opened from categories, the subtitle becomes a link that opens a web page in a
        // browser; the listener removes itself after the first tap.
        boolean from_categories = getIntent().getBooleanExtra("from_categories", false);
        if (from_categories) {
            String txt = "To control your electronics, you'll first need to configure an <u>AnyMote Home</u>";
            subtitle.setText(Html.fromHtml(txt));
            subtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.anymote.io/buy.php"));
                    startActivity(browserIntent);
                    subtitle.setOnClickListener(null);
                }
            });
        }

        // The startScan extra is set when this screen relaunches itself to add another unit. The
        // 200 ms wait matters because startAnyMoteScan takes its animation pivots from the
        // overlay's measured size, which is 0 before layout.
        if (getIntent().getBooleanExtra("startScan", false)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnyMoteScan();
                }
            }, 200);
        }
        // Registered here and unregistered in onDestroy, so onAnyMoteFwUpdateRequired receives bus
        // events for the whole life of the screen.
        OttoBus.register(this);

        // Asks for coarse location at once if it is not granted yet; the answer arrives in
        // onRequestPermissionsResult.
        handlePermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checks run on every resume, so returning from Bluetooth or location settings
        // refreshes the screen.
        prepareChecklist();
        checklist.setTextColor(Color.WHITE);

        if (allOk) {
            String checklistTxt = "";
            checklistTxt += CHECK + " Bluetooth 4.0 LE is available<br>";
            checklistTxt += CHECK + " Bluetooth is turned on<br>";
            checklistTxt += CHECK + " Your device runs Android " + Build.VERSION.RELEASE;
            // SDK_INT above LOLLIPOP_MR1 means API 23 or later, where the runtime permission line
            // applies.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                checklistTxt += "<br>" + CHECK + " Bluetooth Scan permission granted";
            checklist.setText(Html.fromHtml(checklistTxt));
            addButton.setVisibility(View.VISIBLE);
            addButtonOverlay.setVisibility(View.VISIBLE);
            parent.setBackgroundColor(BG_COLOR_OK);
        } else {
            addButton.setVisibility(View.INVISIBLE);
            addButtonOverlay.setVisibility(View.INVISIBLE);
            parent.setBackgroundColor(BG_COLOR_NOT_OK);
            subtitle.setVisibility(View.GONE);

            if (!hasBLE) {
                String checklistTxt = "Unfortunately, our device does is <b>not</b> compatible with the AnyMote Home.<br>It doesn't have a Bluetooth 4.0 LE radio, required to communicate with your blaster";
                checklist.setText(Html.fromHtml(checklistTxt));
            }

            if (!isBleEnabled) {
                String checklistTxt = "Bluetooth needs to be turned ON to connect to the AnyMote Home. Please turn on Bluetooth and return to this screen.";
                checklist.setText(Html.fromHtml(checklistTxt));
            }

            if (!isLocationEnabled) {
                String checklistTxt = "On Android 6.0 Marshmallow and above, location services need to be turned ON to discover Bluetooth devices.<br>Please turn on Location Services and return to this screen.";
                checklist.setText(Html.fromHtml(checklistTxt));
            }

            if (!hasAndroid43) {
                String checklistTxt = "Your Android OS is older than 4.3, and it does NOT \"know\" how to connect to Bluetooth 4.0 LE devices like the AnyMote Home.<br>Please update your phone's OS/firmware/software and return to this screen.";
                checklist.setText(Html.fromHtml(checklistTxt));
            }
            if (!hasLocationPermission) {
                String checklistTxt = getString(R.string.ask_permission_location);
                checklist.setText(Html.fromHtml(checklistTxt));
            }


        }
        // Clears the loading indicator that link-button taps and saving show.
        dismissLoading();
    }

    /**
     * Returns early when coarse location is already granted. If the system says a rationale is
     * due, a popup explains first and requests only on Allow; otherwise it requests directly. Both
     * paths stamp requestPermissionStart just before requesting, so the result handler can time
     * the answer.
     */
    public void handlePermissions() {
        if (Utils.hasPermission(permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.ACCESS_COARSE_LOCATION)) {
            showPopupMessage(getString(R.string.ask_permission_location), "Information", new ConfirmPopupInterface() {
                @Override
                public void ok() {
                    requestPermissionStart = System.currentTimeMillis();
                    Utils.requestPermission(AddIrBlasterActivity.this, permission.ACCESS_COARSE_LOCATION);
                }
            }, "Allow");
        } else {
            requestPermissionStart = System.currentTimeMillis();
            Utils.requestPermission(this, permission.ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 13 is handled, and results for other codes are ignored. An empty
            // grantResults array counts as denied.
            case 13:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("permission", "granted");
                } else {
                    Log.d("permission", "denied");
                    // A denial that arrives less than 300 ms after the request is taken as
                    // automatic, with no dialog shown. For example, a request at t=1000 and a
                    // denial at t=1120 give 120 < 300, so the user is sent to the app's permission
                    // page. A slower denial means the user refused, and the screen closes.
                    if ((System.currentTimeMillis() - requestPermissionStart) < 300) {
                        Log.d("permission", "detect auto denied");
                        showPopupMessage(getString(R.string.ask_permission_location), "Information", new ConfirmPopupInterface() {
                            @Override
                            public void ok() {
                                Utils.goToPermissionsPage(AddIrBlasterActivity.this);
                                finish();
                            }
                        }, "Allow");
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    private void prepareChecklist() {
        // Bluetooth LE hardware support is read from the package manager's system feature list.
        hasBLE = ApplicationContext.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // JELLY_BEAN_MR2 is Android 4.3 (API 18). This flag is only ever set to true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            hasAndroid43 = true;
        // If the SDK check throws, isBleEnabled keeps its previous value, which is false on the
        // first run.
        try {
            isBleEnabled = BleManager.isBleEnabled(getApplicationContext());
        } catch (Exception e) {
        }
        allOk = hasBLE && hasAndroid43 && isBleEnabled;
        // Location services and the location permission count toward allOk only on API 23 and
        // later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isLocationEnabled = isLocationEnabled(this);
            allOk = allOk && isLocationEnabled;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hasLocationPermission = Utils.hasPermission(permission.ACCESS_COARSE_LOCATION);
            // Equivalent to allOk && hasLocationPermission; for example, allOk true with the
            // permission false gives false.
            allOk = !allOk || !hasLocationPermission ? false : true;
        }
    }

    /**
     * From KitKat on, the LOCATION_MODE setting decides, and any mode other than off counts as
     * enabled. If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
     * it reads as disabled. Before KitKat, any non-empty list of allowed providers counts as
     * enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }

    /**
     * Applies fonts and colors, wires the cancel link to finish, and makes the add button start a
     * scan. showAnyMoteConnected and showAnyMoteAuthRequired later replace the add button's
     * listener.
     */
    private void setStyle() {
        ((TextView) findViewById(R.id.layout_hint_text)).setTypeface(FONT_REGULAR);
        subtitle.setTypeface(FONT_THIN);
        checklist.setTypeface(FONT_THIN);
        addButton.setBackgroundColor(Color.parseColor("#CB3B66"));
        addButtonOverlay.setBackgroundResource(R.drawable.white_arrow_right);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setTypeface(FONT_MEDIUM);
        cancel.setTextColor(Color.WHITE);
        cancel.setText(Html.fromHtml("<u>return to previous screen</u>"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startAnyMoteScan();
            }
        });
    }

    /**
     * Runs the scan animation and schedules two tasks on the main handler: startBleScan after 1 s
     * and the not-found message after 10 s. Each call schedules both again, and the not-found task
     * is cancelled only when onBleDeviceFound picks a new device.
     */
    private void startAnyMoteScan() {
        // The pivots are the overlay's centre in its own coordinates; before layout both are 0.
        final int pivotX = addButtonOverlay.getWidth() / 2;
        final int pivotY = addButtonOverlay.getHeight() / 2;


        // First stage: over 500 ms the arrow makes one full backward turn while shrinking to
        // nothing. Its end listener starts the second stage.
        final RotateAnimation rotateOut = new RotateAnimation(360, 0, pivotX, pivotY);
        rotateOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Second stage: the refresh icon replaces the arrow and spins linearly while
                // growing back from zero, and the set's 1500 ms duration is pushed onto both
                // children. showAnymoteNotFound, showAnyMoteConnected and showAnyMoteAuthRequired
                // stop it with clearAnimation.
                addButtonOverlay.setBackgroundResource(R.drawable.white_refresh);
                RotateAnimation rotateSpin = new RotateAnimation(360, 0, pivotX, pivotY);
                rotateSpin.setRepeatCount(999);
                rotateSpin.setInterpolator(new LinearInterpolator());
                rotateSpin.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

                ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY);
                AnimationSet setIn = new AnimationSet(false);
                setIn.addAnimation(rotateSpin);
                setIn.addAnimation(scaleIn);
                setIn.setDuration(1500);
                setIn.setInterpolator(new LinearInterpolator());

                addButtonOverlay.startAnimation(setIn);
            }
        });

        ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, pivotX, pivotY);
        // AnimationSet(true) makes the set's AccelerateInterpolator drive both the rotation and
        // the scale.
        AnimationSet setOut = new AnimationSet(true);
        setOut.addAnimation(rotateOut);
        setOut.addAnimation(scaleOut);
        setOut.setDuration(500);
        setOut.setInterpolator(new AccelerateInterpolator());
        addButtonOverlay.startAnimation(setOut);

        // Fades out over 500 ms, then fades back in through one REVERSE repeat. The text is
        // swapped in onAnimationRepeat, while the view is fully transparent, so the change is
        // never seen. The same instance runs on both the checklist and the subtitle.
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        fadeOut.setRepeatCount(1);
        fadeOut.setRepeatMode(Animation.REVERSE);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                checklist.setText("searching for your AnyMote...");
                subtitle.setText("");
                subtitle.setVisibility(View.GONE);
            }
        });
        checklist.setVisibility(View.VISIBLE);
        checklist.startAnimation(fadeOut);
        subtitle.startAnimation(fadeOut);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBleScan();
            }
        }, 1000);

        uiHandler.postDelayed(anyMoteNotFoundRunnable, 10000);

        // bgTransition is visible after a not-found result, so on a retry it fades out and is then
        // hidden. Despite its name, fadeIn goes from opaque to transparent.
        if (bgTransition.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(1, 0);
            fadeIn.setDuration(500);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bgTransition.setVisibility(View.INVISIBLE);
                }
            });
            bgTransition.startAnimation(fadeIn);
        }
    }

    /**
     * Swaps the checklist text with the same fade-out and fade-in trick and fades in bgTransition
     * in the failure colour over 500 ms. It also stops the spinner; the overlay keeps the refresh
     * icon, and the add button still calls startAnyMoteScan, so a tap retries.
     */
    private void showAnymoteNotFound() {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        fadeOut.setRepeatCount(1);
        fadeOut.setRepeatMode(Animation.REVERSE);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // bgTransition becomes visible as the fade starts, so the failure colour covers
                // the screen while the message changes.
                bgTransition.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                checklist.setText("Your AnyMote was not found. Please turn it OFF and then back ON, make sure that the top logo is lit up, and tap the refresh button.");
                subtitle.setText("");
                subtitle.setVisibility(View.GONE);
            }
        });
        checklist.startAnimation(fadeOut);

        bgTransition.setBackgroundColor(BG_COLOR_NOT_OK);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        bgTransition.startAnimation(fadeIn);
        addButtonOverlay.clearAnimation();
    }

    /**
     * Fades bgTransition out over 500 ms and hides it at the end. It does nothing when
     * bgTransition is already hidden, so callers may call it either way.
     */
    private void hideRedOverlay() {
        if (bgTransition.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(1, 0);
            fadeIn.setDuration(500);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bgTransition.setVisibility(View.INVISIBLE);
                }
            });
            bgTransition.startAnimation(fadeIn);
        }
    }


    /**
     * Falls back to the not-found message when no device is held, so the code below can use
     * anyMoteDevice without a null check.
     */
    public void showAnyMoteConnected() {
        if (this.anyMoteDevice == null) {
            showAnymoteNotFound();
            return;
        }
        hideRedOverlay();

        nameEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        nameEdit.setTypeface(FONT_REGULAR);
        nameEdit.setSingleLine();
        subtitle.setText("Great, your new AnyMote is now connected!\n\nPlease assign it a new name:");
        // Sets the in-memory permanentlyPro flag; saveAnyMote also stores it in preferences.
        ApplicationContext.permanentlyPro = true;
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saves on a hardware Enter key event or on the IME Done action. Returning false
                // lets the editor's default handling run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    saveAnyMote();
                }
                return false;
            }
        });

        // The default name numbers from one past the count of saved blasters of type type_anymote;
        // for example, two saved give "AnyMote 03". The "0" is always added, so ten saved give
        // "AnyMote 011". A device name that does not contain anymote, in any case, is used
        // unchanged.
        int numAnyMotes = 1;
        Collection<IRCommunication> blasters = IRFactory.getAllBlasters();
        for (IRCommunication blaster : blasters) {
            if (blaster.getType() != null && blaster.getType().equals("type_anymote")) numAnyMotes++;
        }

        if (anyMoteDevice.getName().toLowerCase().contains("anymote"))
            nameEdit.setText("AnyMote 0" + numAnyMotes);
        else nameEdit.setText(anyMoteDevice.getName());

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                nameHolder.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        nameHolder.startAnimation(fadeIn);
        subtitle.startAnimation(fadeIn);
        // Stops the spinner and shows a checkmark; from now on the add button saves instead of
        // scanning.
        addButtonOverlay.clearAnimation();
        addButtonOverlay.setBackgroundResource(R.drawable.white_checkmark);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnyMote();
            }
        });
    }

    /**
     * Builds the blaster record from anyMoteDevice; its address becomes the id that startBleScan
     * later matches to skip saved devices. A blank or whitespace-only name keeps the device name
     * and sends no rename. Otherwise the untrimmed text is stored and also written to the device.
     */
    private void saveAnyMote() {
        Log.d(TAG, "saving anymote...");
        // Stores the pro flag as the string "true" in preferences, alongside the in-memory flag
        // set on connect.
        putStringToPreff("permanently_pro", "true");
        final AnyMoteIR any = new AnyMoteIR();
        any.setAnymoteDevice(this.anyMoteDevice);
        any.setId(this.anyMoteDevice.getAddress());
        any.setInternal(false);
        any.setType("type_anymote");

        if (nameEdit.getText().toString().trim().length() == 0) {
            any.setName(this.anyMoteDevice.getName());
        } else {
            any.setName(nameEdit.getText().toString());
            this.anyMoteDevice.setName(any.getName());
            this.anyMoteDevice.rename(any.getName());
        }

        // The blaster is saved before the firmware check, so it is kept even if that read never
        // answers.
        IRFactory.saveBlaster(any);
        Log.d(TAG, "renamed AnyMote and saved blaster");

        AlphaAnimation fadeIn = new AlphaAnimation(1, 0);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nameHolder.setVisibility(View.INVISIBLE);
            }
        });
        nameHolder.startAnimation(fadeIn);
        subtitle.setText(any.getName() + " saved!");


        nameHolder.setVisibility(View.GONE);
        showLoading();


        // Firmware is read after 1 s, and the result is posted to uiHandler so that
        // firmwareVersionLoaded runs on the main looper.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loading firmware version");
                anyMoteDevice.getFirmwareVersion(new OnValueReadListener() {
                    @Override
                    public void onStringRead(final String value) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                firmwareVersionLoaded(value);
                            }
                        });
                    }
                });
            }
        }, 1000);
    }

    /**
     * Normalises the version by lowercasing it, dropping remoteir and turning underscores into
     * dots, then compares it as a float with the stored latest version (default "0"). For example,
     * "RemoteIR1_5" becomes "1.5", and a stored 1.6 triggers an update event on the bus. If either
     * string fails to parse, or value is null, the exception is caught and the flow continues as
     * if no update were needed.
     */
    private void firmwareVersionLoaded(String value) {
        dismissLoading();
        boolean firmwareUpdateStarted = false;
        try {
            value = value.toLowerCase().replace("remoteir", "").replace("_", ".");
            Log.d(TAG, "AnyMote FW - " + value + " " + anyMoteDevice.getAddress());
            float anymoteFwFloat = Float.parseFloat(value);
            float latestFwFloat = Float.parseFloat(ApplicationContext.retrieveStringFromPreff("settings_last_anymote_ver", "0"));
            Log.d(TAG, "Latest FW - " + latestFwFloat);
            if (anymoteFwFloat < latestFwFloat) {
                OttoBus.post(new AnyMoteFWUpdateRequired(anyMoteDevice.getAddress()));
                firmwareUpdateStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "firmware update started: " + firmwareUpdateStarted);

        // With no update, Yes relaunches this screen with startScan to add another unit, and No
        // moves on to remote setup. Both paths finish this screen.
        if (!firmwareUpdateStarted) {
            String message = "Perfect! Do you have any other AnyMote Home units you want to add now?";

            showPopupOkCancel(message, "Success!", new IDialogComm() {
                @Override
                public boolean ok() {
                    Intent i = new Intent(AddIrBlasterActivity.this, AddIrBlasterActivity.class);
                    i.putExtra("startScan", true);
                    startActivity(i);
                    finish();
                    return false;
                }

                @Override
                public boolean cancel() {
                    startAddingRemotes();
                    return false;
                }
            }, false, "Yes", "No", false);


        }
    }

    /**
     * Shows a last popup whose Continue button opens the class returned by Search.getIntentClass
     * and closes this screen.
     */
    public void startAddingRemotes() {
        showPopupMessage("Now, let's start configuring remotes for all your devices.", "Next step", new ConfirmPopupInterface() {
            @Override
            public void ok() {
                startActivity(new Intent(AddIrBlasterActivity.this, Search.getIntentClass(AddIrBlasterActivity.this)));
                finish();
            }
        }, "Continue");

    }

    /**
     * Shown when connecting fails, and asks for the link button. Each tap of the add button
     * retries the connection with a listener that removes itself on success or failure.
     */
    public void showAnyMoteAuthRequired() {

        hideRedOverlay();
        subtitle.setVisibility(View.VISIBLE);
        String message = "Great! your AnyMote (" + anyMoteDevice.getName().trim() + ") is ready for connecting.\n\nPlease press the link button at the bottom of your AnyMote Home to allow your phone/tablet to connect, and then press the red button below.";
        // A device whose trimmed, lowercased name is exactly anymote gets the generic wording.
        if (anyMoteDevice.getName().trim().toLowerCase().equals("anymote")) {

            message = "Great! your new AnyMote is ready for connecting.\n\nPlease press the link button at the bottom of your AnyMote Home to allow your phone/tablet to connect, and then press the red button below.";
        }

        // The message escalates with attempts. The first show (tries 0, not pairing) asks for the
        // link button; after one failed tap (tries 1, pairing) it asks for a power cycle; from the
        // second failed tap (tries 2 or more) it asks for a factory reset. A new scan resets both
        // values.
        if (connectionTries > 1) {
            message = "Please do a factory reset of your AnyMote by holding the pairing button pressed for 10 seconds, and then press the red button below again.";
        } else if (inPairingMode) {
            message = "Looks like that didn't work. Please turn your AnyMote off and then back ON, and then press the red button below.";
        }
        subtitle.setText(message);
        findViewById(R.id.white_link_button_holder).setVisibility(View.VISIBLE);
        addButtonOverlay.clearAnimation();
        addButtonOverlay.setBackgroundResource(R.drawable.white_checkmark);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inPairingMode = true;
                showLoading();
                connectionTries++;

                // The listener removes itself in both outcomes, so listeners do not pile up across
                // finished attempts.
                anyMoteDevice.addConnectionChangeListener(new OnConnectionEventListener() {
                    @Override
                    public void onDisconnected() {

                    }

                    @Override
                    public void onConnected() {
                        anyMoteDevice.removeConnectionChangeListener(this);
                        dismissLoading();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.white_link_button_holder).setVisibility(View.GONE);
                            }
                        });
                        showAnyMoteConnected();
                    }

                    @Override
                    public void onConnectionFailed(Reason r) {
                        anyMoteDevice.removeConnectionChangeListener(this);
                        dismissLoading();
                        showAnyMoteAuthRequired();

                    }
                });
                anyMoteDevice.connect();
            }
        });
    }

    /**
     * Resets the per-device state, then starts the manager's scan from a new thread;
     * onBleDeviceFound is called for each device seen.
     */
    private void startBleScan() {

        anyMoteDevice = null;
        inPairingMode = false;
        connectionTries = 0;


        new Thread() {
            @Override
            public void run() {
                AnyMoteManager.getInstance(ApplicationContext.getAppContext()).startAnyMoteScan(new OnScanListener() {

                    @Override
                    public void onScanStopped() {

                    }

                    @Override
                    public void onBleDeviceFound(final AnyMoteDevice device) {
                        // A device counts as on Wi-Fi when the manager says so, or when its
                        // trimmed IP address is longer than two characters; such devices are
                        // ignored.
                        if (AnyMoteManager.getInstance(ApplicationContext.getAppContext()).isAnyMoteConnectedOverWifi(device) || device.getIpAddress() != null && device.getIpAddress().trim().length() > 2)
                            return;
                        // anyMoteDevice is assigned before the saved-blaster check, so an
                        // already-saved device is held here even though it is then skipped and the
                        // scan goes on.
                        anyMoteDevice = device;
                        Collection<IRCommunication> blasters = IRFactory.getAllBlasters();
                        for (IRCommunication blaster : blasters) {
                            if (device.getAddress().equals(blaster.getId())) {
                                return;
                            }
                        }

                        // A new device cancels the not-found timer and stops the scan, so each
                        // scan connects to at most one device.
                        uiHandler.removeCallbacks(anyMoteNotFoundRunnable);
                        AnyMoteManager.getInstance(ApplicationContext.getAppContext()).stopAnyMoteScan();
                        // Connecting starts after a 1 s delay on the main handler. Success shows
                        // the naming step and reads the firmware with an empty listener; failure
                        // switches to the link-button prompt.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                device.addConnectionChangeListener(new OnConnectionEventListener() {
                                    @Override
                                    public void onDisconnected() {

                                    }

                                    @Override
                                    public void onConnected() {
                                        showAnyMoteConnected();
                                        device.removeConnectionChangeListener(this);
                                        device.getFirmwareVersion(new OnValueReadListener() {
                                            @Override
                                            public void onStringRead(String value) {
                                            }
                                        });

                                    }

                                    @Override
                                    public void onConnectionFailed(Reason r) {
                                        showAnyMoteAuthRequired();
                                    }
                                });
                                device.connect();
                            }
                        }, 1000);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops any scan still running when the screen closes, and unregisters from the bus as
        // registered in onCreate. Pending delayed tasks are dropped first.
        uiHandler.removeCallbacksAndMessages(null);
        AnyMoteManager.getInstance(ApplicationContext.getAppContext()).stopAnyMoteScan();
        OttoBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Opens the details screen for a saved blaster, passing its id.
     */
    void goToBlasterDetails(IRCommunication blaster) {
        Intent i = new Intent(this, IrBlasterDetailsActivity.class);
        i.putExtra("id", blaster.getId());
        startActivity(i);
    }

    /**
     * A plain launch intent with no extras, so opening the screen this way starts no scan by
     * itself.
     */
    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, AddIrBlasterActivity.class);
    }

    /**
     * Time of the last accepted update event, used by the 1 s debounce below.
     */
    long lastCallTime = 0;

    /**
     * Ignores events that arrive within 1 s of the last accepted one, so repeated posts open only
     * one update screen. For example, events at t=5000 and t=5400 open it once, and one at t=6000
     * opens it again. The event's MAC address is passed as the mac extra.
     */
    @Subscribe
    public void onAnyMoteFwUpdateRequired(AnyMoteFWUpdateRequired event) {

        long m = System.currentTimeMillis();
        if ((m - lastCallTime) >= 1000) {
            lastCallTime = System.currentTimeMillis();
        } else {
            return;
        }
        Log.d("MainActivity", "onAnyMoteFwUpdateRequired() called with: " + "event = [" + event + "]");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("mac", event.macAddress);
        startActivity(intent);
    }

}
