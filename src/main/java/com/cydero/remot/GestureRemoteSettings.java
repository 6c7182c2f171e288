/*
 * Builds a settings screen with one row per listable gesture, and each row shows which command
 * item from the single "gestures" remote is linked to that gesture; an item belongs to a gesture
 * when its function equals the gesture's enum name. Tapping a row records it in currentRow and
 * currentGesture, then offers to pick a command or remove the link. A picked command returned with
 * RESULT_ALLCODES is renamed to the gesture and replaces any earlier item for it. Long-pressing a
 * row also removes the link, and each change is saved through RemoteManager.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.gestures.AnymoteGesture;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.HashMap;

public class GestureRemoteSettings extends BaseActivity {

    LinearLayout gesturesLayout;
    Remote gesturesContainer;
    /**
     * Display labels keyed by gesture, shared by all instances; each constructor call puts the
     * same fourteen entries again, so repeated construction leaves the map unchanged.
     */
    public static HashMap<AnymoteGesture, String> gestureTypes = new HashMap<AnymoteGesture, String>();

    public GestureRemoteSettings() {
        super();
        initGestureTypeStrings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView(R.layout.gesture_settings);

        initActionBar();
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarTitle.setText("Gesture Settings");
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The help slot is shown with a glyph, and tapping it acts like the back button.
        actionBarHelp.setVisibility(View.VISIBLE);
        AppIcons.setIcon(actionBarHelp, "\uf107");
        actionBarHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gesturesLayout = (LinearLayout) findViewById(R.id.gestures_content);
        // Assumes at least one remote of kind "gestures" exists; only the first is edited, and
        // get(0) throws on an empty list.
        gesturesContainer = RemoteManager.getRemotesByKind("gestures").get(0);

        createGestureTypes();
        createGestureLayout();

        // Restoring must follow createGestureLayout, because the row is found by its gesture tag
        // among the freshly built views.
        if (savedInstanceState != null && savedInstanceState.getString("currentGesture") != null) {
            currentGesture = AnymoteGesture.valueOf(savedInstanceState.getString("currentGesture"));
            currentRow = gesturesLayout.findViewWithTag(currentGesture);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the gesture name is saved; the row view is looked up again on restore.
        if (currentGesture != null)
            outState.putString("currentGesture", currentGesture.name());
    }

    /**
     * Rebuilds the whole list from scratch, so calling it after a change, as the Remove button
     * does, refreshes every subtitle without duplicating rows.
     */
    void createGestureLayout() {
        gesturesLayout.removeAllViews();
        createHeader("One finger");
        // Rows follow the enum's declaration order, and the "Two fingers" header goes in just
        // before TAP_2's row, so every listed gesture declared after TAP_2 appears under it.
        for (AnymoteGesture gest : AnymoteGesture.values()) {
            // The name check ignores case, so SWIPE_UP_HOLD and SWIPE_UP_HOLD_2 are both skipped,
            // as is DEFAULT.
            if (gest == AnymoteGesture.DEFAULT || gest.name().toLowerCase().contains("hold"))//hold gestures are not listed
                continue;
            
            if (gest == AnymoteGesture.TAP_2)
            	createHeader("Two fingers");
            
            View row = createOptionPerGesture(gest, gestureTypes.get(gest));
            gesturesLayout.addView(row);
        }

        showHelpButton("gesture_mode_settings");
    }


    void createHeader(String title) {
        final TextView tv = new TextView(this);
        final android.widget.LinearLayout.LayoutParams txtLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setText(title);
        tv.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        tv.setTypeface(FONT_REGULAR);
        // getDimension already returns pixels, hence the PX unit; the margins below set only left
        // and top.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
        txtLP.setMargins((int) getResources().getDimension(R.dimen.padding_divider_withIcon),
                (int) getResources().getDimension(R.dimen.padding), 0, 0);
        gesturesLayout.addView(tv, txtLP);
    }

    void createGestureTypes() {
        gesturesContainer = RemoteManager.getRemotesByKind("gestures").get(0);
        if (gesturesContainer == null) {
        }
    }

    static void initGestureTypeStrings() {
        gestureTypes.put(AnymoteGesture.TAP, "Tap");
        gestureTypes.put(AnymoteGesture.DOUBLE_TAP, "Double Tap");
        gestureTypes.put(AnymoteGesture.LONG_TAP, "Long Tap");
        gestureTypes.put(AnymoteGesture.SWIPE_UP, "Swipe Up");
        gestureTypes.put(AnymoteGesture.SWIPE_DOWN, "Swipe Down");
        gestureTypes.put(AnymoteGesture.SWIPE_LEFT, "Swipe Left");
        gestureTypes.put(AnymoteGesture.SWIPE_RIGHT, "Swipe Right");
        
        gestureTypes.put(AnymoteGesture.TAP_2, "Tap Two Fingers");
        gestureTypes.put(AnymoteGesture.DOUBLE_TAP_2, "Double Tap Two Fingers");
        gestureTypes.put(AnymoteGesture.LONG_TAP_2, "Long Tap Two Fingers");
        gestureTypes.put(AnymoteGesture.SWIPE_UP_2, "Swipe Up Two Fingers");
        gestureTypes.put(AnymoteGesture.SWIPE_DOWN_2, "Swipe Down Two Fingers");
        gestureTypes.put(AnymoteGesture.SWIPE_LEFT_2, "Swipe Left Two Fingers");
        gestureTypes.put(AnymoteGesture.SWIPE_RIGHT_2, "Swipe Right Two Fingers");
    }

    /**
     * gets the item linked to a certain gesture in the gestures remote, or null
     */
    private Item getCommandPerGesture(AnymoteGesture gesture) {
        // Linear scan that returns the first item whose function equals the gesture name, e.g.
        // "SWIPE_LEFT_2"; every item's getFunction must be non-null or equals throws.
        for (Item rmt : gesturesContainer.getItems()) {
            if (rmt.getFunction().equals(gesture.name())) {
                return rmt;
            }
        }
        return null;
    }

    /**
     * Finds the first item linked to the gesture, removes it by index, then saves the remote even
     * when nothing matched and pos stays -1.
     */
    private void setNullCommandPerGesture(AnymoteGesture gesture) {
        int pos = -1;
        for (Item rmt : gesturesContainer.getItems()) {
            if (rmt.getFunction().equals(gesture.name())) {
                pos = gesturesContainer.getItems().indexOf(rmt);
                break;
            }
        }

        // Any exception from the removal is swallowed so the save below still runs.
        try {
            if (pos >= 0)
                gesturesContainer.getItems().remove(pos);
        } catch (Exception e) {

        }
        RemoteManager.saveRemote(gesturesContainer);

    }

    /**
     * Inflates one row and tags it with its gesture for later lookup; a tap opens the
     * assign/remove popup and a long press removes the link.
     */
    View createOptionPerGesture(final AnymoteGesture gesture, String key) {
        View row = getLayoutInflater().inflate(R.layout.gestures_row, null);
        row.setTag(gesture);

        TextView icon = (TextView) row.findViewById(R.id.row_icon);
        TextView title = (TextView) row.findViewById(R.id.title);
        final TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
        subtitle.setTextColor(ApplicationContext.getApplicationTheme().getTextSubtitle());
        title.setTypeface(FONT_REGULAR);
        subtitle.setTypeface(FONT_REGULAR);

        // The subtitle joins the linked item's parent remote name and original function name, e.g.
        // "TV Power", or reads "Not Set" when no item is linked.
        final Item currentFunction = getCommandPerGesture(gesture);
        if (currentFunction != null) {
            subtitle.setText(currentFunction.getParent_remote_name() + " " + currentFunction.getOriginal_function_name());
        } else subtitle.setText("Not Set");

        // The icon size is 12 converted by ApplicationContext.toPx and applied as pixels.
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, ApplicationContext.toPx(12f));

        MaterialDrawable rowBg = new MaterialDrawable(this, "rt");
        row.setBackgroundDrawable(rowBg);
        row.setClickable(true);

        title.setText(key);

        // Picks a glyph per gesture; the swipe glyph depends only on direction, so SWIPE_UP,
        // SWIPE_UP_HOLD and SWIPE_UP_2 share one. Gestures with no case, such as DEFAULT, leave
        // the icon text unset.
        switch (gesture) {
            case SWIPE_UP:
                AppIcons.setIcon(icon, "\uf159");
                break;
            case SWIPE_DOWN:
                AppIcons.setIcon(icon, "\uf156");
                break;
            case SWIPE_RIGHT:
                AppIcons.setIcon(icon, "\uf158");
                break;
            case SWIPE_LEFT:
                AppIcons.setIcon(icon, "\uf157");
                break;
            case SWIPE_UP_HOLD:
                AppIcons.setIcon(icon, "\uf159");
                break;
            case SWIPE_LEFT_HOLD:
                AppIcons.setIcon(icon, "\uf157");
                break;
            case SWIPE_RIGHT_HOLD:
                AppIcons.setIcon(icon, "\uf158");
                break;
            case SWIPE_DOWN_HOLD:
                AppIcons.setIcon(icon, "\uf156");
                break;

            case TAP:
                AppIcons.setIcon(icon, "\uf15b");
                break;
            case DOUBLE_TAP:
                AppIcons.setIcon(icon, "\uf10e");
                break;
            case LONG_TAP:
                AppIcons.setIcon(icon, "\uf15b");
                break;

            case SWIPE_UP_2:
                AppIcons.setIcon(icon, "\uf159");
                break;
            case SWIPE_DOWN_2:
                AppIcons.setIcon(icon, "\uf156");
                break;
            case SWIPE_RIGHT_2:
                AppIcons.setIcon(icon, "\uf158");
                break;
            case SWIPE_LEFT_2:
                AppIcons.setIcon(icon, "\uf157");
                break;
            case SWIPE_UP_HOLD_2:
                AppIcons.setIcon(icon, "\uf159");
                break;
            case SWIPE_LEFT_HOLD_2:
                AppIcons.setIcon(icon, "\uf157");
                break;
            case SWIPE_RIGHT_HOLD_2:
                AppIcons.setIcon(icon, "\uf158");
                break;
            case SWIPE_DOWN_HOLD_2:
                AppIcons.setIcon(icon, "\uf156");
                break;

            //2 finger

            case TAP_2:
                AppIcons.setIcon(icon, "\uf15d");
                break;
            case DOUBLE_TAP_2:
                AppIcons.setIcon(icon, "\uf15d");
                break;
            case LONG_TAP_2:
                AppIcons.setIcon(icon, "\uf15b");
                break;

        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped row and its gesture go into fields because onActivityResult, which
                // runs after the command picker, uses them to relabel the row and name the
                // returned item.
                currentRow = v;
                currentGesture = (AnymoteGesture) currentRow.getTag();

                final PopupBuilder popup = new PopupBuilder(GestureRemoteSettings.this, PopupBuilder.TYPE.OK_CANCEL);
                popup.setTitle("Would you like to assign a command for this gesture?")
                        .setOKLeftButton("Pick Command")
                        .setCancelRightButton("Remove");

                popup.setListner(new IDialogComm() {

                    @Override
                    public boolean ok() {
                        // Pick Command only starts the import flow; the assignment itself is done
                        // in onActivityResult.
                        PopupsHelper.importNewCommandFlow(GestureRemoteSettings.this, null, null);
                        popup.hide();
                        return true;
                    }

                    @Override
                    public boolean cancel() {
                        // Uses currentGesture, which the tap just set to this row's gesture, then
                        // rebuilds the list so the row reads "Not Set".
                        setNullCommandPerGesture(currentGesture);
                        createGestureLayout();
                        return true;
                    }
                });

                popup.display();
            }
        });

        // Long-press removes the item currently linked to this row's gesture. It saves with
        // persistRemoteAsync, whereas the other paths use saveRemote.
        row.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showPopupOkCancel(getString(R.string.gesture_confirm_unasign),
                        getString(R.string.warning), new IDialogComm() {

                            @Override
                            public boolean ok() {
                                Toast.makeText(GestureRemoteSettings.this, "Gesture command removed", Toast.LENGTH_LONG).show();
                                // If no item is linked, remove(null) leaves the list unchanged but
                                // the remote is still persisted; only this row's subtitle is
                                // updated, not the whole list.
                                gesturesContainer.getItems().
                                        remove(getCommandPerGesture(gesture));
                                RemoteManager.persistRemoteAsync(gesturesContainer);
                                subtitle.setText("Not Set");
                                return false;
                            }

                            @Override
                            public boolean cancel() {
                                return false;
                            }
                        }, false);
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });

        return row;
    }

    /**
     * Set by a row tap or restored from saved state; onActivityResult depends on both.
     */
    View currentRow;
    AnymoteGesture currentGesture;

    /**
     * Drops the last item whose function equals rmt's (there is no break, so with two matches only
     * the later one goes), appends rmt at the end and saves. E.g. items [TAP:a, SWIPE_UP:b] plus
     * rmt TAP:c give [SWIPE_UP:b, TAP:c].
     */
    void replaceFctFromAllCodes(Item rmt) {
        Logger.d("STEP 3");

        Item oldCode = null;

        for (Item fmt : gesturesContainer.getItems()) {
            if (fmt.getFunction().equals(rmt.getFunction())) {
                oldCode = fmt;
            }
        }

        if (oldCode != null)
            gesturesContainer.getItems().remove(oldCode);
        Logger.d("added added added " + rmt.getFunction());
        gesturesContainer.getItems().add(rmt);
        RemoteManager.saveRemote(gesturesContainer);
    }

    //assigns the picked command to the current gesture
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled results and other request codes; of the returned functions only the
        // first is used.
        if (resultCode != RESULT_CANCELED && requestCode == Globals.RESULT_ALLCODES) {
            if (data != null && Utils.getFunctionsArray(data).size() != 0) {
                Item fct = Utils.getFunctionsArray(data).get(0);
                useReturnedFunction(fct);
            }
        }
    }

    /**
     * currentRow must be set before a result arrives, or the relabel throws; the label changes
     * even when currentGesture is null, but the item is stored only when it is not.
     */
    private void useReturnedFunction(Item fct) {
        ((TextView) currentRow.findViewById(R.id.subtitle)).setText(fct.getParent_remote_name() + " " + fct.getOriginal_function_name());
        if (currentGesture != null) {
            // Renaming the function to the gesture name is what links the item to the gesture, so
            // getCommandPerGesture finds it later.
            fct.setFunction(currentGesture.name());
            replaceFctFromAllCodes(fct);
        }
    }

}
