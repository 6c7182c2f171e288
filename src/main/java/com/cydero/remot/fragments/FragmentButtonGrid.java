/*
 * Builds one group of a remote as a grid of absolutely positioned views inside a scrolling frame,
 * sizing every element as cellSize pixels per grid cell. setRemote stores the remote and group and
 * derives cellSize. setup then runs at once, or later from the root's onSizeChanged once a width
 * exists; it clears the content frame and calls setRemoteLayout, which sorts the group's elements
 * by row and passes each to addFunctionToScreen to pick a plain button, arrow pad or WiFi-driven
 * control. Controls tied to a WiFi remote start disabled and are enabled by runnables that
 * runOnRemoteConnected queues in app-wide maps keyed by remote id until the connection succeeds.
 * In edit mode a grid overlay and a transparent touch layer go on top, and selection state lives
 * on the hosting RemoteActivity, so a selected element can be dragged or pinch-resized and the
 * remote saved on release.
 */
package com.cydero.remot.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.BaseContext;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.ColorPickerControl;
import com.cydero.remot.ui.DoubleSeekerControl;
import com.cydero.remot.ui.SeekerControl;
import com.cydero.remot.ui.ToggleControl;
import com.cydero.remot.ui.TouchShape;
import com.cydero.remot.ui.TrackInfoPanel;
import com.cydero.remot.ui.VncLauncherControl;
import com.cydero.remot.ui.colorpicker.ColorPickerFragment;
import com.cydero.remot.ui.material.MaterialArrows;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.uiwifi.MultiWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Every element view is placed with FrameLayout margins computed from its cell coordinates times
 * cellSize, so cellSize and content must be ready before any add method runs.
 */
public class FragmentButtonGrid extends Fragment {

    /**
     * Display density, read in onCreateView and 1.0 until then; scales the tablet top padding and
     * the tap-drag tolerance of the edit touch layer.
     */
    float dpi = 1.0f;
    static int currentCalledCount = 0;
    /**
     * Pixel width of the content frame, captured in setup (or replaced by a screen-based width for
     * TV remotes on tablets); drawLines divides by it, so it must be nonzero before the overlay
     * draws.
     */
    int contentWidth = 0;
    /**
     * First set to the group's width in cells by setRemote, then recomputed in setup from
     * contentWidth / cellSize; drawLines uses it as the count of vertical grid columns.
     */
    int numCells = 0;
    /**
     * Views that setViewsFaded dims and re-enables; only arrow pads, plain buttons and the null
     * from the unmatched WiFi branch are added, so entries can be null and are skipped there.
     */
    public ArrayList<View> buttonList = new ArrayList<>();
    public View gridLines;
    View editToucher;
    /**
     * Holds per-remote state listeners added through listenWhileAttached; its root listener for a
     * remote is handed to that remote once it connects and supports state updates.
     */
    transient MultiWifiRemoteStateChangeListener wifiStateListener = new MultiWifiRemoteStateChangeListener();
    private boolean tv = false;
    int buttonAddCounter = 0;
    /**
     * Pixels per grid cell; every margin, width and height is an element's cell value multiplied
     * by this, and drags and resizes divide pixel distances by it to get cells.
     */
    public float cellSize = ApplicationContext.CELL_SIZE;
    private boolean floatingPanel = false;
    public RelativeLayout root;
    public ScrollView sv;
    public FrameLayout content;
    private LayoutInflater inflater;
    /**
     * When true, setRemote keeps the size given to setCellSize instead of deriving it from the
     * screen width.
     */
    boolean forcedCellSize = false;
    long startLayoutLoad = 0;
    /**
     * Main-looper handler created in onCreateView; setRemoteLayout uses it to notify the activity
     * after a delay.
     */
    Handler handler;

    /**
     * Deferred call to setup, stored when setRemote runs before the root has a width; the root
     * posts it on every size change, and setup's lastSetupRemote check stops repeated rebuilds of
     * the same remote.
     */
    Runnable setupListener;

    /**
     * lastSetupRemote is the remote setup last built; setup returns early while it equals remote,
     * so each remote instance is laid out once per fragment.
     */
    Remote remote, lastSetupRemote;
    Group group;

    /**
     * Casts the host activity; returns null when the fragment is detached, which is why many
     * callers check act() before use.
     */
    public RemoteActivity act() {
        return (RemoteActivity) getActivity();
    }
    /**
     * Returns the hosting activity as the context, so it is null whenever the fragment is not
     * attached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }
    public Group getGroup() {
        return group;
    }
    /**
     * The hosting RemoteActivity itself serves as the click listener for buttons and arrow
     * directions; null when detached.
     */
    public View.OnClickListener getClickListener() {
        return act()!=null ? act() : null;
    }
    /**
     * Edit mode is read from the activity each call, so views built while it is true get edit
     * behaviour and no command listeners.
     */
    public boolean isEditing() {
        return act()!=null ? act().isEditing : false;
    }
    public boolean isTv() {
        return tv;
    }
    public void setTv(boolean tv) {
        this.tv = tv;
    }

    public Remote getRemote() {
        return remote;
    }

    public void setFloatingPanel(boolean floatingPanel) {
        this.floatingPanel = floatingPanel;
    }

    /**
     * Switches the fragment to a remote and group and derives cellSize from the screen width; the
     * int division truncates, so a 1035 px width over 24 cells gives 43, not 43.125. The group's
     * width in cells must be positive, since zero makes the int division throw
     * ArithmeticException. Setup happens now if the root already has a width, otherwise on the
     * root's next size change.
     */
    public void setRemote(final Remote rem, Group groupToShow) {
        // Compares by instance, so passing the same remote with a different group returns without
        // changing the group or layout.
        if(remote == rem)
            return;
        // The old views' list is dropped before rebuilding so fading never touches views of the
        // previous remote.
        buttonList.clear();
        remote = rem;
        this.group = groupToShow;
        int screenWidth = ApplicationContext.getAppContext().getResources()
                .getDisplayMetrics().widthPixels;
        screenWidth -= ApplicationContext.toPx(15);

        numCells = group.getWidthCells();
        if(!forcedCellSize)
            this.cellSize = screenWidth / numCells;

        // A zero root width means the view has not been measured yet; setup needs the content
        // frame's width, so it is deferred to onSizeChanged through setupListener.
        if(root!=null && root.getWidth()!=0) {
            setup();
        }
        else {
            setupListener = new Runnable() {
                @Override
                public void run() {
                    setup();
                }
            };
        }

    }

    @Override
    public void onDestroy() {
        buttonList.clear();
        super.onDestroy();
    }

    /**
     * Fixes the cell size and stops setRemote from overriding it; call it before setRemote for the
     * layout to use the size.
     */
    public void setCellSize(int newSize) {
        this.cellSize = newSize;
        forcedCellSize = true;
    }

    /**
     * Creates the root layout around the inflated scrolling grid; BUTTON_WIDTH is published as six
     * cells using whatever cellSize holds at this moment, which is the default unless setRemote or
     * setCellSize ran earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext.BUTTON_WIDTH = 6f *cellSize;


        handler = new Handler(Looper.getMainLooper());
        this.inflater = inflater;

        dpi = getContext().getResources().getDisplayMetrics().density;

        // The size-change hook is what starts deferred work: it posts any Runnable stored as the
        // root's tag and the pending setupListener, and posting lets the current layout pass
        // finish so child sizes are known when they run.
        root = new RelativeLayout(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                if(getTag()!=null && getTag() instanceof Runnable) {
                    this.post((Runnable)getTag());
                }
                if(setupListener!=null) {
                    this.post(setupListener);
                }
            }
        };

        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflated with a null parent, so the root's layout_ attributes from the XML are not
        // applied until it is added to root below.
        RelativeLayout linearLayCommandsRight = (RelativeLayout) inflater.inflate(R.layout.fragment_grid_buttons, null);
        // On phones the scroll view's top and bottom padding is removed; tablets, or a missing
        // BaseContext, keep the padding from the layout file.
        if(baseContext() != null && !baseContext().isTablet()) {
            sv = (ScrollView) linearLayCommandsRight.findViewById(R.id.scrollView);
            sv.setPadding(sv.getPaddingLeft(), 0, sv.getPaddingRight(), 0);
        }
        else
            sv = (ScrollView) linearLayCommandsRight.findViewById(R.id.scrollView);

        root.addView(linearLayCommandsRight);

        return root;
    }

    /**
     * Restores the shown remote and group from the ids written by onSaveInstanceState; the group
     * id is matched case-insensitively among the main layout's groups, and if the remote or group
     * is not found nothing is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("remote_id")) {
                Remote rem = RemoteManager.getRemoteById(savedInstanceState.getString("remote_id"));
                if(rem != null) {
                    for (Group gr : rem.getMainLayout().getGroups()) {
                        if(gr.getId().equalsIgnoreCase(savedInstanceState.getString("group_id"))) {
                            setRemote(rem, gr);
                            break;
                        }
                    }
                }
            }
        }
    }


    // region Defines
    public void bringButtonToFront(View btn) {
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        content.removeView(btn);
        content.addView(btn, lp);
    }

    public View getRoot() {
        return root;
    }

    /**
     * Unchecked generic cast; a wrong target type only fails with ClassCastException where the
     * result is assigned.
     */
    public <T> T findView(int id) {
        return (T) root.findViewById(id);
    }
    public boolean isTablet() {
        return baseContext().isTablet();
    }
    public BaseContext baseContext() {
        return (BaseContext) getContext();
    }

    /**
     * Builds the grid for the current remote once: it returns when this remote was already built
     * or the fragment is detached, clears content, and recomputes numCells from the real frame
     * width. For example a 1035 px frame with 43 px cells gives 24 columns. TV remotes on tablets
     * instead take numCells from the group and a width of the screen minus a 24-cell-plus-24 left
     * panel and 200 more; both paths then call setRemoteLayout.
     */
    private void setup() {
        if(lastSetupRemote==remote)
            return;
        if(getContext() == null)
            return;
        // Recorded before building, so any re-entrant size change posting setup again returns
        // immediately.
        lastSetupRemote = remote;
        content = (FrameLayout) findView(R.id.content);
        content.removeAllViews();
        contentWidth = content.getWidth();
        numCells = (int) (contentWidth/cellSize);


        if (remote != null) {
            if (remote.isIs_tv() && !isTv()) {
                if (baseContext() != null && isTablet()) {
                    int leftPanelWidth = ((int) (cellSize * 24f + ApplicationContext
                            .toPx(24)));
                    contentWidth = getResources()
                            .getDisplayMetrics().widthPixels
                            - leftPanelWidth
                            - ApplicationContext.toPx(200);
                    numCells = group
                            .getWidthCells();
                }
                setRemoteLayout();
            } else {
                setRemoteLayout();
            }
        }
        // Tablets get a 9 dp top gap above the grid, converted with the density read in
        // onCreateView.
        if (getContext() != null && isTablet()) {
            content.setPadding(0, (int) (9.0f * dpi), 0, 0);
        }
        if (getContext() != null) {
            // The upgrade prompt in the inflated layout is always hidden once setup completes.
            TextView txtView = (TextView) findView(R.id.upgradePrompt);
            txtView.setVisibility(View.GONE);
        }
    }
    /**
     * Adds every element of the group to content. In edit mode the grid overlay is added first so
     * it sits under all element views, and the edit touch layer last so it sits on top. Element
     * views are built in ascending row order after sorting, and the activity is told 500 ms later
     * that the panel has loaded.
     */
    public void setRemoteLayout() {
        if(getContext() == null) {
            return;
        }

        if (isEditing()) {
            drawLines();
        }

        buttonAddCounter = 0;
        ArrayList<Element> all = group.getElements();
        // Sorts the group's own element list in place, so the model's order changes too;
        // Collections.sort is stable and equal rows compare as 0, so elements in one row keep
        // their earlier relative order.
        Collections.sort(all, new Comparator<Element>() {
            @Override
            public int compare(Element fc1, Element fc2) {
                if (fc1.getY() == fc2.getY()) {
                    return 0;
                }
                return fc1.getY() < fc2.getY() ? -1 : 1;
            }
        });
        startLayoutLoad = System.currentTimeMillis();

        // Timestamps the start of drawing for MaterialDrawable, alongside the load timer above,
        // which is logged once all elements are added.
        MaterialDrawable.startDraw = System.currentTimeMillis();

        try {
            if ((group.getType() == Group.Type.grid || group.getType() == Group.Type.other)
                    && remote.getGroupByType(Group.Type.cursor) != null) {
                addButtonsToScreen(all);
            } else {
                addButtonsToScreen(all);
            }
        } catch (Exception e) {

            addButtonsToScreen(all);
        }

        final long layoutLoadDuration = System.currentTimeMillis() - startLayoutLoad;
        Debug.e("ButtonGridLoad", layoutLoadDuration + "ms");
        // Added after all element views; its addView is posted, so it queues behind the controls
        // that were also added by post and ends up above them.
        if (isEditing()) {
            addEditToucher();
        }
        // Delayed so posted addView calls have run before the activity is told; if the fragment
        // has detached by then getActivity returns null and the resulting exception is swallowed.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    ((RemoteActivity) getActivity()).rightPanelLoaded();
                } catch (Exception e) {
                }
            }
        }, 500);

    }
    /**
     * Each element is added in its own try block, so one element that throws is logged by name and
     * the rest are still shown.
     */
    private void addButtonsToScreen(final ArrayList<Element> all) {
        Debug.d("ButtonsGrid", "adding "+all.size()+" elements to screen for remote " + remote.getName() + " (kind: " + remote.getKind() + ")");

        for (final Element fct : all) {
            try {
                addFunctionToScreen(fct);
            } catch (Exception e) {
                Debug.e("ButtonsGrid", "could not add element " + fct.getName() + ": " + e);
            }
        }
    }


    /**
     * Chooses the view type per element, first match wins: cursor shape gives the arrow pad
     * whatever its item; a TOGGLE or VNC_LAUNCHER extra key gives those controls; a WiFi item that
     * is not pushy and whose element type is not button is matched on code1 or extra key type;
     * everything else is a plain button. An element of type button with a WiFi volume item
     * therefore becomes a plain button.
     */
    public void addFunctionToScreen(Element element) {
        final Item item = element.getItem();
        View addedView = null;
        // Only this branch and the plain-button branch add their view to buttonList, so only those
        // views take part in fading.
        if (element.getShape() == Element.Shape.cursor) {
            addedView = addArrowsPad(element);
            handleEditClickListener(addedView, true);
            buttonList.add(addedView);
        }
        else if (item != null && item.getWifiExtraKey() != null
                && item.getWifiExtraKey().getType() == WifiExtraKey.Type.TOGGLE) {
            addedView = addToggleControl(element);
            handleEditClickListener(addedView, true);
        }
        else if (item != null && item.getWifiExtraKey() != null
                && item.getWifiExtraKey().getType() == WifiExtraKey.Type.VNC_LAUNCHER) {
            addedView = addVncLauncherControl(element);
            handleEditClickListener(addedView, true);
        }
        else if (item != null && item.isWifi()
                && !CommandManager.isPushyButton(item)
                && !element.getType().equals(Element.Type.button)) {
            // code1 is compared with WifiFeature names, so it must be non-null here; volume wins
            // over the track and slider checks because it is tested first.
            if (item.getCode1().equals(
                    WifiFeature.SET_SPECIFIC_VOLUME.name())) {
                addedView = addSeekControl(element);
                handleEditClickListener(addedView, true);
            } else if (item.getCode1().equals(
                    WifiFeature.GET_CURRENT_TRACK.name())
                    || item.getCode1().equals(
                    WifiFeature.UPDATE_CURRENT_TRACK_INFO
                            .name())) {
                // The track panel is the only control passed false for isTextEditable.
                addedView = addCurrentTrackPanel(element);
                handleEditClickListener(addedView, false);
            } else if (item.getWifiExtraKey() != null
                    && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
                // A slider key whose toggle value is set gets the two-thumb control; otherwise it
                // uses the single seek control like volume.
                if (item.getWifiExtraKey().isToggleValue()) {
                    addedView = addDoubleSeekControl(element);
                } else {
                    addedView = addSeekControl(element);
                }
                handleEditClickListener(addedView, true);
            } else if (item.getWifiExtraKey() != null
                    && item.getWifiExtraKey().getType() == WifiExtraKey.Type.COLOR_PICKER) {
                addedView = addColorPickerControl(element);
                handleEditClickListener(addedView, true);
            }
            else {
                // A WiFi item matching none of the feature or key checks gets no view, and null is
                // stored in buttonList.
                buttonList.add(addedView);
            }
        } else {
            addedView = addButton(element);
            handleEditClickListener(addedView, true);
            buttonList.add(addedView);
        }

    }

    /**
     * Works on the selected grid's list, which can belong to another fragment, so act() and
     * selectedGrid must be set; handleEditClickListener sets selectedGrid before calling it.
     * Fading dims every view but the excepted one to 0.4 alpha and disables it; unfading restores
     * all views, including the excepted one.
     */
    public void setViewsFaded(boolean areFaded, View exceptedView) {
        for(View v : act().selectedGrid.buttonList) {
            if(v==null)
                continue;
            if(v!=exceptedView || !areFaded) {
                if(areFaded)
                    v.setAlpha(0.4f);
                else
                    v.setAlpha(1f);
                if(areFaded)
                    v.setEnabled(false);
                else
                    v.setEnabled(true);
            }
        }
    }

    /**
     * Only in edit mode: a tap with nothing selected makes this view the selection, records this
     * fragment as the selected grid, fades the others and shows the edit options; a tap while
     * anything is selected, even on another view, just deselects.
     */
    public void handleEditClickListener(final View addedView, boolean isTextEditable) {
        if(addedView!=null && isEditing()) {
            addedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(act()==null) {
                        Log.e("Smart IR Remote", "Remote Activity was null. finishing.");
                        return;
                    }
                    if (act().selectedButton == null) {
                        act().selectedButton = addedView;
                        act().selectedGrid = FragmentButtonGrid.this;
                        setViewsFaded(true, act().selectedButton);
                        act().buttonEditOptions.setVisibility(View.VISIBLE);

                        try {
                            // The view's tag is the Element it was built from; a tag of another
                            // type is ignored and selectedFunction stays null.
                            act().selectedFunction = (Element) addedView.getTag();
                        } catch (Exception ex) {
                        }
                    } else
                        deselectButton();
                }
            });
        }
    }

    /**
     * Clears the activity's selection and hides the edit options; returns quietly when detached,
     * and only unfades when a button was selected.
     */
    public void deselectButton() {
        if(act()==null)
            return;
        if(act().selectedButton != null)
            setViewsFaded(false, act().selectedButton);

        act().selectedButton = null;
        act().selectedFunction = null;
        if(act().buttonEditOptions!=null)
            act().buttonEditOptions.setVisibility(View.GONE);
        Debug.d("dummy", "123455");
    }

    /**
     * Adds the state listener for wrem. It lives only while the control is attached and is
     * removed when the control detaches.
     */
    private void listenWhileAttached(View control, final WifiRemote wrem,
                                     final OnWifiRemoteStateChangeListener stateChangeListener) {
        // The listener is kept in wifiStateListener under this remote, and the detach hook below
        // removes it again when the control leaves the window.
        wifiStateListener.addListener(wrem, stateChangeListener);
        control.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View arg0) {
                wifiStateListener.removeListener(wrem, stateChangeListener);
            }

            @Override
            public void onViewAttachedToWindow(View arg0) {
            }
        });
    }

    /**
     * Queues runnable in the app-wide list for this remote's id and, when no connection attempt is
     * marked in progress, starts one. Several controls for one remote thus share a single connect:
     * the first call sets the connecting flag and connects, later calls only append. In edit mode
     * nothing is queued or connected.
     */
    public void runOnRemoteConnected(final WifiRemote wrem, final Runnable runnable) {

        if(isEditing())
            return;

        ArrayList<Runnable> listeners = ApplicationContext.WIFI_REMOTES_CONNECTION_LISTENERS.get(wrem.getId());
        if(listeners==null) {
            listeners = new ArrayList<>();
            ApplicationContext.WIFI_REMOTES_CONNECTION_LISTENERS.put(wrem.getId(), listeners);
        }

        // A null runnable still triggers a connection attempt without being queued.
        if(runnable!=null)
            listeners.add(runnable);


        // A missing or false flag means no attempt is running; the flag is set before connecting
        // so calls made while waiting only enqueue.
        Boolean state = ApplicationContext.WIFI_REMOTES_CONNECTING_STATE_CACHE.get(wrem.getId());
        if(state==null || !state) {
            ApplicationContext.WIFI_REMOTES_CONNECTING_STATE_CACHE.put(wrem.getId(), true);
            // The remote is given the application context so the connection is not bound to this
            // activity.
            wrem.setCtx(ApplicationContext.getAppContext());
            Toast.makeText(getContext(), "Connecting to " + wrem.getName(), Toast.LENGTH_SHORT).show();
            try {
                ApplicationContext.getAppContext().connectWifiRemote(wrem, new OnWifiConnectCallback() {
                    private boolean shownHint = false;

                    @Override
                    public void onDeviceConnected() {
                        // Runs queued runnables first in first out; the loop rechecks the size, so
                        // runnables queued while it runs are drained too, and each is removed only
                        // after it runs.
                        ApplicationContext.WIFI_REMOTES_CONNECTING_STATE_CACHE.put(wrem.getId(), false);
                        ArrayList<Runnable> listeners = ApplicationContext.WIFI_REMOTES_CONNECTION_LISTENERS.get(wrem.getId());
                        while(listeners!=null && listeners.size() > 0) {
                            Runnable l = listeners.get(0);
                            l.run();
                            listeners.remove(l);
                        }
                        // Hands the remote the root listener that wifiStateListener holds for it,
                        // so state updates can reach the listeners registered through
                        // listenWhileAttached.
                        if(wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE)) {
                            wrem.registerWifiStateUpdates(wifiStateListener.getRootListener(wrem));
                        }
                        // The callback can arrive after the fragment detached, when getContext is
                        // null and no toast can be shown.
                        if(getContext()!=null)
                            Toast.makeText(getContext(), wrem.getName() + " connected", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConnectFailed(int reason) {
                        // Clears the connecting flag so the next call retries; the queued
                        // runnables stay in the list and run after a later successful connect.
                        ApplicationContext.WIFI_REMOTES_CONNECTING_STATE_CACHE.put(wrem.getId(), false);
                        if(!shownHint) {
                            shownHint = true;
                            switch(reason) {
                                default:
                                    if(act()!=null  && !act().hintHelper.hintsVisible()) {
                                    }
                                    break;
                            }
                        }
                    }

                });
            } catch (final Exception ev) {
                // A failure while starting the connection also clears the flag, so later calls can
                // retry.
                ev.printStackTrace();
                ApplicationContext.WIFI_REMOTES_CONNECTING_STATE_CACHE.put(wrem.getId(), false);
            }
        }
    }

    /**
     * Builds the current-track panel for a WiFi item; without a parent remote or WiFi remote the
     * panel is returned unstyled and never added to content. A missing foreground color is filled
     * from the theme into the element itself, and the string must be one Color.parseColor accepts.
     * Outside edit mode it stays disabled until connected, then fetches the track once and/or
     * subscribes to updates, depending on which features the remote supports.
     */
    public View addCurrentTrackPanel(final Element fct) {
        final Item item = fct.getItem();
        final TrackInfoPanel tip = new TrackInfoPanel(getContext());
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote().getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(tip, fct, remote.getColor_theme());
                tip.setTag(fct);

                // apply text color
                if(fct.getFg_color() == null)
                    fct.setFg_color(remote.getColor_theme().getButton_text_color());
                tip.setTextColor(fct.getFont_size(), Color.parseColor(fct.getFg_color()));

                if (!isEditing()) {
                    tip.setEnabled(false);
                    Runnable listener;
                    // One-shot fetch: getCurrentTrack runs on a new thread so the call to the
                    // remote does not block the main thread.
                    if (wrem.isFeatureSupported(WifiFeature.GET_CURRENT_TRACK)) {
                        listener = new Runnable() {
                            public void run() {
                                tip.setEnabled(true);
                                new Thread() {
                                    public void run() {
                                        final TrackInfo ti = wrem
                                                .getCurrentTrack();
                                        tip.setTrackInfo(wrem, ti);
                                    }
                                }.start();
                            };
                        };

                        if (wrem.isConnected())
                            listener.run();
                        else
                            runOnRemoteConnected(wrem, listener);
                    }
                    // If both features are supported both runnables are used, so the panel gets an
                    // initial fetch and then live updates.
                    if (wrem.isFeatureSupported(WifiFeature.UPDATE_CURRENT_TRACK_INFO)) {
                        listener = new Runnable() {
                            public void run() {
                                tip.setEnabled(true);

                                final OnTrackInfoUpdateListener trackInfoUpdates =
                                        new OnTrackInfoUpdateListener() {
                                            @Override
                                            public void onTrackInfoUpdated(final TrackInfo track) {
                                                tip.setTrackInfo(wrem, track);
                                            }
                                        };

                                // The update subscription is undone by the panel's detach hook, so
                                // updates stop once the panel is removed from the window.
                                wrem.registerTrackInfoUpdates(trackInfoUpdates);
                                tip.setOnDetachListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        wrem.unregisterTrackInfoUpdates(trackInfoUpdates);
                                    }
                                });

                            };
                        };

                        if (wrem.isConnected())
                            listener.run();
                        else
                            runOnRemoteConnected(wrem, listener);
                    }
                }

                // Added by post, after the current message, so the returned view is not yet
                // attached when the method returns and lands above synchronously added buttons.
                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(tip, lpt);
                    }
                });
            }

        }
        return tip;
    }

    /**
     * Single slider for volume, bass, treble or a slider extra key. The starting value comes from
     * the remote's extra key with the same id. For a volume item with no extra key that lookup
     * throws and the catch leaves the default. Outside edit mode it stays disabled until
     * connected, sends a value only when the finger lifts, then tracks remote state so outside
     * changes move it.
     */
    public View addSeekControl(Element fct) {
        final SeekerControl control = new SeekerControl(getContext());
        final Item item = fct.getItem();
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote()
                    .getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(control, fct, remote.getColor_theme());
                control.setTag(fct);

                control.getControlNameView().setText(fct.getName());
                try {
                    List<WifiExtraKey> extraKeys = wrem.getExtraKeys();
                    for (WifiExtraKey extraKey : extraKeys) {
                        if (extraKey.getId() == item.getWifiExtraKey()
                                .getId()) {
                            control.setControlValue((int) item
                                    .getWifiExtraKey()
                                    .getValuePercentage());
                            control.getControlValueView().setText(
                                    item.getWifiExtraKey()
                                            .getValue() + "");
                        }
                    }
                } catch (Exception ev) {

                }

                // code2 names a unit: blank means the main volume, otherwise the per-unit volume
                // keyed by code2 in the remote state.
                final String code2 = item.getCode2();
                if (isEditing()) {
                    control.setClickable(false);
                } else {
                    control.setControlChangedListener(new SeekBar.OnSeekBarChangeListener() {

                        long lastAction = 0L;

                        // Values are sent once on release, not on every progress step, so a drag
                        // produces one command.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            control.setTouching(false);
                            applyProgress(control.getReadableProgress());
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            control.setTouching(true);
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {

                        }

                        // Dispatches on code1; volume goes to setVolume or, with a unit in code2,
                        // setUnitVolume. For slider extra keys the new percentage is stored in the
                        // item's key, the label shows its value, and the control is passed to the
                        // activity's click listener to act on.
                        private void applyProgress(int progress) {
                            final String func = item.getCode1();
                            if (func.equals(WifiFeature.SET_SPECIFIC_VOLUME
                                    .name())) {
                                if (code2 == null
                                        || code2.trim().length() == 0) {
                                    wrem.setVolume(progress);
                                } else {
                                    wrem.setUnitVolume(code2, progress);
                                }
                            }
                            if (func.equals(WifiFeature.SET_BASS.name())) {
                                wrem.setBass(progress);
                            }
                            if (func.equals(WifiFeature.SET_TREBLE.name())) {
                                wrem.setTreble(progress);
                            }
                            if (item.getWifiExtraKey() != null
                                    && item.getWifiExtraKey()
                                    .getType() == WifiExtraKey.Type.SLIDER) {
                                item.getWifiExtraKey()
                                        .setValuePercentage(progress);
                                control.getControlValueView().setText(
                                        item.getWifiExtraKey()
                                                .getValue() + "");
                                getClickListener().onClick(control);
                            }

                            lastAction = System.currentTimeMillis();
                        }
                    });

                    control.setEnabled(false);
                    final Runnable listener = new Runnable() {
                        public void run() {
                            control.setEnabled(true);
                            // Main-volume branch: updates arriving within 100 ms of the last
                            // handled one are dropped, and volume is not applied while the user
                            // touches the slider. For example, updates at T, T+50 and T+120 ms: T
                            // is handled, T+50 is dropped, T+120 is handled.
                            if (wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE) && (code2 == null || code2.trim().length() == 0)) {

                                final OnWifiRemoteStateChangeListener stateChangeListener =
                                        new OnWifiRemoteStateChangeListener() {

                                            long lastAction = 0;

                                            @Override
                                            public void onStateChanged(
                                                    final WifiRemoteState newState) {
                                                if(System.currentTimeMillis() - lastAction<100)
                                                    return;

                                                if (!control.isTouching()
                                                        && item.getCode1().equals(WifiFeature.SET_SPECIFIC_VOLUME.name())) {
                                                    control.setControlValue(newState.getVolume());
                                                }
                                                if (item
                                                        .getWifiExtraKey() != null
                                                        && item.getWifiExtraKey()
                                                        .getType() == WifiExtraKey.Type.SLIDER) {
                                                    List<WifiExtraKey> allKeys = wrem
                                                            .getExtraKeys();
                                                    for (WifiExtraKey key : allKeys) {
                                                        if (key.getId() == item
                                                                .getWifiExtraKey()
                                                                .getId()) {
                                                            control.setControlValue((int) key
                                                                    .getValuePercentage());
                                                            control.getControlValueView()
                                                                    .setText(key.getValue()
                                                                            + "");
                                                            break;
                                                        }
                                                    }

                                                }
                                                lastAction = System.currentTimeMillis();
                                            }
                                        };
                                listenWhileAttached(control, wrem, stateChangeListener);
                                // Applies the remote's cached state right away so the slider does
                                // not wait for the next update.
                                WifiRemoteState state = wrem.getRemoteState();
                                if (state != null
                                        && item.getCode1().equals(
                                        WifiFeature.SET_SPECIFIC_VOLUME
                                                .name())) {
                                    control.setControlValue(state.getVolume());
                                }
                            }

                            // Unit branch: reads this unit's volume from the state's map by code2;
                            // any update that throws while reading it, such as a non-Integer
                            // value, is ignored.
                            if (wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE) && (code2 != null && code2.trim().length() != 0)) {

                                final OnWifiRemoteStateChangeListener stateChangeListener =
                                        new OnWifiRemoteStateChangeListener() {

                                            @Override
                                            public void onStateChanged(
                                                    final WifiRemoteState newState) {
                                                try {
                                                    if (!control.isTouching()) {
                                                        control.setControlValue((Integer) newState
                                                                .getUnitsVolume().get(
                                                                        code2));
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        };
                                listenWhileAttached(control, wrem, stateChangeListener);
                                WifiRemoteState state = wrem.getRemoteState();
                                if (state != null
                                        && state.getUnitsVolume() != null
                                        && state.getUnitsVolume().get(code2) != null) {
                                    control.setControlValue((Integer) state
                                            .getUnitsVolume().get(code2));
                                }
                            }

                            // Last, a matching SLIDER key on the remote overrides the value and
                            // label, so for slider keys the key's percentage wins over the volume
                            // read above.
                            try {
                                List<WifiExtraKey> extraKeys = wrem
                                        .getExtraKeys();
                                for (WifiExtraKey extraKey : extraKeys) {
                                    if (extraKey.getId() == item
                                            .getWifiExtraKey()
                                            .getId()
                                            && extraKey.getType() == WifiExtraKey.Type.SLIDER) {
                                        control.setControlValue((int) extraKey
                                                .getValuePercentage());
                                        control.getControlValueView()
                                                .setText(extraKey.getValue()
                                                        + "");
                                    }
                                }
                            } catch (Exception ev) {
                            }
                        }
                    };

                    if(wrem == null) {
                        Log.w("Smart IR Remote", "wifi button " + item.getFunction() + " depending on missing remote");
                        return control;
                    }

                    // Already connected: enable and subscribe now; otherwise wait in the shared
                    // queue for this remote.
                    if (wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }

                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(control, lpt);
                    }
                });

            }
        }
        return control;
    }

    /**
     * Two-thumb slider for toggle-valued slider keys; the dispatcher only sends elements here
     * after checking the key is a SLIDER, so the key is non-null. The item's key is replaced by
     * the remote's key with the same id, the last match winning since the loop does not break, and
     * its min, max, two thumb values and center value seed the control.
     */
    public View addDoubleSeekControl(Element fct) {
        final DoubleSeekerControl control = new DoubleSeekerControl(getContext());
        final Item item = fct.getItem();
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote()
                    .getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(control, fct, remote.getColor_theme());
                control.setTag(fct);

                WifiExtraKey extraKey = item.getWifiExtraKey();
                {
                    List<WifiExtraKey> extraKeys = wrem.getExtraKeys();
                    for (WifiExtraKey key : extraKeys) {
                        if (key.getId() == extraKey.getId()) {
                            extraKey = key;
                        }
                    }
                }
                control.setAbsMinValue(extraKey.getMinValue());
                control.setAbsMaxValue(extraKey.getMaxValue());
                control.setControl1Value(extraKey.getExtraValue1());
                control.setControl2Value(extraKey.getExtraValue2());
                control.setCenterValue(extraKey.getValue());

                final String code2 = item.getCode2();
                if (isEditing()) {
                    control.setClickable(false);
                } else {
                    // Stores both thumb values in the item's key, not the one looked up from the
                    // remote, and sends that key on every change.
                    control.setValueChangedListener(new DoubleSeekerControl.OnDoubleSeekBarChanged() {
                        @Override
                        public void onValueChanged(int minVal, int maxVal) {
                            if (item.getWifiExtraKey() != null
                                    && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
                                WifiExtraKey key = item.getWifiExtraKey();
                                key.setExtraValue1(minVal);
                                key.setExtraValue2(maxVal);

                                wrem.sendExtraKey(item.getWifiExtraKey());
                            }
                        }
                    });

                    control.setEnabled(false);
                    // After connecting, the same lookup runs again so the control shows the
                    // remote's current values, not those read while disconnected.
                    final Runnable listener = new Runnable() {
                        public void run() {
                            control.setEnabled(true);

                            WifiExtraKey extraKey = item.getWifiExtraKey();
                            List<WifiExtraKey> extraKeys = wrem.getExtraKeys();
                            for (WifiExtraKey key : extraKeys) {
                                if (key.getId() == extraKey.getId()) {
                                    extraKey = key;
                                }
                            }
                            control.setAbsMinValue(extraKey.getMinValue());
                            control.setAbsMaxValue(extraKey.getMaxValue());
                            control.setControl1Value(extraKey.getExtraValue1());
                            control.setControl2Value(extraKey.getExtraValue2());
                            control.setCenterValue(extraKey.getValue());
                        }
                    };

                    if(wrem == null) {
                        Log.w("Smart IR Remote", "wifi button " + item.getFunction() + " depending on missing remote");
                        return control;
                    }

                    if (wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }

                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(control, lpt);
                    }
                });

            }
        }
        return control;
    }

    /**
     * On/off control for TOGGLE keys; the dispatcher only reaches it with a non-null key, whose
     * toggle value gives the starting state. Each change writes the new state into the item's key
     * and sends the whole key. With a blank code2 and state support, state updates set the switch
     * from the remote's key with the same id.
     */
    public View addToggleControl(Element fct) {
        final ToggleControl control = new ToggleControl(getContext());
        final Item item = fct.getItem();
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote()
                    .getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(control, fct, remote.getColor_theme());

                control.getTextView().setText(fct.getName());
                control.setChecked(item.getWifiExtraKey().isToggleValue());
                control.setTag(fct);

                final String code2 = item.getCode2();
                if (isEditing()) {
                    control.setClickable(false);
                } else {
                    control.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (item.getWifiExtraKey() != null
                                    && item.getWifiExtraKey().getType() == WifiExtraKey.Type.TOGGLE) {
                                item.getWifiExtraKey().setToggleValue(isChecked);
                                wrem.sendExtraKey(item.getWifiExtraKey());
                            }
                        }
                    });

                    control.setEnabled(false);
                    final Runnable listener = new Runnable() {
                        public void run() {
                            control.setEnabled(true);
                            if (wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE) && (code2 == null || code2.trim().length() == 0)) {

                                OnWifiRemoteStateChangeListener stateChangeListener =
                                        new OnWifiRemoteStateChangeListener() {

                                            @Override
                                            public void onStateChanged(
                                                    final WifiRemoteState newState) {
                                                if (item
                                                        .getWifiExtraKey() != null
                                                        && item.getWifiExtraKey()
                                                        .getType() == WifiExtraKey.Type.TOGGLE) {
                                                    List<WifiExtraKey> allKeys = wrem
                                                            .getExtraKeys();
                                                    for (WifiExtraKey key : allKeys) {
                                                        if (key.getId() == item
                                                                .getWifiExtraKey()
                                                                .getId()) {
                                                            control.setChecked(key.isToggleValue());
                                                            break;
                                                        }
                                                    }

                                                }
                                            }
                                        };
                                listenWhileAttached(control, wrem, stateChangeListener);
                            }
                        }
                    };

                    if (wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }

                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(control, lpt);
                    }
                });

            }
        }
        return control;
    }

    /**
     * Color picker for COLOR_PICKER keys; the sample is yellow until a state update or a user pick
     * sets it. A picked color is stored as the key's int value, sent, and shown as the sample.
     * With a blank code2 and state support, updates copy the remote key's value into the sample.
     */
    public View addColorPickerControl(Element fct) {
        final ColorPickerControl control = new ColorPickerControl(getContext());
        final Item item = fct.getItem();
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote()
                    .getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(control, fct, remote.getColor_theme());

                control.getTextView().setText(fct.getName());
                control.setTag(fct);
                control.setSampleColor(Color.YELLOW);

                final String code2 = item.getCode2();
                if (isEditing()) {
                    control.setClickable(false);
                } else {
                    control.setOnColorChangedListener(new ColorPickerFragment.OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int newColor) {
                            if (item.getWifiExtraKey() != null
                                    && item.getWifiExtraKey().getType() == WifiExtraKey.Type.COLOR_PICKER) {
                                item.getWifiExtraKey().setValue(newColor);
                                wrem.sendExtraKey(item.getWifiExtraKey());

                                control.setSampleColor(newColor);
                            }
                        }
                    });

                    control.setEnabled(false);
                    final Runnable listener = new Runnable() {
                        public void run() {
                            control.setEnabled(true);
                            if (wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE) && (code2 == null || code2.trim().length() == 0)) {

                                OnWifiRemoteStateChangeListener stateChangeListener =
                                        new OnWifiRemoteStateChangeListener() {

                                            @Override
                                            public void onStateChanged(
                                                    final WifiRemoteState newState) {
                                                if (item
                                                        .getWifiExtraKey() != null
                                                        && item.getWifiExtraKey()
                                                        .getType() == WifiExtraKey.Type.COLOR_PICKER) {
                                                    List<WifiExtraKey> allKeys = wrem
                                                            .getExtraKeys();
                                                    for (WifiExtraKey key : allKeys) {
                                                        if (key.getId() == item
                                                                .getWifiExtraKey()
                                                                .getId()) {
                                                            control.setSampleColor(key.getValue());
                                                            break;
                                                        }
                                                    }

                                                }
                                            }
                                        };
                                listenWhileAttached(control, wrem, stateChangeListener);
                            }
                        }
                    };

                    if (wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }

                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(control, lpt);
                    }
                });

            }
        }
        return control;
    }



    /**
     * Launcher control for VNC_LAUNCHER keys; it only receives the remote, a green sample and the
     * element's name here, and gets no change listener. Outside edit mode it stays disabled until
     * the remote connects.
     */
    public View addVncLauncherControl(Element fct) {
        final VncLauncherControl control = new VncLauncherControl(getContext());
        final Item item = fct.getItem();
        if (item != null && item.getParentRemote() != null) {
            final WifiRemote wrem = item.getParentRemote()
                    .getWifi_remote();
            if (wrem != null) {
                UiUtils.setStylePerButton(control, fct, remote.getColor_theme());

                control.getTextView().setText(fct.getName());
                control.setTag(fct);
                control.setSampleColor(Color.GREEN);

                control.setWrmt(wrem);

                final String code2 = item.getCode2();
                if (isEditing()) {
                    control.setClickable(false);
                } else {
                    control.setEnabled(false);
                    final Runnable listener = new Runnable() {
                        public void run() {
                            control.setEnabled(true);
                            if (wrem.isFeatureSupported(WifiFeature.GET_REMOTE_STATE) && (code2 == null || code2.trim().length() == 0)) {

                                OnWifiRemoteStateChangeListener stateChangeListener =
                                        new OnWifiRemoteStateChangeListener() {

                                            @Override
                                            public void onStateChanged(
                                                    final WifiRemoteState newState) {
                                                if (item
                                                        .getWifiExtraKey() != null
                                                        && item.getWifiExtraKey()
                                                        .getType() == WifiExtraKey.Type.COLOR_PICKER) {
                                                    List<WifiExtraKey> allKeys = wrem
                                                            .getExtraKeys();
                                                    for (WifiExtraKey key : allKeys) {
                                                        if (key.getId() == item
                                                                .getWifiExtraKey()
                                                                .getId()) {
                                                            control.setSampleColor(key.getValue());
                                                            break;
                                                        }
                                                    }

                                                }
                                            }
                                        };
                                listenWhileAttached(control, wrem, stateChangeListener);
                            }
                        }
                    };

                    if (wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }

                final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
                content.post(new Runnable() {

                    @Override
                    public void run() {
                        content.addView(control, lpt);
                    }
                });

            }
        }
        return control;
    }

    /**
     * Directional pad for cursor-shaped elements, wired to up to five child elements keyed bottom,
     * top, right, left and center, which map to the down, up, right, left and center actions. The
     * element's children map must be non-null. In edit mode it only switches to its editing look
     * and gets no actions. It is added to content only when content exists.
     */
    public View addArrowsPad(Element fct) {
        final MaterialArrows arrows = new MaterialArrows(getContext());
        arrows.setTag(fct);
        UiUtils.setStylePerButton(arrows, fct, remote.getColor_theme());
        if (!isEditing()) {
            // Dimmed by default; it goes to full opacity only if at least one direction is set.
            arrows.setAlpha(0.3f);

            HashMap<String, Element> children = fct.getChildren();

            // atLeastOneSet turns true at the first present child whose code1 is not NOT_SET and
            // then stays true, because once it is true the else branch keeps it true. For example
            // bottom unset, top set, right unset gives false, true, true.
            boolean atLeastOneSet = false;
            {
                Element el = children.get("bottom");
                if(el!=null) {
                    Item item = el.getItem();
                    if(item!=null) {
                        arrows.setOnClickListener(el, "down", getClickListener());
                        if(!atLeastOneSet && item.getCode1().equals(Globals.NOT_SET))
                            atLeastOneSet = false;
                        else
                            atLeastOneSet = true;
                    }
                }
            }

            {
                Element el = children.get("top");
                if(el!=null) {
                    Item item = el.getItem();
                    if(item!=null) {
                        arrows.setOnClickListener(el, "up", getClickListener());
                        if(!atLeastOneSet && item.getCode1().equals(Globals.NOT_SET))
                            atLeastOneSet = false;
                        else
                            atLeastOneSet = true;
                    }
                }
            }

            {
                Element el = children.get("right");
                if(el!=null) {
                    Item item = el.getItem();
                    if(item!=null) {
                        arrows.setOnClickListener(el, "right", getClickListener());
                        if(!atLeastOneSet && item.getCode1().equals(Globals.NOT_SET))
                            atLeastOneSet = false;
                        else
                            atLeastOneSet = true;
                    }
                }
            }

            {
                Element el = children.get("left");
                if(el!=null) {
                    Item item = el.getItem();
                    if(item!=null) {
                        arrows.setOnClickListener(el, "left", getClickListener());
                        if(!atLeastOneSet && item.getCode1().equals(Globals.NOT_SET))
                            atLeastOneSet = false;
                        else
                            atLeastOneSet = true;
                    }
                }
            }

            {
                Element el = children.get("center");
                if(el!=null) {
                    Item item = el.getItem();
                    if(item!=null) {
                        arrows.setOnClickListener(el, "center", getClickListener());
                        if(!atLeastOneSet && item.getCode1().equals(Globals.NOT_SET))
                            atLeastOneSet = false;
                        else
                            atLeastOneSet = true;
                    }
                }
            }
            arrows.setGravity(Gravity.CENTER);
            arrows.setText("OK");
            if(atLeastOneSet)
                arrows.setAlpha(1f);
        } else {
            arrows.setEditing(true);
        }

        final FrameLayout.LayoutParams lpt = genAbsLayoutParams(fct);
        if(content!=null)
            content.post(new Runnable() {

                @Override
                public void run() {
                    content.addView(arrows, lpt);
                }
            });
        return arrows;
    }


    /**
     * Plain button for every element not handled as a control. An element with no item or a
     * NOT_SET code shows the not-set text, unstyled, dimmed outside edit mode. Otherwise it is
     * styled and reports presses to the activity. Buttons for WiFi items stay disabled until their
     * remote connects. Unlike the controls it is added to content at once, not by post.
     */
    public View addButton(Element el) {
        final MaterialButton btn = createButton();

        final Item item = el.getItem();
        if(item==null || item.getCode1().equals(Globals.NOT_SET)) {
            if(!isEditing())
                btn.setAlpha(0.3f);
            btn.setText(R.string.not_set);
            btn.setTag(el);
        }
        else {
            UiUtils.setStylePerButton(btn, el, remote.getColor_theme());
            btn.setTag(el);
            // Reports the press on ACTION_DOWN and returns false so the normal click listener
            // still gets the event.
            btn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(act()!=null)
                            act().startPressing(v);
                    }
                    return false;
                }
            });
        }
        // The element's shape sets which part of the button reacts to touch.
        btn.setTouchShape(touchShapeInt(el.getShape()));

        if(!isEditing())
            btn.setOnClickListener(getClickListener());
        btn.setTypeface(BaseActivity.tf);
        // A missing parent remote makes the lookup throw; the catch leaves the button enabled.
        if(item!=null && item.isWifi() && !isEditing()) {
            try {
                final WifiRemote wrem = item.getParentRemote().getWifi_remote();
                if(wrem!=null) {
                    btn.setEnabled(false);
                    final Runnable listener = new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                        }
                    };
                    if(wrem.isConnected())
                        listener.run();
                    else
                        runOnRemoteConnected(wrem, listener);
                }
            } catch(Exception ev) {

            }
        }

        final FrameLayout.LayoutParams lpt = genAbsLayoutParams(el);
        if(content!=null)
            content.addView(btn, lpt);
        buttonAddCounter++;

        return btn;
    }
    /**
     * Maps element shapes to TouchShape codes: center and circle both map to CIRCLE, cursor to
     * TRANSPARENT, and any other shape to RECTANGLE. The shape must be non-null, as a switch on a
     * null enum throws NullPointerException.
     */
    private int touchShapeInt(Element.Shape shape) {
        int i;
        switch (shape) {
            case rect:
                i = TouchShape.RECTANGLE;
                break;
            case tri_topleft:
                i = TouchShape.TRIANGLE_TOP_LEFT;
                break;
            case tri_topright:
                i = TouchShape.TRIANGLE_TOP_RIGHT;
                break;
            case tri_bottomleft:
                i = TouchShape.TRIANGLE_BOTTOM_LEFT;
                break;
            case tri_bottomright:
                i = TouchShape.TRIANGLE_BOTTOM_RIGHT;
                break;
            case center:
            case circle:
                i = TouchShape.CIRCLE;
                break;
            case cursor:
                i = TouchShape.TRANSPARENT;
                break;
            default:
                i = TouchShape.RECTANGLE;
        }
        return i;
    }

    public void onBackPressed() {

    }

    // endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Sizes and places an element in pixels from its cell values. For example with 43 px cells, an
     * element at x 2, y 5, 6 wide and 3 high gets 258 x 129 px at left 86, top 215; the int casts
     * truncate fractional pixels.
     */
    public FrameLayout.LayoutParams genAbsLayoutParams(Element el) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (cellSize * el.getWidth()),
                (int) (cellSize * el.getHeight()));
        lp.leftMargin = (int) (cellSize * el.getX());
        lp.topMargin = (int) (cellSize * el.getY());
        return lp;
    }

    /**
     * Base button with the remote's theme; the weighted LinearLayout params only hold until
     * addView with FrameLayout params replaces them in addButton. In edit mode it is not
     * clickable.
     */
    @SuppressLint("ClickableViewAccessibility")
    public MaterialButton createButton() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ApplicationContext.toPx(52));
        lp.weight = 1f;
        MaterialButton btn = new MaterialButton(getContext());
        btn.setTextColor(Color.rgb(172, 174, 176));
        btn.setMaxLines(2);
        btn.setGravity(Gravity.CENTER);
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setTextSize(13);
        btn.setText(" ");
        btn.setLayoutParams(lp);
        btn.setHapticFeedbackEnabled(false);

        btn.setTheme(remote.getColor_theme().toColorTheme());

        btn.setBorderForTransparentButtonsEnabled(true);
        if(isEditing()) {
            btn.setClickable(false);
        }

        return btn;
    }

    /**
     * Edit-mode overlay that draws the cell grid and a translucent block for each element of the
     * group. Paints are created on the first draw and reused. Drawn coordinates are capped at
     * 4095.
     */
    public void drawLines() {
        gridLines = new View(getContext()) {
            private Paint linePaint;

            private Paint buttonBackground;

            private Paint borderPaint;

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                final int wid = getWidth();
                final int hei = getHeight();
                final int borderWid = ApplicationContext.toPx(2);
                final int borderRad = ApplicationContext.toPx(8);

                // linePaint fills the grid lines, borderPaint strokes the rounded outer border,
                // and buttonBackground fills the element blocks with the same blue at low alpha.
                if(linePaint == null) {
                    linePaint = new Paint();
                    linePaint.setColor(Color.argb(255, 51, 182, 243));
                    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    borderPaint = new Paint();
                    borderPaint.setColor(Color.argb(255, 51, 182, 243));
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeJoin(Paint.Join.ROUND);
                    borderPaint.setStrokeCap(Paint.Cap.ROUND);
                    borderPaint.setPathEffect(new CornerPathEffect(ApplicationContext.toPx(7)));
                    borderPaint.setStrokeWidth(borderWid);
                    borderPaint.setDither(true);
                    borderPaint.setAntiAlias(true);

                    buttonBackground = new Paint();
                    buttonBackground.setStyle(Paint.Style.FILL_AND_STROKE);
                    buttonBackground.setColor(Color.argb(50, 51, 182, 243));
                    buttonBackground.setStrokeWidth(3);
                    buttonBackground.setStrokeJoin(Paint.Join.ROUND);
                    buttonBackground.setStrokeCap(Paint.Cap.ROUND);
                    buttonBackground.setPathEffect(new CornerPathEffect(ApplicationContext.toPx(7)));
                }
                {
                    // Border height is a fixed constant divided by contentWidth, capped; with
                    // contentWidth 1035 it comes to 4048 px.
                    int height = 4190208 / contentWidth;
                    canvas.drawRect(borderWid / 2, borderWid / 2, contentWidth - borderWid / 2, Math.min(height, 4095), borderPaint);
                }
                // Draws 199 horizontal lines, one per cell row, across the full overlay width
                // whatever the group's height.
                for(int i = 1; i < 200; i++) {
                    int startX = 0, startY = Math.min((int) (i * cellSize), 4095), endX = Math.min(wid, 4095), endY = Math.min((int) (i * cellSize), 4095);
                    canvas.drawLine(startX, startY, endX, endY, linePaint);
                }
                // Vertical lines run from column 1 to numCells - 1, so the left and right edges
                // are left to the border.
                for(int i = 1; i < numCells; i++) {
                    if(i == numCells) {
                        canvas.drawLine(Math.min(i * cellSize - 2, 4095), 0, Math.min(i * cellSize - 2, 4095), Math.min(hei, 4095), linePaint);
                    } else {
                        canvas.drawLine(Math.min(i * cellSize, 4095), 0, Math.min(i * cellSize, 4095), Math.min(hei, 4095), linePaint);
                    }
                }

                Collection<Element> codes = group.getElements();
                for(Element btn : codes) {
                    Rect rect = new Rect();
                    rect.left = (int) (btn.getX() * cellSize);
                    rect.top = (int) (btn.getY() * cellSize);
                    // One pixel is taken off the right and bottom so blocks of adjacent elements
                    // show a seam; with 43 px cells an element at x 2, 6 wide spans 86 to 343.
                    rect.bottom = (int) (rect.top + (btn.getHeight() * cellSize) - 1);
                    rect.right = (int) (rect.left + (btn.getWidth() * cellSize) - 1);
                    canvas.drawRect(rect, buttonBackground);
                }
            }
        };
        // Five times the root height so the overlay covers content scrolled below the first
        // screen.
        content.addView(gridLines, new ViewGroup.LayoutParams(root.getWidth(), root.getHeight() * 5));
    }

    /**
     * Joins the ints each followed by ", ", trailing separator included; (1, 2) gives "1, 2, " and
     * no arguments give an empty string.
     */
    private static String concatInts(int... params){
        String result = "";

        for(int i: params){
            result += i + ", ";
        }

        return result;
    }

    /**
     * Transparent layer over the whole grid that handles touches only while a button is selected;
     * otherwise it returns false and the element views under it get the tap and run their
     * selecting click listener. A short tap passes through as a click on the selection; a
     * one-finger drag moves it and a two-finger spread resizes it in whole cells. On release the
     * remote is saved.
     */
    public void addEditToucher() {
        editToucher = new View(getContext());
        editToucher.setBackgroundColor(Color.TRANSPARENT);
        editToucher.setOnTouchListener(new View.OnTouchListener() {
            // A touch counts as a tap if it ends within 200 ms and within 7 dp (scaled by dpi) of
            // where it started.
            private int MAX_CLICK_DURATION = 200;
            private int MAX_CLICK_DRAG = 7;

            Element fct;
            float touchX = -1, touchY = -1;
            float touch2X = -1, touch2Y = -1;
            int rawX;
            int rawY;
            boolean twoFinger = false;

            private long clickTstamp = 0;
            float distanceX, distanceY, absY, absX, absWidth, absHeight, viewWidth, viewHeight;

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // The selected button's Element is read from its tag, and its cell position and
                // size are snapshotted at touch-down so each move is measured from that start.
                if(act() == null || act().selectedButton != null) {

                    if(event.getAction() == MotionEvent.ACTION_DOWN) {

                        clickTstamp = System.currentTimeMillis();
                        touchX = event.getX();
                        touchY = event.getY();
                        rawX = (int) event.getRawX();
                        rawY = (int) event.getRawY();
                        // Stops the scroll view and view pager from taking the gesture, so drags
                        // move the element instead of scrolling or paging.
                        if(sv!=null)
                            sv.requestDisallowInterceptTouchEvent(true);
                        act().viewPager.requestDisallowInterceptTouchEvent(true);

                        if(act().selectedButton.getTag() != null && act().selectedButton.getTag() instanceof Element) {
                            fct = (Element) act().selectedButton.getTag();
                            absX = fct.getX();
                            absY = fct.getY();

                            absWidth = fct.getWidth();
                            absHeight = fct.getHeight();

                            viewWidth = act().selectedButton.getWidth();
                            viewHeight = act().selectedButton.getHeight();
                        }
                        return true;
                    }

                    if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                        // Two fingers placed
                        touch2X = (int) event.getX(1);
                        // The second finger's offset from the first on each axis is the baseline
                        // for resizing.
                        touch2Y = (int) event.getY(1);
                        distanceX = Math.abs(touch2X - touchX);
                        distanceY = Math.abs(touch2Y - touchY);
                        return true;
                    }

                    float deltaX, deltaY;
                    if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Single-finger moves are ignored for the first 200 ms so taps do not
                        // nudge the element, and ignored entirely after a two-finger gesture until
                        // release.
                        if(event.getPointerCount() == 1 && !twoFinger) {
                            if(System.currentTimeMillis() < clickTstamp + MAX_CLICK_DURATION)
                                return true;
                            // Finger travel is halved, then converted to cells and truncated; for
                            // example with 43 px cells a 200 px drag gives deltaX 100, 2.32 cells,
                            // so an element at x 3 moves to x 5.
                            deltaX = (event.getX() - touchX) / 2;
                            deltaY = (event.getY() - touchY) / 2;

                            fct.setX((int) (absX + (deltaX / cellSize)));
                            fct.setY((int) (absY + (deltaY / cellSize)));
                            gridLines.invalidate();
                            // The leftover pixels (100 % 43 = 14) shift the view past its snapped
                            // cell so it follows the finger between snaps; negative leftovers
                            // become 0, so leftward drags show only whole-cell steps.
                            int offY = (int) (deltaY % cellSize);
                            if(offY < 0)
                                offY = 0;
                            int offX = (int) (deltaX % cellSize);
                            if(offX < 0)
                                offX = 0;
                            layoutView(act().selectedButton, offX, offY);
                        }
                        else if(event.getPointerCount() > 1) {
                            // The change in finger spread is halved and converted to cells on top
                            // of the snapshot size; for example with 43 px cells a horizontal
                            // spread from 100 to 300 px gives 100 px, 2.32 cells, so width 4
                            // becomes 6.
                            twoFinger = true;
                            float cur2DistX = Math.abs(event.getX(1) - event.getX(0));
                            float cur2DistY = Math.abs(event.getY(1) - event.getY(0));
                            float deltaXStretch = (cur2DistX - distanceX) / 2;
                            float deltaYStretch = (cur2DistY - distanceY) / 2;

                            int newWidth = (int) (absWidth + (deltaXStretch / cellSize));
                            int newHeight = (int) (absHeight + (deltaYStretch / cellSize));
                            fct.setWidth(newWidth);
                            fct.setHeight(newHeight);

                            // setup offset for center resize
                            int xOffset = (int) ((absWidth - newWidth)/ 2);
                            // Shifts the position by half the size change, truncated toward zero,
                            // so the element grows around its center; width 4 to 6 moves x left by
                            // 1.
                            int yOffset = (int) ((absHeight - newHeight)/ 2);
                            fct.setX((int) (absX + xOffset));
                            fct.setY((int) (absY + yOffset));

                            if(act().selectedButton != null && act().selectedFunction != null) {
                                if(act().selectedButton instanceof TextView) {
                                    ((TextView) act().selectedButton).setText(newWidth + " x " + newHeight);
                                }
                            }
                            // Applied with no pixel offset, so a resized view always sits on whole
                            // cells.
                            layoutView(act().selectedButton, 0, 0);

                            gridLines.invalidate();
                        }
                        return true;
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // The resize label is replaced by the element's name again, rendered as
                        // HTML with icons from IconImageGetter.
                        if(act().selectedButton != null && act().selectedFunction != null) {
                            if(act().selectedButton instanceof TextView) {
                                ((TextView) act().selectedButton).setText(Html.fromHtml(act().selectedFunction.getName(),
                                        IconImageGetter.get(), null));
                            }
                        }
                        // A quick, short touch counts as a click on the selected button; its edit
                        // listener then deselects it, and the method returns before saving.
                        if(System.currentTimeMillis() < clickTstamp + MAX_CLICK_DURATION) {
                            int curX = (int) event.getRawX();
                            int curY = (int) event.getRawY();
                            if(Math.abs(rawX - curX) < MAX_CLICK_DRAG*dpi && Math.abs(rawY - curY) < MAX_CLICK_DRAG*dpi) {
                                act().selectedButton.performClick();
                                return true;
                            }
                        }
                        if(sv!=null)
                            sv.requestDisallowInterceptTouchEvent(true);
                        act().viewPager.requestDisallowInterceptTouchEvent(true);
                        // Snaps the view back to its whole-cell position, dropping the drag
                        // offset, before the remote is saved with the new cell values.
                        layoutView(act().selectedButton, 0, 0);

                        twoFinger = false;
                        RemoteManager.saveRemote(remote);
                    }
                    return true;
                }
                return false;
            }
        });


        // Posted so the root has its measured size and the layer is added after the controls
        // posted earlier; it is removed from any old parent first, because addView throws
        // IllegalStateException for a view that already has a parent.
        content.post(new Runnable() {
            @Override
            public void run() {
                if(editToucher.getParent()!=null) {
                    ViewGroup vg = (ViewGroup) editToucher.getParent();
                    vg.removeView(editToucher);
                }
                content.addView(editToucher, new ViewGroup.LayoutParams(root.getWidth(), root.getHeight() * 5));
            }
        });
    }

    /**
     * Recomputes margins and size from the element's cell values plus a pixel offset; a view whose
     * tag is not an Element is left as it is. Its params must be FrameLayout params, as set by
     * genAbsLayoutParams.
     */
    private void layoutView(View v, int offsetX, int offsetY) {
        Element fct = null;
        if(v.getTag() == null || !(v.getTag() instanceof Element)) {

        }
        else {
            fct = (Element) v.getTag();
        }

        if(fct != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = (int) ((fct.getX() * cellSize) + offsetX);
            lp.topMargin = (int) ((fct.getY() * cellSize) + offsetY);
            lp.width = (int) (fct.getWidth() * cellSize);
            lp.height = (int) (fct.getHeight() * cellSize);

            v.setLayoutParams(lp);
        }
    }

    /**
     * Names the shown remote when one is set, otherwise falls back to the default object string.
     */
    @Override
    public String toString() {
        return remote!=null ? "[remote: " + remote.getName() + "]" : super.toString();
    }


    /**
     * Saves only the remote and group ids, which onViewCreated uses to look them up again; group
     * is non-null whenever remote is, as setRemote sets both together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(remote!=null) {
            outState.putString("remote_id", remote.getId());
            outState.putString("group_id", group.getId());
        }
        super.onSaveInstanceState(outState);
    }

}
