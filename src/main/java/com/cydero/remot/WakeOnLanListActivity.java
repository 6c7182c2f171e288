/*
 * Lets the user choose a Wake-on-LAN target, either a computer found by a network scan or a MAC
 * typed by hand, and returns it as a special Item. onCreate starts NetUtils.findComputersOnNetwork
 * and shows the loading indicator. Each found computer is posted to the main thread and added to
 * the adapter, and onScanFinished posts the dismissal. Both paths build an Item with code1
 * "action_wake_on_lan", the MAC as code2 and "Wake " plus the name as function, then return it
 * under the "function" extra with Globals.RESULT_ALLCODES and finish. onDestroy flags the activity
 * as destroyed and stops the scan.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.NetUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.material.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class WakeOnLanListActivity extends BaseActivity {
    WifiDeviceAdapter adapter;
    ListView layoutList;
    LinearLayout layoutManual;
    MaterialButton manualInput;
    FloatLabelEditText editMac, editnName;
    TextView txtManual;
    RelativeLayout parent;

    /**
     * This is the adapter's backing list: ArrayAdapter.add appends to this same list, so the click
     * handler's get(position) sees exactly the rows on screen.
     */
    List<NetUtils.NetworkedComputer> networkedComputerList = new ArrayList<>();
    NetUtils.ScannerControl scannerControl;
    StringBuilder sb = new StringBuilder();
    /**
     * Overwritten with the tapped computer; the initial empty instance is never returned.
     */
    NetUtils.NetworkedComputer currentComputer = new NetUtils.NetworkedComputer();

    /**
     * Set in onDestroy so late scan results are no longer posted to the adapter.
     */
    boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasActionBar(true);

        setContentView(R.layout.wifi_list_activity);
        initActionBar();
        actionBarTitle.setText(getString(R.string.wal_title));
        changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back sends the same result code as a real pick but with no "function" extra,
                // which is the only difference the caller receives.
                setResult(Globals.RESULT_ALLCODES, new Intent());
                finish();
            }
        });


        manualInput = (MaterialButton) findViewById(R.id.manualInput);
        editMac = (FloatLabelEditText) findViewById(R.id.edit_mac);
        editnName = (FloatLabelEditText) findViewById(R.id.edit_name);
        txtManual = (TextView) findViewById(R.id.txtManual);
        layoutManual = (LinearLayout) findViewById(R.id.layout_manual);

        adapter = new WifiDeviceAdapter(this, networkedComputerList);
        layoutList = (ListView) findViewById(R.id.listRemotes);
        layoutList.setAdapter(adapter);
        layoutList.setDivider(null);

        parent = (RelativeLayout) findViewById(R.id.parent);
        parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        manualInput.setTheme(ApplicationContext.getApplicationExecGreen());
        txtManual.setTypeface(BaseActivity.FONT_CONDENSED);
        txtManual.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        txtManual.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_small_size));
        editMac.setEditHasNumbers();
        editMac.getEdit().setTypeface(BaseActivity.FONT_REGULAR);

        editnName.getEdit().setTypeface(BaseActivity.FONT_REGULAR);

        layoutManual.setBackgroundColor(UiUtils.darkenColor(ApplicationContext.getApplicationTheme().getScreenBgColor(), 5));


        // Results arrive through main-looper posts, so even an immediate callback cannot dismiss
        // the loading indicator before the call at the end of onCreate shows it.
        getNetworksList();

        manualInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Input is refused when the MAC field is blank. A MAC without a name is accepted,
                // which can give a function named just "Wake ".
                if (editMac.getText().trim().equals("")) {
                    Toast.makeText(WakeOnLanListActivity.this, getString(R.string.error_macName_empty), Toast.LENGTH_SHORT).show();
                } else {
                    Item func = new Item();
                    func.setId(Utils.randomId());
                    func.setAction_type(Item.ActionType.special);
                    func.setCode1("action_wake_on_lan");
                    func.setFunction("Wake " + editnName.getText().trim());
                    // The typed MAC is trimmed and lowercased, so " AA:BB:CC:DD:EE:FF" becomes
                    // "aa:bb:cc:dd:ee:ff"; MACs from the scan list are passed on exactly as found.
                    func.setCode2(editMac.getText().trim().toLowerCase());
                    Intent setResultIntent = new Intent();
                    setResultIntent.putExtra("function", func);
                    setResult(Globals.RESULT_ALLCODES, setResultIntent);
                    Logger.d("WAL SET RESULT");
                    finish();
                }
            }
        });

        layoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into networkedComputerList because it is the
                // adapter's backing list.
                currentComputer = networkedComputerList.get(position);

                Item func = new Item();
                func.setId(Utils.randomId());
                func.setAction_type(Item.ActionType.special);
                func.setCode1("action_wake_on_lan");
                func.setFunction("Wake " + currentComputer.name);
                func.setCode2(currentComputer.mac);
                Intent setResultIntent = new Intent();
                setResultIntent.putExtra("function", func);
                setResult(Globals.RESULT_ALLCODES, setResultIntent);
                finish();
            }


        });
        // With this set, each adapter.add refreshes the ListView at once, so rows appear as the
        // scan finds them.
        adapter.setNotifyOnChange(true);
        actionBarShowAnimateLoading();
    }

    private void getNetworksList() {

        scannerControl = NetUtils.findComputersOnNetwork(new NetUtils.NetworkedComputerFoundListener() {
            @Override
            public void onComputerFound(final NetUtils.NetworkedComputer comp) {

                if (!destroyed) {
                    // A Handler on the main looper makes every adapter change run on the UI
                    // thread, whatever thread the scanner calls back on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            adapter.add(comp);
                        }
                    });
                }
            }

            @Override
            public void onScanFinished() {
                // Not guarded by destroyed, so the dismissal is posted even after the activity has
                // gone.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        actionBarDismissLoading();
                    }
                });
            }
        });


    }

    @Override
    protected void onDestroy() {
        // The flag is set before the scan is stopped, so any callback arriving during stopScan
        // skips its post.
        destroyed = true;
        super.onDestroy();
        if (scannerControl != null) {
            scannerControl.stopScan();
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; it gets the activity explicitly
     * for inflating and resources.
     */
    private static class WifiDeviceAdapter extends ArrayAdapter<NetUtils.NetworkedComputer> {
        /**
         * This is the same list object that is passed to the superclass, so getCount and getView
         * read what add appends; setNetworkDevices would repoint only this field.
         */
        private List<NetUtils.NetworkedComputer> networkDevices = new ArrayList<>();
        private final BaseActivity activity;

        public WifiDeviceAdapter(BaseActivity activity, List<NetUtils.NetworkedComputer> initialList) {
            super(activity, R.layout.wake_on_lan_row, initialList);
            this.activity = activity;
            networkDevices = initialList;
        }

        public void setNetworkDevices(List<NetUtils.NetworkedComputer> rem) {
            this.networkDevices = rem;
        }

        @Override
        public int getCount() {
            return this.networkDevices.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            DeviceView sqView;
            // New rows get their background, fonts, colours and icon once; recycled rows keep
            // them, and only the texts below are reset.
            if (rowView == null) {
                // Get a new instance of the row layout view
                rowView = activity.getLayoutInflater().inflate(R.layout.wake_on_lan_row, null);

                // Hold the view objects in an object,
                // so they don't need to be re-fetched

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rowView.setBackgroundDrawable(new MaterialDrawable(getContext(), "rt"));
                } else {
                    rowView.setBackground(new MaterialDrawable(getContext(), "rt"));
                }

                sqView = new DeviceView();


                sqView.title = (TextView) rowView.findViewById(R.id.title);

                // Immediately overwritten by the trimmed name set after the branch.
                sqView.title.setText(networkDevices.get(position).name);
                sqView.title.setTypeface(BaseActivity.FONT_MEDIUM);
                sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_row_size));
                sqView.subtitle = (TextView) rowView.findViewById(R.id.subtitle);
                sqView.subtitle.setTextColor(ApplicationContext.getApplicationTheme().getTextSubtitle());
                sqView.eye = (TextView) rowView.findViewById(R.id.row_icon);
                sqView.eye.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
                sqView.eye.setTextSize(24f);
                AppIcons.setIcon(sqView.eye, "\uf166");

                rowView.setTag(sqView);
            } else {
                sqView = (DeviceView) rowView.getTag();
            }

            String currString = networkDevices.get(position).name;
            sqView.title.setText(currString.trim());
            sqView.subtitle.setText("IP: " + networkDevices.get(position).ip + ",  MAC:" + networkDevices.get(position).mac);

            return rowView;
        }


        /**
         * Kept in the row tag so recycled rows skip the findViewById lookups.
         */
        protected class DeviceView {
            protected TextView title;
            protected TextView subtitle;
            protected TextView eye;
        }

    }
}
