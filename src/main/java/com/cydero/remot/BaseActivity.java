/*
 * Serves as the common base screen for the app's activities. On creation it applies tablet
 * orientation, the keep-screen-on setting and the status bar colour, creates the hint helper and
 * ad manager, and loads an app-transition interstitial when the launching intent asks for one.
 * When hasActionBar is set before setContentView(View) or addContentView, it finds and styles the
 * action bar views; other screens reach them through enableActionBarSimple. Popups, a reused
 * loading dialog, preference helpers over one SharedPreferences file, and fade transitions on
 * every start and finish are shared by all subclasses. Billing state goes through
 * prepareBillingService, whose pending runnable runs once the Play billing connection arrives;
 * updateActiveSubscription uses it on a worker thread to set the demo flag.
 */
package com.cydero.remot;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AdManager;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RippleDrawableInstantiator;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.HintHelper;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ListDialogClickListener;
import com.cydero.remot.model.ir.InfraredException;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.TouchShape;
import com.cydero.remot.ui.material.CircleTransitionView;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.util.Debug;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements BaseContext, and getIBaseContext returns this activity, so helpers holding a
 * BaseContext reach these preference and tablet methods directly.
 */
public class BaseActivity extends FragmentActivity implements BaseContext {

    /**
     * @return the hasActionBar
     */
    public boolean isHasActionBar() {
        return hasActionBar;
    }

    /**
     * @param hasActionBar the hasActionBar to set
     */
    public void setHasActionBar(boolean hasActionBar) {
        // Must be true before setContentView(View) or addContentView is called, or those overrides
        // skip the action bar lookup and styling.
        this.hasActionBar = hasActionBar;
    }

    /**
     * Reassigned in onCreate, onResume and onActivityResult, so it points at whichever activity
     * last went through one of those; onDestroy here does not reset it.
     */
    public static BaseActivity currentInstance = null;

    public interface OnHintListener {
        void onSelected();
    }

    /**
     * Set in onCreate; showLoading and showPopupOptionList fall back to the system inflater
     * service if it is still null when they run.
     */
    public LayoutInflater inflater = null;

    /**
     * Bound to the looper of the thread that constructs the activity, which Android does on the
     * main thread; used to post UI work from worker threads and to delay animations.
     */
    public Handler h = new Handler();

    boolean hasActionBar = false;

    public TextView actionBarSearch;
    public TextView actionBarMenuIcon, actionBarLoading;
    public TextView actionBarCancel;
    public TextView actionbarMore;
    public TextView actionBarTitle;
    public TextView actionBarHelp;
    public ACTION_BAR menuType;


    public EditText actionBarEditName;
    public HintHelper hintHelper;

    private GestureDetectorCompat mDetector;

    /**
     * showUpgradeScreen passes the constant's name to the purchase screen as the visit_source
     * extra.
     */
    public enum Upgrade {
        ADD_REMOTE, ADD_SMART_REMOTE, BACKUP_RESTORE, GET_SHARED_REMOTE, RECORD_REMOTE, NETWORK_CMDS, CREATE_TASK, MACROS
    }

    /**
     * Static, and rebuilt in every onStart of any subclass, so it holds the instance from the most
     * recently started screen.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    /**
     * Acts as the "already loaded" guard in initFonts; afterwards findViewById gives this face to
     * bold TextViews.
     */
    public static Typeface tf_bold = null;

    /**
     * Face that findViewById gives to every non-bold TextView; initFonts finally sets it to the
     * condensed face.
     */
    public static Typeface tf = null;
    public static Typeface FONT_BOLD;
    public static Typeface FONT_MEDIUM, FONT_REGULAR, FONT_LIGHT;
    public static Typeface FONT_THIN;
    public static Typeface FONT_CONDENSED;
    /**
     * Set by startTransitionAnimation; onResume hides it and drops the reference, so the overlay
     * is gone when the user comes back to this screen.
     */
    CircleTransitionView transitionView;
    /**
     * Null until the billing connection reports connected, and null again after a disconnect;
     * onDestroy unbinds only while it is non-null.
     */
    IInAppBillingService billingService;
    /**
     * One-shot callback: the connection callback runs it once and then clears it.
     */
    Runnable billingServiceConnectedRunner;

    /**
     * Selects the glyph changeActionBarMenuType puts on the menu icon; ARROW_RIGHT leaves the
     * current glyph in place.
     */
    public enum ACTION_BAR {
        MENU, ARROW_LEFT, ARROW_RIGHT
    }

    static {
        // Runs when the class is first loaded, so ApplicationContext.getAppContext() must already
        // be available at that point for the asset reads.
        initFonts();
    }

    /**
     * Loads the faces once, guarded by tf_bold being null. The first values put into tf and
     * tf_bold (font_regular and font_bold) are replaced at the end by FONT_CONDENSED and
     * FONT_BOLD.
     */
    public static void initFonts() {
        if (tf_bold == null) {
            tf_bold = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");

            tf = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_regular.ttf");
            FONT_REGULAR = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(),
                    "fonts/Roboto-Regular.ttf");
            FONT_CONDENSED = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(),
                    "fonts/RobotoCondensed-Regular.ttf");
            FONT_LIGHT = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(),
                    "fonts/Roboto-Light.ttf");
            FONT_MEDIUM = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(),
                    "fonts/Roboto-Medium.ttf");
            FONT_THIN = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(),
                    "fonts/Roboto-Thin.ttf");
            FONT_BOLD = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "fonts/Roboto-Bold.ttf");
            // From here on, regular text uses the condensed Roboto face and bold text the Roboto
            // bold face.
            tf = FONT_CONDENSED;
            tf_bold = FONT_BOLD;

        }
    }

    /**
     * Created only when settings_sig_orig reads "false"; while it stays null, showInterstitialAd
     * does nothing.
     */
    AdManager adManager;

    /**
     * Created only when the launching intent carries show_interstitial and ads are enabled;
     * requestNewInterstitial needs it set first.
     */
    InterstitialAd appTransitionInterstitialAd;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        currentInstance = this;
        // Lifecycle log entries (start, pause, resume, destroy) carry the concrete subclass name,
        // so one screen can be followed through them.
        Logger.e("#activity", "start: " + getClass().getName());
        // Tablets are locked to landscape before any layout is set.
        if (isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The setting is stored as the string "true", not a boolean; any other value, or a missing
        // key, leaves the flag off.
        if (retrieveStringFromPreff("keep_screen_on", "false").equals("true"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The status bar colour only takes effect when the window draws system bar backgrounds and
        // the status bar is not translucent, so both flags are set first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The status bar gets a darker shade of the theme's screen background, computed by
            // UiUtils.darkenColor with 10.
            window.setStatusBarColor(UiUtils.darkenColor(ApplicationContext.getApplicationTheme().getScreenBgColor(), 10));
        }
        inflater = LayoutInflater.from(this);
        // currentInstance was just set to this, so the helper is built for this activity.
        hintHelper = new HintHelper(currentInstance);
        // A missing key reads as "", so the ad manager is created only when the value was stored
        // as "false". The catch keeps a failure here from aborting onCreate.
        try {
            if ((retrieveStringFromPreff("settings_sig_orig")).equals("false"))
                adManager = new AdManager(this, getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True only in demo mode with the global ads setting not switched off; see areAdsEnabled.
        if (areAdsEnabled()) {

            MobileAds.initialize(this, getString(R.string.admob_app_id));

            // The flag is added by startActivity on a RemoteActivity when the generic interstitial
            // is enabled, so the interstitial shows on the screen being opened, not on the one
            // that opened it.
            if (getIntent().getBooleanExtra("show_interstitial", false)) {
                appTransitionInterstitialAd = new InterstitialAd(this);
                appTransitionInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_generic));
                // The loading dialog covers the screen until the ad either loads or fails; both
                // callbacks dismiss it.
                showLoading();

                appTransitionInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        dismissLoading();
                    }

                    @Override
                    public void onAdLoaded() {
                        // Demo mode is checked again when the ad arrives. If demo mode is still
                        // on, the ad is shown and the loading dialog is dismissed 500 ms later;
                        // otherwise the ad is dropped and the dialog closes at once.
                        if (isDemo()) {
                            appTransitionInterstitialAd.show();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                }
                            }, 500);
                        } else {
                            dismissLoading();
                        }
                    }
                });
                requestNewInterstitial();
            }
        }
    }

    /**
     * Builds a request with one registered test device id and loads it into
     * appTransitionInterstitialAd, which must already be assigned.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("C5D3C90E0110D74C787FF49E557CC564")
                .build();
        appTransitionInterstitialAd.loadAd(adRequest);
    }

    /**
     * When the placement key is disabled, the placeholder view (if present) is collapsed to zero
     * height. Otherwise the view with that id must be an AdView. The banner is collapsed again if
     * loading fails, or if it loads after the app has left demo mode.
     */
    public void loadAd(final String adKey, final int adViewResId) {
        if (!isAdEnabled(adKey)) {
            View ad = findViewById(adViewResId);
            if (ad != null) {
                // Setting the height to 0 keeps the view in the hierarchy but takes away its
                // space; requestLayout is needed because changing LayoutParams alone does not
                // trigger a new layout pass.
                ad.getLayoutParams().height = 0;
                ad.requestLayout();
            }
        } else {
            AdView mAdView = (AdView) findViewById(adViewResId);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("C5D3C90E0110D74C787FF49E557CC564")
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Checked when the ad arrives, not when it was requested: if demo mode ended
                    // in the meantime, the loaded banner is collapsed instead of shown.
                    if (!isDemo()) {
                        View ad = findViewById(adViewResId);
                        ad.getLayoutParams().height = 0;
                        ad.requestLayout();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Any exception from a missing view or null layout params is ignored here.
                    try {
                        View ad = findViewById(adViewResId);
                        ad.getLayoutParams().height = 0;
                        ad.requestLayout();
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Each placement has its own switch, stored as settings_ad_<key>; a missing key counts as
     * enabled. For example, "interstitial_generic" reads settings_ad_interstitial_generic, which
     * defaults to "true".
     */
    public boolean isAdEnabled(String adKey) {
        if (!areAdsEnabled())
            return false;

        return retrieveStringFromPreff("settings_ad_" + adKey, "true").equals("true");
    }


    /**
     * Outside demo mode ads are always off; in demo mode the global settings_ads_enabled switch
     * decides, and a missing value counts as on.
     */
    public boolean areAdsEnabled() {
        if (!isDemo())
            return false;

        return retrieveStringFromPreff("settings_ads_enabled", "true").equals("true");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("#activity", "pause: " + getClass().getName());
    }

    /**
     * Does nothing when onCreate did not create an ad manager.
     */
    public void showInterstitialAd() {
        if (adManager != null) {
            adManager.showAd();
        }
    }

    /**
     * Does nothing below Lollipop, where the window has no status bar colour setter.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
    }

    /**
     * With hasActionBar set, the given view must contain R.id.parent holding R.id.action_bar, and
     * it is looked up before the view is attached. handleBranding then runs against the attached
     * hierarchy, because it searches through the activity.
     */
    @Override
    public void setContentView(View view) {
        if (hasActionBar) {
            actionBar = view.findViewById(R.id.parent).findViewById(R.id.action_bar);
            initActionBar();
        }
        super.setContentView(view);
        handleBranding();
    }


    /**
     * Unlike setContentView(View), a view without R.id.parent is allowed and leaves actionBar
     * untouched, which is the case for the overlays added by startTransitionAnimation and
     * showHelpButton. No branding overlay is added here.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        if (hasActionBar) {
            View content = view.findViewById(R.id.parent);
            if (content != null) {
                actionBar = content.findViewById(R.id.action_bar);
                initActionBar();
            }
        }
        super.addContentView(view, params);
    }

    /**
     * actionBar is resolved from the field, then R.id.action_bar, then R.id.parent_action_bar,
     * returning quietly if none is found. After that, every child looked up below must exist,
     * since the casts and setters are not null-checked.
     */
    void initActionBar() {

        Logger.d("init action bar");
        if (actionBar == null) {

            actionBar = findViewById(R.id.action_bar);
            if (actionBar == null) {
                actionBar = findViewById(R.id.parent_action_bar);
                if (actionBar == null)
                    return;
            }
        }

        // All colours come from the current application theme, so a theme change shows only after
        // this runs again.
        actionBar.setBackgroundColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());

        actionBarTitle = (TextView) actionBar.findViewById(R.id.title);

        actionBarMenuIcon = (TextView) actionBar.findViewById(R.id.action_bar_icon);
        setTextAttrs(actionBarMenuIcon);
        // Starts with the same glyph changeActionBarMenuType sets for MENU.
        AppIcons.setIcon(actionBarMenuIcon, "\uf12e");

        actionBarEditName = (EditText) actionBar.findViewById(R.id.edit_filter);
        actionBarCancel = (TextView) actionBar.findViewById(R.id.actionbar_cancel);
        setTextAttrs(actionBarCancel);
        actionBarLoading = (TextView) actionBar.findViewById(R.id.actionbar_loading);

        // The title keeps FONT_REGULAR only until a later findViewById on the same id, which
        // replaces the typeface again.
        actionBarTitle.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
        actionBarTitle.setTypeface(FONT_REGULAR);

        // The hint is drawn at 80% of the text colour's alpha.
        actionBarEditName.setHintTextColor(Utils.adjustAlpha(ApplicationContext.getApplicationTheme().getActionBarTextColor(), 0.8f));

        actionBarHelp = (TextView) actionBar.findViewById(R.id.actionbar_button_help);
        setTextAttrs(actionBarHelp);
        AppIcons.setIcon(actionBarHelp, "\uf11e");

        actionbarMore = (TextView) actionBar.findViewById(R.id.actionbar_more);
        AppIcons.setIcon(actionbarMore, "\uf14f");
        setTextAttrs(actionbarMore);

        actionBarSearch = (TextView) actionBar.findViewById(R.id.actionbar_search);
        setTextAttrs(actionBarSearch);

        AppIcons.setIcon(actionBarSearch, "\uf14c");

        // Every tappable action bar button gets a pressed-state background; the loading indicator
        // and title do not.
        putDrawableRippleOnActioBarButton(actionBarMenuIcon);
        putDrawableRippleOnActioBarButton(actionBarHelp);
        putDrawableRippleOnActioBarButton(actionbarMore);
        putDrawableRippleOnActioBarButton(actionBarCancel);
        putDrawableRippleOnActioBarButton(actionBarSearch);
    }

    /**
     * Lollipop and later get a ripple from RippleDrawableInstantiator. Because that branch already
     * covers API 21 and up, the middle branch only serves API 16–20 with a MaterialDrawable
     * through setBackground, which exists from API 16. Older versions use setBackgroundDrawable.
     */
    public void putDrawableRippleOnActioBarButton(View txt) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawableInstantiator rpl = new RippleDrawableInstantiator();
            txt.setBackground(rpl.getPressedColorRippleDrawable());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            txt.setBackground(new MaterialDrawable(this, "rt"));
        else
            txt.setBackgroundDrawable(new MaterialDrawable(this, "rt"));
    }

    /**
     * setTextSize(float) counts in sp, so the icons scale with the user's font size.
     */
    void setTextAttrs(TextView tv) {
        tv.setTextSize(24);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
    }

    /**
     * The spinner glyph appears at once and starts turning 500 ms later. It turns
     * counter-clockwise from 360° to 0° every 3 s, around a pivot of 25 dp by 27 dp converted with
     * toPx, and repeats without end. actionBarDismissLoading only hides the view.
     */
    public void actionBarShowAnimateLoading() {
        AppIcons.setIcon(actionBarLoading, "\uf15a");
        actionBarLoading.setVisibility(View.VISIBLE);

        actionBarLoading.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
        actionBarLoading.setGravity(Gravity.CENTER);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                RotateAnimation animBig = new RotateAnimation(360f, 0, toPx(25), toPx(27));
                animBig.setInterpolator(new LinearInterpolator());
                animBig.setDuration(3000);
                animBig.setRepeatCount(RotateAnimation.INFINITE);
                actionBarLoading.startAnimation(animBig);
            }
        }, 500);
    }


    public void actionBarDismissLoading() {
        actionBarLoading.setVisibility(View.GONE);
    }

    /**
     * Calls initActionBar itself, so it also works on screens where hasActionBar was not set, as
     * long as the layout has one of the action bar ids.
     */
    public void enableActionBarSimple(String title) {
        initActionBar();
        actionBarMenuIcon.setVisibility(View.VISIBLE);
        actionBarTitle.setVisibility(View.VISIBLE);
        actionBarTitle.setText(title);
    }

    /**
     * Needs initActionBar to have found the action bar, since every field used here is
     * dereferenced without a check. The title is hidden and the edit field shown in its place.
     */
    public void enableEditActionBar() {
        actionBarTitle.setVisibility(View.GONE);
        actionBarHelp.setVisibility(View.GONE);
        actionBarEditName.setVisibility(View.VISIBLE);
        actionBarEditName.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());

        actionBarTitle.setVisibility(View.GONE);
        actionBarMenuIcon.setVisibility(View.VISIBLE);
        actionBarCancel.setVisibility(View.VISIBLE);
        actionbarMore.setVisibility(View.GONE);
        actionBarSearch.setVisibility(View.GONE);
    }


    /**
     * Always makes the icon visible, even when the type leaves its glyph unchanged.
     */
    public void changeActionBarMenuType(ACTION_BAR type) {
        actionBarMenuIcon.setVisibility(View.VISIBLE);
        Logger.d("ACTION BAR CHANGE IN " + type.name());
        if (type == ACTION_BAR.MENU)
            AppIcons.setIcon(actionBarMenuIcon, "\uf12e");
        if (type == ACTION_BAR.ARROW_LEFT) {
            Logger.d("ACTION BAR CHANGE IN ARROW LEFT");
            AppIcons.setIcon(actionBarMenuIcon, "\uf128");
        }
        if (type == ACTION_BAR.ARROW_RIGHT) {
        }
    }

    /**
     * Swaps the cancel button for the search button; the other edit-mode states stay as
     * enableEditActionBar left them.
     */
    public void enableEditActionWithSearch() {
        actionBarCancel.setVisibility(View.GONE);
        actionBarSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to title mode. The menu icon is hidden as well, so a later changeActionBarMenuType
     * or enableActionBarSimple is needed to show it again.
     */
    public void disableEditActionBar() {
        actionBarTitle.setVisibility(View.VISIBLE);
        actionBarHelp.setVisibility(View.VISIBLE);
        actionBarEditName.setVisibility(View.GONE);
        actionBarMenuIcon.setVisibility(View.GONE);
        actionBarCancel.setVisibility(View.GONE);
        actionbarMore.setVisibility(View.VISIBLE);
        actionBarSearch.setVisibility(View.GONE);
    }

    public void actionBarOnlyTitle() {
        actionbarMore.setVisibility(View.GONE);
        actionBarHelp.setVisibility(View.GONE);
    }

    @Override
    public boolean isTablet() {
        return ApplicationContext.getAppContext().isTablet();
    }

    public boolean isBigTablet() {
        return ApplicationContext.getAppContext().isBigTablet;
    }

    /**
     * Volume keys are consumed by returning true and forwarded to TaskerService, so the system
     * volume does not change while one of these screens has focus. Every other key goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            TaskerService.notifyVolumeDown(this);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            TaskerService.notifyVolumeUp(this);
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    /**
     * Root of the action bar views; null until initActionBar or one of the content-view overrides
     * finds it.
     */
    public View actionBar;

    /**
     * Uses the localized OK label.
     */
    public void showPopupMessage(String message, String title, final ConfirmPopupInterface callback) {
        showPopupMessage(message, title, callback, getString(R.string.ok));
    }

    /**
     * OK notifies the callback and then hides the popup; Cancel only notifies. The message is
     * compared against two authorization strings, so it must not be null; either match adds a 150
     * dp link image as the popup content.
     */
    public void showPopupMessage(String message, String title, final ConfirmPopupInterface callback, String okTXT) {
        final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.INFO_OK);
        popup.setTitle(title).setMessage(message).setOKLeftButton(okTXT).setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                if (callback != null)
                    callback.ok();
                try {
                    popup.hide();
                } catch (Exception e) {

                }
                return false;
            }

            @Override
            public boolean cancel() {
                if (callback != null)
                    callback.cancel();
                return false;
            }
        });


        if (message.equals(getString(R.string.anymote_not_authorized)) || message.equals(getString(R.string.anymote_not_reauthorized))) {
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.link_512);
            int pad = toPx(20);
            // Left padding is five times the 20 dp unit, e.g. 200 px on a density-2 screen, which
            // pushes the image to the right inside its 150 dp box.
            img.setPadding(pad * 5, pad, 0, pad);
            img.setLayoutParams(new LinearLayout.LayoutParams(toPx(150), toPx(150)));
            popup.setCustomContent(img);
        }

        popup.display();

    }

    /**
     * Layout of the shared loading dialog; inflated once, together with pd.
     */
    private View root = null;

    public void showLoading(DialogInterface.OnCancelListener listener) {
        showLoading(listener, null);
    }

    /**
     * A single Dialog is created on first use and reused afterwards. The message is set on the
     * main thread, and a null message clears it. The gear animation and background colour are
     * applied only when the dialog is not already showing, so repeated calls just replace the
     * message and the cancel listener.
     */
    public void showLoading(DialogInterface.OnCancelListener listener, final String message) {
        if (pd == null) {

            if (inflater == null)
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            root = inflater.inflate(R.layout.popup_loading_layout, null);
            messageTxt = (TextView) root.findViewById(R.id.loadingMessage);
            gearBig = root.findViewById(R.id.gearBig);
            pd = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            pd.setContentView(root);
        }
        if (messageTxt != null) {
            Runnable messageSetRunnable = new Runnable() {

                @Override
                public void run() {
                    if (message != null)
                        messageTxt.setText(message);
                    else
                        messageTxt.setText("");
                }
            };
            // TextView changes must happen on the main thread, so calls from other threads post
            // the update through h.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                h.post(messageSetRunnable);
            } else {
                messageSetRunnable.run();
            }

        }
        // Replaces any earlier listener; passing null removes it.
        pd.setOnCancelListener(listener);
        if (!pd.isShowing()) {
            try {

                pd.show();
                RelativeLayout parent = (RelativeLayout) root.findViewById(R.id.parent);
                int color = ApplicationContext.getApplicationTheme().getButtonBgColor();
                // Alpha 180 of 255 over the theme button colour; for example, 0xFF2196F3 becomes
                // 0xB42196F3.
                parent.setBackgroundColor(Color.argb(180, Color.red(color), Color.green(color), Color.blue(color)));
                final float dpi = getResources().getDisplayMetrics().density;
                {
                    // The pivot is given in pixels, so the dp offsets are multiplied by density:
                    // at density 2.0 the gear turns around (128, 138) px, one turn every 4 s,
                    // without end.
                    RotateAnimation animBig = new RotateAnimation(0f, 360f, 64 * dpi, 69 * dpi);
                    animBig.setInterpolator(new LinearInterpolator());
                    animBig.setDuration(4000);
                    animBig.setRepeatCount(RotateAnimation.INFINITE);
                    gearBig.startAnimation(animBig);

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    public void showLoading() {
        showLoading(null, null);
    }

    public void showLoading(String message) {
        showLoading(null, message);
    }

    /**
     * Shared loading dialog; null until the first showLoading call.
     */
    Dialog pd;
    private TextView messageTxt = null;
    private View gearBig;

    /**
     * Can be called from any thread: off the main thread the dismissal is posted through h. Before
     * the first showLoading it does nothing.
     */
    public void dismissLoading() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    performLoadingDismiss();
                }
            });
        } else {
            performLoadingDismiss();
        }

    }

    /**
     * Errors from dismiss(), for example when the window is already gone, are only printed.
     */
    private void performLoadingDismiss() {
        if (pd != null) {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showPopupOkCancel(String message, String title, final IDialogComm callback, boolean email) {
        showPopupOkCancel(message, title, callback, email, getString(R.string.ok), getString(R.string.cancel), true);
    }

    public void showPopupOkCancel(String message, String title, final IDialogComm callback, boolean email, String okTXT, String cancelTXT) {
        showPopupOkCancel(message, title, callback, email, okTXT, cancelTXT, true);
    }

    /**
     * Both buttons notify the optional callback first and then hide the popup.
     */
    public void showPopupOkCancel(String message, String title, final IDialogComm callback, boolean email, String okTXT, String cancelTXT, boolean cancelable) {
        final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
        popup.setTitle(title).setMessage(message).setOKLeftButton(okTXT).setCancelRightButton(cancelTXT).setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                if (callback != null)
                    callback.ok();
                popup.hide();
                return true;
            }

            @Override
            public boolean cancel() {
                if (callback != null)
                    callback.cancel();
                popup.hide();
                return true;
            }
        });
        popup.display();
    }

    /**
     * Always builds the dialog inside a runnable posted to h, so it can be called from any thread
     * and the dialog appears on a later loop pass. Each row reports its text and options.indexOf
     * of it, which is the first match: for [A, B, A], both A rows report index 0. Only the first
     * cancel listener passed is used.
     */
    public void showPopupOptionList(final ArrayList<String> options, final ListDialogClickListener listener, final DialogInterface.OnCancelListener... onCancelListener) {
        h.post(new Runnable() {

            @Override
            public void run() {
                if (inflater == null)
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View popup = inflater.inflate(R.layout.popup_option_list, null);
                LinearLayout container = ((LinearLayout) popup.findViewById(R.id.listContainer));
                final Dialog d = new Dialog(BaseActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                for (final String option : options) {
                    View row = inflater.inflate(R.layout.popup_option_list_row, null);

                    TextView text = ((TextView) row.findViewById(R.id.text));
                    text.setTypeface(tf);
                    text.setText(option);

                    row
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    listener.onItemSelected(option, options.indexOf(option));
                                    d.dismiss();
                                }
                            });
                    container.addView(row);
                }

                d.setContentView(popup);
                try {
                    // A failure to show, such as a window that is no longer valid, is ignored.
                    d.show();
                } catch (Exception e) {

                }

                // The cancel listener is attached after show(), which is fine because cancelling
                // can only happen through user input.
                if (onCancelListener.length > 0) {
                    d.setOnCancelListener(onCancelListener[0]);
                }
            }
        });
    }

    /**
     * Despite the name, shows an info popup titled "error" with only an OK button and no callback.
     */
    public void showPopupOkCancel(String message) {
        Logger.d("ERR ERR ERR ERR ERR" + message);
        showPopupMessage(message, "error", null);
    }


    public void showContactUsPopup(String message) {

    }

    public void showError(GeneralException ex) {

    }

    /**
     * Only logs which kind of infrared failure happened; no message is shown to the user.
     */
    public void handleIraException(InfraredException e) {
        if (e.getExceptionType() == InfraredException.IRA_SYSTEM_SERVICE) {
            Logger.d("device without ira");
        } else {
            Logger.d("send function dowes not exist");
        }
    }

    /**
     * Logs every stored entry whose key starts with prefix; an empty prefix matches all keys.
     */
    public void listPrefs(String prefix) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        Map<String, ?> all = remotePreffs.getAll();
        Set<String> keys = all.keySet();
        for (String key : keys) {
            if (key.startsWith(prefix)) {
                Log.e("#key", key + " = " + all.get(key));
            }
        }
    }

    /**
     * All preference helpers read and write the same private file, Globals.FAIRY_SHARED_PREFF;
     * here a missing string key yields an empty string.
     */
    @Override
    public String retrieveStringFromPreff(String key) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        return remotePreffs.getString(key, "");
    }

    @Override
    public String retrieveStringFromPreff(String key, String defaultValue) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        return remotePreffs.getString(key, defaultValue);
    }

    /**
     * A missing key yields 0; a key stored as a string makes getInt throw ClassCastException.
     */
    @Override
    public int retrieveIntFromPreff(String key) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        return remotePreffs.getInt(key, 0);
    }

    /**
     * commit() writes synchronously and blocks until the value is on disk. Writes to
     * permanently_pro also log the current stack trace, showing which caller changed it.
     */
    @Override
    public void putStringToPreff(String key, String value) {

        if (key.equals("permanently_pro")) {
            Debug.d("#DEMO " + value + "/ " + Log.getStackTraceString(new Exception()));
        }
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString(key, value);
        e.commit();
    }


    /**
     * Each call starts its own low-priority thread running the synchronous commit, so two async
     * writes to the same key have no guaranteed order.
     */
    public void putStringToPreffAsync(final String key, final String value) {
        Thread t = new Thread() {
            @Override
            public void run() {
                putStringToPreff(key, value);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Synchronous like putStringToPreff; the value must later be read with retrieveIntFromPreff,
     * not as a string.
     */
    @Override
    public void putIntToPreff(String key, int value) {
        SharedPreferences remotePreffs = getSharedPreferences(Globals.FAIRY_SHARED_PREFF, MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putInt(key, value);
        e.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("#activity", "resume: " + getClass().getName());
        // Removes the transition overlay left over from startTransitionAnimation, so returning to
        // this screen shows its content again.
        if (transitionView != null) {
            transitionView.setVisibility(View.GONE);
            transitionView = null;
        }
        currentInstance = this;
        // Every screen entry is reported with the subclass's simple name.
        Analytics.sendUserEvent("nav_activity", getClass().getSimpleName(), "enter");
    }

    public static boolean proWithAds() {
        return ApplicationContext.proWithAds();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive before onResume, so the static pointer is updated here too.
        currentInstance = this;
    }

    /**
     * Screens that build their layout in a method of their own override this.
     */
    void setContentView() {
    }

    /**
     * Unlike the View overload, this never looks up the action bar, even when hasActionBar is set;
     * enableActionBarSimple calls initActionBar, which finds it through the activity.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        handleBranding();
    }

    /**
     * Sets a fixed "created by" label if that view exists. It then inserts a full-size overlay at
     * index 0 of the root RelativeLayout (parent_layout, otherwise parent), so the overlay is
     * drawn beneath every existing child. A root of any other type only gets a log line.
     */
    private void handleBranding() {
        if (findViewById(R.id.createdBy) != null) {
            ((TextView) findViewById(R.id.createdBy)).setText("AnyMote Smart Remote");
        }
        View root = findViewById(R.id.parent_layout);
        if (root == null)
            root = findViewById(R.id.parent);
        if (root != null && root instanceof RelativeLayout) {
            View v = new View(this);
            v.setBackgroundResource(R.drawable.transparent_polygon_overlay);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((RelativeLayout) root).addView(v, 0, lp);
            Debug.d("Polygon", "added to " + getClass().getName());
        } else Debug.d("Polygon", "could not be added to " + getClass().getName() + ", root is " + (root == null ? "null" : root.getClass().getName()));
    }

    /**
     * Every TextView found through the activity, subclasses such as EditText included, gets haptic
     * feedback turned off and its typeface replaced: tf_bold when the style is exactly BOLD,
     * otherwise tf. This runs on every lookup, so a typeface set in code is overwritten the next
     * time the same id is looked up.
     */
    @Override
    public View findViewById(int id) {

        View v = super.findViewById(id);

        if (v instanceof TextView && v != null) {
            v.setHapticFeedbackEnabled(false);
            TextView tv = (TextView)v;
            if (tv.getTypeface() != null) {
                // The style is compared for equality, so BOLD_ITALIC (value 3) does not match BOLD
                // (value 1) and gets the regular face.
                if (tv.getTypeface().getStyle() == Typeface.BOLD) {
                    tv.setTypeface(tf_bold);
                } else {
                    tv.setTypeface(tf);
                }
            } else {
                tv.setTypeface(tf);
            }
        } else {
            v = super.findViewById(id);
        }

        return v;
    }

    private String retrieveStringFunction(String fct) {
        String s = "";

        return s;
    }

    /**
     * The circle starts at the centre of startingView in its parent's coordinates, with a radius
     * of half the smaller side. A view at x=100, y=200 sized 80×40 gives centre (140, 220) and
     * radius 20; the halves use integer division. The overlay is added on top through
     * addContentView and removed in onResume.
     */
    public void startTransitionAnimation(View startingView, int startColor, Runnable onAnimationEnded) {
        transitionView = new CircleTransitionView(this);
        transitionView.setStartColor(startColor);
        transitionView.setEndColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        transitionView.setStartPoint(startingView.getX() + startingView.getWidth() / 2, startingView.getY() + startingView.getHeight() / 2);
        transitionView.setRadius(Math.min(startingView.getWidth(), startingView.getHeight()) / 2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(transitionView, params);
        transitionView.startAnim(onAnimationEnded);
    }

    /**
     * Every finish uses the fade pair, so subclasses that call finish() get the same exit
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * From a RemoteActivity, the intent gets show_interstitial when the generic interstitial
     * placement is enabled; onCreate of the next BaseActivity reads that flag. Every start here
     * uses the fade animations.
     */
    @Override
    public void startActivity(Intent intent) {
        if (this instanceof RemoteActivity) {
            if (isAdEnabled("interstitial_generic"))
                intent.putExtra("show_interstitial", true);
        }
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Gives results-based starts the same fade as plain starts.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posts to a main-looper handler, so it can be called from worker threads; the toast is shown
     * on a later loop pass.
     */
    public void createToast(final String message) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the analytics instance and tracker on each start. Hits are held locally and
     * dispatched every 1800 seconds (30 minutes). Exception reporting is off, and automatic
     * per-screen tracking is on.
     */
    @Override
    public void onStart() {
        super.onStart();

        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");

        tracker.enableExceptionReporting(false);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Rounding and density come from ApplicationContext.toPx.
     */
    public int toPx(float sizeInDpi) {
        return ApplicationContext.toPx(sizeInDpi);
    }

    public static boolean isDemo() {
        return ApplicationContext.isDemo();
    }

    /**
     * Starts the purchase screen through the overridden startActivity, so the fade applies, and
     * from a RemoteActivity the interstitial flag may be added as well. The English toast appears
     * right after.
     */
    public void showUpgradeScreen(Upgrade p) {
        Intent i = new Intent(this, PurchaseActivity.class);
        i.putExtra("visit_source", p.name());
        this.startActivity(i);
        Toast.makeText(this, "You need a pro account to use this feature", Toast.LENGTH_LONG).show();
    }

    public void log(String message) {
        Debug.d(message);
    }

    /**
     * Binds to the Play Store billing service with its package set explicitly, as service intents
     * require from Lollipop on. The runner replaces any earlier one that has not run yet, so only
     * the latest one runs on connection.
     */
    public void prepareBillingService(Runnable runner) {
        this.billingServiceConnectedRunner = runner;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public IInAppBillingService getBillingService() {
        return billingService;
    }

    /**
     * Both callbacks run on the main thread, so the pending runner runs there, once.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingServiceConnectedRunner != null) {
                billingServiceConnectedRunner.run();
                billingServiceConnectedRunner = null;
            }
        }
    };

    /**
     * Unbinds only when a connection was set up, since unbindService on a connection that was
     * never bound throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.billingService != null) {
            unbindService(mServiceConn);
        }
        Logger.e("#activity", "destroy: " + getClass().getName());
    }

    /**
     * Sets demo mode from the billing state. A hacker_user preference of "true" forces demo on and
     * skips every other check. Otherwise it returns early when the user is permanently pro or the
     * package name differs from the given one; if neither applies, the billing queries below run.
     */
    public void updateActiveSubscription() {
        log("perm pro 0: " + ApplicationContext.permanentlyPro);
        final String hack = retrieveStringFromPreff("hacker_user", "false");
        if (hack.equals("true")) {
            ApplicationContext.demo = true;
            putStringToPreff("demo", "true");
            return;
        }
        if (ApplicationContext.permanentlyPro || !getPackageName().equalsIgnoreCase("com.cydero.remo"))
            return;

        // getPurchases is a blocking remote call, so the two queries run in order on a new thread
        // rather than on the caller's thread.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        {
                            try {
                                // Billing API version 3, subscriptions first; RESPONSE_CODE 0 is
                                // success. Any other code leaves the demo flag as it was.
                                Bundle activeSubs = billingService.getPurchases(3, getPackageName(), "subs", null);
                                Set<String> keys = activeSubs.keySet();
                                log("active subs:");
                                for (String key : keys) {
                                    log(key + "= " + activeSubs.get(key));
                                }
                                int response = activeSubs.getInt("RESPONSE_CODE");
                                if (response == 0) {
                                    // A null list throws inside the try and is only printed.
                                    ArrayList<String> ownedSkus = activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                                    // The first non-blank subscription SKU turns demo off and ends
                                    // the thread, so the one-time purchase query below does not
                                    // run.
                                    for (String sku : ownedSkus) {
                                        if (sku != null && sku.trim().length() > 0) {
                                            log("active sku: " + sku);
                                            ApplicationContext.demo = false;
                                            Log.e("##demo", "false 3");
                                            putStringToPreff("demo", "false");
                                            return;
                                        }
                                    }
                                    log("perm pro: " + ApplicationContext.permanentlyPro);
                                    // A successful query with no owned subscription turns demo on,
                                    // unless the user is permanently pro.
                                    if (!ApplicationContext.permanentlyPro) {
                                        log("demo mode");
                                        ApplicationContext.demo = true;
                                        putStringToPreff("demo", "true");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        {
                            // Reached only when no subscription was found or that query failed. An
                            // owned one-time purchase here undoes the demo flag the first block
                            // may have just set.
                            try {
                                Bundle activeSubs = billingService.getPurchases(3, getPackageName(), "inapp", null);
                                Set<String> keys = activeSubs.keySet();
                                log("active iaps:");
                                for (String key : keys) {
                                    log(key + "= " + activeSubs.get(key));
                                }
                                int response = activeSubs.getInt("RESPONSE_CODE");
                                if (response == 0) {
                                    ArrayList<String> ownedSkus = activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                    for (String sku : ownedSkus) {
                                        if (sku != null && sku.trim().length() > 0) {
                                            log("active sku: " + sku);
                                            // An owned purchase turns demo off, except for
                                            // accounts whose email starts with a fixed prefix;
                                            // either way the thread ends here.
                                            if (!ApplicationContext.getEmail(ApplicationContext.getAppContext()).startsWith("alex.b.d")) {
                                                ApplicationContext.demo = false;
                                                putStringToPreff("demo", "false");
                                            }
                                            return;
                                        }
                                    }
                                    log("perm pro: " + ApplicationContext.permanentlyPro);
                                    if (!ApplicationContext.permanentlyPro) {
                                        log("demo mode");
                                        ApplicationContext.demo = true;
                                        putStringToPreff("demo", "true");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }.start();


            }
        };

        // When already bound, the queries start at once; otherwise they start from
        // onServiceConnected after binding.
        if (billingService != null)
            runner.run();
        else prepareBillingService(runner);

    }

    @Override
    public void onBackPressed() {
        // Hints animate out before the default back handling finishes or pops the screen.
        hintHelper.animateHintsOut();
        super.onBackPressed();
    }

    @Override
    public BaseContext getIBaseContext() {
        return this;
    }

    /**
     * A stored permanently_pro of "true" sets the flag with no network call. Otherwise a
     * background thread queries Globals.LICENSE_STATUS with the URL-encoded account email, and a
     * JSON status of 1 both stores and sets the flag. Any other status, a missing field, or a
     * network or parse error leaves it unchanged.
     */
    public void checkIfActuallyPro() {
        if (retrieveStringFromPreff("permanently_pro").equals("true")) {
            ApplicationContext.permanentlyPro = true;
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String res = "";
                try {
                    res = HttpConnectionUtils.readFromUrl(Globals.LICENSE_STATUS + "?email=" + URLEncoder.encode(ApplicationContext.getEmail(BaseActivity.this), "UTF-8"));
                    JSONObject obj = new JSONObject(res);
                    if (obj.has("status")) {
                        int status = obj.getInt("status");
                        if (status == 1) {
                            putStringToPreff("permanently_pro", "true");
                            ApplicationContext.permanentlyPro = true;
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    log("res: " + res);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The custom URL is passed to HelpActivity unchanged under the customUrl extra.
     */
    private void showHelpCustomSection(String customUrl) {
        Intent help = new Intent(this, HelpActivity.class);
        help.putExtra("customUrl", customUrl);
        startActivity(help);
    }

    /**
     * Opens HelpActivity on a topic id instead of a full URL.
     */
    public void showHelpSection(String topicId) {
        Intent help = new Intent(this, HelpActivity.class);
        help.putExtra("topic", topicId);
        startActivity(help);
    }

    /**
     * Before the first showHelpButton there is no button, so this does nothing.
     */
    public void hideHelpButton() {
        if (helpButton != null)
            helpButton.setVisibility(View.GONE);
    }

    private View helpButton = null;

    /**
     * Does nothing when the help_in_app setting is off or ads are enabled. The button is built
     * once: a 40 dp round MaterialButton inside a 20 dp frame pinned to the bottom-right of a
     * full-screen overlay. Later calls only replace the click target and restart the fade. helpKey
     * must hold at least one value, since a click reads helpKey[0].
     */
    public void showHelpButton(final String... helpKey) {
        if (!(retrieveStringFromPreff("help_in_app", "true").equals("true")))
            return;

        if (areAdsEnabled())
            return;

        if (helpButton == null) {
            final RelativeLayout main = new RelativeLayout(this);
            FrameLayout corner = new FrameLayout(this);
            final int dip20 = toPx(20);
            final int dip40 = toPx(40);
            RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(dip20, dip20);
            cp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            cp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            main.addView(corner, cp);

            MaterialButton mb = new MaterialButton(this);
            mb.setTouchShape(TouchShape.CIRCLE);
            mb.setTheme(ApplicationContext.getApplicationHelpTheme());
            mb.setText("?");
            mb.setPadding(0, 0, toPx(13), toPx(16));
            mb.setTypeface(FONT_BOLD);
            mb.setTextSize(12f);
            corner.addView(mb, new FrameLayout.LayoutParams(dip40, dip40));
            addContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            helpButton = mb;
        }
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Debug.d("#HELP KEY = " + helpKey[0]);
                showHelpCustomSection(HelpActivity.HELP_BASE_URL + helpKey[0]);
            }
        });

        {
            // The button fades from full to 30% opacity over 1 s, starting 5 s after the call, and
            // stays faded (fillAfter). Fifteen seconds later the fade is restarted, which first
            // restores full opacity. Each call schedules another such restart.
            helpButton.clearAnimation();
            final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.3f);
            alpha.setDuration(1000);
            alpha.setStartOffset(5000);
            alpha.setInterpolator(new AccelerateInterpolator());
            alpha.setFillAfter(true);

            helpButton.startAnimation(alpha);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    helpButton.clearAnimation();
                    helpButton.startAnimation(alpha);
                }
            }, 15000);
        }
    }

    /**
     * Needs the action bar to be initialized, because the soft keyboard is opened for the action
     * bar's edit field.
     */
    public void showKeyboard() {
        actionBarEditName.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(actionBarEditName, 0);
    }

    /**
     * Errors, for example when the edit field was never found, are ignored.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(actionBarEditName.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the thin font, the text_buttons dimension in pixels and the theme's normal text
     * colour; a later findViewById on the same id replaces the font again.
     */
    public void setTypefaceForText(TextView v, Typeface t) {
        v.setTypeface(FONT_THIN);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_buttons));
        v.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
    }
}
