/*
 * Edits a single macro item: its ordered list of command and delay items appears in a
 * drag-sortable list, where the user can reorder rows, delete commands, add commands or delays,
 * edit delays and run the whole macro. When the fragment is hosted by AlexaCustomCommandsActivity,
 * the macro comes from that activity; otherwise it comes from the "function" extra of the
 * launching intent. Each edit changes macro.getMacro_items() in place and then notifies the
 * adapter. Most edits also call deliverMacro, which puts the macro into a result intent and
 * re-checks the empty-list hint. Added commands arrive through onActivityResult.
 */
package com.cydero.remot.fragments;

import android.app.Activity;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.AlexaCustomCommandsActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.helpers.PopupsHelper;
import com.cydero.remot.helpers.RemoteMainUI;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.MacroFunctionsAdapter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.wifi.util.Debug;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own click listener for the execute button, the add button, the shader and the two
 * add-option rows registered in initViews.
 */
public class DisplaySingleMacroFragment extends BaseFragment implements View.OnClickListener {

    DragSortListView listFunctions;
    MacroFunctionsAdapter adapter;
    /**
     * Obtained once in onCreate; executeMacro calls showCodeSending on it after the code has been
     * sent.
     */
    RemoteMainUI sendCodeGreen;
    CommandManager commandManager;
    LinearLayout addCommLayout, addDelayLayout;
    /**
     * Panel holding the add-command and add-delay options; its visibility decides whether the add
     * button opens or closes it.
     */
    RelativeLayout addCommDelayLayout;
    FloatingActionButton addRow;
    FloatingActionButton executeMacro;
    TextView addComm, addDelay;
    /**
     * shader is the overlay shown while the add panel is open, and tapping it closes the panel;
     * hintContainer is shown while the macro has no items.
     */
    View shader, hintContainer;
    /**
     * macro is replaced in onCreate, so the new Item given here only lasts until then. currentItem
     * is the row last tapped, which the edit-delay callbacks read and change.
     */
    Item currentItem, macro = new Item();
    TextView info,text;
    /**
     * Inflates the layout into root, resolves the views, loads the macro, then sets the action bar
     * to a back arrow plus a "more" button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_macro_functions, null);
        initViews();
        // onCreate replaces macro, so the setIsAutoCreated call below acts on the loaded macro,
        // not on the field's initial Item.
        onCreate();
        macro.setIsAutoCreated(false);

        ((BaseActivity) getActivity()).changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
        ((BaseActivity) getActivity()).actionbarMore.setVisibility(View.VISIBLE);
        AppIcons.setIcon(((BaseActivity) getActivity()).actionbarMore, "\uf107");
        ((BaseActivity) getActivity()).actionbarMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under the Alexa host the button hands the macro to that activity to save;
                // elsewhere it acts like back, delivering the macro as the result and finishing.
                if (getActivity() instanceof AlexaCustomCommandsActivity)
                    ((AlexaCustomCommandsActivity) getActivity()).saveAlexaCommand(macro);
                else
                    onBackPressed();
            }
        });

        // Swaps the empty-list hint text for the Alexa-specific one; the text view was bound in
        // initViews.
        if (getActivity() instanceof AlexaCustomCommandsActivity)
            changeInfoText();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items may have changed while the fragment was away, so the hint is checked again.
        refreshHint();
    }

    @Override
    public void onDestroy() {
        // Sets the result once more, so the result intent holds the latest macro state however the
        // fragment is torn down.
        deliverMacro();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finish so that the caller receives the edited macro.
        deliverMacro();
        finish();
    }

    /**
     * Not the framework lifecycle callback; onCreateView calls it after initViews, because it uses
     * listFunctions and hintContainer.
     */
    @SuppressWarnings("unchecked")
    protected void onCreate() {
        if (getActivity() instanceof AlexaCustomCommandsActivity)
            macro = ((AlexaCustomCommandsActivity) getActivity()).getCurrentMacro();
        else
            macro = (Item) getIntent().getSerializableExtra("function");
        // The adapter wraps the macro's own item list. That is why an add or remove on
        // macro.getMacro_items() followed by notifyDataSetChanged keeps the list on screen in step
        // with the macro.
        adapter = new MacroFunctionsAdapter(getContext(), macro.getMacro_items());
        sendCodeGreen = RemoteMainUI.get(getActivity());
        commandManager = new CommandManager(getActivity());
        listFunctions.setAdapter(adapter);
        listFunctions.setDivider(null);
        listFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                currentItem = macro.getMacro_items().get(position);
                // Tapping a delay row opens the edit dialog; tapping any other row asks whether to
                // delete it.
                if (currentItem.isDelay()) {
                    // Splits the delay in milliseconds into fields for the dialog. For example,
                    // 125300 gives min 2, sec (125300 - 120000) / 1000 = 5 and ms 5300 - 5000 =
                    // 300.
                    int min = (int) currentItem.getDelay_length() / 60000;
                    int sec = (int) (currentItem.getDelay_length() - min * 60 * 1000) / 1000;
                    int ms = (int) (currentItem.getDelay_length() - min * 60 * 1000 - sec * 1000);
                    currentItem.getDelay_length();
                    String[] del = new String[]{min + "", sec + "", ms + ""};
                    // Passing three strings puts showDelayLayout into edit mode, with Save and
                    // Delete buttons bound to currentItem.
                    showDelayLayout(del);

                } else {
                    // The message names both the item and the macro; only confirming removes the
                    // item at the tapped position and delivers the change.
                    showPopupOkCancel(getString(R.string.macro_delete_function,
                            macro.getMacro_items().get(position).getFunction(),
                            macro.getFunction()),
                            getString(R.string.err_title_info),
                            new IDialogComm() {
                                @Override
                                public boolean ok() {
                                    macro.getMacro_items().remove(position);
                                    adapter.notifyDataSetChanged();
                                    deliverMacro();
                                    return true;
                                }

                                @Override
                                public boolean cancel() {
                                    return false;
                                }
                            }, false);

                }
            }
        });

        // A drag starts as soon as a row's handle view is touched. Swipe-to-remove is off, so the
        // tap dialog is the only way to delete a command row.
        DragSortController controller = new DragSortController(listFunctions);
        controller.setDragHandleId(R.id.handler);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        // The same controller serves as float view manager and as touch listener; this is how the
        // list routes touches to it.
        listFunctions.setFloatViewManager(controller);
        listFunctions.setOnTouchListener(controller);
        listFunctions.setDragEnabled(true);

        listFunctions.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // Moves the item through the adapter, then rewrites every macro_index to its list
                // position so that indices run from 0 to count-1. For example, dragging from 3 to
                // 0 gives the moved item index 0 and shifts the former 0..2 to 1..3.
                if (from != to) {
                    Item item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                }
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    adapter.getItem(i).setMacro_index(i);
                }
            }
        });
        // Same test as refreshHint: a null list counts as empty.
        if (macro.getMacro_items() == null || macro.getMacro_items().size() == 0)
            hintContainer.setVisibility(View.VISIBLE);
    }

    public void executeMacro() {
        // Sends from a worker thread so that the UI thread is not blocked; any exception is only
        // printed, and showCodeSending runs only if sendCode returns without throwing.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The action type is set to macro before the whole macro item is handed to
                    // CommandManager.
                    macro.setAction_type(Item.ActionType.macro);
                    commandManager.sendCode(macro);
                    sendCodeGreen.showCodeSending();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void refreshHint() {
        if (macro.getMacro_items() == null || macro.getMacro_items().size() == 0)
            hintContainer.setVisibility(View.VISIBLE);
        else
            hintContainer.setVisibility(View.GONE);
    }

    /**
     * With no arguments, builds a blank add-delay dialog. With min, sec and ms strings, it fills
     * in the fields and wires Save and Delete to currentItem. Only the presence of arguments
     * selects the mode, and indices 0 to 2 are read, so callers pass all three values or none.
     */
    public void showDelayLayout(final String... delay) {
        final String[] del = new String[]{"", "", ""};
        // Falls back to the fragment's own layout inflater when inflater has not been set yet.
        if (inflater == null)
            inflater = getLayoutInflater();
        final View infoPopupLayout = inflater.inflate(R.layout.popup_delay_numeric, null);
        EditText min = (EditText) infoPopupLayout.findViewById(R.id.edit_minutes);
        EditText sec = (EditText) infoPopupLayout.findViewById(R.id.edit_sec);
        EditText ms = (EditText) infoPopupLayout.findViewById(R.id.edit_ms);
        min.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        sec.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ms.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        if (delay.length > 0) {
            min.setText(delay[0]);
            sec.setText(delay[1]);
            ms.setText(delay[2]);
        }
        final PopupBuilder popup = new PopupBuilder(getActivity(), PopupBuilder.TYPE.OK_CANCEL);
        popup.setCustomContent(infoPopupLayout);
        popup.setMessage(getString(R.string.delay_time_numeric)).setTitle(getString(R.string.err_title_info));
        if (delay.length == 0) {
            popup.setOKLeftButton(getString(R.string.macro_delay)).setCancelRightButton(getString(R.string.cancel));
            popup.setListner(createDelayPopupCallback(popup, min, sec, ms));
        } else {
            popup.setOKLeftButton("Save delay").setCancelRightButton("Delete delay");
            popup.setListner(editDelayPopupCallback(popup, min, sec, ms));
        }
        popup.display();
    }

    /**
     * In edit mode, OK rewrites currentItem's length and label in place, and Cancel, labelled
     * "Delete delay", removes that item from the macro.
     */
    private IDialogComm editDelayPopupCallback(final PopupBuilder popup, final EditText... delay) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                // An empty field counts as zero; parseInt throws NumberFormatException on text
                // that is not a number.
                long minDelay = 0, secDelay = 0, msDelay = 0;
                if (delay[0].getText().toString().equals(""))
                    minDelay = 0;
                else
                    minDelay = Integer.parseInt(delay[0].getText().toString());

                if (delay[1].getText().toString().equals(""))
                    secDelay = 0;
                else
                    secDelay = Integer.parseInt(delay[1].getText().toString());

                if (delay[2].getText().toString().equals(""))
                    msDelay = 0;
                else
                    msDelay = Integer.parseInt(delay[2].getText().toString());
                // Total delay in milliseconds. For example, 1 min, 30 sec and 250 ms gives 60000 +
                // 30000 + 250 = 90250.
                long delayl = minDelay * 60 * 1000 + secDelay * 1000 + msDelay;
                Debug.d("DELAY " + delayl);
                String readableDelaymin, readableDelaysec, read;
                if (delay[0].getText().toString().equals(""))
                    readableDelaymin = "";
                else
                    readableDelaymin = "" + minDelay + " min";

                if (delay[1].getText().toString().equals(""))
                    readableDelaysec = "";
                else
                    readableDelaysec = " + " + secDelay + " sec";

                // The label shows only the filled fields, for example "1 min + 30 sec + 250 ms".
                // With minutes left empty, it starts with " + 30 sec".
                read = readableDelaymin + readableDelaysec + ((delay[2].getText().toString().equals("")) ? "" : (" + " + msDelay) + " ms");

                // The readable label is stored in parent_remote_name, as createDelay does for new
                // delays.
                currentItem.setParent_remote_name(read);
                currentItem.setDelay_length((int) delayl);
                adapter.notifyDataSetChanged();
                refreshHint();
                deliverMacro();
                popup.hide();
                return false;
            }

            @Override
            public boolean cancel() {
                // Removes by object, so the tapped item is removed whatever its current position
                // after drags.
                macro.getMacro_items().remove(currentItem);
                adapter.notifyDataSetChanged();
                popup.hide();
                return false;
            }
        };
    }

    /**
     * In add mode, OK builds a new delay item from the fields and appends it to the end of the
     * macro; Cancel only closes the dialog.
     */
    private IDialogComm createDelayPopupCallback(final PopupBuilder popup, final EditText... delay) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                long minDelay = 0, secDelay = 0, msDelay = 0;
                if (delay[0].getText().toString().equals(""))
                    minDelay = 0;
                else
                    minDelay = Integer.parseInt(delay[0].getText().toString());

                if (delay[1].getText().toString().equals(""))
                    secDelay = 0;
                else
                    secDelay = Integer.parseInt(delay[1].getText().toString());

                if (delay[2].getText().toString().equals(""))
                    msDelay = 0;
                else
                    msDelay = Integer.parseInt(delay[2].getText().toString());
                long delayl = minDelay * 60 * 1000 + secDelay * 1000 + msDelay * 100;
                Debug.d("DELAY " + delayl);
                String readableDelaymin, readableDelaysec, read;
                if (delay[0].getText().toString().equals(""))
                    readableDelaymin = "";
                else
                    readableDelaymin = "" + minDelay + " min";

                if (delay[1].getText().toString().equals(""))
                    readableDelaysec = "";
                else
                    readableDelaysec = " " + secDelay;

                read = readableDelaymin + readableDelaysec + "." + ((delay[2].getText().toString().equals("")) ? "" : (msDelay * 100) + "") + " sec";
                Item fct = createDelay(delayl, read);
                // The index is set before the add, so it equals the new item's position; for
                // example, a list of four items gives the new delay index 4.
                fct.setMacro_index(macro.getMacro_items().size());
                macro.getMacro_items().add(fct);
                adapter.notifyDataSetChanged();
                refreshHint();
                deliverMacro();
                popup.hide();
                return false;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                return false;
            }
        };
    }

    /**
     * Builds a fresh result on each call, so the latest call wins. isNew is copied from the
     * activity's launching intent and defaults to true when absent. The hint is then updated with
     * the same rule as refreshHint.
     */
    public void deliverMacro() {
        Intent intent = new Intent();
        intent.putExtra("function", (macro));
        intent.putExtra("isNew", getActivity().getIntent().getBooleanExtra("isNew", true));
        setResult(Globals.RESULT_CHANGE_MACRO, intent);

        if (macro.getMacro_items() == null || macro.getMacro_items().size() == 0)
            hintContainer.setVisibility(View.VISIBLE);
        else
            hintContainer.setVisibility(View.GONE);
    }

    /**
     * Builds a delay item with a random id, the given length and label, and the localized delay
     * name as its function.
     */
    Item createDelay(long delay, String readableForm) {
        Debug.d("CREATE DELAY 1-1");
        Item fct = new Item();
        fct.setId(Utils.randomId());
        fct.setAction_type(Item.ActionType.delay);
        fct.setDelay_length((int) delay);
        fct.setFunction(getString(R.string.time_delay));
        fct.setParent_remote_name(readableForm);
        // nextInt(39999) yields 0..39998, so cd lies in 20000..59998; it goes into code1 followed
        // by ",1,1".
        int cd = (new Random()).nextInt(39999) + 20000;
        fct.setCode1(cd + ",1,1");
        return fct;
    }

    /**
     * Splits milliseconds the same way as the row-tap handler, and any zero part becomes a single
     * space. For 2000, the parts are a space, "2 ", ".", a space and " sec".
     */
    private String readableDelay(int delay) {
        int min = delay / 60000;
        int sec = (delay - min * 60000) / 1000;
        int ms = delay - min * 60000 - sec * 1000;
        String readableDelaymin, readableDelaysec;
        if (min == 0)
            readableDelaymin = " ";
        else
            readableDelaymin = (min + " min");
        if (sec == 0)
            readableDelaysec = " ";
        else
            readableDelaysec = sec + " ";

        String res = readableDelaymin + readableDelaysec
                + "." + ((ms == 0) ? (" ") : (ms + " ")) + " sec";
        Debug.d("CREATE DELAY 2 " + res);
        return res;
    }

    /**
     * Chooses the delay that follows an added command: 2000 ms when the original function name
     * starts with "power" in any letter case, otherwise 300 ms. The original name must not be
     * null.
     */
    Item createDelayForItem(Item originalItem) {
        Debug.d("CREATE DELAY 1");

        Item delay;
        if (originalItem.getOriginal_function_name().toLowerCase().startsWith("power"))
            delay = (createDelay(2000L, readableDelay(2000)));
        else
            delay = (createDelay(300L, readableDelay(300)));
        return delay;
    }


    /**
     * Restores the list opacity that the add panel dimmed, then runs separate if checks rather
     * than else-ifs, so one result can enter more than one branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        listFunctions.setAlpha(1);
        // A cancelled result skips all handling, and only the hint is refreshed.
        if (resultCode != Activity.RESULT_CANCELED) {
            Debug.d("Display SINGLE MACRO: request code " + requestCode + " result code " + resultCode);

            // Functions picked from a remote: each one is followed by a default delay, and the
            // delay gets no macro_index of its own. Each command's index is the list size before
            // it is added, so two commands added to an empty macro get 0 and 2.
            if (requestCode == Globals.RESULT_ALLCODES && resultCode == Globals.RESULT_REMOTE) {
                List<Item> items = Utils.getFunctionsArray(data);
                for (Item item : items) {
                    item.setMacro_index(macro.getMacro_items().size());
                    Item delay = createDelayForItem(item);
                    macro.getMacro_items().add(item);
                    macro.getMacro_items().add(delay);
                }
                adapter.notifyDataSetChanged();
                deliverMacro();
            }
            // Selected functions are appended without any delays.
            if (resultCode == Globals.RESULT_SELECT_FCT) {
                List<Item> items = Utils.getFunctionsArray(data);
                for (Item item : items) {
                    item.setMacro_index(macro.getMacro_items().size());
                    macro.getMacro_items().add(item);
                }
                adapter.notifyDataSetChanged();
                deliverMacro();
            }
            // Any other non-cancelled result for this request reads the "function" extra, which
            // holds either one Item or a list of items.
            if (requestCode == Globals.RESULT_ALLCODES
                    && resultCode != Globals.RESULT_SELECT_FCT
                    && resultCode != Globals.RESULT_REMOTE
                    && data != null) {
                Serializable receivedData = data.getSerializableExtra("function");
                // A single Item is appended without a following delay.
                if (receivedData instanceof Item) {
                    Debug.d("DISPLAY MACRO RECEIVED DATA SINGLE");
                    Item item = (Item) receivedData;
                    item.setMacro_index(macro.getMacro_items().size());
                    macro.getMacro_items().add(item);
                } else {
                    // Anything that is not an Item is treated as an ArrayList of Item, so this
                    // branch needs that extra to be a non-null list of that type.
                    ArrayList<Item> functionsList = (ArrayList<Item>) data.getSerializableExtra("function");
                    Debug.d("DISPLAY MACRO RECEIVED DATA RMT FCT ARRAY " + functionsList.size());
                    for (Item fctCHosen : functionsList) {
                        // A macro without a usable function name takes its macro name as its
                        // label.
                        if (fctCHosen.isMacro() && (fctCHosen.getFunction() == null || fctCHosen.getFunction().trim().length() == 0))
                            fctCHosen.setFunction(fctCHosen.getMacro_name());
                        if (fctCHosen.isMacro() && (fctCHosen.getFunction() == null || fctCHosen.getFunction().trim().length() == 0))
                            fctCHosen.setFunction(fctCHosen.getFunction());
                        Random rand = new Random();
                        // For non-wifi items, code1 gets "1," plus a random number from 0 to 2999
                        // appended.
                        if (!fctCHosen.isWifi())
                            fctCHosen.setCode1(fctCHosen.getCode1() + "1," + rand.nextInt(3000));
                        // Each chosen item and its default delay are then appended as in the
                        // remote branch.
                        Item delay = createDelayForItem(fctCHosen);
                        fctCHosen.setMacro_index(macro.getMacro_items().size());
                        macro.getMacro_items().add(fctCHosen);
                        macro.getMacro_items().add(delay);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            // A nested macro edit has returned. The returned item replaces the one with the same
            // id in the first "macros" remote, which must exist, and that remote is then saved.
            // The break matters because continuing a for-each over a standard collection after
            // changing it throws ConcurrentModificationException.
            if (requestCode == Globals.RESULT_CHANGE_MACRO
                    && resultCode == Globals.RESULT_CHANGE_MACRO) {
                Item returned = (Item) data.getSerializableExtra("function");
                Remote mcrRemote = RemoteManager.getRemotesByKind("macros").get(0);
                for (Item mac : mcrRemote.getItems())
                    if (mac.getId().equals(returned.getId())) {
                        mcrRemote.getItems().remove(mac);
                        mcrRemote.getItems().add(returned);
                        break;
                    }
                RemoteManager.saveRemote(mcrRemote);
            }
        }
        // Runs for every result, whether cancelled or not.
        refreshHint();
    }


    /**
     * Closes the add panel over 250 ms. The panel shrinks toward its right edge, while the execute
     * button slides back from one panel width to the left and fades in. setFillAfter keeps the end
     * state, and the listener enables the button at the start and hides the panel at the end.
     */
    public void animateExecuteCollapse() {
        shader.setVisibility(View.GONE);
        int time = 250;

        TranslateAnimation moveExecute = new TranslateAnimation(addCommDelayLayout.getWidth() * -1, 0, 0, 0);
        moveExecute.setDuration(time);
        moveExecute.setInterpolator(new AccelerateInterpolator());
        moveExecute.setFillAfter(true);

        ObjectAnimator alphaExecute = ObjectAnimator.ofFloat(executeMacro, "alpha", 0, 1).setDuration(time);

        // X scales from 1 to 0 and Y from 1 to 0.4, about a pivot in pixels; a panel 600 px wide
        // and 200 px tall scales about (600, 100).
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0.4f, addCommDelayLayout.getWidth(), addCommDelayLayout.getHeight() / 2);
        scale.setDuration(time);
        scale.setFillAfter(true);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        moveExecute.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                executeMacro.setEnabled(true);
                executeMacro.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                addCommDelayLayout.setVisibility(View.INVISIBLE);
                executeMacro.setRotation(270);
                executeMacro.invalidate();
            }
        });
        // Width and height are read at call time, so the panel must already be laid out; at zero
        // size, the slide distance and the pivot are both zero.
        alphaExecute.start();
        addCommDelayLayout.startAnimation(scale);
        executeMacro.startAnimation(moveExecute);

    }

    /**
     * Reverse of animateExecuteCollapse: it shows the shader and grows the panel from its right
     * edge. The execute button slides left by the panel width while fading out and spinning once.
     * At the end the button is hidden and disabled, so taps on it do nothing while the panel is
     * open.
     */
    public void animateExecuteOutside() {
        shader.setVisibility(View.VISIBLE);
        int time = 250;
        TranslateAnimation moveExecute = new TranslateAnimation(0, addCommDelayLayout.getWidth() * -1, 0, 0);
        moveExecute.setDuration(time);
        moveExecute.setInterpolator(new AccelerateInterpolator());
        moveExecute.setFillAfter(true);
        ObjectAnimator alphaExecute = ObjectAnimator.ofFloat(executeMacro, "alpha", 1, 0).setDuration(time);
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0.4f, 1, addCommDelayLayout.getWidth(), addCommDelayLayout.getHeight() / 2);
        scale.setDuration(time);
        scale.setFillAfter(true);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());

        moveExecute.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                addCommDelayLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                executeMacro.setVisibility(View.INVISIBLE);
                executeMacro.setEnabled(false);
            }
        });
        ObjectAnimator b = ObjectAnimator.ofFloat(executeMacro, "rotation", 0, 360).setDuration(time);
        b.start();
        alphaExecute.start();
        addCommDelayLayout.startAnimation(scale);
        executeMacro.startAnimation(moveExecute);
    }


    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity against one distinct view, so at most
        // one branch runs.
        if (v == executeMacro) {
            executeMacro();
        }
        if (v == addRow) {
            // Toggles on the panel's visibility: an open panel is closed and the list returns to
            // full opacity, while a closed panel opens and the list dims to 0.8.
            if (addCommDelayLayout.getVisibility() == View.VISIBLE) {
                animateExecuteCollapse();
                listFunctions.setAlpha(1);
            } else {
                animateExecuteOutside();
                listFunctions.setAlpha(0.8f);
            }
        }
        if (v == shader) {
            animateExecuteCollapse();
            listFunctions.setAlpha(1);

        }
        if (v == addCommLayout) {
            // Starts the command import flow with null arguments, then closes the panel.
            PopupsHelper.importNewCommandFlow(getActivity(), null, null);
            animateExecuteCollapse();
        }
        if (v == addDelayLayout) {
            // Called with no arguments, so the dialog opens in add mode.
            showDelayLayout();
            animateExecuteCollapse();
        }

    }


    /**
     * Looks up the views in root and registers this fragment as the click listener for five of
     * them. It must run before onCreate and changeInfoText, which use these views.
     */
    void initViews() {
        listFunctions = (DragSortListView) findViewById(R.id.listRemotes);
        addCommLayout = (LinearLayout) findViewById(R.id.add_comm_layout);
        addDelayLayout = (LinearLayout) findViewById(R.id.add_delay_layout);
        addCommDelayLayout = (RelativeLayout) findViewById(R.id.add_commdelay_layout);
        addRow = (FloatingActionButton) findViewById(R.id.addButton);
        executeMacro = (FloatingActionButton) findViewById(R.id.executeButton);
        addComm = (TextView) findViewById(R.id.add_comm_text);
        addDelay = (TextView) findViewById(R.id.add_delay_text);
        shader = (View) findViewById(R.id.shader);
        hintContainer = (View) findViewById(R.id.layout_hint);
        addComm.setTypeface(BaseActivity.FONT_REGULAR);
        addDelay.setTypeface(BaseActivity.FONT_REGULAR);
        addComm.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_buttons));
        addDelay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_buttons));
        executeMacro.setOnClickListener(this);
        addRow.setOnClickListener(this);
        shader.setOnClickListener(this);
        addCommLayout.setOnClickListener(this);
        addDelayLayout.setOnClickListener(this);

        info = (TextView) findViewById(R.id.layout_info);
        text = (TextView) findViewById(R.id.layout_hint_text);
        info.setTypeface(BaseActivity.FONT_THIN);
        text.setTypeface(BaseActivity.FONT_THIN);
    }

    public void changeInfoText() {
        text.setText(getString(R.string.single_alexa_i_hint));
    }

    /**
     * Renames the macro and delivers it again, so the result carries the new name.
     */
    public void changeMacroName(String name) {
        macro.setFunction(name);
        deliverMacro();
    }
}
