/*
 * Lists the functions of one remote so the user can filter them by name, send a function's code,
 * or pick functions to hand back to the calling activity. onCreate reads the remote id and options
 * from the launching intent, builds allFct from the remote's items, prunes and sorts it, and
 * copies it into filteredFct, the list the adapter displays. Typing in the action bar field
 * rebuilds filteredFct by name prefix, and adapter callbacks index into that filtered list.
 * onBackPressed returns clones of every item flagged as just imported in a result intent and
 * finishes.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.FunctionAdapter;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FunctionsListActivity extends BaseActivity{


    public static String INTENT_FCTIMPORT = "fctImport";
    ListView listFunctions;

    /**
     * Full list after pruning and sorting. filteredFct is the subset on screen, and the adapter
     * holds that same list object, so it must be changed in place, not replaced.
     */
    ArrayList<Item>  allFct = new ArrayList<Item>();
    private ArrayList<Item>  filteredFct = new ArrayList<Item>();
    FunctionAdapter adapter;

    boolean isFromRemoteActivity;
    String remoteID;
    Remote remote;
    /**
     * Function name to move to the top of the list; empty when the intent gives none.
     */
    String function = "";
    /**
     * Set by the mere presence of the "macro" extra, whatever its value; when true, macro items
     * are dropped.
     */
    boolean macro = false;
    CommandManager commandManager = null;
    boolean chooseMulti = false;
    OnSelectItem onItemSelected;

    TextWatcher textWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView(R.layout.list_fuctions_ofremote);
        enableActionBarSimple("");
        enableEditActionBar();
        actionBarEditName.setHint("Function name");

        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);

        commandManager = new CommandManager(FunctionsListActivity.this);
        chooseMulti = getIntent().getBooleanExtra("multiple",false);
        isFromRemoteActivity = getIntent().getBooleanExtra("fromRemoteActivity",false);
        remoteID = getIntent().getStringExtra("remoteID");
        macro = getIntent().getStringExtra("macro")!=null;
        function = getIntent().getStringExtra("function")!=null?getIntent().getStringExtra("function"):"";
        Debug.d("IS FROM REM_ACT? " + isFromRemoteActivity);
        listFunctions = (ListView)findViewById(R.id.listRemotes);
        listFunctions.setDivider(null);
        findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Order matters: handleFctButton runs after the sort, so its move of the requested
        // function to the top is not undone. Any exception is only printed, and the screen still
        // shows whatever allFct holds at that point.
        try{
            remote = RemoteManager.getRemoteById(remoteID);
            actionBarTitle.setText(remote.getName());
            buildListOfRemotefunctions();
            handleMacro();
            removeteFckFake();
            Collections.sort(allFct);
            setParentRemoteForAllFct();
            handleFctButton();
        }catch(Exception e){
            e.printStackTrace();
        }

        createOnItemSelectedCallback();
        filteredFct.addAll(allFct);
        setAdapter();

        // In multiple-choice mode the extra action bar button ends the selection through
        // onBackPressed.
        if(chooseMulti)
        {
            actionbarMore.setVisibility(View.VISIBLE);
            AppIcons.setIcon(actionbarMore,"\uf107");
            actionbarMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });
        }

        createTextWatcher();


    }

    void setAdapter()
    {
        // The adapter gets filteredFct itself, so later filtering shows up once
        // notifyDataSetChanged is called.
        adapter = new FunctionAdapter(FunctionsListActivity.this, filteredFct, onItemSelected);
        adapter.setChooseMultiple(chooseMulti);
        adapter.isFromRemoteActivity =isFromRemoteActivity;
        listFunctions.setAdapter(adapter);
    }

    void setParentRemoteForAllFct()
    {
        for(Item f:allFct)
        {
            // Items with a null or blank parent remote name take this remote's name.
            if(f.getParent_remote_name()==null || f.getParent_remote_name().trim().length()==0)
            {
                f.setParent_remote_name(remote.getName());
            }
        }
    }

    void createOnItemSelectedCallback()
    {
        // Positions come from the adapter, so they index filteredFct, not allFct. Importing flags
        // the item and leaves the screen at once, which returns the flagged items.
        onItemSelected = new OnSelectItem() {
            @Override
            public void importItem(boolean shouldImport, int position) {
                if(shouldImport)
                {

                    filteredFct.get(position).setJust_imported(true);
                    onBackPressed();
                }
            }
            @Override
            public void excuteCommand(int position) {

                commandManager.sendCode(filteredFct.get(position));
            }
        };
    }

    /**
     * Drop leading items without a function and move the requested function to the top
     */
    void handleFctButton()
    {
        // Example: functions ["", "POWER", "VOL"] with function "VOL" drop the first item, find
        // VOL at index 1 and move it to index 0. An index of 0 needs no move, and -1 means not
        // found.
        while(allFct.size()>0 && allFct.get(0).getFunction().trim().equals(""))
        {
            allFct.remove(0);
        }

        if(allFct.size()>0)
        {

            int index = retrieveFunction();

            if(index>0)
            {
                allFct.add(0,allFct.remove(index));
            }
        }

        //if there are no functions
        else
        {
            // With nothing left to list, pressing OK closes the activity.
            showPopupMessage(getString(R.string.list_remotes_noButtons), getString(R.string.err_title_info), new ConfirmPopupInterface() {
                @Override
                public void ok() {
                    finish();
                }
            });
        }
    }


    /**
     * Remove macro elements from the list
     */
    void handleMacro()
    {
        if(macro)
        {
            ArrayList<Item> deletes = new ArrayList<Item>();
            for(Item rmt:allFct)
            {
                if(rmt.isMacro())
                    deletes.add(rmt);
            }

            allFct.removeAll(deletes);
        }
    }


    /**
     * Create text watcher to filter the function
     */
    void createTextWatcher()
    {
        textWatcher = new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Appending "" turns the CharSequence into a String.
                filterFunctions(s+"");

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        actionBarEditName.addTextChangedListener(textWatcher);
    }



    /**
     * Filter by input
     * @param start
     */
    void filterFunctions(String start)
    {
        // The filter is a case-insensitive prefix test on the original function name: typing "vo"
        // keeps "Volume Up" and drops "Power". An empty query matches every item.
        String s = start.toLowerCase().trim();
        Debug.d("Filter by "+s);
        filteredFct.clear();
        for(Item itm:allFct)
        {
            if(itm.getOriginal_function_name().toLowerCase().trim().startsWith(s))
            {
                filteredFct.add(itm);
            }
        }
        adapter.notifyDataSetChanged();
    }



    @Override
    protected void onDestroy() {
        // The watcher is detached before destruction so text events stop reaching this activity.
        actionBarEditName.removeTextChangedListener(textWatcher);
        super.onDestroy();
    };


    public void removeWatchListener()
    {
        // Removal also runs from onBackPressed before onDestroy removes it again; any exception
        // here is ignored.
        try{
            actionBarEditName.removeTextChangedListener(textWatcher);
        }catch(Exception e){

        }
    }

    private void buildListOfRemotefunctions()
    {

        addValidFunctionsToArray(remote.getItems());

        if(isFromRemoteActivity)
        {
            // Only when opened from the remote screen and the remote has a cursor element, a
            // synthetic "ARROWS PAD" item is added whose first code is that element's id and whose
            // second code is "arrows_pad".
            Element cursor = remote.findElementByShape(Element.Shape.cursor);
            if(cursor!=null)
            {
                Item itm = new Item();
                itm.setId(Utils.randomId());
                itm.setFunction("ARROWS PAD");
                itm.setParent_remote_id(remote.getId());
                itm.setCode1(cursor.getId());
                itm.setCode2("arrows_pad");
                allFct.add(itm);
            }
        }
        Collections.sort(allFct);
    }



    /**
     * Add the given functions to the list
     * @param listToAdd Collection to add
     */
    private void addValidFunctionsToArray(Collection<Item> listToAdd)
    {
        allFct.addAll(listToAdd);

    }



    void setTextPerButton(Button b, String fct)
    {
        // The placeholder name "fct_fake" is shown as "+"; other names are parsed as HTML, with
        // IconImageGetter supplying any images.
        if(fct.equals("fct_fake"))
        {
            fct = "+";
        }
        b.setText(Html.fromHtml(fct,IconImageGetter.get(),null));
    }


    private void removeteFckFake() {

        // Only the first item containing "fct_fake" is removed. The break right after the removal
        // stops the for-each iterator before it can throw a ConcurrentModificationException.
        for(Item fct:allFct)
        {
            if(fct.getFunction().contains("fct_fake"))
            {
                allFct.remove(fct);
                break;
            }
        }
    }

    private int retrieveFunction() {

        int position = -1;
        for(Item fct:allFct)
        {
            // The match is exact and case-sensitive, and the first matching index is returned, or
            // -1 when none matches.
            if(fct.getFunction().equals(function))
            {
                Logger.d("found");
                position = allFct.indexOf(fct);
                break;
            }
        }
        return position;
    }

    /**
     * Go back to activity and set result for already imported fct
     */
    @Override
    public  void onBackPressed()
    {
        removeWatchListener();
        hideKeyboard();
        ArrayList<Item> functionsImported= new ArrayList<Item>();

        for(Item fct:allFct)
        {

            // Items with no parent id take the remote id from the intent.
            if(fct.getParent_remote_id()==null || fct.getParent_remote_id().trim().length()==0)
                fct.setParent_remote_id(remoteID);


            if(fct.isJust_imported())
            {
                // Clones are returned and the flag is reset, so the items kept here are no longer
                // marked as imported.
                functionsImported.add(fct.clone());
                fct.setJust_imported(false);
            }
        }


        Intent intent = new Intent();
        // The ArrayList resolves to the Serializable overload of putExtra, and the list is empty
        // when nothing was imported.
        intent.putExtra("function",functionsImported);
        setResult(Globals.RESULT_SELECT_FCT,    intent);
        finish();


    }

    /**
     * Callbacks FunctionAdapter receives in its constructor: importItem reports a pick at a
     * filtered-list position, and excuteCommand asks to send that item's code.
     */
    public interface OnSelectItem{
        void importItem(boolean shouldImport, int position);
        void excuteCommand(int position);
    }


}
