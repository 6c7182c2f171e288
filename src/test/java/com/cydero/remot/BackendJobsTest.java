package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's server jobs (search and add a remote, back up and restore, share and download), run
 * through the app's own code against the backend stand-in on loopback.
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
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	static <T> T await(final AtomicReference<T> ref) throws Exception {
		await(() -> ref.get() != null);
		return ref.get();
	}

	static <T> ApiCallback<T> into(final AtomicReference<T> ref) {
		return new ApiCallback<T>() {
			public void onSuccess(T t) {
				ref.set(t);
			}

			public void onError(GeneralException ex) {
			}
		};
	}

	static Item item(Remote remote, String function) {
		for (Item item : remote.getItems()) {
			if (item.getFunction().equals(function)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void searchedModelIsAddedAsRemoteWithItsCodes() throws Exception {
		final Search search = Robolectric.buildActivity(Search.class).setup().get();
		await(() -> search.getDataStore().containsKey("TV"));
		assertTrue(search.getDataStore().get("TV").contains("Altavox"));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "TV");
		params.put("brand", "Altavox");
		params.put("model", "av 40");
		params.put("version", "380");
		AtomicReference<ArrayList<Model>> found = new AtomicReference<ArrayList<Model>>();
		ApiConnect.retrieveAndParse(Globals.MODEL_FULL_SEARCH, params, new TypeReference<ArrayList<Model>>() {
		}, into(found));
		ArrayList<Model> models = await(found);
		assertEquals(1, models.size());
		Model model = models.get(0);
		assertEquals("AV-40F2", model.getModel());

		HashMap<String, String> codeParams = new HashMap<String, String>();
		codeParams.put("id", model.getId());
		codeParams.put("version", "" + model.getVersion());
		codeParams.put("repeatCount", "" + model.getRepeatCount());
		codeParams.put("layout_type", ApplicationContext.getDefaultLayoutType());
		codeParams.put("grid_size", "" + ApplicationContext.getMinGridCells());
		AtomicReference<String> body = new AtomicReference<String>();
		ApiConnect.retrieveData(Globals.CODES_V2, codeParams, into(body));
		Remote remote = ApiConnect.mapper.readValue(await(body), Remote.class);
		RemoteManager.saveRemote(remote);

		Remote saved = RemoteManager.getRemoteById(remote.getId());
		assertEquals("Altavox AV-40F2", saved.getName());
		assertEquals(model.getId(), saved.getOriginal_remote_id());
		Item power = item(saved, "POWER");
		assertTrue(IRCommunication.Strings.isValidIR(power.getCode1()));
		assertNotEquals(power.getCode1(), item(saved, "MUTE").getCode1());
	}

	@Test
	public void backedUpRemotesAreRestoredAfterLogin() throws Exception {
		Remote remote = new Remote("tv-1", Remote.Type.infrared, "Living room TV", Remote.Kind.Default);
		Item power = new Item();
		power.setFunction("POWER");
		power.setCode1("38461,342,171,21,21,21,64,21,1500");
		remote.getItems().add(power);
		RemoteManager.saveRemote(remote);

		loginAndRun(BackupRestore.MODE_BACKUP, "ann@example.com", "secret");
		RemoteManager.deleteRemote(RemoteManager.getRemoteById("tv-1"));
		assertNull(RemoteManager.getRemoteById("tv-1"));

		loginAndRun(BackupRestore.MODE_RESTORE, "ann@example.com", "secret");
		await(() -> RemoteManager.getRemoteById("tv-1") != null);
		assertEquals("POWER", RemoteManager.getRemoteById("tv-1").getItems().get(0).getFunction());
	}

	@Test
	public void aWrongPasswordRestoresNothing() throws Exception {
		loginAndRun(BackupRestore.MODE_BACKUP, "bob@example.com", "right");

		BackupRestore screen = login(BackupRestore.MODE_RESTORE, "bob@example.com", "wrong");
		await(() -> ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong email or password."));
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

	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void sharedRemoteDownloadsByItsShareId() throws Exception {
		Remote remote = new Remote("tv-2", Remote.Type.infrared, "Bedroom TV", Remote.Kind.Default);
		Item mute = new Item();
		mute.setFunction("MUTE");
		mute.setCode1("38461,342,171,21,64,21,21,21,1500");
		remote.getItems().add(mute);
		final AtomicReference<String> shareId = new AtomicReference<String>();
		ApiConnect.shareRemote(remote, ApplicationContext.getUDID(), id -> shareId.set(id));

		final AtomicReference<Remote> downloaded = new AtomicReference<Remote>();
		ApiConnect.downloadSharedRemote(await(shareId), r -> downloaded.set(r));
		Remote copy = await(downloaded);
		assertEquals("Bedroom TV", copy.getName());
		assertEquals("MUTE", copy.getItems().get(0).getFunction());
		assertEquals(mute.getCode1(), copy.getItems().get(0).getCode1());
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
