package com.cydero.remot.wifi.apple.itunes.control;

/** Types the text into the Apple TV's text field. A null text sends nothing. */
public class SendTextAction extends ITunesRemoteAction<String, Void, Void, Void> {

    public SendTextAction(String text) {
        super(null, null, text);
    }

    @Override
    public void execute(String... params) throws Exception {
        if (params != null && params.length > 0 && params[0] != null) {
            iTunesService.getLibrary().getSession().sendText(params[0]);
        }
    }
}
