/*
 * Builds and runs the app's side navigation drawer. The drawer has a header for the current
 * remote, rows for remotes, routines/macros and automated tasks, a link to app settings, and a
 * panel of options for each remote. onCreateView inflates the layout and calls initViews, which
 * binds the views, fills the header and rebuilds the three lists from RemoteManager and
 * TaskerService. Row taps post delayed runnables that change the current remote on the hosting
 * RemoteActivity, open or close its drawerLayout and rebuild the drawer. The macro and task lists
 * share collapse flags: the lists expand on demand, and openCloseNavigationDrawer and onResume
 * collapse them again. A static helper also builds a hue-rotation ColorFilter.
 */
package com.cydero.remot;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlarmUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every hosting activity must be a RemoteActivity, because the code casts getActivity() to it
 * throughout to reach the current remote, drawerLayout and commandManager.
 */
public class FragmentNavigationDrawer extends BaseFragment implements OnClickListener {

    private String CLASS_TAG = " ## FragmentNavDrawer ## ";
    /**
     * Macro items shown at the last rebuild; onResume compares its size with the stored macro
     * count to decide whether to rebuild.
     */
    private ArrayList<Item> macroList = new ArrayList<Item>();
    /**
     * Tasks loaded at the last rebuild; onResume compares its size with the stored task count in
     * the same way.
     */
    private ArrayList<Task> tasksList = new ArrayList<Task>();

    /**
     * Root of the inflated drawer layout; every findViewById in this class searches under it.
     */
    ViewGroup parent;
    LinearLayout layoutParent;

    // layouts
    LinearLayout remoteSettingsLayout;
    /**
     * Containers that createRemoteList, createMacroList, createTasksList and createRemoteSettings
     * empty with removeAllViews and refill on each rebuild.
     */
    LinearLayout remotesListLayout;
    LinearLayout macrosListLayout;
    LinearLayout tasksListLayout;
    RelativeLayout appSettingsLayout;

    TextView titleActiveRemote;
    TextView titleMyRemotes;
    View settingsActiveRemoteContainer;
    TextView settingsText;
    /**
     * toggleVisibilitySettingsList swaps these two with animations, so the remote list and the
     * inline settings panel take turns on screen.
     */
    ScrollView scrollRemotes;
    ScrollView scrollRemoteSettings;

    // textViews & images
    public TextView activeRemoteName, activeRemoteType;
    ImageView activeRemoteTypeImage, settingsIcon, settingsActiveRemote;

    ArrayList<Remote> remoteslist;

    public enum REMOTE_OPTIONS {
        DELETE, VIEW, RENAME, DUPLICATE, SHARE, IRBLASTER, RECORD, CONT_RECORD, EDIT
    }

    View settings;
    REMOTE_OPTIONS settingsRemoteOpt;
    Remote currentRemote;

    long animationTime = 300L;
    int taskColor = Color.parseColor("#C43643"), macroColor = Color.parseColor("#6CA651");
    /**
     * Display density factor, set in onCreateView before any list is built; rows are 55 * dpi
     * pixels high, so a density of 2.0 gives 110 px rows.
     */
    float dpi;
    /**
     * Number of rows a collapsed macro or task list shows before its "view all" link.
     */
    int mMcrTskLimit = 3;
    /**
     * True means the list is collapsed to mMcrTskLimit rows and shows a "view all" link; false
     * means it is expanded, or short enough that no link is needed.
     */
    boolean isShowAllTsk = true, isVShowMoreMcr = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates with attachToRoot false, because the fragment framework attaches the returned view
     * itself; dpi is read before initViews because the list rows use it for their height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parent = (ViewGroup) inflater.inflate(R.layout.navigation_drawer, container, false);
        dpi = getResources().getDisplayMetrics().density;

        // A clickable root consumes touches, so taps on empty drawer space don't reach the content
        // behind the drawer.
        parent.setClickable(true);
        initViews();
        ((RemoteActivity) getActivity()).loadTasks();
        // Keeps the drawer content from being padded for system bars such as the status bar.
        parent.setFitsSystemWindows(false);
        return parent;
    }

    /**
     * Returns a filter that rotates hue by value degrees, clamped to [-180, 180]; for example 90
     * becomes a rotation of π/2 radians.
     */
    public static ColorFilter adjustHue(float value) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, value);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Clamps p_val into [-p_limit, p_limit]; for example (250, 180) gives 180 and (-200, 180)
     * gives -180.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    /**
     * Converts the clamped degrees to radians and appends a 4x5 row-major hue-rotation matrix with
     * postConcat, so it applies after whatever cm already does.
     */
    public static void adjustHue(ColorMatrix cm, float value) {
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        // A zero angle would give the identity matrix, so cm is left unchanged.
        if (value != 0) {
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            // Luminance weights for red, green and blue; rotating around this axis changes hue
            // while keeping perceived brightness close to the same.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal
                            * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG)
                            + sinVal * (0.14f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal *
                            (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0,
                            0, 0, 1, 0, 0, 0, 0, 0, 1};
            // The fourth row keeps alpha as it was, and the fifth column adds no offset to any
            // channel.
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Reloads currentRemote from the activity and rewrites the header name, category and white
     * category logo; the remote and its category must be non-null.
     */
    void initTopLayoutViews() {
        currentRemote = ((RemoteActivity) getActivity()).getCurrentRemote();
        activeRemoteName.setText(Utils.ucWords(currentRemote.getName()));
        activeRemoteType.setText(Utils.ucWords(currentRemote.getCategory().toUpperCase()));
        activeRemoteTypeImage.setImageDrawable(ImageUtils.getColoredDrawable(getActivity(), Model.typeLogo(currentRemote.getCategory().toUpperCase
                ()), Color.WHITE));
    }

    /**
     * Returns early with no activity, because delayed runnables can call it after the fragment has
     * detached; findViewsInLayout must run before any listener or list code touches the view
     * fields.
     */
    void initViews() {
        if (getActivity() != null) {
            layoutParent = (LinearLayout) parent.findViewById(R.id.layout_parent);
            currentRemote = ((RemoteActivity) getActivity()).getCurrentRemote();

            parent.setBackgroundColor(Color.WHITE);
            findViewsInLayout();
            appSettingsLayout.setOnClickListener(this);
            initTopLayoutViews();

            // A long press swaps the header to model and brand; the next initTopLayoutViews
            // restores name and type. Returning false reports the long press as not consumed.
            activeRemoteName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activeRemoteName.setText(currentRemote.getModel());
                    activeRemoteType.setText(currentRemote.getBrand());
                    return false;
                }
            });

            // Tapping the header's settings area toggles the remote options; clearAnimation first
            // stops any animation still running on the settings icon.
            settingsActiveRemoteContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    settingsActiveRemote.clearAnimation();
                    toggleVisibilitySettingsList();
                }
            });

            // A transparent-themed MaterialDrawable with its own touch listener gives the
            // container touch feedback without a button colour.
            MaterialDrawable mdg = new MaterialDrawable(getActivity(), "rt");
            ColorTheme ct = new ColorTheme();
            ct.setButtonBgColor(Color.TRANSPARENT);
            mdg.setTheme(ct);
            settingsActiveRemoteContainer.setBackgroundDrawable(mdg);
            settingsActiveRemoteContainer.setOnTouchListener(mdg.buildTouchListener());


            // The preference defaults to "true"; a stored value that is neither "true" nor "false"
            // leaves the static flag as it was.
            if (getContext().retrieveStringFromPreff("settings_use_remote_options_fragment", "true").equals("true")) {
                FragmentListRemoteOptions.USE_FRAGMENT_OPTIONS = true;
            } else if (getContext().retrieveStringFromPreff("settings_use_remote_options_fragment", "true").equals("false")) {
                FragmentListRemoteOptions.USE_FRAGMENT_OPTIONS = false;
            }


            // Each create method empties its own container first, so calling initViews again
            // rebuilds the drawer without duplicate rows.
            createRemoteList();
            createMacroList();
            createTasksList();
        }
    }

    /**
     * Clears the remote rows, loads remotes of kind "default", sorts them by Remote's natural
     * order and adds one row per non-hidden remote, marking the last used one with a selector.
     */
    public void createRemoteList() {
        if (getActivity() != null) {
            remotesListLayout.removeAllViews();

            // The field is also reused by the DELETE handler in createRemoteSettings.
            remoteslist = RemoteManager.getRemotesByKind("default");
            Collections.sort(remoteslist);

            final int rowHeight = (int) (55 * dpi);

            // Falls back to the first remote of a new getRemotesByKind call when the stored
            // last-used id matches no remote.
            Remote lastRemote = RemoteManager.getRemoteById(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
            if (lastRemote == null) {
                List<Remote> remotes = RemoteManager.getRemotesByKind("default");
                if (remotes.size() > 0) {
                    lastRemote = remotes.get(0);
                }
            }

            // Stays empty when there is no remote at all; the loop below then has no rows to mark.
            String lastUsedId = "";
            if (lastRemote != null) {
                lastUsedId = lastRemote.getId();
            }

            for (int i = 0; i < remoteslist.size(); i++) {
                final Remote rmt = remoteslist.get(i);
                // Hidden remotes get no row, so the child count can be lower than the remote
                // count; onResume compares these two and then rebuilds the list.
                if (!rmt.isHidden()) {
                    final int textAndIconColor = Color.parseColor("#3F3F3F");
                    RelativeLayout remoteRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.navigation_row, null);

                    TextView remoteName = (TextView) remoteRow.findViewById(R.id.list_remote_name);
                    ImageView icon = (ImageView) remoteRow.findViewById(R.id.categ_icon);
                    final ImageView settingIcon = (ImageView) remoteRow.findViewById(R.id.settings_icon);
                    View selector = remoteRow.findViewById(R.id.selector_remote);

                    remoteName.setTextColor(textAndIconColor);
                    remoteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(16));
                    remoteName.setText(rmt.getName());

                    remoteName.setTypeface(BaseActivity.FONT_LIGHT);
                    icon.setVisibility(View.VISIBLE);
                    settingIcon.setVisibility(View.VISIBLE);
                    // Remotes whose category isn't "wifi" and that have no wifi remote use their
                    // category logo; all others use the logo for the RemoteType derived from the
                    // wifi remote.
                    if (!rmt.getCategory().toLowerCase().equals("wifi") && rmt.getWifi_remote() == null) {
                        icon.setImageDrawable(ImageUtils.getColoredDrawable(getActivity(), Model.typeLogo(rmt.getCategory()), textAndIconColor));
                    } else {
                        int imgRes = ImageUtils.getLogoForWifiRemote(RemoteType.findByWifiRemote(rmt.getWifi_remote()));
                        icon.setImageDrawable(ImageUtils.getColoredDrawable(getActivity(), imgRes, textAndIconColor));
                    }
                    icon.setScaleType(ScaleType.FIT_CENTER);

                    settingIcon.setImageDrawable(getResources().getDrawable(R.drawable.nav_icon_settings));
                    settingIcon.setBackgroundDrawable(new MaterialDrawable(getActivity(), "rt"));
                    // The gear makes this row's remote current after 100 ms, refreshes the header,
                    // then shows the options either as a fragment or as the inline panel,
                    // depending on USE_FRAGMENT_OPTIONS.
                    settingIcon.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            remotesListLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    ((RemoteActivity) getActivity()).setCurrentRemote(rmt);
                                    initTopLayoutViews();
                                    settingsActiveRemote.clearAnimation();

                                    if (FragmentListRemoteOptions.USE_FRAGMENT_OPTIONS) {
                                        showCurrentRemotOptionsFragment();
                                    } else {
                                        toggleVisibilitySettingsList();
                                    }


                                }
                            }, 100);

                        }
                    });


                    remotesListLayout.addView(remoteRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

                    // A row tap sets the current remote at 100 ms and toggles the drawer at 200
                    // ms; 800 ms after that, initViews rebuilds everything, so the header and
                    // selector catch up about a second after the tap.
                    remoteRow.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remotesListLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    ((RemoteActivity) getActivity()).setCurrentRemote(rmt);
                                }
                            }, 100);

                            remotesListLayout.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    openCloseNavigationDrawer();
                                    remotesListLayout.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            initViews();
                                        }
                                    }, 800);

                                }
                            }, 200);
                        }
                    });

                    // While a widget or chathead is being edited, no row gets the selected marker.
                    boolean isEditing = false;
                    if (((RemoteActivity) getActivity()).isEditingWidget || ((RemoteActivity) getActivity()).editingChathead) {
                        isEditing = true;
                    }

                    if (rmt.getId().equals(lastUsedId) && !isEditing) {
                        selector.setVisibility(View.VISIBLE);
                    } else {
                        selector.setVisibility(View.GONE);
                    }
                    MaterialDrawable rowBg = new MaterialDrawable(getActivity(), "rt");
                    ColorTheme thm = new ColorTheme();
                    rowBg.setTheme(thm);
                    remoteRow.setBackgroundDrawable(rowBg);
                    remoteRow.setOnTouchListener(rowBg.buildTouchListener());

                }
            }
        }
    }

    /**
     * Rebuilds the task section from tasks stored in preferences: a red divider, a title, up to
     * limit rows, and a "view all" link while collapsed; with no tasks the container stays empty.
     */
    void createTasksList() {
        if (getActivity() != null) {
            tasksListLayout.removeAllViews();

            int rowHeight = (int) (55 * dpi);

            tasksList = TaskerService.getAllTasksFromPreff(getActivity());
            int limit = tasksList.size();
            tasksListLayout.removeAllViews();
            if (tasksList.size() != 0) {

                // With 5 tasks and the list collapsed, 3 rows plus the link are shown; once
                // expanded, all 5 are shown. With 2 tasks the flag becomes false and both rows
                // show with no link.
                if (limit > mMcrTskLimit) {
                    if (isShowAllTsk) {
                        limit = mMcrTskLimit;
                    }
                } else {
                    isShowAllTsk = false;
                }
                View divider = new View(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext
                        .toPx(0.8f));
                divider.setLayoutParams(lp);
                divider.setBackgroundColor(taskColor);
                tasksListLayout.addView(divider);

                TextView tasksTitle = new TextView(getActivity());
                tasksTitle.setText("Automated Tasks");
                tasksTitle.setTypeface(BaseActivity.FONT_LIGHT);
                tasksTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(13));
                tasksTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.padding), ApplicationContext.toPx(5), 0, 0);
                tasksTitle.setTextColor(Color.parseColor("#C43643"));
                tasksListLayout.addView(tasksTitle);

                for (int i = 0; i < limit; i++) {
                    final Task task = tasksList.get(i);

                    RelativeLayout remoteRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.navigation_row_task, null);

                    TextView remoteName = (TextView) remoteRow.findViewById(R.id.list_remote_name);
                    final TextView subtitle = (TextView) remoteRow.findViewById(R.id.subtitle);
                    ImageView icon = (ImageView) remoteRow.findViewById(R.id.categ_icon);
                    final ImageView settingIcon = (ImageView) remoteRow.findViewById(R.id.settings_icon);

                    int textAndIconColor = Color.parseColor("#3F3F3F");
                    remoteName.setTextColor(textAndIconColor);
                    remoteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(16));
                    remoteName.setText(task.getName());

                    remoteName.setTypeface(BaseActivity.FONT_LIGHT);

                    subtitle.setTextColor(UiUtils.lightenColor(textAndIconColor, 30));
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(11));
                    subtitle.setText(task.getHumanReadableCondition());
                    subtitle.setTypeface(BaseActivity.FONT_MEDIUM);

                    // Each subtitle's listener registers itself on OttoBus while attached and
                    // unregisters on detach, so rows dropped by removeAllViews stop receiving Task
                    // events.
                    subtitle.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            OttoBus.register(this);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            OttoBus.unregister(this);
                        }

                        @Subscribe
                        public void onTaskChanged(Task event) {
                            // Only the row whose task id matches the event rewrites its condition
                            // text.
                            if (event.getId() == task.getId()) {
                                subtitle.setText(event.getHumanReadableCondition());
                            }
                        }
                    });

                    icon.setVisibility(View.VISIBLE);
                    settingIcon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.nav_icon_task);
                    icon.setScaleType(ScaleType.FIT_CENTER);

                    MaterialDrawable rowBg = new MaterialDrawable(getActivity(), "rt");
                    remoteRow.setBackgroundDrawable(rowBg);

                    // Tapping a task row opens the full automated-task list.
                    remoteRow.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getActivity(), AutomatedTasksListActivity.class));
                        }
                    });


                    settingIcon.setBackgroundDrawable(new MaterialDrawable(getActivity(), "rt"));
                    // The row's right icon is a checkbox showing whether the task is enabled.
                    if (task.isDisabled()) {
                        settingIcon.setImageResource(R.drawable.nav_icon_checkbox_unchecked);
                    } else {
                        settingIcon.setImageResource(R.drawable.nav_icon_checkbox_checked);
                    }
                    // Flips the disabled state and its icon, stores the task under its id as a
                    // string key, reschedules its alarm, and sends an analytics event with "true"
                    // when it is now enabled.
                    settingIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (task.isDisabled()) {
                                task.setDisabled(false);
                                settingIcon.setImageResource(R.drawable.nav_icon_checkbox_checked);
                            } else {
                                task.setDisabled(true);
                                settingIcon.setImageResource(R.drawable.nav_icon_checkbox_unchecked);
                            }

                            TaskerService.putTaskToPreff(ApplicationContext.getAppContext(), task, task.getId() + "");
                            AlarmUtils.setNewScheduleForTask(task);
                            Analytics.sendUserEvent("config", "tasks", "enabled", task.getAction(),
                                    (task.isDisabled() ? false : true) + "", task.getName(), "");
                        }
                    });
                    tasksListLayout.addView(remoteRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
                }
                // Tapping the link sets the flag to false and rebuilds, which shows every task;
                // openCloseNavigationDrawer or onResume collapses it again.
                if (isShowAllTsk) {
                    TextView txt = new TextView(getActivity());
                    txt.setText("... view all tasks");
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(13));
                    txt.setTypeface(BaseActivity.FONT_CONDENSED);
                    txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    txt.setPadding(ApplicationContext.toPx(60), ApplicationContext.toPx(5), ApplicationContext.toPx(5), 0);
                    txt.setBackgroundDrawable(new MaterialDrawable(getActivity(), "rt"));
                    txt.setTextColor(Color.parseColor("#A5A5A5"));
                    tasksListLayout.addView(txt);

                    txt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isShowAllTsk = false;
                            createTasksList();
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the items of the first remote of kind "macros" into a new list, so at least one such
     * remote must exist; the rest mirrors createTasksList with green accents.
     */
    void createMacroList() {
        if (getActivity() != null) {
            macroList = new ArrayList<Item>();
            macroList.addAll(RemoteManager.getRemotesByKind("macros").get(0).getItems());

            int rowHeight = (int) (55 * dpi);

            int limit = macroList.size();
            macrosListLayout.removeAllViews();
            if (limit != 0) {

                // The collapse limit counts list positions, not visible rows, so hidden macros
                // among the first three make a collapsed list show fewer than three rows.
                if (limit > mMcrTskLimit) {
                    if (isVShowMoreMcr) {
                        limit = mMcrTskLimit;
                    }
                } else {
                    isVShowMoreMcr = false;
                }


                macrosListLayout.removeAllViews();
                View divider = new View(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext
                        .toPx(0.8f));
                divider.setLayoutParams(lp);
                divider.setBackgroundColor(macroColor);
                macrosListLayout.addView(divider);

                TextView macroTitle = new TextView(getActivity());
                macroTitle.setText("Routines / Macros");
                macroTitle.setTypeface(BaseActivity.FONT_LIGHT);
                macroTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(13));
                macroTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.padding), ApplicationContext.toPx(5), 0, 0);
                macroTitle.setTextColor(macroColor);
                macrosListLayout.addView(macroTitle);

                for (int i = 0; i < limit; i++) {
                    final Item macro = macroList.get(i);
                    if (!macro.isHidden()) {
                        RelativeLayout remoteRow = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.navigation_row, null);

                        TextView remoteName = (TextView) remoteRow.findViewById(R.id.list_remote_name);
                        ImageView icon = (ImageView) remoteRow.findViewById(R.id.categ_icon);
                        final ImageView settingIcon = (ImageView) remoteRow.findViewById(R.id.settings_icon);

                        int textAndIconColor = Color.parseColor("#3F3F3F");
                        remoteName.setTextColor(textAndIconColor);
                        remoteName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(16));
                        // A macro row is labelled with the item's function name.
                        remoteName.setText(macro.getFunction());

                        remoteName.setTypeface(BaseActivity.FONT_LIGHT);

                        icon.setVisibility(View.VISIBLE);
                        settingIcon.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.nav_icon_macro);
                        icon.setScaleType(ScaleType.FIT_CENTER);

                        settingIcon.setBackgroundDrawable(new MaterialDrawable(getActivity(), "rt"));
                        settingIcon.setImageResource(R.drawable.nav_icon_execute);
                        MaterialDrawable rowBg = new MaterialDrawable(getActivity(), "rt");
                        remoteRow.setBackgroundDrawable(rowBg);

                        // Tapping a macro row opens the macro list screen and toggles the drawer.
                        remoteRow.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(getActivity(), MacroListActivity.class));
                                openCloseNavigationDrawer();
                            }
                        });

                        // The run icon sends the macro straight through the activity's
                        // commandManager without leaving the drawer.
                        settingIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((RemoteActivity) getActivity()).commandManager.sendCode(macro);
                            }
                        });
                        macrosListLayout.addView(remoteRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
                    }
                }

                // Tapping this link expands the macro list the same way as the task link.
                if (isVShowMoreMcr) {
                    TextView txt = new TextView(getActivity());
                    txt.setText("... view all macros");
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(13));
                    txt.setTypeface(BaseActivity.FONT_CONDENSED);
                    txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    txt.setPadding(ApplicationContext.toPx(60), ApplicationContext.toPx(5), ApplicationContext.toPx(5), 0);
                    txt.setBackgroundDrawable(new MaterialDrawable(getActivity(), "rt"));
                    txt.setTextColor(Color.parseColor("#A5A5A5"));
                    macrosListLayout.addView(txt);

                    txt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isVShowMoreMcr = false;
                            createMacroList();
                        }
                    });

                }
            }
        }
    }

    /**
     * Overrides the base hook with an empty body, so a back press passed to this fragment does
     * nothing here.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only the app settings row is handled: after 300 ms the settings screen starts, and 600 ms
     * later the drawer is toggled, so the drawer changes behind the new screen.
     */
    @Override
    public void onClick(View v) {
        if (v == appSettingsLayout) {

            appSettingsLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent addR = new Intent(getActivity(), Settings.getIntentClass(getActivity()));
                    getActivity().startActivity(addR);

                    appSettingsLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            openCloseNavigationDrawer();
                        }
                    }, 600);
                }
            }, 300);

        }
    }

    /**
     * Rebuilds the inline options panel for the activity's current remote through
     * RemotesOtherOptionsHandler, then installs the drawer listener. setDrawerListener keeps a
     * single listener, so each call replaces the previous one.
     */
    public void createRemoteSettings() {

        remoteSettingsLayout.removeAllViews();
        RemotesOtherOptionsHandler handler = new RemotesOtherOptionsHandler((BaseActivity) getActivity());
        handler.setCurrentRemote(((RemoteActivity) getActivity()).getCurrentRemote());
        handler.createSettingsPerRemoteLayout(new PopupBuilder.OnOtherOptionExecuted() {

            @Override
            public void afterExecution(Enum otherActionType) {
                Analytics.sendUserEvent("navigation", "remote_settings", "click_row",
                        otherActionType.name(), currentRemote.getOriginal_remote_id(), currentRemote.getName(), "");
                if (otherActionType == PopupBuilder.LIST_ACTIONS.EDIT) {
                    ((RemoteActivity) getActivity()).editRemote();
                }
                // After a delete, the first remaining remote becomes current; if none remain, the
                // last-used id is cleared and StartActivity opens. The panel is then closed, the
                // drawer toggled and the drawer rebuilt.
                if (otherActionType == PopupBuilder.LIST_ACTIONS.DELETE) {
                    remoteslist = RemoteManager.getRemotesByKind("default");
                    if (remoteslist.size() > 0) {
                        ((RemoteActivity) getActivity()).setCurrentRemote(remoteslist.get(0));
                    } else {
                        ((RemoteActivity) getActivity()).putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, "");
                        Intent chooseDev = new Intent((RemoteActivity) getActivity(), StartActivity.class);
                        ((RemoteActivity) getActivity()).startActivity(chooseDev);
                    }

                    toggleVisibilitySettingsList();
                    openCloseNavigationDrawer();
                    initViews();
                }
                // A rename closes the panel, refreshes the action bar title and header text, and
                // rebuilds only the remote list.
                if (otherActionType == PopupBuilder.LIST_ACTIONS.RENAME) {
                    toggleVisibilitySettingsList();
                    ((RemoteActivity) getActivity()).actionBarTitle.setText(currentRemote.getName());
                    activeRemoteName.setText(Utils.ucWords(currentRemote.getName()));
                    activeRemoteType.setText(Utils.ucWords(currentRemote.getCategory().toUpperCase()));
                    createRemoteList();
                }
                // A duplicate closes the panel and rebuilds the whole drawer so the new copy gets
                // a row.
                if (otherActionType == PopupBuilder.LIST_ACTIONS.DUPLICATE) {
                    toggleVisibilitySettingsList();
                    initViews();
                }
            }
        }, remoteSettingsLayout);

        ((RemoteActivity) getActivity()).drawerLayout.setStatusBarBackgroundColor(Color.RED);

        ((RemoteActivity) getActivity()).drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                ((RemoteActivity) getActivity()).onDrawerSlide(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Analytics.sendUserEvent("navigation", "nav_drawer", "visit");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                hideRemoteSettings();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Binds every view field from parent and applies fonts and theme colours; it must run before
     * any other method reads these fields.
     */
    void findViewsInLayout() {
        settingsIcon = (ImageView) parent.findViewById(R.id.settings_icon);
        remotesListLayout = (LinearLayout) parent.findViewById(R.id.remotes_list_layout);
        macrosListLayout = (LinearLayout) parent.findViewById(R.id.macros_list_layout);
        tasksListLayout = (LinearLayout) parent.findViewById(R.id.tasks_list_layout);
        remoteSettingsLayout = (LinearLayout) parent.findViewById(R.id.settings_remote_layout);
        appSettingsLayout = (RelativeLayout) parent.findViewById(R.id.settings_layout);
        scrollRemotes = (ScrollView) parent.findViewById(R.id.scroll_remotes_layout);
        scrollRemoteSettings = (ScrollView) parent.findViewById(R.id.scroll_remote_settings);
        settingsText = (TextView) parent.findViewById(R.id.settings_text);

        activeRemoteName = (TextView) parent.findViewById(R.id.active_remote_name);
        activeRemoteType = (TextView) parent.findViewById(R.id.active_remote_type);
        activeRemoteTypeImage = (ImageView) parent.findViewById(R.id.active_remote_type_image);
        settingsActiveRemote = (ImageView) parent.findViewById(R.id.active_remote_settings);
        settingsActiveRemoteContainer = parent.findViewById(R.id.active_remote_settings_container);
        titleActiveRemote = (TextView) parent.findViewById(R.id.title_active_remote);
        titleMyRemotes = (TextView) parent.findViewById(R.id.title_list_remotes);

        activeRemoteName.setTypeface(BaseActivity.FONT_BOLD);
        activeRemoteType.setTypeface(BaseActivity.FONT_REGULAR);
        settingsText.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
        settingsText.setTypeface(BaseActivity.FONT_LIGHT);
        titleActiveRemote.setTextColor(ApplicationContext.getApplicationTheme().getTextSubtitle());
        titleActiveRemote.setTextColor(Color.WHITE);
        titleActiveRemote.setTypeface(BaseActivity.FONT_REGULAR);
        titleActiveRemote.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.nav_drawer_simple_text));
        titleMyRemotes.setTextColor(ApplicationContext.getApplicationTheme().getTextSubtitle());
    }

    /**
     * Length in milliseconds of the show and hide animations for the list and settings panels.
     */
    private int duration = 300;

    /**
     * Adds the options fragment into the activity's fragmentContainer under its tag and pushes it
     * on the back stack so Back can remove it, then toggles the drawer.
     */
    void showCurrentRemotOptionsFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentListRemoteOptions fragment = new FragmentListRemoteOptions();
        fragmentTransaction.add(R.id.fragmentContainer, fragment, FragmentListRemoteOptions.TAG_FRAGMENT).addToBackStack(FragmentListRemoteOptions.TAG_FRAGMENT);

        fragmentTransaction.commit();
        openCloseNavigationDrawer();
    }

    /**
     * Looks up the options fragment by tag; if found, it removes it, restores the action bar menu
     * and toggles the drawer. Returns whether a fragment was removed.
     */
    boolean dismissCurrentRemotOptionsFragment() {
        boolean dismissed = false;
        FragmentManager fragmentManager = getFragmentManager();
        Fragment topFragment = fragmentManager.findFragmentByTag(FragmentListRemoteOptions.TAG_FRAGMENT);
        if (topFragment != null) {

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(topFragment);
            ft.commit();

            ((BaseActivity) getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.MENU);


            openCloseNavigationDrawer();
            dismissed = true;
        }

        return dismissed;
    }

    /**
     * In fragment mode this only dismisses an open options fragment;
     * showCurrentRemotOptionsFragment opens it. In inline mode it swaps the list and the settings
     * panel, building the panel each time it opens, and shows the header container only while the
     * panel is visible.
     */
    void toggleVisibilitySettingsList() {


        if (FragmentListRemoteOptions.USE_FRAGMENT_OPTIONS) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment topFragment = fragmentManager.findFragmentByTag(FragmentListRemoteOptions.TAG_FRAGMENT);
            if (topFragment != null) {
                dismissCurrentRemotOptionsFragment();
            }

        } else {
            if (scrollRemoteSettings.getVisibility() == View.VISIBLE) {

                hideLayout(scrollRemoteSettings);
                showLayout(scrollRemotes);
                settingsActiveRemoteContainer.setVisibility(View.GONE);
            } else {

                scrollRemoteSettings.setVisibility(View.VISIBLE);
                createRemoteSettings();
                showLayout(scrollRemoteSettings);
                hideLayout(scrollRemotes);

                Analytics.sendUserEvent("navigation", "remote_settings", "visit");

                settingsActiveRemoteContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only when the inline panel is visible, so it can run on every drawer close without
     * extra checks.
     */
    void hideRemoteSettings() {
        if (scrollRemoteSettings.getVisibility() == View.VISIBLE) {
            hideLayout(scrollRemoteSettings);
            showLayout(scrollRemotes);
            settingsActiveRemoteContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Fades the view in from alpha 0 to 1 and grows its height from 0 to full, making it VISIBLE
     * as the animation starts.
     */
    private void showLayout(final View layout) {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(duration);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());

        ScaleAnimation scale = new ScaleAnimation(1, 1, 0, 1);
        scale.setDuration(duration);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation translate = new TranslateAnimation(layout.getWidth(), 0, 0, 0);
        translate.setDuration(duration);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alpha);
        set.addAnimation(scale);


        set.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        layout.startAnimation(set);
    }

    /**
     * Fades the view out, shrinks it to half size, and slides it left by its current width; it
     * becomes GONE only when the animation ends, so it keeps its space until then. A view that
     * hasn't been laid out has width 0 and doesn't slide.
     */
    private void hideLayout(final View layout) {

        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(duration);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());

        ScaleAnimation scale = new ScaleAnimation(1, 0.5f, 1, 0.5f);
        scale.setDuration(duration);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation translate = new TranslateAnimation(0, 0 - layout.getWidth(), 0, 0);
        translate.setDuration(duration);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alpha);
        set.addAnimation(scale);
        set.addAnimation(translate);

        set.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.GONE);
            }
        });
        layout.startAnimation(set);

    }

    /**
     * Collapses any expanded macro or task list before toggling, then closes the left drawer if it
     * is visible and opens it otherwise; it does nothing when there is no activity or
     * drawerLayout.
     */
    void openCloseNavigationDrawer() {
        if (!isVShowMoreMcr) {
            isVShowMoreMcr = true;
            createMacroList();
        }
        if (!isShowAllTsk) {
            isShowAllTsk = true;
            createTasksList();
        }


        if (getActivity() != null && ((RemoteActivity) getActivity()).drawerLayout != null)
            if (((RemoteActivity) getActivity()).drawerLayout.isDrawerVisible(Gravity.LEFT)) {
                ((RemoteActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
            } else
                ((RemoteActivity) getActivity()).drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Resets both lists to collapsed and rebuilds each list only if it was expanded or its item
     * count changed; for example, 4 macros shown with 5 now stored triggers a macro rebuild.
     */
    @Override
    public void onResume() {
        // The expanded state must be captured before the flags are reset below, or the comparison
        // would always see collapsed lists.
        boolean mcrExpanded = !isVShowMoreMcr, tskExpanded = !isShowAllTsk;
        isShowAllTsk = true;
        isVShowMoreMcr = true;

        // rebuild the lists when they were expanded or their item counts changed
        if (mcrExpanded || macroList.size() != RemoteManager.getRemotesByKind("macros").get(0).getItems().size()) {
            createMacroList();
        }
        int tasksSize = TaskerService.getAllTasksFromPreff(getActivity()).size();
        if (tskExpanded || tasksList.size() != tasksSize) {
            createTasksList();
        }

        // Compares rows on screen with all default remotes, so hidden remotes make this rebuild on
        // every resume.
        if (remotesListLayout.getChildCount() != RemoteManager.getRemotesByKind("default").size()) {
            createRemoteList();
        }
        super.onResume();
    }
}
