/*
 * Shows the device's saved Wi-Fi configurations as a list and hands the one the user taps back to
 * the calling screen. onCreate builds the action bar and list, then getWifiNetworksList loads the
 * configured networks from WifiManager, sorts them by SSID, moves the connected one to the front
 * and gives that same list object to the adapter. Click positions index straight into
 * wifiScanResult, so the adapter rows and that list must keep the same order. The back arrow
 * returns CHOOSE_WIFI_REQ with an empty intent, while a tap returns CHOOSE_WIFI_RES with the
 * chosen configuration and the incoming "action_wifi" value. Two static helpers report Wi-Fi
 * connection state to other callers.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import com.cydero.remot.fragments.FragmentViewTask;
import com.cydero.remot.helpers.HintHelper;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListActivity extends BaseActivity {
    WifiDeviceAdapter adapter;

    ListView layoutList;
    RelativeLayout parent;
    HintHelper hintHelper;
    boolean isFromOnboarding;
    /**
     * Copied from the launching intent's "action_wifi" extra and passed back unchanged with the
     * chosen network; stays null when the extra is absent.
     */
    String wifiAction;

    /**
     * Backing list shared by reference with the adapter, so a clicked row position is also the
     * index of its configuration here.
     */
    List<WifiConfiguration> wifiScanResult=new ArrayList<WifiConfiguration>();
    StringBuilder sb = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);

        setContentView(R.layout.wifi_list_activity);
        initActionBar();
        actionBarTitle.setText("Choose a network");
        changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);

        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back arrow sets CHOOSE_WIFI_REQ as the result code with an intent
                // that carries no "wifi" extra.
                setResult(FragmentViewTask.CHOOSE_WIFI_REQ, new Intent());
                finish();
            }
        });

        hintHelper = new HintHelper(this);

        if (getIntent().getStringExtra("action_wifi") != null) {
            wifiAction = getIntent().getStringExtra("action_wifi");
        }

        adapter = new WifiDeviceAdapter(this);

        layoutList = (ListView) findViewById(R.id.listRemotes);

        layoutList.setAdapter(adapter);
        layoutList.setDivider(null);

        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        // Runs after the adapter is attached, so setWifiDevices plus notifyDataSetChanged fill the
        // visible list.
        getWifiNetworksList();

        layoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent();
                // WifiConfiguration is Parcelable, so the whole configuration travels in the
                // result intent.
                i.putExtra("wifi",wifiScanResult.get(position));
                i.putExtra("action_wifi",wifiAction);
                setResult(FragmentViewTask.CHOOSE_WIFI_RES,i);
                finish();
            }
        });

    }


    private void getWifiNetworksList() {
        IntentFilter i = new IntentFilter();
        i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        WifiManager wifi=(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // These are saved network configurations, not live scan results; a null answer becomes an
        // empty list so the sort and getCount still work.
        wifiScanResult =wifi.getConfiguredNetworks();
        if (wifiScanResult==null) {
            wifiScanResult= new ArrayList<WifiConfiguration>();
        }

        // Uses plain String.compareTo, so ordering is case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(wifiScanResult, new WifiConfigComparator());

        // move the currently connected network to the top
        for (WifiConfiguration wifiC:wifiScanResult) {
            if (wifiC.status==WifiConfiguration.Status.CURRENT) {
                // Changing the list inside a for-each makes the iterator throw
                // ConcurrentModificationException on its next step, so the break right after the
                // move is required.
                wifiScanResult.remove(wifiC);
                wifiScanResult.add(0,wifiC);
                break;
            }
        }
        adapter.setWifiDevices(wifiScanResult);
        adapter.notifyDataSetChanged();

    }

    /**
     * Returns the SSID of the access point our Android device is
     * actually on.
     */
    public static String getCurrentSsid(Context context) {
        // Returns null when Wi-Fi is not connected, WifiInfo is null or the SSID is blank;
        // otherwise the SSID exactly as WifiInfo reports it, quotes included.
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            if (wifiInfo != null) {
                if (!wifiInfo.getSSID().trim().equals("")) ssid = wifiInfo.getSSID();
            }
        }
        return ssid;
    }

    public static boolean isConnectedToWiFi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // True only when the Wi-Fi NetworkInfo reports connected.
        return networkInfo.isConnected();
    }


    /**
     * Extends ArrayAdapter<String> but count and rows come from wifiDevices, not from
     * ArrayAdapter's own storage.
     */
    private static class WifiDeviceAdapter extends ArrayAdapter<String> {

        private final BaseActivity activity;
        private List<WifiConfiguration> wifiDevices = new ArrayList<WifiConfiguration>();

        public WifiDeviceAdapter(BaseActivity a) {
            super(a, R.layout.wifi_row_layout);
            this.activity = a;
        }

        public void setWifiDevices(List<WifiConfiguration> rem) {
            // Keeps the caller's list reference rather than copying it, so later changes to that
            // list appear after notifyDataSetChanged.
            wifiDevices = rem;
        }

        @Override
        public int getCount() {
            return wifiDevices.size();
        }

        @Override
        public void addAll(Collection collection) {
            // Adds into ArrayAdapter's internal list, which getCount does not read; a non-String
            // element throws ClassCastException.
            for (Object o : collection) {
                add((String) o);
            }
        }

        @Override
        public String getItem(int position) {
            String s = null;
            try {
                // An out-of-range position or a null entry is swallowed here and gives null.
                s = wifiDevices.get(position).SSID;
            } catch (Exception e) {
            }

            return s;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            DeviceView sqView;

            // Only fresh rows are inflated and set up; recycled rows reuse the DeviceView stored
            // in their tag.
            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.wifi_row_layout, null);
                float rowHeight = activity.getResources().getDimension(R.dimen.settings_list_row);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) rowHeight);
                rowView.setLayoutParams(lp);

                // View.setBackground exists only from API 16 (Jelly Bean); older devices need the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rowView.setBackgroundDrawable(new MaterialDrawable(getContext(), "rt"));
                } else {
                    rowView.setBackground(new MaterialDrawable(getContext(), "rt"));
                }

                sqView = new DeviceView();
                sqView.title = (TextView) rowView.findViewById(R.id.title);

                sqView.title.setText(wifiDevices.get(position).SSID.replaceAll("\"",""));
                Logger.d("ADAPTER SET TEXT "+wifiDevices.get(position).SSID);

                sqView.eye = (TextView) rowView.findViewById(R.id.eye);
                sqView.eye.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
                sqView.eye.setTextSize(24f);
                AppIcons.setIcon(sqView.eye,"\uf166");

                rowView.setTag(sqView);
            } else {
                sqView = (DeviceView) rowView.getTag();
            }

            // Runs for new and recycled rows alike, so each row shows its SSID upper-cased, e.g.
            // "home" shows as "HOME".
            String currString = wifiDevices.get(position).SSID;
            sqView.title.setText(currString.toUpperCase());

            sqView.title.setTypeface(FONT_MEDIUM);
            sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_row_size));

            return rowView;
        }

        /**
         * View holder kept in the row tag so recycled rows skip findViewById.
         */
        protected class DeviceView {
            protected TextView title;
            protected TextView eye;
        }
    }

    private class WifiConfigComparator implements Comparator<WifiConfiguration> {

        @Override
        public int compare(WifiConfiguration x, WifiConfiguration y) {
            // A configuration with a null SSID makes this throw NullPointerException during the
            // sort.
            return x.SSID.compareTo(y.SSID);
        }
    }

}
