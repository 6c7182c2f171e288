/*
 * Builds the per-remote options screen as a fragment: it inflates a vertical list, switches the
 * host activity's action bar to a back arrow, and adds one tappable row per option for the remote
 * the activity currently shows. Each row either calls a RemotesOtherOptionsHandler method for that
 * remote or reports its action through one shared OnOtherOptionExecuted callback. That callback
 * refreshes the activity (edit screen, a new current remote after deletion, the new name after
 * renaming) and then closes the fragment. onBackPressed undoes the action bar change and removes
 * the fragment, so the host must be a BaseActivity and, for most rows, a RemoteActivity.
 */
package com.cydero.remot;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteIrConfig;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;

import java.util.ArrayList;

public class FragmentListRemoteOptions extends BaseFragment{

    public static boolean USE_FRAGMENT_OPTIONS = true;
    public static String TAG_FRAGMENT = "show_remote_options";
    /**
     * Container that receives every option row; it is null until onCreateView inflates it, so
     * createSettingsList must only run after that.
     */
    private LinearLayout root = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

         // Inflated with no parent, so the layout's own root parameters are not applied; the next
         // lines set full width and height explicitly.
         root = (LinearLayout) inflater.inflate(R.layout.fragment_remote_options,null);


        ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(parentParams);
        root.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        ((BaseActivity) getActivity()).actionBarTitle.setText(((RemoteActivity)getActivity()).getCurrentRemote().getName()+" Options");
        ((BaseActivity)getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
        ((BaseActivity) getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes this screen through the same path as the system back key.
                onBackPressed();
            }
        });

        // One listener serves every row that reports back. It reacts by action type and ends with
        // onBackPressed in every case, so any reported action also closes the options screen.
        createSettingsList(new PopupBuilder.OnOtherOptionExecuted() {
            @Override
            public void afterExecution(Enum otherActionType) {


                    if(otherActionType == PopupBuilder.LIST_ACTIONS.EDIT){
                        ((RemoteActivity)getActivity()).editRemote();
                    }

                    // After deletion the first remote of kind "default" becomes current. With none
                    // left, the last-used id preference is cleared and StartActivity is opened
                    // instead. Either way the navigation drawer is toggled and re-initialised.
                    if(otherActionType==PopupBuilder.LIST_ACTIONS.DELETE)
                    {
                        ArrayList<Remote> remoteslist = RemoteManager.getRemotesByKind("default");
                        if(remoteslist.size()>0)
                        {
                            ((RemoteActivity)getActivity()).setCurrentRemote(remoteslist.get(0));
                        }
                        else
                        {
                            ((RemoteActivity)getActivity()).putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, "");
                            Intent chooseDev = new Intent((RemoteActivity)getActivity(),StartActivity.class);
                            ((RemoteActivity)getActivity()).startActivity(chooseDev);
                        }
                        ((RemoteActivity)getActivity()).openCloseNavigationDrawer();
                        ((RemoteActivity)getActivity()).navDrawerFragment.initViews();
                    }

                    // A rename keeps the same remote active, so only the action bar title, the
                    // drawer header text and the drawer's remote list are refreshed from the
                    // current remote's data.
                    if(otherActionType==PopupBuilder.LIST_ACTIONS.RENAME)
                    {
                        ((RemoteActivity)getActivity()).actionBarTitle.setText(((RemoteActivity)getActivity()).getCurrentRemote().getName());
                        ((RemoteActivity)getActivity()).navDrawerFragment.activeRemoteName.setText(Utils.ucWords(((RemoteActivity)getActivity()).getCurrentRemote().getName()));
                        ((RemoteActivity)getActivity()).navDrawerFragment.activeRemoteName.setText(Utils.ucWords(((RemoteActivity)getActivity()).getCurrentRemote().getCategory().toUpperCase()));
                        ((RemoteActivity)getActivity()).navDrawerFragment.createRemoteList();
                    }

                    onBackPressed();

            }
        });
        return root;
    }


    /**
     * Adds one row per LIST_ACTIONS constant to root, in the enum's declaration order.
     * WIFI_DETAILS, IRBLASTER and CONT_RECORD rows are attached only when their test passes. A
     * constant with no case still inflates a row but never attaches it. All rows share one handler
     * bound to the remote that is current when the list is built, so a change of remote needs the
     * list to be rebuilt.
     */
    void createSettingsList(PopupBuilder.OnOtherOptionExecuted afterExecutionListener)
    {
        final RemotesOtherOptionsHandler handler = new RemotesOtherOptionsHandler((RemoteActivity)getActivity());
        handler.setCurrentRemote(((RemoteActivity)getActivity()).getCurrentRemote());

        for(Enum e:PopupBuilder.LIST_ACTIONS.values())
        {
            final MaterialDrawable background;
            View remoteSettingsRow = getLayoutInflater().inflate(R.layout.remote_option_row, null);
            // Each row gets its own drawable, because that row's touch listener writes its touch
            // point into it.
            background = new MaterialDrawable(getActivity(),"rt");
            // setBackground exists only from Jelly Bean (API 16), so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                remoteSettingsRow.setBackgroundDrawable(background);
            } else {
                remoteSettingsRow.setBackground(background);
            }
			remoteSettingsRow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event unconsumed, so the row's click listener
                    // still fires after the touch point is recorded.
                    background.setTouchPoint((int)event.getX(),(int)event.getY());
                    return false;
                }
            });

			
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView icon = (TextView) remoteSettingsRow.findViewById(R.id.icon);
            TextView title = (TextView) remoteSettingsRow.findViewById(R.id.title);
            TextView subtitle = (TextView) remoteSettingsRow.findViewById(R.id.subtitle);

            title.setTypeface(BaseActivity.FONT_REGULAR);
            subtitle.setTypeface(BaseActivity.FONT_THIN);

            title.setTextColor(ApplicationContext.getApplicationTheme().getButtonTextColor());
            subtitle.setTextColor(UiUtils.lightenColor(ApplicationContext.getApplicationTheme().getButtonTextColor(),1));
            icon.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
            icon.setTextColor(Color.WHITE);
            // The loop only yields LIST_ACTIONS constants from values(), so this cast cannot fail.
            switch ((PopupBuilder.LIST_ACTIONS)e){

                case EDIT:
                    AppIcons.setIcon(icon,"\uf13a");
                    title.setText(getString(R.string.settings_remote_edit));
                    subtitle.setText(getString(R.string.settings_remote_edit_sub));
                    root.addView(remoteSettingsRow, lp);
                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            afterExecutionListener.afterExecution(PopupBuilder.LIST_ACTIONS.EDIT);
                        }
                    });

                    break;
                case THEME:
                    AppIcons.setIcon(icon,"\uf117");
                    title.setText(getString(R.string.settings_remote_changeTheme));
                    subtitle.setText(getString(R.string.settings_remote_changeTheme_sub));
                    root.addView(remoteSettingsRow, lp);
                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.changeTheme();
                        }
                    });
                    break;

                case WIFI_DETAILS:
                    // Wi-Fi details apply only to remotes of type wifi. IRBLASTER below uses the
                    // opposite test, so a remote shows at most one of the two rows.
                    if(((RemoteActivity)getActivity()).getCurrentRemote().getType().equals(Remote.Type.wifi)) {
                        AppIcons.setIcon(icon, "\uf166");
                        title.setText(getString(R.string.settings_remote_changeWifiDetails));
                        subtitle.setText(getString(R.string.settings_remote_changeWifiDetails_sub));
                        root.addView(remoteSettingsRow, lp);
                        remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The options fragment is removed before the Wi-Fi details popup
                                // is opened on the activity.
                                onBackPressed();
                                ((RemoteActivity) getActivity()).popupHelper.popupWifiDetails();
                            }
                        });
                    }
                    break;

                case IRBLASTER:
                    if(!((RemoteActivity)getActivity()).getCurrentRemote().getType().equals(Remote.Type.wifi)) {
                        AppIcons.setIcon(icon, "\uf153");
                        title.setText(getString(R.string.settings_remote_changeIrBlaster));
                        subtitle.setText(getString(R.string.settings_remote_changeIrBlaster_sub));
                        root.addView(remoteSettingsRow,lp);
                        remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                                // The screen is closed first, and the shared callback still
                                // receives the handler's result later.
                                handler.pressChangeIRBlaster(afterExecutionListener);
                            }
                        });
                    }
                    break;

                case SHARE:
                    AppIcons.setIcon(icon,"\uf151");
                    title.setText(getString(R.string.settings_remote_share));
                    subtitle.setText(getString(R.string.settings_remote_share_sub));
                    root.addView(remoteSettingsRow,lp);
                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.pressShare(afterExecutionListener);
                        }
                    });
                    break;

                case DELETE:
                    AppIcons.setIcon(icon,"\uf10c");
                    icon.setPadding(0, ApplicationContext.toPx(9),0,ApplicationContext.toPx(10));
                    title.setText(getString(R.string.settings_remote_delete));
                    subtitle.setText( getString(R.string.settings_remote_delete_sub));
                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion goes through the handler, and the shared callback then
                            // picks the next remote or falls back to the start screen.
                            handler.pressDelete(afterExecutionListener);
                        }
                    });
                    root.addView(remoteSettingsRow, lp);

                    break;


                case DUPLICATE:
                    title.setText(getString(R.string.popup_duplicate_name));
                    subtitle.setText(getString(R.string.settings_remote_duplicate_sub));
                    // This is the only row wired through a named listener class and the only one
                    // that gets no icon.
                    remoteSettingsRow.setOnClickListener(new DuplicateOnClickListener(this, handler, afterExecutionListener));
                    root.addView(remoteSettingsRow, lp);
                    break;

                case RENAME:
                    AppIcons.setIcon(icon,"\uf12d");
                    icon.setPadding(0,ApplicationContext.toPx(8),0,ApplicationContext.toPx(11));
                    title.setText(getString(R.string.settings_remote_rename));
                    subtitle.setText(getString(R.string.settings_remote_rename_sub));
                    root.addView(remoteSettingsRow, lp);
                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The name is read at click time, so it reflects any earlier rename.
                            handler.pressRename(afterExecutionListener,((RemoteActivity)getActivity()).getCurrentRemote().getName());
                        }
                    });

                    break;

                case CONT_RECORD:
                    // This row is keyed to the remote whose id is stored as last used in
                    // preferences, not to the handler's current remote. It appears only when that
                    // remote's IR configuration has a non-blank blaster MAC, the blaster reports
                    // IR learning support and the configuration's extra field equals "record".
                    Remote rm = RemoteManager.getRemoteById(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
                    // Any exception from the lookup, the JSON parsing or the blaster query is
                    // caught and only leaves this row out.
                    try {
                        // Final because the click listener reads its MAC when tapped.
                        final RemoteIrConfig config = RemoteIrConfig.fromJson(rm.getConfiguration());
                        if (config.getMac() != null && config.getMac().trim().length() > 0) {
                            IRCommunication com = IRFactory.getBlaster(config.getMac());
                            if (com.supportsIRLearning()) {
                                if(config.getExtra()!=null && config.getExtra().equals("record"))
                                {
                                    AppIcons.setIcon(icon, "\uf146");
                                    title.setText(getString(R.string.settings_remote_record));
                                    subtitle.setText(getString(R.string.settings_remote_record_sub));
                                    root.addView(remoteSettingsRow, lp);
                                    remoteSettingsRow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            handler.pressContRec(afterExecutionListener, config.getMac());
                                        }
                                    });
                                }
                            }
                        }
                    }catch(Exception e1){

                    };
                    break;

                default:
                    break;
            }

        }
    }



    /**
     * Empty body, so activity results delivered to this fragment are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }


    /**
     * Restore the action bar and remove this fragment
     */
    @Override
    public  void onBackPressed() {

        // After detachment getActivity returns null, and then nothing is restored or removed.
        if(getActivity()!=null) {

            // Only a RemoteActivity gets its action bar listeners reattached; any BaseActivity
            // gets the menu icon type back.
            if(getActivity() instanceof RemoteActivity)
        {
                ((RemoteActivity)getActivity()).addActionBarListeners();
        }
            ((BaseActivity)getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.MENU);
            FragmentManager FragMgr = getActivity().getFragmentManager();
            FragmentTransaction FragTrans = FragMgr.beginTransaction();
            // The removal is committed through a transaction, which runs asynchronously on a later
            // pass of the main thread.
            FragTrans.remove(FragmentListRemoteOptions.this);
            FragTrans.commit();
        }


    }

}
