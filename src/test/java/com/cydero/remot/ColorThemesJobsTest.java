/*
 * Exercises colour themes under Robolectric. A theme is created from the list's popup, its button
 * background is set from a typed hex value in the editor and read back from ColorThemeDb, and the
 * theme is then applied to a saved remote through the apply popup. Two more tests check that OK
 * with no pick keeps the colour and that a typed text colour reappears as a swatch without being
 * stored twice. The host is prepared through Launcher before each test, and remotes are removed
 * after each. The static view-tree helpers walk depth first, return the first match and are reused
 * by other test classes.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.database.ColorThemeDb;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.RemoteDummyView;
import com.cydero.remot.ui.material.UiUtils;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Colour themes: made in the list, coloured in the editor, kept in the database, applied to a remote. */
@RunWith(RobolectricTestRunner.class)
public class ColorThemesJobsTest {

	@Before
	public void host() {
		Launcher.prepareHost();
	}

	/**
	 * Returns the first view of the type in depth-first order. With a text, the view also needs a
	 * TextView at or under it and some TextView at or under it whose text equals the text exactly.
	 * Example: EditText with text null gives the first EditText in the tree.
	 */
	static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || find(view, android.widget.TextView.class, null) != null
				&& hasText(view, text))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static boolean hasText(View view, String text) {
		// contentEquals compares characters against the CharSequence from getText, so styled text
		// still matches, but case and spaces must match exactly.
		if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static View dialog() {
		// Reads whichever dialog was shown last; tests idle the main looper first so a posted show
		// has already happened.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The editor on a stored custom theme. */
	static ColorThemeEditor editor() {
		ColorTheme theme = new ColorTheme();
		theme.setName("Night");
		theme.setThemeType(1);
		// The new row's id goes to the editor as the "id" extra, so the editor opens that stored
		// theme.
		int id = new ColorThemeDb().addTheme(theme);
		return Robolectric.buildActivity(ColorThemeEditor.class, new Intent().putExtra("id", id)).setup().get();
	}

	/** The popup's colour button showing that colour. */
	static MaterialButton swatch(View view, int color) {
		// Matches on exact equality of getBackgroundColor, so the colour must be the same ARGB
		// int, such as Color.parseColor returns; the first match in depth-first order wins.
		if (view instanceof MaterialButton && ((MaterialButton) view).getBackgroundColor() == color) {
			return (MaterialButton) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MaterialButton found = swatch(((ViewGroup) view).getChildAt(i), color);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@After
	public void forget() {
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	@Test
	public void themeIsCreatedColouredSavedAndAppliedToARemote() throws Exception {
		// System.nanoTime keeps this remote's id apart from any left by earlier tests in the same
		// run.
		Remote tv = new Remote("tv" + System.nanoTime(), Remote.Type.infrared, "Living TV", "default");
		RemoteManager.saveRemote(tv);

		ColorThemeList list = Robolectric.buildActivity(ColorThemeList.class).setup().get();
		list.addThemeButton.performClick();
		ShadowLooper.idleMainLooper();
		ChannelsAndMacrosJobsTest.firstEdit(dialog()).setText("Night");
		// Launcher.click reports whether a view with that text was clicked; the create label
		// carries two leading spaces.
		assertTrue(Launcher.click(list, "  " + list.getString(R.string.create_theme)));
		// The create button starts the editor; its intent, carrying the theme id, is captured here
		// and used to build the editor below.
		Intent edit = shadowOf(list).getNextStartedActivity();

		// the editor: button background from a typed hex colour, kept on leaving
		ColorThemeEditor editor = Robolectric.buildActivity(ColorThemeEditor.class, edit).setup().get();
		editor.findViewById(R.id.buttonBg).performClick();
		ShadowLooper.idleMainLooper();
		find(dialog(), EditText.class, null).setText("#1234AF");
		assertTrue(Launcher.click(editor, editor.getString(R.string.ok)));
		editor.onBackPressed();
		// The id comes from the intent the list sent, so the check reads exactly the theme the
		// editor worked on.
		int id = edit.getIntExtra("id", -1);
		ColorTheme stored = new ColorThemeDb().getTheme(id);
		assertEquals("Night", stored.getName());
		// Color.parseColor turns "#1234AF" into an opaque ARGB int, which the stored background
		// must equal.
		assertEquals(Color.parseColor("#1234AF"), stored.getButtonBgColor());

		// back in the list: the theme's options, Apply, the remote chosen
		list = Robolectric.buildActivity(ColorThemeList.class).setup().get();
		// A new list activity is built so its tiles come from storage; the theme's options open
		// from its tile's clicker.
		find(list.themeContainer, RemoteDummyView.class, "Night").clicker.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(list, list.getString(R.string.theme_popup_apply)));
		// the list offers the remotes after a prompt row
		int row = 1;
		// Finds the tv's index among the default-kind remotes; spinner row 0 is the prompt, so the
		// row is that index plus one. Example: tv at index 2 stops the loop with row 3. A missing
		// tv throws IndexOutOfBoundsException.
		while (!RemoteManager.getRemotesByKind("default").get(row - 1).getId().equals(tv.getId())) {
			row++;
		}
		find(dialog(), Spinner.class, null).setSelection(row);
		assertTrue(Launcher.click(list, "Apply"));
		// The remote keeps theme colours as strings, so the expected value goes through
		// UiUtils.colorToString on the same parsed int.
		assertEquals(UiUtils.colorToString(Color.parseColor("#1234AF")),
				RemoteManager.getRemoteById(tv.getId()).getColor_theme().getButton_bg_color());
	}

	@Test
	public void okWithoutPickingAColourLeavesTheColourAsItWas() {
		ColorThemeEditor editor = editor();
		// The colour is read from the editor's in-memory theme, not the database, both before and
		// after.
		int before = editor.currentTheme.getButtonBgColor();
		editor.findViewById(R.id.buttonBg).performClick();
		ShadowLooper.idleMainLooper();
		// OK is pressed with the hex field left as the popup opened it.
		assertTrue(Launcher.click(editor, editor.getString(R.string.ok)));
		assertEquals(before, editor.currentTheme.getButtonBgColor());
	}

	@Test
	public void aTextColourPickedOnceIsOfferedAgainAndStoredOnce() {
		ColorThemeEditor editor = editor();
		editor.findViewById(R.id.buttonText).performClick();
		ShadowLooper.idleMainLooper();
		find(dialog(), EditText.class, null).setText("#5A3C1E");
		assertTrue(Launcher.click(editor, editor.getString(R.string.ok)));
		ShadowLooper.idleMainLooper();

		// the text colour popup again: the colour is among its buttons, and picking it stores it no second time
		editor.findViewById(R.id.buttonText).performClick();
		ShadowLooper.idleMainLooper();
		// The second popup offers colours picked before as MaterialButtons; swatch finds the one
		// whose background equals the typed colour.
		MaterialButton recent = swatch(dialog(), Color.parseColor("#5A3C1E"));
		assertNotNull(recent);
		recent.performClick();
		int stored = 0;
		// Counts font-colour entries in ColorsDb equal to the colour; clicking the offered swatch
		// must not add a second one, so exactly one is expected.
		for (int color : new ColorsDb().getColors(ColorsDb.TYPE_FONT_COLOR)) {
			if (color == Color.parseColor("#5A3C1E")) {
				stored++;
			}
		}
		assertEquals(1, stored);
	}
}
