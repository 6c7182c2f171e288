/*
 * Screen where the user describes a new remote to record by device type, brand and model, picks a
 * TV or grid layout, and then chooses an IR blaster. onCreate builds the views and starts an
 * asynchronous fetch of a type-to-brands map, which fills two autocomplete dropdowns. Submit runs
 * saveRemote, which checks the three fields, builds a RemoteObj, converts it to a Remote and asks
 * an upload opt-in question. Either answer leads to pickBlasterForRecord, whose picker callback
 * attaches an IR config and calls goToRemoteRecord. That method saves the remote and opens the
 * remote screen in record mode. The styleTv and styleGrid flags are shared state, kept in step by
 * the checkbox listener and read by saveRemote.
 */
package com.cydero.remot.record;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentPickBlaster;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteConfig;
import com.cydero.remot.pojo.RemoteIrConfig;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.material.MaterialButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public class AddRemoteToLearn extends BaseActivity {

	AutoCompleteTextView editType;
	AutoCompleteTextView editBrand;
	EditText editModel;
	CheckBox styleTvCheck;
	CheckBox styleGridCheck;
	MaterialButton submit;

	View.OnFocusChangeListener onEditFocusListener;

	/**
	 * Both flags stay false until a style checkbox changes, and saveRemote then falls back to the
	 * TV style.
	 */
	boolean styleGrid;
	boolean styleTv;

	/**
	 * Anonymous subclass so Jackson keeps the full generic type, a map of device type to brand
	 * names, despite erasure.
	 */
	TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {
	};

	/**
	 * Replaced wholesale by the parsed response in loadAutoCompleteData.
	 */
	HashMap<String, List<String>> data = new HashMap<String, List<String>>();
	ArrayList<String> deviceTypes = new ArrayList<String>();
	ArrayList<String> brands = new ArrayList<String>();
	ArrayList<String> hIds = new ArrayList<String>();
	/**
	 * saveRemote turns each name here into one function with empty codes on the new remote.
	 */
	ArrayList<String> hFuncs = new ArrayList<String>();
	Handler h = new Handler();
	ProgressDialog pd = null;

	/**
	 * Empty until the picker in initPrepareScreen selects a blaster; saveRemote copies whatever
	 * value it holds at that moment onto the RemoteObj.
	 */
	String blasterId = "";

	FloatLabelEditText editTypeFloat;
	FloatLabelEditText editBrandFloat;
	FloatLabelEditText editModelFloat;
	TextView hintDeviceType;
	TextView hintBrandType;
	TextView hintModelType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView(R.layout.learn_remote);
		enableActionBarSimple(getString(R.string.record_remote));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		// initViews must run before the listeners below, because it assigns submit and both
		// checkboxes that they use.
		initViews();
		loadAutoCompleteData();

		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRemote();
			}
		});

		// Keeps the two boxes mutually exclusive. Checking TV sets grid to false, which re-enters
		// this listener for grid; that call sets TV to true, which is already true, so no further
		// callback fires. Unchecking one box checks the other.
		OnCheckedChangeListener onChecked = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reads the grid box at every entry, so the flags end up following its final
				// state.
				setTVStyleState();
				if (buttonView == styleTvCheck) {
					styleGridCheck.setChecked(!isChecked);
				}
				if (buttonView == styleGridCheck) {
					styleTvCheck.setChecked(isChecked ? false : true);
				}
			}
		};
		this.styleTvCheck.setOnCheckedChangeListener(onChecked);
		this.styleGridCheck.setOnCheckedChangeListener(onChecked);

		actionBarHelp.setVisibility(View.VISIBLE);
		actionBarHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * The grid box alone decides the flags, so after each call exactly one of them is true.
	 */
	void setTVStyleState() {
		if (this.styleGridCheck.isChecked()) {
			styleGrid = true;
			styleTv = false;
		} else {
			styleGrid = false;
			styleTv = true;
		}
	}

	/**
	 * Decodes the asset as UTF-8 line by line and appends a newline after every line, so a file
	 * without a trailing newline gains one. On IOException it returns whatever was read before the
	 * failure, which may be empty.
	 */
	public String readFromAssets(String name) {
		StringBuffer buf = new StringBuffer();
		try {
			AssetManager assetManager = getAssets();
			BufferedReader reader = null;
			reader = new BufferedReader(new InputStreamReader(assetManager.open(
					name), "UTF-8"));
			String mLine = reader.readLine();
			while (mLine != null) {
				buf.append(mLine + "\n");
				mLine = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Checks all three fields before stopping, so every empty field is marked at once.
	 * Whitespace-only text counts as empty, but the stored values are not trimmed.
	 */
	public void saveRemote() {
		final String type = this.editType.getText().toString();
		String brand = this.editBrand.getText().toString();
		String model = this.editModel.getText().toString();
		boolean hasError = false;

		if (type.trim().length() == 0) {
			this.editTypeFloat
					.setEditColor(ApplicationContext.getApplicationTheme()
							.getErrorColor());
			hasError = true;
		}
		if (brand.trim().length() == 0) {
			this.editBrandFloat
					.setEditColor(ApplicationContext.getApplicationTheme()
							.getErrorColor());
			hasError = true;
		}
		if (model.trim().length() == 0) {
			this.editModelFloat
					.setEditColor(ApplicationContext.getApplicationTheme()
							.getErrorColor());
			hasError = true;
		}
		
		if (!hasError) {

			// Neither style box has been touched yet, so the TV style is the default.
			if(this.styleTv == false && this.styleGrid == false){
				this.styleTv = true;
			}
			Random rand = new Random();
			// A random int as text, which can be negative: for example, -42 gives the id "-42" and
			// the path "-42.json".
			final String id = "" + rand.nextInt();
			final RemoteObj obj = new RemoteObj();
			obj.setType(type);
			obj.setBrand(brand);
			obj.setModel(model);
			obj.setIs_tv(this.styleTv);
			obj.setHas_numbers(false);
			obj.setName(brand + " " + model);
			obj.setId(id);
			obj.setStatus(9);
			obj.setPathName(id + ".json");
			obj.setIrBlasterId(blasterId);
			// Each function starts with empty codes and hex set to false, ready to be filled by
			// recording.
			if (hFuncs != null && hFuncs.size() > 0) {
				for (String f : hFuncs) {
					RemoteFunction func = new RemoteFunction();
					func.setCode1("");
					func.setFunction(f);
					func.setHex(false);
					func.setCode2("");
					obj.getAll_codes().add(func);
				}
			}
			// The Remote is built here, before the dialog. A yes answer rebuilds it after setting
			// the opt-in, so the picker gets a remote that carries it.
			final Remote rem=MigrationHelper.remoteObjToRemote(obj);
			// Both answers lead to the blaster picker. The only difference is that yes sets
			// autoUpload before the Remote is rebuilt.
			showPopupOkCancel(getString(R.string.upload_remote_optin), getString(R.string.information), new IDialogComm() {
				
				@Override
				public boolean ok() {
					Toast.makeText(AddRemoteToLearn.this, getString(R.string.thank_you), Toast.LENGTH_LONG).show();
					obj.setAutoUpload(true);
					pickBlasterForRecord(MigrationHelper.remoteObjToRemote(obj));
					
					return false;
				}
				
				@Override
				public boolean cancel() {
					pickBlasterForRecord(rem);

					return false;
				}
			}, false, getString(R.string.yes), getString(R.string.no));
		}
	}

	
	/**
	 * Shows the picker in prepareContainer. The listener is set after commit, which runs
	 * asynchronously, so it is in place before the fragment is attached.
	 */
	public void pickBlasterForRecord(final Remote remote){
		final FragmentPickBlaster pickBlasterFragment = new FragmentPickBlaster();
		getFragmentManager().beginTransaction().replace(R.id.prepareContainer, pickBlasterFragment).commit();
		pickBlasterFragment.setBlasterSelectedListener(new IrBlasterSelectorListener() {
			
			@Override
			public void onCancel() {
			}

			@Override
			public void onBlasterSelected(IRCommunication device) {
				// Every recorded remote gets a fresh random config id and the extra "record". Name
				// and MAC are filled only for AnyMoteIR devices; other blasters leave them unset.
				RemoteIrConfig config=new RemoteIrConfig();
				config.setType(RemoteConfig.Type.anymote);
				config.setId(Utils.randomId());
				config.setIr_blaster(device);
				config.setExtra("record");
				if(device instanceof AnyMoteIR){
					AnyMoteIR anymote=(AnyMoteIR)device;
					config.setName(anymote.getName());
					config.setMac(anymote.getAnymoteDevice().getAddress());
				}
				remote.setConfig(config);
				goToRemoteRecord(remote, device.getId());
			}
		});
		
	}
	
	/**
	 * Saves first and stores the path as last used, so the opened activity can find this remote.
	 * finish removes this screen from the back stack.
	 */
	public void goToRemoteRecord(Remote obj, String blasterId) {
		RemoteManager.saveRemote(obj);
		putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, obj.getPathName());
		Intent i = new Intent(this, RemoteActivity.getIntentClass(this));
		i.putExtra("blaster_id", blasterId);
		i.putExtra("record", true);
		startActivity(i);
		finish();
	}

	/**
	 * Fetch runs asynchronously. On error no adapter is set, and the fields still accept free
	 * text.
	 */
	private void loadAutoCompleteData() {
		try {
			ApiConnect.retrieveAndParse(Globals.BRANDS, null,
					this.typeRef,
					new ApiCallback<HashMap<String, List<String>>>() {

						@Override
						public void onError(GeneralException ex) {
						}

						@Override
						public void onSuccess(
								HashMap<String, List<String>> entity) {
							data = entity;
							Set<String> keys = data.keySet();

							// Device types are sorted alphabetically. Brands are merged across all
							// types without duplicates, in first-seen order that follows the map's
							// key iteration. For example, {"TV":["Sony","LG"],"AC":["LG"]} gives
							// types [AC, TV] and each brand only once.
							deviceTypes.addAll(keys);
							Collections.sort(deviceTypes);

							List<String> tmpBrands;
							for (String key : keys) {

								tmpBrands = data.get(key);

								for (String brand : tmpBrands) {
									if (!brands.contains(brand))
										brands.add(brand);
								}

							}

							// Each row is drawn with the theme background and the medium font. A
							// threshold of 1 shows suggestions after the first typed character.
							ArrayAdapter<String> adapterType = new ArrayAdapter<String>(
									AddRemoteToLearn.this,
									android.R.layout.simple_dropdown_item_1line,
									deviceTypes.toArray(new String[deviceTypes
											.size()])) {
								@Override
								public View getView(int position,
										View convertView, ViewGroup parent) {
									TextView v = (TextView) super.getView(
											position, convertView, parent);
									v.setBackgroundColor(ApplicationContext
											.getApplicationTheme()
											.getScreenBgColor());
									v.setTypeface(FONT_MEDIUM);
									return v;
								}
							};

							editType.setAdapter(adapterType);
							editType.setThreshold(1);

							ArrayAdapter<String> adapterBrand = new ArrayAdapter<String>(
									AddRemoteToLearn.this,
									android.R.layout.simple_dropdown_item_1line,
									brands.toArray(new String[brands.size()])) {
								@Override
								public View getView(int position,
										View convertView, ViewGroup parent) {
									TextView v = (TextView) super.getView(
											position, convertView, parent);
									v.setBackgroundColor(ApplicationContext
											.getApplicationTheme()
											.getScreenBgColor());
									v.setTypeface(FONT_MEDIUM);
									return v;
								}
							};

							editBrand.setAdapter(adapterBrand);
							editBrand.setThreshold(1);

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void initViews() {
		findViewById(R.id.parent).setBackgroundColor(
				ApplicationContext.getApplicationTheme().getScreenBgColor());
		// FloatLabelEditText wraps each field; the inner edit is used for input and the wrapper
		// for hints and error colors.
		editTypeFloat = (FloatLabelEditText) findViewById(R.id.deviceType);
		editType = editTypeFloat.getEdit();
		editType.setTypeface(FONT_MEDIUM);
		
		editBrandFloat = (FloatLabelEditText) findViewById(R.id.brandType);
		editBrand = editBrandFloat.getEdit();
		editBrand.setTypeface(FONT_MEDIUM);
		
		editModelFloat = (FloatLabelEditText) findViewById(R.id.modelType);
		editModel = (EditText) editModelFloat.getEdit();
		editModel.setTypeface(FONT_MEDIUM);

		hintDeviceType = editTypeFloat.getLabel();
		hintBrandType = editBrandFloat.getLabel();
		hintModelType = editModelFloat.getLabel();
		// View tag keys must be resource ids, and R.id.action_bar and R.id.action_bar_icon are used
		// here only as those keys: the field's hint, and the field itself as its line.
		editType.setTag(R.id.action_bar, hintDeviceType);
		editType.setTag(R.id.action_bar_icon, editType);

		editBrand.setTag(R.id.action_bar, hintBrandType);
		editBrand.setTag(R.id.action_bar_icon, editBrand);
		editModel.setTag(R.id.action_bar, hintModelType);
		editModel.setTag(R.id.action_bar_icon, editModel);

		// onEditFocused is a field initializer, so it is already set when onCreate calls this
		// method.
		editBrand.setOnFocusChangeListener(onEditFocused);
		editModel.setOnFocusChangeListener(onEditFocused);
		editType.setOnFocusChangeListener(onEditFocused);
		
		editType.setTypeface(FONT_MEDIUM);

		// Must be assigned here, because onCreate attaches the submit listener right after
		// initViews returns.
		submit = (MaterialButton) findViewById(R.id.submit);
		initAllHints();
		styleTvCheck = (CheckBox) findViewById(R.id.styleTvCheck);
		styleGridCheck = (CheckBox) findViewById(R.id.styleGridCheck);
		submit.setTheme(ApplicationContext.getApplicationExecGreen());
		
		// The action bar menu icon closes the screen without saving.
		actionBarMenuIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AddRemoteToLearn.this.finish();
				
			}
		});
		
		// Tapping either row only checks its own box; the shared checkbox listener then unchecks
		// the other one.
		findViewById(R.id.tvClicker1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddRemoteToLearn.this.styleTvCheck.setChecked(true);
				
			}
		});
		findViewById(R.id.gridClicker1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddRemoteToLearn.this.styleGridCheck.setChecked(true);
				
			}
		});
		
		
	}

	

	void animateHint(EditText edit) {
		TextView tag = (TextView) edit.getTag();
	}

	void initAllLines() {

	}
	
	/**
	 * Resets the three float-label hint texts; the focus listener calls this before highlighting
	 * the focused field.
	 */
	void initAllHints() {
		editTypeFloat.setHint(getString(R.string.record_hint_devicetype));
		editBrandFloat.setHint(getString(R.string.record_hint_brand));
		editModelFloat.setHint(getString(R.string.record_hint_model));
	}

	/**
	 * Gray regular text at the small text size. The dimension is converted to pixels and applied
	 * as COMPLEX_UNIT_PX, with 10 px of bottom padding.
	 */
	void initHint(TextView hint) {
		hint.setTextColor(getResources().getColor(R.color.list_item_gray));
		hint.setTypeface(FONT_REGULAR);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources()
				.getDimension(R.dimen.text_small_size));
		hint.setPadding(0, 0, 0, 10);
	}

	void initHint(TextView hint, String text) {
		initHint(hint);
		hint.setText(text);
	}

	/**
	 * Uses the theme's positive popup button color for a focused hint.
	 */
	void onFocusHint(TextView hint) {
		hint.setTextColor(ApplicationContext.getApplicationTheme()
				.getButtonPopupPosColor());
	}

	void onFocusEditText(EditText edit) {
		initHint((TextView) edit.getTag());
	}

	/**
	 * Runs on both focus gain and focus loss, since hasFocus is not checked. It colors the hint
	 * and the field found under the keyed tags set in initViews.
	 */
	View.OnFocusChangeListener onEditFocused = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == editBrand || v == editModel || v == editType) {
				initAllHints();
				((TextView) v.getTag(R.id.action_bar)).setTextColor(Color.GREEN);
				initAllLines();
				((View) v.getTag(R.id.action_bar_icon)).setBackgroundColor(Color.GREEN);
			}
		}

	};
	
	/**
	 * Picker limited by learnOnly. On selection it saves the blaster and keeps its id for
	 * saveRemote. Any exception from removing the picker, such as a commit after the state is
	 * saved, is caught and ignored.
	 */
	public void initPrepareScreen() {

		final FragmentPickBlaster pickBlasterFragment = new FragmentPickBlaster();
		pickBlasterFragment.learnOnly=true;
		getFragmentManager().beginTransaction().replace(R.id.prepareContainer, pickBlasterFragment).commit();
		pickBlasterFragment.setBlasterSelectedListener(new IrBlasterSelectorListener() {
			
			@Override
			public void onCancel() {
			}

			@Override
			public void onBlasterSelected(IRCommunication device) {
				IRFactory.saveBlaster(device);
				blasterId = device.getId();
				try{
					getFragmentManager().beginTransaction().remove(pickBlasterFragment).commit();
				}
				catch(Exception e){}
			}
		});
	}
	
	

}
