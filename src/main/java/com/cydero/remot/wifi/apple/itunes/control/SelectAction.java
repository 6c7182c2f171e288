/*
 * Each execute sends one select key press through the library's session; the action takes no
 * parameters, so an empty array goes to the base constructor.
 */
package com.cydero.remot.wifi.apple.itunes.control;

/** Presses select in the Apple TV's menus. */
public class SelectAction extends ITunesRemoteAction<Void, Void, Void, Void> {

    public SelectAction() {
        super(null, null, new Void[]{});
    }

    @Override
    public void execute(Void... unused) throws Exception {
        iTunesService.getLibrary().getSession().select();
    }
}
