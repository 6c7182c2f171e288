/*
 * Lets the user choose a device of one RemoteType, read from the intent's "type" extra, and passes
 * that device to WifiRemoteHelper.verifyAndSaveRemote. onCreate sets rt through getWifiRemote. It
 * then replays the devices cached in ApplicationContext.discoveredWifis for that type and starts a
 * live scan. Both feed one listener, which posts each new device to the Handler, where it joins
 * rmts, the list ListAdapter draws. A tap, the manual IP form, an Apple TV pairing event from the
 * Otto bus, or the fixed LIFX and Nest paths each build a remote and reach the same save call.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.WifiRemoteHelper;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.generic.FreeBoxWifiRemote;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.lifxhttp.LifxHttpWiFiRemote;
import com.cydero.remot.wifi.nest.NestWiFiRemote;
import com.cydero.remot.wifi.ottoevents.AppleTvPairedEvent;
import com.cydero.remot.wifi.philipshue.PhilipsHueWiFiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DiscoverWifiDevice extends BaseActivity
{

    public static Random rand=new Random();
	ListView listViewRemotes;
	WifiRemote remote;
	/**
	 * Created with the activity, so it runs on the thread that built it; every change to rmts from
	 * discovery goes through it.
	 */
	Handler h=new Handler();
	TextView status;
	RemoteType rt;
	/**
	 * The rows shown on screen; ListAdapter holds this same list, so adding here and then calling
	 * notifyDataSetChanged shows a new row, and a row position is an index here.
	 */
	ArrayList<WifiRemote> rmts=new ArrayList<WifiRemote>();
	ListAdapter adapter;
	/**
	 * Replaced by rt.getDefaultPort() in createDefaultPort, which runs near the end of onCreate.
	 */
	int defaultPort=8080;
	public FloatLabelEditText editIp,editPort,editUser,editPass;
	TextView manualDisc,automaticDisc;
	MaterialButton manualIp;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);
        setContentView(R.layout.discover_wifi_device);
        enableActionBarSimple("WIFI WIFI");

        // Must run before anything below touches status or the edit fields, since it looks them
        // up.
        initViews();
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);

        OttoBus.register(this);

        // Set before any path below can reach verifyAndSaveRemote, including the immediate LIFX
        // and Nest saves at the end of onCreate.
        wifiHelper = new WifiRemoteHelper(this);

		listViewRemotes=(ListView) findViewById(R.id.listViewRemotes);
		adapter=new ListAdapter(this, rmts, 0);
		listViewRemotes.setAdapter(adapter);
		
		// Besides building the scanner, this assigns rt; every later use of rt in onCreate depends
		// on it running first.
		remote=getWifiRemote();



        actionBarTitle.setText(rt.toNiceFormat());
		
		// A Freebox needs a user id first; the popup's result starts a separate scan in
		// tryFreeboxConnect, while the general scan below is still started too.
		if(rt.equals(RemoteType.FREEBOX))
		{
			showFreeboxPopup();
		}
		
		ApplicationContext.getUDID();
		
		startLoading();
		status.setText(getString(R.string.wifi_status_prep));
		
		try
		{
			// Start point for the elapsed milliseconds sent in the discovery and manual-add
			// analytics events.
			startDiscoveryTime=System.currentTimeMillis();
			OnWifiDiscoveryListener oondl=new OnWifiDiscoveryListener() {
			@Override
			public void onWifiScanStopped() {
				status.setText(getString(R.string.wifi_status_prep));
				actionBarDismissLoading();
				
			}
			
			@Override
			public void onWifiScanStarted() {
				// The XX marker in the string resource is replaced by the type's display name; an
				// iTunes remote then overwrites it with the pairing text.
				status.setText(getString(R.string.wifi_status_searching).replace("XX",rt.toNiceFormat()));
				if(remote instanceof ITunesWiFiRemote)
				{
					status.setText(getString(R.string.wifi_status_itunes_pairing));
				}
			}
			
			@Override
			public void onWifiScanInterrupted(int errorCode) {
				actionBarDismissLoading();
				// An empty list means nothing was found before the interruption; otherwise the
				// found devices stay selectable and only the stop is reported.
				if(listViewRemotes.getAdapter().isEmpty())
				{
					status.setText(getString(R.string.wifi_status_noremotes));
				}
				else
				{
					status.setText(getString(R.string.wifi_status_searchstoppederr));
				}
				
				
				
			}

            @Override
            public void onWifiRemoteDiscovered(final String ip, final String port, String macAddress, String name, RemoteType type, String extraData) {
                // Analytics failures are swallowed so they cannot stop the device from being
                // listed; the value sent is elapsed milliseconds, e.g. a device found 2500 ms
                // after the start gives "2500".
                try
                {
                    Analytics.sendUserEvent("navigation", "discover_wifi_remotes", rt.name(), "remote_discovered", System.currentTimeMillis() - startDiscoveryTime+"", name, "");
                }
                catch (Exception ex)
                {}

            Debug.d("#DISCOVER SCREEN " + name);

              // The duplicate check and the add both happen inside the posted Runnable, so they
              // see the same state of rmts.
              h.post(new Runnable()
              {
                  @Override public void run()
                  {
                  // Duplicates are matched on IP address alone, here where the list changes; a
                  // second report for a known IP is dropped even if its port or name differs.
                  for(WifiRemote known:rmts)
                  {
                      if(known.getIpAddress().equals(ip))
                      {
                          return;
                      }
                  }

                  // A new remote of the screen's type is built for each row instead of reusing the
                  // scanner; the type argument of the report is not consulted.
                  WifiRemote rmt=rt.createWifiRemote(DiscoverWifiDevice.this);
                  rmt.setIpAddress(ip);
                  // The port arrives as text and must parse as a decimal integer, e.g. "8080"
                  // becomes 8080.
                  rmt.setPort(Integer.parseInt(port));
                  rmt.setMacAddress(macAddress);
                  rmt.setName(name);
                      rmt.setExtraData(extraData);
                      rmt.setCtx(ApplicationContext.getAppContext());
                  rmts.add(rmt);
                  adapter.notifyDataSetChanged();

                  // Hue hubs need their button pressed before pairing, so the user is told as soon
                  // as one appears.
                  if(rmt instanceof PhilipsHueWiFiRemote)
                  {
                      showPopupMessage("Please push the pairing button on the Hue Hub, and then select Philips Hue in the list.", getString(R.string.information), null);
                  }

                  }
              });
			}
			
        };
        // Devices cached earlier for this type go through the same listener first, so they appear
        // at once, and later live reports with the same IP are dropped as duplicates.
        if (ApplicationContext.discoveredWifis != null && ApplicationContext.discoveredWifis.get(rt) != null)
        {
            for (OnBoardingActivity.BasicWifiRemoteData bd : ApplicationContext.discoveredWifis.get(rt))
            {
                oondl.onWifiRemoteDiscovered(bd.ip, bd.port, bd.macAddress, bd.name, bd.type, bd.extraData);
            }
        }
			// Any Exception or Error thrown while setting up discovery is caught, so the click
			// handlers below are still attached.
			remote.discoverDevices(this, oondl);
		}
		catch(Exception|Error ex)
		{
			
		}
		
		
		listViewRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int pos, long id)
			{
				// pos indexes rmts directly because the adapter is backed by that list.
				WifiRemote wrem=rmts.get(pos);
				
				// An Apple TV is not saved from the tap: after the pairing message the screen
				// shows loading and the save comes later from appleTvPaired.
				if(wrem instanceof AppleTvWiFiRemote)
				{
					showPopupMessage(getString(R.string.apple_tv_pairing), getString(R.string.information), new ConfirmPopupInterface() {
						
						@Override
						public void ok() {
							showLoading();
						}
					});
				}
				else
				{
                    try {
                        // The scan is stopped before saving; a failure to stop is only logged and
                        // the save still goes ahead.
                        remote.stopDeviceDiscovery();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    verifyAndSaveRemote(wrem);
				}
				
				
			}

		});
		
		findViewById(R.id.manualInput).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				manuallyAddRemote();
			}
			
		});
		
		findViewById(R.id.manualInputReveal).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				// Swaps the reveal link for the manual form; popupEnterPassword triggers this same
				// handler with callOnClick.
				findViewById(R.id.manualInputReveal).setVisibility(View.GONE);
				findViewById(R.id.layout_manual).setVisibility(View.VISIBLE);
			}
			
		});
		
		// Reads rt and writes editPort, so it must stay after getWifiRemote and initViews.
		createDefaultPort();
		Analytics.sendUserEvent("navigation", "discover_wifi_remotes", rt.name());

        if(rt== RemoteType.LIFX_HTTP)
        {
            Debug.d("LIFX STEP 1");
            WifiRemote rmt = new LifxHttpWiFiRemote();
            rmt.setIpAddress("0.0.0.0");
            rmt.setPort(80);
            rmt.setMacAddress("00:00:00:00:00:00");
            rmt.setName(rt.toNiceFormat());
            verifyAndSaveRemote(rmt);
        }

        // Same placeholder save as LIFX, but the Nest remote is built with the application
        // context.
        if(rt== RemoteType.NEST_THERMO)
        {
            Debug.d("NEST STEP 1");
            WifiRemote rmt = new NestWiFiRemote(getApplicationContext());

            rmt.setIpAddress("0.0.0.0");
            rmt.setPort(80);
            rmt.setMacAddress("00:00:00:00:00:00");
            rmt.setName(rt.toNiceFormat());
            verifyAndSaveRemote(rmt);
        }

    }

	private void showFreeboxPopup() 
	{
		// OK/Cancel dialog with a text field for the Freebox user id.
		final PopupBuilder popup=new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
		popup.setMessage(getString(R.string.wifi_freebox_userid_message)).setTitle(getString(R.string.err_title_info));
		popup.setOKLeftButton(getString(R.string.manual_ip_connect)).setCancelRightButton(getString(R.string.cancel));
		popup.setEditorHint(getString(R.string.wifi_freebox_edit_hint)); 
		popup.addEditView(new PopupBuilder.IDialogDataReturn() {
			
			@Override
			public boolean ok() 
			{
				// OK itself only hides the dialog; the typed value reaches onDataReturned, which
				// starts tryFreeboxConnect.
				popup.hide();
				return true;
			}
			
			@Override
			public boolean cancel() 
			{
				// Cancelling closes the whole screen, not just the dialog.
				finish();
				return false;
			}

			@Override
			public void onDataReturned(String data) 
			{
				tryFreeboxConnect(data);
				popup.hide();
			}
		});
		
		popup.display();
	}

	/**
	 * Builds a fresh remote through getWifiRemote, which also re-reads rt from the intent. When
	 * the scan stops, a toast is shown and the popup reopens. The user is asked again until a
	 * device is found or they cancel. A scan that ends after the screen has finished is dropped.
	 */
	private void tryFreeboxConnect(String username) 
	{
		final FreeBoxWifiRemote wrem=(FreeBoxWifiRemote) getWifiRemote();
		wrem.setUsername(username);
		
		showLoading();
		
		wrem.discoverDevices(this, new OnWifiDiscoveryListener() {
			
			@Override
			public void onWifiScanStopped()
			{
				if(isFinishing()) return;
				Toast.makeText(DiscoverWifiDevice.this, "A Freebox STB was not found on your network", Toast.LENGTH_LONG).show();
				dismissLoading();
				showFreeboxPopup();
			}
			
			@Override
			public void onWifiScanStarted()
			{
				
			}
			
			@Override
			public void onWifiScanInterrupted(int errorCode) 
			{
				
			}
			@Override
			public void onWifiRemoteDiscovered(String ip, String port,String macAddress,String name, RemoteType type,String extraData) 
			{
				if(isFinishing()) return;
				wrem.setIpAddress(ip);
				wrem.setMacAddress(macAddress);
				wrem.setName(name);
				// The port reported by the scan is not used; a Freebox remote is saved with port
				// 80.
				wrem.setPort(80);
				wrem.setExtraData(extraData);
				wifiHelper.verifyAndSaveRemote(wrem);
			}
		});
		
	}

	@Override public void finish()
	{
		// Hides the loading indicator whichever path ends the screen, such as the back arrow or
		// the Freebox cancel button.
		dismissLoading();
		super.finish();
	}
	
	@Override protected void onDestroy()
	{
     // Pairs with the register call in onCreate; after this no AppleTvPairedEvent reaches
     // appleTvPaired.
     OttoBus.unregister(this);
     super.onDestroy();
	}

    private WifiRemoteHelper wifiHelper;

    /**
     * Shared save path for taps, manual input, Apple TV pairing and the LIFX and Nest
     * placeholders.
     */
    void verifyAndSaveRemote( WifiRemote rmt)
    {
        wifiHelper.verifyAndSaveRemote(rmt);
    }
	
	/**
	 * Delivered by Otto while the activity is registered. The event's extraData is stored both as
	 * extra data and as the password, and its port must parse as a decimal integer.
	 */
	@Subscribe 
	public void appleTvPaired(AppleTvPairedEvent ev)
	{
		WifiRemote wrem = rt.createWifiRemote(this);
        wrem.setIpAddress(ev.ip);
        wrem.setPort(Integer.parseInt(ev.port));
        wrem.setMacAddress(ev.macAddress);
        wrem.setName(ev.name);
        wrem.setExtraData(ev.extraData);
        wrem.setCtx(ApplicationContext.getAppContext());
        wrem.setPassword(ev.extraData);
		verifyAndSaveRemote(wrem);
	}

	/**
	 * Draws each WifiRemote as a row with its name in upper case, e.g. "Living Room" becomes
	 * "LIVING ROOM" and a null name shows "UNKNOWN".
	 */
	class ListAdapter extends ArrayAdapter
	{
		private final List<WifiRemote> items;

		public ListAdapter(BaseActivity HomeActivity, List<WifiRemote> list,int resource) {
			super(HomeActivity,R.layout.device_row, list);
			// The resource argument is ignored; rows always use R.layout.device_row, and items is
			// the same list as rmts.
			items = list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent)
		{
			View rowView = convertView;
			// Icon, height, colours and divider margin are set only when a row is first inflated;
			// a recycled row keeps them, so only the title is refreshed below.
			if (rowView == null)
			{
				rowView =  getLayoutInflater().inflate(R.layout.device_row,null);

				float rowHeight = getResources().getDimension(R.dimen.settings_list_row);

				// Fixed row height from settings_list_row, cut from the float dimension to whole
				// pixels.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) rowHeight);
				rowView.setLayoutParams(lp);

				TextView icon = (TextView) rowView.findViewById(R.id.eye);
				icon.setVisibility(View.VISIBLE);
				icon.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
				icon.setTextSize(16);
				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
				lpp.width = (int) getResources().getDimension(R.dimen.padding_big);
				icon.setLayoutParams(lpp);
				AppIcons.setIcon(icon, "\uf166");

				TextView title = (TextView) rowView.findViewById(R.id.title);
				title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());

                View divider = rowView.findViewById(R.id.divider);

                lpp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
                lpp.leftMargin = (int) getResources().getDimension(R.dimen.padding_big);
                divider.setLayoutParams(lpp);
			}

			String currString = items.get(position).getName();
			if(currString==null)
			{
				currString="unknown";
			}
	
			TextView title = (TextView) rowView.findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
			title.setText(currString.toUpperCase());
			
			return rowView;
		}
	}

	public  void createDefaultPort()
	{
		// The port field shows the type's own default, which manuallyAddRemote also holds as its
		// fallback.
		defaultPort=rt.getDefaultPort();
		editPort.setText(""+defaultPort);
	}

	
	public void manuallyAddRemote()
	{
        // Cleared first so only messages from this attempt remain.
        status.setText("");

		
		// Checks stop at the first failure, in this order: empty IP, empty port, then (after the
		// remote is built) an invalid IP and an unparsable port.
		if(editIp.getText().trim().toString().equals(""))
		{
			status.setText("please fill in ip");
		}
		else
		if(editPort.getText().trim().toString().equals(""))
		{
			status.setText(status.getText()+" please fill in port");
		}
		else
		{
			
			WifiRemote rmt= rt.createWifiRemote(this);
			// Username and password are copied only when they are not blank after trimming, but
			// the untrimmed text is what gets stored.
			if(!editUser.getText().toString().trim().equals(""))
				rmt.setUsername(editUser.getText().toString());
			
			if(!editPass.getText().toString().trim().equals(""))
				rmt.setPassword(editPass.getText().toString());

			String ipAddress=editIp.getText().toString();

            if(!Utils.isValidIp(ipAddress))
            {
                status.setText("please enter a valid IP address");
                return;
            }
			
			int port=defaultPort;
			String strPort = editPort.getText().toString().trim();

			if(strPort.length() > 0)
            {
                try
                {
				    // A non-numeric port such as "80a" throws, shows a toast and saves nothing,
				    // while "8080" gives 8080; parseInt applies no port range, so 0 or 70000 pass.
				    port = Integer.parseInt(strPort);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(this,"Port must be a valid number (usually larger than 1024)",Toast.LENGTH_LONG).show();
                    return;
                }
            }
			Analytics.sendUserEvent("navigation", "discover_wifi_remotes", rt.name(), "manually_added", System.currentTimeMillis() - startDiscoveryTime+"", ipAddress+":"+port, "");

			String strPwd = editPass.getText().toString();

			rmt.setIpAddress(ipAddress);
            // The password field's raw text is set here whatever happened above, so an empty field
            // gives an empty password.
            rmt.setPassword(strPwd);
			rmt.setPort(port);
			// The IP also serves as the MAC address, since a manual entry supplies none.
			rmt.setMacAddress(ipAddress);
			// The name is the type's display name, not anything the user typed.
			rmt.setName(rt.toNiceFormat());

            verifyAndSaveRemote(rmt);
		}
	}

	@Override
	public void onPause()
	{
		try
        {
			// Leaving the screen stops the scan; errors while stopping are ignored, so
			// super.onPause is always reached.
			remote.stopDeviceDiscovery();
		}
        catch (Exception e)
        {}
		super.onPause();
	}

	/**
	 * Pre-fills the manual form with the remote's IP and port, paints the user and password fields
	 * in the error colour and opens the form by simulating a click on the reveal link.
	 */
	public void popupEnterPassword(WifiRemote wrem,Runnable onOkRunnable)
	{
		status.setText("it seems you have credentials on this device so please enter your user and pass");
		editIp.setText(wrem.getIpAddress());
		editPort.setText(""+wrem.getPort());
		
		editUser.setEditColor(ApplicationContext.getApplicationTheme().getErrorColor());
		editPass.setEditColor(ApplicationContext.getApplicationTheme().getErrorColor());
		
		findViewById(R.id.manualInputReveal).callOnClick();
	}

	public WifiRemote getWifiRemote()
	{
		// The extra must be exactly the name of a RemoteType constant; each call reassigns rt and
		// returns a new remote, which tryFreeboxConnect casts to FreeBoxWifiRemote.
		rt=RemoteType.valueOf(getIntent().getStringExtra("type"));
		return rt.createWifiRemote(this);
	}

	
	public void initViews()
	{
		manualDisc=(TextView)findViewById(R.id.txtManualD);
		automaticDisc=(TextView)findViewById(R.id.txtAutomaticD);
		
		manualDisc.setTypeface(FONT_CONDENSED);
		automaticDisc.setTypeface(FONT_CONDENSED);
		
		manualDisc.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
		automaticDisc.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
		
		manualDisc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
		automaticDisc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
		
		editIp=(FloatLabelEditText)findViewById(R.id.edit_ip);
		editPort=(FloatLabelEditText)findViewById(R.id.edit_port);
		editUser=(FloatLabelEditText) findViewById(R.id.edit_user);
		editPass=(FloatLabelEditText) findViewById(R.id.edit_pass);
		
		status = (TextView) findViewById(R.id.status);
		status.setTypeface(FONT_THIN);
		status.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
		
		editIp.setEditHasNumbers();
		editPort.setEditHasNumbers();
		
		editPass.setEditIsPassword();
		
		editIp.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
		editPort.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
		editUser.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
		editPass.getEdit().setTypeface(BaseActivity.FONT_REGULAR);
		
		// The port field accepts whole numbers only; the IP field's keyboard allows digits with a
		// decimal point, enough for dotted addresses.
		editPort.getEdit().setInputType(InputType.TYPE_CLASS_NUMBER);
		
		//IP
		editIp.getEdit().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		
		findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		
		manualIp = (MaterialButton) findViewById(R.id.manualInput);
		manualIp.setTheme(ApplicationContext.getApplicationExecGreen());
		
		actionBarHelp.setVisibility(View.VISIBLE);
		
		// The back arrow goes through the overridden finish, so the loading indicator is dismissed
		// as well.
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
		
		actionBarHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				Intent help=new Intent(DiscoverWifiDevice.this,HelpActivity.class);
				startActivity(help);
			}
		});
		
	}
	
	public void startLoading()
	{
		actionBarShowAnimateLoading();
	}

	long startDiscoveryTime=0;

}
