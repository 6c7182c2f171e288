/*
 * Lets the user type text and send it to a WifiRemote. Send passes the field's text to sendText
 * and then clears the field, while cancel runs the close listener given by the host. The soft
 * keyboard is shown in onResume and hidden in onPause through the InputMethodManager fetched in
 * onViewCreated, which runs earlier.
 */
package com.cydero.remot.uiwifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cydero.remot.R;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

public class FragmentSendText extends BaseFragment{




    private View root       = null;
    Handler h               = new Handler(Looper.getMainLooper());
    /**
     * Set through setOnCloseListener; cancel does nothing while it is null.
     */
    Runnable closeListener  = null;

    private WifiRemote wrem;

    private View send;
    private View cancel;
    private EditText edit;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_wifi_send_text, null);

        edit = (EditText) root.findViewById(R.id.code);

        send = root.findViewById(R.id.send);
        cancel = root.findViewById(R.id.cancel);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
             // The text is read before the field is cleared, and sendText keeps it in txt, so
             // clearing does not change what a delayed send after reconnecting delivers.
             sendText(edit.getText().toString());
                edit.setText("");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (closeListener != null){
                    closeListener.run();
                }
            }
        });

        return root;
    }

    /**
     * Does nothing without a remote. When connected the text goes out at once; otherwise a
     * reconnecting toast is posted to the main thread and connect starts. The text is sent only in
     * onDeviceConnected, and on failure it is dropped and a toast is shown if a context is still
     * present.
     */
    public void sendText(final String txt){
        if (wrem != null){

            if (!wrem.isConnected()){
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "reconnecting...", Toast.LENGTH_SHORT).show();
                    }
                });
                wrem.connect(new OnWifiConnectCallback() {
                    @Override
                    public void onDeviceConnected() {
                        wrem.sendText(txt);
                    }

                    @Override
                    public void onConnectFailed(int reason) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                Context ctx = getContext();
                                if (ctx != null) {
                                    Toast.makeText(ctx, "couldn't reconnect", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }else{
                wrem.sendText(txt);
            }

        }
    }

    public void setOnCloseListener(Runnable listener) {
        this.closeListener = listener;
    }

    public void setWifiRemote(WifiRemote wifiRem){
        this.wrem = wifiRem;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // imm stays null until this runs, and showKeyboard in onResume depends on it.
        imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private InputMethodManager imm;
    @Override
    public void onResume() {
        super.onResume();

        showKeyboard();

    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    private void showKeyboard(){
        edit.requestFocus();
        // SHOW_FORCED asks for the keyboard even though the focus was requested in code, not by a
        // tap.
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }


    public void hideKeyboard(){
        // Uses the field's window token, so the keyboard is hidden for the window the field is in.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }


}
