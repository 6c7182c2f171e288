/*
 * Lets the user pick an installed app that has a launch intent, from a list sorted by app label.
 * The list is built on a low-priority thread and then posted to the adapter. A tap returns an Item
 * with action type special, code1 "action_open_app", the app's label as function and its package
 * name as code2. The result code is RESULT_TASKS when the ORIGIN extra equals ORIGIN_TASKS and
 * Globals.RESULT_ALLCODES otherwise. The back arrow returns the same code with an empty intent.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsListActivity extends BaseActivity {
	WifiDeviceAdapter adapter;
	ListView layoutList;
	RelativeLayout parent;
	/**
	 * Intent extra key; the value ORIGIN_TASKS selects RESULT_TASKS as the result code.
	 */
	public static String ORIGIN = "origin";
	public static String ORIGIN_TASKS = "tasks";
	public static int RESULT_TASKS = 123456;
	String wifiAction;
	/**
	 * Replaced by the loader thread. The same list object is handed to the adapter, so a tap
	 * position indexes the list that is shown.
	 */
	List<ApplicationInfo> appsOnDevice = new ArrayList<ApplicationInfo>();
	/**
	 * Filled lazily by onCreate, the click handler or the comparator, whichever runs first.
	 */
	PackageManager pm;
	StringBuilder sb = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView(R.layout.apps_list_actiivty);
		initActionBar();
		actionBarTitle.setText(getString(R.string.apps_list_title));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checked for null first because callers may leave the ORIGIN extra out.
				if(getIntent().getStringExtra(ORIGIN)!=null && getIntent().getStringExtra(ORIGIN).equals(ORIGIN_TASKS)) {
					setResult(RESULT_TASKS, new Intent());
				} else {
					setResult(Globals.RESULT_ALLCODES, new Intent());
				}
				finish();
			}
		});
		
		if(getIntent().getStringArrayExtra("action_wifi")!=null) {
			wifiAction = getIntent().getStringExtra("action_wifi");
		}
		adapter = new WifiDeviceAdapter(this);
		layoutList = (ListView) findViewById(R.id.listRemotes);
		layoutList.setAdapter(adapter);
		layoutList.setDivider(null);
		
		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		// The load starts before pm is set here, so AppInfoCompare assigns pm itself when it is
		// still null.
		getAppsOnDevice();
		if(pm==null) pm = getPackageManager();
		layoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(pm==null) pm = getPackageManager();
				Item func = new Item();
				func.setId(Utils.randomId());
				func.setAction_type(Item.ActionType.special);
				func.setCode1("action_open_app");
				// Appending "" turns the CharSequence label into a String.
				func.setFunction(pm.getApplicationLabel(appsOnDevice.get(position))+"");
				func.setCode2(appsOnDevice.get(position).packageName);
				Intent setResultIntent = new Intent();
				setResultIntent.putExtra("function", func);
				if(getIntent().getStringExtra(ORIGIN)!=null && getIntent().getStringExtra(ORIGIN).equals(ORIGIN_TASKS)) {
					setResult(RESULT_TASKS, setResultIntent);
				} else {
					setResult(Globals.RESULT_ALLCODES, setResultIntent);
				}
				finish();
			}
		});
	}
	
	private void getAppsOnDevice() {
		showLoading();
		Thread t = new Thread() {
			@Override
			public void run() {
				PackageManager pm = getPackageManager();
				appsOnDevice = getAllInstalledApplications(AppsListActivity.this);
				Logger.d("apps on device no " + appsOnDevice.size());
				// Sorted on the worker thread, before the adapter ever sees the list.
				Collections.sort(appsOnDevice, new AppInfoCompare());
				h.post(new Runnable() {	
					@Override
					public void run() {
						// The adapter gets the list and the list view is refreshed, and only then
						// is loading dismissed.
						adapter.setAppsOnDevice(appsOnDevice);
						adapter.notifyDataSetChanged();
						dismissLoading();
					}
				});
			}	
		};
		// Low priority keeps the package scan from competing with UI work.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Keeps only packages for which the package manager returns a launch intent, so services and
	 * libraries with no launcher entry drop out. With no such app the result is an empty list.
	 */
	public static List<ApplicationInfo> getAllInstalledApplications(Context context) {
		  List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
		  List<ApplicationInfo> launchableInstalledApps = new ArrayList<ApplicationInfo>();
		  for(int i=0; i<installedApps.size(); i++) {
		   if(context.getPackageManager().getLaunchIntentForPackage(installedApps.get(i).packageName) != null)
		    launchableInstalledApps.add(installedApps.get(i));
		  }
		  return launchableInstalledApps;
		 } 
	
	/**
	 * Labels are compared with String.compareTo, so the sort is case-sensitive: "Beta" sorts
	 * before "alpha" because uppercase letters have lower char values.
	 */
	private class AppInfoCompare implements Comparator<ApplicationInfo> {
		@Override
		public int compare(ApplicationInfo x, ApplicationInfo y) {
			if(pm==null)  pm = ApplicationContext.getAppContext().getPackageManager();
			return (pm.getApplicationLabel(x).toString().compareTo(pm.getApplicationLabel(y).toString()));
		}
	}
	
	
	/**
	 * Extends ArrayAdapter<String>, but the count and the rows come from appsOnDevice, not from
	 * the superclass's own item storage.
	 */
	private static class WifiDeviceAdapter extends ArrayAdapter<String> {
		private List<ApplicationInfo> appsOnDevice = new ArrayList<ApplicationInfo>();
		private final BaseActivity activity;
		private PackageManager pm;
		
		public WifiDeviceAdapter(BaseActivity activity) {
			super(activity, R.layout.wifi_row_layout);
			this.activity = activity;
		}

		public void setAppsOnDevice(List<ApplicationInfo> rem) {
			// Keeps the given list reference; callers must call notifyDataSetChanged afterwards.
			this.appsOnDevice = rem;
		}

		@Override
		public int getCount() {
			return appsOnDevice.size();		
		}

		@Override
		public void addAll(Collection collection) {
			for(Object o : collection) {
				add((String) o);
			}
		}
		
		@Override
		public String getItem(int position) {
			String s = null;
			try {
				s =  appsOnDevice.get(position).name;
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			View rowView = convertView;		
			DeviceView sqView;		
			// The first call always inflates a row, so pm is set before any recycled row reaches
			// getApplicationIcon below.
			if (rowView == null) {
				pm =  activity.getPackageManager();
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.wifi_row_layout, null);
				float rowHeight = activity.getResources().getDimension(R.dimen.settings_list_row);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) rowHeight);
				rowView.setLayoutParams(lp);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rowView.setBackgroundDrawable(new MaterialDrawable(getContext(), "rt"));
				} else {
					rowView.setBackground(new MaterialDrawable(getContext(), "rt"));
				}
				
				sqView = new DeviceView();
				sqView.title = (TextView) rowView.findViewById(R.id.title);						
				sqView.eye = (TextView) rowView.findViewById(R.id.eye);
				sqView.eye.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
				sqView.eye.setTextSize(24);
				AppIcons.setIcon(sqView.eye, "\uf108");
				// The holder is stored in the row's tag so recycled rows skip the findViewById
				// lookups.
				rowView.setTag(sqView);
			} else {
				sqView = (DeviceView) rowView.getTag();
			}
			
			int paddingLeft = ApplicationContext.toPx(5);
			int paddingTop = ApplicationContext.toPx(3);
			Drawable icon = pm.getApplicationIcon(appsOnDevice.get(position));
			if(icon!=null) {
				// The app icon is inset inside the eye view, and its text is emptied so only the
				// drawable shows.
				InsetDrawable inst = new InsetDrawable(icon, paddingLeft, paddingTop, paddingLeft, paddingTop);
				sqView.eye.setBackgroundDrawable(inst);
				sqView.eye.setText("");
			}
			
			sqView.title.setText(pm.getApplicationLabel(appsOnDevice.get(position)));
			sqView.title.setTypeface(FONT_MEDIUM);
			sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_row_size));
			return rowView;
		}
		
		/**
		 * View holder cached in each row's tag.
		 */
		protected class DeviceView {
			protected TextView title;
			protected TextView eye;
		}
	}
	
	private class WifiConfigComparator implements Comparator<WifiConfiguration> {
		@Override
		public int compare(WifiConfiguration x, WifiConfiguration y) {
			return (x.SSID.compareTo(y.SSID));
		}
	}
}
