/*
 * Builds and shows the dialogs and one-time hints for a remote-control screen: a custom ROM
 * warning, a store review prompt, automated-task hints, a "most models" notice, a dialog that
 * records or types in an IR code and saves it as a button, and a dialog that names and saves the
 * current remote. Each public method reads and changes state on the RemoteActivity it was created
 * for, such as the current remote, selected function, preferences and command manager. Several
 * "show only once" rules depend on string preferences being written as soon as a prompt is shown.
 * Saving a remote also reports the chosen model name to a server on a background thread.
 */
package com.cydero.remot.helpers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.AutomatedTasksListActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.ViewTask;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.IDialogComm3Button;
import com.cydero.remot.model.Task;
import com.cydero.remot.model.ir.HtcIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.tablet.TabListTasks;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.wifi.util.Debug;

import java.io.File;
import java.net.URLEncoder;

/**
 * A new instance is made for each get call, so per-instance state such as rptCount lasts only as
 * long as one handler and its popups.
 */
public class PopupsHandler {

	/**
	 * Shared static typefaces, loaded from the app's assets once when the class is first used.
	 */
	public static Typeface tf_bold;
	public static Typeface tf;
	/**
	 * Repeat count reported with the last valid recorded IR code; stays 1 when the code is typed
	 * in by hand or no recording arrives, and is copied onto the saved Item.
	 */
	private int rptCount = 1;

	static {
		// The static block relies on ApplicationContext already holding the app context, because
		// it runs the first time this class is touched.
		if (tf_bold == null) {
			tf_bold = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");
		}
		if (tf == null) {
			tf = Typeface.createFromAsset(ApplicationContext.getAppContext().getAssets(), "font_bold.ttf");
		}
	}

	private RemoteActivity activity;
	private Handler mainHandler = null;
	private LayoutInflater inflater;

	private AutoTaskCreator autoTaskCreator;

	private PopupsHandler(RemoteActivity act) {
		this.activity = act;
		// Handler bound to the main looper, so anything posted to it runs on the UI thread
		// whatever thread posts it.
		this.mainHandler = new Handler(Looper.getMainLooper());
		inflater = LayoutInflater.from(activity);

		autoTaskCreator = new AutoTaskCreator();
	}

	public static PopupsHandler get(RemoteActivity act) {
		return new PopupsHandler(act);
	}

	private String getString(int id) {
		return activity.getString(id);
	}

	private CharSequence getText(int id) {
		return activity.getText(id);
	}

	public void hintCustomRom() {
		// An empty stored value means the warning has never been shown; the marker is written
		// right after display, so it appears once per install.
		if (Utils.isCustomRom(activity)) {
			if (activity.retrieveStringFromPreff("custom_rom_shown").equals("")) {
				PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.INFO_OK);
				popup.setTitle(getString(R.string.information)).setMessage(getString(R.string.custom_rom_warning));
				popup.display();
				activity.putStringToPreff("custom_rom_shown", "true");
			}
		}
		if (activity.retrieveStringFromPreff("custom_rom_shown").equals("true")) {
			// Wont be shown again unless user clear data
		}
	}


	public void hintGooglePlayReview() {

		// Only the exact string "false" turns prompting off; any other value, including the empty
		// default, keeps it on.
		String prompt = activity.retrieveStringFromPreff("settings_prompt_for_review", "");
		boolean shouldPrompt = true;
		if (prompt.equals("false")) {
			shouldPrompt = false;
		}

		// Any non-empty value means the prompt was already shown, so the method stops before doing
		// any counting.
		if (activity.retrieveStringFromPreff("asked_for_review", "").length() > 0) {
			return;
		}
		long oneDay = 86400000;
		try {
			// The default "parse error me" makes parseInt throw, so a missing setting keeps the
			// one-day default. For example, "3" gives 3 * 86400000 = 259200000 ms.
			String x = activity.retrieveStringFromPreff("settings_days_before_review", "parse error me");
			oneDay = oneDay * Integer.parseInt(x);
		} catch (Exception e) {

			e.printStackTrace();
		}
		int numStarts = activity.retrieveIntFromPreff("num_starts");
		int minStarts = 10;
		try {
			String x = activity.retrieveStringFromPreff("settings_runs_before_review", "parse error me");
			minStarts = Integer.parseInt(x);
		} catch (Exception e) {

			e.printStackTrace();
		}

		String firstStartStr = activity.retrieveStringFromPreff("first_start", "0");
		long firstStart = Long.parseLong(firstStartStr);
		int numRemotes = 4;
		try {
			File mydir = activity.getDir(Globals.FAIRY_FOLDER, 0);
			Logger.d("path " + mydir.getAbsolutePath() + " " + mydir.list().length);
			// One entry in the folder is excluded from the count. If listing fails, the default of
			// 4 is kept, which already beats the default minimum of 3.
			numRemotes = mydir.listFiles().length - 1;
		} catch (Exception e) {

		}
		int minRemotes = 3;
		try {
			String x = activity.retrieveStringFromPreff("settings_files_before_review", "parse error me");
			minRemotes = Integer.parseInt(x);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// All three tests are strict. With the default minRemotes of 3, the folder needs at least
		// 5 entries (5 - 1 = 4 > 3), and the app must have started at least 11 times.
		if (numRemotes > minRemotes && numStarts > minStarts && System.currentTimeMillis() > firstStart + oneDay) {
			// When prompting is turned off, asked_for_review is not written, so the thresholds are
			// checked again on each call.
			if (shouldPrompt) {

				String askForReviewText = getString(R.string.ask_for_review);

				try {
					String x = activity.retrieveStringFromPreff("settings_ask_for_review_text", "no");
					// A server-provided text replaces the string resource only when it has more
					// than 5 non-blank characters, so the default "no" falls back to the resource.
					if (x.trim().length() > 5) {
						askForReviewText = x;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}

				Analytics.sendAppEvent("prompt_for_review", "");
				// The flag is written before the dialog shows, so the prompt is never shown again
				// whether the user accepts or cancels.
				activity.putStringToPreff("asked_for_review", "true");
				activity.showPopupOkCancel(askForReviewText, activity.getString(R.string.information), new IDialogComm() {
					@Override
					public boolean ok() {

						ApiConnect.ping(Globals.STAT_REVIEW_ACCEPT);
						Toast.makeText(activity, R.string.review_thank_you, Toast.LENGTH_LONG).show();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://play.google.com/store/apps/details?id="
								+ ApplicationContext.getAppContext().getPackageName()));
						activity.startActivity(i);
						return false;
					}

					@Override
					public boolean cancel() {
						ApiConnect.ping(Globals.STAT_REVIEW_DISCARD);
						return false;
					}
				}, false);
			}
		}

	}

	public void hintTasks() {
		new BaseActivity.OnHintListener() {

			@Override
			public void onSelected() {

				Intent i = new Intent(activity, AutomatedTasksListActivity.class);

				// Tablets open the tablet task list instead of the phone list screen.
				if (activity.isTablet()) {
					i = new Intent(activity, TabListTasks.class);
				}
				activity.startActivity(i);
			}
		};

	}

	public void hintMuteOnCall() {
		boolean showMute = false;

		// Scans the current remote's items in order and uses the first one whose function name
		// contains "mute", ignoring case.
		for (final Item fct : activity.currentRemote.getItems()) {
			if (fct.getFunction().toLowerCase().contains("mute")) {

				final Item f = fct;
				BaseActivity.OnHintListener hintList = new BaseActivity.OnHintListener() {

					@Override
					public void onSelected() {
						Task tsk = new Task();
						// Builds an incoming-call task that fires the matched mute item; both
						// condition lines use the same string resource.
						tsk.setName("MUTE " + activity.currentRemote.getName());
						tsk.setAction("com.cydero.remot.tasks.incoming_call");
						tsk.setConditionTitle(getString(R.string.task_if_phonecall_in));
						tsk.setConditionSubtitle(getString(R.string.task_if_phonecall_in));
						tsk.setFunction(f);
						Intent i = new Intent(activity, ViewTask.class);
						if (activity.isTablet()) {
							i = new Intent(activity, TabListTasks.class);
							// On tablets the task gets a time-based id if it has none and is
							// stored in preferences under that id before the tablet list opens.
							// Phones just pass the task as an extra to ViewTask.
							if (tsk.getId() == 0) {
								tsk.setId(System.currentTimeMillis());
							}
							TaskerService.putTaskToPreff(activity, tsk, "" + tsk.getId());
						}
						i.putExtra("task", tsk);
						activity.startActivity(i);
					}
				};
				activity.hintHelper.showHint(getString(R.string.hint_title),
						getString(R.string.tips_create_mute_task), hintList, R.drawable.settings_automatedicon,
						"hint_muteoncall_" + activity.currentRemote.getId());
				// Returning here means only one mute hint is offered. hintTasks is reached only
				// when no item matched.
				return;

			}
		}
		if (!showMute) {
			hintTasks();
		}
	}

	public void hintMostModels() {
		boolean isMM = false;

		// Model and name are each checked for null before matching "most models" without case, so
		// either field can trigger the notice.
		if (activity.currentRemote.getModel() != null
				&& activity.currentRemote.getModel().toLowerCase().contains("most models")) {
			isMM = true;
		}

		if (activity.currentRemote.getName() != null
				&& activity.currentRemote.getName().toLowerCase().contains("most models")) {
			isMM = true;
		}

		if (isMM) {
			activity.showPopupMessage(getString(R.string.most_models_btn_info), getString(R.string.information), null);
		}

	}

	public void popupAddIrCode(final String blasterId) {
		popupAddIrCode(blasterId, "");
	}

	public void popupAddIrCode(final String blasterId, String name) {

		View infoPopupLayout = inflater.inflate(R.layout.recorder_popup_add_ircode, null);

		TextView messageTxt = (TextView) infoPopupLayout.findViewById(R.id.message);
		// A blaster id containing ":" picks a different prompt text from ids without one,
		// including a null id.
		if (blasterId != null && blasterId.contains(":")) {
			messageTxt.setText(getString(R.string.enter_name_anymote));
		} else {
			messageTxt.setText(getString(R.string.enter_name_htc));
		}
		messageTxt.setTypeface(BaseActivity.FONT_LIGHT);
		messageTxt.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());
		final TextView recLoad = (TextView) infoPopupLayout.findViewById(R.id.loaderMessage);
		recLoad.setTypeface(BaseActivity.FONT_THIN);
		recLoad.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());

		final ProgressBar recPb;

		recPb = (ProgressBar) infoPopupLayout.findViewById(R.id.recPb);

		final FloatLabelEditText nameEdit = (FloatLabelEditText) infoPopupLayout.findViewById(R.id.name);
		nameEdit.setVisibility(View.VISIBLE);
		nameEdit.setHint(getString(R.string.record_hint_button_name));
		nameEdit.getEdit().setTextColor(ApplicationContext.getApplicationTheme().getPopupText());

		// The name is prefilled from the selected function, and a non-blank name argument then
		// overrides it.
		if (activity.selectedFunction != null) {

			if (activity.selectedFunction.getName() != null) {
				nameEdit.setText(activity.selectedFunction.getName());
			}
		}

		if (name != null && name.trim().length() > 0) {
			nameEdit.setText(name);
		}

		// Suggests names from Utils.COMMANDS, with each dropdown row restyled to the current
		// theme's popup colours and font.
		ArrayAdapter<String> adapterBrand = new ArrayAdapter<String>(activity,
				android.R.layout.simple_dropdown_item_1line, Utils.COMMANDS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setBackgroundColor(ApplicationContext.getApplicationTheme().getPopupBgColor());
				v.setTypeface(BaseActivity.FONT_MEDIUM);
				v.setTextColor(ApplicationContext.getApplicationTheme().getPopupText());

				return v;
			}
		};
		nameEdit.getEdit().setAdapter(adapterBrand);
		final EditText codeEdit = (EditText) infoPopupLayout.findViewById(R.id.code);

		final PopupBuilder popupBuilder = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
		popupBuilder.setOKLeftButton(getString(R.string.save));
		popupBuilder.setExtraLeftButton("Send Cmd.");
		popupBuilder.setCancelRightButton(getString(R.string.cancel));
		popupBuilder.setCustomContent(infoPopupLayout);
		// This second setExtraLeftButton call sets the label to the capitalised "test" string.
		popupBuilder.setExtraLeftButton(Utils.ucWords(getString(R.string.test)));
		popupBuilder.setTitle(getString(R.string.import_record_button));
		popupBuilder.display();
		// The extra button is hidden through a post after display and shown again only when a
		// valid recorded code arrives.
		popupBuilder.handler.post(new Runnable() {

			@Override
			public void run() {
				popupBuilder.leftExtraButton.setVisibility(View.GONE);
			}
		});
		final TextView ok = (TextView) infoPopupLayout.findViewById(R.id.ok);

		// Recording starts only when the command manager reports IR learning support for this
		// blaster; otherwise the code must be typed in.
		if (activity.commandManager.supportsIRLearning(blasterId)) {
			recLoad.setVisibility(View.VISIBLE);
			recPb.setVisibility(View.VISIBLE);

			IRCommunication.IRCodeReceiver irCodeRecv = new IRCommunication.IRCodeReceiver() {

				@Override
				public void onIRCodeReceived(int repeatCount, String code) {

					// An invalid code re-arms waitForIRCode with this same receiver, so recording
					// retries until a valid code arrives or the popup is left.
					if (!HtcIR.isCodeValid(code)) {

						recLoad.setText("recording failed, retrying...");

						activity.commandManager.waitForIRCode(blasterId, this);

					} else {

						popupBuilder.leftExtraButton.setVisibility(View.VISIBLE);
						recLoad.setText("code recorded successfully");
						recPb.setVisibility(View.INVISIBLE);

						codeEdit.setText(code);
						// Kept on the instance so ok() can store it on the new Item.
						rptCount = repeatCount;

						// With a name already filled in, a valid recording saves at once through
						// the layout's ok view; otherwise the user is asked for a name.
						if (nameEdit.getText().toString().trim().length() != 0) {
							ok.performClick();
						} else {
							nameEdit.setHint("Please enter a name too");
						}

					}
				}
			};
			activity.commandManager.waitForIRCode(blasterId, irCodeRecv);
		}

		final IDialogComm3Button listener = new IDialogComm3Button() {

			@Override
			public void extraButtonClick() {
				// Sends the trimmed code to the blaster from IRFactory for this id, with 0 as the
				// third argument; an empty field only shows a message.
				if (codeEdit.getText().toString().trim().length() == 0) {
					recLoad.setText("Code was not recorded, please try again");
				} else {
					String code = codeEdit.getText().toString().trim();
					activity.commandManager.sendIrCode(IRFactory.getBlaster(blasterId), code, 0);
				}
			}

			@Override
			public boolean ok() {
				// Checks the name first, then the code. Returning false on either failure leaves
				// the popup open so the user can correct it.
				if (nameEdit.getText().toString().trim().length() == 0) {
					nameEdit.setHint("Please enter a name too");
					nameEdit.getEditText().setTextColor(Color.RED);
					return false;
				} else {
					if (codeEdit.getText().toString().trim().length() == 0) {
						recLoad.setText("Code was not recorded, please try again");
						return false;
					} else {

						Item fct = new Item();
						// The new button gets a random id, type code, the raw (untrimmed) code
						// text and the stored repeat count, and is tied to this blaster.
						fct.setId(Utils.randomId());
						fct.setAction_type(Item.ActionType.code);
						fct.setCode1(codeEdit.getText().toString());
						fct.setFunction(nameEdit.getText().toString());
						fct.setRepeat_count(rptCount);
						fct.setIr_blaster_id(blasterId);
						popupBuilder.hide();
						Intent intent = new Intent();
						// The result is passed straight to the activity's onActivityResult with
						// RESULT_ALLCODES and result code 1. The activity's original "function"
						// extra goes along as "functionSent".
						intent.putExtra("functionSent", activity.getIntent().getStringExtra("function"));
						intent.putExtra("function", fct);
						activity.onActivityResult(Globals.RESULT_ALLCODES, 1, intent);
						// The remote is uploaded only while the activity is in recording mode.
						if (activity.isRecording) {
							ApiConnect.uploadRemote(activity.currentRemote);
						}
						popupBuilder.hide();

						return true;
					}
				}

			}

			@Override
			public boolean cancel() {
				popupBuilder.hide();
				return false;
			}

			// Sends the untrimmed field text directly through the blaster. Any exception, such as
			// a blaster missing for this id, is only printed.
			public void extraClicked() {

				try {

					IRFactory.getBlaster(blasterId).sendIRCode(codeEdit.getText().toString(), 0, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};
		// The listener must be registered before the popup buttons can route Save, Cancel and the
		// extra button to it.
		popupBuilder.setListner(listener);
		// The layout's "ok" view saves as the popup's Save button does.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.ok();
			}
		});

	}

	public void promptForModelName2(String declared) {
		// The editor returns its text through onDataReturned. A value of the form "name##model"
		// carries both fields, for example "Living Room TV##X100" gives name "Living Room TV" and
		// model "X100".
		final PopupBuilder popup = new PopupBuilder(activity, PopupBuilder.TYPE.OK_CANCEL);
		popup.setTitle(activity.getString(R.string.popup_save_remote_title));
		popup.setOKLeftButton(activity.getString(R.string.popup_save_remote_action)).setCancelRightButton(
				activity.getString(R.string.cancel));

		popup.setEditorHint(activity.getString(R.string.popup_save_remote_hint));
		popup.setMessage(activity.getString(R.string.enter_model_name));
		popup.setHasTwoEditView(true, activity.getString(R.string.popup_save_remote_hint2));
		popup.addEditView(new PopupBuilder.IDialogDataReturn() {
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
				// Blank input shows an error and skips popup.hide(), so the dialog stays open for
				// another try.
				if (data.toString().trim().length() == 0) {

					activity.showPopupMessage(getString(R.string.please_enter_remote_name),
							getString(R.string.error), null);

				} else {

					// Once a name is accepted, the screen leaves test mode: the action bar icon
					// opens the navigation drawer, the save bar is hidden and the "testing" extra
					// is cleared.
					activity.showHelpButton("screen_main_remote");

					AppIcons.setIcon(activity.actionBarMenuIcon, "\uf12e");

					activity.actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.openCloseNavigationDrawer();
						}
					});

					activity.saveDeviceBar.setVisibility(View.GONE);
					activity.getIntent().putExtra("testing", false);

					if (data.toString().trim().length() > 0) {
						Analytics.sendUserEvent("config", "keep_remote", "ir", "",
								"" + activity.currentRemote.getOriginal_remote_id(), activity.currentRemote.getName(),
								"");

						String name = "";
						String originalModel = "";
						// Splits at the first "##". Everything after it, including any further
						// "##", becomes the original model.
						if (data.contains("##")) {
							name = data.substring(0, data.indexOf("##"));
							originalModel = data.substring(data.indexOf("##") + 2);

							Logger.d("name && original " + name + " -> " + originalModel);
						} else {
							name = data;
						}
						activity.actionBarTitle.setText(name);
						activity.navDrawerFragment.activeRemoteName.setText(name);
						activity.currentRemote.setName(name);
						// The remote is saved under its new name before automatic tasks are
						// created for it and the activity's onResume refreshes the screen.
						RemoteManager.saveRemote(activity.currentRemote);
						autoTaskCreator.handleNewRemote(activity.currentRemote, activity);
						activity.onResume();

						Toast.makeText(activity, getString(R.string.remote_saved), Toast.LENGTH_LONG).show();

						Debug.d("DATA RECEIVED IN SAVE REMOTE " + data);

						// When a model was given, it is sent as the model parameter. Otherwise the
						// name is sent as the model, with an extra status parameter.
						if (!originalModel.trim().equals("")) {
							final String finalData = originalModel;

							// The request runs on its own thread because Android forbids network
							// access on the main thread. Each value is URL-encoded as UTF-8, and
							// failures are only printed.
							new Thread() {

								public void run() {
									try {
										HttpConnectionUtils.readFromUrl(Globals.ASSOCIATE_MODEL + "?udid="
												+ java.net.URLEncoder.encode(ApplicationContext.getUDID(), "UTF-8")
												+ "&model="
												+ java.net.URLEncoder.encode(finalData + "", "UTF-8") + "&id="
												+ java.net.URLEncoder
														.encode(activity.currentRemote.getOriginal_remote_id(), "UTF-8"));
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}.start();

						} else {

							final String finalData = name;

							new Thread() {

								public void run() {
									try {
										HttpConnectionUtils.readFromUrl(Globals.ASSOCIATE_MODEL + "?udid="
												+ java.net.URLEncoder.encode(ApplicationContext.getUDID(), "UTF-8")
												+ "&model="
												+ java.net.URLEncoder.encode(finalData + "", "UTF-8")
												+ "&id="
												+ java.net.URLEncoder
														.encode(activity.currentRemote.getOriginal_remote_id(), "UTF-8")
												+ "&status=87762");
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}.start();
						}

					}
					popup.hide();
				}

			}
		});

		popup.display();

	}

	/**
	 * Applies one typeface to every given TextView in order; with no views it does nothing.
	 */
	public static void setMultipleTypefaces(Typeface tf, TextView... tv) {

		for (TextView t : tv) {
			t.setTypeface(tf);
		}
	}

	/**
	 * Gives every view the same listener instance, so one handler can tell them apart by the View
	 * it receives.
	 */
	public static void setMultipleOnClickListeners(View.OnClickListener listener, View... views) {
		for (View v : views) {
			v.setOnClickListener(listener);
		}
	}

}
