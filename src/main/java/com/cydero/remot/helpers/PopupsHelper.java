/*
 * Builds the editing popups and hints shown over a remote screen. They change a button's icon,
 * shape, label, font size and colours, the grid size and the Wi-Fi connection settings, send a
 * missing-device report, and show one-time prompts for reviews, tasks and custom ROMs. An instance
 * wraps one BaseActivity, and most edits cast it to RemoteActivity. An edit writes the change into
 * the Element stored as the button view's tag, restyles the view, then saves either the widget
 * buttons or the current remote. Static factories return IDialogComm callbacks for the
 * button-import list; their ok() starts an import activity or hands a new Item straight to
 * onActivityResult under Globals.RESULT_ALLCODES.
 */
package com.cydero.remot.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.AutomatedTasksListActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.ChooseIconForChannelActivity;
import com.cydero.remot.IFTTTConfigurationTriggerActivity;
import com.cydero.remot.ImportCommandActivity;
import com.cydero.remot.ImportServerButton;
import com.cydero.remot.ListRemotes;
import com.cydero.remot.Logger;
import com.cydero.remot.MacroListActivity;
import com.cydero.remot.NetworkCommandsListActivity;
import com.cydero.remot.NotificationEditorActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.TaskerTasksLists;
import com.cydero.remot.ViewTask;
import com.cydero.remot.WakeOnLanListActivity;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.fragments.FragmentButtonGrid;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.Task;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteWifiConfig;
import com.cydero.remot.pojo.Theme;
import com.cydero.remot.tablet.TabListTasks;
import com.cydero.remot.ui.ButtonPlus;
import com.cydero.remot.ui.ColorPickerView;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.TouchShape;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.util.Debug;
import com.philips.lighting.hue.sdk.utilities.impl.Color;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is bound to the activity given to get(), which is the context for every popup it
 * builds. The remote-editing popups cast that activity to RemoteActivity, so they need to be
 * opened from one.
 */
@SuppressWarnings("boxing")
public class PopupsHelper {

    /**
     * Bound to the main looper, so the report thread and the ButtonPlus shape popup can post their
     * UI work, Toasts and dialogs, onto the UI thread.
     */
    private Handler handler = null;
    private BaseActivity activity = null;
    private LayoutInflater inflater;
    /**
     * The placeholder swatch of the most recent colour picker built by this instance. The colour
     * wheel, the hex field and the OK button all recolour or read it, so opening a second picker
     * from the same instance replaces it.
     */
    private MaterialButton currentButton = null;

    private PopupsHelper(BaseActivity act) {
        this.activity = act;
        this.handler = new Handler(Looper.getMainLooper());
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns a new helper on every call and caches nothing, so state such as currentButton lasts
     * only as long as the caller keeps this instance.
     */
    public static PopupsHelper get(BaseActivity act) {
        return new PopupsHelper(act);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private CharSequence getText(int id) {
        return activity.getText(id);
    }

    /**
     * Shows the custom ROM warning at most once. An empty preference means it was never shown; the
     * preference is set to "true" right after the popup opens, so later calls skip the popup.
     */
    public void hintCustomRom() {

        if (Utils.isCustomRom(this.activity) && activity.retrieveStringFromPreff("custom_rom_shown").equals("")) {
            activity.showPopupMessage(getString(R.string.custom_rom_warning), getString(R.string.information), null);
            activity.putStringToPreff("custom_rom_shown", "true");
        }
        if (activity.retrieveStringFromPreff("custom_rom_shown").equals("true")) {

        }
    }

    public void hintGooglePlayReview() {
        // Prompting stays on unless the settings preference holds exactly "false"; any other
        // value, including the empty default, leaves it enabled.
        boolean shouldPrompt = true;
        String prompt = activity.retrieveStringFromPreff("settings_prompt_for_review", "");
        if (prompt.equals("false"))
            shouldPrompt = false;
        // An empty asked_for_review means the user was never asked. Once it is set further down,
        // this whole method does nothing on later starts.
        if (activity.retrieveStringFromPreff("asked_for_review", "").length() <= 0) {
            // Milliseconds in one day, multiplied by the configured day count; with "3" it becomes
            // 259200000. The lookup default does not parse as a number, so when the preference is
            // missing the wait stays at one day.
            long oneDay = 86400000;
            try {
                String x = activity.retrieveStringFromPreff("settings_days_before_review", "parse error me");
                oneDay *= Integer.parseInt(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // numStarts is compared against minStarts, which is 10 unless the runs preference
            // parses to another number; a failed parse keeps 10.
            int numStarts = activity.retrieveIntFromPreff("num_starts");
            int minStarts = 10;
            try {
                String x = activity.retrieveStringFromPreff("settings_runs_before_review", "parse error me");
                minStarts = Integer.parseInt(x);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String firstStartStr = activity.retrieveStringFromPreff("first_start", "0");
            long firstStart = Long.parseLong(firstStartStr);
            // Fallback count used when the folder cannot be listed. It already exceeds the default
            // minimum of 3, so a listing failure alone does not block the prompt.
            int numRemotes = 4;//this is for counting the remotes
            try {
                File mydir = activity.getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE);
                Logger.d("path " + mydir.getAbsolutePath() + " " + mydir.list().length);
                // One entry of the folder is not counted as a remote, so a folder holding 5 files
                // gives 4 remotes.
                numRemotes = mydir.listFiles().length - 1;
            } catch (Exception e) {

            }
            int minRemotes = 3;
            try {
                String x = activity.retrieveStringFromPreff("settings_files_before_review", "parse error me");
                minRemotes = Integer.parseInt(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // All four conditions must hold together. For example, 4 remotes > 3, 11 starts > 10,
            // more than the wait since first_start, and prompting enabled gives the prompt. With
            // 10 starts the prompt does not appear, because the comparison is strict.
            if (numRemotes > minRemotes && numStarts > minStarts &&
                    System.currentTimeMillis() > (firstStart + oneDay) && shouldPrompt) {
                String askForReviewText = getString(R.string.ask_for_review);
                try {
                    String x = activity.retrieveStringFromPreff("settings_ask_for_review_text", "no");
                    // A configured text replaces the bundled one only when it is longer than five
                    // characters after trimming; the lookup default "no" never qualifies.
                    if (x.trim().length() > 5) {
                        askForReviewText = x;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Marked before the popup appears, so declining or dismissing it also stops every
                // future prompt.
                activity.putStringToPreff("asked_for_review", "true");
                activity.showPopupOkCancel(askForReviewText, activity.getString(R.string.information),
                        new IDialogComm() {

                            @Override
                            public boolean ok() {
                                ApiConnect.ping(Globals.STAT_REVIEW_ACCEPT);
                                Toast.makeText(activity, R.string.review_thank_you, Toast.LENGTH_LONG).show();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=" + ApplicationContext.getAppContext().getPackageName()));
                                activity.startActivity(i);
                                return false;
                            }

                            @Override
                            public boolean cancel() {
                                ApiConnect.ping(Globals.STAT_REVIEW_DISCARD);
                                return false;
                            }
                        }, false);
            }
        }
    }

    /**
     * Offers to open the automated task list. When isTablet() is true it uses the tablet task
     * screen instead; No does nothing.
     */
    public void hintTasks() {
        activity.showPopupOkCancel(getString(R.string.tips_create_tasks_for_remote), getString(R.string.information),
                new IDialogComm() {

                    @Override
                    public boolean ok() {
                        Intent i = new Intent(activity, AutomatedTasksListActivity.class);
                        if (activity.isTablet()) {
                            i = new Intent(activity, TabListTasks.class);
                        }

                        activity.startActivity(i);
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        return false;
                    }
                }, false, getString(R.string.yes), getString(R.string.no));
    }

    /**
     * Casts the activity to RemoteActivity. It shows one hint for each item whose function name
     * contains "mute" in any letter case, and each hint is keyed by the remote id.
     */
    public void hintMuteOnCall() {
        for (final Item fct : ((RemoteActivity) activity).currentRemote.getItems()) {
            if (fct.getFunction().toLowerCase().contains("mute")) {
                final Item f = fct;

                activity.hintHelper.showHint(getString(R.string.information), getString(R.string.tips_create_mute_task),
                        new BaseActivity.OnHintListener() {
                            @Override
                            public void onSelected() {
                                // Prefills a task that runs the mute item on an incoming call. Its
                                // name is "MUTE " plus the upper-cased remote name, so a remote
                                // named "tv" yields "MUTE TV".
                                Task tsk = new Task();
                                tsk.setName("MUTE " + ((RemoteActivity) activity).currentRemote.getName().toUpperCase());
                                tsk.setAction("com.cydero.remot.tasks.incoming_call");
                                tsk.setConditionTitle(getString(R.string.task_if_phonecall_in));
                                tsk.setConditionSubtitle(getString(R.string.task_if_phonecall_in));
                                tsk.setFunction(f);

                                Intent i = new Intent(activity, ViewTask.class);
                                // On tablets the task is also stored in preferences under its id
                                // before the task screen opens, so it needs a non-zero id first.
                                // The current time in milliseconds is used when none is set.
                                if (activity.isTablet()) {
                                    i = new Intent(activity, TabListTasks.class);
                                    if (tsk.getId() == 0) tsk.setId(System.currentTimeMillis());
                                    TaskerService.putTaskToPreff(activity, tsk, tsk.getId() + "");
                                }
                                i.putExtra("task", tsk);
                                activity.startActivity(i);
                            }
                        },

                        R.drawable.task_volume_down, "task_mute_remote_" + ((RemoteActivity) activity).currentRemote.getId());

            }
        }

    }

    /**
     * Same as the two-argument form without a listener. A NotificationEditorActivity caller needs
     * the other overload to be told about the icon change.
     */
    public PopupBuilder popupButtonIcon(View btn) {
        return popupButtonIcon(btn, null);
    }

    /**
     * Returns the builder even for an empty button. In that case only a Toast is shown and the
     * builder is never displayed.
     */
    public PopupBuilder popupButtonIcon(final View btn, final IconChangeButtonListener listener) {
        final PopupBuilder builder = new PopupBuilder(activity, PopupBuilder.TYPE.LIST);
        if (btn == null || btn.getTag() == null) {
            Toast.makeText(activity, getText(R.string.cannot_text_empty_btn), Toast.LENGTH_SHORT).show();
        } else {
            builder.setTitle(getString(R.string.import_server_button_title));
            builder.setMessage(getString(R.string.import_server_button_message));
            ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<PopupBuilder.PopopListItem>();
            // Local icons opens the grid of bundled icons for the same button and listener, then
            // hides this chooser.
            PopupBuilder.PopopListItem localIconsItem = builder.new PopopListItem(new IDialogComm() {
                @Override
                public boolean ok() {
                    showLocalIconsPopup(btn, listener);
                    builder.hide();
                    return true;
                }

                @Override
                public boolean cancel() {
                    return false;
                }
            }, "Local icons", PopupBuilder.TYPE_ITEM.POSITIVE);
            items.add(localIconsItem);
            PopupBuilder.PopopListItem channelIconsItem = builder.new PopopListItem(new IDialogComm() {
                @Override
                public boolean ok() {
                    // Channel icons starts a separate picker for a result. That result goes to the
                    // activity's onActivityResult with ChooseIconForChannelActivity.REQUEST, not
                    // to this helper.
                    Intent chooseIcon = new Intent(activity, ChooseIconForChannelActivity.class);
                    activity.startActivityForResult(chooseIcon, ChooseIconForChannelActivity.REQUEST);
                    builder.hide();
                    return true;
                }

                @Override
                public boolean cancel() {
                    return false;
                }
            }, "Channel icons", PopupBuilder.TYPE_ITEM.NEUTRAL2);
            items.add(channelIconsItem);
            builder.setCustomListPopup(items);
            builder.display();
        }
        return builder;
    }

    /**
     * Shows the bundled icons in a grid. A tap turns the button into an icon button, restyles it,
     * notifies the listener where allowed, saves and closes the popup.
     */
    private PopupBuilder showLocalIconsPopup(final View btn, final IconChangeButtonListener changeIconListener) {
        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setTitle(" " + activity.getString(R.string.btn_icon));
        popup.setCancelRightButton(activity.getString(R.string.cancel));


        final ArrayList<String> icons = IconImageGetter.getIconList(activity);

        View infoPopupLayout = inflater.inflate(R.layout.popup_seticon_layout, null);

        // The grid is detached from its inflated parent before it becomes the popup content,
        // because an Android view can have only one parent.
        final GridView gridview = (GridView) infoPopupLayout.findViewById(R.id.grid);
        ((ViewGroup) gridview.getParent()).removeAllViews();


        gridview.setAdapter(new ImageAdapter(activity, icons, ApplicationContext.getApplicationTheme().getPopupText()));

        // The chosen icon is stored as an <img src="..."> tag in the Element name.
        // popupRenameButton later recognizes that form by its "<img" prefix.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                ((Element) btn.getTag()).setName("<img src=\"" + icons.get(position) + "\">");

                // Only TextView buttons are restyled. Outside a RemoteActivity there is no current
                // remote, so the default colour theme is used.
                if (btn instanceof TextView) {
                    if (activity instanceof RemoteActivity)
                        UiUtils.setStylePerButton(btn, (Element) btn.getTag(), ((RemoteActivity) activity).currentRemote.getColor_theme());
                    else
                        UiUtils.setStylePerButton(btn, (Element) btn.getTag(), Theme.fromColorTheme(ColorTheme.getDefault()));
                }


                // The listener is called only from NotificationEditorActivity. Remote screens rely
                // on the save that follows instead.
                if (activity instanceof NotificationEditorActivity && changeIconListener != null)
                    changeIconListener.onIconChanged(btn);

                // While a widget is being edited, the widget buttons are saved instead of the
                // remote file; other activities save nothing here.
                if (activity instanceof RemoteActivity) {
                    if (((RemoteActivity) activity).isEditingWidget) {
                        ((RemoteActivity) activity).saveWidgetButtons();
                    } else {
                        RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                    }
                }

                popup.hide();
            }
        });

        popup.setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                popup.hide();
                return false;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                return false;
            }
        });

        popup.setCustomContent(gridview);

        popup.display();
        // Runs after display(). The cast requires the popup to have placed the grid in a
        // LinearLayout, and the grid height is capped at 200 dp on tablets that are not big
        // tablets.
        if (activity.isTablet() && !activity.isBigTablet()) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridview.getLayoutParams();
            lp.height = ApplicationContext.toPx(200);
            gridview.requestLayout();
        }
        return popup;
    }

    /**
     * Edits the current remote's Wi-Fi address, port, user and password. The activity must be a
     * RemoteActivity whose remote config is a RemoteWifiConfig, or the casts throw.
     */
    public void popupWifiDetails() {

        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setTitle(" " + activity.getString(R.string.connection_details));
        popup.setCancelRightButton(activity.getString(R.string.cancel));
        popup.setOKLeftButton(activity.getString(R.string.save));

        View customView = LayoutInflater.from(activity).inflate(R.layout.wifi_details_fields, null);
        // Only the address, port and credential fields are shown; the manual input section of the
        // shared layout stays hidden.
        customView.findViewById(R.id.manualInput).setVisibility(View.GONE);

        final FloatLabelEditText editIp = (FloatLabelEditText) customView.findViewById(R.id.edit_ip);
        final FloatLabelEditText editPort = (FloatLabelEditText) customView.findViewById(R.id.edit_port);
        final FloatLabelEditText editUser = (FloatLabelEditText) customView.findViewById(R.id.edit_user);
        final FloatLabelEditText editPass = (FloatLabelEditText) customView.findViewById(R.id.edit_pass);
        editIp.setEditHasNumbers();
        editPort.setEditHasNumbers();
        editPass.setEditIsPassword();

        editIp.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
        editPort.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
        editUser.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
        editPass.getEdit().setTypeface(BaseActivity.FONT_REGULAR);

        editIp.getEdit().setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
        editPort.getEdit().setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
        editUser.getEdit().setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
        editPass.getEdit().setTextColor(ApplicationContext.getApplicationTheme().getPopupText());

        RemoteWifiConfig config = (RemoteWifiConfig) ((RemoteActivity) activity).currentRemote.getConfig();
        // The fields start from the stored config, with the int port turned into text for its
        // field.
        editIp.setText(config.getAddress());
        editPort.setText(config.getPort() + "");
        editUser.setText(config.getUsername());
        editPass.setText(config.getPassword());

        editPort.getEdit().setInputType(InputType.TYPE_CLASS_NUMBER);
        // setRawInputType only changes which keyboard appears and does not filter typed
        // characters, so the address text is still checked with Utils.isValidIp on OK.
        editIp.getEdit().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editPass.getEdit().setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        popup.setListner(new IDialogComm() {

            @Override
            public boolean ok() {

                // Checks run in order: blank address, blank port, address format, then port parse.
                // The first failure shows a Toast and leaves the popup open, because ok() returns
                // false on every path.
                if (editIp.getText().trim().toString().equals("")) {
                    Toast.makeText(activity,
                            "please fill in ip", Toast.LENGTH_SHORT).show();
                } else if (editPort.getText().trim().toString().equals("")) {
                    Toast.makeText(activity,
                            "please fill in a port number", Toast.LENGTH_SHORT).show();
                } else {
                    String ipAddress = editIp.getText().toString();
                    if (Utils.isValidIp(ipAddress) == false) {
                        Toast.makeText(activity,
                                "please enter a valid IP address", Toast.LENGTH_SHORT).show();
                    } else {
                        String strPort = editPort.getText().toString().trim();
                        int port;
                        try {
                            // A port such as "80a" fails to parse here, and the early return keeps
                            // the popup open. No range check follows, so any int that parses is
                            // accepted.
                            port = Integer.parseInt(strPort);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity,
                                    "Port must be a valid number (usually larger than 1024)", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        popup.hide();

                        Remote remote = ((RemoteActivity) activity).currentRemote;
                        RemoteWifiConfig config = (RemoteWifiConfig) remote.getConfig();

                        WifiRemote rmt = remote.getWifi_remote();

                        // Blank user or password fields leave the stored values untouched instead
                        // of clearing them.
                        if (!editUser.getText().toString().trim().equals("")) {
                            rmt.setUsername(editUser.getText().toString());
                            config.setUsername(rmt.getUsername());
                        }
                        if (!editPass.getText().toString().trim().equals("")) {
                            rmt.setPassword(editPass.getText().toString());
                            config.setPassword(rmt.getPassword());
                        }
                        rmt.setIpAddress(ipAddress);
                        rmt.setPort(port);

                        config.setAddress(ipAddress);
                        config.setPort(port);
                        // The edited config is serialized back into the remote, so the persist
                        // call further down writes the new address and port.
                        remote.setConfiguration(config.toJson());

                        // If a cached WifiRemote has this id, that instance is updated and
                        // reconnected, so anything holding the cached object sees the new
                        // settings. Otherwise the remote's own instance is connected.
                        WifiRemote wifiRemote = ApplicationContext.WIFI_REMOTES_CACHE.get(rmt.getId());
                        if (wifiRemote != null) {
                            wifiRemote.setUsername(rmt.getUsername());
                            wifiRemote.setPassword(rmt.getPassword());
                            wifiRemote.setIpAddress(rmt.getIpAddress());
                            wifiRemote.setPort(rmt.getPort());
                            ApplicationContext.getAppContext().connectWifiRemote(wifiRemote, new OnWifiConnectCallback() {
                                @Override
                                public void onDeviceConnected() {

                                }

                                @Override
                                public void onConnectFailed(int errorCode) {

                                }
                            });
                        } else {
                            ApplicationContext.getAppContext().connectWifiRemote(rmt, new OnWifiConnectCallback() {
                                @Override
                                public void onDeviceConnected() {

                                }

                                @Override
                                public void onConnectFailed(int errorCode) {

                                }
                            });
                        }
                        // Saved asynchronously after the reconnect has been started; the Toast
                        // tells the user a restart may be needed.
                        RemoteManager.persistRemoteAsync(((RemoteActivity) activity).currentRemote);

                        Toast.makeText(activity,
                                "You may need to restart " + activity.getString(R.string.app_name) + " for the new settings to take effect", Toast.LENGTH_LONG).show();
                    }
                }

                return false;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                return false;
            }
        });

        popup.setCustomContent(customView);

        popup.display();
    }

    /**
     * Shows six shape swatches for a button. A tap stores the chosen Element.Shape, updates a
     * MaterialButton's touch area, saves and closes. The activity must be a RemoteActivity.
     */
    public void popupButtonShape(final View btn) {
        if (btn == null || btn.getTag() == null) {
            Toast.makeText(activity, getText(R.string.cannot_text_empty_btn), Toast.LENGTH_SHORT).show();
        } else {
            final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
            popup.setTitle(" " + activity.getString(R.string.button_shape));
            popup.setCancelRightButton(activity.getString(R.string.cancel));

            popup.setListner(new IDialogComm() {

                @Override
                public boolean ok() {
                    popup.hide();
                    return false;
                }

                @Override
                public boolean cancel() {
                    popup.hide();
                    return false;
                }
            });

            View infoPopupLayout = inflater.inflate(R.layout.popup_seticon_layout, null);


            final GridView gridview = (GridView) infoPopupLayout.findViewById(R.id.grid);
            ((ViewGroup) gridview.getParent()).removeAllViews();

            // Two 99 dp columns arrange the six shapes into three rows.
            gridview.setColumnWidth(ApplicationContext.toPx(99));
            gridview.setNumColumns(2);
            gridview.setAdapter(new BaseAdapter() {

                // Shape codes passed to MaterialDrawable. Their order fixes the position mapping
                // in the click handler below.
                String[] shapes = {"r", "c", "bl", "tl", "br", "tr"};

                public int getCount() {
                    return shapes.length;
                }

                public Object getItem(int position) {
                    return shapes[position];
                }

                public long getItemId(int position) {
                    return position;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View imageView;
                    // A recycled cell from the grid is reused when one is offered, but its
                    // background drawable is replaced every time.
                    if (convertView == null) {
                        imageView = new View(activity);
                        imageView.setLayoutParams(new GridView.LayoutParams(ApplicationContext.toPx(99), ApplicationContext.toPx(99)));
                    } else {
                        imageView = convertView;
                    }

                    MaterialDrawable drw = new MaterialDrawable(activity, shapes[position]);
                    // setBackground exists only from API 16; older devices fall back to the
                    // deprecated setter.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackgroundDrawable(drw);
                    } else
                        imageView.setBackground(drw);
                    return imageView;
                }
            });

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Each position maps to both an Element.Shape and a touch-shape int, and the
                    // two use different orders. Position 2 ("bl") gives tri_bottomleft and touch
                    // shape 3; position 1 ("c") gives center and 5.
                    Element.Shape shape = Element.Shape.rect;
                    int shapeInt = 0;
                    switch (position) {
                        case 0:
                            shape = Element.Shape.rect;
                            shapeInt = 0;
                            break;
                        case 1:
                            shape = Element.Shape.center;
                            shapeInt = 5;
                            break;
                        case 2:
                            shape = Element.Shape.tri_bottomleft;
                            shapeInt = 3;
                            break;
                        case 3:
                            shape = Element.Shape.tri_topleft;
                            shapeInt = 1;
                            break;
                        case 4:
                            shape = Element.Shape.tri_bottomright;
                            shapeInt = 4;
                            break;
                        case 5:
                            shape = Element.Shape.tri_topright;
                            shapeInt = 2;
                            break;
                    }
                    ((Element) btn.getTag()).setShape(shape);
                    // Only MaterialButton views get the touch shape; any other view gets just the
                    // model change.
                    if (btn instanceof MaterialButton)
                        ((MaterialButton) btn).setTouchShape(shapeInt);

                    if (((RemoteActivity) activity).isEditingWidget) {
                        ((RemoteActivity) activity).saveWidgetButtons();
                    } else {
                        RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                    }
                    popup.hide();

                }
            });

            popup.setCustomContent(gridview);
            popup.display();
        }
    }

    /**
     * Renames without a listener; any fragment passed is still forwarded.
     */
    public void popupRenameButton(View btn, FragmentButtonGrid... frag) {
        popupRenameButton(btn, null, frag);
    }

    /**
     * The optional first fragment is used only to put its activity's window back into resize mode
     * after a successful rename from a RemoteActivity.
     */
    public void popupRenameButton(final View btn, final RenameButtonListener renameListener, final FragmentButtonGrid... frag) {

        if (btn == null || btn.getTag() == null) {
            Toast.makeText(activity, getText(R.string.cannot_text_empty_btn), Toast.LENGTH_SHORT).show();
        } else {
            final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
            popup.setTitle(" " + activity.getString(R.string.err_title_info));
            popup.setMessage(getString(R.string.enter_new_button_name));
            popup.setOKLeftButton(Utils.ucWords(activity.getString(R.string.apply)));
            popup.setCancelRightButton(activity.getString(R.string.cancel));

            final String btnText;
            String tt = ((Element) btn.getTag()).getName();
            final int fontSize = ((Element) btn.getTag()).getFont_size();

            // An icon button's name is an <img> tag, so the editor is prefilled with the linked
            // item's function name instead. It is left empty when there is no item, so an icon
            // button for item "POWER" shows POWER.
            if (tt.startsWith("<img")) {
                tt = "";
                if (((Element) btn.getTag()).getItem() != null)
                    tt = ((Element) btn.getTag()).getItem().getFunction() + "";
            }
            btnText = tt;

            LinearLayout vert = new LinearLayout(activity);
            vert.setOrientation(LinearLayout.VERTICAL);
            LinearLayout horiz = new LinearLayout(activity);
            horiz.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            final SeekBar seekBar = new SeekBar(activity);
            // Progress 0..28 maps to font sizes 8..36 through the +8 offset used everywhere in
            // this popup.
            seekBar.setMax(28);

            // Hidden in the notification editor, though OK still stores the size taken from its
            // progress.
            if (activity instanceof NotificationEditorActivity) {
                seekBar.setVisibility(View.GONE);
            }

            final TextView seekBarValue = new TextView(activity);
            seekBarValue.setText(fontSize + "");
            seekBarValue.setTextColor(android.graphics.Color.DKGRAY);
            seekBarValue.setTextSize(16);
            seekBarValue.setTypeface(BaseActivity.FONT_LIGHT);
            seekBarValue.setPadding(0, 0, ApplicationContext.toPx(10), 0);
            horiz.addView(seekBarValue);
            horiz.addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            vert.addView(horiz);
            final FloatLabelEditText editor1Float = (FloatLabelEditText) inflater.inflate(R.layout.edit_special, null);

            final EditText editor1 = editor1Float.getEdit();
            editor1.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            editor1.setCursorVisible(true);

            editor1Float.setPadding(0, ApplicationContext.toPx(10), 0, 0);
            editor1.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
            editor1.setText(btnText);
            editor1.setTypeface(BaseActivity.FONT_LIGHT);
            editor1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editor1.setHint(activity.getString(R.string.record_hint_button_name));
            vert.addView(editor1Float, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // Registered before setProgress, so the first setProgress call also resizes the editor
            // text and updates the label. A stored size of 14 sets progress 6.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    editor1.setTextSize((progress + 8));
                    seekBarValue.setText("" + (progress + 8));
                }
            });
            // SeekBar clamps progress to 0..max. A stored size below 8 or above 36 is therefore
            // saved as 8 or 36 unless the user moves the bar.
            seekBar.setProgress(fontSize - 8);

            popup.setListner(new IDialogComm() {

                @Override
                public boolean ok() {
                    String data = editor1.getText().toString();
                    // A blank or whitespace-only name shows an error and keeps the popup open.
                    // Otherwise the trimmed name and the size are written into the Element.
                    if (data.trim().length() == 0) {
                        activity.showPopupMessage(getString(R.string.please_enter_button_name), getString(R.string.error), null);
                    } else {
                        ((Element) btn.getTag()).setName(data.trim());
                        ((Element) btn.getTag()).setFont_size(seekBar.getProgress() + 8);
                        if (btn instanceof TextView) {
                            if (activity instanceof RemoteActivity)
                                UiUtils.setStylePerButton(btn, (Element) btn.getTag(), ((RemoteActivity) activity).currentRemote.getColor_theme());
                            else
                                UiUtils.setStylePerButton(btn, (Element) btn.getTag(), Theme.fromColorTheme(ColorTheme.getDefault()));
                        }

                        if (activity instanceof RemoteActivity) {
                            if (((RemoteActivity) activity).isEditingWidget) {
                                ((RemoteActivity) activity).saveWidgetButtons();
                            } else {
                                RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                            }

                            if (frag.length > 0) {
                                frag[0].getActivity().getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            }
                        }
                        // The listener receives the untrimmed text, while the Element keeps the
                        // trimmed version.
                        if (renameListener != null) {
                            renameListener.rename(data);
                        }
                        popup.hide();
                    }

                    return false;
                }

                @Override
                public boolean cancel() {
                    return false;
                }
            });

            popup.setCustomContent(vert);

            popup.display();
        }
    }

    /**
     * Lets the user pick one grid size for the current remote's main layout; it casts the activity
     * to RemoteActivity.
     */
    public void popupGridSize(int currentSize) {
        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setTitle(" " + activity.getString(R.string.err_title_info));
        popup.setMessage(getString(R.string.pick_grid_size));
        popup.setOKLeftButton(Utils.ucWords(activity.getString(R.string.apply)));
        popup.setCancelRightButton(activity.getString(R.string.cancel));

        LinearLayout vert = new LinearLayout(activity);
        vert.setOrientation(LinearLayout.VERTICAL);
        LinearLayout horiz = new LinearLayout(activity);
        horiz.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        final SeekBar seekBar = new SeekBar(activity);
        // Progress 0..48 with a +24 offset gives sizes 24..72, so a current size of 40 starts at
        // progress 16.
        seekBar.setMax(48);
        if (activity instanceof NotificationEditorActivity) {
            seekBar.setVisibility(View.GONE);
        }

        final TextView seekBarValue = new TextView(activity);
        seekBarValue.setText(currentSize + "");
        seekBarValue.setTextColor(android.graphics.Color.DKGRAY);
        seekBarValue.setTextSize(16);
        seekBarValue.setTypeface(BaseActivity.FONT_LIGHT);
        seekBarValue.setPadding(0, 0, ApplicationContext.toPx(10), 0);
        horiz.addView(seekBarValue);
        horiz.addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        vert.addView(horiz);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText("" + (progress + 24));
            }
        });
        seekBar.setProgress(currentSize - 24);

        popup.setListner(new IDialogComm() {

            @Override
            public boolean ok() {

                Debug.d("picked size", " " + (seekBar.getProgress() + 24));
                // Digit groups keep their own size. Every other group gets the new size and is
                // flagged as custom.
                for (Group g : ((RemoteActivity) activity).getCurrentRemote().getMainLayout().getGroups()) {
                    if (g.getType() != Group.Type.digits) {
                        g.setGrid_size(seekBar.getProgress() + 24);
                        g.setCustomGridSize(true);
                    }
                }

                // After saving, the same remote is set again on the activity so the screen is
                // rebuilt with the new grid sizes.
                if (activity instanceof RemoteActivity) {
                    if (((RemoteActivity) activity).isEditingWidget) {
                        ((RemoteActivity) activity).saveWidgetButtons();
                    } else {
                        RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                    }
                }
                ((RemoteActivity) activity).setCurrentRemote(((RemoteActivity) activity).currentRemote);

                popup.hide();
                return false;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        });

        popup.setCustomContent(vert);

        popup.display();
    }

    /**
     * For a button backed by an Element, removes the view (except while editing a widget), moves
     * its item to the trash remote and drops the Element from the remote. The Element path does
     * not save the edited remote here; other tags only trigger a save.
     */
    public void deleteButtonFromRemote(View btn, Remote remote) {

        if (btn.getTag() instanceof Element) {
            Element fct = (Element) btn.getTag();
            if (btn.getParent() != null && ((RemoteActivity) activity).isEditingWidget == false) {
                ViewGroup vg = (ViewGroup) btn.getParent();
                vg.removeView(btn);
            }
            Item item = fct.getItem();
            // The item moves only if this remote holds it. It gets a new random id before joining
            // the trash remote. Any failure, such as no remote of kind trash_bin, is swallowed so
            // the element is still removed.
            if (item != null && remote.getItems().contains(item)) {
                remote.getItems().remove(item);

                try {
                    Remote trash = RemoteManager.getRemotesByKind("trash_bin").get(0);
                    item.setId(Utils.randomId());
                    trash.getItems().add(item);
                    RemoteManager.saveRemote(trash);
                } catch (Exception e) {
                }
            }
            remote.removeElement(fct);
        } else {
            // While editing a widget, the save is followed by onResume() to redraw and by clearing
            // the selected button and function.
            if (((RemoteActivity) activity).isEditingWidget) {
                ((RemoteActivity) activity).saveWidgetButtons();
                ((RemoteActivity) activity).onResume();
                ((RemoteActivity) activity).selectedButton = null;
                ((RemoteActivity) activity).selectedFunction = null;
            } else {
                RemoteManager.saveRemote(remote);
            }
        }
    }

    /**
     * Variant for ButtonPlus views. It posts to the main thread a full-screen translucent Dialog
     * that lists the shape drawables from TouchShape.
     */
    public void popupButtonShape(final ButtonPlus btn) {
        if (null == btn.getTag()) {
            Toast.makeText(activity, getText(R.string.cannot_text_empty_btn), Toast.LENGTH_SHORT).show();
        } else {

            handler.post(new Runnable() {
                public void run() {
                    View infoPopupLayout = inflater.inflate(R.layout.popup_seticon_layout, null);

                    // The layout's ok view is relabelled and used as the cancel control that
                    // dismisses the dialog.
                    TextView cancel = (TextView) infoPopupLayout.findViewById(R.id.ok);
                    cancel.setTypeface(BaseActivity.tf_bold);
                    cancel.setText("CANCEL");

                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(infoPopupLayout);
                    dialog.show();

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final ArrayList<String> icons = TouchShape.getShapeList();

                    final GridView gridview = (GridView) infoPopupLayout.findViewById(R.id.grid);
                    gridview.setAdapter(new ImageAdapter(activity, icons));

                    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // The drawable name gives a touch-shape int, and that int gives the
                            // Element.Shape, so the model and the touch area always agree.
                            int shape = TouchShape.getShapeForDrawable(icons.get(position));
                            ((Element) btn.getTag()).setShape(TouchShape.getElementShape(shape));
                            btn.setTouchShape(shape);
                            if (((RemoteActivity) activity).isEditingWidget) {
                                ((RemoteActivity) activity).saveWidgetButtons();
                            } else {
                                RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                            }
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the picker without a listener, so only RemoteActivity screens apply the chosen colour.
     */
    public void showColorPickerPopup(View btn, int type) {
        showColorPickerPopup(btn, type, null);
    }

    /**
     * type picks the target: a button's background or text, or the remote's background, title bar
     * or title text. Colours come from saved swatches, the colour wheel or a typed hex value. A
     * colour not yet in the shown swatches is added to the saved list for that type.
     */
    public void showColorPickerPopup(final View btn, final int type, final ColorButtonListener colorListener) {
        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setOKLeftButton(activity.getString(R.string.ok)).setCancelRightButton(activity.getString(R.string.cancel));
        popup.setTitle(activity.getString(R.string.change_color));

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lpp = new LayoutParams(LayoutParams.MATCH_PARENT, ApplicationContext.toPx(40));
        lpp.leftMargin = ApplicationContext.toPx(3);
        lpp.topMargin = ApplicationContext.toPx(6);
        RelativeLayout spinnerHolder = new RelativeLayout(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            spinnerHolder.setBackgroundDrawable(new MaterialDrawable(activity, "r"));
        else
            spinnerHolder.setBackground(new MaterialDrawable(activity, "r"));
        spinnerHolder.setPadding(0, ApplicationContext.toPx(2), 0, 0);

        Spinner spinner = new Spinner(activity);
        spinner.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        List<String> list = new ArrayList<String>();
        // Button types get a two-entry switcher and remote types a three-entry one. Spinner
        // positions follow the order of the entries added here.
        if (type == ColorsDb.TYPE_BACKGROUND_COLOR || type == ColorsDb.TYPE_FONT_COLOR) {
            list.add(activity.getString(R.string.bg_color));
            list.add(activity.getString(R.string.text_color));
        }
        if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR || type == ColorsDb.TYPE_REMOTE_ACTIONBAR_TEXT || type == ColorsDb.TYPE_REMOTE_BACKGROUND) {
            list.add(activity.getString(R.string.remote_bg_color));
            list.add(activity.getString(R.string.remote_title_color));
            list.add(activity.getString(R.string.remote_title_font_color));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Preselects the entry matching type; for example, TYPE_REMOTE_ACTIONBAR selects position
        // 1.
        if (type == ColorsDb.TYPE_BACKGROUND_COLOR)
            spinner.setSelection(0);
        else if (type == ColorsDb.TYPE_FONT_COLOR)
            spinner.setSelection(1);
        else if (type == ColorsDb.TYPE_REMOTE_BACKGROUND)
            spinner.setSelection(0);
        else if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR)
            spinner.setSelection(1);
        else if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR_TEXT)
            spinner.setSelection(2);

        // The spinner also reports its initial selection. Comparing against this position ignores
        // that call, so only a real switch reacts.
        final int currentPosition = spinner.getSelectedItemPosition();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (currentPosition != position) {
                    // Switching closes this popup and reopens the picker for the chosen type.
                    // Button types keep colorListener, while the remote types go through the
                    // two-argument overload without it.
                    popup.hide();

                    if (type == ColorsDb.TYPE_BACKGROUND_COLOR || type == ColorsDb.TYPE_FONT_COLOR) {
                        if (position == 0) {
                            showColorPickerPopup(btn, ColorsDb.TYPE_BACKGROUND_COLOR, colorListener);
                        } else if (position == 1) {
                            showColorPickerPopup(btn, ColorsDb.TYPE_FONT_COLOR, colorListener);
                        }
                    }

                    if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR || type == ColorsDb.TYPE_REMOTE_ACTIONBAR_TEXT || type == ColorsDb.TYPE_REMOTE_BACKGROUND) {
                        if (position == 0) {
                            showColorPickerPopup(btn, ColorsDb.TYPE_REMOTE_BACKGROUND);
                        } else if (position == 1) {
                            showColorPickerPopup(btn, ColorsDb.TYPE_REMOTE_ACTIONBAR);
                        } else if (position == 2) {
                            showColorPickerPopup(btn, ColorsDb.TYPE_REMOTE_ACTIONBAR_TEXT);
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RelativeLayout.LayoutParams spinnerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        spinnerHolder.addView(spinner, spinnerLp);

        // A light down-arrow label pinned to the right edge marks the spinner as a drop-down,
        // since the spinner's own background is set transparent.
        TextView tv = new TextView(activity);
        tv.setText(activity.getText(R.string.down_arrow));
        tv.setTextColor(android.graphics.Color.LTGRAY);
        tv.setTextSize(18);
        tv.setPadding(0, ApplicationContext.toPx(6), ApplicationContext.toPx(10), 0);
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerHolder.addView(tv, tvLp);

        ll.addView(spinnerHolder, lpp);

        // Hidden until any swatch is long-pressed. Each edit is parsed as a colour and shown on
        // the placeholder swatch; text that fails to parse is ignored, so the swatch keeps the
        // last valid colour.
        final EditText customColorEdit = new EditText(activity);
        customColorEdit.setVisibility(View.GONE);
        customColorEdit.setTextColor(android.graphics.Color.DKGRAY);
        customColorEdit.setHint("Hex color. Example: #1234AF");
        customColorEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    currentButton.setBackgroundColor(Color.parseColor("" + s));
                } catch (Exception e) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                customColorEdit.setVisibility(View.VISIBLE);
                return true;
            }
        };

        // The alpha slider is on so that transparent colours can be chosen; moving the wheel
        // recolours the placeholder swatch.
        final ColorPickerView colorPickerView = new ColorPickerView(activity);
        colorPickerView.setAlphaSliderVisible(true);
        colorPickerView.setAlphaSliderText("transparency");


        ll.addView(colorPickerView, new LayoutParams(LayoutParams.MATCH_PARENT, ApplicationContext.toPx(180)));

        ll.addView(customColorEdit, new LayoutParams(LayoutParams.MATCH_PARENT, ApplicationContext.toPx(40)));

        ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final ColorsDb db = new ColorsDb();

        // Saved colours are read from the type being picked. The custom-colour placeholder is then
        // inserted in front of them.
        final ArrayList<Integer> swatchColors = db.getColors(type);

        // placeholder entry for the custom color button
        swatchColors.add(0, Integer.MAX_VALUE);

        LinearLayout vertical = new LinearLayout(activity);
        vertical.setOrientation(LinearLayout.VERTICAL);
        LinearLayout horizontal = new LinearLayout(activity);
        horizontal.setBaselineAligned(false);
        horizontal.setPadding(ApplicationContext.toPx(8), ApplicationContext.toPx(10), ApplicationContext.toPx(8), 0);

        vertical.addView(horizontal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        // Shared by every swatch and by OK. It reads the swatch colour, maps the swatch tagged
        // transparent to full transparency, applies the colour according to type, closes the popup
        // and records new colours.
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                MaterialButton b = (MaterialButton) v;
                int color = b.getBackgroundColor();
                if (b.getTag() != null && b.getTag().toString().equals("transparent"))
                    color = android.graphics.Color.TRANSPARENT;

                Logger.d("TYPE COLOR " + type);
                // In a RemoteActivity the colour goes into the button's Element as hex, or into
                // the remote's colour theme as an int, and is shown at once. Button types are
                // skipped when btn is null, but the remote is still saved.
                if (activity instanceof RemoteActivity) {
                    if (type == ColorsDb.TYPE_BACKGROUND_COLOR && btn != null) {
                        ((Element) btn.getTag()).setBg_color(Utils.colorToHex(color));
                        UiUtils.setStylePerButton(btn, (Element) btn.getTag(), ((RemoteActivity) activity).currentRemote.getColor_theme());
                    } else if (type == ColorsDb.TYPE_FONT_COLOR && btn != null) {
                        ((Element) btn.getTag()).setFg_color(Utils.colorToHex(color));
                        UiUtils.setStylePerButton(btn, (Element) btn.getTag(), ((RemoteActivity) activity).currentRemote.getColor_theme());
                    } else if (type == ColorsDb.TYPE_REMOTE_BACKGROUND) {
                        ((RemoteActivity) activity).currentRemote.getColor_theme().setScreenBgColorInt(color);
                        ((RemoteActivity) activity).remoteBackgroundHolder.setBackgroundColor(color);
                    } else if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR) {
                        ((RemoteActivity) activity).currentRemote.getColor_theme().setActionBarBgColorInt(color);
                        activity.actionBar.setBackgroundColor(color);
                    } else if (type == ColorsDb.TYPE_REMOTE_ACTIONBAR_TEXT) {
                        ((RemoteActivity) activity).currentRemote.getColor_theme().setActionBarTextColorInt(color);
                    }
                    if (((RemoteActivity) activity).isEditingWidget) {
                        ((RemoteActivity) activity).saveWidgetButtons();
                    } else {
                        RemoteManager.saveRemote(((RemoteActivity) activity).currentRemote);
                    }
                } else if (colorListener != null && activity instanceof NotificationEditorActivity) {
                    // Outside remote screens, only a NotificationEditorActivity with a listener is
                    // told the colour and type; other activities just close the popup.
                    Logger.d("COLOC CHANGED");
                    colorListener.onColorChanged(color, type);
                }

                popup.hide();

                // The colour is added to the saved list only if none of the shown swatches,
                // placeholder included, already has it. Tapping an existing saved swatch therefore
                // adds no duplicate.
                boolean found = false;

                for (int x : swatchColors)
                    if (x == color)
                        found = true;

                if (found == false) {
                    db.addColor(type, color);
                }
            }
        };

        popup.setListner(new IDialogComm() {


            @Override
            public boolean ok() {
                // OK applies whatever the custom swatch currently shows, through the same handler
                // as a tap on a saved swatch. While it still shows the placeholder value nothing was
                // picked, so the popup just closes.
                if (currentButton.getBackgroundColor() == Integer.MAX_VALUE) {
                    popup.hide();
                } else {
                    listener.onClick(currentButton);
                }
                return true;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        });

        // Counts swatches in the current row; a new row starts after the sixth.
        int children = 0;

        for (final Integer i : swatchColors) {

            // Width 0 with weight 1 splits each row equally among its swatches.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ApplicationContext.toPx(40));
            lp.weight = 1;

            lp.leftMargin = 1;
            lp.topMargin = 1;
            MaterialButton v = new MaterialButton(activity);
            v.setOnClickListener(listener);
            v.setOnLongClickListener(longClickListener);
            v.setBackgroundColor(i.intValue());
            v.setBorderForTransparentButtonsEnabled(true);
            // Colours with alpha below 10 are drawn as a white swatch labelled TRANSPARENT and
            // tagged so the click handler applies full transparency. The placeholder,
            // Integer.MAX_VALUE or 0x7FFFFFFF, has alpha 127 and is drawn as is.
            if (Color.alpha(i.intValue()) < 10) {
                v.setText("TRANSPARENT");
                v.setTypeface(BaseActivity.FONT_CONDENSED);
                v.setTextColor(android.graphics.Color.DKGRAY);
                v.setTextSize(6);
                v.setGravity(Gravity.CENTER);
                v.setTag("transparent");
                v.setBackgroundColor(android.graphics.Color.WHITE);
            }
            horizontal.addView(v, lp);
            // ++children > 5 is true on the sixth swatch of a row. With 13 entries the rows hold
            // 6, 6 and 1.
            if (++children > 5) {
                children = 0;
                horizontal = new LinearLayout(activity);
                horizontal.setBaselineAligned(false);
                horizontal.setPadding(ApplicationContext.toPx(8), 0, ApplicationContext.toPx(8), 0);
                vertical.addView(horizontal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Keeps the placeholder swatch, always the first entry, as the target for the wheel,
            // the hex field and OK.
            if (i == Integer.MAX_VALUE) currentButton = v;
        }

        // Every wheel movement recolours the placeholder swatch; OK later applies that colour
        // through the shared click handler.
        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {

            @Override
            public void onColorChanged(int newColor) {
                currentButton.setBackgroundColor(newColor);
            }

        });

        ll.addView(vertical);


        popup.setCustomContent(ll);
        popup.display();
    }

    /**
     * Applies one typeface to each given view in turn.
     */
    public static void setMultipleTypefaces(Typeface tf, TextView... tv) {
        for (TextView t : tv)
            t.setTypeface(tf);
    }

    /**
     * Attaches the same click listener to each given view.
     */
    public static void setMultipleOnClickListeners(View.OnClickListener listener, View... views) {
        for (View v : views)
            v.setOnClickListener(listener);
    }

    /**
     * Wraps code and the function name in a new special Item with a random id, after logging the
     * import event.
     */
    public static void actionShowFLoatingRemote(final Activity ctx, String code, String fct) {

        Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", code, "", "", "");


        final Item func = new Item();
        func.setId(Utils.randomId());
        func.setAction_type(Item.ActionType.special);
        func.setCode1(code);
        func.setFunction(fct);
        // A RemoteActivity that is not editing a widget adds the item to its panel directly. Any
        // other activity, which must be a BaseActivity, gets it through onActivityResult as a
        // one-item "function" list under RESULT_ALLCODES.
        if (ctx instanceof RemoteActivity && ((RemoteActivity) ctx).isEditingWidget == false) {
            ((RemoteActivity) ctx).addFunctionToCurrentRemotePanel(func);
        } else {
            ArrayList<Item> fctCHosen = new ArrayList<Item>();
            fctCHosen.add(func);
            Intent intent = new Intent();
            intent.putExtra("function", fctCHosen);
            Logger.d("SHOW FLOATING 2");
            ((BaseActivity) ctx).onActivityResult(Globals.RESULT_ALLCODES, Activity.RESULT_OK, intent);
            Logger.d("SHOW FLOATING 3");
        }

    }

    public static IDialogComm actionShowHideNotification(final PopupBuilder builder, final Activity ctx, String code, String fct) {

        IDialogComm viewList = new IDialogComm() {

            @Override
            public boolean ok() {

                return true;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        };


        return viewList;
    }

    /**
     * Returns the callback for one import option. ok() hides the chooser and compares importer
     * with localized labels to decide which screen to open, mostly for a result under
     * Globals.RESULT_ALLCODES.
     */
    public static IDialogComm actionImportLocal(final PopupBuilder builder, final Activity ctx, final String importer) {
        IDialogComm viewList = new IDialogComm() {

            @Override
            public boolean ok() {

                builder.hide();

                if (importer.equals(ctx.getString(R.string.import_local_button))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "local_command", "", "", "");
                    Logger.d("Import local command " + ctx.getClass());
                    // Opens the remote list in choose mode with multiple selection allowed; the
                    // extra marks requests made from a remote screen.
                    Intent chooseRemotes = new Intent(ctx, ListRemotes.getIntentClass(ctx));
                    if (ctx instanceof RemoteActivity)
                        chooseRemotes.putExtra("fromRemoteActivity", true);
                    chooseRemotes.putExtra("chooseRemote", "chooseRemote");
                    chooseRemotes.putExtra("function", "anything");
                    chooseRemotes.putExtra("multiple", true);
                    ctx.startActivityForResult(chooseRemotes, Globals.RESULT_ALLCODES);
                }
                if (importer.equals(ctx.getString(R.string.import_macro_button))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "macro_list", "", "", "");
                    Intent selectMacro = new Intent(ctx, MacroListActivity.getIntentClass(ctx));
                    selectMacro.putExtra("chooseRemote", "chooseRemote");
                    Logger.d("POPUPSHELPER MACRO IMPORT");
                    ctx.startActivityForResult(selectMacro, Globals.RESULT_ALLCODES);
                }
                if (importer.equals(ctx.getString(R.string.network_import_asabutton))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "network_commands", "", "", "");
                    Intent selectNetwork = new Intent(ctx, NetworkCommandsListActivity.class);
                    selectNetwork.putExtra("importAsButton", true);
                    ctx.startActivityForResult(selectNetwork, Globals.RESULT_ALLCODES);
                }
                if (importer.equals(ctx.getString(R.string.network_ifttt_task))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "ifttt", "", "", "");
                    Intent addIftttComm = new Intent(ctx, IFTTTConfigurationTriggerActivity.class);
                    ctx.startActivityForResult(addIftttComm, Globals.RESULT_ALLCODES);
                }
                if (importer.equals(ctx.getString(R.string.network_tasker_task))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "tasker", "", "", "");
                    // When no tasks are available only a Toast is shown, and the early return
                    // skips the remaining label checks.
                    if (Utils.getCommandListFromTasker().size() == 0) {
                        Toast.makeText(ctx, ctx.getString(R.string.tasker_no_tasks), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    Intent addTaskerComm = new Intent(ctx, TaskerTasksLists.class);
                    ctx.startActivityForResult(addTaskerComm, Globals.RESULT_ALLCODES);

                }
                if (importer.equals(ctx.getString(R.string.import_record_button))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "record", "", "", "");
                    // Recording casts ctx to RemoteActivity to get a PopupsHandler. From a remote
                    // screen it opens the add-IR-code popup for the blaster named by the intent's
                    // blaster_id extra.
                    PopupsHandler handler = PopupsHandler.get((RemoteActivity) ctx);

                    if (ctx instanceof RemoteActivity)
                        handler.popupAddIrCode(IRFactory.getBlaster(ctx.getIntent().getStringExtra("blaster_id")).getId());
                    else
                        handler.popupAddIrCode(IRFactory.getAnyBlasterWithLearning().getId());
                }
                // Server import uses its own request code. The remote's original id and its
                // blaster are added only when started from a RemoteActivity.
                if (importer.equals(ctx.getString(R.string.import_server_button))) {
                    Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "find_compatible", "", "", "");
                    Intent i = new Intent(ctx, ImportServerButton.class);
                    if (ctx instanceof RemoteActivity) {
                        i.putExtra("id", ((RemoteActivity) ctx).currentRemote.getOriginal_remote_id());
                        if (ctx instanceof RemoteActivity) {
                            i.putExtra("blaster", IRFactory.getBlaster(ctx.getIntent().getStringExtra("blaster_id")).getId());
                        } else {
                            i.putExtra("blaster", IRFactory.getAnyBlasterWithLearning().getId());
                        }
                    }
                    ctx.startActivityForResult(i, RemoteActivity.REQUEST_IMPORT_SERVER_BUTTON);
                }
                return true;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        };
        return viewList;
    }

    /**
     * Callback that logs the event, closes the chooser and opens the wake-on-LAN list for a result
     * under RESULT_ALLCODES.
     */
    public static IDialogComm actionWAL(final PopupBuilder builder, final Activity ctx) {
        IDialogComm viewList = new IDialogComm() {

            @Override
            public boolean ok() {

                Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "wake_on_lan", "", "", "");
                builder.hide();
                Intent computerList = new Intent(ctx, WakeOnLanListActivity.class);
                ctx.startActivityForResult(computerList, Globals.RESULT_ALLCODES);
                return true;
            }

            @Override
            public boolean cancel() {
                return false;
            }
        };
        return viewList;
    }

    /**
     * Logs the navigation event and shows the list of default remotes, with a listener that does
     * nothing after execution.
     */
    public static void chooseRemote(final Activity ctx) {

        Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "show_remote", "", "", "");
        String[] rmts = new String[RemoteManager.getRemotesByKind("default").size()];
        for (int i = 0; i < rmts.length; i++)
            rmts[i] = RemoteManager.getRemotesByKind("default").get(i).getName();


        popupList(new PopupBuilder.OnOtherOptionExecuted() {

            @Override
            public void afterExecution(Enum otherActionType) {

            }

        }

                , ctx);

    }

    /**
     * The builder is hidden as soon as this callback is created, not when ok() runs; ok() then
     * shows the remote list.
     */
    public static IDialogComm actionShowRemote(final PopupBuilder builder, final Activity ctx) {

        if (builder != null) builder.hide();
        IDialogComm viewList = new IDialogComm() {

            @Override
            public boolean ok() {

                Analytics.sendUserEvent("navigation", ctx.getClass().getSimpleName(), "start_button_import", "show_remote", "", "", "");
                String[] rmts = new String[RemoteManager.getRemotesByKind("default").size()];
                for (int i = 0; i < rmts.length; i++)
                    rmts[i] = RemoteManager.getRemotesByKind("default").get(i).getName();


                popupList(new PopupBuilder.OnOtherOptionExecuted() {

                    @Override
                    public void afterExecution(Enum otherActionType) {

                    }

                }

                        , ctx);


                return true;
            }

            @Override
            public boolean cancel() {

                return false;
            }
        };
        return viewList;

    }

    /**
     * Creates a special Item that shows remote rmt. It sets code1 to action_show_remote, puts the
     * remote's path name in code2 and records the remote id as parent.
     */
    public static IDialogComm chooseRemoteActionCommand(final PopupBuilder.OnOtherOptionExecuted listener, final PopupBuilder builder, final Remote rmt,
                                                        final Activity ctx) {
        return new IDialogComm() {

            @Override
            public boolean ok() {
                ArrayList<Item> fcts = new ArrayList<Item>();
                final Item func = new Item();
                func.setAction_type(Item.ActionType.special);
                func.setFunction("SHOW " + rmt.getName());
                func.setCode1("action_show_remote");
                func.setCode2(rmt.getPathName());
                func.setParent_remote_id(rmt.getId());
                fcts.add(func);
                // A RemoteActivity gets the item itself through onActivityResult. Other activities
                // get a clone in a one-item list, set as the activity result with
                // RESULT_SELECT_FCT.
                if (ctx instanceof RemoteActivity) {
                    Intent intent = new Intent();
                    ArrayList<Item> rfcs = new ArrayList<Item>();
                    rfcs.add(func);
                    intent.putExtra("function", rfcs);
                    ((RemoteActivity) ctx).onActivityResult(Globals.RESULT_ALLCODES, Activity.RESULT_OK, intent);
                } else {
                    Logger.d("HERE WITH REMOTE " + rmt.getName());
                    ArrayList<Item> fctCHosen = new ArrayList<Item>();
                    fctCHosen.add(func.clone());
                    Intent intent = new Intent();
                    intent.putExtra("function", fctCHosen);
                    // ListRemotes also returns the function it was opened for and then finishes,
                    // so the result reaches the screen that started it. Other activities process
                    // the result in place.
                    if (ctx instanceof ListRemotes) {
                        intent.putExtra("functionSent", ((ListRemotes) ctx).fct);
                    }
                    ctx.setResult(Globals.RESULT_SELECT_FCT, intent);
                    if (ctx instanceof ListRemotes)
                        ctx.finish();
                    else
                        ((BaseActivity) ctx).onActivityResult(Globals.RESULT_ALLCODES, Activity.RESULT_OK, intent);
                }

                builder.hide();

                return false;
            }

            @Override
            public boolean cancel() {

                builder.hide();

                return false;
            }
        };
    }

    // proxy for importing a new command
    public static void importNewCommandFlow(final Activity ctx, String remoteId, String blasterId) {
        // Null or blank ids are left out of the intent. The REMOTE source flag is set only when
        // started from a RemoteActivity.
        Intent newActivityImport = new Intent(ctx, ImportCommandActivity.class);
        if (ctx instanceof RemoteActivity)
            newActivityImport.putExtra(ImportCommandActivity.SOURCE, ImportCommandActivity.IMPORT_SOURCE.REMOTE);

        if (remoteId != null && !remoteId.trim().equals(""))
            newActivityImport.putExtra("remoteid", remoteId);
        if (blasterId != null && !blasterId.trim().equals(""))
            newActivityImport.putExtra("blasterid", blasterId);

        ctx.startActivityForResult(newActivityImport, Globals.RESULT_ALLCODES);
    }

    /**
     * Adds one list entry per remote of kind default. Each entry is wired to
     * chooseRemoteActionCommand with this builder, so a tap delivers that remote and closes the
     * list.
     */
    public static void popupList(final PopupBuilder.OnOtherOptionExecuted listener,
                                 final Activity ctx) {

        final PopupBuilder builder = new PopupBuilder(ctx, PopupBuilder.TYPE.LIST);
        builder.setTitle("Choose Remote");
        builder.setMessage("Tap the remote you want to be shown on button");
        builder.setCancelRightButton("Cancel");
        ArrayList<PopupBuilder.PopopListItem> itemsList = new ArrayList<PopupBuilder.PopopListItem>();

        for (Remote rmt : RemoteManager.getRemotesByKind("default")) {

            PopupBuilder.PopopListItem itemTo = builder.new PopopListItem(chooseRemoteActionCommand(listener, builder,
                    rmt, ctx), rmt.getName(), PopupBuilder.TYPE_ITEM.NEUTRAL2);

            itemsList.add(itemTo);
        }


        builder.setCustomListPopup(itemsList);
        builder.display();

    }

    /**
     * Collects a model in the first field plus extra text, and sends a missing-device report for
     * brand as a single HTTP request.
     */
    public void showReportPopup(final Context ctx, final String brand) {
        final PopupBuilder popup = new PopupBuilder(ctx, PopupBuilder.TYPE.OK_CANCEL);
        popup.setMessage(getString(R.string.report_message))
                .setTitle(getString(R.string.report_title))
                .setOKLeftButton(getString(R.string.report_ok));
        popup.setCancelRightButton(getString(R.string.cancel));

        popup.setEditorHint(getString(R.string.report_model_hint));
        popup.setHasTwoEditView(true, getString(R.string.report_content_hint));

        popup.addEditView(new PopupBuilder.IDialogDataReturn() {

            @Override
            public boolean ok() {
                popup.hide();

                return true;
            }

            @Override
            public void onDataReturned(String data) {
                // The request runs on a new thread to keep the network call off the UI thread. Its
                // Toasts go through handler back onto the main looper.
                new Thread() {
                    public void run() {
                        // has_anymote becomes true as soon as any configured blaster is an
                        // AnyMoteIR instance.
                        boolean hasAnymote = false;
                        for (IRCommunication ircomm : IRFactory.getAllBlasters()) {
                            if (ircomm instanceof AnyMoteIR) {
                                hasAnymote = true;
                                break;
                            }
                        }
                        // Email, brand and the first field's model text are URL-encoded before
                        // being joined into the query string with the device id.
                        String url = com.cydero.remot.model.Globals.REPORT_MISSING_DEVICE + "?udid=" + ApplicationContext.getUDID() + "&email=" + URLEncoder.encode(ApplicationContext.getEmail(ctx)) + "&brand=" + URLEncoder.encode(brand) + "&model=" + URLEncoder.encode(popup.getEdit1Text()) + "&has_anymote=" + hasAnymote;
                        try {
                            HttpConnectionUtils.readFromUrl(url);
                            Debug.d("REPORT URL  " + url);

                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(ctx, "Report sent", Toast.LENGTH_SHORT).show();
                                }
                            });
                            popup.hide();
                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(ctx, "Report error, please try again", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    ;
                }.start();
            }

            @Override
            public boolean cancel() {
                popup.hide();

                return false;
            }
        });
        popup.display();
    }

    /**
     * Callback for showPopupChooseRemoteForChannel. selectRemote gets the chosen remote's id, and
     * cancel runs when the popup's cancel button is pressed.
     */
    public static interface OnRemoteChannelSelected {
        void selectRemote(String remoteId);

        void cancel();
    }

    /**
     * Shows a spinner of remotes that have digit buttons. Picking one reports its id to the
     * listener and closes the popup.
     */
    public static void showPopupChooseRemoteForChannel(final BaseActivity activity, final OnRemoteChannelSelected listener) {

        final View ll = activity.getLayoutInflater().inflate(R.layout.choose_remote_channel, null);

        final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
        popup.setMessage("Select Origin Remote for your channel");
        popup.setTitle(activity.getString(R.string.information));
        popup.setCancelRightButton(activity.getString(R.string.cancel));

        popup.setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                return false;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                listener.cancel();
                return true;
            }
        });
        popup.setCustomContent(ll);

        popup.display();

        Spinner spinner = (Spinner) ll.findViewById(R.id.remotes_spinner);

        // ids and names are parallel lists. Index 0 is a prompt entry whose id is "NO", so each
        // spinner position maps to the id at the same index.
        final ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        for (Remote rmt : RemoteManager.getRemotesWithDigits()) {
            ids.add(rmt.getId());
            names.add(rmt.getName());
        }

        names.add(0, "Tap and choose Remote");
        ids.add(0, "NO");

        // Both the closed spinner and its drop-down rows get the popup theme's background and text
        // colours and the regular font.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, names) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);

                v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                v.setTypeface(BaseActivity.FONT_REGULAR);
                v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                v.setTypeface(BaseActivity.FONT_REGULAR);
                v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                return v;
            }
        };
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("SPIN", "SELECTED " + ids.get(position));
                // Position 0 is the prompt entry, which the spinner also reports when first laid
                // out, so it is ignored.
                if (position > 0) {
                    listener.selectRemote(ids.get(position));
                    popup.hide();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Notified after a local icon is applied, and only when the activity is a
     * NotificationEditorActivity.
     */
    public static interface IconChangeButtonListener {
        void onIconChanged(View button);
    }

    /**
     * rename receives the entered text after the Element has already been updated and saved.
     */
    public static interface RenameButtonListener {
        void rename(String newName);

        void cancel();
    }

    /**
     * Receives the chosen colour and its ColorsDb type when the picker runs in the notification
     * editor.
     */
    public static interface ColorButtonListener {
        void onColorChanged(int color, int type);
    }
}
