/*
 * Sends one pointer event over the VNC connection, taking the coordinates, modifiers and pointer
 * mask from the first MouseEvent passed to execute.
 */
package com.cydero.remot.wifi.vnc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;

public class MousePointerAction extends RemoteAction<MousePointerAction.MouseEvent, Void, Void, Void> {


    public static class MouseEvent {


        private int dX;
        private int dY;
        private int modifiers;
        private int pointerMask;

        public MouseEvent(int dX, int dY, int modifiers, int pointerMask) {
            this.dX = dX;
            this.dY = dY;
            this.modifiers = modifiers;
            this.pointerMask = pointerMask;
        }

        /**
         * Leaves dX and dY at Java's default of 0, so the pointer event is sent with both at 0.
         */
        public MouseEvent(int modifiers, int pointerMask) {
            this.modifiers = modifiers;
            this.pointerMask = pointerMask;
        }
    }



    public MousePointerAction(MousePointerAction.MouseEvent... args) {
        super(null, null, args);
    }

    @Override
    public void execute(MousePointerAction.MouseEvent... args) throws Exception {

        // A null or empty array sends nothing, and any events after the first are ignored.
        if (args == null || args.length <= 0) {
            return;
        }

        MouseEvent mouseEvent = args[0];
        VNCConnection rfbconn = ((VncClientWifiRemote)wifiRemote).getConnection();
        rfbconn.sendPointerEvent(mouseEvent.dX,mouseEvent.dY, mouseEvent.modifiers, mouseEvent.pointerMask);

    }


}
