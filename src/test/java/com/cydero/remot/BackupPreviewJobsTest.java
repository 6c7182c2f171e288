package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Backup and restore as Settings opens them: the chooser, then the web-editor transfer on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupPreviewJobsTest {

	@Before
	public void setUp() throws Exception {
		Launcher.prepareHost();
		BackendServer.launch();
	}

	@After
	public void tearDown() {
		BackendServer.shutdown();
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	/** The chooser in the mode Settings gives, its button, then a login on the screen it opens. */
	static void transfer(int backup, String button) throws Exception {
		// The mode is 1 for upload and 2 for download, passed in the "backup" extra.
		BackupRestorePreview preview = Robolectric.buildActivity(BackupRestorePreview.class,
				new Intent().putExtra("backup", backup)).setup().get();
		assertTrue(Launcher.click(preview, button));
		Intent next = shadowOf(preview).getNextStartedActivity();
		assertEquals(BackupRestore.class.getName(), next.getComponent().getClassName());
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class, next).setup().get();
		screen.loginUsername.setText("bob@example.com");
		screen.loginPassword.setText("pw");
		screen.onClick(screen.executeButton);
		// loadingDialog is still null before the job starts, so the test needs it to be non-null
		// and no longer showing; checking isShowing alone would fail on null.
		BackendJobsTest.await(() -> screen.loadingDialog != null && !screen.loadingDialog.isShowing());
		// An empty failedBackups string is what this test takes as a complete transfer.
		assertEquals("", screen.failedBackups);
	}

	@Test
	public void remotesGoUpAndComeBackThroughTheChooser() throws Exception {
		Remote tv = new Remote("tv-bk", Remote.Type.infrared, "Den TV", "default");
		tv.getItems().add(ChannelsAndMacrosJobsTest.button("MUTE", "38000,342,171,21,21,21,1650"));
		RemoteManager.saveRemote(tv);

		transfer(1, "Web Editor Upload");
		RemoteManager.deleteRemote(RemoteManager.getRemoteById("tv-bk"));
		assertNull(RemoteManager.getRemoteById("tv-bk"));

		transfer(2, "Web Editor Download");
		// The download may finish after the dialog closes, so the test waits until the remote is
		// found instead of checking once.
		BackendJobsTest.await(() -> RemoteManager.getRemoteById("tv-bk") != null);
		assertEquals("MUTE", RemoteManager.getRemoteById("tv-bk").getItems().get(0).getFunction());
	}
}
