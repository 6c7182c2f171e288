/*
 * Shows the saved color themes as a grid of preview thumbnails and lets the user pick one for a
 * caller, or view, apply, rename, delete or create themes. onCreate reads the "choose" extra and
 * binds the views, then onResume loads themes from ColorThemeDb and buildGridUi lays them out in
 * rows. Tapping a preview goes to showOptionsForTheme, which either returns the theme as the
 * activity result or opens a list popup whose items are IDialogComm callbacks built by the option
 * factory methods. Those callbacks all read the shared currentTheme field, so it is set before any
 * popup opens. Applying a theme recolors every element of a chosen remote and saves it through
 * RemoteManager.
 */
package com.cydero.remot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.database.ColorThemeDb;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Layout;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.Theme;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.PopupBuilder.IDialogDataReturn;
import com.cydero.remot.ui.PopupBuilder.PopopListItem;
import com.cydero.remot.ui.PopupBuilder.TYPE;
import com.cydero.remot.ui.PopupBuilder.TYPE_ITEM;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.RemoteDummyView;
import com.cydero.remot.ui.material.UiUtils;

import java.util.ArrayList;
import java.util.Objects;

public class ColorThemeList extends BaseActivity implements OnClickListener {

    /**
     * Replaced on every onResume and edited in place by delete; buildGridUi draws exactly this
     * list.
     */
    protected ArrayList<ColorTheme> themes = null;
    FloatingActionButton addThemeButton;
    View layoutHint;
    ScrollView scrollView;
    LinearLayout themeContainer;
    RelativeLayout parent;

    ColorThemeDb db;

    /**
     * Comes from the "choose" intent extra and defaults to false, so a launch without the extra
     * opens the edit options instead of returning a result.
     */
    boolean isChoosing = false; // are we choosing or we are editing
    /**
     * Set by showOptionsForTheme before any popup is shown; the rename, apply, view and delete
     * callbacks all act on this theme rather than on a parameter.
     */
    ColorTheme currentTheme;
    /**
     * Call when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        isChoosing = getIntent().getBooleanExtra("choose",false);
        setContentView();
        initActionBar();
        enableActionBarSimple(getResources().getString(R.string.color_themes));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(this);
        // The database is created here because onResume, which always follows onCreate, reads from
        // it right away.
        db = new ColorThemeDb();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the themes of the requested "type", or type 0 when no type is given.
        themes = db.getThemes(getIntent().getIntExtra("type", 0));
        // Without a "type" extra the default 1 is returned, so both type 0 and type 1 themes are
        // listed; with the extra, only that one type appears.
        if (!getIntent().hasExtra("type"))
            themes.addAll(db.getThemes(getIntent().getIntExtra("type", 1)));
        // Rebuilding on every resume makes edits from ColorThemeEditor and newly created themes
        // appear after returning here.
        buildGridUi();
    }

    private void buildGridUi(){
        // Clearing first keeps repeated calls, after delete or rename, from stacking duplicate
        // previews.
        themeContainer.removeAllViews();;
        LinearLayout themeRow = null;
        int themeWidth;
        int currentItemsInRow = 0;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The smaller screen side is used so the grid sizing is the same in portrait and
        // landscape.
        int myDim = Math.min(screenHeight, screenWidth);

        myDim -= ApplicationContext.toPx(20);
        // Example: a 1080-pixel-wide side with toPx(20)=40 gives myDim=1040 and themeWidth=520.
        themeWidth = myDim / 2;
        // loop through themes and add them
        for (final ColorTheme theme : themes) {
            // A row is created lazily for the first theme after a row fills, so no empty row is
            // left when the list ends right after a full row.
            if (themeRow == null){ // initialize new layout
                themeRow = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                themeContainer.addView(themeRow, lp);
            }
            final RemoteDummyView dummy = new RemoteDummyView(this);
            // Previews show only colors: texts and the action bar icon are hidden.
            dummy.hideTexts = true;
            dummy.actionBarIconDummy.setVisibility(View.GONE);
            dummy.setTheme(theme);
            dummy.setName(theme.getName());
            // The clicker child takes the taps for the whole preview and is the one child kept
            // after the snapshot.
            dummy.clicker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsForTheme(theme);
                }
            });
            // Once attached, the preview waits one second, renders itself into its drawing cache,
            // uses that bitmap as the clicker background and removes every other child, leaving a
            // static image. cacheSet makes this happen only once even if the view is attached
            // again.
            dummy.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                boolean cacheSet = false;

                @Override
                public void onViewAttachedToWindow(View v) {
                    if(! cacheSet){
                        cacheSet = true;
                       v.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               dummy.setDrawingCacheEnabled(true);
                               dummy.buildDrawingCache();
                               Bitmap b = dummy.getDrawingCache();
                               // The bitmap is also kept in the view tag.
                               dummy.setTag(b);
                               dummy.clicker.setBackgroundDrawable(new BitmapDrawable(b));
                               // remove every child view except the clicker
                               int cnt = dummy.getChildCount();
                               // Going backwards means removing a child never shifts the index of
                               // a child not yet visited.
                               for(int i=cnt-1; i>=0; i--){
                                   View vx = dummy.getChildAt(i);
                                   if(vx == dummy.clicker)
                                       continue;
                                   dummy.removeView(vx);
                               }
                           }
                       }, 1000);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
            // Each cell plus its 10dp margins on both sides takes up themeWidth; with the example
            // numbers size is 500.
            int size = themeWidth - ApplicationContext.toPx(20);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = ApplicationContext.toPx(10);
            lp.topMargin = ApplicationContext.toPx(10);
            lp.bottomMargin = ApplicationContext.toPx(10);
            lp.rightMargin = ApplicationContext.toPx(10);
            themeRow.addView(dummy, lp);

            currentItemsInRow++;
            // Checks whether one more cell would fit: with size 500 and myDim 1040, after one item
            // 2*500=1000 fits, after two 3*500=1500 does not, so rows hold two previews.
            int currentSize = (currentItemsInRow + 1) * size;
            if(currentSize > myDim){
                // start a new row
                themeRow = null;
                currentItemsInRow = 0;
            }
        }
    }

    /**
     * Builds an OK/cancel popup with the given bitmap as its content and no listener attached.
     */
    public void showPopupImage(Bitmap bmp) {
        final PopupBuilder popup = new PopupBuilder(this, TYPE.OK_CANCEL);
        popup.setMessage(getString(R.string.theme_message_new)).setTitle(getString(R.string.err_title_info)).setOKLeftButton(getString(R.string.create_theme));
        popup.setCancelRightButton(getString(R.string.cancel));
        ImageView im = new ImageView(this);
        im.setImageBitmap(bmp);
        popup.setCustomContent(im);
        popup.display();
    }

    /**
     * Binds the views used elsewhere, themeContainer above all, so it must run before buildGridUi;
     * onCreate calls it before onResume can run.
     */
    public void setContentView() {
        setContentView(R.layout.grid_themes);
        addThemeButton = (FloatingActionButton) findViewById(R.id.addButton);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        themeContainer = (LinearLayout) findViewById(R.id.themeContainer);

        addThemeButton.setVisibility(View.VISIBLE);
        layoutHint = findViewById(R.id.layout_hint);

        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        // The activity itself handles the add button and the action bar arrow; onClick tells them
        // apart by identity.
        addThemeButton.setOnClickListener(this);
        TextView info = (TextView) findViewById(R.id.layout_info);
        TextView text = (TextView) findViewById(R.id.layout_hint_text);
        info.setTypeface(BaseActivity.FONT_THIN);
        text.setTypeface(BaseActivity.FONT_THIN);
    }

    private void showOptionsForTheme(final ColorTheme theme) {
        currentTheme = theme;
        // In choose mode the tapped theme goes back to the caller under "theme" and the activity
        // closes without showing any options.
        if(isChoosing){
            Intent data = new Intent();
            data.putExtra("theme", currentTheme);
            setResult(Activity.RESULT_OK, data);
            finish();
        }else {
            PopupBuilder builder = new PopupBuilder(this, TYPE.LIST);
            builder.setTitle(theme.getName());
            builder.setMessage(getString(R.string.theme_edit_popup_title));
            ArrayList<PopopListItem> items = new ArrayList<>();
            // Each list item pairs a callback from a factory method with a label; the order of
            // adding is the order shown: view, apply, rename, delete.
            PopopListItem viewTheme = Objects.requireNonNull(builder).new PopopListItem(viewThemeOption(builder), getString(R.string.theme_popup_view), TYPE_ITEM.POSITIVE);
            items.add(viewTheme);
            PopopListItem applyTheme = builder.new PopopListItem(applyThemeOption(builder), getString(R.string.theme_popup_apply), TYPE_ITEM.NEUTRAL);
            items.add(applyTheme);
            PopopListItem renameTheme = builder.new PopopListItem(renameThemeOption(builder), getString(R.string.macro_rename_title), TYPE_ITEM.NEUTRAL);
            items.add(renameTheme);
            PopopListItem deleteTheme = builder.new PopopListItem(deleteTheme(builder), getString(R.string.automated_popup_deletetask), TYPE_ITEM.NEGATIVE);
            items.add(deleteTheme);
            builder.setCustomListPopup(items);
            builder.display();
        }
    }

    /**
     * Index 0 holds a placeholder prompt, so spinner position p maps to default remote p-1.
     */
    ArrayList<String> remoteNames = new ArrayList<>();

    /**
     * Rebuilds the names from the current default remotes each time the apply popup opens, so the
     * list matches the remotes at that moment.
     */
    private void createRemotesAdapter(){
        remoteNames.clear();
        remoteNames.add("Tap and choose remote");
        for (Remote rmt:RemoteManager.getRemotesByKind("default")) {
            remoteNames.add(rmt.getName());
        }

    }

    /**
     * Every element in every group of every layout gets the theme's button background and text
     * colors as strings, the remote stores the theme itself, and the result is saved.
     */
    private void applyTheme(Remote currentRemote){

        for (Layout layout:currentRemote.getLayouts()) {
            for (Group group:layout.getGroups()) {
                for (Element element:group.getElements()) {
                    element.setBg_color(UiUtils.colorToString(currentTheme.getButtonBgColor()));
                    element.setFg_color(UiUtils.colorToString(currentTheme.getButtonTextColor()));
                }
            }
        }
        currentRemote.setColor_theme(Theme.fromColorTheme(currentTheme));
        RemoteManager.saveRemote(currentRemote);
    }

    private void applyThemeToRemote() {

        View customView = View.inflate(this, R.layout.popup_assignmacro, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ApplicationContext.toPx(50));
        customView.setLayoutParams(lp);

        createRemotesAdapter();

        // The spinner comes from the inflated popup_assignmacro layout and lists remoteNames.
        final Spinner spinnerRemotes = (Spinner) customView.findViewById(R.id.spinner_remotes);
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, remoteNames) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Rows are restyled with the app theme's popup colors and regular font so they
                // match the popup around them.
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                v.setTypeface(FONT_REGULAR);
                v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Drop-down rows get the same styling as the closed spinner.
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
                v.setTypeface(FONT_REGULAR);
                v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
                return v;
            }
        };

        // attaching data adapter to spinner
        spinnerRemotes.setAdapter(dataAdapter);

        final PopupBuilder builder = new PopupBuilder(this, TYPE.CUSTOM);
        builder.setTitle(getString(R.string.apply) + " " + currentTheme.getName());
        builder.setMessage(getString(R.string.theme_popup_apply_msg));
        builder.setCustomContent(customView);
        builder.setCancelRightButton(getString(R.string.cancel));
        builder.setOKLeftButton("Apply");
        builder.setListner(new IDialogComm() {
            @Override
            public boolean ok() {
                // Position 0 is the placeholder, so a message is shown and the popup stays open.
                if (spinnerRemotes.getSelectedItemPosition() == 0) {
                    showPopupMessage("Please select a remote before trying to apply theme " + currentTheme.getName(), getString(R.string.information), null);
                } else {
                    builder.hide();
                    Analytics.sendUserEvent("config", "color_themes", "apply", "", "", currentTheme.getName(), "");
                    // Example: spinner position 2 selects index 1, the second default remote; this
                    // relies on getRemotesByKind returning the same order as when remoteNames was
                    // built.
                    Remote rmt = RemoteManager.getRemotesByKind("default").get(spinnerRemotes.getSelectedItemPosition() - 1);
                    applyTheme(rmt);
                    // After applying, the remote screen opens and this list closes.
                    Intent remoteScreen = new Intent(ColorThemeList.this, RemoteActivity.class);
                    startActivity(remoteScreen);
                    finish();
                }
                return true;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        });
        builder.display();
    }

    /**
     * Reuses the name popup with currentTheme, which switches it into rename mode.
     */
    IDialogComm renameThemeOption(final PopupBuilder builder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                createAddThemePopup(currentTheme);

                return true;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        };
    }

    /**
     * Closes the options list and opens the remote picker for currentTheme.
     */
    IDialogComm applyThemeOption(final PopupBuilder builder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                applyThemeToRemote();
                return true;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        };
    }

    /**
     * Closes the options list and opens currentTheme in the editor.
     */
    IDialogComm viewThemeOption(final PopupBuilder builder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                viewTheme(currentTheme);
                return true;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        };
    }

    /**
     * Deleting asks for confirmation first in a second OK/cancel popup.
     */
    IDialogComm deleteTheme(final PopupBuilder builder) {
        return new IDialogComm() {
            @Override
            public boolean ok() {
                builder.hide();
                final PopupBuilder okcancel = new PopupBuilder(ColorThemeList.this, TYPE.OK_CANCEL);
                okcancel.setTitle(getString(R.string.automated_popup_deletetask) + " " + currentTheme.getName() + " ?");
                okcancel.setOKLeftButton(getString(R.string.automated_popup_deletetask));
                okcancel.setListner(new IDialogComm() {
                    @Override
                    public boolean ok() {
                        okcancel.hide();
                        // The theme is removed from the in-memory list and from the database by
                        // id, then the grid is redrawn from the list, so no reload is needed.
                        themes.remove(currentTheme);
                        db.deleteTheme(currentTheme.getId());
                        buildGridUi();
                        Toast.makeText(ColorThemeList.this,"Theme deleted",Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean cancel() {
                        okcancel.hide();
                        return false;
                    }
                });
                okcancel.display();
                return true;
            }

            @Override
            public boolean cancel() {
                builder.hide();
                return false;
            }
        };
    }

    /**
     * Only the id is passed; the editor loads the theme itself.
     */
    public void viewTheme(ColorTheme theme) {
        Intent i = new Intent(this, ColorThemeEditor.class);
        i.putExtra("id", theme.getId());
        startActivity(i);
    }

    /**
     * A null themeToEdit creates a new theme; otherwise the entered name renames that theme.
     */
    private void createAddThemePopup(final ColorTheme themeToEdit) {
        final PopupBuilder popup = new PopupBuilder(this, TYPE.OK_CANCEL);
        popup.setMessage(getString(R.string.theme_message_new)).setTitle(getString(R.string.err_title_info));
        if (themeToEdit == null)
            popup.setOKLeftButton("  " + getString(R.string.create_theme));
        else
            popup.setOKLeftButton("  " + getString(R.string.rename));
        popup.setCancelRightButton(getString(R.string.cancel));
        popup.setEditorHint(getString(R.string.automated_new_name));
        popup.addEditView(new IDialogDataReturn() {

            @Override
            public boolean ok() {
                popup.hide();
                return true;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                return false;
            }

            @Override
            public void onDataReturned(String data) {
                Analytics.sendUserEvent("config", "color_themes", "start_add", "", "", data, "");
                if (themeToEdit == null) {
                    ColorTheme thm = new ColorTheme();
                    thm.setName(data);
                    // New themes take the "type" extra, or type 1 when there is none.
                    thm.setThemeType(getIntent().getIntExtra("type", 1));
                    // The id returned by the database is set on the object before viewTheme, since
                    // the editor is opened by that id.
                    int id = db.addTheme(thm);
                    thm.setId(id);
                    popup.hide();
                    // The grid is not rebuilt here; onResume redraws it when the user comes back
                    // from the editor.
                    viewTheme(thm);
                } else {
                    // themeToEdit is the same object held in themes, so changing its name and
                    // rebuilding the grid shows the new name without a reload.
                    themeToEdit.setName(data);
                    db.updateTheme(themeToEdit);
                    buildGridUi();
                    popup.hide();
                }
            }
        });
        popup.display();
    }

    @Override
    public void onClick(View v) {
        // Compared by identity: the add button opens the create popup and the action bar arrow
        // acts like back.
        if (v == addThemeButton)
            createAddThemePopup(null);
        if (v == actionBarMenuIcon)
            onBackPressed();
    }
}
