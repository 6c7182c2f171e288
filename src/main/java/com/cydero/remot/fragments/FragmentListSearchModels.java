/*
 * Lets the user search or list remote-control models for a preset brand and type, pick one, and
 * then fetch, save and open its remote for testing. onCreateView wires the views and starts a
 * background flow query, buildUi attaches the search, editor and list-click handlers on every
 * onStart, and doSearch fills the static MODELS_DATA list and the adapter from an API callback.
 * Picking a model goes through initPrepareScreen, which settles the IR blaster before
 * retrieveAndSaveRemote downloads the codes, saves the Remote and launches RemoteActivity through
 * goToRemoteActivity. setBrand and setType are read by the flow query started in onCreateView and
 * by every search, so they need to be set before the view is created.
 */
package com.cydero.remot.fragments;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.Search;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ErrorUtils;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.GoagalAnalytics;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.SearchModelAdapter;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.util.Debug;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class FragmentListSearchModels<T> extends BaseFragment
{

	/**
	 * Static, so the latest result list is shared by every instance of this fragment; list clicks
	 * and refreshCurrentModel index into it by position, so it has to hold the same list the
	 * adapter shows.
	 */
	public static ArrayList<Model> MODELS_DATA;
	/**
	 * Model under test: set by a list click, set to the first entry on the skip-testing path, or
	 * advanced by refreshCurrentModel; its id, version and repeat count feed the download and the
	 * test launch.
	 */
	public Model		CURRENT_MODEL;
	SearchModelAdapter	adapter;
	/**
	 * Blaster whose id setDefaultParameters stamps on every downloaded Item; it stays null until
	 * initPrepareScreen assigns one.
	 */
	IRCommunication		irBlaster	= null;
	/**
	 * Maps each listed model id to whether it has been opened for testing; doSearch replaces it
	 * and seeds every result with false, and goToRemoteActivity sets the current id to true.
	 */
	HashMap<String, Boolean>	mapTestedModels	= new HashMap<String, Boolean>();
	
	
	private View root;
	private String brand;
	private String type;
	
	private ListView list;
	
	private Search activity;
	
	private TextView noResults;
	
	
	/**
	 * Looks views up inside the inflated layout, so it only works once onCreateView has assigned
	 * root.
	 */
	public View findViewById(int id)
	{
		return root.findViewById(id);
	}
	
	@Override
	public void onBackPressed() {
		Debug.d("MODELS BACK GO TO BRANDS");
		hideKeyboard();
		Search searchAct = (Search)getActivity();
		searchAct.setFragmentBrands();		
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_search_models, null);		
		
		list = (ListView) findViewById(R.id.list);
		
		noResults = (TextView) findViewById(R.id.noResults);
		// The host Search activity is kept for the API callbacks, which show and dismiss the
		// loading indicator on it.
		activity = (Search) getContext();
		
		noResults.setTypeface(BaseActivity.tf);
		// Tapping the no-results text or the hint layout lists every model of the brand instead of
		// running the typed query.
		noResults.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doSearch(Search.MODELS_ALL);
			}
		});
		
		// skipTesting starts its request on a background thread and returns right away; that
		// thread later writes its answer into shouldSkipTesting directly and may start the full
		// listing itself.
		shouldSkipTesting = skipTesting();
		
		((Search)getActivity()).hintLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doSearch(Search.MODELS_ALL);
			}
		});
		
		((Search)getActivity()).actionBarCancel.setOnClickListener(new View.OnClickListener() {
			
			// Cancel only clears the typed text; it does not run a new search.
			public void onClick(View v) {
				((Search)getActivity()).actionBarEditName.setText("");
			}
		});
		
		return root;
	}

	/**
	 * The field is focused first because showSoftInput opens the keyboard for a view that has
	 * focus.
	 */
	public void showKeyboard() {
		Debug.d("SHOW KEYBOARD");
		((Search)getActivity()).actionBarEditName.requestFocusFromTouch();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(((Search)getActivity()).actionBarEditName, 0);
	}
	
	public void hideKeyboard() {
		Debug.d("DISMISS KEYBOARD");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((Search)getActivity()).actionBarEditName.getWindowToken(), 0);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The keyboard opens as soon as the view exists so a model name can be typed at once.
		showKeyboard();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start because onStop and onDetach remove the editor listener from the
		// shared action-bar field; this puts it back when the fragment is visible again.
		buildUi();
	}
	
	@Override
	public void onStop() 
	{
		// Without this the shared action-bar field would keep calling doSearch here while the
		// fragment is stopped.
		getContext().actionBarEditName.setOnEditorActionListener(null);		
		super.onStop();
	}

	@Override
	public void onDetach() {
		getContext().actionBarEditName.setOnEditorActionListener(null);
		super.onDetach();
	}
	
	private void buildUi() 
	{		
		if(getContext() == null)
			return;
		
		((Search)getActivity()).actionBarSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doSearch(getContext().actionBarEditName.getText().toString().trim());
			}
		});
		
		getContext().actionBarEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// Time of the last handled editor action; an action within 1000 ms of it returns false
			// and starts nothing, so several actions from one key press run one search. Example:
			// actions at 0 ms and 300 ms give one search; a third at 1200 ms gives a second.
			long	lastEventTime	= 0;
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if((System.currentTimeMillis() - lastEventTime) < 1000)
					return false;
				
				lastEventTime = System.currentTimeMillis();
				doSearch(getContext().actionBarEditName.getText().toString().trim());		
				return true;
			}
		});
				
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView< ? > parent, View view, int pos, long id) 
			{
				// The adapter highlights the tapped row, and CURRENT_MODEL is read from
				// MODELS_DATA at the same position, which holds because the adapter was built from
				// that same list.
				adapter.setCurrentPos(pos);
				adapter.notifyDataSetChanged();
				CURRENT_MODEL = MODELS_DATA.get(pos);				

				initPrepareScreen();
			}
		});

		ColorDrawable colorDr = new ColorDrawable();
		colorDr.setColor(getResources().getColor(R.color.divider));
		list.setDivider(colorDr);
		list.setDividerHeight((int) getResources().getDimension(R.dimen.divider_list));
	}
	
	
	/**
	 * Request code for the test launch; the launch goes through getActivity(), so the result
	 * reaches the host activity's onActivityResult, not this fragment's empty one.
	 */
	public final static int REQUEST_TESTDEVICE = 103;
	public final static int RESULT_TESTDEVICE_FAIL = 203;
	public final static int RESULT_TESTDEVICE_SUCCESS = 204;
	private void goToRemoteActivity() 
	{
		// Marks the current model as tested before launching, so shouldReport counts it as done.
		mapTestedModels.remove(CURRENT_MODEL.getId());
		mapTestedModels.put(CURRENT_MODEL.getId(), true);
		Intent remote = new Intent(getActivity(), RemoteActivity.getIntentClass(getContext()));
		remote.putExtra("id", CURRENT_MODEL.getId());
		remote.putExtra("version", CURRENT_MODEL.getVersion());
		remote.putExtra("testing", true);
		remote.putExtra("testingBrand", brand);
		// showReport is added only when every listed model has been tested. Example: with 3
		// results, after the second launch one entry is still false, so no report; on the third
		// launch all are true.
		if(shouldReport())
		{
			remote.putExtra("showReport", true);			
			Debug.d("SHOOULD REPORT TRUE");
		}
		// remotesNo carries how many models the last search returned.
		remote.putExtra("remotesNo", MODELS_DATA.size());
		
		getActivity().startActivityForResult(remote, REQUEST_TESTDEVICE);
		getContext().dismissLoading();
	}
	
	/**
	 * True when no entry in mapTestedModels is false, including when the map is empty.
	 */
	boolean shouldReport() 
	{
		boolean result = true;
		for(String key: mapTestedModels.keySet()) 
		{			
			if(! mapTestedModels.get(key)) 
			{
				result = false;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Runs a text search or, for Search.MODELS_ALL, a full listing for the current brand and type;
	 * results arrive later in the callback below.
	 */
	public <T> void doSearch(String model) 
	{
		activity.showLoading();
		// A fresh map per search keeps tested flags from an earlier result list out of
		// shouldReport.
		mapTestedModels = new HashMap<String, Boolean>();
		
		// An empty query shows a popup and sends no request.
		if (model.length() == 0) 
		{
			hideKeyboard();
			showPopupMessage(getString(R.string.information), "Please enter a model name or number", null);
			
			getContext().dismissLoading();
			return;
		}
		
		// The full-text search endpoint is the default; MODELS_ALL switches to the plain models
		// endpoint.
		String apicall = Globals.MODEL_FULL_SEARCH;
		TypeReference<ArrayList<Model>>  typeRefModels = new TypeReference<ArrayList<Model>>(){};
		
		// The raw alias lets the callback be typed ApiCallback<T> while parsing still targets
		// ArrayList<Model>; onSuccess casts the entity back.
		@SuppressWarnings("rawtypes")
		TypeReference typeAM = typeRefModels;
		
		
		if(model.equals(Search.MODELS_ALL)) 
		{
			apicall =  Globals.MODELS;

			Analytics.sendUserEvent("navigation", "add_remote", "viewed_all_models", "", brand,"", "");
		}
		else 
		{
			Analytics.sendUserEvent("navigation", "add_remote", "searched_remote", "", brand, model, "");
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("brand", brand);
		params.put("model", model);
	
		// A fixed version string is sent with every search, not the installed app's version code.
		String version = "380";
		
		params.put("version", version);
		

		ApiConnect.retrieveAndParse(apicall, params, typeAM, new ApiCallback<T>() 
		{
			@Override
			public void onError(GeneralException ex) 
			{
				activity.dismissLoading();
				
				// The error popup is shown only while the fragment is attached, and any exception
				// from showing it is swallowed.
				if (!isDetached())
					try 
					{
						showPopupMessage(ErrorUtils.retrieveMessageFromErr(ex), FragmentListSearchModels.this.getString(R.string.err_title_err), null);
					} 
					catch (Exception e) {}
			}
			
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(T entity)
			{
				MODELS_DATA = (ArrayList<Model>) entity;
				
				// Every returned model starts as untested.
				if (MODELS_DATA != null)
					for (Model m: MODELS_DATA)
					{
						mapTestedModels.put(m.getId(), false);
					}
				
				// A typed search with no results falls back once to the full listing; if that is
				// empty too, the no-results text is shown. Example: "abc" returns nothing,
				// doSearch(MODELS_ALL) runs, returns nothing, noResults becomes visible; recursion
				// stops because the second call already uses MODELS_ALL.
				if(MODELS_DATA == null || MODELS_DATA.size() == 0) 
				{
					Search activity = (Search)FragmentListSearchModels.this.getContext();
					if(activity != null && !model.equals(Search.MODELS_ALL))
						doSearch(Search.MODELS_ALL);
					else if(activity != null)
					{
						activity.dismissLoading();
						noResults.setVisibility(View.VISIBLE);
					}
					return;
				}
				
				if(MODELS_DATA.size() >= 1)
				{
					// The adapter wraps the same list object as MODELS_DATA, so list positions and
					// data indices line up.
					adapter = new SearchModelAdapter<T>(activity, (List<Model>) entity);
					Debug.d("BEFORE SET LIST SIZE ADAPTER " + ((ArrayList<Model>) entity).size());
					list.setAdapter(adapter);					
					activity.dismissLoading();
					// When the server allows skipping tests on a full listing, the first model is
					// preselected and initPrepareScreen below starts its download without a tap.
					if(model.equals(Search.MODELS_ALL) && shouldSkipTesting) 
					{
						CURRENT_MODEL = MODELS_DATA.get(0);
						adapter.setCurrentPos(0);
						adapter.notifyDataSetInvalidated();						
						list.setSelection(0);
					}					
					
					// The hint is hidden once results exist; failures, for example with no
					// activity, are ignored.
					try{((Search)FragmentListSearchModels.this.getActivity()).hintLayout.setVisibility(View.GONE);}catch(Exception ex){}
					
					if(MODELS_DATA.size() == 0)
						noResults.setVisibility(View.VISIBLE);
					else
						noResults.setVisibility(View.GONE);
					
					getContext().dismissLoading();
					
					if(model.equals(Search.MODELS_ALL) && shouldSkipTesting)
						initPrepareScreen();
				}
			}
		});
	}
	
	/**
	 * Written on the UI thread by onCreateView and on a background thread by skipTesting.
	 */
	private boolean	shouldSkipTesting;
	
	
	/**
	 * Asks the decide-flow endpoint, on a background thread, whether testing can be skipped for
	 * this brand and type, reading the boolean skip_testing from the JSON reply. True starts the
	 * full listing, which keeps the loading indicator up until doSearch dismisses it; false
	 * dismisses it now. Any failure, such as a network error or a missing key, only dismisses
	 * loading and leaves the flag unchanged.
	 */
	private boolean skipTesting() {
		
		getContext().showLoading();
		
		Thread t = new Thread(){
			
			@Override
			public void run() {
				
				
				try
				{
					String url = Globals.RETRIEVE_MODELS_DECIDE_FLOW + "?brand=" + URLEncoder.encode(brand) + "&type=" + URLEncoder.encode(type);
					String response = HttpConnectionUtils.readFromUrl( url );
					
					JSONObject root = new JSONObject(response);
					boolean result = root.getBoolean("skip_testing");
					
					shouldSkipTesting = result;
					if(shouldSkipTesting) 
					{
						doSearch(Search.MODELS_ALL);
					}
					else
					{
						getContext().dismissLoading();
					}
					
				}catch(Exception ex) {
					ex.printStackTrace();
					activity.dismissLoading();
				}
			}
		};
		t.start();
		return shouldSkipTesting;
	}
	
	
	public void setBrand(String brand) 
	{
		this.brand = brand;
	}



	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Moves CURRENT_MODEL to the next entry, wrapping from the last to the first, then downloads
	 * its remote. Example: with 3 models, index 2 goes to 0 and index 0 goes to 1; a model not in
	 * the list gives indexOf -1, so index 0 is picked.
	 */
	public void refreshCurrentModel() {
		int size = MODELS_DATA.size();
		int currentINdex = MODELS_DATA.indexOf(CURRENT_MODEL);		
		

		Logger.d("TEST NEXT " + CURRENT_MODEL.getModel());
		if(currentINdex == size -1) 
		{
			CURRENT_MODEL = MODELS_DATA.get(0);
		}
		else 
		{
			CURRENT_MODEL = MODELS_DATA.get(currentINdex + 1);
			Logger.d("RIGHT NEXT # 3 " + CURRENT_MODEL.getModel());
		}
		
		// The adapter exists only after a successful search in this instance, while MODELS_DATA is
		// static and can be filled without it.
		if(adapter != null) 
		{
			adapter.setCurrentPos(MODELS_DATA.indexOf(CURRENT_MODEL));
			adapter.notifyDataSetInvalidated();
			list.setSelection(MODELS_DATA.indexOf(CURRENT_MODEL));
		}
							
		retrieveAndSaveRemote();
		
	}
	
	
	/**
	 * Sends the model id, version, repeat count, app version and layout and grid sizes to
	 * CODES_V2; on success it parses a Remote, stamps the blaster id on each Item, saves it,
	 * registers the device in the background, updates the stored counters and launches the test.
	 */
	private void retrieveAndSaveRemote()
	{	
		Logger.d("## FragmentListSeachModels retrieve and save remote id: " + CURRENT_MODEL.getId());
		getContext().showLoading();
			
		int gridWidthCells = ApplicationContext.getMinGridCells();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", CURRENT_MODEL.getId());
		params.put("version", "" + CURRENT_MODEL.getVersion());
		params.put("repeatCount", "" + CURRENT_MODEL.getRepeatCount());
		
		try
		{
			PackageInfo pInfo;
			// app_ver comes from the installed version code, with a fixed string if the package
			// lookup fails.
			pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			params.put("app_ver", "" + pInfo.versionCode);
		}
		catch (Exception e1)
		{
			params.put("app_ver", "394");
		}
		
		params.put("layout_type", ApplicationContext.getDefaultLayoutType());
		params.put("grid_size", "" + gridWidthCells);
		params.put("grid_height", "" + ApplicationContext.getScreenHeightInCells());
		

		ApiConnect.retrieveData(Globals.CODES_V2, params, new ApiCallback<String>()
		{
			@Override
			public void onError(GeneralException ex) 
			{
				Logger.d("error " + ex.getClass().toString());
				getContext().dismissLoading();
				showPopupMessage(ErrorUtils.retrieveMessageFromErr(ex), FragmentListSearchModels.this.getString(R.string.err_title_err), null);
			}
		
			@Override
			public void onSuccess(String entity)
			{
				// On screens wider than 600 dpi the default button cell is 5 high by 8 wide while
				// the response is parsed and saved; each exit path below puts it back to 4 by 6.
				if(ApplicationContext.SCREEN_WIDTH_DPI > 600) 
				{
					ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT = 5;
					ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH = 8;					
				}
				
				Remote remoteObj = null;
				
				try
				{
					// setDefaultParameters reads irBlaster, which each path in initPrepareScreen
					// assigns before calling this method.
					remoteObj = ApiConnect.mapper.readValue(entity, Remote.class);
					
					for(Item fct: remoteObj.getItems()) 
					{
						setDefaultParameters(fct);
					}
					
					// A blank name only raises a popup; the remote is still saved and launched.
					if(remoteObj.getName().trim().length() == 0)
					{
						showPopupMessage(FragmentListSearchModels.this.getString(R.string.err_strangeERR), FragmentListSearchModels.this.getString(R.string.err_title_err), null);
					}
				}
				catch (Exception e)
				{
					// Any parse failure logs the raw response, restores the cell size and stops
					// before saving.
					Log.e("bad server response", entity);
					e.printStackTrace();
					ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT = 4;
					ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH = 6;
					getContext().dismissLoading();
					showPopupMessage(FragmentListSearchModels.this.getString(R.string.err_parse), FragmentListSearchModels.this.getString(R.string.err_title_err), null);
					return;
				}


				try
				{   
					// A failure in the analytics call or the save shows the storage error and
					// stops, so nothing is launched.
					GoagalAnalytics.get(getActivity()).sendAppEvent("saved_remote", "" + CURRENT_MODEL.getId());
					RemoteManager.saveRemote(remoteObj);						
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT = 4;
					ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH = 6;
					getContext().dismissLoading();
					showPopupMessage(FragmentListSearchModels.this.getString(R.string.err_internalStorage), FragmentListSearchModels.this.getString(R.string.err_title_err), null);

					return;
				}
				
				
				// After a successful parse and save the cell size goes back to 4 high by 6 wide.
				ApplicationContext.DEFAULT_BUTTON_CELL_HEIGHT = 4;
				ApplicationContext.DEFAULT_BUTTON_CELL_WIDTH = 6;
				
				// Device registration with ADD_DEVICE runs on its own thread so the launch does
				// not wait for it; failures are only printed, and version is left out if the
				// package lookup fails.
				new Thread() 
				{
					@Override
					public void run()
					{
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("device", CURRENT_MODEL.getId());
						params.put("email", ApplicationContext.getEmail(getActivity()));
						params.put("repeat", "" + CURRENT_MODEL.getRepeatCount());
						
						try
						{
							PackageInfo pInfo;
							pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
							int version = pInfo.versionCode;
							params.put("version", "" + version);
						}
						catch (Exception e1)
						{}
						
						
						try
						{
							HttpConnectionUtils.doPost(params, Globals.ADD_DEVICE);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
				
				
				// The stored remote count goes up by one and the saved remote's id is recorded as
				// last used.
				putIntToPreff(Globals.FAIRY_NO_REMOTES, ((BaseActivity) getActivity()).retrieveIntFromPreff(Globals.FAIRY_NO_REMOTES) + 1);
				putStringToPreff(Globals.FAIRY_PREFF_LASTUSED_ID, remoteObj.getId());
				
				goToRemoteActivity();
				getContext().dismissLoading();
				
				Analytics.sendUserEvent("config", "test_remote", "ir", "", remoteObj.getOriginal_remote_id(), remoteObj.getName(), "");
			}

		});
	}
	
	
	/**
	 * Requires irBlaster to be set; every Item of the remote gets that blaster's id.
	 */
	public void setDefaultParameters(Item fct) 
	{
		fct.setIr_blaster_id(irBlaster.getId());
	}
	
	
	@Override
	public void onPause() 
	{
		Logger.d("MODELS FRAGMENT IN PAUSE");
		
		super.onPause();
		
	}
		
	/**
	 * With exactly one blaster it is used directly, and an AnyMoteIR one must be connected or
	 * authorized first; with zero or several blasters a picker fragment is shown and the download
	 * starts only once one is chosen.
	 */
	public void initPrepareScreen() 
	{
		
		Collection<IRCommunication>	alBlasters	= IRFactory.getAllBlasters(true);
		if (alBlasters.size() == 1)
		{
			irBlaster = alBlasters.iterator().next();
			
			if(irBlaster instanceof AnyMoteIR)
			{
				AnyMoteIR anymote = (AnyMoteIR) irBlaster;
				if(anymote.getAnymoteDevice().isConnected()) 
				{
					retrieveAndSaveRemote();
				}
				else 
				{
					getContext().showLoading("connecting to " + anymote.getName() + "...");
					// Authorization success shows a toast and starts the download; failure
					// dismisses loading and shows a popup, so no remote is fetched.
					anymote.checkAuthorization(new AnyMoteIR.AuthorizationCheckListener() {					
						public void onAuthorizationOk()
						{						
							Toast.makeText(getActivity(), "AnyMote Home connected!", Toast.LENGTH_SHORT).show();
							retrieveAndSaveRemote();
						}					
						public void onAuthorizationFail(OnConnectionEventListener.Reason reason) 
						{
							getContext().dismissLoading();
							showPopupMessage(getString(R.string.anymote_not_authorized), FragmentListSearchModels.this.getString(R.string.information), null);
						}
					});
					
				}
			}
			else 
			{						
				retrieveAndSaveRemote();
			}
		}
		else 
		{
			

			// The picker replaces the secondary container; commit only schedules the transaction,
			// so the listener set next is in place before the picker can report a choice.
			FragmentPickBlaster pickBlasterFragment = new FragmentPickBlaster();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			
			fragmentTransaction.replace(((Search)getActivity()).getSecondaryFragmentContainerId(), pickBlasterFragment).commit(); 
			pickBlasterFragment.setBlasterSelectedListener(new IrBlasterSelectorListener() 
			{
				// Cancelling leaves irBlaster unchanged and downloads nothing.
				public void onCancel() {
					//do nothing...
				}
				
				public void onBlasterSelected(IRCommunication device)
				{
					// The chosen blaster is stored through IRFactory before its id is stamped on
					// the downloaded items.
					irBlaster = device;
					IRFactory.saveBlaster(irBlaster);

					retrieveAndSaveRemote();
				}
			});			
		}
	}
}
