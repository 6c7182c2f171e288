/*
 * Edits a POST-style network command: its name, its URL and a variable list of parameter
 * name/value rows. initUI binds the views, adds one empty parameter row for a new command or
 * rebuilds the rows from the stored command when editing, and wires the add-row button and the
 * action-bar buttons. Each row's view is tracked in linearLayoutParams, and saveDataToFunction
 * walks that list to fill the params map. The map is serialised with ApiConnect.mapPostValues into
 * the command's Extra, and ApiConnect.retrievePostparams reads it back when editing.
 * saveNetworkFunction then replaces the item with the same id in the first "network_commands"
 * remote and persists it.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.NetworkCommandCreateNewActivity;
import com.cydero.remot.R;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkCommPostFragment extends BaseFragment {

    LinearLayout paramsHolder;
    MaterialButton addPostparam;

    FloatLabelEditText txtName;
    FloatLabelEditText txtUrl;


    /**
     * Field-level map shared across saves, so entries from earlier saves stay in it and a repeated
     * parameter name keeps only the last value written.
     */
    HashMap<String,String> params = new HashMap<>();
    /**
     * Row views that saveDataToFunction reads from; rows added to paramsHolder must also be added
     * here to be saved.
     */
    ArrayList<LinearLayout> linearLayoutParams = new ArrayList<>();
    boolean isNew;
    /**
     * Set by setResponse; no code in this class reads it back.
     */
    String response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_networkpost, null);
        initUI();
        return root;
    }

    private void initUI() {
        addPostparam = (MaterialButton)findViewById(R.id.btn_add_param);
        addPostparam.setTheme(ApplicationContext.getApplicationExecGreen());
        addPostparam.setTypeface(BaseActivity.FONT_LIGHT);

        paramsHolder = (LinearLayout) root.findViewById(R.id.layout_post_params);
        txtName = (FloatLabelEditText) root.findViewById(R.id.edit_name);
        txtUrl = (FloatLabelEditText) root.findViewById(R.id.edit_url);

        isNew = ((NetworkCommandCreateNewActivity) getActivity()).isNew();
        if(isNew){
            // Passing paramsHolder as parent attaches the new row and makes inflate return
            // paramsHolder itself, so the stored entry is the holder, and lookups through it find
            // the first row's fields.
            final LinearLayout linearParams = (LinearLayout) getLayoutInflater().inflate(R.layout.netcomm_http_post_params, paramsHolder);
            linearLayoutParams.add(linearParams);
        }

        addPostparam.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Inflated with a null parent, so the row is not attached until the explicit
                // addView below.
                LinearLayout linearParams = (LinearLayout) getLayoutInflater().inflate(R.layout.netcomm_http_post_params, null);
                linearLayoutParams.add(linearParams);
                paramsHolder.addView(linearParams);

            }
        });

        ((BaseActivity) getActivity()).actionbarMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                saveNetworkFunction();
            }
        });
        // In edit mode no blank row is added; the rows come only from the stored parameters.
        if(!isNew){
            setDataInUI();
        }

        ((BaseActivity) getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((BaseActivity) getActivity()).actionbarMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                saveNetworkFunction();
            }
        });



    }

    public boolean checkFunctionState() {
        boolean valid = true;
        // Both fields are trimmed first, so whitespace-only input counts as empty; the parameter
        // rows are not checked.
        if(txtUrl.getText().trim().equals("") || txtName.getText().toString().trim().equals("")){
            valid = false;
            final PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.INFO_OK);
            builder.setTitle(getString(R.string.err_title_warning));
            builder.setMessage(getString(R.string.network_post_error));
            builder.setOKLeftButton(getString(R.string.ok));
            builder.display();

        }
        return valid;

    }

    public void setDataInUI() {
        txtName.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getFunction());
        txtUrl.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getCode2());
        // Extra holds the serialised parameter map written by saveDataToFunction; each entry
        // becomes one row, in the map's iteration order.
        HashMap<String,String> map = ApiConnect.retrievePostparams(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getExtra());
        Logger.d("set data "+((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getExtra() );
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            // Each row is inflated detached, then added both to the layout and to
            // linearLayoutParams so a later save reads it.
            LinearLayout linearParams = (LinearLayout) getLayoutInflater().inflate(R.layout.netcomm_http_post_params, null);
            ((FloatLabelEditText)linearParams.findViewById(R.id.param_name)).setText((String)pair.getKey());
            ((FloatLabelEditText)linearParams.findViewById(R.id.param_value)).setText((String)pair.getValue());
            Logger.d("set data ui "+(String)pair.getKey() + " & "+(String)pair.getValue() );
            paramsHolder.addView(linearParams);
            linearLayoutParams.add(linearParams);
        }

    }
    /**
     * Runs the same validate, copy, replace-by-id and persist sequence as the GET editor; it shows
     * the warning popup and does nothing else if validation fails.
     */
    public void saveNetworkFunction() {
        if(checkFunctionState()){
            saveDataToFunction();
            // Assumes at least one remote of kind "network_commands" exists and always uses the
            // first one.
            Remote remote = RemoteManager.getRemotesByKind("network_commands").get(0);
            if(!isNew) {
                Logger.d("is edit " + ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId());
                for (Item rmt : remote.getItems()) {
                    if (rmt.getId().equals(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId())) {
                        remote.getItems().remove(rmt);
                        Logger.d("delete " + rmt.getId());
                        // Leaving right after the removal means iteration does not continue over
                        // the changed collection.
                        break;
                    }
                }
            }
            // New and edited commands both take this path, so an edit is a remove followed by an
            // add.
            remote.getItems().add(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct());
            RemoteManager.saveRemote(remote);
            ((NetworkCommandCreateNewActivity) getActivity()).assignNetwokCommToRemote();

        }




    }

    /**
     * Copies each tracked row into params, e.g. rows (a, 1) and (b, 2) give {a=1, b=2}, then
     * stores the serialised map in Extra, the URL in Code2 and a non-blank name in Function.
     */
    public void saveDataToFunction( ) {
        Logger.d("linear l size "+linearLayoutParams.size());
        for ( LinearLayout paramLayout : linearLayoutParams ){
             String name = ((FloatLabelEditText)paramLayout.findViewById(R.id.param_name)).getText();
             String value = ((FloatLabelEditText)paramLayout.findViewById(R.id.param_value)).getText();
             // Empty names and values are stored as they are; a duplicate name overwrites the
             // earlier value.
             params.put(name,value);
            Logger.d("save data name and value " + name + " " + value);
        }
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setExtra(ApiConnect.mapPostValues(params));
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setCode2(txtUrl.getText().toString());
        // A blank name keeps the existing function name; on the save path validation has already
        // rejected blank names.
        if(!txtName.getText().toString().trim().equals(""))
            ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setFunction(txtName.getText().toString());

        String serializeResult = ApiConnect.mapPostValues(params);
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setExtra(serializeResult);

    }

    /**
     * Stores the text without touching any view.
     */
    public void setResponse(String response){
        this.response = response;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * Leaves the body empty, so the action-bar menu icon routed here shows no dialog and does not
     * close the screen.
     */
    @Override
    public void onBackPressed() {
    }

}
