/*
 * Runs a two-step flow inside one activity: the first fragment browses functions, proceedToTesting
 * swaps in a second fragment for trying a chosen function, and saveCode returns the picked item to
 * the caller. Remote id and function name pass between the steps as extras on this activity's own
 * intent, which saveCode later reads. sendCode sends test codes through an IR blaster id chosen
 * once and cached in a field. Back navigation from the second step returns to the first instead of
 * closing the activity.
 */
package com.cydero.remot;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.fragments.FragmentImportServerButton;
import com.cydero.remot.fragments.FragmentTestServerButton;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ImportServerButton extends BaseActivity{

    BaseFragment fragment1,fragment2;
    /**
     * Cached blaster id; stays null until prepBlaster finds a blaster among the last-used remote's
     * items.
     */
    String blaster;
    CommandManager commandManager;
    int index =0;
    /**
     * Set when the launching intent carries any value under the chooseRemote extra.
     */
    boolean chooseRemote = false;
    int rptCount=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasActionBar(true);
        setContentView();
        enableActionBarSimple(getString(R.string.import_server_button_title));
        ACTION_BAR actionBar = ACTION_BAR.MENU;
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });



        commandManager = new CommandManager(this);
        // Only the presence of the extra matters, not its value.
        if(getIntent().getStringExtra("chooseRemote") != null){
            chooseRemote = true;
        }

        fragment1 = new FragmentImportServerButton();
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.replace(R.id.layout_list_functions_peralexa, fragment1);
        enableEditActionBar();
        ft.commit();

    }

    /**
     * Tallies blaster ids over the last-used remote's items, skipping blank ones, and caches the
     * most frequent. The first sighting of an id stores 0 and each later one adds 1, so ids A, A,
     * B give A=1 and B=0 and A wins. On a tie the result depends on HashMap iteration order. With
     * no usable ids it returns the field unchanged.
     */
    private String prepBlaster(){
        Remote rm = RemoteManager.getRemoteById(retrieveStringFromPreff(Globals.FAIRY_PREFF_LASTUSED_ID));
        HashMap<String, Integer> map = new HashMap<>();
        for (Item itm : rm.getItems()) {
            if (itm.getIr_blaster_id() == null || itm.getIr_blaster_id().trim().length() == 0)
                continue;
            Integer count = map.get(itm.getIr_blaster_id());
            map.put(itm.getIr_blaster_id(), count != null ? count + 1 : 0);

        }
        if (map.isEmpty())
            return blaster;
        String popular = Collections.max(map.entrySet(), new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        }).getKey();
        blaster = popular;
        return blaster;
    }
    public void sendCode(Item itm){

        // The lookup runs only once per activity unless it found nothing, in which case the item
        // is sent with a null blaster and the next call tries again.
        if (blaster == null) {
            prepBlaster();
        }
        itm.setIr_blaster_id(blaster);
        commandManager.sendCode(itm);
    }
    public void setContentView(){
        setContentView(R.layout.list_server_functions);
        Log.e("#set, content view","ab: "+findViewById(R.id.action_bar));
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.root);
        // The root background follows the active theme, since the layout's colour is replaced
        // here.
        rl.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
    }

    /**
     * Switches to the test step: hides the first fragment's container, shows layoutList2 and
     * stores remoteId as "id" and fname as "fname" on the activity intent. saveCode reads "id"
     * back when the user confirms.
     */
    public void proceedToTesting(String remoteId, String fname){
        disableEditActionBar();
        actionBarOnlyTitle();
        actionBarTitle.setText(getString(R.string.choose_fct_test));
        actionBarMenuIcon.setVisibility(View.VISIBLE);
        findViewById(R.id.layout_list_functions_peralexa).setVisibility(View.GONE);
        findViewById(R.id.layoutList2).setVisibility(View.VISIBLE);

        getIntent().putExtra("id", remoteId);
        getIntent().putExtra("fname", fname);

        fragment2 = new FragmentTestServerButton();
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        ft.replace(R.id.layoutList2, fragment2);
        ft.commit();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to both fragments because either step may have started the
        // request.
        if(fragment1!=null){
            fragment1.onActivityResult(requestCode, resultCode, data);
        }
        if(fragment2!=null){
            fragment2.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed(){
        // The first fragment is notified even when the second step is showing.
        if(fragment1!=null){
            fragment1.onBackPressed();
        }
        // With the test step open, back hides it and restores the first list instead of leaving
        // the activity; clearing fragment2 makes the next back press close the activity.
        if(fragment2!=null){
            fragment2.onBackPressed();
            ///custom behaviour
            findViewById(R.id.layoutList2).setVisibility(View.GONE);
            findViewById(R.id.layout_list_functions_peralexa).setVisibility(View.VISIBLE);
            fragment2 = null;
            enableEditActionBar();
        }else {
            super.onBackPressed();
        }
    }

    public String getUDID(){
        return ApplicationContext.getUDID();
    }



    /**
     * Sends a GET to the association endpoint with the device UDID, function id and remote id
     * URL-encoded; it runs on its own thread so the network call stays off the UI thread, and
     * failures are only printed.
     */
    public void reportButtonAssociation(final String remoteId, final String functionId) {
        Thread rt = new Thread() {
            @Override
            public void run() {
                try {
                    String url = Globals.ASSOCIATE_BUTTON + "?udid=" + URLEncoder.encode(getUDID(), "UTF-8") + "&fid=" + URLEncoder.encode(functionId, "UTF-8") + "&rid=" + URLEncoder.encode(remoteId, "UTF-8");
                    String resp = HttpConnectionUtils.readFromUrl(url);
                    Logger.e("# assoc resp", "" + resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        rt.start();
    }


    public void saveCode(Item fct){
        String rid = getIntent().getStringExtra("id");

        // Reported with the item's current id, which must happen before the next lines replace it.
        reportButtonAssociation(rid,fct.getId());

        Intent i = new Intent();
        // The returned item gets a new random id, so the caller's copy differs from the one just
        // reported.
        fct.setId(Utils.randomId());
        i.putExtra("function", fct);
        setResult(RESULT_OK,i);
        finish();

    }


}
