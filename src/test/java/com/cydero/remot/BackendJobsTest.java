package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the app's server jobs do when the server refuses (a wrong backup password, an unknown share
 * id), run through the app's own code against the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

	@Before
	public void startBackend() throws Exception {
		// the device id the app sends as udid
		Settings.System.putString(ApplicationContext.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID,
				"0123456789abcdef");
		BackendServer.launch();
	}

	@After
	public void stopBackend() {
		BackendServer.shutdown();
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	public static void await(Callable<Boolean> condition) throws Exception {
		boolean met;
		for (int i = 0; !(met = condition.call()) && i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", met);
	}

	static <T> T await(final AtomicReference<T> ref) throws Exception {
		await(() -> ref.get() != null);
		return ref.get();
	}

	@Test
	public void aWrongPasswordRestoresNothing() throws Exception {
		loginAndRun(BackupRestore.MODE_BACKUP, "bob@example.com", "right");

		BackupRestore screen = login(BackupRestore.MODE_RESTORE, "bob@example.com", "wrong");
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ScreensJobsTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong email or password."));
		assertNull(screen.loadingDialog);
	}

	/** Opens the backup screen in the mode and logs in with the email and password. */
	private BackupRestore login(int mode, String email, String password) {
		Intent intent = new Intent(ApplicationContext.getAppContext(), BackupRestore.class).putExtra("mode", mode);
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class, intent).setup().get();
		screen.loginUsername.setText(email);
		screen.loginPassword.setText(password);
		screen.onClick(screen.executeButton);
		return screen;
	}

	/** Logs in and waits for the backup or restore to end, as it does by closing its progress dialog. */
	private void loginAndRun(int mode, String email, String password) throws Exception {
		final BackupRestore screen = login(mode, email, password);
		await(() -> screen.loadingDialog != null && !screen.loadingDialog.isShowing());
		assertEquals("", screen.failedBackups);
	}

	@Test
	public void unknownShareIdGivesNoRemote() throws Exception {
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		final AtomicReference<Remote> result = new AtomicReference<Remote>();
		ApiConnect.downloadSharedRemote("nosuchid", r -> {
			result.set(r);
			done.set(true);
		});
		await(done);
		assertNull(result.get());
	}
}
