/*
 * Lists and edits custom voice commands, each stored as a macro Item flagged as an Alexa command
 * inside the first remote of kind "macros". onCreate binds the views and calls initViews, which
 * wires the name watcher, lets refreshLayout pick the list or the creation layout, and creates a
 * blank macro with its fragment when no commands exist. The add button and the empty case both
 * call createMacro before attaching the fragment, so the shared macro field already holds a stored
 * item when the name watcher saves it on each keystroke. Tapping a row sets selectedItem and opens
 * an options popup whose edit, rename and delete handlers all act on that shared field.
 */
package com.cydero.remot;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.DisplaySingleMacroFragment;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.MacroFunctionsAdapter;
import com.cydero.remot.model.MacrosAdapter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.tablet.TabListMacros;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;

import java.util.ArrayList;
import java.util.Objects;

public class AlexaCustomCommandsActivity extends BaseActivity {

    /**
     * Creation fragment; it stays null until initCreateCommandFragment runs, and onBackPressed and
     * onActivityResult forward to it only once it is set.
     */
    DisplaySingleMacroFragment fragment;
    RelativeLayout parent;
    MacroFunctionsAdapter adapter;

    LinearLayout layoutCreation;
    FloatLabelEditText editCommandName;
    TextView txtTutorial, txtTutorial2;
    TextWatcher textWatcher;
    ListView listAlexaCommands;
    MacrosAdapter alexaAdapter;
    FloatingActionButton addButton;
    Item selectedItem;
    /**
     * Command being created; createMacro replaces it with a stored item, and the name watcher,
     * onBackPressed and onDestroy all read this field.
     */
    Item macro = new Item();
    /**
     * Prefix for the preview text; typing "dim" shows this prefix followed by "dim".
     */
    String alexaCommand = "Alexa, tell AnyMote to ";
    /**
     * Read from the launching intent and forwarded unchanged to MacroFunctionsActivity when a
     * command is edited.
     */
    boolean chooseRemote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape before the layout is inflated.
        if(isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setHasActionBar(true);

        setContentView(R.layout.alexa_create_command);
        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());


        enableActionBarSimple("Alexa Commands");
        layoutCreation = (LinearLayout)findViewById(R.id.layout_creation);
        listAlexaCommands = (ListView) findViewById(R.id.list_alexa_commands);
        addButton = (FloatingActionButton) findViewById(R.id.addButton);

        chooseRemote = getIntent().getBooleanExtra("chooseRemote", false);
        // Simple "back" callback
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        initViews();
    }

    void initViews(){
        txtTutorial = (TextView) findViewById(R.id.txt_tutorial);
        txtTutorial2 = (TextView) findViewById(R.id.txt_tutorial2);
        setTypefaceForText(txtTutorial, FONT_THIN);
        setTypefaceForText(txtTutorial2, FONT_THIN);

        // initTextWatcher builds the watcher first, so the edit field below attaches an already
        // built instance.
        initTextWatcher();
        editCommandName = (FloatLabelEditText) findViewById(R.id.edit_name);
        editCommandName.getEditText().addTextChangedListener(textWatcher);

        // Shows the list when commands exist, otherwise switches to the creation layout.
        refreshLayout();

        // With no commands yet, a blank macro is stored and the creation fragment opened at once,
        // so the user lands in creation mode instead of an empty list.
        if(RemoteManager.getAlexaCommands().size() == 0) {
            createMacro();
            initCreateCommandFragment();
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // createMacro stores the new item and puts it in this activity's intent under
                // "function" before the creation layout and fragment are set up.
                createMacro();
                initCreateCommandLayout();
                initCreateCommandFragment();
            }
        });

        listAlexaCommands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index maps straight into getAlexaCommands, the same list the adapter was
                // built from in initAdapter.
                selectedItem =(Item) RemoteManager.getAlexaCommands().get(i);
                PopupBuilder.OnOtherOptionExecuted afterExec = new PopupBuilder.OnOtherOptionExecuted() {

                    @Override
                    public void afterExecution(Enum otherActionType) {
                        Logger.d("# macro action finished execution");
                    }
                };
                showMacroOptions(afterExec);
            }
        });
    }

    /**
     * Builds a macro with a random id and the placeholder function name "command", appends it to
     * the first "macros" remote and saves that remote, so the draft is stored before it has a real
     * name. The item is also placed in this activity's intent under "function".
     */
    void createMacro(){
        macro = new Item();
        macro.setId(Utils.randomId());
        macro.setAction_type(Item.ActionType.macro);
        macro.setFunction("command");
        macro.setAlexaCommand(true);

        // Precondition: at least one remote of kind "macros" must exist, since get(0) on an empty
        // list throws IndexOutOfBoundsException.
        Remote rem = RemoteManager.getRemotesByKind("macros").get(0);
        rem.getItems().add(macro);
        RemoteManager.saveRemote(rem);

        getIntent().putExtra("function", macro);
    }

    /**
     * Builds a new adapter from a fresh getAlexaCommands result, so removals show up without
     * notifying the old adapter.
     */
    void initAdapter(){
        alexaAdapter = new MacrosAdapter(this, RemoteManager.getAlexaCommands());
        listAlexaCommands.setAdapter(alexaAdapter);
    }

    void refreshLayout(){
        if(RemoteManager.getAlexaCommands().size() > 0){
            enableActionBarSimple("Alexa Commands");
            listAlexaCommands.setVisibility(View.VISIBLE);
            layoutCreation.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
            actionbarMore.setVisibility(View.GONE);
            initAdapter();
        }
        else
            initCreateCommandLayout();
    }

    /**
     * Replaces whatever fills the function container with a new fragment and keeps the reference
     * for back and result forwarding.
     */
    void initCreateCommandFragment(){
        fragment = new DisplaySingleMacroFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.layout_list_functions_peralexa, fragment);
        ft.commit();
    }

    /**
     * Creation mode: hides the list and the add button, shows the creation layout and makes the
     * extra action bar icon visible.
     */
    void initCreateCommandLayout(){
        enableActionBarSimple("Create command");
        listAlexaCommands.setVisibility(View.GONE);
        layoutCreation.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionbarMore.setVisibility(View.VISIBLE);
        AppIcons.setIcon(actionbarMore, "\uf107");
    }

    void initTextWatcher(){
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // A blank or whitespace-only name shows the hint; otherwise the prefix plus the
                // raw typed text is shown.
                if(charSequence.toString().trim().equals(""))
                    txtTutorial.setText("Enter a custom name for your command");
                else
                    txtTutorial.setText(alexaCommand+charSequence.toString());;

                // Each keystroke renames the fragment's display, sets the macro's function and
                // stores it through saveMacro, so the stored name follows the field as the user
                // types.
                fragment.changeMacroName(charSequence.toString());
                macro.setFunction(charSequence.toString());
                saveMacro(macro);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; this activity then decides whether to discard the
        // draft.
        if(fragment != null)
            fragment.onBackPressed();
        // A command left in creation mode without a name or functions is not kept.
        if(layoutCreation.getVisibility() == View.VISIBLE && macro.getId() != null
                && (editCommandName.getEditText().getText().toString().trim().equals("") && macro.getMacro_items().size() == 0)){
            // Removes the draft by id; breaking right after the removal stops the for-each from
            // stepping on over the list it just changed.
            Remote rem = RemoteManager.getRemotesByKind("macros").get(0);
            for(Item mac: rem.getItems()){
                if(macro.getId().equals(mac.getId())) {
                    rem.getItems().remove(mac);
                    break;
                }
            }
            RemoteManager.saveRemote(rem);
        }
        // finish runs in every case, whether or not the draft was removed.
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the fragment only through this forwarding.
        if(fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A blank name or a macro with no items shows an error popup and saves nothing. Otherwise the
     * typed name is applied, the flag set, the item stored, and the activity restarted so onCreate
     * rebuilds the list from storage through refreshLayout.
     */
    public void saveAlexaCommand(Item macro){
        if(editCommandName.getEditText().getText().toString().trim().equals("") || macro.getMacro_items().size() == 0){
            showPopupMessage("Please make sure you've entered a name and imported some commands using the + button", getString(R.string.err_title_err), null);
            return;
        }
        macro.setFunction(editCommandName.getEditText().getText().toString());
        macro.setAlexaCommand(true);
        saveMacro(macro);
        Intent restart=new Intent(this,AlexaCustomCommandsActivity.class);
        startActivity(restart);
        finish();
    }

    /**
     * Replaces by id: an item with the same id is removed and the given macro appended at the end,
     * so a saved command moves to the end of the list. Example: items A, B, C; saving B' yields A,
     * C, B'. A new id leaves the others in place and adds the item last.
     */
    public void saveMacro(Item macro){
        Remote macros = RemoteManager.getRemotesByKind("macros").get(0);
        for(Item mac: macros.getItems()){
            if(mac.getId().equals(macro.getId())) {
                macros.getItems().remove(mac);
                break;
            }
        }
        macros.getItems().add(macro);
        RemoteManager.saveRemote(macros);
    }

    /**
     * Opens the function list for an existing command with isNew false; the result returns under
     * RESULT_CHANGE_MACRO and onActivityResult forwards it to the fragment.
     */
    public void editAlexaCommand(Item itm){
        Intent listFuctions = new Intent(this, MacroFunctionsActivity.class);
        listFuctions.putExtra("function", itm);
        listFuctions.putExtra("chooseRemote", chooseRemote);
        listFuctions.putExtra("isNew", false);
        startActivityForResult(listFuctions, Globals.RESULT_CHANGE_MACRO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only when the base context is a TabListMacros is the current macro handed to it, as a
        // result with request code -1 and RESULT_CHANGE_MACRO as result code.
        if (getBaseContext() instanceof TabListMacros) {
            TabListMacros act = (TabListMacros) getBaseContext();
            Intent data = new Intent();
            data.putExtra("function", macro);
            act.onActivityResult(-1, Globals.RESULT_CHANGE_MACRO, data);
        }
    }

    public Item getCurrentMacro() {
        return macro;
    }

    /**
     * Posts to handler h, which then builds and shows the list popup for selectedItem. Each of its
     * three entries, edit, rename and delete, first hides this popup.
     */
    void showMacroOptions(final PopupBuilder.OnOtherOptionExecuted afterExecutionListener) {
        
        Logger.d("SHOW POPUP OPTIONS");
        h.post(new Runnable() {
            @Override
            public void run() {
                final PopupBuilder builder = new PopupBuilder(AlexaCustomCommandsActivity.this, PopupBuilder.TYPE.LIST);
                builder.setTitle(selectedItem.getFunction());
                builder.setMessage(getString(R.string.alexa_macro_option_choose));

                ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<>();
                PopupBuilder.PopopListItem item0 = Objects.requireNonNull(builder).new PopopListItem(pressEdit(afterExecutionListener, builder), getString(R.string.alexa_macro_option_edit), PopupBuilder.TYPE_ITEM.POSITIVE);
                items.add(item0);
                PopupBuilder.PopopListItem item1 = builder.new PopopListItem(pressRename(afterExecutionListener, builder), getString(R.string.alexa_macro_option_rename), PopupBuilder.TYPE_ITEM.NEUTRAL);
                items.add(item1);
                PopupBuilder.PopopListItem item2 = builder.new PopopListItem(pressDelete(afterExecutionListener, builder), getString(R.string.alexa_macro_option_delete), PopupBuilder.TYPE_ITEM.NEGATIVE);
                items.add(item2);
                builder.setCustomListPopup(items);
                builder.display();
            }
        });
        
    }


    IDialogComm pressEdit(final PopupBuilder.OnOtherOptionExecuted afterExec, final PopupBuilder originalBuilder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                originalBuilder.hide();
                editAlexaCommand(selectedItem);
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
     * Rename opens the name popup with createNew false, so its title shows selectedItem's current
     * function name.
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
     * createNew only picks the title, message and button texts; in both forms a non-blank entry
     * renames selectedItem. The popup is displayed before it is returned.
     */
    private PopupBuilder createEnterNamePopup(boolean createNew){
        final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
        if(createNew){
            popup.setMessage(getString(R.string.enter_name_newMacro))
                    .setTitle(getString(R.string.err_title_info));
            popup.setOKLeftButton(getString(R.string.create_macro)).setCancelRightButton(getString(R.string.cancel));
        }
        else{
            popup.setTitle(getString(R.string.macro_rename_title)+ " "+ selectedItem.getFunction())
                    .setMessage(getString(R.string.macro_rename_mess));
            popup.setOKLeftButton(getString(R.string.macro_rename_ok)).setCancelRightButton(getString(R.string.cancel));
        }
        popup.setEditorHint(getString(R.string.create_macro_name));
        popup.addEditView(
                        new PopupBuilder.IDialogDataReturn() {
                            public boolean ok() { return true; }
                            public boolean cancel() {
                                popup.hide();
                                return false;
                            }

                            public void onDataReturned(String data) {
                                // Null or whitespace-only input shows a toast and leaves the popup
                                // open.
                                if(data == null || data.trim().length() == 0) {
                                    Toast.makeText(AlexaCustomCommandsActivity.this,getString(R.string.enter_name_newMacro), Toast.LENGTH_SHORT).show();
                                }
                                else{

                                    Remote mcrRemote = RemoteManager.getRemotesByKind("macros").get(0);
                                    // Removing and re-adding moves the renamed command to the end
                                    // of the remote's items before the remote is saved.
                                    mcrRemote.getItems().remove(selectedItem);
                                    selectedItem.setFunction(data);
                                    mcrRemote.getItems().add(selectedItem);
                                    RemoteManager.saveRemote(mcrRemote);
                                    // Here the existing adapter is notified rather than rebuilt.
                                    alexaAdapter.notifyDataSetChanged();
                                    popup.hide();
                                }
                            }
                        }
                );
        popup.display();
        return popup;
    }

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
     * Asks for confirmation before deleting. On OK, selectedItem is removed from the macros
     * remote, the adapter is rebuilt from the updated list and the remote is saved; both buttons
     * close the popup.
     */
    void deleteMacro(){
        final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
        builder.setCancelRightButton(Utils.ucWords(getString(R.string.cancel)));
        builder.setOKLeftButton(Utils.ucWords(getString(R.string.delete)));
        builder.setMessage(getString(R.string.alexa_macro_delete_macro))
                .setTitle(selectedItem.getFunction())
                .setListner(new IDialogComm() {

                    
                    public boolean ok() {
                        Remote mcrRemote = RemoteManager.getRemotesByKind("macros").get(0);
                        mcrRemote.getItems().remove(selectedItem);
                        initAdapter();
                        RemoteManager.saveRemote(mcrRemote);
                        builder.hide();
                        return true;
                    }

                    
                    public boolean cancel() {
                        builder.hide();
                        return true;
                    }
                })
        .display();
    }

}
