/*
 * Edits the URL and name of a GET-style network command and shows response text that other code
 * pushes in through setResponse. onCreateView binds the views and wires the action-bar menu icon
 * to a discard dialog and the action-bar "more" button to saving. In edit mode it fills the fields
 * from the host activity's current command. Saving validates the fields, copies them into that
 * command, replaces the item with the same id in the first "network_commands" remote, persists the
 * remote and then calls back into the activity. Every read and write goes through the current
 * command of the host activity, so the host must be a NetworkCommandCreateNewActivity.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.NetworkCommandCreateNewActivity;
import com.cydero.remot.R;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;

public class NetworkCommGetFragment extends BaseFragment {

    public FloatLabelEditText name;
    EditText editContent;
    public FloatLabelEditText url;
    /**
     * Read once from the host activity in onCreateView; when false, saving first removes the
     * stored item with the same id.
     */
    boolean isNew;
    TextView txtInfo;
    RelativeLayout fragment_parent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_network_get, null);
        txtInfo = (TextView) root.findViewById(R.id.txtInfo);
        txtInfo.setTypeface(BaseActivity.FONT_CONDENSED);
        txtInfo.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        // getDimension returns pixels, and the unit is COMPLEX_UNIT_PX, so the size is not scaled
        // again; the int cast drops any fraction, e.g. 13.5 becomes 13.
        txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
        this.name = (FloatLabelEditText)this.findViewById(R.id.edit_name);
        fragment_parent = (RelativeLayout)this.findViewById(R.id.fragment_parent);
        fragment_parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        editContent = (EditText) root.findViewById(R.id.edit_content);
        editContent.setTypeface(BaseActivity.FONT_LIGHT);
        url = (FloatLabelEditText) root.findViewById(R.id.edit_url);

        ((BaseActivity) getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Logger.d("back back");
                onBackPressed();
            }
        });
        ((BaseActivity) getActivity()).actionbarMore.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                saveNetworkFunction();
            }
        });

        // Must run after the views above are bound, because setDataInUI writes into url and name.
        isNew = ((NetworkCommandCreateNewActivity) getActivity()).isNew();
        if(!isNew){
            Logger.d("in edit mode fragment");
            setDataInUI();
        }
        return root;
    }

    public void setDataInUI() {
       // For this command type Code2 holds the URL and Function holds the display name;
       // setDataPerfunction writes the same two fields back.
       url.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getCode2());
       name.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getFunction());
    }

    public void setDataPerfunction() {
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setCode2(url.getText().toString());
        // A blank name leaves the stored function name unchanged; on the save path
        // checkFunctionState has already rejected blank names.
        if(!name.getText().toString().trim().equals(""))
            ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setFunction(name.getText().toString());

    }

    /**
     * Shows a warning popup and returns false when the URL or name is blank.
     */
    public boolean checkFunctionState() {

        // Both checks trim first, so text made only of spaces counts as empty.
        if(url.getText().trim().equals("") || name.getText().trim().equals("")){
            final PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.INFO_OK);
            builder.setTitle(getString(R.string.err_title_warning));
            builder.setMessage(getString(R.string.network_details_get_error));
            builder.setOKLeftButton(getString(R.string.ok));
            builder.display();
            return false;
        }
        return true;
    }

    /**
     * Validates, copies the UI into the current command, stores it in the remote and hands control
     * back to the activity; it stops at the popup if validation fails.
     */
    private void saveNetworkFunction() {
        if (!checkFunctionState()) return;
        setDataPerfunction();
        // Assumes at least one remote of kind "network_commands" exists and always uses the first
        // one.
        Remote remote = RemoteManager.getRemotesByKind("network_commands").get(0);
        if(!isNew) {
            Logger.d("is edit " + ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId());
            // In edit mode the old copy of the command is found by id and removed, so the add
            // below replaces it instead of duplicating it.
            for (Item rmt : remote.getItems()) {
                if (rmt.getId().equals(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId())) {
                    remote.getItems().remove(rmt);
                    Logger.d("delete " + rmt.getId());
                    // Leaving the loop right after the removal means iteration does not go on over
                    // the changed collection.
                    break;
                }
            }
        }
        // New and edited commands both go through this add, so an edited command is re-inserted
        // rather than updated in place.
        remote.getItems().add(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct());
        // The remote is persisted before the activity is notified, so the activity sees the saved
        // state.
        RemoteManager.saveRemote(remote);
        ((NetworkCommandCreateNewActivity) getActivity()).assignNetwokCommToRemote();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving: the left button discards the edits and closes the
        // screen, and the right button keeps the editor open.
        final PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.OK_CANCEL);
        builder.setTitle(getString(R.string.err_title_warning));
        builder.setMessage(getString(R.string.network_discard_command));
        builder.setOKLeftButton(getString(R.string.network_discard));
        builder.setCancelRightButton(getString(R.string.network_continue));
        builder.setListner(new IDialogComm() {

            @Override
            public boolean ok() {
              // Closes the screen without saving; any unsaved field values are dropped.
              finish();
                return true;
            }

            @Override
            public boolean cancel() {
                return true;
            }
        });
        builder.display();
    }

    public void setResponse(final String response) {
        // Posting to the main looper lets callers on any thread deliver the response, because the
        // EditText is then touched only on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                editContent.setText(response);
            }
        });
    }


}
