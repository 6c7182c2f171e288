/*
 * Forwards a tap on the options screen's Duplicate row to the shared RemotesOtherOptionsHandler,
 * handing it the screen's completion callback so the outcome is reported back to that screen.
 */
package com.cydero.remot;

import android.view.View;

import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.ui.PopupBuilder;

class DuplicateOnClickListener implements View.OnClickListener{


    final FragmentListRemoteOptions fragment;
    final RemotesOtherOptionsHandler handler;
    final PopupBuilder.OnOtherOptionExecuted afterExecutionListener;

    DuplicateOnClickListener(FragmentListRemoteOptions fragment, RemotesOtherOptionsHandler handler, PopupBuilder.OnOtherOptionExecuted execut)
    {
        this.fragment = fragment;
        this.handler = handler;
        this.afterExecutionListener = execut;
    }


    @Override
    public void onClick(View v) {
        // The handler receives the callback, so any follow-up on the options screen happens only
        // through afterExecutionListener.
        handler.pressDuplicate(afterExecutionListener);
    }
}
