/*
 * Backs up the locally stored remotes to a server, or restores them from it, after the user logs
 * in with a Google account token or a username and password. onCreate reads the mode from the
 * intent and requests GET_ACCOUNTS. The Google button connects the API client; onConnected fetches
 * an OAuth token on a background thread and passes it to v2GoogleLogin, while the execute button
 * runs manualLogin. A successful login calls startBackupV2 or startRestoreV2, which work on their
 * own threads and post progress to the UI through the handler h. Restore can then loop through
 * handleMissingBlasters and pickIrBlasterReplacement, once per unknown IR blaster id.
 */
package com.cydero.remot;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusOneButton;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ApiV2;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentPickBlaster;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupRestore extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Built in onCreate but only connected from initGoogleLogin, or again after a resolved
	 * connection failure.
	 */
	private GoogleApiClient mPlusClient;
	/**
	 * Last failed connection; while it is non-null, initGoogleLogin starts its resolution instead
	 * of a plain connect. onActivityResult clears it after a successful resolution.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * Shared by connection resolution and the consent intent from getGoogleToken, so
	 * onActivityResult reconnects after either one succeeds.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	RelativeLayout add_remote, add_smart_remote, learn_remote, list_remotes, help, share, contact_us;
	FloatLabelEditText loginUsername, loginPassword;
	ImageView muteCallsCheck, dynamicVolumeCheck, airGesturesCheck;
	MaterialButton loginGoogle, executeButton;
	HashMap<String, List<String>> dataStore = new HashMap<String, List<String>>();
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {
	};
	
	/**
	 * getGoogleToken appends the email-read scope to this, space-separated, after the single
	 * "oauth2:" prefix.
	 */
	public static final String GOOGLE_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
	String TAG = "#gp";
	public static final int MODE_BACKUP = 1;
	public static final int MODE_RESTORE = 2;
	/**
	 * Set from the "mode" intent extra in onCreate; every login path branches on it to choose
	 * backup or restore.
	 */
	int mode = MODE_BACKUP;
	ProgressDialog loadingDialog = null;
	/**
	 * Google OAuth token written by the thread in onConnected and passed to the legacy doOldBackup
	 * and doRestore calls. It stays empty after a username/password login.
	 */
	String token = "";
	/**
	 * Time of the last permission request, used by onRequestPermissionsResult to spot a denial
	 * that came back too fast to be a user answer.
	 */
	long requestPermissionStart = 0;
	int result = 0;
	String connectedEmail = null;
	/**
	 * Backup list from the listing endpoint, written by the restore thread and read by the UI
	 * runnables that update progress.
	 */
	ArrayList<Remote> remoteBasics = null;
	/**
	 * Maps each unknown IR blaster id to the restored items that use it; an entry is removed when
	 * the user picks a replacement, and an empty map ends the loop.
	 */
	HashMap<String, ArrayList<Item>> missingBlastersWithItems = new HashMap<String, ArrayList<Item>>();
	/**
	 * Comma-separated names of remotes that failed to back up, for example "TV, Radio, ". An empty
	 * string at the end means every upload succeeded.
	 */
	String failedBackups = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		// Defaults to backup when the extra is absent. It must be read before setContentView,
		// which picks the info text from it.
		mode = getIntent().getIntExtra("mode", MODE_BACKUP);
		if (mode == MODE_RESTORE) {
			Analytics.sendUserEvent("navigation", "restore", "visit");
		} else {
			Analytics.sendUserEvent("navigation", "backup", "visit");
		}
		
		setContentView();
		initActionBar();

		actionBarTitle.setText(getString(R.string.backup_rest_title));
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Only built here; it does not connect until the user taps the Google button.
		mPlusClient = new GoogleApiClient.Builder(this).addApi(Plus.API, Plus.PlusOptions.builder().build())
				.addScope(Plus.SCOPE_PLUS_LOGIN).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.build();
		
		
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		
		handlePermissions();
	}
	
	
	/**
	 * Asks for GET_ACCOUNTS when it is missing, first through a rationale popup if the system says
	 * one should be shown. Both paths record requestPermissionStart at the moment of the request,
	 * so the timing check measures from the request and not from activity start.
	 */
	public void handlePermissions() {
		if (!Utils.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                showPopupMessage(getString(R.string.ask_permission_accounts), "Information", new ConfirmPopupInterface() {
                    @Override
                    public void ok() {
                        requestPermissionStart = System.currentTimeMillis();
                        Utils.requestPermission(BackupRestore.this, Manifest.permission.GET_ACCOUNTS);
                    }
                }, "Allow");
			} else {
				requestPermissionStart = System.currentTimeMillis();
				Utils.requestPermission(this, Manifest.permission.GET_ACCOUNTS);
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 13 is handled; results for any other code are ignored.
        if (requestCode == 13) {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Debug.d("permission", "granted");
            } else {
                Debug.d("permission", "denied");
                // A denial that arrives under 300 ms after the request is treated as answered
                // without a dialog, so the user is sent to the app's permission page. Example:
                // request at 1000 ms, result at 1150 ms, difference 150 < 300, so the popup is
                // shown. A slower denial just closes the activity.
                if (System.currentTimeMillis() - requestPermissionStart < 300) {
                    Debug.d("permission", "detect auto denied");
                    showPopupMessage(getString(R.string.ask_permission_accounts), "Information", new ConfirmPopupInterface() {
                        @Override
                        public void ok() {
                            Utils.goToPermissionsPage(BackupRestore.this);
                            finish();
                        }
                    }, "Allow");
                } else {
                    finish();
                }
            }
        }
    }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Resolution is tried when offered; if its intent cannot be sent, the client simply
		// reconnects. The result is stored either way so a later login tap can retry it.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				mPlusClient.connect();
			}
		}
		mConnectionResult = result;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Only a successful resolution clears the stored failure and reconnects; a cancelled one
		// keeps it, so the next tap starts the resolution again.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}
	private int action = 0;
	@Override
	public void onConnected(Bundle connectionHint) {
		// The account name becomes connectedEmail, which v2GoogleLogin sends as email and
		// username.
		final String accountName = Plus.AccountApi.getAccountName(mPlusClient);
		Toast.makeText(this, accountName + " is connected.", Toast.LENGTH_LONG).show();
		connectedEmail = accountName;
		String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
		// Under ApplicationContext.AMAZON_VERSION the +1 button points at another store's listing
		// instead of the Play listing.
		if (ApplicationContext.AMAZON_VERSION) {
			url = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
		}
		PlusOneButton mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		mPlusOneButton.initialize(url, 10);

		Debug.d("#g+ connected", connectedEmail);
		showLoading();
		// GoogleAuthUtil.getToken blocks, so it runs off the UI thread. A null token stops here;
		// if consent was needed, onActivityResult reconnects and onConnected runs this again.
		final Thread googleThread = new Thread() {
			@Override
			public void run() {
				token = getGoogleToken(accountName);
				Debug.d("#g+ token", "length: " + (token != null ? token.length() : 0));
				if (token != null) {
					v2GoogleLogin(token);
				}
			}
		};
		googleThread.start();
		
	}
	/**
	 * Runs on the thread started in onConnected. In backup mode it first starts a legacy upload of
	 * the raw remote files, then posts the Google token to the v2 login endpoint with auth_type 2.
	 * A successful login starts the v2 backup or restore.
	 */
	public void v2GoogleLogin(final String token) {
		
		Thread oldBackup = new Thread(){
			@Override
			public void run() {
				
				// The legacy upload runs only in backup mode, and its errors are only logged or
				// swallowed, so they never affect the v2 login.
				if (mode == MODE_BACKUP) {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("udid", ApplicationContext.getUDID());
						params.put("token", token);
						HashMap<String, String> remotes = retrieveAllRemotes();
						try {
							String remotesJson = ApiConnect.mapper.writeValueAsString(remotes);
							params.put("remotes", remotesJson);
							String result = HttpConnectionUtils.doPost(params, Globals.BACKUP);

							JSONObject obj = new JSONObject(result);
							if (obj.getString("result").equals("error")) {
								Log.e("#det", obj.getString("detail") + " ");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {

					}
				}
				
			}
		};
		oldBackup.setPriority(Thread.MAX_PRIORITY);
		oldBackup.start();
		
		
		JSONObject json = new JSONObject();
		try {
			json.put("client_id", ApiV2.getClientId());
			json.put("client_secret", ApiV2.getClientKey());
			// Falls back to the email stored by ApplicationContext when the connected account name
			// is null or blank.
			if (connectedEmail != null && connectedEmail.trim().length() > 0) {
				json.put("email", connectedEmail);
				json.put("username", connectedEmail);
			} else {
				json.put("email", ApplicationContext.getEmail(this));
				json.put("username", ApplicationContext.getEmail(this));
			}
			json.put("auth_key", token);
			// auth_type 2 marks a Google-token login; manualLogin sends 1 together with the
			// password.
			json.put("auth_type", 2);
			showLoading();
			// the request carries the client secret and auth token, so only the auth type is logged
			Debug.d("#posting", "auth_type: " + json.optInt("auth_type"));
			ApiV2.doPost(Globals.API_V2_LOGIN, json, new ApiV2.OnResponseListener() {
				@Override
				public void onResponse(final String responseBody) {
					Debug.d("#resp", "length: " + (responseBody != null ? responseBody.length() : 0));
					boolean success = false;
					String errorMessages = "";
					try {
						JSONObject obj = new JSONObject(responseBody);
						// Success depends only on the presence of access_token. A refresh token,
						// when present, is saved on its own.
						if (obj.has("access_token")) {
							//token is in obj.getString("access_token")
							ApiV2.saveAccessToken(obj.getString("access_token"));
							success = true;
						}
						if (obj.has("refresh_token")) {
							ApiV2.saveRefreshToken(obj.getString("refresh_token"));
						}
						
						if (!success) {
							// Builds the error text from the first message of each key under
							// validation_error.failed.messages, one per line, then adds
							// error.message. Example: {"email":["taken"]} gives "\ntaken".
							if (obj.has("validation_error")) {
								JSONObject messages = obj.getJSONObject("validation_error")
										.getJSONObject("failed").getJSONObject("messages");
								
								Iterator<String> allKeys = messages.keys();
								while (allKeys.hasNext()) {
									String k = allKeys.next();
									errorMessages += "\n" + messages.getJSONArray(k).getString(0);
								}
							}
							
							if (obj.has("error")) {
								errorMessages += "\n" + obj.getJSONObject("error").getString("message");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

						// When the body is not valid JSON, it is written to a timestamped
						// "backup_<millis>.log" file in a logs folder on external storage. success
						// stays false, so the "no messages given" popup follows.
						try {
							File sdCard = Environment.getExternalStorageDirectory();
							File logsFolder = new File(sdCard, "logs");
							if (!logsFolder.exists()) {
								logsFolder.mkdirs();
							}
							File logfile = new File(logsFolder, "backup_" + System.currentTimeMillis() + ".log");
							Log.e("#writing log", logfile.getAbsolutePath());
							HttpConnectionUtils.writeExternalFile(logfile.getAbsolutePath(), responseBody);
						} catch (Exception e2) {

						}
					}
					dismissLoading();

					if (success) {


						if (mode == MODE_BACKUP) {
							Toast.makeText(BackupRestore.this, "Login successful, starting backup...", Toast.LENGTH_LONG)
									.show();
							startBackupV2();



						} else if (mode == MODE_RESTORE) {
							Toast.makeText(BackupRestore.this, "Login successful, starting restore...", Toast.LENGTH_LONG)
									.show();
							startRestoreV2();
						}
					} else {
						if (errorMessages.trim().length() > 0) {
                            try {
                                // Removes the rejected token from the Google token cache, so the
                                // next sign-in fetches a fresh one instead of reusing it.
                                GoogleAuthUtil.clearToken(BackupRestore.this, token);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
							showPopupMessage("Login unsuccesful:\n" + errorMessages, "Error", null);
						} else {
							showPopupMessage("Login unsuccesful - no messages given", "Error", null);
						}
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Legacy restore that posts udid and token to Globals.RESTORE. The "remotes" field is itself a
	 * JSON string holding an object of file name to file content. It returns the remotes stored
	 * afterwards, which is also what an exception anywhere here yields. An error result or an
	 * empty object returns an empty list before any local file is touched.
	 */
	public List<Remote> doRestore(String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ApplicationContext.getUDID());
		params.put("token", token);
		try {
			String result = HttpConnectionUtils.doPost(params, Globals.RESTORE);
			JSONObject obj = new JSONObject(result);
			if (obj.getString("result").equals("error")) {
				Log.e(TAG, obj.getString("reason") + " reason");
				return new ArrayList<Remote>();
			}
			String str = obj.getString("remotes");
			JSONObject arr = new JSONObject(str);
			JSONArray names = arr.names();
			final int len = names == null ? 0 : names.length();
			if (len == 0) {
				Log.e(TAG, "empty key set");
				return new ArrayList<Remote>();
			}
			// delete current remotes
			File mydir = getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE); // Creating an internal dir;
			File[] listRemotes = mydir.listFiles();
			for (File f : listRemotes) {
				if (f.isDirectory()) {
					File[] subFiles = f.listFiles();
					if (subFiles != null) {
						for (File sub : subFiles) {
							sub.delete();
						}
					}
				}
				// Each subdirectory is emptied first because File.delete fails on a directory that
				// still has children.
				f.delete();
			}

			// write down the backups
			for (int i = 0; i < len; i++) {
				String nm = names.getString(i);
				String content = arr.getString(nm);
				try {
					// Entries that parse as a Remote with items are saved through RemoteManager;
					// entries with no items, or that fail to parse, are written back raw under
					// their key name.
					Remote rem = ApiConnect.mapper.readValue(content, Remote.class);
					if (rem.getItems().size() == 0) {
						writeRestoredFile(nm, content);
					} else {
						RemoteManager.saveRemote(rem);
					}
				} catch (Exception e) {
					writeRestoredFile(nm, content);
				}
			}
			RemoteManager.migrateRemotesIfNeeded();
			StartActivity.fixTabletLayouts(this, true);
			// The cell size is reloaded from the "custom_cell_size" preference after the restore,
			// defaulting to toPx(14).
			ApplicationContext.CELL_SIZE = Integer.parseInt(retrieveStringFromPreff("custom_cell_size", ""
					+ ApplicationContext.toPx(14)));
			
			ArrayList<Remote> remotes = RemoteManager.getAllRemotes();
			// Every remote writes the same preference key, so the last remote in the list ends up
			// as the last-used one.
			for (Remote rem : remotes) {
				putStringToPreffAsync(Globals.FAIRY_PREFF_LASTUSED_ID, rem.getPathName());
			}
			// With the "restore_only" extra, StartActivity is restarted in a fresh task and this
			// activity closes.
			if (getIntent().getBooleanExtra("restore_only", false)) {
				Intent i = new Intent(BackupRestore.this, StartActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RemoteManager.getAllRemotes();
	}

	/**
	 * Rejects empty names, ".", "..", and any name whose File.getName differs from itself, so a
	 * key can only name one file inside the target folder. Example: "a/b" gives getName "b", which
	 * is not "a/b", so it is skipped.
	 */
	private void writeRestoredFile(String name, String content) throws Exception {
		if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)
				|| !new File(name).getName().equals(name)) {
			Log.e(TAG, "skipping invalid remote file name");
			return;
		}
		HttpConnectionUtils.writeFile(name, content);
	}

	/**
	 * Collects the files directly in the remotes folder plus one level of subfolders, keyed by
	 * bare file name, so two files with the same name in different folders keep only the later
	 * one. Files that fail to read are left out.
	 */
	private HashMap<String, String> retrieveAllRemotes() {
		HashMap<String, String> remotesList = new HashMap<String, String>();
		remotesList.clear();
		File mydir = getDir(Globals.FAIRY_FOLDER, Context.MODE_PRIVATE); // Creating an internal dir;
		File[] listRemotes = mydir.listFiles();
		ArrayList<File> files = new ArrayList<File>();
		for (File f : listRemotes) {
			if (f.isDirectory()) {
				for (File child : f.listFiles()) {
					files.add(child);
				}
			} else {
				files.add(f);
			}
		}
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			try {
				remotesList.put(file.getName(), HttpConnectionUtils.readFile(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return remotesList;
	}

	/**
	 * Returns null on any failure. For UserRecoverableAuthException it launches the consent screen
	 * under REQUEST_CODE_RESOLVE_ERR, so onActivityResult reconnects and onConnected asks for the
	 * token again.
	 */
	public String getGoogleToken(String accountName) {
		try {
			String scopes = GOOGLE_AUTH_SCOPE + " https://www.googleapis.com/auth/plus.profile.emails.read";
			return GoogleAuthUtil.getToken(this, // Context context
					accountName, // String accountName
					scopes); // String scope
		} catch (UserRecoverableAuthException userAuthEx) {
			// Start the user recoverable action using the intent returned by
			// getIntent()
			startActivityForResult(userAuthEx.getIntent(), REQUEST_CODE_RESOLVE_ERR);
		} catch (Exception err) {
			// Another error occurred
			err.printStackTrace();
		}
		return null;
	}

	public void logout() {
		try {
			// The default account is cleared before disconnecting, so the next connect can ask
			// which account to use.
			Plus.AccountApi.clearDefaultAccount(mPlusClient);
			mPlusClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "connection suspended " + cause);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// A tap while the client is already connected only logs, because initGoogleLogin does not
		// fetch the token again.
		if (v == loginGoogle) {
			if (mode == MODE_BACKUP) {
				initGoogleLogin(MODE_BACKUP);
			} else if (mode == MODE_RESTORE) {
				initGoogleLogin(MODE_RESTORE);
			}
			
		}

		if (v == executeButton) {
			manualLogin();
		}
	}

	/**
	 * Logs in with the typed credentials using auth_type 1 and handles the response the same way
	 * as v2GoogleLogin, except that no Google token is cleared. The username is trimmed and
	 * lower-cased, so "  Foo@X " becomes "foo@x". It is saved to "user_email" even when validation
	 * then fails. The password is sent untrimmed, though it must not be blank once trimmed.
	 */
	private void manualLogin() {
		String username = loginUsername.getText().trim().toLowerCase();
		putStringToPreff("user_email", username);
		String password = loginPassword.getText();
		if (username.trim().length() == 0 || password.trim().length() == 0) {
			showPopupMessage(getString(R.string.login_user_pass_required), getString(R.string.error), null);
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("client_id", ApiV2.getClientId());
				json.put("client_secret", ApiV2.getClientKey());
				json.put("email", username);
				json.put("username", username);
				json.put("auth_key", password);
				json.put("auth_type", 1);

				// Saved so setContentView can prefill the username on the next visit.
				putStringToPreff("login_username", username);

				showLoading();
				ApiV2.doPost(Globals.API_V2_LOGIN, json, new ApiV2.OnResponseListener() {
					@Override
					public void onResponse(final String responseBody) {
						Logger.e("#resp", "length: " + (responseBody != null ? responseBody.length() : 0));
						boolean success = false;
						String errorMessages = "";
						try {
							JSONObject obj = new JSONObject(responseBody);
							if (obj.has("access_token")) {
								//token is in obj.getString("access_token")
								ApiV2.saveAccessToken(obj.getString("access_token"));
								success = true;
							}
							if (obj.has("refresh_token")) {
								ApiV2.saveRefreshToken(obj.getString("refresh_token"));
							}
							
							if (!success) {
								if (obj.has("validation_error")) {
									JSONObject messages = obj.getJSONObject("validation_error")
											.getJSONObject("failed").getJSONObject("messages");
									
									Iterator<String> allKeys = messages.keys();
									while (allKeys.hasNext()) {
										String k = allKeys.next();
										errorMessages += "\n" + messages.getJSONArray(k).getString(0);
									}
								}
								
								if (obj.has("error")) {
									errorMessages += "\n" + obj.getJSONObject("error").getString("message");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();

							try {
								File sdCard = Environment.getExternalStorageDirectory();
								File logsFolder = new File(sdCard, "logs");
								if (!logsFolder.exists()) {
									logsFolder.mkdirs();
								}
								File logfile = new File(logsFolder, "backup_" + System.currentTimeMillis() + ".log");
								Log.e("#writing log", logfile.getAbsolutePath());
								HttpConnectionUtils.writeExternalFile(logfile.getAbsolutePath(), responseBody);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						dismissLoading();
						if (success) {
							if (mode == MODE_BACKUP) {
								Toast.makeText(BackupRestore.this, "Login successful, starting backup...", Toast.LENGTH_LONG)
										.show();
								startBackupV2();
							} else if (mode == MODE_RESTORE) {
								Toast.makeText(BackupRestore.this, "Login successful, starting restore...", Toast.LENGTH_LONG)
										.show();
								startRestoreV2();
							}
						} else {
							if (errorMessages.trim().length() > 0) {
								showPopupMessage("Login unsuccesful:\n" + errorMessages, "Error", null);
							} else {
								showPopupMessage("Login unsuccesful - no messages given", "Error", null);
							}
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs on a worker thread: it fetches the backup list, downloads each backup in full, saves
	 * them all, and then hands them to processRestore on the UI thread. An empty list falls back
	 * to the legacy doRestore. Any failure outside the per-remote download shows an error popup.
	 */
	public void startRestoreV2() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog = new ProgressDialog(BackupRestore.this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setMessage("Starting restore...");
		loadingDialog.show();
		
		new Thread() {
			public void run() {
				try {
					// get a list of remotes
					String responseBody = ApiV2.doGetSync(Globals.API_V2_BACKUPS);

					TypeReference<ArrayList<Remote>> remoteBasicsType = new TypeReference<ArrayList<Remote>>() {
					};
					remoteBasics = ApiConnect.mapper.readValue(responseBody, remoteBasicsType);
					
					// The dialog switches from indeterminate to a horizontal bar sized to the
					// number of backups.
					h.post(new Runnable() {
						
						@Override
						public void run() {
							loadingDialog.dismiss();
							loadingDialog = new ProgressDialog(BackupRestore.this);
							loadingDialog.setIndeterminate(false);
							loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							loadingDialog.setMax(remoteBasics.size());
							loadingDialog.show();
						}
					});
					ArrayList<Remote> downloadedRemotes = new ArrayList<Remote>();

					File sdCard = Environment.getExternalStorageDirectory();
					Debug.d("#remoteBasics", "size: " + remoteBasics.size());
					if (remoteBasics.size() == 0) {
						List<Remote> rems = doRestore(token);
						downloadedRemotes.clear();
						downloadedRemotes.addAll(rems);
					} else {

						for (final Remote remoteBasic : remoteBasics) {
							h.post(new Runnable() {
								@Override
								public void run() {
									// The index is looked up inside the UI runnable. For the third
									// backup of five, progress is 2 and the text reads "(3 of 5)".
									int index = remoteBasics.indexOf(remoteBasic);
									loadingDialog.setProgress(index);
									loadingDialog.setMessage("Restoring remote (" + (index + 1) + " of " + remoteBasics.size() + ") " + remoteBasic.getName());
								}
							});
							
							// The download URL includes the default layout type and the screen
							// width in cells, and embeds layouts, groups, elements, children and
							// macro items.
							String remoteResponse = ApiV2.doGetSync(Globals.API_V2_BACKUPS + "/" + remoteBasic.getId()
									+ "/" + ApplicationContext.getDefaultLayoutType() + "/"
									+ ApplicationContext.getScreenWidthInCells() + "?embed=layouts.groups.elements.children,items.macro_items");
							try {
								Remote rm = ApiConnect.mapper.readValue(remoteResponse, Remote.class);
								// A response without a name counts as a failed download; the throw
								// is caught below, so only that remote is skipped.
								if (rm.getName() == null || rm.getName().trim().length() == 0) {
									Log.e("Error", remoteResponse);
									throw new Exception("error downloading remote: " + remoteResponse);
								}
								if (ApplicationContext.getAppContext().isTablet()) {
									rm.mergeGroups();
								}
								
								fixSonosRemoteIfNeeded(rm);
								downloadedRemotes.add(rm);
								// Names are compared with "default"-kind remotes stored before
								// this restore, since nothing is saved until after the loop. An
								// existing "TV" turns a downloaded "TV" into "TV [2]".
								for (Remote previousRemote : RemoteManager.getRemotesByKind("default")) {
									if (rm.getName().equals(previousRemote.getName())) {
										rm.setName(rm.getName() + " [2]");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// Saving happens only after every download has finished, still on the worker
					// thread.
					for (Remote r : downloadedRemotes) {
						RemoteManager.saveRemote(r);
					}

					h.post(new Runnable() {
						
						@Override
						public void run() {
							loadingDialog.dismiss();
							processRestore(downloadedRemotes);
						}
					});
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
					h.post(new Runnable() {
						@Override
						public void run() {
							if (loadingDialog != null && loadingDialog.isShowing())
								loadingDialog.dismiss();
							showPopupMessage("Unable to retrieve your backed up remotes.", "Error", null);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Groups by blaster id the items whose id is non-blank and not known to IRFactory. Codes
	 * starting with "action_" or "network_" (trimmed, any case) and wifi items are skipped, since
	 * they don't send IR. No such items means the restore is done; otherwise the user is asked
	 * about each id.
	 */
	private void processRestore(ArrayList<Remote> downloadedRemotes) {
		missingBlastersWithItems.clear();
		for (Remote remote : downloadedRemotes) {
			for (Item item : remote.getItems()) {
				if (!IRFactory.hasBlasterId(item.getIr_blaster_id()) && item.getIr_blaster_id() != null
						&& item.getIr_blaster_id().trim().length() != 0) {
					
					if (item.getCode1() != null && item.getCode1().trim().toLowerCase().startsWith("action_")) {
						continue;
					}
					if (item.getCode1() != null && item.getCode1().trim().toLowerCase().startsWith("network_")) {
						continue;
					}
					if (item.isWifi()) {
						continue;
					}
					
					if (!missingBlastersWithItems.containsKey(item.getIr_blaster_id())) {
						missingBlastersWithItems.put(item.getIr_blaster_id(), new ArrayList<Item>());
					}
					missingBlastersWithItems.get(item.getIr_blaster_id()).add(item);
				}
			}
		}

		if (missingBlastersWithItems.size() == 0) {
			showRestoreCompleteAndRefresh(downloadedRemotes);
		} else {
			handleMissingBlasters();
		}
	}

	/**
	 * Handles one unknown blaster id per call; onBlasterSelected removes that entry and calls this
	 * again, and an empty map restarts StartActivity in a fresh task. The first key of a HashMap
	 * has no fixed order.
	 */
	public void handleMissingBlasters() {
		if (missingBlastersWithItems.size() == 0) {
			Intent i = new Intent(BackupRestore.this, StartActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		} else {
			final String blasterId = missingBlastersWithItems.keySet().iterator().next();
			ArrayList<Item> items = missingBlastersWithItems.get(blasterId);
			String message = null;
			if (items.size() == 1) {
				Item item = items.get(0);
				message = "The " + item.getFunction() + " button from your " + item.getParent_remote_name()
						+ " remote is configured to send commands through an IR Blaster not known on your device. "
						+ "Please pick an IR Blaster that will be used by this button.";
			} else {
				// Lists always hold at least one item because each is created just before an item
				// is added, so this branch has two or more. The message names only the first two
				// items.
				Item firstItem = items.get(0);
				Item secondItem = items.get(1);
				if (firstItem.getParent_remote_name().equals(secondItem.getParent_remote_name())) {
					message = "Some buttons in your " + firstItem.getParent_remote_name() + " remote (like "
							+ firstItem.getFunction().toUpperCase() + " and "
							+ secondItem.getFunction().toUpperCase()
							+ ") are configured to send commands through an IR Blaster not known on your device.\n\n"
							+ "Please pick an IR Blaster that will be used by these buttons.";
				} else {
					message = "Some buttons in your remotes (like " + firstItem.getFunction().toUpperCase()
							+ " in your " + firstItem.getParent_remote_name() + " remote and "
							+ secondItem.getFunction().toUpperCase() + " in your "
							+ secondItem.getParent_remote_name()
							+ " remote) are configured to send commands through an IR Blaster not known on your device.\n\n"
							+ "Please pick an IR Blaster that will be used by these buttons.";
				}
			}
			showPopupMessage(message, getString(R.string.information), new ConfirmPopupInterface() {
				@Override
				public void ok() {
					pickIrBlasterReplacement(blasterId);
				}
			}, "Continue");
		}
	}

	/**
	 * With no blasters available, the popup sends the user to AddIrBlasterActivity and closes,
	 * leaving the remaining ids unresolved. Otherwise the user picks a blaster from a list built
	 * by FragmentPickBlaster.
	 */
	public void pickIrBlasterReplacement(final String blasterId) {

		Collection<IRCommunication> coms = IRFactory.getAllBlasters(true);
		if (coms.size() == 0) {
			showPopupMessage(
					"Some of your restored remotes have InfraRed commands that depend on an AnyMote not configured on your phone.\n\n"
							+ "Please configure your AnyMote Home in Settings->IR Blaster to fix them.", "Warning",
					new ConfirmPopupInterface() {
						@Override
						public void ok() {
							Intent intent = new Intent(BackupRestore.this, AddIrBlasterActivity.class);
							startActivity(intent);
							finish();
						}
					});
		} else {
			final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
			
			popup.setCancelRightButton(getString(R.string.cancel));
			popup.setTitle(Utils.ucWords(getString(R.string.ir_blaster)));
			popup.setMessage(getString(R.string.ir_blaster_description_edit));
			final LinearLayout ll = new LinearLayout(BackupRestore.this);
			ll.setOrientation(LinearLayout.VERTICAL);

			ArrayList<IRCommunication> blasterList = new ArrayList<IRCommunication>();
			for (IRCommunication blaster : coms) {
				blasterList.add(blaster);
			}
			IrBlasterSelectorListener mainListener = new IrBlasterSelectorListener() {
				@Override
				public void onCancel() {
					
				}

				@Override
				public void onBlasterSelected(IRCommunication device) {
					// The entry is removed before the loop continues, so handleMissingBlasters
					// moves on to the next id.
					missingBlastersWithItems.remove(blasterId);
					IRFactory.saveBlaster(device);
					
					// update the items to use this new id
					ArrayList<Remote> allRemotes = RemoteManager.getAllRemotes();
					// Rewrites every stored remote, not only the restored ones, replacing the old
					// blaster id with the chosen device's id. Only remotes that changed are saved.
					for (Remote remote : allRemotes) {
						boolean remoteChanged = false;
						for (Item item : remote.getItems()) {
							if (blasterId.equals(item.getIr_blaster_id())) {
								item.setIr_blaster_id(device.getId());
								remoteChanged = true;
							}
						}
						if (remoteChanged) {
							RemoteManager.saveRemote(remote);
						}
					}
					popup.hide();

					handleMissingBlasters();
				}
			};
			FragmentPickBlaster.rebuildBlastersUi(this, ll, blasterList, mainListener);
			popup.setListner(new IDialogComm() {
				@Override
				public boolean ok() {
					return false;
				}

				@Override
				public boolean cancel() {
					// Cancelling stops blaster discovery, which the picker list may have started.
					IRFactory.stopIRBlasterDiscovery();
					return false;
				}
			});
			popup.setCustomContent(ll);
			popup.display();
		}
	}
	
	/**
	 * With at least one remote it opens StartActivity and closes after the user confirms. With
	 * none it only shows a notice and stays on this screen.
	 */
	private void showRestoreCompleteAndRefresh(ArrayList<Remote> downloadedRemotes) {
		if (downloadedRemotes.size() > 0) {
			showPopupMessage("Downloaded " + downloadedRemotes.size() + " remotes. Tap [Ok] to refresh.", "Information", new ConfirmPopupInterface() {
				@Override
				public void ok() {
					Intent i = new Intent(BackupRestore.this, StartActivity.class);
					startActivity(i);
					finish();
				}
			});
		} else {
			showPopupMessage("You don't have any backed up remotes for this account.", "Information", new ConfirmPopupInterface() {
				@Override
				public void ok() {
					
				}
			});
		}
	}

	/**
	 * Uploads each stored remote that has items, one POST per remote, after a legacy upload of the
	 * raw files. The progress dialog must show before the worker starts; a BadTokenException means
	 * the window is gone, so the backup is abandoned.
	 */
	public void startBackupV2() {

		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		
		ArrayList<Remote> allRemotes = RemoteManager.getAllRemotes();
		final ArrayList<Remote> remotes = new ArrayList<Remote>();
		for (Remote rem : allRemotes) {
			if (rem.getItems().size() > 0) {
				remotes.add(rem);
			}
		}
		
		failedBackups = "";
		loadingDialog = new ProgressDialog(BackupRestore.this);
		loadingDialog.setMax(remotes.size());
		loadingDialog.setIndeterminate(false);
		loadingDialog.setMessage("Starting backup...");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		try {
			loadingDialog.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}

		new Thread() {
			public void run() {
				try {
					// The legacy upload runs first and its failure is only logged, so the v2
					// uploads always follow.
					doOldBackup(token);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				for (int i = 0; i < remotes.size(); i++) {
					final Remote remote = remotes.get(i);
					 
					final int pos = i;
					h.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.setMessage("Backing up: " + remote.getName());
							// pos is zero-based, so the bar shows the number of remotes already
							// finished.
							loadingDialog.setProgress(pos);
						}
					});
					try {
						String remoteRawData = ApiConnect.mapper.writeValueAsString(remote);
						remoteRawData.split("\\}");
						String responseBody = ApiV2.doPostSync(Globals.API_V2_BACKUPS, remoteRawData);
						Log.e("#resp for " + remote.getName(), "" + responseBody);
						JSONObject obj = new JSONObject(responseBody);
						// force_update means the server keeps its own version. That version is
						// downloaded and saved, and the local copy is deleted; a failure there is
						// only logged and does not count as a failed backup.
						if (obj.has("force_update") && obj.getBoolean("force_update")) {
							//delete remote and save the new one
							responseBody = ApiV2.doGetSync(Globals.API_V2_BACKUPS + "/" + obj.getString("id")
									+ "/"
									+ ApplicationContext.getDefaultLayoutType()
									+ "/"
									+ ApplicationContext.getScreenWidthInCells() + "?embed=layouts.groups.elements.children,items.macro_items");
							try {
								Remote newRemote = ApiConnect.mapper.readValue(responseBody, Remote.class);
								if (ApplicationContext.getAppContext().isTablet()) {
									newRemote.mergeGroups();
								}
								RemoteManager.saveRemote(newRemote);
								RemoteManager.deleteRemote(remote);
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else if (!obj.has("id")){
							//backup failed for whatever reason
							Analytics.sendAppEvent("error", "backup", "", "", responseBody, "", "");
							failedBackups += remote.getName() + ", ";
						}
					} catch (Exception e) {
						e.printStackTrace();
						failedBackups += remote.getName() + ", ";
					}
				}
				
				h.post(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						// Both outcomes close the activity after the popup is confirmed.
						if (failedBackups.trim().length() == 0) {
							showPopupMessage("Backup Complete", "All good", new ConfirmPopupInterface() {
								@Override
								public void ok() {
									finish();
								}
							});
						} else {
							showPopupMessage("Failed to backup some remotes: \n" + failedBackups, "Unknown error backing up your remotes. Please send us an email at support@mail.example containing your login email if you wish to get this resolved.",
									new ConfirmPopupInterface() {
										@Override
										public void ok() {
											finish();
										}
									});
						}
					}
				});
			}
		}.start();

	}

	/**
	 * Records the purpose in action, then connects when there is no stored failure, or replays the
	 * stored failure's resolution. If the resolution intent cannot be sent, the stored failure is
	 * dropped and a plain connect follows.
	 */
	private void initGoogleLogin(int purpose) {
		action = purpose;
		if (!mPlusClient.isConnected()) {
			if (mConnectionResult == null) {
				mPlusClient.connect();
			} else {
				// trying to resolve the connect intent
				try {
					mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mConnectionResult = null;
					mPlusClient.connect();
				}
			}
		} else {
			Log.e(TAG, " already connected ");
		}
	}

	/**
	 * Inflates the layout, binds the views, masks the password field and prefills the username
	 * saved by manualLogin. The info text is chosen from mode, so mode must already be set.
	 */
	public void setContentView() {
		setContentView(R.layout.backup_restore);

		RelativeLayout parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

		executeButton = (MaterialButton) findViewById(R.id.executeButton);

		loginGoogle = (MaterialButton) findViewById(R.id.googlePlusLogin);
		loginUsername = (FloatLabelEditText) findViewById(R.id.login_username);
		loginPassword = (FloatLabelEditText) findViewById(R.id.login_password);
		loginPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginUsername.setText(retrieveStringFromPreff("login_username"));

		executeButton.setTheme(ApplicationContext.getApplicationExecGreen());
		loginGoogle.setTheme(ApplicationContext.getApplicationRecordButtonTheme());

		if (mode == MODE_BACKUP) {
			((TextView) findViewById(R.id.content_info)).setText(getString(R.string.backup_backup_text));
		}
		if (mode == MODE_RESTORE) {
			((TextView) findViewById(R.id.content_info)).setText(getString(R.string.backup_rest_text));
		}
		executeButton.setOnClickListener(this);
		loginGoogle.setOnClickListener(this);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * For wifi remotes, each item whose parent_remote_id matches the remote's id gets code1
	 * converted with fromIosCode. A null result keeps the old code.
	 */
	private void fixSonosRemoteIfNeeded(Remote rem) {
		if (rem.getType().equals(Remote.Type.wifi)) {
			for (Item item : rem.getItems()) {
				if (item.getParent_remote_id().equals(rem.getId())) {
					String newCode = SonosWifiRemote.fromIosCode(item.getCode1());
					if (newCode != null) {
						item.setCode1(newCode);
					}
				}
			}
		}
	}

	/**
	 * Posts udid, token and a JSON map of file name to raw file content to Globals.BACKUP. It
	 * returns 0 only when the server reports "error", and -1 both on success and on exceptions.
	 */
	public int doOldBackup(String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ApplicationContext.getUDID());
		params.put("token", token);
		HashMap<String, String> remotes = retrieveAllRemotes();
		try {
			String remotesJson = ApiConnect.mapper.writeValueAsString(remotes);
			params.put("remotes", remotesJson);
			String result = HttpConnectionUtils.doPost(params, Globals.BACKUP);

			JSONObject obj = new JSONObject(result);
			if (obj.getString("result").equals("error")) {
				Log.e("#det", obj.getString("detail") + " ");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	

}
