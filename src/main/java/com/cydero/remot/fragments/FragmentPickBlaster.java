/*
 * Lists the infrared blasters a user can choose from and reports the choice through an
 * IrBlasterSelectorListener. onViewCreated fills the header from currentModel, collects blasters
 * from IRFactory into blasterList (only learning-capable ones when learnOnly is set), and hands
 * them to the static rebuildBlastersUi, which lays them out as cells, two per row. Clicking an
 * AnyMote cell stops discovery, checks authorization after a delay, saves the blaster and then
 * notifies the listener; other types notify the listener at once. Static helpers also add a
 * GlobalCacheIR blaster by IP address after a reachability check, and restart Bluetooth when the
 * AnyMote reports a Bluetooth error.
 */
package com.cydero.remot.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnConnectionEventListener;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.Search;
import com.cydero.remot.controller.NetUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.ir.AnyMoteIR;
import com.cydero.remot.model.ir.GlobalCacheIR;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.model.ir.InfraredException;
import com.cydero.remot.model.ir.IrBlasterSelectorListener;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collection;

public class FragmentPickBlaster extends BaseFragment
{
    /**
     * Receives the picked blaster and may stay null. It must be set before onViewCreated, because
     * rebuildBlastersUi captures its value when the cells are built; setting it later does not
     * reach cells that already exist.
     */
    private IrBlasterSelectorListener blasterSelectedListener;

    /**
     * Blasters shown in the grid; refilled on each onViewCreated.
     */
    private ArrayList<IRCommunication> blasterList = new ArrayList<IRCommunication>();

    private LinearLayout blastersGrid;

    private ImageView catIcon;
    private TextView brand;
    private TextView model;
    /**
     * Device whose category icon, brand and model fill the header; when it is null the header asks
     * the user to pick a blaster instead.
     */
    private Model currentModel;
    private TextView contentPrepare;

    /**
     * When true, onViewCreated keeps only blasters whose supportsIRLearning returns true. It must
     * be set before the view is created to have any effect.
     */
    public boolean learnOnly = false;
	private Handler handler = new Handler();
    private View noIrHint;

	private LayoutInflater inflater;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.test_device_prepare, null);
		this.inflater = LayoutInflater.from(getContext());

        return root;
    }

    /**
     * Returns the hosting activity as a Search, or null when the host is some other activity,
     * because the failed cast is swallowed.
     */
    private Search act()
    {
        Search act = null;
        try
        {
            act = (Search) getActivity();
        }
        catch (ClassCastException cce) { }

        return act;
    }


    public void setBlasterSelectedListener(IrBlasterSelectorListener listener)
    {
        this.blasterSelectedListener = listener;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

        // get components
        catIcon         = (ImageView)findViewById(R.id.icon_category_prepare);
        brand           = (TextView)findViewById(R.id.text_brand_prepare);
        model           = (TextView)findViewById(R.id.text_model_prepare);
        contentPrepare = (TextView)findViewById(R.id.text_content_prepare);
        blastersGrid    = (LinearLayout)findViewById(R.id.blastersGrid);


        // apply fonts
        contentPrepare.setTypeface(BaseActivity.FONT_REGULAR);


        // set icon and text
        if (currentModel != null)
        {
            if (catIcon != null)
                catIcon.setImageResource(Model.typeLogo(currentModel.getType()));

            if (brand != null)
                brand.setText(currentModel.getBrand());

            if (model != null)
                model.setText(currentModel.getModel());
        }
        else
        {
            // Without a model the header becomes a plain prompt and the model line is blanked.
            brand.setText("Select an IR Blaster");
            model.setText("");
        }


        // getAllBlasters(true) supplies the candidates. With learnOnly false every one is kept,
        // otherwise only those that can learn codes, and the id of each kept blaster is logged.
        Collection<IRCommunication> availableBlasters = IRFactory.getAllBlasters(true);

        blasterList.clear();

        for (IRCommunication aBlaster : availableBlasters)
        {

            if (!learnOnly) {
                blasterList.add(aBlaster);

                Debug.e("IRBLSTR", "[" + aBlaster.getId() + "]");


            } else {
                if (aBlaster.supportsIRLearning()) {
                    blasterList.add(aBlaster);
                    Debug.e("IRBLSTR", "[" + aBlaster.getId() + "]");

                }
            }
        }

        // blasterList is a field and is cleared before the loop above, so every call to
        // onViewCreated lists the blasters once.
        rebuildBlastersUi(getContext(), blastersGrid, blasterList, blasterSelectedListener);

        // On Lollipop and later a warning popup is shown whenever location services are off; it
        // does not stop the user from picking a blaster.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (!Utils.isLocationEnabled())
            {
                String msg = getString(R.string.lollipop_location_off);
                showPopupMessage(msg, getString(R.string.warning), null);
            }
        }
	}

    /**
     * Static so other screens can reuse it. It clears blastersGrid and refills it with one
     * BlasterView per blaster, two per row. The caller's list is copied first, so the loop
     * iterates a separate list from the one passed in. When activity is null it returns before
     * touching the grid.
     */
    public static void rebuildBlastersUi(final BaseActivity activity, LinearLayout blastersGrid, ArrayList<IRCommunication> blasterList, final IrBlasterSelectorListener blasterSelectedListener)
    {
        if (activity == null)
        {
            Debug.e("AnyMote PickBlaster", "activity null, returning");
            return;
        }

        Debug.e("AnyMote PickBlaster", "rebuilding ui with "+ blasterList.size()+" items");

        blastersGrid.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Rows are inflated from simple_row, and a fresh row is added after each cell that leaves
        // the current row with two children. Example with three blasters: cells one and two fill
        // the first row, the check after cell two adds a second row, and cell three goes into it.
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.simple_row, null);
        blastersGrid.addView(row);


        ArrayList<IRCommunication> wifiBlasterList = new ArrayList<IRCommunication>();
        wifiBlasterList.addAll(blasterList);

        for (final IRCommunication ir : wifiBlasterList)
        {
            final BlasterView blView = FragmentPickBlaster.createBlasterView(inflater, activity, ir);
            row.addView(blView.root);

            blView.root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // a blaster was picked, so any running discovery is cancelled
                    IRFactory.stopIRBlasterDiscovery();

                   // The blaster is read back from the view tag set in createBlasterView, which
                   // holds the same object as the loop variable.
                   final IRCommunication ir = (IRCommunication) v.getTag();

                   // Only blasters of type "type_anymote" go through authorization. The check is
                   // posted 1000 ms later on the cell view, and a loading indicator covers the
                   // wait until one of the two callbacks dismisses it.
                   if (ir.getType().equals("type_anymote"))
                   {
                       // check the AnyMote authorization after a 1 second delay
                       blView.root.postDelayed(new Runnable() {
                           @Override
                           public void run() {

                        final AnyMoteIR anymote = (AnyMoteIR)ir;

                        activity.showLoading();

                        anymote.checkAuthorization(new AnyMoteIR.AuthorizationCheckListener() {

                            @Override
                            public void onAuthorizationOk() {

                                   activity.dismissLoading();

                                   // show a success hint for an AnyMote that is not saved yet
                                   showAuthConfirmIfNeeded(activity, anymote);

                                   // all is ok, set as currently selected blaster
                                    IRFactory.saveBlaster(ir);

                                   // The listener is reached only on successful authorization, and
                                   // only after the hint is shown and the blaster is saved.
                                   if (blasterSelectedListener != null)
                                       blasterSelectedListener.onBlasterSelected((IRCommunication) v.getTag());

                               }

                            @Override
                            public void onAuthorizationFail(OnConnectionEventListener.Reason reason) {

                                activity.dismissLoading();

                                // Fallback text for any reason not matched below. Each matched
                                // reason replaces it with a localized string, and BLUETOOTH_ERROR
                                // alone also attaches an OK action that restarts Bluetooth.
                                String msg = "Unknown error (" + reason + "). Please try again.";

                                ConfirmPopupInterface onPopupConfirmListener = null;

                                   if (reason == OnConnectionEventListener.Reason.NOT_AUTHORIZED)
                                   {
                                       msg = activity.getString(R.string.anymote_not_authorized);
                                   }

                                   if (reason == OnConnectionEventListener.Reason.UNREACHABLE)
                                   {
                                       msg = activity.getString(R.string.anymote_unreachable);
                                   }

                                   if (reason == OnConnectionEventListener.Reason.BLUETOOTH_ERROR)
                                   {
                                       msg = activity.getString(R.string.anymote_bluetooth_error);

                                       onPopupConfirmListener = new ConfirmPopupInterface() {

                                           @Override
                                           public void ok() {
                                               restartBluetooth(activity);
                                           }

                                       };

                                   }

                                   activity.showPopupMessage(msg, activity.getString(R.string.error), onPopupConfirmListener);
                               }
                         });

                                   }
                               }
                       ,1000);

                   }
                    else if (blasterSelectedListener != null) // this is actually any other blaster type but not anymote or anymote home
                        blasterSelectedListener.onBlasterSelected((IRCommunication)v.getTag());
                }
            });

            // Type-specific icons replace the cell's default; types other than these two keep the
            // icon that blaster_grid_cell provides.
            if (ir.getType().equals("type_global_cache"))
            	blView.icon.setImageResource(R.drawable.cat_multizone);

            if (ir.getType().equals("type_anymote"))
                blView.icon.setImageResource(R.drawable.anymote_white);

            if (row.getChildCount() >= 2)
            {
                row = (LinearLayout) inflater.inflate(R.layout.simple_row, null);
                blastersGrid.addView(row);
            }

        }

        // The hint is appended below the grid only when the sole available blaster has type
        // "type_internal". An empty list or a second blaster suppresses it.
        if (blasterList.size() == 1 && blasterList.get(0).getType().equals("type_internal"))
        {
            View hint = inflater.inflate(R.layout.blaster_single_hint, null);
            blastersGrid.addView(hint);

            TextView icon = (TextView) hint.findViewById(R.id.icon);
            TextView text = (TextView) hint.findViewById(R.id.text);

            AppIcons.setIcon(icon, "\uf129");
            icon.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
            text.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
            text.setTypeface(BaseActivity.FONT_THIN);
        }
    }

    /**
     * Shows a success hint for an AnyMote that is not yet among IRFactory.getAllBlasters(),
     * returning as soon as any listed blaster has the same id, compared ignoring case. Null
     * entries and null ids are skipped. If the AnyMote's own id is null, no entry can match, so
     * the hint is always shown. The hint key ends with the blaster id. The host must be a
     * BaseActivity because of the cast.
     */
    public static void showAuthConfirmIfNeeded(Activity act, AnyMoteIR anymoteBlaster)
    {
        Collection<IRCommunication> coms = IRFactory.getAllBlasters();
        
        for (IRCommunication blaster : coms)
        {
            if (blaster == null)
                continue;
            
            if (blaster.getId() == null)
            	continue;
            
            if (anymoteBlaster.getId() == null)
            	continue;
            
            if (blaster.getId().equalsIgnoreCase(anymoteBlaster.getId()))            
                return;
        }
 
        String msg = "<font color=\"#00CC00\"><b>Connection with your AnyMote Home was successful. Please make sure that it is close to the equipment you want to control.</b></font>";
        ((BaseActivity)act).hintHelper.showHint(Utils.ucWords(act.getString(R.string.success)), msg, new BaseActivity.OnHintListener() {
			
			@Override
			public void onSelected() {}
		}, R.drawable.transparent_x, "new_anymote_" + anymoteBlaster.getId());
    }
 
    /**
     * Stops AnyMoteService and turns the Bluetooth adapter off. It turns the adapter on again 4000
     * ms later and dismisses the loading indicator a further 1000 ms after that, so the indicator
     * stays up for about five seconds. Both delays run on the activity's handler h.
     */
    private static void restartBluetooth(final BaseActivity activity)
    {
        Intent intent = new Intent(activity, AnyMoteService.class);
        ApplicationContext.getAppContext().stopService(intent);

        BluetoothAdapter.getDefaultAdapter().disable();

        activity.showLoading();

        activity.h.postDelayed(new Runnable() {

            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().enable();

                activity.h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        activity.dismissLoading();
                    }
                }, 1000);
            }
        }, 4000);
    }

    /**
     * Asks for an IP address and a module address in a popup with two fields, then checks
     * reachability off the main thread. If the address is reachable, it builds a GlobalCacheIR and
     * hands it to the listener. Nothing is saved here, and an unreachable address only produces an
     * error popup.
     */
    public static void addBlasterManually(final BaseActivity act, final IrBlasterSelectorListener listener)
    {
		final PopupBuilder popup = new PopupBuilder(act, PopupBuilder.TYPE.OK_CANCEL);
		popup.setTitle("Add GlobalCache Blaster manually");
		popup.setOKLeftButton("OK").setCancelRightButton(act.getString(R.string.cancel));
		popup.setEditorHint("IP address of your iTach");
		popup.setMessage("Enter the IP address (example: \"10.0.1.12\") of your iTach and the module addres (example: \"1:3\").");
		popup.setHasTwoEditView(true, "the module address");

		 popup.addEditView(new PopupBuilder.IDialogDataReturn()
		{
			
			@Override
			public boolean ok() 
			{
				// OK and cancel only hide the popup; the entered values are read in
				// onDataReturned.
				popup.hide();
				return true;
			}
			
			@Override
			public boolean cancel()
			{
				popup.hide();
				return false;
			}

			@Override
			public void onDataReturned(final String data) 
			{
				popup.hide();
				final String ip = popup.getEdit1Text();
				final String module = popup.getEdit2Text();
				
				Log.e("#ip module", ip + " / " + module);
				
				act.showLoading();
				new Thread()
				{
					public void run()
					{
						// The Java ping with a 2000 ms timeout is tried first, and the native ping
						// only when it fails. Any exception leaves reachable false, so that case
						// is reported as unreachable.
						boolean reachable = false;

                        try
                        {
                            if (NetUtils.pingJava(ip, 2000))
                            {
                                reachable = true;
                            }
                            else
                            {
								if (NetUtils.pingNative(ip))
								{
                                reachable = true;
								}
                            }
                        }
						catch (Exception e) { }

						if (!reachable)
						{
							// Results go back through act.h, so the popup and the listener run on
							// that handler rather than on the worker thread.
							act.h.post(new Runnable()
							{
								public void run() { act.showPopupMessage("This IP address is unreachable", "Error", null); }
							});
						}
						else
						{
							act.h.post(new Runnable()
							{
								@Override
								public void run() 
								{
									
									GlobalCacheIR ir = new GlobalCacheIR();
									ir.setIp(ip);
									ir.setName("iTach "+ip);
									ir.setConnectorAddr(module);
									ir.setInternal(false);
									ir.setType("type_global_cache");
									ir.setId(ip+module);
									// MacAddress.getHardwareAddress looks up the MAC from the IP;
									// this call runs inside the posted Runnable, not on the worker
									// thread.
									ir.setMacAddress(MacAddress.getHardwareAddress(ip));

									if (listener != null)
									listener.onBlasterSelected(ir);
								}
							});
						}
					}
				}.start();
			}
		});
        popup.display();
    }

    /**
     * Builds one grid cell and tags its root with the blaster so click handlers can recover it.
     * Cells are 130 high inside RemoteActivity and 150 elsewhere, passed as the padding argument.
     */
    public static BlasterView createBlasterView(LayoutInflater inflater, Activity activity, IRCommunication ir)
    {

        BlasterView blView;
        if (activity instanceof RemoteActivity)
        {
            blView = new BlasterView(inflater, activity, 130);
        }
        else
        {
            blView = new BlasterView(inflater, activity);
        }

        blView.text.setText(ir.getName());
        blView.root.setTag(ir);
        return blView;
    }

    /**
     * Holder for one blaster cell's root view, label and icon.
     */
    public static class BlasterView
    {
        public View root;
        public TextView text;
        public ImageView icon;

        public IRCommunication blaster;

        public BlasterView(LayoutInflater inflater, Activity activity)
        {
            this(inflater, activity, 150);
        }

        /**
         * padding is used as the cell height: it is converted by ApplicationContext.toPx and
         * applied with zero width and weight 1, so cells in the same row share the width equally.
         */
        public BlasterView(LayoutInflater inflater, Activity activity, int padding)
        {
            root = inflater.inflate(R.layout.blaster_grid_cell, null);

            text = (TextView) root.findViewById(R.id.text);
            icon = (ImageView) root.findViewById(R.id.icon);

            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable with the same MaterialDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                root.setBackgroundDrawable(new MaterialDrawable(activity, "r"));
            else
                root.setBackground(new MaterialDrawable(activity, "r"));

            text.setTypeface(BaseActivity.FONT_LIGHT);
            text.setTextColor(ApplicationContext.getApplicationTheme().getButtonTextColor());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ApplicationContext.toPx(padding));
            lp.weight = 1;
            root.setLayoutParams(lp);

            root.setClickable(true);
        }
    }


	/**
	 * Overridden with empty bodies, so this fragment does nothing on back presses or activity
	 * results.
	 */
	@Override
	public void onBackPressed() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }


    /**
     * An IRCommunication that does nothing: sending, waiting and releasing are no-ops, processCode
     * returns null, it cannot learn codes, and its type is "dummy".
     */
    public static class DummyBlaster extends IRCommunication
    {
        public DummyBlaster()
        {
            setType("dummy");
        }

        @Override
        public void sendIRCode(String code, int repeatCount, boolean isHex) throws InfraredException { }

        @Override
        public void waitForIRCode(IRCodeReceiver listener) {  }

        @Override
        public String processCode(String code) {
            return null;
        }

        @Override
        public boolean supportsIRLearning() { return false; }

        @Override
        public void releaseResources() { }
    }
}
