package com.cydero.remot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydero.remot.ui.MaterialSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates central layouts and checks that the views their code looks up are there, of the class
 * the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        return LayoutInflater.from(ctx).inflate(layout, null);
    }

    private static <T> T find(View root, int id, Class<T> type) {
        View v = root.findViewById(id);
        assertNotNull("missing view " + root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass().getName(),
                type.isInstance(v));
        return type.cast(v);
    }

    @Test
    public void settingsScreenHoldsActionBarAndRowsHoldTheirSwitch() {
        View screen = inflate(R.layout.settings_material);
        find(screen, R.id.parent, RelativeLayout.class);
        find(screen, R.id.settings_content, LinearLayout.class);
        // BaseActivity.initActionBar looks these up inside the action bar, which RemoteActivity
        // casts to RelativeLayout.
        View actionBar = find(screen, R.id.action_bar, RelativeLayout.class);
        find(actionBar, R.id.title, TextView.class);
        find(actionBar, R.id.action_bar_icon, TextView.class);
        find(actionBar, R.id.edit_filter, EditText.class);
        find(actionBar, R.id.actionbar_cancel, TextView.class);
        find(actionBar, R.id.actionbar_loading, TextView.class);
        find(actionBar, R.id.actionbar_button_help, TextView.class);
        find(actionBar, R.id.actionbar_more, TextView.class);
        find(actionBar, R.id.actionbar_search, TextView.class);

        // Settings.onClick casts the clicked list_row_big to a ViewGroup and finds the toggle in it.
        View row = inflate(R.layout.settings_row);
        ViewGroup big = find(row, R.id.list_row_big, ViewGroup.class);
        find(big, R.id.toggle, MaterialSwitcher.class);
        find(row, R.id.row_icon, ImageView.class);
        find(row, R.id.row_text_content, TextView.class);
        find(row, R.id.value, TextView.class);
        find(row, R.id.divider, View.class);
    }

    @Test
    public void deviceRowSuitsEveryAdapterThatBindsIt() {
        View row = inflate(R.layout.device_row);
        find(row, R.id.title, TextView.class);
        find(row, R.id.eye, TextView.class);
        find(row, R.id.handler, ImageView.class);
        find(row, R.id.toggle, MaterialSwitcher.class);
        // DiscoverWifiDevice casts the icon's and divider's params to RelativeLayout's.
        assertTrue(find(row, R.id.divider, View.class).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(find(row, R.id.eye, View.class).getLayoutParams() instanceof RelativeLayout.LayoutParams);
    }

    @Test
    public void popupAndNavigationDrawerNestTheWayTheirCodeWalksThem() {
        View popup = inflate(R.layout.popup_general);
        View root = find(popup, R.id.popup_root, RelativeLayout.class);
        LinearLayout content = find(popup, R.id.popup_content, LinearLayout.class);
        find(content, R.id.popup_title, TextView.class);
        find(content, R.id.popup_text_content, TextView.class);
        assertTrue(find(popup, R.id.scroll, ScrollView.class).getLayoutParams() instanceof LinearLayout.LayoutParams);
        find(root, R.id.button_left, TextView.class);
        find(root, R.id.button_extra_left, TextView.class);
        find(root, R.id.button_right, TextView.class);
        // getContentView detaches the custom container from its parent.
        assertTrue(find(popup, R.id.popup_customview, LinearLayout.class).getParent() instanceof ViewGroup);

        View drawer = inflate(R.layout.navigation_drawer);
        find(drawer, R.id.layout_parent, LinearLayout.class);
        find(drawer, R.id.settings_icon, ImageView.class);
        find(drawer, R.id.remotes_list_layout, LinearLayout.class);
        find(drawer, R.id.macros_list_layout, LinearLayout.class);
        find(drawer, R.id.tasks_list_layout, LinearLayout.class);
        find(drawer, R.id.settings_remote_layout, LinearLayout.class);
        find(drawer, R.id.settings_layout, RelativeLayout.class);
        find(drawer, R.id.scroll_remotes_layout, ScrollView.class);
        find(drawer, R.id.scroll_remote_settings, ScrollView.class);
        find(drawer, R.id.settings_text, TextView.class);
        find(drawer, R.id.active_remote_name, TextView.class);
        find(drawer, R.id.active_remote_type, TextView.class);
        find(drawer, R.id.active_remote_type_image, ImageView.class);
        find(drawer, R.id.active_remote_settings, ImageView.class);
        find(drawer, R.id.active_remote_settings_container, View.class);
        find(drawer, R.id.title_active_remote, TextView.class);
        find(drawer, R.id.title_list_remotes, TextView.class);
    }

    @Test
    public void notificationAndWidgetLayoutsApplyAsRemoteViews() {
        String pkg = ctx.getPackageName();
        // NotificationService: buttons go into a line, lines into the large layout.
        RemoteViews large = new RemoteViews(pkg, R.layout.notification_large);
        RemoteViews line = new RemoteViews(pkg, R.layout.notification_root);
        RemoteViews button = new RemoteViews(pkg, R.layout.notification_button);
        button.setTextViewText(R.id.btn_txt, "Power");
        button.setViewVisibility(R.id.right_line, View.GONE);
        button.setViewVisibility(R.id.bottom_line, View.GONE);
        button.setViewVisibility(R.id.bottom_line1, View.GONE);
        line.addView(R.id.root, button);
        large.addView(R.id.root, line);
        large.addView(R.id.root, new RemoteViews(pkg, R.layout.notification_edit));
        View applied = large.apply(ctx, new FrameLayout(ctx));
        find(applied, R.id.btn_icon, ImageView.class);
        find(applied, R.id.btn_edit, View.class);
        find(applied, R.id.btn_close, View.class);
        assertTrue(find(applied, R.id.btn_txt, TextView.class).getText().toString().equals("Power"));

        // AnyMoteWidget: rows go into the resizable layout's parent, buttons into each row.
        RemoteViews views = new RemoteViews(pkg, R.layout.anymote_widget_resizable);
        views.removeAllViews(R.id.parent);
        RemoteViews row = new RemoteViews(pkg, R.layout.anymote_widget_row);
        row.addView(R.id.row_id, new RemoteViews(pkg, R.layout.anymote_widget_button));
        views.addView(R.id.parent, row);
        views.setTextViewText(R.id.title, "TV");
        View widget = views.apply(ctx, new FrameLayout(ctx));
        find(widget, R.id.bgImg, ImageView.class);
        find(widget, R.id.titleContainer, View.class);
        find(widget, R.id.edit, View.class);
        find(widget, R.id.button_id, View.class);
        find(widget, R.id.bg, ImageView.class);
        find(widget, R.id.command, TextView.class);
        find(widget, R.id.commandImage, ImageView.class);

        new RemoteViews(pkg, R.layout.action_widget).apply(ctx, new FrameLayout(ctx));
        new RemoteViews(pkg, R.layout.widget_chathead_toggle).apply(ctx, new FrameLayout(ctx));
        new RemoteViews(pkg, R.layout.anymote_widget_4x5).apply(ctx, new FrameLayout(ctx));
    }
}
