/*
 * Edits a UDP/TCP network command: a name, a target IP and port, a raw payload and a flag that
 * marks the payload as hex. onCreateView binds and styles the views, wires the action-bar back
 * icon to a discard dialog and the action-bar "more" button to saving, loads the stored command in
 * edit mode and switches the payload hint when the hex box changes. The host activity's current
 * command stores the target as "ip:port" in Code2, the payload in Extra and the hex flag as the
 * text "true" or "false" in Macro_name. Saving validates, writes those fields, replaces the item
 * with the same id in the first "network_commands" remote and persists it.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class NetworkCommUdpTcpFragment extends BaseFragment {

    FloatLabelEditText name;
    EditText editContent;
    CheckBox checkHexData;
    FloatLabelEditText ip;
    FloatLabelEditText port;
    TextView txtInfo;
    RelativeLayout fragment_parent;

    /**
     * Read once in onCreateView; when false, saving removes the old item with the same id before
     * adding.
     */
    boolean isNew;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_networkudptcp, null);
        txtInfo = (TextView) root.findViewById(R.id.txtInfo);
        txtInfo.setTypeface(BaseActivity.FONT_CONDENSED);
        txtInfo.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so no second scaling
        // happens; the int cast drops any fraction.
        txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
        this.name = (FloatLabelEditText)findViewById(R.id.edit_name);
        fragment_parent = (RelativeLayout)findViewById(R.id.fragment_parent);
        fragment_parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
        editContent = (EditText) root.findViewById(R.id.edit_content);
        editContent.setTypeface(BaseActivity.FONT_LIGHT);
        checkHexData = (CheckBox) root.findViewById(R.id.check_hex);
        ip = (FloatLabelEditText) root.findViewById(R.id.edit_ip);
        port = (FloatLabelEditText) root.findViewById(R.id.edit_port);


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

        // Must come after all views are bound, because setDataInUI writes into ip, port, name,
        // editContent and checkHexData.
        isNew = ((NetworkCommandCreateNewActivity) getActivity()).isNew();
        if(!isNew){
            Logger.d("in edit mode fragment");
            setDataInUI();
        }

      // Registered after setDataInUI, so restoring the checkbox in edit mode does not fire this
      // listener.
      checkHexData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // The example hint is shown only while the box is checked and the payload is blank;
              // in every other state the normal hint from resources is used.
              if(isChecked && (NetworkCommUdpTcpFragment.this.editContent.getText().toString().trim()).equals("")){
                  NetworkCommUdpTcpFragment.this.editContent.setHint("Data format example: 41 4E 59 4D 4F 54 45");
              }
              else{
                  NetworkCommUdpTcpFragment.this.editContent.setHint(getString(R.string.network_rawcontent_hint));
              }
          }
      });
        return root;
    }

    private void setDataInUI() {
        String[] data = ((NetworkCommandCreateNewActivity)getActivity()).getCurrentNetworkFct().getCode2().split("\\:(?=[^:]*$)");
        ip.setText(data[0]);
        port.setText(data[1]);
        name.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getFunction());
        editContent.setText(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getExtra());
        // The hex flag is kept as a string in Macro_name; only the exact text "true" checks the
        // box.
        checkHexData.setChecked(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getMacro_name().equals("true"));
    }

    /**
     * Joins ip and port with one colon so that setDataInUI can split them again at the last colon.
     */
    public void saveDataToFunction() {
        ((NetworkCommandCreateNewActivity)getActivity()).getCurrentNetworkFct().setCode2(ip.getText().toString()+":"+port.getText().toString());
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setExtra(editContent.getText().toString());
        // A blank name leaves the stored function name unchanged.
        if(!name.getText().toString().trim().equals(""))
            ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setFunction(name.getText().toString());
        ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().setMacro_name(checkHexData.isChecked()?"true":"false");
    }

    public boolean checkFunctionState() {
        boolean valid = true;
        // The digit check runs on the untrimmed text, so "8080 " fails; it only requires digits,
        // so it accepts values such as 0 or 99999.
        boolean isDigit = port.getText().toString().matches("\\d+");
        // The payload must be non-blank here, unlike in the GET and POST editors; one popup covers
        // all four failures.
        if(ip.getText().trim().equals("") || port.getText().trim().equals("") || editContent.getText().toString().trim().equals("") || !isDigit){
            valid = false;
            final PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.INFO_OK);
            builder.setTitle(getString(R.string.err_title_warning));
            builder.setMessage(getString(R.string.network_details_error));
            builder.setOKLeftButton(getString(R.string.ok));
            builder.display();
        }
        return valid;

    }

    /**
     * Validates, writes the fields into the current command, replaces any stored copy with the
     * same id and persists the first "network_commands" remote before notifying the activity.
     */
    public void saveNetworkFunction() {
        if(checkFunctionState()){
            saveDataToFunction();
            Remote remote = RemoteManager.getRemotesByKind("network_commands").get(0);
            if(!isNew) {
                Logger.d("is edit " + ((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId());
                for (Item rmt : remote.getItems()) {
                    if (rmt.getId().equals(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct().getId())) {
                        remote.getItems().remove(rmt);
                        Logger.d("delete " + rmt.getId() + " " + rmt.getFunction());
                        // Leaving right after the removal means iteration does not continue over
                        // the changed collection.
                        break;
                    }
                }
            }
            // New and edited commands both take this add; for an edit, the old entry was removed
            // just above.
            remote.getItems().add(((NetworkCommandCreateNewActivity) getActivity()).getCurrentNetworkFct());
                RemoteManager.saveRemote(remote);
                ((NetworkCommandCreateNewActivity) getActivity()).assignNetwokCommToRemote();

        }


    }

    @Override
    public void onBackPressed() {
        // The left button discards the edits and closes the screen; the right button only
        // dismisses the dialog and keeps editing.
        final PopupBuilder builder = new PopupBuilder(getActivity(), PopupBuilder.TYPE.OK_CANCEL);
        builder.setTitle(getString(R.string.err_title_warning));
        builder.setMessage(getString(R.string.network_discard_command));
        builder.setOKLeftButton(getString(R.string.network_discard));
        builder.setCancelRightButton(getString(R.string.network_continue));
        builder.setListner(new IDialogComm() {

            @Override
            public boolean ok() {
                // Ends the screen without saving the current field values.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
