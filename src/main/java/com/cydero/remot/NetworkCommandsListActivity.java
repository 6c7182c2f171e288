/*
 * Lists the items of the first remote of kind "network_commands", sorted, and lets the user add,
 * edit or delete them, or pick one and hand it back to the caller when started with the
 * "importAsButton" extra. onCreate builds the views and wires the row click handler. onResume
 * reloads the list from RemoteManager and rebuilds the adapter, so changes made in
 * NetworkCommandCreateNewActivity show up on return. A row tap stores the item in
 * currentNetCommand, which the edit and delete dialog callbacks later read. The add button opens a
 * type menu whose choice seeds newRemoteFunction before the editor opens.
 */
package com.cydero.remot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NetworkCommandsListActivity extends BaseActivity implements View.OnClickListener {
    protected ListView listViewNetworkComm;
    protected ArrayList<Item> networkCommands = null;
    NetworkCommandsAdapter adapter;
    FloatingActionButton addNetCommButton;
    RelativeLayout parent;
    View layoutHint;
    String networkName = "";
    /**
     * Assigned on every row tap; the edit and delete callbacks act on whatever it holds at the
     * moment their dialog button is pressed.
     */
    Item currentNetCommand = new Item(); //for edit and delete

    int index = 0;
    boolean chooseRemote = false;
    boolean isImportAsButton = false;
    boolean isNewNetworkFunction = false;
    /**
     * Replaced by createRemoteFunction each time a type is picked from the add menu, then sent to
     * the editor as the "function" extra.
     */
    private Item newRemoteFunction = new Item();

    @Override
    protected void onCreate(Bundle bi) {
        super.onCreate(bi);
        setHasActionBar(true);
        setContentView();
        initActionBar();
        enableActionBarSimple(getResources().getString(R.string.networkComm_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(this);
        // Loads the list here; onResume runs after onCreate and loads it again before building the
        // adapter, so the adapter exists before any row can be tapped.
        retrieveNetCommands();

        // Decides what a row tap does: false opens the edit/delete menu, true returns the tapped
        // command to the caller.
        isImportAsButton = getIntent().getBooleanExtra("importAsButton", false);

        listViewNetworkComm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps networkCommands after sorting, so the position maps into the
                // sorted order shown on screen.
                currentNetCommand = adapter.getItem(position);
                if (!isImportAsButton) {
                    //edit or delete command
                    PopupBuilder popupBuilder = new PopupBuilder(NetworkCommandsListActivity.this, PopupBuilder.TYPE.LIST);
                    popupBuilder.setMessage(getString(R.string.network_createNet));

                    ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<>();
                    PopupBuilder.PopopListItem item0 = Objects.requireNonNull(popupBuilder).new PopopListItem(viewNetworkCommand(popupBuilder),
                            getString(R.string.network_edit_command), PopupBuilder.TYPE_ITEM.POSITIVE);
                    items.add(item0);

                    item0 = popupBuilder.new PopopListItem(deleteNetworkCommand(popupBuilder),
                            getString(R.string.network_delete_command), PopupBuilder.TYPE_ITEM.NEGATIVE);
                    items.add(item0);

                    popupBuilder.setCustomListPopup(items);
                    popupBuilder.display();
                } else {
                    // In import mode the result carries a clone of the tapped item under
                    // "function" with Globals.RESULT_ALLCODES, and the activity finishes instead
                    // of showing the menu.
                    Intent returnNetwork = new Intent();
                    returnNetwork.putExtra("function", currentNetCommand.clone());
                    setResult(Globals.RESULT_ALLCODES, returnNetwork);
                    finish();
                }
            }
        });
        enableEditActionWithSearch();

    }


    /**
     * Builds the callback for the "edit" menu entry: ok hides the menu and opens the editor on
     * currentNetCommand with isNew false; cancel does nothing and returns false.
     */
    IDialogComm viewNetworkCommand(final PopupBuilder builder) {
        IDialogComm viewList = new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                Intent i = new Intent(NetworkCommandsListActivity.this, NetworkCommandCreateNewActivity.class);
                i.putExtra("function", currentNetCommand);
                i.putExtra("isNew", false);
                isNewNetworkFunction = false;
                startActivity(i);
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
     * Builds the callback for the "delete" menu entry: ok hides the menu and opens a second
     * OK/cancel popup asking the user to confirm before anything is removed.
     */
    IDialogComm deleteNetworkCommand(final PopupBuilder builder) {
        IDialogComm viewList = new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                String currString;
                // The label is the trimmed function name, or code1 when that name is blank; for
                // example a function of "  Power " gives "Power". getFunction() is trimmed
                // directly, so it must not be null.
                if (!currentNetCommand.getFunction().trim().equals(""))
                    currString = currentNetCommand.getFunction().trim();
                else
                    currString = currentNetCommand.getCode1();
                PopupBuilder okcancel = new PopupBuilder(NetworkCommandsListActivity.this, PopupBuilder.TYPE.OK_CANCEL);
                okcancel.setOKLeftButton(getString(R.string.network_popupdelete_confirm));
                // The label replaces the "XX" placeholder in the confirmation text.
                okcancel.setMessage(getString(R.string.network_delete_check).replace("XX", currString));
                okcancel.setListner(new IDialogComm() {
                    @Override
                    public boolean ok() {
                        okcancel.hide();
                        // Takes the first remote of kind "network_commands", so at least one such
                        // remote must exist; the command is matched for removal through Item's
                        // equals.
                        Remote netComm = (Remote) RemoteManager.getRemotesByKind("network_commands").get(0);
                        netComm.getItems().remove(currentNetCommand);
                        RemoteManager.saveRemote(netComm);
                        // After the stored remote is saved, the command is also removed from the
                        // list backing the adapter, and the rows are redrawn.
                        networkCommands.remove(currentNetCommand);
                        adapter.notifyDataSetChanged();
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        okcancel.hide();
                        return false;
                    }
                });
                okcancel.display();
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
     * Creates a new adapter over networkCommands on every call (from onResume), and shows the hint
     * layout only when the list is empty.
     */
    protected void setAdapter() {
        OnTaskEnabledTogglePress onEventEnabledTogglePress = new OnTaskEnabledTogglePress() {
            public void onTaskToggle(int taskPos, boolean isEnabled) {
            }
        };
        adapter = new NetworkCommandsAdapter(this, networkCommands);
        listViewNetworkComm.setAdapter(adapter);
        if (networkCommands.size() == 0) {
            layoutHint.setVisibility(View.VISIBLE);
        } else
            layoutHint.setVisibility(View.GONE);

    }


    /**
     * Reads the items of the first "network_commands" remote and sorts that list in place by
     * Item's natural ordering; get(0) needs at least one such remote.
     */
    protected void retrieveNetCommands() {
        networkCommands = ((Remote) RemoteManager.getRemotesByKind("network_commands").get(0)).getItems();
        Collections.sort(networkCommands);
    }

    /**
     * Shows the add menu with four entries: raw TCP, raw UDP, HTTP GET and HTTP POST; each entry's
     * callback receives its own localized label.
     */
    private void showNetworkOptions() {
        PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.LIST);

        builder.setMessage(getString(R.string.automatedtask_message_new)).setTitle(getString(R.string.err_title_info));

        ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<>();
        PopupBuilder.PopopListItem item0 = Objects.requireNonNull(builder).new PopopListItem(createNetComm(builder, getString(R.string.network_raw_tcp)),
                getString(R.string.network_raw_tcp), PopupBuilder.TYPE_ITEM.POSITIVE);
        items.add(item0);

        item0 = builder.new PopopListItem(createNetComm(builder, getString(R.string.network_raw_udp)),
                getString(R.string.network_raw_udp), PopupBuilder.TYPE_ITEM.NEUTRAL);
        items.add(item0);

        item0 = builder.new PopopListItem(createNetComm(builder, getString(R.string.network_http_get)),
                getString(R.string.network_http_get), PopupBuilder.TYPE_ITEM.NEUTRAL2);
        items.add(item0);

        item0 = builder.new PopopListItem(createNetComm(builder, getString(R.string.network_http_post)),
                getString(R.string.network_http_post), PopupBuilder.TYPE_ITEM.POSITIVE);
        items.add(item0);

        builder.setCustomListPopup(items);
        builder.display();

    }

    /**
     * ok hides the menu, builds a new item from the chosen label, then opens the editor with isNew
     * true; cancel returns false and changes nothing.
     */
    public IDialogComm createNetComm(final PopupBuilder builder, final String command) {
        IDialogComm viewList = new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();

                createRemoteFunction(command);
                Intent i = new Intent(NetworkCommandsListActivity.this, NetworkCommandCreateNewActivity.class);
                i.putExtra("function", newRemoteFunction);
                i.putExtra("isNew", true);
                isNewNetworkFunction = true;
                startActivity(i);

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
     * Builds a new item with a random id and the special action type, and maps the localized menu
     * label back to a fixed code1 key by comparing it with the same string resources.
     */
    private void createRemoteFunction(String command) {
        Item rmtFct = new Item();
        rmtFct.setId(Utils.randomId());
        rmtFct.setAction_type(Item.ActionType.special);
        Logger.d("ID FOR THE NEW FUNCTION " + rmtFct.getId());

        // The four checks are independent; a label that matches none of them leaves code1 unset,
        // and that value is what the analytics event then reports.
        if (command.equals(getString(R.string.network_raw_tcp))) {
            rmtFct.setCode1("network_raw_tcp");
        }
        if (command.equals(getString(R.string.network_raw_udp))) {
            rmtFct.setCode1("network_raw_udp");
        }
        if (command.equals(getString(R.string.network_http_get))) {
            rmtFct.setCode1("network_http_get");
        }
        if (command.equals(getString(R.string.network_http_post))) {
            rmtFct.setCode1("network_http_post");
        }


        Analytics.sendUserEvent("config", "net_cmds", "start_add", rmtFct.getCode1(), "", "", "");

        newRemoteFunction = rmtFct;

    }

    /**
     * Handles both the add button and the action bar back arrow, which behaves like the system
     * back key.
     */
    @Override
    public void onClick(View v) {
        if (v == addNetCommButton)
            showNetworkOptions();

        if (v == actionBarMenuIcon) {
            onBackPressed();
        }
    }


    /**
     * Inflates the layout, caches the list, hint and add button, and applies theme colors and
     * fonts; onCreate calls it before touching any of these views.
     */
    public void setContentView() {
        setContentView(R.layout.layout_network_comm_act);
        listViewNetworkComm = (ListView) findViewById(R.id.listCommands);
        listViewNetworkComm.setVisibility(View.VISIBLE);
        listViewNetworkComm.setDivider(null);

        layoutHint = findViewById(R.id.layout_hint);
        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        addNetCommButton = (FloatingActionButton) findViewById(R.id.addButton);
        addNetCommButton.setVisibility(View.VISIBLE);
        addNetCommButton.setOnClickListener(this);

        TextView info = (TextView) findViewById(R.id.layout_info);
        TextView text = (TextView) findViewById(R.id.layout_hint_text);
        text.setText(getString(R.string.networkCom_hint));

        info.setTypeface(BaseActivity.FONT_THIN);
        text.setTypeface(BaseActivity.FONT_THIN);
    }

    /**
     * Reloading here is what makes new, edited or deleted commands appear after returning from the
     * editor.
     */
    @Override
    protected void onResume() {
        super.onResume();
        retrieveNetCommands();
        setAdapter();
    }

    /**
     * Renders each Item as a device_row with a fixed icon and the command's label.
     */
    private class NetworkCommandsAdapter extends ArrayAdapter<Item> {
        Context ctx;

        public NetworkCommandsAdapter(Activity context, List<Item> objects) {
            super(context, R.layout.device_row, objects);
            ctx = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceView devView;
            View rowView = convertView;
            // New rows are inflated, given the settings_list_row height and styled once, and the
            // DeviceView holder is kept as the row's tag; recycled rows only fetch that holder.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.device_row, null);

                float rowHeight = ctx.getResources().getDimension(R.dimen.settings_list_row);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) rowHeight);
                rowView.setLayoutParams(lp);


                devView = new DeviceView();

                devView.title = (TextView) rowView.findViewById(R.id.title);
                devView.icon = (TextView) rowView.findViewById(R.id.eye);

                devView.icon.setVisibility(View.VISIBLE);
                devView.icon.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
                AppIcons.setIcon(devView.icon, "\uf166");

                devView.title.setGravity(Gravity.LEFT);
                devView.title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
                devView.title.setTypeface(BaseActivity.FONT_REGULAR);


                MaterialDrawable rowBg = new MaterialDrawable(ctx, "rt");
                // setBackground exists only from Jelly Bean on, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    rowView.setBackgroundDrawable(rowBg);
                else
                    rowView.setBackground(rowBg);


                rowView.setTag(devView);
            } else {
                devView = (DeviceView) rowView.getTag();
            }


            // When the holder or data is missing, convertView is returned as is, without setting
            // any text.
            if (devView == null || devView.title == null || networkCommands == null || networkCommands.size() < position || networkCommands.get(position) == null)
                return convertView;

            String currString;
            // Uses the same label rule as the delete prompt: trimmed function name, else code1.
            if (!networkCommands.get(position).getFunction().trim().equals(""))
                currString = networkCommands.get(position).getFunction().trim();
            else
                currString = networkCommands.get(position).getCode1();
            devView.title.setText(currString);
            return rowView;
        }

    }


    /**
     * Holds the icon and title views of one row so recycled rows skip findViewById.
     */
    protected static class DeviceView {
        protected TextView icon, title;
    }

    public interface OnTaskEnabledTogglePress {
        public void onTaskToggle(int taskPos, boolean isEnabled);
    }
}
