/*
 * Sends one arrow-key press to the connected iTunes session, choosing which session call to make
 * from the direction given at construction.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class ArrowAction extends ITunesRemoteAction<Void, Void, Void, Void> {

    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_DOWN = 3;
    public static final int DIRECTION_RIGHT = 4;

    private int dir;

    public ArrowAction(int direction) {
        // The direction lives in a field, so the params array passed up is empty.
        super(null, null, new Void[]{});
        dir = direction;
    }

    @Override
    public void execute(Void... unused) throws Exception {
        // A direction other than the four DIRECTION_ constants matches no case, so nothing is sent
        // and no error is raised; new ArrowAction(3), for example, calls arrowDown.
        switch (dir) {
            case ArrowAction.DIRECTION_UP:
                iTunesService.getLibrary().getSession().arrowUp();
                break;
            case ArrowAction.DIRECTION_LEFT:
                iTunesService.getLibrary().getSession().arrowLeft();
                break;
            case ArrowAction.DIRECTION_DOWN:
                iTunesService.getLibrary().getSession().arrowDown();
                break;
            case ArrowAction.DIRECTION_RIGHT:
                iTunesService.getLibrary().getSession().arrowRight();
                break;
        }
    }
}
