/*
 * Screen for setting up and testing one network command: an HTTP GET, an HTTP POST, a raw TCP send
 * or a raw UDP send, picked by the Item in the "function" intent extra. onCreate reads that item,
 * and setABTitle uses its code1 to set the title and create the matching editor fragment, which is
 * then shown. The execute button has that fragment write its fields back into the shared item,
 * then sends it on a new thread and posts any popup through h to the UI thread.
 * assignNetwokCommToRemote offers a spinner of default remotes and opens RemoteActivity for the
 * one chosen, passing the item along.
 */
package com.cydero.remot;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.NetUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.fragments.NetworkCommGetFragment;
import com.cydero.remot.fragments.NetworkCommPostFragment;
import com.cydero.remot.fragments.NetworkCommUdpTcpFragment;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkCommandCreateNewActivity extends BaseActivity {
    /**
     * Assigned only in setABTitle, to the editor that matches code1; the click handler casts it to
     * that editor's type, so it must stay in step with currentNetworkFct.
     */
    Fragment currentFragment;
    MaterialButton executeCommand;
    /**
     * Shared between the editor fragments, which reach it through getCurrentNetworkFct, and the
     * worker threads. code1 picks the command kind, code2 is the address given to the HTTP calls,
     * and extra is turned into the POST parameters.
     */
    Item currentNetworkFct = new Item();
    boolean isNew = false;
    RelativeLayout parent;
    /**
     * Backs the remote spinner: index 0 holds the prompt, so spinner position p > 0 matches remote
     * p - 1.
     */
    ArrayList<String> remoteNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasActionBar(true);


        this.setContentView();
        this.initActionBar();
        enableActionBarSimple(getResources().getString(R.string.networkComm_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        // setABTitle runs only inside this check, and it is what assigns currentFragment, so it
        // has to come before the fragment transaction below.
        if (getIntent().getSerializableExtra("function") != null) {
            currentNetworkFct = (Item) getIntent().getSerializableExtra("function");
            this.setABTitle();

        }


        // Defaults to false when the extra is absent; it is exposed through isNew().
        this.isNew = this.getIntent().getBooleanExtra("isNew", false);
        actionbarMore.setVisibility(View.VISIBLE);
        AppIcons.setIcon(actionbarMore, "\uf107");

        // Puts the chosen editor into the content container and adds the step to the back stack
        // under "list1".
        final FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.replace(R.id.content, currentFragment).addToBackStack("list1");
        ft.commit();

        // Demo users without pro-with-ads see the upgrade screen, and this activity finishes just
        // after its setup.
        if (isDemo() && !proWithAds()) {
            this.showUpgradeScreen(Upgrade.NETWORK_CMDS);
            this.finish();
        }

    }

    /**
     * Inflates the layout, styles the execute button and the background from the app theme, and
     * wires the execute click handler.
     */
    void setContentView() {
        this.setContentView(R.layout.network_comcreate_activity);
        executeCommand = (MaterialButton) findViewById(R.id.executeButton);
        executeCommand.setTheme(ApplicationContext.getApplicationExeColorTheme());
        executeCommand.setTypeface(Typeface.DEFAULT);
        executeCommand.setTypeface(BaseActivity.FONT_THIN);
        AppIcons.setIcon(executeCommand, "\uf14d");
        // A rotation of 270 degrees clockwise turns the icon glyph a quarter turn
        // counter-clockwise.
        executeCommand.setRotation(270);

        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        executeCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // code1 goes through four separate equals checks; since the four strings differ,
                // each click runs at most one branch.
                Logger.d(currentNetworkFct.getCode1());

                // logic for each entity
                if (currentNetworkFct.getCode1().equals("network_raw_tcp") && ((NetworkCommUdpTcpFragment) currentFragment).checkFunctionState()) {
                    ((NetworkCommUdpTcpFragment) currentFragment).saveDataToFunction();
                    showLoading();
                    new Thread() {
                        @Override
                        public void run() {

                            // sendTCPData returns text: a non-empty result is shown as an error
                            // popup, while null or "" shows nothing. The loading indicator is
                            // dismissed from this worker thread before the post.
                            final String result = NetUtils.sendTCPData(currentNetworkFct);
                            dismissLoading();
                            if (result != null && result.length() > 0) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopupMessage(result, getString(R.string.error), null);
                                    }
                                });

                            }
                        }
                    }.start();

                }
                // Matches the TCP branch but sends with sendUDPData. Both raw branches go ahead
                // only when the editor's checkFunctionState returns true.
                if (currentNetworkFct.getCode1().equals("network_raw_udp") && ((NetworkCommUdpTcpFragment) currentFragment).checkFunctionState()) {
                    ((NetworkCommUdpTcpFragment) currentFragment).saveDataToFunction();
                    showLoading();
                    new Thread() {
                        @Override
                        public void run() {
                            final String result = NetUtils.sendUDPData(currentNetworkFct);
                            dismissLoading();
                            if (result != null && result.length() > 0) {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopupMessage(result, getString(R.string.error), null);
                                    }
                                });

                            }
                        }
                    }.start();
                }

                // The GET branch runs no checkFunctionState test. setDataPerfunction copies the
                // editor's fields into the item before the thread reads code2.
                if (currentNetworkFct.getCode1().equals("network_http_get")) {
                    ((NetworkCommGetFragment) currentFragment).setDataPerfunction();
                    showLoading();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                String response = HttpConnectionUtils.readFromUrl(currentNetworkFct.getCode2());
                                // The response reaches the editor's setResponse, called on this
                                // worker thread, only when currentFragment is a GET editor.
                                if (currentFragment!=null && currentFragment instanceof NetworkCommGetFragment)
                                    ((NetworkCommGetFragment) currentFragment).setResponse(response);
                            } catch (Exception e) {
                                // GET failures are printed and shown as an error popup, and the
                                // loading indicator is still dismissed after them.
                                e.printStackTrace();
                                final String error = e.toString();
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPopupMessage(error, getString(R.string.error), null);
                                    }
                                });
                            }
                            dismissLoading();
                        }
                    }.start();


                }
                if (currentNetworkFct.getCode1().equals("network_http_post")) {

                    ((NetworkCommPostFragment) currentFragment).saveDataToFunction();

                    showLoading();
                    new Thread() {
                        @Override
                        public void run() {
                            // This stays empty unless the post succeeds or fails. A
                            // GeneralException only fills it with a non-blank message; any
                            // other failure fills it with the exception text.
                            String response = "";
                            // The parameter map comes from the item's extra before the request
                            // starts, and doPost receives it together with code2.
                            HashMap<String, String> params = ApiConnect.retrievePostparams(currentNetworkFct.getExtra());
                            try {
                                response = HttpConnectionUtils.doPost(params, currentNetworkFct.getCode2());
                                if (currentFragment!=null && currentFragment instanceof NetworkCommPostFragment)
                                    ((NetworkCommPostFragment) currentFragment).setResponse(response);
                            } catch (Exception e) {

                                // Example: a GeneralException whose message is "  " leaves
                                // response as "", so the popup shows an empty message, while a
                                // non-blank message replaces it. Any other exception gives its
                                // toString, which starts with the exception's class name.
                                if (e instanceof GeneralException) {
                                    if ((e) != null && e.getMessage() != null && !e.getMessage().toString().trim().equals(""))
                                        response = (e).getMessage().toString();
                                } else {
                                    response = e.toString();
                                }


                            }
                            dismissLoading();

                            Logger.d("RESPONSE " + response);
                            // Copied into a final local because the anonymous Runnable can only
                            // capture final variables.
                            final String shownResponse = response;
                            // Unlike GET, the POST branch always shows a "Response" popup, whether
                            // the call succeeded or failed.
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    final PopupBuilder builder = new PopupBuilder(NetworkCommandCreateNewActivity.this, PopupBuilder.TYPE.INFO_OK);
                                    builder.setTitle("Response");
                                    builder.setMessage(shownResponse);
                                    builder.setOKLeftButton(getString(R.string.ok));
                                    builder.display();
                                }
                            });
                        }
                    }.start();

                }
            }
        });
    }

    /**
     * Maps code1 to a title string and a new editor instance. A code1 that matches none of the
     * four kinds leaves both the title and currentFragment unchanged.
     */
    void setABTitle() {

        if (currentNetworkFct.getCode1().equals("network_http_get")) {
            actionBarTitle.setText(getString(R.string.network_http_get));
            currentFragment = new NetworkCommGetFragment();

        }
        if (currentNetworkFct.getCode1().equals("network_http_post")) {
            actionBarTitle.setText(getString(R.string.network_http_post));
            currentFragment = new NetworkCommPostFragment();

        }
        if (currentNetworkFct.getCode1().equals("network_raw_tcp")) {
            actionBarTitle.setText(getString(R.string.network_raw_tcp));
            currentFragment = new NetworkCommUdpTcpFragment();

        }
        if (currentNetworkFct.getCode1().equals("network_raw_udp")) {
            actionBarTitle.setText(getString(R.string.network_raw_udp));
            currentFragment = new NetworkCommUdpTcpFragment();

        }

    }


    public Item getCurrentNetworkFct() {
        return currentNetworkFct;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Rebuilds remoteNames from scratch: the prompt at index 0, then the names of the "default"
     * remotes in the order getRemotesByKind returns them.
     */
    private void createRemotesAdapter() {
        remoteNames.clear();

        remoteNames.add("Tap and choose remote");
        for (Remote rmt : RemoteManager.getRemotesByKind("default")) {

            remoteNames.add(rmt.getName());
        }


    }


    /**
     * Sends a "saved" analytics event carrying code1, code2 and extra; any exception from it is
     * swallowed, so the dialog still appears.
     */
    public void assignNetwokCommToRemote() {
        Logger.d("ASSIGN NETWORK COMM TO REMOTE");

        try {
            Analytics.sendUserEvent("config", "net_cmds", "saved", currentNetworkFct.getCode1(), currentNetworkFct.getCode2(), currentNetworkFct.getExtra(), "");
        } catch (Exception e) {
        }
        // inflate alert dialog content view
        View customView = View.inflate(NetworkCommandCreateNewActivity.this, R.layout.popup_assignmacro, null);

        //changing size of the custom view
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(50));
        // The custom content is as wide as its parent and 50 units high, converted to pixels by
        // toPx.
        customView.setLayoutParams(lp);

        createRemotesAdapter();
        final Spinner spinnerRemotes = (Spinner) customView.findViewById(R.id.spinner_remotes);



        // Both overrides give each row the theme's popup background, text colour and the regular
        // font.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NetworkCommandCreateNewActivity.this, android.R.layout.simple_dropdown_item_1line, remoteNames) {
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
                // This uses super.getView rather than super.getDropDownView, so dropdown rows come
                // from the same view path as the closed spinner.
                TextView v = (TextView) super.getView(position, convertView, parent);

                v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());

                v.setTypeface(FONT_REGULAR);
                v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());


                return v;
            }

        };
        spinnerRemotes.setAdapter(dataAdapter);


        final PopupBuilder builder = new PopupBuilder(NetworkCommandCreateNewActivity.this, PopupBuilder.TYPE.CUSTOM);
        builder.setTitle(getString(R.string.popup_macro_assignTitle) + " " + currentNetworkFct.getFunction());
        builder.setMessage(getString(R.string.network_import_remote));
        builder.setCustomContent(customView);
        builder.setCancelRightButton(getString(R.string.cancel));
        builder.setOKLeftButton("Assign");
        builder.setListner(new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                // no remotes selected
                if (spinnerRemotes.getSelectedItemPosition() == 0) {
                    showPopupMessage("No remotes were selected, macro " + currentNetworkFct.getFunction() + " remained unasigned. You can assign it from Edit", getString(R.string.information), null);
                    finish();
                } else {
                    // The spinner position minus one points back into a fresh getRemotesByKind
                    // list. For example, position 3 picks remote index 2, provided the list still
                    // has the order it had when remoteNames was built.
                    Remote rmt = RemoteManager.getRemotesByKind("default").get(spinnerRemotes.getSelectedItemPosition() - 1);

                    Logger.d("REMOTE TO IMPORT: " + rmt.getName());
                    // The chosen remote's path name is stored under the last-used key before
                    // RemoteActivity starts with the item in its "function" extra.
                    putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID,rmt.getPathName());
                    builder.hide();
                    Intent remoteScreen=new Intent(NetworkCommandCreateNewActivity.this,RemoteActivity.class);
                    remoteScreen.putExtra("function",currentNetworkFct);
                    startActivity(remoteScreen);
                    finish();
                }

                return true;
            }

            @Override
            public boolean cancel() {

                builder.hide();

                finish();
                return false;
            }
        });
        builder.display();


    }

}
