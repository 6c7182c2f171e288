/*
 * Shows the intent's "message" extra in a popup titled with the app name, or goes straight to
 * StartActivity when no message is given. On confirm, an "action" extra is opened as a URI with
 * ACTION_VIEW; without one, StartActivity is started instead. The activity finishes on each path
 * that leaves it.
 */
package com.cydero.remot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cydero.remot.model.ConfirmPopupInterface;

public class NotificationPopup extends BaseActivity {


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!getIntent().hasExtra("message")) {
            startApp();
        } else {
            showPopupMessage(getIntent().getStringExtra("message"),
                    getString(R.string.app_name), new ConfirmPopupInterface() {

                        @Override
                        public void ok() {
                            if (getIntent().hasExtra("action")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(getIntent().getStringExtra("action")));
                                startActivity(i);
                                finish();
                            } else {
                                startApp();
                            }
                        }
                    });
        }
    }


    /**
     * Opens StartActivity and finishes, so this screen does not stay in the back stack.
     */
    public void startApp() {
        Intent i = new Intent(NotificationPopup.this,
                StartActivity.class);
        startActivity(i);
        finish();
    }

}
