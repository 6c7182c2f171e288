package com.cydero.remot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.fragments.FragmentViewTask;
import com.cydero.remot.helpers.AutoTaskCreator;
import com.cydero.remot.host.ShadowConsumerIrManager;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.standin.backend.BackendServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Automated tasks: made on the task screens, fired by Wi-Fi and by the time schedule, sending IR. */
@RunWith(RobolectricTestRunner.class)
public class AutomatedTasksJobsTest {

	Item power;

	@Before
	public void setUp() throws Exception {
		Launcher.prepareHost();
		// patterns sent by earlier tests in this JVM
		ShadowConsumerIrManager.reset();
		BackendServer.launch();
		Remote tv = new Remote("tv" + System.nanoTime(), Remote.Type.infrared, "Living TV", "default");
		power = ChannelsAndMacrosJobsTest.button("POWER", "38000,342,171,21,21,21,1700");
		power.setParent_remote_name(tv.getName());
		tv.getItems().add(power);
		RemoteManager.saveRemote(tv);
	}

	@After
	public void tearDown() {
		BackendServer.shutdown();
		ChannelsAndMacrosJobsTest.forgetRemotes();
	}

	/** From the task list: a named task, its command, its trigger tile; then the saved task. */
	static ViewTask newTask(String name, Item command) {
		AutomatedTasksListActivity list = Robolectric.buildActivity(AutomatedTasksListActivity.class).setup().get();
		list.addTaskButton.performClick();
		ShadowLooper.idleMainLooper();
		ChannelsAndMacrosJobsTest.firstEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
		assertTrue(Launcher.click(list, list.getString(R.string.automatedtask_create)));
		Intent open = shadowOf(list).getNextStartedActivity();
		ViewTask screen = Robolectric.buildActivity(ViewTask.class, open).setup().get();
		ArrayList<Item> chosen = new ArrayList<Item>();
		chosen.add(command.clone());
		screen.onActivityResult(Globals.RESULT_ALLCODES, Globals.RESULT_SELECT_FCT,
				new Intent().putExtra("function", chosen));
		return screen;
	}

	static Task saved(String name) {
		for (Task task : TaskerService.getAllTasksFromPreff(RuntimeEnvironment.getApplication())) {
			if (name.equals(task.getName())) {
				return task;
			}
		}
		return null;
	}

	static void runService(Intent started) {
		Robolectric.buildService(TaskerService.class, started).create().startCommand(0, 1);
	}

	/** A task made on the task screen: the Wi-Fi tile (the first), then the network "Home" picked in the Wi-Fi list. */
	Task homeWifiTask(String name) {
		ViewTask screen = newTask(name, power);
		GesturesJobsTest.tagged(screen.getWindow().getDecorView(), 0).performClick();
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		screen.onActivityResult(FragmentViewTask.CHOOSE_WIFI_REQ, FragmentViewTask.CHOOSE_WIFI_RES,
				new Intent().putExtra("wifi", home));
		screen.actionbarMore.performClick();
		ShadowLooper.idleMainLooper();
		return saved(name);
	}

	/** The phone joins the network "Home". */
	static void joinHome() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void wifiTaskSendsItsCommandWhenThatNetworkConnects() throws Exception {
		Task task = homeWifiTask("Home again");
		assertEquals("com.cydero.remot.tasks.wifi", task.getAction());

		joinHome();
		Intent started = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (next.hasExtra(TaskerService.EXTRA_TASK_ID)) {
				started = next;
			}
		}
		assertEquals("" + task.getId(), started.getStringExtra(TaskerService.EXTRA_TASK_ID));
		runService(started);
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() == 1);
	}

	@Test
	public void everyWifiTaskOfThatNetworkStartsWhenItConnects() throws Exception {
		Task first = homeWifiTask("Lights on");
		// a second task for the same network, as the app keeps it (the free app makes only one here)
		Task second = saved("Lights on");
		second.setId(first.getId() + 1);
		second.setName("Radio on");
		TaskerService.putTaskToPreff(RuntimeEnvironment.getApplication(), second, "" + second.getId());
		ShadowLooper.idleMainLooper();

		joinHome();
		ArrayList<String> started = new ArrayList<String>();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (next.hasExtra(TaskerService.EXTRA_TASK_ID)) {
				started.add(next.getStringExtra(TaskerService.EXTRA_TASK_ID));
			}
		}
		assertTrue(started.contains("" + first.getId()));
		assertTrue(started.contains("" + second.getId()));
	}

	@Test
	public void timerTaskIsScheduledOnTheServerAndSendsWhenItFires() throws Exception {
		ViewTask screen = newTask("Wake up", power);
		// the timer tile (eleventh), then the time picker's Apply at the time it shows
		GesturesJobsTest.tagged(screen.getWindow().getDecorView(), 10).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(screen, screen.getString(R.string.automated_time_popup_apply)));
		screen.actionbarMore.performClick();
		BackendJobsTest.await(() -> screen.isFinishing());
		Task task = saved("Wake up");
		assertEquals("com.cydero.remot.tasks.timer", task.getAction());
		// the backend's schedule id (the backend pushes the task id when it is due)
		assertTrue(Integer.parseInt(task.getScheduleId()) > 0);

		// the push of that schedule starts the service with the task's id, as the push handler does
		runService(new Intent(RuntimeEnvironment.getApplication(), TaskerService.class)
				.putExtra(TaskerService.EXTRA_TASK_ID, "" + task.getId()));
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() == 1);
		assertTrue(saved("Wake up").getExtraLong() > System.currentTimeMillis());
	}

	@Test
	public void oneShotTimerStaysOneShotWhenItsTimeIsAppliedAgain() throws Exception {
		ViewTask screen = newTask("Once", power);
		GesturesJobsTest.tagged(screen.getWindow().getDecorView(), 10).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(screen, screen.getString(R.string.automated_time_popup_apply)));
		screen.actionbarMore.performClick();
		BackendJobsTest.await(() -> screen.isFinishing());
		assertTrue(saved("Once").isDeleteAfterRun());

		// reopened, its time applied again as the picker shows it
		ViewTask again = Robolectric.buildActivity(ViewTask.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewTask.class).putExtra("task", saved("Once"))).setup().get();
		GesturesJobsTest.tagged(again.getWindow().getDecorView(), 10).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Launcher.click(again, again.getString(R.string.automated_time_popup_apply)));
		again.actionbarMore.performClick();
		BackendJobsTest.await(() -> again.isFinishing());
		assertTrue(saved("Once").isDeleteAfterRun());
	}

	static boolean showsPrefix(View view, String prefix) {
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().startsWith(prefix)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsPrefix(((ViewGroup) view).getChildAt(i), prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void sunriseTaskAtThePhonesLocationIsScheduledAndSends() throws Exception {
		ViewTask screen = newTask("Dawn", power);
		// the sunrise tile shows today's time once the location (from the backend's geo lookup) is in
		BackendJobsTest.await(() -> showsPrefix(screen.getWindow().getDecorView(), "Sunrise\n"));
		GesturesJobsTest.tagged(screen.getWindow().getDecorView(), 8).performClick();
		screen.actionbarMore.performClick();
		BackendJobsTest.await(() -> screen.isFinishing());
		Task task = saved("Dawn");
		assertEquals("com.cydero.remot.tasks.sunrise", task.getAction());
		assertTrue(task.getExtraString().contains("timezone"));
		assertTrue(Integer.parseInt(task.getScheduleId()) > 0);

		// saved again once its time has passed today: the schedule starts tomorrow, not in the past
		task.setExtraLong(System.currentTimeMillis() - 3600000);
		ViewTask again = Robolectric.buildActivity(ViewTask.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewTask.class).putExtra("task", task)).setup().get();
		again.actionbarMore.performClick();
		BackendJobsTest.await(() -> again.isFinishing());
		String resaved = saved("Dawn").getScheduleId();
		assertTrue(BackendServer.launch().startOf(Integer.parseInt(resaved)) > System.currentTimeMillis());

		// the schedule's push names the action, as the push handler passes it on; the task is then
		// scheduled again, at a time still to come
		runService(new Intent(RuntimeEnvironment.getApplication(), TaskerService.class)
				.setAction("com.cydero.remot.tasks.sunrise"));
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() == 1);
		BackendJobsTest.await(() -> !resaved.equals(saved("Dawn").getScheduleId()));
		assertTrue(BackendServer.launch().startOf(Integer.parseInt(saved("Dawn").getScheduleId())) > System.currentTimeMillis());
	}

	@Test
	public void addedGameRemoteGetsAPauseOnCallTask() throws Exception {
		Remote console = new Remote("gm" + System.nanoTime(), Remote.Type.infrared, "Console", "default");
		console.setCategory(com.cydero.remot.fragments.FragmentCategoryGrid.CAT_GAME);
		console.getItems().add(ChannelsAndMacrosJobsTest.button("MUTE", "38000,342,171,21,21,21,1610"));
		console.getItems().add(ChannelsAndMacrosJobsTest.button("PAUSE", "38000,342,171,21,21,21,1620"));
		RemoteManager.saveRemote(console);
		AutoTaskCreator creator = new AutoTaskCreator();
		// Settings -> "Create tasks automatically" off: a saved remote gets no task; then on again
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertTrue(Launcher.click(settings, settings.getString(R.string.settings_automated_creation)));
		creator.handleNewRemote(console, RuntimeEnvironment.getApplication());
		assertNull(saved("PAUSE on Console"));
		assertTrue(Launcher.click(settings, settings.getString(R.string.settings_automated_creation)));
		// a remote that is neither TV nor audio gets no mute-on-call task
		Remote projector = new Remote("pj" + System.nanoTime(), Remote.Type.infrared, "Beamer", "default");
		projector.setCategory(com.cydero.remot.fragments.FragmentCategoryGrid.CAT_PROJECTOR);
		projector.getItems().add(ChannelsAndMacrosJobsTest.button("MUTE", "38000,342,171,21,21,21,1630"));
		creator.handleNewRemote(projector, RuntimeEnvironment.getApplication());
		assertNull(saved("MUTE on Beamer"));
		// as the remote screen does when a remote is saved
		creator.handleNewRemote(console, RuntimeEnvironment.getApplication());
		Task task = saved("PAUSE on Console");
		assertEquals(TaskerService.ACTION_CALL, task.getAction());

		// the phone rings, as PhoneCallReceiver tells the service
		TaskerService.notifyPhoneCall(RuntimeEnvironment.getApplication(), TaskerService.ACTION_CALL);
		Intent ring = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			ring = next;
		}
		assertEquals(TaskerService.ACTION_CALL, ring.getAction());
		runService(ring);
		BackendJobsTest.await(() -> ShadowConsumerIrManager.transmitted().size() == 1);
		int[] sent = ShadowConsumerIrManager.transmitted().get(0);
		assertEquals(1620 * 1000000 / 38000, sent[sent.length - 1]);
	}
}
