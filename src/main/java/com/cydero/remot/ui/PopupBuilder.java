/*
 * Builds and shows a themed modal popup on the main thread. TYPE and the setters choose its
 * layout: a message with up to three buttons, a caller-supplied custom view, one or two text
 * inputs, or a list of tappable colored rows. Callers configure the builder, then call display().
 * That posts to the main looper, creates a translucent Dialog, runs initPopup() to inflate and
 * fill the views, and plays a scale-in animation on the first layout. Clicks are routed to the
 * IDialogComm listener, and hide() posts the dismissal back to the main thread. Most settings are
 * read only when initPopup() runs, so they must be set before display().
 */
package com.cydero.remot.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.controller.RippleDrawableInstantiator;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.IDialogComm3Button;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PopupBuilder {

    private PopupBuilder(){};
    private String title = "";
    private String message = "";
    private String leftButtonText;
    private String leftExtraButtonText;
    private String rightButtonText;
    private View.OnFocusChangeListener onFocusList;
    /**
     * Bound to the main looper, so display() and hide() can be called from any thread. Both queue
     * their work here in order, so a hide() posted after display() runs after the dialog exists.
     */
    public Handler                     handler        = new Handler(Looper.getMainLooper());
    private Context ctx;
    private View mainView;
    private LinearLayout content;
    private ScrollView scroll;
    private TextView popupTitle;
    private TextView popupMessage;
    private View customView;
    /**
     * Decides which buttons and content area initPopup shows. setCustomContent and
     * setCustomListPopup overwrite the value given to the constructor.
     */
    private TYPE type;
    private IDialogComm popupListener;
    private TextView leftButton;
    public TextView leftExtraButton;
    private TextView rightButton;
    private Dialog dialog = null;
    /**
     * Rows for the LIST type. This must be non-null when the type is LIST, because initPopup
     * iterates it without a check.
     */
    private ArrayList<PopopListItem> popupListItems;
    private LinearLayout contentViewCustom;
    private float dpi;
    private int customMessageColor;
    /**
     * Set only by the two-argument setMessage. When true, the stored color is applied after the
     * theme color, so it takes precedence.
     */
    private boolean hasCustomMessageColor;
    private boolean cancealable;
    /**
     * Switches the left button from calling ok() to returning editor text through
     * IDialogDataReturn.
     */
    private boolean hasEditView = false;
    /**
     * Read only inside the edit-view branch of initPopup, so it has no effect unless addEditView
     * was also called.
     */
    private boolean hasTwoEditView = false;
    private String editor1defaultText = "";
    private EditText editor1;
    private String editorHint;
    private String editorHint2;
    /**
     * Values above 1 make the first editor multi-line with that many lines. A value of 1 or less
     * keeps the layout's default.
     */
    private int editor1NoLines = 1;

    private EditText editor2;
    /**
     * When true, display() shrinks the scroll area on the first layout. It reads contentViewCustom
     * without a null check, so the CUSTOM, edit or LIST path must have set that field.
     */
    private boolean cutoffLongList = false;

    public void setCutoffLongList(boolean cutoffLongList) {
        this.cutoffLongList = cutoffLongList;
    }

    private ORIENTATION orientation = ORIENTATION.HORIZONTAL;

    /**
     * Listener used by addEditView. The left button calls onDataReturned with the editor text
     * instead of calling ok().
     */
    public interface IDialogDataReturn extends IDialogComm {
        void onDataReturned(String data);
    }

    public interface OnOtherOptionExecuted{
        public void afterExecution(Enum option);
    }
    public enum ORIENTATION{
        VERTICAL, HORIZONTAL
    }


    /**
     * INFO_OK hides the right button and closes on a left click. ERROR_CANCEL hides the left
     * button. LIST hides both and shows rows. CUSTOM inserts customView. OK_CANCEL keeps both
     * buttons.
     */
    public enum TYPE {OK_CANCEL, INFO_OK, ERROR_CANCEL, CUSTOM, LIST}

    /**
     * Selects the text color of a LIST row. initPopup maps each constant to its own color
     * resource.
     */
    public enum TYPE_ITEM {POSITIVE, NEGATIVE, NEUTRAL, NEUTRAL2}

    public enum LIST_ACTIONS {VIEW, EDIT, RENAME, DUPLICATE, SHARE, IRBLASTER, WIFI_DETAILS, THEME, RECORD, CONT_RECORD, CANCEL, DELETE}


    /**
     * One LIST row: its text, its color kind, and the listener whose ok() runs on tap. It is a
     * non-static inner class, so instances are created through a builder, as builder.new
     * PopopListItem(...).
     */
    public class PopopListItem {
        public IDialogComm listener;
        public String text;
        public TYPE_ITEM typeItem;

        private PopopListItem() {}

        public PopopListItem(IDialogComm list, String txt, TYPE_ITEM type) {
            listener = list;
            text = txt;
            typeItem = type;
        }

        public IDialogComm getListener() {
            return listener;
        }

        public String getText() {
            return text;
        }

        public TYPE_ITEM getTypeItem() {
            return typeItem;
        }

    }

    /**
     * Reads the screen density up front. Nothing is inflated until display() runs.
     */
    public PopupBuilder(Context ctx, TYPE type) {
        this.ctx = ctx;
        this.type = type;
        dpi = ctx.getResources().getDisplayMetrics().density;

    }

    /**
     * Unlike the other setters, this also updates an already built title view, so it can retitle a
     * popup that is showing. Before display() it only stores the text.
     */
    public PopupBuilder setTitle(String title) {
        Logger.d("set title "+title);
        this.title = title;
        if(popupTitle!=null){
            popupTitle.setText(title);
        }
        return this;
    }

    /**
     * Neither title nor message may be null when initPopup runs, since both are trimmed there
     * without a check.
     */
    public PopupBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public PopupBuilder setMessage(String message,int messageColor) {
        this.message = message;
        customMessageColor = messageColor;
        hasCustomMessageColor = true;
        return this;
    }


    /**
     * Forces the type to CUSTOM, whatever the constructor was given. The view is added to the
     * custom container in initPopup, and Android's addView rejects a view that already has a
     * parent.
     */
    public void setCustomContent(View view) {
        type = TYPE.CUSTOM;
        customView = view;
    }

    public View getCustomView() {
        return customView;
    }

    /**
     * Forces the type to LIST. The list must be non-null before display().
     */
    public void setCustomListPopup(ArrayList<PopopListItem> popupListItems) {
        type = TYPE.LIST;
        this.popupListItems = popupListItems;

    }

    public void setOrientation(ORIENTATION o) {
        orientation = o;
    }

    public PopupBuilder setOKLeftButton(String title) {
        leftButtonText = title;
        return this;
    }


    public PopupBuilder setExtraLeftButton(String title) {
        leftExtraButtonText = title;
        return this;
    }

    public PopupBuilder setCancelRightButton(String title) {
        rightButtonText = title;
        return this;
    }

    public PopupBuilder setListner(IDialogComm listener) {
        popupListener = listener;
        return this;
    }

    /**
     * Stores the editor's starting text, then delegates to the one-argument version.
     */
    public PopupBuilder addEditView(IDialogDataReturn listener, String defaultText) {
        this.editor1defaultText = defaultText;
        return addEditView(listener);
    }

    /**
     * Replaces popupListener with the data listener. The left button later casts popupListener to
     * IDialogDataReturn, so this must come after any setListner call, not before.
     */
    public PopupBuilder addEditView(IDialogDataReturn listener) {
        hasEditView = true;
        popupListener = listener;
        return this;
    }



    /**
     * Every call builds a new Dialog and view tree and replaces the dialog field, so hide()
     * dismisses only the latest one.
     */
    public void display() {

        handler.post(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                // The translucent no-title theme lets the popup's own root layout, tinted in
                // initPopup, act as the backdrop.
                dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
                // This must follow the dialog assignment, because initPopup registers the cancel
                // listener on dialog.
                initPopup();
                dialog.setContentView(mainView);
                // Kept invisible until the scale animation starts, since the animation needs the
                // width and height from the first layout for its pivot.
                content.setVisibility(View.INVISIBLE);

                content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // Stops later layout passes, such as those caused by the keyboard or a resize,
                    // from replaying the animation and the cutoff resize.
                    boolean hasRun = false;

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (!hasRun) {
                            hasRun = true;
                            // Scales from zero to full size about the card's center in pixels. For
                            // example, a 600x400 card scales about (300, 200).
                            ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f, content.getWidth() / 2, content.getHeight() / 2);
                            scale.setInterpolator(new AccelerateDecelerateInterpolator());
                            scale.setDuration(200);
                            scale.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    content.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            content.startAnimation(scale);

                                // shrink the scroll area so the first row crossing its bottom edge shows only partly
                                if(cutoffLongList) {
                                    scroll.setScrollbarFadingEnabled(false);
                                    int contentHeight = contentViewCustom.getHeight();
                                    int scrollHeight = scroll.getHeight();
                                    // The height is adjusted only when the rows are taller than
                                    // the scroll viewport, that is, when the list actually
                                    // scrolls.
                                    if (contentHeight > scrollHeight) {
                                        int viewCount  = contentViewCustom.getChildCount();
                                        Rect scrollRect = new Rect();
                                        scroll.getGlobalVisibleRect(scrollRect);
                                        Rect r         = new Rect();
                                        TextView prevChild = null;
                                        for(int i=0;i<viewCount;i++){
                                            View child = contentViewCustom.getChildAt(i) ;
                                            // Only TextView rows are measured. The plain divider
                                            // Views between rows are skipped, so prevChild is
                                            // always a row.
                                            if(child instanceof  TextView) {
                                                child.getGlobalVisibleRect(r);
                                                // The difference in screen pixels between this row's
                                                // bottom and the viewport's bottom. Zero or more
                                                // means the row reaches the bottom edge.
                                                int amountOutsideScreen = r.bottom - scrollRect.bottom;

                                            // The first row can never be chosen, because prevChild
                                            // is still null then.
                                            if(amountOutsideScreen >=0 && prevChild!=null) {
                                                LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams)scroll.getLayoutParams();
                                                // For example, scrollHeight 400, an overrun of 20
                                                // and a previous row of 48 give 400 - 20 - 24 = 356,
                                                // plus toPx(9).
                                                scrollParams.height = scrollHeight-amountOutsideScreen-prevChild.getHeight()/2+ ApplicationContext.toPx(9);
                                                scroll.setLayoutParams(scrollParams);
                                                break;
                                            }else {
                                             prevChild = (TextView)child;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ;
                });

                // Any exception from show() is caught and dropped, so display() never propagates
                // it.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Does nothing if no dialog has been created. Because it is posted behind any pending
     * display() runnable, a display() followed at once by hide() still dismisses the new dialog.
     */
    public void hide() {

        handler.post(new Runnable() {


            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
}


    public ScrollView getScroll(){
        return scroll;
    }
        /**
         * Inflates popup_general and wires each view for the current type and flags. dialog must
         * already be non-null, since the cancel listener is set on it. Each call inflates a fresh
         * tree and replaces every view field.
         */
        public void initPopup () {


            LayoutInflater inflater = LayoutInflater.from(ctx);
            mainView = inflater.inflate(R.layout.popup_general, null);

            RelativeLayout root = (RelativeLayout) mainView.findViewById(R.id.popup_root);



            content = (LinearLayout) mainView.findViewById(R.id.popup_content);
            scroll = (ScrollView)mainView.findViewById(R.id.scroll);


            leftButton = (TextView) root.findViewById(R.id.button_left);
            leftExtraButton = (TextView) root.findViewById(R.id.button_extra_left);
            rightButton = (TextView) root.findViewById(R.id.button_right);

            putDrawableRippleOnActioBarButton(leftButton);
            putDrawableRippleOnActioBarButton(rightButton);
            putDrawableRippleOnActioBarButton(leftExtraButton);


            popupTitle = (TextView) content.findViewById(R.id.popup_title);
            popupMessage = (TextView) content.findViewById(R.id.popup_text_content);

            content.setBackgroundResource(R.drawable.popup_back_rounded);
            // Button paddings in pixels, converted from 5 dp vertically and 9 dp horizontally.
            int dip13 = ApplicationContext.toPx(5);
            int dip23 = ApplicationContext.toPx(9);

            leftButton.setPadding(dip23, dip13, dip23, dip13);
            leftExtraButton.setPadding(dip23, dip13, dip23, dip13);


            rightButton.setPadding(dip23, dip13, dip23, dip13);

            // The cast requires popup_back_rounded to resolve to a GradientDrawable. Its fill is
            // then tinted with the theme's action bar color.
            GradientDrawable drawable = (GradientDrawable) content.getBackground();
            drawable.setColor(ApplicationContext.getApplicationTheme().getActionBarBgColor());
            if (type == TYPE.CUSTOM  ) {

                contentViewCustom = (LinearLayout) mainView.findViewById(R.id.popup_customview);
                contentViewCustom.setVisibility(View.VISIBLE);


                contentViewCustom.addView(customView);


            }

            // This branch removes all views from the custom container, so an edit view replaces
            // anything the CUSTOM branch added.
            if (hasEditView) {
                Logger.d("STEP 1");
                // When either editor gains focus, the popup scrolls down after 600 ms. ScrollView
                // clamps the 1000-pixel step to its end, so the effect is a scroll to the bottom.
                onFocusList = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Logger.d("OnFocusChanged " + hasFocus);
                        EditText text = (EditText) v;
                        if(hasFocus){
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.smoothScrollBy(0,1000);
                                    Logger.d("SCROLL SROLL");
                                }
                            },600);
                        }
                    }
                };
                contentViewCustom = (LinearLayout) mainView.findViewById(R.id.popup_customview);
                contentViewCustom.setVisibility(View.VISIBLE);
                FloatLabelEditText editor1Float = (FloatLabelEditText) inflater.inflate(R.layout.edit_special, null);
                editor1 = editor1Float.getEdit();
                editor1.setBackgroundColor(Color.TRANSPARENT);
                editor1.setCursorVisible(true);
                editor1Float.setPadding(0, ApplicationContext.toPx(10), 0, 0);
                editor1.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
                editor1.setText(editor1defaultText);

                editor1.setTypeface(BaseActivity.FONT_LIGHT);
                // The two editors carry the tags "name" and "original" under the same key, so code
                // reading the tag can tell them apart.
                editor1.setTag(R.string.name_of_learned_function,new String("name"));
                editor1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editor1.setHint(editorHint);
                // Multi-line mode needs setSingleLine(false) before setLines, or the editor stays
                // on one line.
                if(editor1NoLines >1 ) {
                    editor1.setSingleLine(false);
                    editor1.setLines(editor1NoLines);
                }
                editor1Float.setHint(editorHint);
                editor1Float.setOnFocusListenerFromParent(onFocusList);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                contentViewCustom.removeAllViews();
                contentViewCustom.addView(editor1Float, lp);

                LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(1));
                lpLine.setMargins(0, 10, 0, 50);

                if (hasTwoEditView) {
                    FloatLabelEditText editor2Float = (FloatLabelEditText) inflater.inflate(R.layout.edit_special, null);
                    editor2 = editor2Float.getEdit();
                    editor2.setBackgroundColor(Color.TRANSPARENT);
                    editor2.setCursorVisible(true);
                    editor2Float.setPadding(0, ApplicationContext.toPx(10), 0, 0);
                    editor2.setTextColor(ApplicationContext.getApplicationTheme().getActionBarTextColor());
                    editor2.setTypeface(BaseActivity.FONT_LIGHT);
                    editor2.setTag(R.string.name_of_learned_function,new String("original"));
                    editor2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editor2.setHint(editorHint2);
                    editor2Float.setOnFocusListenerFromParent(onFocusList);
                    // Giving the second editor an id lets the first editor's next-focus-down
                    // target it, so the keyboard's next action moves between the fields.
                    editor2.setId(R.id.edit_ip);
                    editor1.setNextFocusDownId(R.id.edit_ip);
                    editor2Float.setHint(editorHint2);

                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    contentViewCustom.addView(editor2Float, lp1);

                    LinearLayout.LayoutParams lpLine1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(1));
                    lpLine1.setMargins(0, 10, 0, 50);
                }

            }

            int color = ApplicationContext.getApplicationTheme().getPopupText();
            // The backdrop is the popup text color at alpha 200 of 255, a mostly opaque tint
            // behind the card.
            root.setBackgroundColor(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color)));
            popupTitle.setTypeface(BaseActivity.FONT_CONDENSED);
            popupTitle.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
            popupTitle.setText(title);
            // A blank or whitespace-only message hides the message view.
            if (message.trim().equals("")) {
                popupMessage.setVisibility(View.GONE);
            } else {
                popupMessage.setVisibility(View.VISIBLE);
                popupMessage.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                popupMessage.setTypeface(BaseActivity.FONT_LIGHT);
                // Html.fromHtml treats raw newlines as spaces, so they become <br>. For example,
                // "a\nb" renders on two lines.
                popupMessage.setText(Html.fromHtml(message.replaceAll("\n","<br>")));
                popupMessage.setMovementMethod(new ScrollingMovementMethod());
                // Applied after the theme color above, so the custom color wins.
                if (hasCustomMessageColor) popupMessage.setTextColor(customMessageColor);
            }


            leftButton.setTextColor(ApplicationContext.getApplicationTheme().getButtonPopupPosColor());
            leftExtraButton.setTextColor(ApplicationContext.getApplicationTheme().getButtonPopupPosColor());
            rightButton.setTextColor(ApplicationContext.getApplicationTheme().getButtonPopupNegColor());

            leftButton.setText(leftButtonText);
            leftButton.setTypeface(BaseActivity.FONT_MEDIUM);
            // The extra button shows only when both the left label and the extra label are
            // non-blank. An extra label without a left label stays hidden.
            if(leftButtonText != null && leftButtonText.trim().length()>0
                    && leftExtraButtonText != null && leftExtraButtonText.trim().length()>0) {
                leftExtraButton.setText(leftExtraButtonText);
                leftExtraButton.setTypeface(BaseActivity.FONT_MEDIUM);
                leftExtraButton.setVisibility(View.VISIBLE);
            } else {
                leftExtraButton.setVisibility(View.GONE);
            }
            rightButton.setText(rightButtonText);

            rightButton.setTypeface(BaseActivity.FONT_MEDIUM);

            // A null or blank left label hides the left button. The right button stays visible
            // even with null text unless the type hides it.
            if (leftButtonText == null || leftButtonText.trim().length() == 0) {
                leftButton.setVisibility(View.GONE);
            }

            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (popupListener != null) {
                        // Takes the edit path whenever hasEditView is set, which relies on
                        // popupListener being an IDialogDataReturn.
                        if (hasEditView) {
                            String dataToRet = editor1.getText().toString();

                            // The second value is appended only if it is non-blank. For example,
                            // "abc" and "xyz" give "abc##xyz", while an empty second field gives
                            // just "abc".
                            if (editor2 != null && !editor2.getText().toString().trim().equals("")) {
                                dataToRet += "##" + editor2.getText().toString();
                            }
                            ((IDialogDataReturn) popupListener).onDataReturned(dataToRet);
                        } else {
                            popupListener.ok();
                        }
                    }
                    // Only INFO_OK closes itself here. For the other types, the listener must call
                    // hide() itself.
                    if (type == TYPE.INFO_OK) {
                        hide();
                    }

                }
            });


            leftExtraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (popupListener != null) {

                        try {
                            Method method = popupListener.getClass().getMethod("extraClicked");
                            method.invoke(popupListener);

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                    }


                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports cancel() and closes, but only when a listener is set. With no
                    // listener the tap does nothing.
                    if (popupListener != null) {
                        popupListener.cancel();
                        hide();
                    }

                }
            });


            // The extra button is forwarded only to listeners that implement IDialogComm3Button.
            // Other listeners never hear about the tap.
            leftExtraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (popupListener instanceof IDialogComm3Button) {
                        ((IDialogComm3Button) popupListener).extraButtonClick();
                    }


                }
            });

            // Cancelling the dialog, for example with the back key, also reports cancel(). No
            // hide() is needed here, because the Dialog is already going away.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (popupListener != null) {
                        popupListener.cancel();
                    }

                }
            });

            // INVISIBLE keeps the hidden button's space in the button row, unlike the GONE used
            // for LIST.
            if (type == TYPE.INFO_OK) {
                rightButton.setVisibility(View.INVISIBLE);


            }
            if (type == TYPE.ERROR_CANCEL) {
                leftButton.setVisibility(View.INVISIBLE);
            }
            // Both buttons are removed. A row tap only calls that item's ok(), so the item
            // listener must call hide() to close the popup.
            if (type == TYPE.LIST) {
                rightButton.setVisibility(View.GONE);
                leftButton.setVisibility(View.GONE);

                contentViewCustom = (LinearLayout) mainView.findViewById(R.id.popup_customview);
                contentViewCustom.setVisibility(View.VISIBLE);
                if (title.trim().equals("")) popupTitle.setVisibility(View.GONE);
                if (message.trim().equals("")) {

                    popupMessage.setVisibility(View.GONE);
                } else {
                    // For LIST, the message is set again as plain text, replacing the
                    // HTML-rendered version set above.
                    popupMessage.setText(message);

                }
                // Each row is followed by a divider, and line1 keeps the last one so it can be
                // hidden after the loop. That leaves dividers only between rows. An empty list
                // adds nothing, and line1 stays null.
                View line1 = null;
                for (final PopopListItem item : popupListItems) {
                     MaterialDrawable back = new MaterialDrawable(ctx,"rt");

                    TextView textView = new TextView(ctx);
                    textView.setText(item.getText());
                    textView.setTypeface(BaseActivity.FONT_LIGHT);
                    // getDimension already returns pixels, hence COMPLEX_UNIT_PX so the size is
                    // not scaled twice.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.text_buttons));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                      // setBackground exists only from JELLY_BEAN on, so older levels use
                      // setBackgroundDrawable.
                      if(Build.VERSION.SDK_INT <Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setBackgroundDrawable(back);
                    }else {

                          textView.setBackground(back);
                      }
                    float row_dimen = ctx.getResources().getDimension(R.dimen.row);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) row_dimen);
                    contentViewCustom.addView(textView, lp);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each item needs a non-null listener, since it is called here without
                            // a check.
                            item.getListener().ok();
                        }
                    });
                    // Each of the four TYPE_ITEM values selects one color. A null typeItem keeps
                    // the TextView's default color.
                    if (item.getTypeItem() == TYPE_ITEM.POSITIVE) {
                       textView.setTextColor(ctx.getResources().getColor(R.color.item_positiveGreen));
                    }
                    if (item.getTypeItem() == TYPE_ITEM.NEGATIVE) {
                        textView.setTextColor(ctx.getResources().getColor(R.color.item_negative));
                    }
                    if (item.getTypeItem() == TYPE_ITEM.NEUTRAL) {
                        textView.setTextColor(ctx.getResources().getColor(R.color.item_neutral));
                    }
                    if (item.getTypeItem() == TYPE_ITEM.NEUTRAL2) {
                        textView.setTextColor(ctx.getResources().getColor(R.color.item_neutral2));
                    }
                    line1 = new View(ctx);
                    float line_dimen = ctx.getResources().getDimension(R.dimen.popup_divider_list);
                    line1.setBackgroundColor(ctx.getResources().getColor(R.color.list_divider));
                    LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)line_dimen);
                    contentViewCustom.addView(line1, lpLine);

                }
                if(line1!=null){
                    line1.setVisibility(View.GONE);
                }
            }

        }
        /**
         * Detaches the custom container from its parent and returns it, so it can be placed in
         * another layout. It requires a built popup in which contentViewCustom was set and still
         * has a parent. The popup loses that content.
         */
        public View getContentView(){
            ((ViewGroup)contentViewCustom.getParent()).removeView(contentViewCustom);
            return contentViewCustom;
        }


    public void setEditorHint(String editorHint) {
        this.editorHint = editorHint;
    }

    public boolean isHasTwoEditView() {
        return hasTwoEditView;
    }

    /**
     * The hint is stored for the second editor, which is created only when addEditView is also
     * used.
     */
    public void setHasTwoEditView(boolean hasTwoEditView, String hString) {
            this.hasTwoEditView = hasTwoEditView;
            editorHint2 = hString;
    }

    public void setEditorLines(int linesNo) {
        this.editor1NoLines = linesNo;
    }
    /**
     * Reads the live editor, so it works only after the display() runnable has run initPopup with
     * an edit view.
     */
    public String getEdit1Text() {
        return editor1.getText().toString();
    }

    public void setEdit1Text(String text1) {
        editor1.setText(text1);
    }

    /**
     * Valid only after initPopup has built a popup with both addEditView and
     * setHasTwoEditView(true).
     */
    public String getEdit2Text(){
        return editor2.getText().toString() ;
    }
    public TextView getPopupMessage(){
        return popupMessage;
    }




    /**
     * API 21 and later get a ripple. Levels 16 to 20 take the middle branch, using setBackground
     * with a MaterialDrawable. Older levels use setBackgroundDrawable, the only background setter
     * they have.
     */
    public void putDrawableRippleOnActioBarButton(View txt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawableInstantiator rpl = new RippleDrawableInstantiator();
            txt.setBackground(rpl.getPressedColorRippleDrawable());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            txt.setBackground(new MaterialDrawable(ctx,"rt"));
        } else {
            txt.setBackgroundDrawable(new MaterialDrawable(ctx,"rt"));
        }
    }

}
