/*
 * Exercises the cloud backup and restore started from BackupRestorePreview. The chooser's button
 * must open BackupRestoreOld, where the Google sign-in is pressed and the test waits for a dialog
 * naming the outcome. The single test saves a one-button remote, backs it up, deletes it and
 * restores it. It then reads the cache again and checks that the button came back. Setup launches
 * the backend and grants GET_ACCOUNTS; teardown stops the backend and empties the remote folders.
 */
package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chooser's cloud backup and restore: the device's Google account signs in, the remotes go to the server and come back. */
@RunWith(RobolectricTestRunner.class)
public class BackupCloudJobsTest {

	@Before
	public void setUp() throws Exception {
		Launcher.prepareHost();
		BackendServer.launch();
		Application app = RuntimeEnvironment.getApplication();
		// the device's Google account (Launcher.prepareHost) may be read
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	@After
	public void tearDown() {
		BackendServer.shutdown();
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	/** The chooser in the mode Settings gives, its cloud button, then the sign-in button; waits for the outcome. */
	static void cloud(int backup, String button, String outcome) throws Exception {
		// The "backup" extra selects the mode: the test passes 1 for backup and 2 for restore.
		BackupRestorePreview preview = Robolectric.buildActivity(BackupRestorePreview.class,
				new Intent().putExtra("backup", backup)).setup().get();
		assertTrue(Launcher.click(preview, button));
		Intent next = shadowOf(preview).getNextStartedActivity();
		// The cloud button must lead to BackupRestoreOld, not to BackupRestore, which the
		// web-editor transfer uses.
		assertEquals(BackupRestoreOld.class.getName(), next.getComponent().getClassName());
		BackupRestoreOld screen = Robolectric.buildActivity(BackupRestoreOld.class, next).setup().get();
		screen.onClick(screen.loginGoogle);
		// An earlier dialog does not count: the latest dialog must be showing and contain the
		// expected outcome text.
		BackendJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Launcher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), outcome) != null);
		// Closing the outcome dialog ends the round, so the next call starts from a fresh chooser.
		assertTrue(Launcher.click(screen, "Close"));
	}

	@Test
	public void remotesGoToTheCloudAndComeBack() throws Exception {
		Remote tv = new Remote("tv-cloud", Remote.Type.infrared, "Den TV", "default");
		tv.getItems().add(ChannelsAndMacrosJobsTest.button("MUTE", "38000,342,171,21,21,21,1650"));
		RemoteManager.saveRemote(tv);

		cloud(1, "Cloud Backup", "Backup was successful");
		// The remote is deleted and confirmed gone, so finding it later proves the restore brought
		// it back.
		RemoteManager.deleteRemote(RemoteManager.getRemoteById("tv-cloud"));
		assertNull(RemoteManager.getRemoteById("tv-cloud"));

		cloud(2, "Cloud Restore", "Restore was successful");
		// RemoteManager's cache is read again from the files before the lookup.
		RemoteManager.loadRemotes();
		assertEquals("MUTE", RemoteManager.getRemoteById("tv-cloud").getItems().get(0).getFunction());
	}
}
