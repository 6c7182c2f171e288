package com.cydero.remot.launch;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.OnBoardingActivity;
import com.cydero.remot.R;
import com.cydero.remot.StartActivity;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.android.vending.billing.UnpaidBillingService;
import com.welvivio.anymotesdk.AnyMoteService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start, and no more (Start runs the backend stand-in): the device's id,
 * then StartActivity launched as the launcher would, the screen behind its licence check opened,
 * each activity started followed, and the screen on top printed after each step. Not a test (its
 * name keeps surefire away).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        prepareHost();
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(activity);
        // the first start's privacy popup, accepted as a person would
        click(activity, "I agree");
        // the not-licensed popup the backend's refusal brings; the run goes on behind the check
        activity = behindLicenceCheck(activity);
        // a remote found in the code database and added, as a person would
        click(activity, "TV");
        click(activity, "Altavox");
        click(activity, "Type a model above, or tap here to see all models");
        await(activity, "AV-40F2");
        click(activity, "AV-40F2");
        follow(activity);
        // the next start, with the remote saved: behind the check, the remote screen with its buttons
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity = follow(behindLicenceCheck(activity));
        // a button pressed: the phone's blaster sends its code
        click(activity, "POWER");
        for (int wait = 0; wait < 250 && ShadowConsumerIrManager.transmitted().isEmpty(); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("== POWER pressed: " + ShadowConsumerIrManager.transmitted().size() + " IR code(s) sent");
    }

    /**
     * Begins behind the licence check, which the backend stand-in refuses for every copy: waits
     * for the start's not-licensed popup and presses it (the app closes), then opens, set up, the
     * screen StartActivity.moveToNextScreen opens for a verified copy, with its classes, extras
     * and preferences.
     */
    public static Activity behindLicenceCheck(Activity start) throws Exception {
        String understood = start.getString(R.string.iunderstand);
        Dialog popup = null;
        for (int wait = 0; wait < 500 && (popup == null || find(popup.getWindow().getDecorView(), understood) == null); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the popup's opening animation
            Thread.sleep(20);
            popup = ShadowDialog.getLatestDialog();
        }
        show(start);
        if (!click(start, understood)) {
            throw new AssertionError("no not-licensed popup on " + start);
        }
        Class<? extends Activity> screen = screen("ACTIVITY_SEARCH");
        if (RemoteManager.getRemotesByKind("default").size() != 0) {
            screen = screen("ACTIVITY_REMOTE");
        } else if (((BaseActivity) start).retrieveStringFromPreff("settings_use_onboarding", "false").equals("true")) {
            screen = OnBoardingActivity.class;
        }
        Intent next = new Intent(start, screen);
        if (screen == screen("ACTIVITY_REMOTE") && start.getIntent().hasExtra("forward_to_settings")) {
            next.putExtra("forward_to_settings", true);
        }
        if (screen == screen("ACTIVITY_REMOTE") && start.getIntent().hasExtra(StartActivity.OPEN_NAV_FLAG)) {
            next.putExtra(StartActivity.OPEN_NAV_FLAG, "true");
        }
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        show(activity);
        return activity;
    }

    /** The remote or search screen StartActivity has chosen (tablet or phone). */
    static Class<? extends Activity> screen(String field) throws Exception {
        Field chosen = StartActivity.class.getDeclaredField(field);
        chosen.setAccessible(true);
        return ((Class<?>) chosen.get(null)).asSubclass(Activity.class);
    }

    /** Follows the activities each screen starts (waiting for its background work), printing each. */
    public static Activity follow(Activity activity) throws Exception {
        for (int step = 0; step < 5; step++) {
            Intent next = null;
            for (int wait = 0; wait < 300 && next == null; wait++) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(20);
                }
            }
            if (next == null) {
                break;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            activity = controller.setup().get();
            show(activity);
        }
        return activity;
    }

    /**
     * What a device gives the app: its id (which the app reads through Settings.System, as a
     * device answers it), the install-time billing permission the store grants with the app,
     * AnyMoteService bound when the app binds it, the store's billing service (its stand-in,
     * which answers unpaid) when the app binds that, and one Google account, as a phone has.
     */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        Intent bind = new Intent(app, AnyMoteService.class);
        AnyMoteService service = Robolectric.buildService(AnyMoteService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, AnyMoteService.class), service.onBind(bind));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", UnpaidBillingService.class.getName()),
                Robolectric.buildService(UnpaidBillingService.class).create().get().onBind(billing));
    }

    /** Waits (bounded) for the app's background work to show the text. */
    public static void await(Activity activity, String text) throws Exception {
        for (int wait = 0; wait < 300 && find(activity.getWindow().getDecorView(), text) == null; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        show(activity);
    }

    /** Clicks the shown view with the given text on the screen or its dialog, as a person would. */
    public static boolean click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            return false;
        }
        System.out.println("-> " + text);
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
        return true;
    }

    public static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void show(Activity activity) {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getClass().getName());
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.print(texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog]");
            StringBuilder dialogTexts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.print(dialogTexts);
        }
    }

    public static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("   ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
