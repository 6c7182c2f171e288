/*
 * Lets the user unlock the app's pro features with an email and a license key. The submit handler
 * checks the input, then validateLicense posts the email, key, platform and this device's id to
 * the license endpoint on a worker thread. A JSON reply with status 0 turns on external blasters
 * and permanent pro, both in ApplicationContext and in preferences, then closes the screen. Any
 * other status shows the server's message, and any exception shows a connection error.
 */
package com.cydero.remot;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.HashMap;

import org.json.JSONObject;

public class LicenseActivity extends BaseActivity {
	EditText editEmail;
	EditText editLicenseKey;
	MaterialButton submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		initLayout();
		// Prefills the email only when a non-blank one is stored.
		String email = ApplicationContext.getEmail(this);
		if (email != null && email.trim().length() > 0) {
			editEmail.setText(email);
		}

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed and lowercased before validation; the key gets the same
				// treatment, so both are sent in lower case.
				String email = editEmail.getText().toString().trim()
						.toLowerCase();
				if (!Utils.isValidEmail(email)) {
					showPopupMessage(
							"Entered email address is not valid. Please try again.",
							getString(R.string.error), null);
				} else {
					String license = editLicenseKey.getText().toString()
							.trim().toLowerCase();
					// An empty key stops here with a popup, so validateLicense is never called
					// without one.
					if (license.length() == 0) {
						showPopupMessage("Please enter a license key.",
								getString(R.string.error), null);
					} else {
						validateLicense(email, license);
					}
				}
			}
		});
	}

	private void validateLicense(String email, String license) {
		showLoading();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("key", license);
		params.put("type", "android");
		params.put("udid", ApplicationContext.getUDID());
		// The request runs off the UI thread; success, rejection and failure each call
		// dismissLoading, so the indicator from showLoading is always cleared.
		new Thread() {
			@Override
			public void run() {
				try {
					String result = HttpConnectionUtils.doPost(params,
							Globals.LICENSE_VERIFY);
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					// message is read before the status branch, so a reply lacking either field
					// throws and is reported as a connection error.
					final String message = json.getString("message");
					if (status == 0) {
						// The flags are set in memory and also written as preference strings
						// through putStringToPreff.
						ApplicationContext.useExternalBlasters = true;
						ApplicationContext.permanentlyPro = true;
						putStringToPreff("use_external_blasters", "true");
						putStringToPreff("permanently_pro", "true");
						h.post(new Runnable() {
							public void run() {
								dismissLoading();
								Toast.makeText(LicenseActivity.this,
										"Upgrade successful!",
										Toast.LENGTH_LONG).show();
								finish();
							}
						});
					} else {
						h.post(new Runnable() {
							public void run() {
								dismissLoading();
								Toast.makeText(LicenseActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (final Exception ex) {
					h.post(new Runnable() {
						public void run() {
							dismissLoading();
							showPopupMessage(
									getString(R.string.err_internet),
									getString(R.string.err_title_err), null);
						}
					});
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public void setContentView() {
		setContentView(R.layout.license_check);
	}

	private void initLayout() {
		findViewById(R.id.txtt1);
		TextView desc1 = (TextView) findViewById(R.id.desc1);
		desc1.setTypeface(tf_bold);
		TextView desc2 = (TextView) findViewById(R.id.desc2);
		desc2.setTypeface(tf_bold);
		editEmail = (EditText) findViewById(R.id.email);
		editLicenseKey = (EditText) findViewById(R.id.edit);
		submit = (MaterialButton) findViewById(R.id.submit);

		setHasActionBar(true);
		enableActionBarSimple("Use License Key");
		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
		// The back arrow behaves like the system back button.
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
