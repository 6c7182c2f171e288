/*
 * Tests channel and macro creation on a TV remote added from the code database, with sends
 * recorded by ShadowConsumerIrManager. Each recorded send is compared with pattern(), which turns
 * a stored code into what the blaster transmits. The channel test sends a digit, builds channel 12
 * with a gallery icon, and checks that it is saved as the last item of the "macros" remote. The
 * macro tests fill a macro from returned imports, run it and save it, then check the step pauses
 * and the one-macro limit. Other test classes call the static helpers: forgetRemotes, button,
 * firstEdit, item and pattern.
 */
package com.cydero.remot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Channels with icons and macros, built on a saved TV remote and sent through the phone's blaster. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsAndMacrosJobsTest {

	/**
	 * The first remote of kind "default", which setUp fills from the search-added remote.
	 */
	Remote tv;

	@Before
	public void setUp() throws Exception {
		Launcher.prepareHost();
		// patterns sent by earlier tests in this JVM
		ShadowConsumerIrManager.reset();
		BackendServer.launch();
		// a TV remote of the code database, as the start adds it
		RemoteJobsTest.addRemoteBySearch();
		// The search is expected to leave this TV as the first "default" remote.
		tv = RemoteManager.getRemotesByKind("default").get(0);
	}

	@After
	public void tearDown() {
		BackendServer.shutdown();
		forgetRemotes();
	}

	/**
	 * RemoteManager keeps the remotes in a static cache, which outlives a test's files: the app's
	 * folders are emptied and the cache read again, so later tests start from a fresh device.
	 */
	public static void forgetRemotes() {
		// Only folders whose names start with "app_" are deleted; other entries in the data
		// directory are left alone.
		for (File dir : RuntimeEnvironment.getApplication().getDataDir().listFiles()) {
			if (dir.getName().startsWith("app_")) {
				delete(dir);
			}
		}
		// The cache is read again after the folders are emptied, so it no longer holds the deleted
		// remotes.
		RemoteManager.loadRemotes();
	}

	/**
	 * Deletes recursively, children first, because File.delete does not remove a directory that
	 * still has contents.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file, which ends the recursion.
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * The id is the name with spaces turned into underscores, so "Digit 7" gets the id "Digit_7".
	 * The function and original name both keep the name as given.
	 */
	static Item button(String name, String code) {
		Item item = new Item();
		item.setId(name.replace(' ', '_'));
		item.setFunction(name);
		item.setOriginal_function_name(name);
		item.setCode1(code);
		return item;
	}

	/**
	 * Searches depth first and returns the first EditText that isShown, meaning it and all its
	 * ancestors are visible; returns null if there is none.
	 */
	static EditText firstEdit(View view) {
		if (view instanceof EditText && view.isShown()) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void channelWithIconIsSentAndSavedAsMacro() throws Exception {
		// The licence check is expected to land on RemoteActivity, hence the cast.
		RemoteActivity screen = (RemoteActivity) Launcher.behindLicenceCheck(Robolectric.buildActivity(StartActivity.class).setup().get());
		// the Numbers panel shows the remote's digits and sends them
		ShadowConsumerIrManager.reset();
		screen.findViewById(R.id.numbersTxtSlider).performClick();
		RemoteJobsTest.click(screen, "7");
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 1);
		// The first pattern sent must equal the converted code of the remote's "Digit 7".
		assertArrayEquals(pattern(item(tv, "Digit 7").getCode1()), ShadowConsumerIrManager.transmitted().get(0));

		// the drawer's "+" -> add channel -> the remote, from the list of remotes with digits
		ShadowConsumerIrManager.reset();
		screen.actionBarMenuIcon.performClick();
		// The main looper is advanced by one second so the drawer's delayed work runs before its +
		// is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.findViewById(R.id.addButton).performClick();
		screen.findViewById(R.id.addChannel).performClick();
		ShadowLooper.idleMainLooper();
		Spinner remotes = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.remotes_spinner);
		// The TV is expected at spinner position 1, and selecting it starts
		// ChannelCreationActivity for a result.
		assertEquals(tv.getName(), remotes.getItemAtPosition(1));
		remotes.setSelection(1);
		ShadowLooper.idleMainLooper();
		Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ChannelCreationActivity.class.getName(), create.getComponent().getClassName());
		ChannelCreationActivity channel = Robolectric.buildActivity(ChannelCreationActivity.class, create).setup().get();

		// the icon: a country, then a logo from the gallery
		channel.importIcon.performClick();
		Intent chooseIcon = shadowOf(channel).getNextStartedActivityForResult().intent;
		ChooseIconForChannelActivity gallery = Robolectric.buildActivity(ChooseIconForChannelActivity.class, chooseIcon)
				.setup().get();
		// The country list fills in the background, so the test waits until its adapter has rows.
		BackendJobsTest.await(() -> gallery.countriesListView.getAdapter() != null && gallery.countriesListView.getAdapter().getCount() > 0);
		ListView countries = gallery.countriesListView;
		countries.performItemClick(null, 0, 0);
		BackendJobsTest.await(() -> gallery.gridIconsView.getAdapter() != null && gallery.gridIconsView.getAdapter().getCount() > 0);
		GridView icons = gallery.gridIconsView;
		// Picks the icon at position 1 in the grid of the first country.
		icons.performItemClick(null, 1, 1);
		BackendJobsTest.await(() -> gallery.isFinishing());
		assertEquals(ChooseIconForChannelActivity.RESULT, shadowOf(gallery).getResultCode());
		Intent picked = shadowOf(gallery).getResultIntent();
		File icon = new File(picked.getStringExtra(ChooseIconForChannelActivity.RESULT_PATH));
		assertTrue(icon.length() > 0);
		// The gallery's result is fed back to the channel screen as if the gallery had returned
		// it.
		shadowOf(channel).receiveResult(chooseIcon, ChooseIconForChannelActivity.RESULT, picked);

		// channel 12 from the remote's digit pad
		assertTrue(Launcher.click(channel, "1"));
		assertTrue(Launcher.click(channel, "2"));
		channel.executeChannel.performClick();
		// Typing 1 then 2 and executing must send two patterns, Digit 1 then Digit 2, in that
		// order.
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 2);
		assertArrayEquals(pattern(item(tv, "Digit 1").getCode1()), ShadowConsumerIrManager.transmitted().get(0));
		assertArrayEquals(pattern(item(tv, "Digit 2").getCode1()), ShadowConsumerIrManager.transmitted().get(1));

		channel.actionbarMore.performClick();
		ShadowLooper.idleMainLooper();
		Item saved = (Item) shadowOf(channel).getResultIntent().getSerializableExtra("function");
		assertEquals(Globals.RESULT_ALLCODES, shadowOf(channel).getResultCode());
		// The saved channel's function is an img tag pointing at the picked icon's absolute path.
		assertEquals("<img src=\"" + icon.getAbsolutePath() + "\">", saved.getFunction());
		Remote macros = RemoteManager.getRemotesByKind("macros").get(0);
		// The new channel is expected as the last item of the first "macros" remote.
		Item stored = macros.getItems().get(macros.getItems().size() - 1);
		assertEquals(saved.getId(), stored.getId());
		assertEquals("Digit 1", stored.getMacro_items().get(0).getOriginal_function_name());
		// The digits sit at indexes 0 and 2; the item between them is not checked.
		assertEquals("Digit 2", stored.getMacro_items().get(2).getOriginal_function_name());
	}

	/**
	 * Matches on the exact function text and throws an AssertionError naming the function when
	 * there is no match, so the test fails clearly.
	 */
	static Item item(Remote remote, String function) {
		for (Item item : remote.getItems()) {
			if (item.getFunction().equals(function)) {
				return item;
			}
		}
		throw new AssertionError("no " + function);
	}

	/** What the phone's blaster transmits for a code: the frequency, then each count of carrier cycles in microseconds. */
	static int[] pattern(String code) {
		// For example, "38000,342,171,21" gives [38000, 9000, 4500, 552]: 342×1000000/38000 is
		// 9000, and 21×1000000/38000 is truncated from 552.6 to 552.
		String[] counts = code.split(",");
		int[] pattern = new int[counts.length];
		pattern[0] = Integer.parseInt(counts[0].trim());
		for (int i = 1; i < counts.length; i++) {
			// The multiplication is done in long because a count above 2147 times 1000000 would
			// overflow an int. A first value of 0 would throw ArithmeticException here.
			pattern[i] = (int) (Long.parseLong(counts[i].trim()) * 1000000L / pattern[0]);
		}
		return pattern;
	}

	@Test
	public void macroIsCreatedFilledRunAndSaved() throws Exception {
		// With the "create" extra the list opens its name dialog, which the test idles for and
		// then fills.
		Intent open = new Intent().putExtra("create", true);
		MacroListActivity list = Robolectric.buildActivity(MacroListActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		firstEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Movie night");
		assertTrue(Launcher.click(list, list.getString(R.string.create_macro)));
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		MacroFunctionsActivity editor = Robolectric.buildActivity(MacroFunctionsActivity.class, edit).setup().get();
		ShadowLooper.idleMainLooper();

		// two buttons of the TV remote, as the editor's "add command" (ImportCommandActivity) hands them back
		java.util.ArrayList<Item> chosen = new java.util.ArrayList<Item>();
		chosen.add(item(tv, "MUTE").clone());
		chosen.add(item(tv, "POWER").clone());
		// This hands the editor the two buttons the same way a result from ImportCommandActivity
		// would.
		editor.onActivityResult(Globals.RESULT_ALLCODES, Globals.RESULT_ALLCODES, new Intent().putExtra("function", chosen));
		editor.findViewById(R.id.executeButton).performClick();
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() >= 2);
		// each step goes out as the code it was, the app's own mark and pause after it
		int[] mute = pattern(item(tv, "MUTE").getCode1());
		int[] power = pattern(item(tv, "POWER").getCode1());
		// Only the first part of each sent pattern, as long as the code's own pattern, is
		// compared.
		assertArrayEquals(mute, Arrays.copyOf(ShadowConsumerIrManager.transmitted().get(0), mute.length));
		assertArrayEquals(power, Arrays.copyOf(ShadowConsumerIrManager.transmitted().get(1), power.length));

		// leaving the editor hands the macro back to the list, which saves it
		editor.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The editor's result is delivered to the list by hand; that delivery is what makes the
		// list save the macro.
		shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Remote macros = RemoteManager.getRemotesByKind("macros").get(0);
		Item stored = null;
		for (Item macro : macros.getItems()) {
			if (macro.getFunction().equals("Movie night")) {
				stored = macro;
			}
		}
		// each step followed by its pause
		assertEquals(4, stored.getMacro_items().size());
		// MUTE is at 0 and its pause at 1, so POWER is at index 2.
		assertEquals("POWER", stored.getMacro_items().get(2).getFunction());

		// the free app keeps one macro: the remote's "+" -> add macro now offers the upgrade
		MacroListActivity again = Robolectric.buildActivity(MacroListActivity.class, open).setup().get();
		// The same create intent now starts PurchaseActivity instead of the name dialog, tagged
		// with the visit source "MACROS".
		Intent upgrade = shadowOf(again).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("MACROS", upgrade.getStringExtra("visit_source"));
	}

	@Test
	public void macroPauseSavedAsItShowsKeepsItsLength() throws Exception {
		Intent open = new Intent().putExtra("create", true);
		MacroListActivity list = Robolectric.buildActivity(MacroListActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		firstEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Quiet");
		assertTrue(Launcher.click(list, list.getString(R.string.create_macro)));
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		MacroFunctionsActivity editor = Robolectric.buildActivity(MacroFunctionsActivity.class, edit).setup().get();
		ShadowLooper.idleMainLooper();
		java.util.ArrayList<Item> chosen = new java.util.ArrayList<Item>();
		chosen.add(item(tv, "MUTE").clone());
		editor.onActivityResult(Globals.RESULT_ALLCODES, Globals.RESULT_ALLCODES, new Intent().putExtra("function", chosen));

		// the 300 ms pause after MUTE, opened and saved as it shows
		((ListView) editor.findViewById(R.id.listRemotes)).performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(editor, "Save delay"));
		Item macro = (Item) shadowOf(editor).getResultIntent().getSerializableExtra("function");
		// Saving the pause unchanged must keep its length at 300.
		assertEquals(300, macro.getMacro_items().get(1).getDelay_length());
	}
}
