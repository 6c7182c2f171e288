/*
 * Turns a touch area into a touchpad for a WifiRemote: drags send relative cursor moves, short
 * taps send a left click and held taps a right click. handleTouch gets every touch event and keeps
 * the last down position and time, and the previous pointer position, between calls. While the
 * fragment is shown the action bar shows a back arrow; onPause restores the title and the menu,
 * and back removes the fragment.
 */
package com.cydero.remot.uiwifi;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.wifi.WifiRemote;

public class FragmentMouseCursor extends BaseFragment{


    private View root       = null;
    Handler h               = new Handler(Looper.getMainLooper());
    Runnable closeListener  = null;


    private WifiRemote wrem;

    private View toucher;


    private String actionBarInitTitle = "";


    /**
     * Position and time of the last ACTION_DOWN, compared on ACTION_UP to decide whether the
     * gesture was a tap.
     */
    long lastDownTstamp     = 0;
    int lastDownX           = 0;
    int lastDownY           = 0;

    /**
     * A tap must end strictly closer than clickMaxDistance pixels on both axes; held longer than
     * clickMaxTime, which is 1000 ms, it counts as a long press.
     */
    int clickMaxDistance    = ApplicationContext.toPx(5);
    int clickMaxTime        = 1000;

    /**
     * Stays at -1 until the first event, so the first move has no earlier point to measure from
     * and sends nothing.
     */
    int prevX               = -1;
    int prevY               = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_wifi_mouse, null);
        root.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        // The empty click listener makes the root view take clicks itself.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //event.consume
            }
        });



        actionBarInitTitle = ((RemoteActivity)getActivity()).actionBarTitle.getText().toString();
        ((RemoteActivity)getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
        ((RemoteActivity)getActivity()).actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toucher = root.findViewById(R.id.toucher);

        return root;
    }

    public void setWifiRemote(WifiRemote wifiRem){
        this.wrem = wifiRem;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toucher.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        toucher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                handleTouch(event);

                // Returning true claims the whole gesture, so the view keeps getting MOVE and UP
                // events after DOWN.
                return true;
            }
        });
    }

    private void handleTouch(final MotionEvent event){

        final int x = (int)event.getX();
        final int y = (int)event.getY();

        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN){
            lastDownTstamp = System.currentTimeMillis();
            lastDownX = x;
            lastDownY = y;
        }

        if (action == MotionEvent.ACTION_UP){

            // With clickMaxDistance 10: down at (100,100) and up at (104,97) after 300 ms is a
            // left tap, the same held 1500 ms is a right tap, and up at (140,100) sends no tap
            // because the drag already moved the cursor.
            if (Math.abs(lastDownX - x) < clickMaxDistance &&
                    Math.abs(lastDownY - y) < clickMaxDistance){
                //is a 'click'
                if (System.currentTimeMillis() - lastDownTstamp > clickMaxTime){
                    //longpress
                    wrem.mouseRightTap();
                }else{
                    //normal tap
                    wrem.mouseLeftTap();
                }
            }

        }

        if (action == MotionEvent.ACTION_MOVE) {

            // Deltas are taken from the previous event of any kind, so a new drag starts from
            // where the finger lands: prev (50,60) and now (53,58) send (3,-2).
            if (prevX != -1) {

                int deltaX = x - prevX;
                int deltaY = y - prevY;

                if (deltaX != 0 || deltaY != 0) {

                    wrem.mouseMoveCursor(deltaX, deltaY);
                }
            }
        }

        prevX = x;
        prevY = y;

    }

    @Override
    public void onBackPressed() {

        // The activity's action bar listeners are reattached before removal, and nothing happens
        // when the fragment has no activity.
        if (getActivity() != null){
            ((RemoteActivity)getActivity()).addActionBarListeners();

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {

        ((RemoteActivity)getActivity()).actionBarTitle.setText(actionBarInitTitle);
        ((RemoteActivity)getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.MENU);

        super.onPause();
    }
}
