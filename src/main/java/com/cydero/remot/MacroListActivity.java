/*
 * Lists the user's saved macros, which are the items of the first remote of kind "macros", and
 * lets the user create, rename, duplicate, delete or edit them, or hand one back to the calling
 * screen. onResume reloads and sorts that item list and rebuilds the adapter over it. Every option
 * dialog acts on the shared field currentMacro, so it must be set before a dialog opens. Editing
 * goes out to MacroFunctionsActivity and comes back through onActivityResult, which merges the
 * returned item, saves, and then either returns it to the caller or offers to assign it to a
 * remote. Every change to the list is followed by saveMacros.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.GoagalAnalytics;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.MacrosAdapter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.tablet.TabListMacros;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class MacroListActivity extends BaseActivity {
    /**
     * Intent extra key; when it is present, onCreate opens the create popup with the extra's value
     * prefilled as the name.
     */
    public static String OPEN_MACROS_FLAG = "OPEN_MACROS";
    String macroName = "";
    MacrosAdapter adapter;
    FloatingActionButton addButton;
    ListView listMacros;
    int index = 0;
    /**
     * Set when the launching intent carries any non-null "chooseRemote" string. In that mode,
     * tapping a macro or finishing an edit returns a copy to the caller, and no options or assign
     * popup is shown.
     */
    boolean chooseRemote = false;
    ImageView help;


    /**
     * The macro that the open dialog or the editor works on. It is set by a list tap, by creation,
     * by rename and by an edit result.
     */
    protected Item currentMacro;

    /**
     * Holds the macros as its item list; it stays null until retrieveMacros runs.
     */
    private Remote macroRemote;
    /**
     * Main-looper handler, used to post the options popup and the delayed prefill of the create
     * popup.
     */
    private Handler h = null;

    private LayoutInflater inflater;
    private RelativeLayout hint;
    TextView title;
    private RelativeLayout parent;

    /**
     * Spinner entries: index 0 is a placeholder, and index i stands for default-kind remote i-1.
     */
    ArrayList<String> remoteNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView();
        enableActionBarSimple(getResources().getString(R.string.list_macro_title));

        h = new Handler(Looper.getMainLooper());
        inflater = LayoutInflater.from(this);
        listMacros = (ListView) findViewById(R.id.listView);
        hint = (RelativeLayout) findViewById(R.id.layout_hint);
        addButton = (FloatingActionButton) findViewById(R.id.addButton);
        parent = (RelativeLayout) findViewById(R.id.parent);
        listMacros.setDivider(null);

        TextView info = (TextView) hint.findViewById(R.id.layout_info);
        TextView text = (TextView) hint.findViewById(R.id.layout_hint_text);
        info.setTypeface(FONT_THIN);
        text.setTypeface(FONT_THIN);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        // Init loading ....
        showLoading();
        if(getIntent().getStringExtra("chooseRemote") != null) {
            chooseRemote = true;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode there can be at most one macro.
                if(macroRemote != null && macroRemote.getItems().size() > 0 && ApplicationContext.isDemo()) {
                    showUpgradeScreen(Upgrade.MACROS);
                }else {
                    createEnterNamePopup(true);
                }
            }
        });

        listMacros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position is used on the adapter here and directly on macroRemote's
                // items in choose mode below.
                currentMacro = adapter.getItem(position);
                if(!chooseRemote){
                    PopupBuilder.OnOtherOptionExecuted afterExec = new PopupBuilder.OnOtherOptionExecuted() {
                        @Override
                        public void afterExecution(Enum otherActionType) {
                            Logger.d("# macro action finished execution");
                        }
                    };
                    showMacroOptions(afterExec);
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("function", macroRemote.getItems().get(position).clone());
                    // The chosen macro goes back to the caller under "function" with the
                    // RESULT_ALLCODES result code.
                    setResult(Globals.RESULT_ALLCODES, intent);
                    finish();
                }


            }
        });
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //IF OPEN FROM ALEXA
        String command = getIntent().getStringExtra(OPEN_MACROS_FLAG);
        if (command != null) {
            createEnterNamePopupWithName(getIntent().getStringExtra(OPEN_MACROS_FLAG));
        }
        showHelpButton("screen_list_macros");
        // Macros are loaded here because onResume has not run yet, and the add button's demo check
        // reads macroRemote; performClick then runs that listener at once and opens the name
        // popup.
        if(getIntent().getBooleanExtra("create", false)){
            retrieveMacros();
            addButton.performClick();
        }


    }

    /**
     * Called from onCreate to inflate the list layout before any findViewById.
     */
    public void setContentView() {
        setContentView(R.layout.macros_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that changes saved by other screens appear; the adapter is
        // rebuilt after the reload so it wraps the current item list.
        retrieveMacros();
        setAdapter();

    }

    void setAdapter() {
        // Precondition: retrieveMacros must have run first, because the adapter wraps
        // macroRemote's live item list, so later list edits only need notifyDataSetChanged.
        adapter = new MacrosAdapter(this, macroRemote.getItems());
        listMacros.setAdapter(adapter);
    }

    void retrieveMacros() {
        // Takes the first remote of kind "macros"; get(0) throws if none exists.
        macroRemote = RemoteManager.getRemotesByKind("macros").get(0);
        Logger.d("how many macros ? " + macroRemote.getItems().size());
        if (macroRemote.getItems().size() == 0) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }
        // Sorts in place by Item's natural order, so adapter positions follow the sorted list.
        Collections.sort(macroRemote.getItems());
        // Ends the loading indicator started in onCreate.
        dismissLoading();

    }

    void saveMacros() {
        // Persists the whole macros remote, all items included.
        RemoteManager.saveRemote(macroRemote);
    }

    /**
     * Opens the create popup at once, then sets the name field and a confirmation message 1000 ms
     * later; name "Lights" gives the alexa_create_macro text followed by " 'Lights' ?".
     */
    private void createEnterNamePopupWithName(final String name){
        final PopupBuilder builder = createEnterNamePopup(true);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                builder.setEdit1Text(name);
                builder.getPopupMessage().setText(getString(R.string.alexa_create_macro) + " '" + name + "' ?");
            }
        }, 1000);
    }

    /**
     * createNew true builds the create dialog; false builds a rename dialog for currentMacro. The
     * popup is shown before it is returned, so callers can still change its fields.
     */
    private PopupBuilder createEnterNamePopup(final boolean createNew) {
        final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
        if (createNew) {
            popup.setMessage(getString(R.string.enter_name_newMacro)).setTitle(getString(R.string.err_title_info));
            popup.setOKLeftButton(getString(R.string.create_macro)).setCancelRightButton(getString(R.string.cancel));

        } else {
            popup.setTitle(getString(R.string.macro_rename_title) + " " + currentMacro.getFunction()).setMessage(getString(R.string.macro_rename_mess));
            popup.setOKLeftButton(getString(R.string.macro_rename_ok)).setCancelRightButton(getString(R.string.cancel));

        }
        popup.setEditorHint(getString(R.string.create_macro_name));
        popup.addEditView(new PopupBuilder.IDialogDataReturn() {
            @Override
            public boolean ok() {
                Toast.makeText(MacroListActivity.this, getString(R.string.enter_name_newMacro), Toast.LENGTH_SHORT).show();
                return true;
            }


            @Override
            public boolean cancel() {
                popup.hide();
                return false;
            }

            @Override
            public void onDataReturned(String data) {
                // Null, empty or whitespace-only input (for example "  ", which trims to length 0)
                // leaves the popup open and shows a toast.
                if((data == null || data.trim().length() == 0)) {
                    Toast.makeText(MacroListActivity.this, getString(R.string.enter_name_newMacro), Toast.LENGTH_SHORT).show();
                } else {
                    popup.hide();
                    if (createNew) {


                        Analytics.sendUserEvent("config", "macros", "start_add",
                                data, "", "", "");
                        // macroName keeps the raw text, while the stored function name and
                        // analytics use the trimmed form.
                        macroName = data;
                        Item newMacro = new Item();
                        newMacro.setId(Utils.randomId());
                        newMacro.setAction_type(Item.ActionType.macro);
                        newMacro.setFunction(macroName.trim());
                        GoagalAnalytics.get(MacroListActivity.this).sendUserEvent("saved_macro",
                                "" + macroName.trim());
                        macroRemote.getItems().add(newMacro);
                        currentMacro = newMacro;
                        // Saved before the editor opens, so the new empty macro stays stored even
                        // if the edit is cancelled.
                        saveMacros();
                        goToMacro(true);


                    } else {
                        // Rename swaps in a clone carrying the untrimmed new name. It needs
                        // currentMacro to still be in the list (indexOf would give -1 and remove
                        // would throw). The clone is appended at the end and is not re-sorted
                        // until the next retrieveMacros.
                        Item newM = currentMacro.clone();
                        newM.setFunction(data);
                        int delIndex = macroRemote.getItems().indexOf(currentMacro);
                        macroRemote.getItems().remove(delIndex);
                        macroRemote.getItems().add(newM);
                        currentMacro = newM;
                        saveMacros();
                        setAdapter();
                        // After a rename, the assign popup opens with the "old macro" message.
                        assignMacroToRemote(false);
                    }
                }
            }
        });

        popup.display();
        return popup;
    }


    public void goToMacro(boolean isNewMacro) {
        Intent listFuctions = new Intent(this, MacroFunctionsActivity.class);
        listFuctions.putExtra("function", currentMacro);
        listFuctions.putExtra("chooseRemote", chooseRemote);
        // isNew is read back from the result to choose between the new and edited analytics and
        // message.
        listFuctions.putExtra("isNew", isNewMacro);



        // RESULT_CHANGE_MACRO serves as the request code; onActivityResult tests the result code
        // against the same constant.
        startActivityForResult(listFuctions, Globals.RESULT_CHANGE_MACRO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Android delivers results before onResume, so macroRemote may still be null here and is
        // loaded first.
        if (macroRemote == null)
            retrieveMacros();

        if (resultCode != RESULT_CANCELED) {

            if (resultCode == Globals.RESULT_CHANGE_MACRO) {
                Item returned = (Item) data.getSerializableExtra("function");
                currentMacro = returned;

                // Defaults to true when the editor did not send the flag.
                boolean wasNewMacro = data.getBooleanExtra("isNew", true);
                Logger.d("macro fragment received result result is newMacro? " + wasNewMacro);
                Logger.d("clicked result " + index + " size " + macroRemote.getItems().size());

                // A match needs both the same id and the same function name. Breaking right after
                // the remove and add keeps the loop from going on over a changed list. With no
                // match the list is unchanged, but the returned item still becomes currentMacro.
                for (Item mac : macroRemote.getItems()) {
                    if (mac.getId().equals(returned.getId()) &&
                            mac.getFunction().equals(returned.getFunction())) {
                        macroRemote.getItems().remove(mac);
                        macroRemote.getItems().add(returned);
                        break;
                    }
                }
                saveMacros();
                setAdapter();


                if (chooseRemote) {
                    Debug.d("is choose remote " + chooseRemote);
                    Intent intent = new Intent();
                    Item item = currentMacro.clone();
                    intent.putExtra("function", item);
                    setResult(Globals.RESULT_ALLCODES, intent);
                    finish();
                } else {
                    // Both branches open the assign popup; only a new macro also sends a save
                    // event carrying its step count.
                    if(wasNewMacro) {
                        Analytics.sendUserEvent("config", "macros", "save",
                                currentMacro.getMacro_name(), "", "", "" + currentMacro.getMacro_items().size());

                        showHelpForMacro(true);
                    }else{
                        showHelpForMacro(false);
                    }

            }
            }
        }
        // Runs on every result, cancelled ones included.
        showInterstitialAd();
    }

    public void showHelpForMacro(boolean wasNewMacro) {
        assignMacroToRemote(wasNewMacro);
    }

    private void createRemotesAdapter(){
        remoteNames.clear();
        // The placeholder sits at index 0, so spinner position p maps to default remote p-1.
        remoteNames.add("Tap and choose remote");

        for(Remote rmt : RemoteManager.getRemotesByKind("default")){
            remoteNames.add(rmt.getName());
        }
    }
    /**
     * Only runs outside choose mode. Builds a themed spinner of default remotes inside a custom
     * popup.
     */
    private void assignMacroToRemote(boolean isNewMacro){
        if(!chooseRemote) {

            View customView = View.inflate(MacroListActivity.this, R.layout.popup_assignmacro, null);
            // The row is 50 units high, converted to pixels by ApplicationContext.toPx.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(50.0F));
            customView.setLayoutParams(lp);


            createRemotesAdapter();

            final Spinner spinnerRemotes = (Spinner) customView.findViewById(R.id.spinner_remotes);
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, remoteNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                    v.setTypeface(FONT_REGULAR);
                    v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Built through super.getView, so dropdown rows use the same row layout and
                    // styling as the closed spinner.
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                    v.setTypeface(FONT_REGULAR);
                    v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                    return v;
                }
            };
            spinnerRemotes.setAdapter(dataAdapter);

            final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.CUSTOM);
            builder.setTitle(getString(R.string.popup_macro_assignTitle) + " " + currentMacro.getFunction());

            if(isNewMacro){
                builder.setMessage(getString(R.string.popup_macro_assignMess_new));
            }else {
                builder.setMessage(getString(R.string.popup_macro_assignMess_old));
            }

            builder.setCustomContent(customView);
            builder.setCancelRightButton(getString(R.string.cancel));
            builder.setOKLeftButton("Assign");
            builder.setListner(new IDialogComm() {

                @Override
                public boolean ok() {
                    builder.hide();
                    // Position 0 is the placeholder: an info message is shown and the macro stays
                    // unassigned.
                    if(spinnerRemotes.getSelectedItemPosition() == 0){
                        showPopupMessage("No remotes were selected, macro "
                                + currentMacro.getFunction()
                                + " remained unasigned. You can assign it from Edit", getString(R.string.information), null);
                    }else {
                        // The remote list is fetched again, so the mapping relies on it having the
                        // same order as when the spinner was filled; for example, position 2
                        // selects remote index 1.
                        Remote rmt = RemoteManager.getRemotesByKind("default").get(spinnerRemotes.getSelectedItemPosition() - 1);
                        Analytics.sendUserEvent("config", "macros", "apply",
                                currentMacro.getMacro_name(), rmt.getOriginal_remote_id(),
                                rmt.getName(), "");
                        Logger.d("REMOTE TO IMPORT: " + rmt.getName());

                        // The chosen remote is stored as last used before its screen opens with a
                        // copy of the macro under "function".
                        putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, rmt.getPathName());
                        builder.hide();
                        Intent remoteScreen = new Intent(MacroListActivity.this, RemoteActivity.getIntentClass(MacroListActivity.this));
                        remoteScreen.putExtra("function", currentMacro.clone());
                        startActivity(remoteScreen);

                    }
                    return true;
                }

                @Override
                public boolean cancel() {
                    builder.hide();
                    return false;
                }
            });


            builder.display();
        }
    }

     /**
      * Each press* factory wraps one option in an IDialogComm that hides the options list first;
      * this one opens the rename dialog for currentMacro.
      */
     IDialogComm pressRename(final PopupBuilder.OnOtherOptionExecuted afterExec, final PopupBuilder originalBuilder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                originalBuilder.hide();
                createEnterNamePopup(false);
                return true;
            }

            @Override
            public boolean cancel() {
                originalBuilder.hide();
                return false;
            }
        };
    }

     /**
      * Opens the editor for currentMacro as an existing macro (isNew false).
      */
     IDialogComm pressEdit(final PopupBuilder.OnOtherOptionExecuted afterExec, final PopupBuilder originalBuilder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                originalBuilder.hide();
                goToMacro(false);
                return true;
            }

            @Override
            public boolean cancel() {
                originalBuilder.hide();
                return false;
            }
        };
    }

     /**
      * Hands off to a confirmation dialog; nothing is removed until that dialog's OK.
      */
     IDialogComm pressDelete(final PopupBuilder.OnOtherOptionExecuted afterExec, final PopupBuilder originalBuilder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                originalBuilder.hide();
                deleteMacro();
                return true;
            }

            @Override
            public boolean cancel() {
                originalBuilder.hide();
                return false;
            }
        };
    }

     /**
      * Appends a clone of currentMacro; notifyDataSetChanged is enough because the adapter wraps
      * this same list, and the copy is saved at once.
      */
     IDialogComm pressDuplicate(final PopupBuilder.OnOtherOptionExecuted afterExec, final PopupBuilder originalBuilder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                originalBuilder.hide();
                Item newOne = currentMacro.clone();
                macroRemote.getItems().add(newOne);
                adapter.notifyDataSetChanged();
                saveMacros();
                return true;
            }

            @Override
            public boolean cancel() {
                originalBuilder.hide();
                return false;
            }
        };
    }

    void showMacroOptions(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {
        Logger.d("SHOW POPUP OPTIONS");
        // Posted to the main-looper handler so the popup is built and shown on the UI thread.
        h.post(new Runnable() {
            @Override
            public void run() {
                PopupBuilder builder = new PopupBuilder(MacroListActivity.this, PopupBuilder.TYPE.LIST);
                builder.setTitle(currentMacro.getFunction());
                builder.setMessage(getString(R.string.macro_option_choose));

                ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<>();
                PopupBuilder.PopopListItem item0 = Objects.requireNonNull(builder).new PopopListItem(pressEdit(afterExecutionListener, builder), getString(R.string.macro_option_edit), PopupBuilder.TYPE_ITEM.POSITIVE);
                items.add(item0);
                PopupBuilder.PopopListItem item1 = builder.new PopopListItem(pressRename(afterExecutionListener, builder), getString(R.string.macro_option_rename), PopupBuilder.TYPE_ITEM.NEUTRAL);
                items.add(item1);
                PopupBuilder.PopopListItem item2 = builder.new PopopListItem(pressDelete(afterExecutionListener, builder), getString(R.string.macro_option_delete), PopupBuilder.TYPE_ITEM.NEGATIVE);
                PopupBuilder.PopopListItem item3 = builder.new PopopListItem(pressDuplicate(afterExecutionListener, builder), getString(R.string.macro_option_duplicate), PopupBuilder.TYPE_ITEM.NEUTRAL2);
                // Duplicate is added before Delete, so the list reads Edit, Rename, Duplicate,
                // Delete.
                items.add(item3);
                items.add(item2);

                builder.setCustomListPopup(items);
                builder.display();

            }
        });

    }

    void deleteMacro() {

        final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
        builder.setCancelRightButton(Utils.ucWords(getString(R.string.cancel)));
        builder.setOKLeftButton(Utils.ucWords(getString(R.string.delete))

        ).setMessage(getString(R.string.macro_delete_macro)).setTitle(currentMacro.getFunction())
                .setListner(new IDialogComm() {
                    @Override
                    public boolean ok() {
                        // Removes by Item equality; the hint comes back when the last macro goes,
                        // and the adapter is notified because it wraps this list.
                        macroRemote.getItems().remove(currentMacro);
                        if (macroRemote.getItems().size() == 0)
                            hint.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();

                        saveMacros();
                        builder.hide();
                        return true;
                    }

                    @Override
                    public boolean cancel() {
                        builder.hide();
                        return true;
                    }
                }).display();
    }


    /**
     * Tablets get TabListMacros, other devices this class; callers use the result to build their
     * intent.
     */
    public static Class getIntentClass(Context ctx){
        return Utils.isTablet(ctx) ? TabListMacros.class : MacroListActivity.class;
    }

}
