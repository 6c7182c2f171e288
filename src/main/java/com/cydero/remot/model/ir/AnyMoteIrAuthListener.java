/*
 * Reflects AnyMote authorization results in the UI. When the activity is a RemoteActivity, its
 * connection view shows connecting on construction and connected on success. A failure shows an
 * error popup once per listener instance, and its OK button retries with a fresh listener unless
 * the device was unreachable.
 */
package com.cydero.remot.model.ir;

import android.os.Handler;

import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.model.ConfirmPopupInterface;

public class AnyMoteIrAuthListener implements AnyMoteIR.AuthorizationCheckListener {

    AnyMoteIR anymote = null;
    BaseActivity act = null;
    Handler handler;
    /**
     * Set on the first failure so repeated failure callbacks to this instance show one popup; each
     * retry builds a new instance, so each attempt can show its own.
     */
    boolean alreadyRan=false;
    
    public AnyMoteIrAuthListener(AnyMoteIR anymoteIr, BaseActivity activity,Handler handler) {
        this.anymote = anymoteIr;
        this.act = activity;
        this.handler = handler;
        if (this.act instanceof RemoteActivity) {
            ((RemoteActivity)act).anyMoteConnectionView.setConnecting();
        }
    }
    @Override
    public void onAuthorizationOk() {
        
        if (act instanceof RemoteActivity) {
            ((RemoteActivity)act).anyMoteConnectionView.setConnected();
        }
            
            
    }

    @Override
    public void onAuthorizationFail(final OnConnectionEventListener.Reason reason) {
        if (!alreadyRan){
        alreadyRan=true;
       
        
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                // This generic message with the reason's name remains only for reasons other than
                // NOT_AUTHORIZED and UNREACHABLE, which use string resources.
                String message = "Unknown error ("+reason+") connecting to an AnyMote used by this remote. Please tap OK to retry.";
                
                if (reason == OnConnectionEventListener.Reason.NOT_AUTHORIZED) {
                    message = act.getString(R.string.anymote_not_reauthorized);
                }
                
                if (reason == OnConnectionEventListener.Reason.UNREACHABLE) {
                    message = act.getString(R.string.anymote_unreachable);
                }
                
                act.showPopupMessage(message,act.getString(R.string.error),new ConfirmPopupInterface() {
                    
                    @Override
                    public void ok() {
                        //retry connecting unless the device is unreachable
                      if (reason != OnConnectionEventListener.Reason.UNREACHABLE)  anymote.checkAuthorization( new AnyMoteIrAuthListener(anymote,act,handler));
                        
                    }
                });
            }
            
            
        });
        }
            
    }

}
