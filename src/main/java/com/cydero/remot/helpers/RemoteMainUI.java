/*
 * Drives short-lived visual feedback on the remote screen: it fades a code-sending indicator in
 * and out, pulses a selected button, and slides a number keypad panel in and out. Each call to get
 * builds a new instance bound to one Activity, so the sendingCode flag is shared only by calls
 * made on that instance. showCodeSending posts a fade-in to the main thread, and when that fade
 * ends it calls hideCodeSending, which fades the view back out after a short delay.
 * animateNumbersUp and animateNumbersDown form a pair: the first rebuilds and sizes the keypad and
 * shows it with a dim layer, the second slides both away, and each one writes sliderPOS.
 */
package com.cydero.remot.helpers;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.fragments.FragmentButtonGrid;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.tablet.TabRemoteActivity;
import com.cydero.remot.ui.material.MaterialDrawable;

public class RemoteMainUI {

    /**
     * Bound to the main Looper, so every Runnable posted here runs on the UI thread, whichever
     * thread posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private float dpi = 1;
    /**
     * Set to true when the indicator's fade-in starts, and read by the wait loops before the
     * fade-out begins.
     */
    private boolean sendingCode = false;

    private RemoteMainUI(Activity act){
        activity = act;
        dpi = act.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns a new instance on every call, so state held in one instance, such as sendingCode, is
     * not seen by another.
     */
    public static RemoteMainUI get(Activity act){
        return new RemoteMainUI(act);
    }

    public void showCodeSending(){
        final View codeSending = activity.findViewById(R.id.code_sending);
        // Nothing happens if the layout has no indicator view or if the indicator is already fully
        // visible, so repeated calls while it shows do not restart the fade-in.
        if(codeSending != null && codeSending.getVisibility() != View.VISIBLE){

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(300);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The view becomes visible when the animation starts rather than
                            // before it, so it appears at alpha 0 and then fades up over the 300
                            // ms.
                            codeSending.setVisibility(View.VISIBLE);
                            sendingCode = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sendingCode=false;
                            int counter=0;
                            // Waits while sendingCode stays true, for at most 60 sleeps of 30 ms,
                            // about 1.8 s, before the fade-out is requested.
                            while(sendingCode && counter<60){
                                try {
                                    Thread.sleep(30);
                                }catch(Exception e){}
                                counter++;
                            }
                            hideCodeSending();
                        }
                    });
                    codeSending.startAnimation(anim);

                }
            });
        }
    }

    public void hideCodeSending(){
        final View codeSending = activity.findViewById(R.id.code_sending);
        // The view is left INVISIBLE rather than GONE, and this check returns early when it is
        // already hidden, so hiding twice does nothing.
        if(codeSending.getVisibility()!=View.VISIBLE)return;
        int counter=0;
        // Sleeps on the calling thread while sendingCode is true, for at most 20 × 30 ms = 600 ms,
        // before the fade-out is scheduled.
        while(sendingCode && counter<20){
            try {
                Thread.sleep(30);
            }catch(Exception e){}
            counter++;
        }
        // The fade-out runs on the main thread 100 ms after this call, so the indicator stays
        // fully visible for at least that long.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // INVISIBLE keeps the indicator's layout space, and it lets
                        // showCodeSending's visibility check pass the next time.
                        codeSending.setVisibility(View.INVISIBLE);
                    }
                });
                codeSending.startAnimation(anim);

            }
        },100);
    }

    public void animateSelectedButton(View button){
        // The pivot is given in pixels at the button's centre, so the button grows evenly on every
        // side; with a zero size that has not been laid out yet, the pivot falls on the top-left
        // corner.
        ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, button.getWidth()/2, button.getHeight()/2);
        scale.setDuration(200);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        // With infinite REVERSE repeats, the button pulses 1.0 → 1.1 → 1.0 with each leg lasting
        // 200 ms, until its animation is cleared or replaced.
        scale.setRepeatCount(ScaleAnimation.INFINITE);
        scale.setRepeatMode(ScaleAnimation.REVERSE);

        button.startAnimation(scale);

    }

    public void animateNumbersUp(){

        // Only the two remote activity types get the keypad; any other Activity makes the method
        // return before any view or fragment is touched.
        if(!(activity instanceof RemoteActivity || activity instanceof TabRemoteActivity))return;
        LinearLayout linearLayout = ((RemoteActivity) activity).numbersLayout;

        // The old keypad views are cleared so that a fresh grid fragment is built from the current
        // remote each time the panel opens.
        linearLayout.removeAllViews();

        if(linearLayout.getChildCount()==0) {


            FragmentManager fragMan = ((RemoteActivity)activity).getSupportFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();

            int gridCellSize = ApplicationContext.toPx(13);
            FragmentButtonGrid myFrag = new FragmentButtonGrid();
            myFrag.setCellSize(gridCellSize);

            //find digit layer
            int position = 0;
            // position counts the groups before the first one whose type is digits; if no group
            // has that type, position ends equal to the list size and the get call below throws an
            // index exception.
            for(int q=0;q<((RemoteActivity)activity).currentRemote.getMainLayout().getGroups().size();q++){
                if(((RemoteActivity)activity).currentRemote.getMainLayout().getGroups().get(q).getType().equals(Group.Type.digits))
                    break;
                position++;
            }

            myFrag.setRemote(((RemoteActivity)activity).currentRemote, ((RemoteActivity)activity).currentRemote.getMainLayout().getGroups().get(position));

            // replace swaps in the new grid under the tag "digits_fragment"; commit is
            // asynchronous, so the fragment's views are added later, not within this call.
            fragTransaction.replace(linearLayout.getId(), myFrag, "digits_fragment");
            fragTransaction.commit();



            // The limits are the screen size less fixed margins, 10 dp in width and 100 dp in
            // height, so the panel never fills the whole display.
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels-ApplicationContext.toPx(10);
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels-ApplicationContext.toPx(100);



            int remoteWidth = 0;
            int remoteHeight = 0;
            for (Element element : ((RemoteActivity)activity).currentRemote.getGroupByType(Group.Type.digits).getElements()) {
                // The grid extent is the furthest right and bottom edge over all the digit
                // elements; for example, with a cell size of 39 px, an element at x=2 with width=3
                // reaches (2+3)×39 = 195 px.
                remoteWidth = Math.max(element.getX() * gridCellSize + element.getWidth() * gridCellSize, remoteWidth);
                remoteHeight = Math.max(element.getY() * gridCellSize + element.getHeight() * gridCellSize, remoteHeight);
            }

            // Padding is added to the content size here, 20 dp in width and 10 dp in height,
            // before it is capped at the screen limits.
            remoteWidth += ApplicationContext.toPx(20);
            remoteHeight += ApplicationContext.toPx(10);




            int width= Math.min(screenWidth, remoteWidth);
            int height= Math.min(screenHeight, remoteHeight);


            // Replacing the layout params with RelativeLayout params assumes the panel's parent is
            // a RelativeLayout, which is where CENTER_IN_PARENT takes effect.
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(width, height);
            vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            linearLayout.setLayoutParams(vlp);


                MaterialDrawable bg = new MaterialDrawable(activity, "r");
                bg.setBackgroundColor(((RemoteActivity)activity).currentRemote.getColor_theme().getScreenBgColorInt());

                linearLayout.setBackground(bg);




        }

        Logger.d("animate slider up "+ ((RemoteActivity)activity).parent.getAlpha());

        // The dim layer fades to 80% opacity over the same 300 ms that the panel takes to slide
        // in.
        ObjectAnimator.ofFloat(((RemoteActivity)activity).numberShader, "alpha", 0, .8f).setDuration(300).start();

        View numbersLayout = ((RemoteActivity)activity).numbersLayout;
        TranslateAnimation tr;
        // On a tablet the panel slides in from the right by its own width; otherwise it rises from
        // below by its own height, ending at its laid-out position.
        if(((BaseActivity)activity).isTablet())
            tr = new TranslateAnimation(numbersLayout.getWidth(), 0, 0, 0);
        else
            tr = new TranslateAnimation(0, 0, numbersLayout.getHeight(), 0);
        tr.setDuration(300);
        tr.setInterpolator(new DecelerateInterpolator());
        // Fill-after keeps the panel at its final offset once the animation ends, and fill-before
        // applies the start offset before the first frame, so the panel does not flash at its
        // final spot.
        tr.setFillAfter(true); //retain position
        tr.setFillBefore(true);
        tr.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((RemoteActivity)activity).numbersLayout.setVisibility(View.VISIBLE);
                ((RemoteActivity)activity).numberShader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }
        });
        ((RemoteActivity)activity).numbersLayout.startAnimation(tr);
        ((RemoteActivity)activity).numberShader.setOnClickListener((RemoteActivity)activity);
        ((RemoteActivity)activity).sliderPOS=0;

    }


    public void animateNumbersDown(){

        Logger.d("animate slider down");

        // The dim layer fades out over 1000 ms, while the panel slide lasts only 300 ms, and both
        // are set to GONE when the slide ends.
        ObjectAnimator.ofFloat(((RemoteActivity)activity).numberShader, "alpha", .8f, 0).setDuration(1000).start();



        View numbersLayout = ((RemoteActivity)activity).numbersLayout;
        TranslateAnimation tr;
        if(((BaseActivity)activity).isTablet())
            tr = new TranslateAnimation(0, numbersLayout.getWidth(), 0, 0);
        else
            tr = new TranslateAnimation(0, 0, 0, numbersLayout.getHeight());
        tr.setDuration(300);
        // No fill-after is set here, because onAnimationEnd hides the panel instead of holding it
        // at the off-screen offset.
        tr.setFillBefore(true);
        tr.setInterpolator(new AccelerateInterpolator());

        tr.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Setting both views to GONE once the slide finishes removes them from layout, and the
            // shader's click listener is cleared below in the same call that starts this slide.
            @Override
            public void onAnimationEnd(Animation animation) {


                ((RemoteActivity)activity).numbersLayout.setVisibility(View.GONE);
                ((RemoteActivity)activity).numberShader.setVisibility(View.GONE);

            }
        });
        ((RemoteActivity)activity).numbersLayout.startAnimation(tr);
        ((RemoteActivity)activity).numberShader.setOnClickListener(null);
        ((RemoteActivity)activity).sliderPOS=1;


    }


}
