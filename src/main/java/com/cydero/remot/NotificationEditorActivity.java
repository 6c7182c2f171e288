/*
 * Lets the user lay out the buttons of a persistent notification and turn it on or off. The first
 * remote of kind notification is loaded once into notificationRemote. Its cursor group holds the
 * one-row small notification, addressed by x, and its other group holds the three-row, five-column
 * expanded grid, addressed by x and y. Tapping a cell records the selection in selectedButton,
 * selX, selY and selType, and the toolbar laid over the action bar then edits that cell through
 * popups or an activity result. Each rebuild pushes the in-memory remote to NotificationService
 * while the small-state preference is on, and both on/off states live in string preferences.
 */
package com.cydero.remot;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.MaterialSwitcher;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.SeekBarPlus;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.util.Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles its own clicks for the two switches, the page background and both action bar icons in
 * one onClick, telling them apart by view identity.
 */
public class NotificationEditorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference keys for the two switch states; the values stored under them are compared with
     * equals against NOTIF_ON or NOTIF_OFF, so any other text matches neither.
     */
    public static String NOTIFICATION_SMALL_STATE = "small_notif_state";
    public static String NOTIFICATION_EXPANDED_STATE = "small_expanded_state";
    /**
     * Upper bound on the small notification width: seek bar progress 0 to 5 maps to widths 1 to 6,
     * and higher progress leaves the stored width unchanged.
     */
    private static final int SMALL_NOTIFICATION_MAX_ITEMS = 6;
    public static String NOTIF_ON = "on";
    public static String NOTIF_OFF = "off";
    MaterialSwitcher swiSmallNotif, swiExpandedNotif;
    TextView txtNotifSize, txtExpandedNotif, txtSmallNotif;
    SeekBarPlus seekBarSmallNotif;

    /**
     * Loaded in loadNotificationRemotes and changed in place by every edit; it is written to
     * storage only through RemoteManager.saveRemote in onCreate and saveSmallNotifRemote.
     */
    Remote notificationRemote;
    LinearLayout parent;
    /**
     * Cell view last tapped; its tag is the Element shown there, or no tag for an empty cell, and
     * it stays set after the toolbar is hidden.
     */
    View selectedButton;
    /**
     * Edit toolbar over the action bar, created on the first cell tap and null until then, which
     * is why the background click checks it.
     */
    LinearLayout topButtons;
    /**
     * Column, row and kind of the last tapped cell; the toolbar callbacks and onActivityResult
     * place or look up elements by these, so a cell must have been tapped first. selY is 0 for
     * small cells.
     */
    private int selX, selY;
    private NOTIFICATION selType;
    public PopupsHelper popupHelper;

    /**
     * SMALL is the single row stored in the cursor group, LARGE the expanded grid stored in the
     * other group.
     */
    private enum NOTIFICATION {
        SMALL, LARGE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasActionBar(true);
        setContentView(R.layout.notification_editor_activity);
        createActionBar();
        popupHelper = PopupsHelper.get(this);
        // Loads the remote before the views are built, because initViews reads its width and the
        // small-state preference that this call can switch on.
        loadNotificationRemotes();
        initViews();

        // Both builders end by calling refreshNotification, so the service can be started more
        // than once during creation.
        constructSmallNotificationLayout();
        constructExpandedNotificationLayout();
        initNotificationToggleStates();

        // The seek bar is zero-based while the width starts at 1, so width 3 becomes progress 2;
        // this call runs after initViews attached the listener, which maps progress 2 back to
        // width 3 and rebuilds the small row.
        seekBarSmallNotif.setProgress(notificationRemote.getWidgetWidth() - 1);

        if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_ON)) {
            Intent i = new Intent(this, NotificationService.class);
            i.putExtra("remote", notificationRemote);
            startService(i);
        }

        // The remote is marked hidden and saved straight away, so the flag is stored even if the
        // user leaves through the back arrow without saving.
        notificationRemote.setHidden(true);
        RemoteManager.saveRemote(notificationRemote);
    }

    /**
     * Only turns switches off; a switch whose preference reads on keeps the state initViews gave
     * it.
     */
    private void initNotificationToggleStates() {
        if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_OFF)) {
            if (swiSmallNotif.isOn())
                swiSmallNotif.switchState();
        }
        if (retrieveStringFromPreff(NOTIFICATION_EXPANDED_STATE).equals(NOTIF_OFF)) {
            if (swiExpandedNotif.isOn())
                swiExpandedNotif.switchState();
        }
    }

    /**
     * The back arrow and the extra action bar icon both route to this activity's onClick, where
     * the extra icon acts as the save action.
     */
    private void createActionBar() {
        enableActionBarSimple(getString(R.string.notification_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(this);
        actionbarMore.setVisibility(View.VISIBLE);
        AppIcons.setIcon(actionbarMore, "\uf107");
        actionbarMore.setOnClickListener(this);
    }

    /**
     * Takes the first remote of kind notification, so at least one must exist for get(0) to return
     * it.
     */
    void loadNotificationRemotes() {
        notificationRemote = (Remote) RemoteManager.getRemotesByKind("notification").get(0);

        // Adds the two groups the editor reads, cursor for the small row and other for the
        // expanded grid, when the stored remote lacks them; the expanded lookup and add paths rely
        // on the other group being present.
        if (notificationRemote.getGroupByType(Group.Type.cursor) == null) {
            Group g = new Group();
            g.setId(Utils.randomId());
            g.setType(Group.Type.cursor);
            notificationRemote.getMainLayout().getGroups().add(g);
        }
        if (notificationRemote.getGroupByType(Group.Type.other) == null) {
            Group g = new Group();
            g.setId(Utils.randomId());
            g.setType(Group.Type.other);
            notificationRemote.getMainLayout().getGroups().add(g);
        }

        // With no items assigned yet, the small notification is switched on in preferences before
        // initViews reads the state.
        if (notificationRemote.getItems().size() == 0)
            putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_ON);

    }

    void initViews() {
        // Clicks on the page background reach onClick, which hides the edit toolbar and clears the
        // highlight.
        parent = (LinearLayout) findViewById(R.id.parent);
        parent.setOnClickListener(this);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        txtSmallNotif = (TextView) findViewById(R.id.txt_simple_notif);
        txtSmallNotif.setTypeface(FONT_THIN);
        txtSmallNotif.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());

        txtExpandedNotif = (TextView) findViewById(R.id.txt_expanded_notif);
        txtExpandedNotif.setTypeface(FONT_THIN);
        txtExpandedNotif.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());


        txtNotifSize = (TextView) findViewById(R.id.txt_small_notif_size);
        txtNotifSize.setTypeface(FONT_THIN);
        txtNotifSize.setText("Choose notification buttons. Curent size: " + notificationRemote.getWidgetWidth());

        swiSmallNotif = (MaterialSwitcher) findViewById(R.id.toggle_simple_notif);
        swiExpandedNotif = (MaterialSwitcher) findViewById(R.id.toggle_expanded_notif);

        swiSmallNotif.setOnClickListener(this);
        swiExpandedNotif.setOnClickListener(this);

        // Switch positions come from the stored preferences, not from whether the service is
        // running.
        if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_ON)) {
            Logger.d("SMALL NOT ON");
            swiSmallNotif.setOn();
        } else {
            Logger.d("SMALL NOT OFF");
            swiSmallNotif.setOff();
        }
        if (retrieveStringFromPreff(NOTIFICATION_EXPANDED_STATE).equals(NOTIF_ON)) {
            swiExpandedNotif.setOn();
        } else {
            swiExpandedNotif.setOff();
        }

        seekBarSmallNotif = (SeekBarPlus) findViewById(R.id.seeker_small_notif);

        seekBarSmallNotif.setDisplayOffset(0);
        // This first setProgress runs before the listener is attached below, so it rebuilds
        // nothing; onCreate later sets the zero-based value.
        seekBarSmallNotif.setProgress(notificationRemote.getWidgetWidth());
        seekBarSmallNotif.setShowPercentage(false);
        seekBarSmallNotif.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic changes such as the one in onCreate
                // also relabel, send the analytics event and rebuild.
                txtNotifSize.setText("Choose notification buttons. Curent size: " + (progress + 1));
                seekBarSmallNotif.setDisplayOffset(1);
                Analytics.sendUserEvent("config", "notification", "small_size_changed", "" + (progress + 1), "", "", "");
                // Only widths 1 to 6 are stored: progress 2 gives width 3 and a three-cell row,
                // while progress 6 or more updates just the label and the event.
                if (progress <= SMALL_NOTIFICATION_MAX_ITEMS - 1) {
                    // progress is zero-based, the widget width starts at 1
                    progress = progress + 1;
                    notificationRemote.setWidgetWidth(progress);
                    constructSmallNotificationLayout();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Rebuilds the single row from scratch with widgetWidth cells, cell i showing the cursor-group
     * element whose x is i, then pushes the remote to the service when the small state is on.
     */
    void constructSmallNotificationLayout() {
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.layout_small_notif);
        llContainer.setBackgroundColor(notificationRemote.getColor_theme().getButtonBgColorInt());
        llContainer.removeAllViews();
        for (int i = 0; i < notificationRemote.getWidgetWidth(); i++) {

            // Zero width with weight 1 splits the row equally, so width 4 gives four quarter-width
            // cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            llContainer.addView(constructNotifButton(i, 0, NOTIFICATION.SMALL), lp);
        }
        refreshNotification();
    }

    /**
     * Rebuilds the expanded grid as three fixed rows of five equal cells, 15 in all, passing the
     * column as x and the row as y; cells without an element show the plus image.
     */
    void constructExpandedNotificationLayout() {
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.layout_expanded_notif);
        llContainer.setBackgroundColor(notificationRemote.getColor_theme().getActionBarBgColorInt());
        llContainer.removeAllViews();

        for (int j = 0; j <= 2; j++) {
            LinearLayout lineLayout = new LinearLayout(this);
            // Each grid row takes the same height resource as the small notification row.
            LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.notification_small_height));

            lineLayout.setLayoutParams(lpLine);

            for (int i = 0; i <= 4; i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                lineLayout.addView(constructNotifButton(i, j, NOTIFICATION.LARGE), lp);

            }
            llContainer.addView(lineLayout);
        }

        refreshNotification();
    }


    /**
     * Builds one cell and wires its tap. An assigned cell shows its element styled by UiUtils with
     * a transparent background and keeps the element as its tag; an empty cell shows a plus image
     * and gets no tag. Divider lines are dropped on the last column and the bottom edge so only
     * inner borders show.
     */
    RelativeLayout constructNotifButton(final int positionX, final int positionY, final NOTIFICATION notifType) {
        final RelativeLayout button = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.notification_button, null);
        final TextView btnTxt = (TextView) button.findViewById(R.id.btn_txt);
        final ImageView btnImg = (ImageView) button.findViewById(R.id.btn_icon);

        // Text colours are written into the Element itself from the theme, button text for small
        // cells and action bar text for expanded ones, so each rebuild overrides any per-button
        // colour.
        Element currFct = null;
        if (notifType == NOTIFICATION.SMALL) {
            currFct = retrieveFunctionSmallNotifByX(positionX);
            if (currFct != null)
                currFct.setFg_color(notificationRemote.getColor_theme().getButton_text_color());
        } else {
            currFct = retrieveFunctionExpandedNotifByXY(positionX, positionY);
            if (currFct != null) {
                currFct.setFg_color(notificationRemote.getColor_theme().getAction_bar_text_color());
                Logger.d("X = " + positionX + " || Y = " + positionY + " || FCT = " + currFct.getName());
            }
        }

        if (currFct != null) {
            currFct.setBg_color("#00000000");
            String fct = currFct.getName();

            btnTxt.setVisibility(View.VISIBLE);
            // The tag links the cell to its element for the icon editor and for the icon branch of
            // onActivityResult.
            button.setTag(currFct);

            if (fct.trim().equals("")) {

            }
            UiUtils.setStylePerButton(btnTxt, currFct, notificationRemote.getColor_theme());
            btnImg.setVisibility(View.GONE);

        } else {
            btnImg.setVisibility(View.VISIBLE);
            btnTxt.setVisibility(View.GONE);
            btnImg.setImageDrawable(getResources().getDrawable(R.drawable.notification_plus));
        }

        if (notifType == NOTIFICATION.SMALL) {
            // In the small row, width 3 hides the right divider only on x 2; the expanded grid
            // hides it on column 4.
            if (positionX == notificationRemote.getWidgetWidth() - 1) {
                button.findViewById(R.id.right_line).setVisibility(View.GONE);
            }
        } else {
            if (positionX >= 4) {
                button.findViewById(R.id.right_line).setVisibility(View.GONE);
            }
        }

        // The single row never shows bottom lines; the grid shows them except on row 2, the last.
        if (notifType == NOTIFICATION.SMALL) {
            button.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            button.findViewById(R.id.bottom_line1).setVisibility(View.GONE);
        }
        if (notifType == NOTIFICATION.LARGE) {
            if (positionY == 2) {
                button.findViewById(R.id.bottom_line).setVisibility(View.GONE);
                button.findViewById(R.id.bottom_line1).setVisibility(View.GONE);
            }
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Creates the toolbar on the first tap; later taps only make it visible.
                constructEditorForNotification();

                topButtons.setVisibility(View.VISIBLE);

                // Clears the previous cell's highlight so only one cell is marked.
                if (selectedButton != null)
                    selectedButton.setBackgroundColor(Color.parseColor("#00000000"));

                selectedButton = button;
                selX = positionX;
                selY = positionY;

                selType = notifType;

                // A translucent black overlay marks the selection; the background click and the
                // next cell tap reset it to transparent.
                selectedButton.setBackgroundColor(Color.parseColor("#33000000"));
            }
        });

        return button;
    }


    /**
     * Builds the edit toolbar once and lays it over the action bar container, which must be a
     * RelativeLayout for the cast; it starts hidden and cell taps show it. Buttons are added in
     * the order text, icon, colour, re-assign.
     */
    void constructEditorForNotification() {
        if (topButtons == null) {

            LinearLayout topBar = new LinearLayout(this);
            topButtons = topBar;
            topButtons.setVisibility(View.GONE);

            RelativeLayout actionBarContainer = (RelativeLayout) actionBar;
            topBar.setBackgroundColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());
            actionBarContainer.addView(topBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            createTextButton(topBar);
            createIconButton(topBar);
            createColorButton(topBar);
            createReasignButton(topBar);

        }

    }

    /**
     * Starts the command picker; the picked command is handled by the re-assign branch of
     * onActivityResult and placed at selX, selY.
     */
    private void createReasignButton(final LinearLayout topBar) {
        RemoteActivity.createButtonForEditToolbar(NotificationEditorActivity.this, topBar, "\uf126", "re-assign").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PopupsHelper.importNewCommandFlow(NotificationEditorActivity.this, null, null);

            }
        });
    }

    /**
     * Colours apply to the whole notification kind, not the selected cell: an expanded cell
     * changes the theme's action bar colours, a small cell the button colours. colorType 1 sets
     * the background and 2 the text; any other value changes nothing but still rebuilds and hides
     * the toolbar.
     */
    private void createColorButton(final LinearLayout topBar) {
        RemoteActivity.createButtonForEditToolbar(NotificationEditorActivity.this, topBar, "\uf117", "color").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                popupHelper.showColorPickerPopup(selectedButton, ColorsDb.TYPE_BACKGROUND_COLOR, new PopupsHelper.ColorButtonListener() {

                    @Override
                    public void onColorChanged(int changedColor, int colorType) {

                        Logger.d("Changed Color " + changedColor);

                        if (selType.equals(NOTIFICATION.LARGE)) {

                            if (colorType == 1) {
                                Logger.d("BACKG COLOR");
                                notificationRemote.getColor_theme().setAction_bar_bg_color(UiUtils.colorToString(changedColor));
                            }

                            if (colorType == 2) {
                                Logger.d("TXT COLOR");
                                notificationRemote.getColor_theme().setAction_bar_text_color(UiUtils.colorToString(changedColor));
                            }

                            // Rebuilding shows the change, since the container background and
                            // constructNotifButton both read the theme colours again.
                            constructExpandedNotificationLayout();
                        } else {

                            if (colorType == 1) {
                                Logger.d("BACKG COLOR");
                                notificationRemote.getColor_theme().setButton_bg_color(UiUtils.colorToString(changedColor));
                            }

                            if (colorType == 2) {
                                Logger.d("TXT COLOR");
                                notificationRemote.getColor_theme().setButton_text_color(UiUtils.colorToString(changedColor));
                            }
                            constructSmallNotificationLayout();
                        }

                        topBar.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    private void createIconButton(final LinearLayout topBar) {
        RemoteActivity.createButtonForEditToolbar(NotificationEditorActivity.this, topBar, "\uf13f", "icon").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Copies the cell's Element tag onto the text view handed to the popup, so the
                // popup sees the same Element; an empty cell passes no tag.
                selectedButton.findViewById(R.id.btn_txt).setTag(selectedButton.getTag());
                popupHelper.popupButtonIcon(selectedButton.findViewById(R.id.btn_txt), new PopupsHelper.IconChangeButtonListener() {

                    @Override
                    public void onIconChanged(View button) {

                        if (selType.equals(NOTIFICATION.LARGE))
                            constructExpandedNotificationLayout();
                        else
                            constructSmallNotificationLayout();

                        topBar.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    /**
     * Renames the element found at selX and selY rather than the tag; on an empty cell nothing is
     * renamed but the layout is still rebuilt. Cancelling leaves the toolbar showing.
     */
    private void createTextButton(final LinearLayout topBar) {
        RemoteActivity.createButtonForEditToolbar(NotificationEditorActivity.this, topBar, "\uf12d", "text").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                popupHelper.popupRenameButton(selectedButton, new PopupsHelper.RenameButtonListener() {

                    @Override
                    public void rename(String name) {
                        if (selType.equals(NOTIFICATION.LARGE)) {
                            Element fct = retrieveFunctionExpandedNotifByXY(selX, selY);
                            if (fct != null)
                                fct.setName(name);
                            constructExpandedNotificationLayout();
                        } else {
                            Element fct = retrieveFunctionSmallNotifByX(selX);
                            if (fct != null)
                                fct.setName(name);
                            constructSmallNotificationLayout();
                        }

                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });
    }


    /**
     * Returns the first cursor-group element whose x matches, ignoring y, or null; it first adds
     * an empty cursor group if the remote lacks one, so the loop never reads a missing group.
     */
    Element retrieveFunctionSmallNotifByX(int absX) {


        if (notificationRemote.getGroupByType(Group.Type.cursor) == null) {
            Group g = new Group();
            g.setId(Utils.randomId());
            g.setType(Group.Type.cursor);
            notificationRemote.getMainLayout().getGroups().add(g);
        }


        for (Element fct : notificationRemote.getGroupByType(Group.Type.cursor).getElements()) {

            if (fct.getX() == absX) {
                return fct;
            }

        }

        return null;
    }

    /**
     * Returns the first other-group element at the given column and row, or null. The first pass
     * only counts matches for the log line, so a count above 1 there shows several elements at one
     * cell. The other group must exist, as loadNotificationRemotes ensures.
     */
    Element retrieveFunctionExpandedNotifByXY(int absX, int absY) {
        int found = 0;

        for (Element fct : notificationRemote.getGroupByType(Group.Type.other).getElements()) {
            if (fct.getX() == absX && fct.getY() == absY) {
                found++;
            }
        }

        for (Element fct : notificationRemote.getGroupByType(Group.Type.other).getElements()) {

            if (fct.getX() == absX && fct.getY() == absY) {
                Logger.d(" found found found " + absX + ", " + absY + ", count: " + found);
                return fct;
            }
        }

        Logger.d("NOT found found found " + absX + ", " + absY + ", count: " + found);
        return null;
    }

    /**
     * Removes only the first element at the cell and returns it; returning right after remove
     * means the loop never advances past the change, and further elements at the same cell stay.
     */
    Element removeFunctionExpandedNotifByXY(int absX, int absY) {
        for (Element fct : notificationRemote.getGroupByType(Group.Type.other).getElements()) {

            if (fct.getX() == absX && fct.getY() == absY) {
                notificationRemote.getGroupByType(Group.Type.other).getElements().remove(fct);
                return fct;
            }
        }
        return null;
    }


    /**
     * Saves the whole remote, expanded grid included, then pushes it to the service when the small
     * state is on.
     */
    void saveSmallNotifRemote() {

        RemoteManager.saveRemote(notificationRemote);
        refreshNotification();
    }


    @Override
    public void onClick(View v) {

        // The switches are toggled here by calling switchState, so isOn afterwards gives the new
        // state.
        if (v == swiSmallNotif) {
            swiSmallNotif.switchState();
            Analytics.sendUserEvent("config", "notification", "small_enabled", "" + swiSmallNotif.isOn(), "", "", "");
            // Turning the small notification off writes the preference, removes the shown
            // notification by its id, stops the service and disables the automated show and hide
            // Wi-Fi tasks.
            if (!swiSmallNotif.isOn()) {
                putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_OFF);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(NotificationService.NOTIFICATION_SMALL_ID);
                Intent i = new Intent(this, NotificationService.class);
                stopService(i);

                updateAutomatedNotificationTasks();
            } else {
                // disable the automated wifi notification tasks when the small notification is switched on
                disableNotificationTasks();
                putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_ON);
                Intent i = new Intent(this, NotificationService.class);
                i.putExtra("remote", notificationRemote);
                startService(i);


            }

            // The expanded notification is not left on without the small one, so turning small off
            // also turns expanded off.
            if (!swiSmallNotif.isOn()) {
                if (swiExpandedNotif.isOn()) {
                    swiExpandedNotif.switchState();
                    putStringToPreff(NOTIFICATION_EXPANDED_STATE, NOTIF_OFF);
                }

            }

        }

        if (v == swiExpandedNotif) {
            swiExpandedNotif.switchState();
            Analytics.sendUserEvent("config", "notification", "large_enabled", "" + swiExpandedNotif.isOn(), "", "", "");
            if (swiExpandedNotif.isOn()) {
                putStringToPreff(NOTIFICATION_EXPANDED_STATE, NOTIF_ON);

                // Turning expanded on likewise forces small on, in the switch and the preference.
                if (!swiSmallNotif.isOn()) {
                    swiSmallNotif.switchState();
                    putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_ON);

                }
            } else
                putStringToPreff(NOTIFICATION_EXPANDED_STATE, NOTIF_OFF);

            // Starts the service without the in-memory remote, as refreshNotificationFromDisk
            // does.
            Intent i = new Intent(this, NotificationService.class);
            startService(i);

        }

        // A background tap hides the toolbar and clears the highlight, but selectedButton, selX,
        // selY and selType keep their values.
        if (v == parent && topButtons != null) {
            topButtons.setVisibility(View.GONE);

            if (selectedButton != null)
                selectedButton.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // The save action copies both switch positions into preferences, saves the remote, then
        // either offers the Wi-Fi task prompt or finishes.
        if (v == actionbarMore) {

            if (swiSmallNotif.isOn())
                putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_ON);
            else
                putStringToPreff(NOTIFICATION_SMALL_STATE, NOTIF_OFF);


            if (swiExpandedNotif.isOn())
                putStringToPreff(NOTIFICATION_EXPANDED_STATE, NOTIF_ON);
            else
                putStringToPreff(NOTIFICATION_EXPANDED_STATE, NOTIF_OFF);

            saveSmallNotifRemote();

            createSaveAutomatedTaskPopup();

        }

        // The back arrow does not save the remote; it restarts the service without the in-memory
        // remote, cancels the notification and stops the service if the small state is off, and
        // closes.
        if (v == actionBarMenuIcon) {

            refreshNotificationFromDisk();

            if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_OFF)) {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(NotificationService.NOTIFICATION_SMALL_ID);
                Intent i = new Intent(this, NotificationService.class);
                stopService(i);

            }
            finish();
        }
    }

    /**
     * Disables every task whose action is the Wi-Fi connect or disconnect one, whatever function
     * it runs, writing each back under its id; it never re-enables any.
     */
    void disableNotificationTasks() {
        ArrayList<Task> tasks = TaskerService.getAllTasksFromPreff(this);
        for (Task tsk : tasks) {
            if (tsk.getAction().equals("com.cydero.remot.tasks.wifi") || tsk.getAction().equals("com.cydero.remot.tasks.wifi_disconnect")) {
                tsk.setDisabled(true);
                TaskerService.putTaskToPreff(this, tsk, "" + tsk.getId());
            }
        }
    }

    /**
     * Offers, at most once and only on Wi-Fi, to create tasks that show the notification on
     * connecting to the current network and hide it on disconnecting.
     */
    void createSaveAutomatedTaskPopup() {

        // Off Wi-Fi, or when a Wi-Fi connect task already exists, the activity just closes; in the
        // second case the prompt flag is also set to false.
        if (WifiListActivity.isConnectedToWiFi(this)) {

            Iterator<Task> itrt = TaskerService.getAllTasksFromPreff(this).iterator();
            while (itrt.hasNext()) {
                Task tsk = itrt.next();
                if (tsk.getAction().equals("com.cydero.remot.tasks.wifi")) {
                    putStringToPreff("notification_wifiTask_prompt", "false");
                    Debug.d("TASK CONNECT WIFI EXISTS FINISH");
                    finish();
                    return;
                }
            }

            // The prompt shows only while the stored flag is the empty string, and the flag is set
            // to false right after display, so it is offered once. Accepting finishes the
            // activity; cancelling only hides the popup and keeps the activity open.
            if (retrieveStringFromPreff("notification_wifiTask_prompt").equals("")) {
                final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
                popup.setMessage(getString(R.string.notification_save_astask_message)).setTitle(getString(R.string.notification_save_astask_title)).setOKLeftButton(
                        getString(R.string.notification_save_astask_create));
                popup.setCancelRightButton(getString(R.string.notification_save_astask_cancel));
                popup.setListner(new IDialogComm() {
                    @Override
                    public boolean ok() {
                        Item wifiFunction = new Item();
                        wifiFunction.setAction_type(Item.ActionType.special);
                        wifiFunction.setCode1("action_show_notif");
                        wifiFunction.setFunction(getString(R.string.notification_show));

                        // Both tasks store the current SSID, so they apply only
                        // to the network connected when the prompt was accepted.
                        Task tsk = new Task();
                        tsk.setName(getString(R.string.notification_wifi_task));
                        tsk.setId(System.currentTimeMillis());
                        tsk.setAction("com.cydero.remot.tasks.wifi");
                        tsk.setFunction(wifiFunction);
                        tsk.setExtraString(WifiListActivity.getCurrentSsid(getApplicationContext()));
                        Logger.d("save task wifi ssid " + WifiListActivity.getCurrentSsid(getApplicationContext()));
                        TaskerService.putTaskToPreff(NotificationEditorActivity.this, tsk, "" + tsk.getId());

                        Item hideFunction = new Item();
                        hideFunction.setAction_type(Item.ActionType.special);
                        hideFunction.setCode1("action_hide_notif");
                        hideFunction.setFunction(getString(R.string.notification_hide));

                        Task tskD = new Task();
                        tskD.setName(getString(R.string.notification_wifi_task_hide));
                        // The hide task takes the next id, so a show task with id 5000 gets a hide
                        // task with id 5001; each is stored under its id as a string key.
                        tskD.setId(tsk.getId() + 1);
                        tskD.setAction("com.cydero.remot.tasks.wifi_disconnect");
                        tskD.setFunction(hideFunction);
                        tskD.setExtraString(WifiListActivity.getCurrentSsid(getApplicationContext()));
                        TaskerService.putTaskToPreff(NotificationEditorActivity.this, tskD, "" + tskD.getId());

                        popup.hide();
                        finish();
                        return true;
                    }

                    @Override
                    public boolean cancel() {
                        popup.hide();
                        return false;
                    }
                });
                popup.display();
                putStringToPreff("notification_wifiTask_prompt", "false");
            } else
                finish();
        } else
            finish();
    }

    /**
     * Handles two results, an icon path and a re-assigned command; either yields an Element that
     * is placed at selX, selY in the group of selType. A cancelled result does nothing, and the
     * others end with refreshNotification unless the re-assign data is unusable.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Element returnedFunction = null;

        if (resultCode != RESULT_CANCELED) {
            if (resultCode == ChooseIconForChannelActivity.RESULT) {

                String path = (String) data.getSerializableExtra(ChooseIconForChannelActivity.RESULT_PATH);
                Logger.d("chosen icon path " + path);

                // Icons are stored as the element name, so path a.png becomes an img tag whose src
                // is a.png; the element is the selected cell's tag, so that cell must hold one.
                String newImg = "<img src=\"" + path + "\">";
                returnedFunction = (Element) selectedButton.getTag();
                returnedFunction.setName(newImg);

            }

            // re-assign flow result
            if (requestCode == Globals.RESULT_ALLCODES) {

                // The picker may return one Item or a list; only the first list entry is used, and
                // a null or empty list returns early without refreshing.
                if (data != null) {
                    Item fctCHosen;
                    Serializable receivedData = data.getSerializableExtra("function");
                    if (receivedData instanceof Item) {
                        fctCHosen = (Item) receivedData;
                    } else {
                        @SuppressWarnings("unchecked")
                        ArrayList<Item> fctArray = (ArrayList<Item>) receivedData;
                        if (fctArray == null) {
                            return;
                        }
                        if (fctArray.size() > 0)
                            fctCHosen = fctArray.get(0);
                        else
                            return;
                    }
                    if (fctCHosen == null)
                        return;
                    // The chosen Item is added to the remote's items and wrapped in a new Element.
                    notificationRemote.getItems().add(fctCHosen);
                    returnedFunction = Element.createForItem(notificationRemote, fctCHosen);
                }
            }

            if (returnedFunction != null) {

                returnedFunction.setBg_color("#00000000");
                returnedFunction.setX(selX);
                if (selType.equals(NOTIFICATION.LARGE)) {
                    returnedFunction.setY(selY);

                    // Only the first element at the cell is removed; if it is the one being
                    // placed, as after an icon change, it is removed and added back, leaving it
                    // there once.
                    removeFunctionExpandedNotifByXY(selX, selY);

                    notificationRemote.getGroupByType(Group.Type.other).getElements().add(returnedFunction);
                    selectedButton.setTag(returnedFunction);

                    constructExpandedNotificationLayout();
                } else {

                    Element fct = retrieveFunctionSmallNotifByX(selX);

                    // Small cells drop every element at the column, looping until the lookup
                    // returns null, so the new element is the only one at that x.
                    while (fct != null) {

                        notificationRemote.getGroupByType(Group.Type.cursor).getElements().remove(fct);

                        fct = retrieveFunctionSmallNotifByX(selX);

                    }
                    notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(returnedFunction);
                    selectedButton.setTag(returnedFunction);
                    constructSmallNotificationLayout();
                }

                // topButtons exists here, since the cell tap that set the selection created it.
                topButtons.setVisibility(View.GONE);
            }

            refreshNotification();
        }
    }

    /**
     * Sends the in-memory remote as the remote extra, so the service gets edits not yet saved;
     * nothing is sent while the small state is off.
     */
    void refreshNotification() {
        if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_ON)) {
            Intent i = new Intent(this, NotificationService.class);
            i.putExtra("remote", notificationRemote);
            startService(i);
        }
    }

    /**
     * Starts the service with no remote extra, unlike refreshNotification; used by the back arrow.
     */
    void refreshNotificationFromDisk() {
        if (retrieveStringFromPreff(NOTIFICATION_SMALL_STATE).equals(NOTIF_ON)) {
            Intent i = new Intent(this, NotificationService.class);
            startService(i);
        }
    }

    /**
     * Disables only Wi-Fi connect tasks that show the notification and disconnect tasks that hide
     * it, and only while the small switch is off; every task must have a function with a code,
     * since these are read without null checks.
     */
    void updateAutomatedNotificationTasks() {

        ArrayList<Task> tasks = TaskerService.getAllTasksFromPreff(this);
        for (Task tsk : tasks) {

            String tskType = tsk.getFunction().getCode1();
            if ((tsk.getAction().equals("com.cydero.remot.tasks.wifi") && tskType.equals("action_show_notif"))
                    || (tsk.getFunction().getCode1().equals("action_hide_notif") && tsk.getAction().equals("com.cydero.remot.tasks.wifi_disconnect"))) {

                if (!swiSmallNotif.isOn()) {
                    if (!tsk.isDisabled()) {
                        // Tasks already disabled are not rewritten.
                        tsk.setDisabled(true);
                        TaskerService.putTaskToPreff(this, tsk, "" + tsk.getId());
                    }
                }
            }
        }
    }
}
