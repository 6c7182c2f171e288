package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.GlobalCacheIR;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.material.MaterialButton;

public class AddGCBlaster extends BaseActivity {

    /**
     * Written by the probe thread and read in the runnable it posts; reset to null at the start of
     * each validation so an earlier reply cannot count as a later success.
     */
    String gcResponse = null;
    RelativeLayout help;

    FloatLabelEditText name;
    FloatLabelEditText ip;
    FloatLabelEditText module;

    MaterialButton executeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        // The overload below must run before anything touches the field views, because it assigns
        // them from the inflated layout.
        setContentView();

        initActionBar();
        actionBarTitle.setText(getString(R.string.gc_title)); //得到資源名遂行設定
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
    }

    public void validateAndFinish() {
        gcResponse = null;
        final String nameTxt = name.getText();
        final String ipTxt = ip.getText();
        final String moduleTxt = module.getText();

        // Fields are checked in order name, IP, module; only the first blank one is reported and
        // nothing is probed.
        if (nameTxt.trim().length() == 0) {
            showPopupMessage("Please enter a name for this blaster", "Error", null);
        } else if (ipTxt.trim().length() == 0) {
            showPopupMessage("Please enter a valid IP address for this blaster", "Error", null);
        } else if (moduleTxt.trim().length() == 0) {
            showPopupMessage("Please enter a valid module address for this blaster", "Error", null);
        } else {
            // all is ok. Try to connect to the iTach in order to see if
            // I can connect to it.
            showLoading("Validating IP...");
            // The HTTP probe runs off the UI thread, and the loading dialog stays up until the
            // posted result arrives.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // Any answer counts as reachable, because the body is not inspected. A failed
                        // read gives "" (readFromUrl prints it), which counts as an invalid address.
                        gcResponse = HttpConnectionUtils.readFromUrl("http://" + ipTxt + "/config.htm");
                    } catch (Exception e) {
                        // An exception also ends in the invalid-address prompt rather than a
                        // crash.
                        gcResponse = null;
                    }

                    // Posting through h moves the dialog dismissal and the save or warning onto
                    // the handler's thread, which owns the views.
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            dismissLoading();
                            // Both null and an empty reply count as unreachable, and the user
                            // still gets a choice to save.
                            if (gcResponse != null && gcResponse.length() > 0) {
                                saveAndFinish();
                            } else {
                                warnInvalidIp();
                            }
                        }
                    });
                }
            };
            t.start();

        }
    }

    public void warnInvalidIp() {
        showPopupOkCancel("It looks like this might be an invalid IP address. Do you want to continue and save this iTach unit anyway?", "Error", new IDialogComm() {

                    @Override
                    public boolean ok() {
                        saveAndFinish();
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        return false;
                    }
                }, false,
                "Save anyway", "Cancel", true);
    }

    public void saveAndFinish() {


        // All stored text is trimmed, so stray spaces typed around the IP or module do not end up
        // in the saved blaster.
        String addr1 = module.getText().trim();

        GlobalCacheIR itachBlaster = new GlobalCacheIR();

        itachBlaster.setIp(ip.getText().trim());
        itachBlaster.setName(name.getText().trim());
        itachBlaster.setConnectorAddr(addr1);
        itachBlaster.setInternal(false);
        itachBlaster.setType("type_global_cache");
        // The id is a random double rendered as text, e.g. "0.73120…", with no check against ids
        // already saved.
        itachBlaster.setId(Math.random() + "");

        itachBlaster.setMacAddress(itachBlaster.getIp() + "_" + itachBlaster.getConnectorAddr());

        IRFactory.saveBlaster(itachBlaster);

        Toast.makeText(AddGCBlaster.this, "iTach Blaster Saved", Toast.LENGTH_LONG).show();

        Intent i = new Intent(AddGCBlaster.this, IrBlastersActivity.class);
        startActivity(i);
        // Finishing after opening the list keeps Back from returning to the filled-in form.
        finish();

    }

    public void setContentView() {

        setContentView(R.layout.add_gc);
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        executeButton = (MaterialButton) findViewById(R.id.executeButton);
        name = (FloatLabelEditText) findViewById(R.id.gc_name);
        ip = (FloatLabelEditText) findViewById(R.id.gc_ip);
        module = (FloatLabelEditText) findViewById(R.id.gc_module);

        // Button colour and screen background both come from the application theme.
        executeButton.setTheme(ApplicationContext.getApplicationExecGreen());

        executeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndFinish();
            }
        });


    }
}
