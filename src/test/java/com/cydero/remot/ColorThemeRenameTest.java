/*
 * Drives the theme list under Robolectric to check two things: renaming a stored theme through its
 * tile, the options popup and the name popup writes the new name to the theme database, and an
 * OK/cancel popup given only a left OK button hides its extra left button. Each test writes a
 * device id into system settings before the screen is built. It then idles the main looper after
 * every click, so a posted dialog is showing before ShadowDialog.getLatestDialog reads it. View
 * lookups reuse the recursive find helper from ColorThemesJobsTest, plus a local tileNamed walk.
 */
package com.cydero.remot;

import static com.cydero.remot.ColorThemesJobsTest.find;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydero.remot.database.ColorThemeDb;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.RemoteDummyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The theme list's popups answering through IDialogComm: a theme's tile opens its options, the
 * rename option opens a name popup, and its OK button hands the typed name back, which is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorThemeRenameTest {

    @Test
    public void renamingAThemeThroughItsPopupsStoresTheNewName() {
        // a real device always has an id, which the screens' analytics read
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ColorThemeDb db = new ColorThemeDb();
        ColorTheme theme = new ColorTheme();
        theme.setName("Night");
        theme.setThemeType(1);
        // The id addTheme returns is kept so the assertion can read the same row back after the
        // rename.
        int id = db.addTheme(theme);

        // setup() takes the activity through create, start and resume, so the stored theme's tile
        // exists when the decor view is searched.
        ColorThemeList screen = Robolectric.buildActivity(ColorThemeList.class).setup().get();
        View root = screen.getWindow().getDecorView();
        RemoteDummyView tile = tileNamed(root, "Night");
        // The click goes to the tile's clicker view, not the tile itself; idling the looper lets
        // the options dialog it posts be shown.
        tile.clicker.performClick();
        ShadowLooper.idleMainLooper();

        Dialog options = ShadowDialog.getLatestDialog();
        find(options.getWindow().getDecorView(), TextView.class, screen.getString(R.string.macro_rename_title)).performClick();
        ShadowLooper.idleMainLooper();

        Dialog rename = ShadowDialog.getLatestDialog();
        View popup = rename.getWindow().getDecorView();
        ((EditText) find(popup, EditText.class, null)).setText("Evening");
        // The rename button's label carries two leading spaces, so it is matched with them;
        // without them find returns null and the click throws.
        find(popup, TextView.class, "  " + screen.getString(R.string.rename)).performClick();
        ShadowLooper.idleMainLooper();

        // The name is read back from the database rather than the popup, so the check shows the
        // rename reached storage.
        assertEquals("Evening", db.getTheme(id).getName());
    }

    @Test
    public void aPopupWithoutAnExtraButtonShowsNone() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ColorThemeList screen = Robolectric.buildActivity(ColorThemeList.class).setup().get();
        // Only the left OK button is set before display(); the extra left button is never
        // configured.
        new PopupBuilder(screen, PopupBuilder.TYPE.OK_CANCEL).setOKLeftButton(screen.getString(R.string.ok)).display();
        ShadowLooper.idleMainLooper();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The check requires GONE, so a button that is merely INVISIBLE would fail it.
        assertEquals(View.GONE, popup.findViewById(R.id.button_extra_left).getVisibility());
    }

    /** The theme tile showing that name. */
    private static RemoteDummyView tileNamed(View root, String name) {
        // A RemoteDummyView counts as the tile only when it, or a view under it, is a TextView
        // whose text equals the name; otherwise the walk goes on into its children.
        if (root instanceof RemoteDummyView && find(root, TextView.class, name) != null) return (RemoteDummyView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RemoteDummyView v = tileNamed(((ViewGroup) root).getChildAt(i), name);
                if (v != null) return v;
            }
        }
        // Null when no tile under root shows the name; the caller's click then throws a
        // NullPointerException.
        return null;
    }
}
