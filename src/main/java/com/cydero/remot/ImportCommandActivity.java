/*
 * Builds a screen that lists the places a new button command can be imported from, and returns the
 * chosen command or action to the activity that opened it. onCreate reads the launch extras and
 * then setContentView turns each IMPORT_OPTIONS value into a row, grouped under section headers.
 * The local-remotes section is a list of remotes, and each of those rows opens
 * FunctionsListActivity. Every other row is tagged with its option and dispatched by onClick to
 * one import method. Those methods either start a child activity for a result, hand off to
 * PopupsHelper, or build a result directly; onActivityResult forwards any non-cancelled result to
 * the caller and finishes.
 */
package com.cydero.remot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.MaterialSwitcher;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportCommandActivity extends BaseActivity implements OnClickListener {
    /**
     * Icon drawable per option, filled once in the static block. getViewPerSetting unboxes the
     * looked-up value, so any option shown as a plain row needs an entry here or the unboxing
     * throws a NullPointerException.
     */
    private static HashMap<Enum<IMPORT_OPTIONS>, Integer> optionIconMapper = new HashMap<Enum<IMPORT_OPTIONS>, Integer>();
    /**
     * Row titles per option, filled in the static block; getViewPerSetting sets the row text from
     * this map.
     */
    private static HashMap<Enum<IMPORT_OPTIONS>, String> optionTitleMapping;
    /**
     * Result code sent back by importREcordButton instead of a command list, so the caller can
     * tell a record request apart from Globals.RESULT_ALLCODES.
     */
    public static final int RESULT_RECORD_BUTTON = 1044;

    /**
     * Where the screen was opened from, passed under the SOURCE extra; onCreate only ever assigns
     * REMOTE to currentSource, and every other value leaves it null.
     */
    public enum IMPORT_SOURCE {
        REMOTE, MACRO, AUTOMATED_TASK, NOTIFICATION
    }

    static {
        optionIconMapper.put(IMPORT_OPTIONS.REMOTES_LOCAL,
                R.drawable.settings_local_command);
        optionIconMapper.put(IMPORT_OPTIONS.MACROS,
                R.drawable.settings_macroicon);
        optionIconMapper.put(IMPORT_OPTIONS.COMMANDS_SERVER,
                R.drawable.settings_help);
        optionIconMapper.put(IMPORT_OPTIONS.RECORD_BUTTON,
                R.drawable.settings_add);
        optionIconMapper.put(IMPORT_OPTIONS.WAKE_ON_LAN,
                R.drawable.settings_keep_screen_on);
        optionIconMapper.put(IMPORT_OPTIONS.NETWORK_COMMAND,
                R.drawable.settings_network_function);
        optionIconMapper.put(IMPORT_OPTIONS.FLOATING_SHOW,
                R.drawable.settings_floatingremote);
        optionIconMapper.put(IMPORT_OPTIONS.FLOATING_ENABLE,
                R.drawable.settings_floatingremote);
        optionIconMapper.put(IMPORT_OPTIONS.FLOATING_DISABLE,
                R.drawable.settings_floatingremote);
        optionIconMapper.put(IMPORT_OPTIONS.SHOW_REMOTE,
                R.drawable.settings_show_remote);
        optionIconMapper.put(IMPORT_OPTIONS.SHOW_REMOTE,
                R.drawable.settings_show_remote);

        optionIconMapper.put(IMPORT_OPTIONS.LAUNCH_APP,
                R.drawable.settings_launch_other_app);
        optionIconMapper.put(IMPORT_OPTIONS.NOTIFICATION_SHOW,
                R.drawable.settings_launch_other_app);
        optionIconMapper.put(IMPORT_OPTIONS.NOTIFICATION_DISMISS,
                R.drawable.settings_launch_other_app);

        optionIconMapper.put(IMPORT_OPTIONS.IFTT_TASK_EXECUTE,
                R.drawable.settings_automatedicon);
        optionIconMapper.put(IMPORT_OPTIONS.TASKER_TASK_EXECUTE,
                R.drawable.settings_automatedicon);

        optionTitleMapping = new HashMap<Enum<IMPORT_OPTIONS>, String>();
        optionTitleMapping.put(IMPORT_OPTIONS.REMOTES_LOCAL,
                "Command from your Remotes");
        optionTitleMapping.put(IMPORT_OPTIONS.MACROS, "Macro/Routine");
        optionTitleMapping.put(IMPORT_OPTIONS.COMMANDS_SERVER,
                "New Command from server");
        optionTitleMapping.put(IMPORT_OPTIONS.RECORD_BUTTON, "Record Button");
        optionTitleMapping.put(IMPORT_OPTIONS.WAKE_ON_LAN, "Wake on LAN");
        optionTitleMapping.put(IMPORT_OPTIONS.NETWORK_COMMAND,
                "Network Command");
        optionTitleMapping.put(IMPORT_OPTIONS.FLOATING_SHOW,
                "Floating Remote - SHOW");
        optionTitleMapping.put(IMPORT_OPTIONS.FLOATING_ENABLE,
                "Floating Remote - Enable");
        optionTitleMapping.put(IMPORT_OPTIONS.FLOATING_DISABLE,
                "Floating Remote - Disable");
        optionTitleMapping.put(IMPORT_OPTIONS.SHOW_REMOTE,
                "Open an existent Remote");
        optionTitleMapping.put(IMPORT_OPTIONS.LAUNCH_APP, "Launch another app");
        optionTitleMapping.put(IMPORT_OPTIONS.NOTIFICATION_SHOW,
                "Notification - SHOW");
        optionTitleMapping.put(IMPORT_OPTIONS.NOTIFICATION_DISMISS,
                "Notification - HIDE");
        optionTitleMapping.put(IMPORT_OPTIONS.IFTT_TASK_EXECUTE,
                "IFTTT TASK Execute");
        optionTitleMapping.put(IMPORT_OPTIONS.TASKER_TASK_EXECUTE,
                "TASKER TASK Execute");
    }
    /**
     * Intent extra key under which callers pass an IMPORT_SOURCE value.
     */
    public static String SOURCE = "source";
    /**
     * Container that the rows and section headers are appended to, in enum order.
     */
    public LinearLayout mainContent;
    /**
     * Row height in pixels, read in setContentView before any row is built;
     * createRemotesListLayout uses it for each remote row, so it must be set before
     * getViewPerSetting runs.
     */
    float rowHeight;
    /**
     * Null unless the launch intent carried IMPORT_SOURCE.REMOTE; it decides whether remote rows
     * add "fromRemoteActivity" and whether importCompatibleCommands passes the remote and blaster
     * ids.
     */
    private IMPORT_SOURCE currentSource;
    /**
     * Id of the remote being edited; when it is null or blank, the server-commands row is left
     * out.
     */
    private String remoteId = null;
    /**
     * Id of the blaster to use; when it is null or blank, the record row is left out, and
     * importCompatibleCommands falls back to the first known blaster.
     */
    private String blasterId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Compares the extra by reference with the enum constant, which matches a deserialized
        // enum because enum deserialization returns the single constant instance.
        if (getIntent().getSerializableExtra(SOURCE) != null
                && getIntent().getSerializableExtra(SOURCE) == IMPORT_SOURCE.REMOTE) {
            currentSource = IMPORT_SOURCE.REMOTE;
        }
        // The ids must be read before setContentView below, because the row-building loop uses
        // them to decide which rows to hide.
        if (getIntent().getStringExtra("remoteid") != null) {
            remoteId = getIntent().getStringExtra("remoteid");
            Debug.d("#IMPORT COMM " + remoteId);
        }

        if (getIntent().getStringExtra("blasterid") != null) {
            blasterId = getIntent().getStringExtra("blasterid");
            Debug.d("#IMPORT COMM " + blasterId);
        }
        setHasActionBar(true);
        setContentView();
        enableActionBarSimple(getResources().getString(R.string.import_screen_title));
        changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
        // The left-arrow icon in the action bar acts like the system back key, leaving without
        // setting a result.
        actionBarMenuIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        // Passes the help topic key for this screen to the base activity's help button.
        showHelpButton("screen_import_commands");
    }

    /**
     * Rebuilds the whole option list from IMPORT_OPTIONS.values(), so the enum's declaration order
     * is the on-screen order.
     */
    public void setContentView() {
        setContentView(R.layout.settings_material);
        mainContent = (LinearLayout) findViewById(R.id.settings_content);
        rowHeight = getResources()
                .getDimension(R.dimen.settings_list_row);
        // The view for each option is built before the skip test below, so a row that is skipped
        // is simply never added to the layout.
        for (IMPORT_OPTIONS elem : IMPORT_OPTIONS.values()) {
            // creates a new view per each option
            View first = getViewPerSetting(elem);
            LinearLayout.LayoutParams lp;
            // The local-remotes entry is a vertical list holding one row per remote, so it wraps
            // its content; every other option takes exactly one row height.
            if (elem == IMPORT_OPTIONS.REMOTES_LOCAL) {
                lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
            } else
                lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, (int) rowHeight);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Hides options that cannot work in this context. A remoteId of "  " trims to "" and
            // hides the server row, a blank blasterId hides the record row, and an empty Tasker
            // command list hides the Tasker row.
            if ((elem == IMPORT_OPTIONS.COMMANDS_SERVER
                    && (remoteId == null || remoteId.trim().equals("")))
                    || (elem == IMPORT_OPTIONS.RECORD_BUTTON
                    && (blasterId == null || blasterId.trim().equals("")))
                    || (elem == IMPORT_OPTIONS.TASKER_TASK_EXECUTE && Utils
                    .getCommandListFromTasker().size() == 0))
                continue;
            // A header goes in just before the first option of each group, so it lands above that
            // row. The six options checked here are exactly those that createHeader draws a label
            // for.
            if (elem == IMPORT_OPTIONS.REMOTES_LOCAL) {
                createHeader(IMPORT_OPTIONS.REMOTES_LOCAL, mainContent);
            }
            if (elem == IMPORT_OPTIONS.MACROS) {
                createHeader(IMPORT_OPTIONS.MACROS, mainContent);
            }
            if (elem == IMPORT_OPTIONS.FLOATING_SHOW) {
                createHeader(IMPORT_OPTIONS.FLOATING_SHOW, mainContent);

            }
            if (elem == IMPORT_OPTIONS.SHOW_REMOTE) {
                createHeader(IMPORT_OPTIONS.SHOW_REMOTE, mainContent);

            }
            if (elem == IMPORT_OPTIONS.NOTIFICATION_SHOW) {
                createHeader(IMPORT_OPTIONS.NOTIFICATION_SHOW, mainContent);

            }
            if (elem == IMPORT_OPTIONS.IFTT_TASK_EXECUTE) {
                createHeader(IMPORT_OPTIONS.IFTT_TASK_EXECUTE, mainContent);

            }
            // Adds the row after any header for it, using the layout params chosen above.
            mainContent.addView(first, lp);

        }
    }

    /**
     * Appends an accent-coloured section label to the container for the first option of each group
     * and returns it. For any other option it adds nothing and returns null.
     */
    private View createHeader(IMPORT_OPTIONS option,
                              final ViewGroup mainContent) {
        TextView tv = null;
        if (option == IMPORT_OPTIONS.REMOTES_LOCAL
                || option == IMPORT_OPTIONS.MACROS
                || option == IMPORT_OPTIONS.FLOATING_SHOW
                || option == IMPORT_OPTIONS.SHOW_REMOTE
                || option == IMPORT_OPTIONS.NOTIFICATION_SHOW
                || option == IMPORT_OPTIONS.IFTT_TASK_EXECUTE) {
            tv = new TextView(this);
            LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            tv.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
            tv.setTypeface(BaseActivity.FONT_REGULAR);
            tv.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (int) getResources().getDimension(
                            R.dimen.text_small_size));
            // Left margin uses the icon-indented padding so the label lines up with the row text,
            // and the top margin separates groups; right and bottom are zero.
            txtLP.setMargins(
                    (int) getResources().getDimension(
                            R.dimen.padding_divider_withIcon), (int) getResources()
                            .getDimension(R.dimen.padding), 0, 0);
            if (option == IMPORT_OPTIONS.REMOTES_LOCAL) {
                tv.setText("Commands from your remotes");
            }
            if (option == IMPORT_OPTIONS.MACROS) {
                tv.setText("Commands from other places");
            }
            if (option == IMPORT_OPTIONS.FLOATING_SHOW) {
                tv.setText("Floating remote options");
            }
            if (option == IMPORT_OPTIONS.SHOW_REMOTE) {
                tv.setText("Action commands");
            }
            if (option == IMPORT_OPTIONS.NOTIFICATION_SHOW) {
                tv.setText("Notification behaviour");
            }
            if (option == IMPORT_OPTIONS.IFTT_TASK_EXECUTE) {
                tv.setText("IFTTT & Tasker");
            }
            mainContent.addView(tv, txtLP);
        }
        return tv;
    }

    /**
     * @param option - the import option to build a row for
     * @return the view based on the type of the option that has been given
     */
    private View getViewPerSetting(IMPORT_OPTIONS option) {
        View row = null;
        if (option == IMPORT_OPTIONS.REMOTES_LOCAL) {
            row = createRemotesListLayout();
        } else {
            row = inflater.inflate(R.layout.settings_row, null);

            // Each row gets its own background drawable instance; its touch listener is attached
            // to the clickable area below while the drawable itself is the row background.
            MaterialDrawable rowBg = new MaterialDrawable(this, "rt");

            View divider = row.findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
            MaterialSwitcher toggle = (MaterialSwitcher) row
                    .findViewById(R.id.toggle);
            toggle.setVisibility(View.GONE);
            TextView content = (TextView) row
                    .findViewById(R.id.row_text_content);
            content.setText(optionTitleMapping.get(option));
            content.setTypeface(BaseActivity.FONT_REGULAR);
            Debug.d("#ROW " + optionTitleMapping.get(option));
            ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
            icon.setVisibility(View.VISIBLE);
            Debug.d("#RES ID  "
                    + String.valueOf(optionIconMapper.get(option)));
            icon.setBackgroundResource(optionIconMapper.get(option));
            // The activity handles the click and reads the option back from the tag, so the
            // listener and the tag must both be set on the same list_row_big view.
            row.findViewById(R.id.list_row_big).setOnClickListener(this);
            row.findViewById(R.id.list_row_big).setTag(option);
            row.findViewById(R.id.list_row_big).setOnTouchListener(
                    rowBg.buildTouchListener());

            row.setBackgroundDrawable(rowBg);
        }

        return row;
    }

    /**
     * Builds one row per remote returned for kind "default", stacked vertically. When no remotes
     * are returned, the list is empty and only the section header shows above it.
     */
    View createRemotesListLayout() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) rowHeight);
        lp.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The container also receives the fixed row-height params here, but setContentView re-adds
        // it with wrap-content params, which replace these.
        ll.setLayoutParams(lp);
        // loading all the remotes from the device
        for (final Remote rmt : RemoteManager
                .getRemotesByKind("default")) {
            // creating a new view per remote
            View remoteRow = inflater.inflate(R.layout.settings_row, null);
            MaterialDrawable rowBg = new MaterialDrawable(this, "rt");
            remoteRow.setBackgroundDrawable(rowBg);
            TextView content = (TextView) remoteRow
                    .findViewById(R.id.row_text_content);
            content.setText(rmt.getName());
            content.setTypeface(BaseActivity.FONT_REGULAR);
            MaterialSwitcher toggle = (MaterialSwitcher) remoteRow
                    .findViewById(R.id.toggle);
            toggle.setVisibility(View.GONE);
            // setting the text to be displayed and the default drawable
            int textAndIconColor = Color.parseColor("#FFFFFF");

            ImageView icon = (ImageView) remoteRow.findViewById(R.id.row_icon);

            // A remote counts as Wi-Fi when its category is "wifi" in any case or it has a Wi-Fi
            // remote attached. Such a remote gets a logo chosen from its RemoteType, and every
            // other remote gets the logo for its category.
            if (rmt.getCategory().toLowerCase().equals("wifi")
                    || rmt.getWifi_remote() != null) {
                int imgRes = ImageUtils
                        .getLogoForWifiRemote(RemoteType.findByWifiRemote(rmt
                                .getWifi_remote()));
                icon.setImageDrawable(ImageUtils.getColoredDrawable(this,
                        imgRes, textAndIconColor));
            } else {
                icon.setImageDrawable(ImageUtils
                        .getColoredDrawable(
                                this,
                                Model.typeLogo(rmt.getCategory()),
                                textAndIconColor));
            }
            remoteRow.findViewById(R.id.divider).setVisibility(View.GONE);
            // A click on a remote opens its function list for a result under
            // Globals.RESULT_ALLCODES, which onActivityResult forwards to this screen's caller.
            remoteRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent(ImportCommandActivity.this,
                            FunctionsListActivity.class);

                    if (currentSource == IMPORT_SOURCE.REMOTE)
                        result.putExtra("fromRemoteActivity", true);
                    result.putExtra("remoteID", rmt.getId());
                    // Multiple selection stays on unless the caller explicitly passed "multiple"
                    // as false.
                    result.putExtra("multiple", getIntent().getBooleanExtra(
                            "multiple", true));
                    startActivityForResult(result, Globals.RESULT_ALLCODES);
                }
            });

            // adding the view to linearlayout
            ll.addView(remoteRow, lp);
        }
        return ll;
    }

    /**
     * define code for importing from wake on lan
     */
    void importFromWol() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "wake_on_lan",
                "", "", "");
        Intent selectMacro = new Intent(this, WakeOnLanListActivity.class);
        selectMacro.putExtra("chooseRemote", "chooseRemote");
        startActivityForResult(selectMacro, Globals.RESULT_ALLCODES);
    }

    /**
     * define code for importing from macros
     */
    void importFromMacros() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "macro_list",
                "", "", "");
        Intent selectMacro = new Intent(this, MacroListActivity.getIntentClass(this));
        selectMacro.putExtra("chooseRemote", "chooseRemote");
        Logger.d("POPUPSHELPER MACRO IMPORT");
        startActivityForResult(selectMacro, Globals.RESULT_ALLCODES);

    }

    /**
     * Records an analytics event, then opens the network command list with "importAsButton" set,
     * and expects its result under RESULT_ALLCODES.
     */
    void importNetworkCommands() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import",
                "network_commands", "", "", "");
        Intent selectNetwork = new Intent(this,
                NetworkCommandsListActivity.class);
        selectNetwork.putExtra("importAsButton", true);
        startActivityForResult(selectNetwork, Globals.RESULT_ALLCODES);
    }

    /**
     * define code for importing compatible commands from the server
     */
    void importCompatibleCommands() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import",
                "find_compatible", "", "", "");
        Intent i = new Intent(this, ImportServerButton.class);
        // The remote and blaster ids are only sent when the source is REMOTE; otherwise the server
        // screen receives no ids.
        if (currentSource == IMPORT_SOURCE.REMOTE) {
            Debug.d("#IMPORT SERVER " + remoteId
                    + " with blasterid: " + blasterId);
            i.putExtra("id", remoteId);

            if (blasterId != null && blasterId.trim().length() > 0)
                i.putExtra("blaster", blasterId);
            else
                try {
                    // Falls back to the first blaster when no blaster id was given. If that lookup
                    // throws, the exception is swallowed and the "blaster" extra is simply not
                    // added.
                    i.putExtra("blaster", IRFactory.getFirstBlaster().getId());
                } catch (Exception e) {
                }
        }

        startActivityForResult(i, RemoteActivity.REQUEST_IMPORT_SERVER_BUTTON);
    }

    /**
     * import and linking with IFTTT
     */
    private void executeIFTTT() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "ifttt", "", "",
                "");
        Intent addIftttComm = new Intent(this,
                IFTTTConfigurationTriggerActivity.class);
        startActivityForResult(addIftttComm, Globals.RESULT_ALLCODES);
    }

    /**
     * import a Tasker task, if any are available
     */
    private void executeTAsker() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "tasker", "", "",
                "");
        if (Utils.getCommandListFromTasker().size() == 0) {
            Toast.makeText(this, getString(R.string.tasker_no_tasks),
                    Toast.LENGTH_SHORT).show();
        } else {
            Intent addTaskerComm = new Intent(this,
                    TaskerTasksLists.class);
            startActivityForResult(addTaskerComm, Globals.RESULT_ALLCODES);
        }
    }

    /**
     * record button
     */
    private void importREcordButton() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "record", "", "",
                "");
        Intent result = new Intent();
        setResult(RESULT_RECORD_BUTTON, result);
        finish();
    }

    /**
     * show remotes
     */
    private void importShowRemote() {
        PopupsHelper.chooseRemote(this);

    }

    /**
     * floating remote action
     */
    private void importFLoatingAction(String floatAction, String function) {
        PopupsHelper.actionShowFLoatingRemote(this, floatAction, function);

    }

    /**
     * launching an app
     */
    private void importLaunchApp() {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", "launch_app", "",
                "", "");
        Logger.d("OPEN APP LIST FROM : "
                + String.valueOf(this.getClass()));
        Intent computerList = new Intent(this, AppsListActivity.class);
        startActivityForResult(computerList, Globals.RESULT_ALLCODES);
    }

    /**
     * notification show / hide
     */
    private void importShowHideNotification(String fct, String code) {
        Analytics.sendUserEvent("navigation",
                this.getClass().getSimpleName(),
                "start_button_import", code, "", "",
                "");
        Item func = new Item();
        func.setAction_type(Item.ActionType.special);
        func.setCode1(code);
        func.setFunction(fct);
        ArrayList<Item> fctCHosen = new ArrayList<Item>();
        fctCHosen.add(func);
        Intent intent = new Intent();
        intent.putExtra("function", fctCHosen);
        // Calls onActivityResult directly with RESULT_OK and RESULT_ALLCODES, so this locally
        // built item follows the same return path as items chosen in child screens: it is sent to
        // the caller and the screen finishes.
        onActivityResult(Globals.RESULT_ALLCODES, Activity.RESULT_OK, intent);
    }

    /**
     * enumerates all the import options
     */
    private enum IMPORT_OPTIONS {
        /**
         * Declaration order sets row order, and the first constant of each group (REMOTES_LOCAL,
         * MACROS, FLOATING_SHOW, SHOW_REMOTE, NOTIFICATION_SHOW, IFTT_TASK_EXECUTE) is where a
         * section header is inserted, so reordering changes the grouping.
         */
        REMOTES_LOCAL, MACROS, COMMANDS_SERVER, RECORD_BUTTON, WAKE_ON_LAN, NETWORK_COMMAND,
        FLOATING_SHOW, FLOATING_ENABLE, FLOATING_DISABLE, SHOW_REMOTE, LAUNCH_APP, NOTIFICATION_SHOW, NOTIFICATION_DISMISS, IFTT_TASK_EXECUTE, TASKER_TASK_EXECUTE;

    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof IMPORT_OPTIONS) {
            if (tag == IMPORT_OPTIONS.MACROS) {
                importFromMacros();
            }
            if (tag == IMPORT_OPTIONS.WAKE_ON_LAN) {
                importFromWol();
            }
            if (tag == IMPORT_OPTIONS.NETWORK_COMMAND) {
                importNetworkCommands();
            }
            if (tag == IMPORT_OPTIONS.COMMANDS_SERVER) {
                importCompatibleCommands();
            }
            if (tag == IMPORT_OPTIONS.IFTT_TASK_EXECUTE) {
                executeIFTTT();
            }
            if (tag == IMPORT_OPTIONS.TASKER_TASK_EXECUTE) {
                executeTAsker();
            }
            if (tag == IMPORT_OPTIONS.RECORD_BUTTON) {
                importREcordButton();
            }
            if (tag == IMPORT_OPTIONS.SHOW_REMOTE) {
                importShowRemote();
            }
            if (tag == IMPORT_OPTIONS.FLOATING_DISABLE) {
                importFLoatingAction("action_disable_chathead",
                        getString(R.string.action_disableFloating));
            }
            if (tag == IMPORT_OPTIONS.FLOATING_SHOW) {
                importFLoatingAction("action_show_chathead",
                        getString(R.string.action_showFloating));
            }
            if (tag == IMPORT_OPTIONS.FLOATING_ENABLE) {
                importFLoatingAction("action_enable_chathead",
                        getString(R.string.action_enableFloating));
            }
            if (tag == IMPORT_OPTIONS.LAUNCH_APP) {
                importLaunchApp();
            }
            if (tag == IMPORT_OPTIONS.NOTIFICATION_SHOW) {
                importShowHideNotification(
                        getString(R.string.action_show_notif),
                        "action_show_notif");
            }
            if (tag == IMPORT_OPTIONS.NOTIFICATION_DISMISS) {
                importShowHideNotification(
                        getString(R.string.action_hide_notif),
                        "action_hide_notif");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED
                && (requestCode == Globals.RESULT_ALLCODES || requestCode == RemoteActivity.REQUEST_IMPORT_SERVER_BUTTON)) {
            setResult(Globals.RESULT_ALLCODES, data);
            finish(); // we need to also close the activity
        }
    }
}
