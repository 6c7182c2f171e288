/*
 * Shown for an action widget that has no action yet, asking what its button should do. The
 * positive option stores a toggle-floating-remote action. The other option opens a list of
 * "default" remotes and stores a show-remote action with the picked remote's id, path name and
 * name. Either choice is serialized to JSON with ApiConnect.mapper and saved under
 * "key_action_button" for the widget id. A FORCE_UPDATE_ACTION_WIDGETS broadcast carrying that id
 * is then sent and the screen finishes. onPause repeats the broadcast and also finishes, so the
 * screen never stays in the background.
 */
package com.cydero.remot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.ActionWidgetItem;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ListDialogClickListener;
import com.cydero.remot.pojo.Remote;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WidgetActionNotSetActivity extends BaseActivity {

    ArrayList<Remote> remotesList = new ArrayList<>();
    ActionWidgetItem action = null;
    int appWidgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the launching intent carries no widget id.
        appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
        // The ok button is labelled as the floating-remote choice and cancel as the show-remote
        // choice, so cancel here leads to picking a remote rather than dismissing.
        showPopupOkCancel(getString(R.string.action_widget_unset_message),
                getString(R.string.action_widget_title),
                new IDialogComm() {

                    @Override
                    public boolean ok() {
                        action = new ActionWidgetItem();
                        action.setAction("com.cydero.remot.ACTION_TOGGLE_CHATHEAD");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            // A serialization or save failure is only printed; the broadcast and
                            // finish still follow, so the widget refreshes with whatever was
                            // stored before.
                            ApiConnect.mapper.writeValue(baos, action);
                            String json = baos.toString("UTF-8");

                            ActionWidget.saveString(WidgetActionNotSetActivity.this, appWidgetId, "key_action_button", json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent("com.cydero.remot.FORCE_UPDATE_ACTION_WIDGETS");
                        intent.putExtra("widget-id", appWidgetId);
                        sendBroadcast(intent);
                        finish();
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        pickRemote();
                        return false;
                    }

                }, false, getString(R.string.action_widget_action_show_floating_remote),getString(R.string.action_widget_action_show_remote));
    }

    private void pickRemote() {
        // Refreshed right before the names are built, so both lists share the same order and
        // itemPosition indexes remotesList.
        retrieveAllRemotes();

        ArrayList<String> names = new ArrayList<>();
        for (Remote rem : remotesList) {
            names.add(rem.getName());
        }
        showPopupOptionList(names, new ListDialogClickListener() {

            @Override
            public void onItemSelected(String itemText, int itemPosition) {
                Remote remote = remotesList.get(itemPosition);
                action = new ActionWidgetItem();
                action.setAction("com.cydero.remot.ACTION_SHOW_REMOTE");
                action.setExtra(remote.getId());
                action.setExtra2(remote.getPathName());
                action.setExtraDescription(remote.getName());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    ApiConnect.mapper.writeValue(baos, action);
                    String json = baos.toString("UTF-8");

                    ActionWidget.saveString(WidgetActionNotSetActivity.this, appWidgetId, "key_action_button", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("com.cydero.remot.FORCE_UPDATE_ACTION_WIDGETS");
                intent.putExtra("widget-id", appWidgetId);
                sendBroadcast(intent);
                finish();
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the list finishes without saving an action.
                finish();

            }
        });
    }

    private void retrieveAllRemotes() {
        remotesList = RemoteManager.getRemotesByKind("default");
    }

    @Override
    protected void onPause() {
        Intent intent = new Intent("com.cydero.remot.FORCE_UPDATE_ACTION_WIDGETS");
        intent.putExtra("widget-id", appWidgetId);
        sendBroadcast(intent);
        // The finish() calls in the choice handlers also lead here, so the update broadcast can be
        // sent twice for one choice.
        finish();
        super.onPause();
    }
}
