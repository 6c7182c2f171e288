/*
 * Runs the screen a home-screen host opens to configure one new app widget, reading the widget id
 * from the launch extras and loading the stored widget remote for that id. It derives the grid
 * size from the provider's initial layout and lists every stored widget remote, each row with a
 * delete button. Tapping a listed widget that fits copies its buttons into the current one, then
 * saves. Submitting saves the name and returns the id with RESULT_OK, then asks the widget to
 * redraw.
 */
package com.cydero.remot.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class AnyMoteWidgetConfActivity extends BaseActivity  {

	/**
	 * Stays INVALID_APPWIDGET_ID until read from the launch extras; configComplete hands it back
	 * to the host.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	WidgetAdapter adapter;
	
	/**
	 * Grid cells of the widget being configured, set from the provider's initial layout; both stay
	 * 0 when that layout is not one of the known ones.
	 */
	int width, height;
	
	Remote currentWidget = null;
	
	/**
	 * Subset of allWidgets that fit within width x height and are not currentWidget; only these
	 * may be copied from, so a 4x2 widget accepts 2x1 and 4x1 entries but not a 4x5 one.
	 */
	ArrayList<Remote> smallerWidgets = null;
	
	FloatLabelEditText editNameFloat = null;
	EditText name;
	TextView separatorText;
	ListView listWidgets;
	MaterialButton submit;
	/**
	 * Same list object the adapter displays, so list positions index straight into it.
	 */
	List<Remote> allWidgets;
	RelativeLayout hint;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configuration);
        
        // Canceled is the default result, so leaving without submitting makes the host drop the
        // widget; configComplete replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        
    	setHasActionBar(true);
    	enableActionBarSimple(Utils.ucWords(getResources().getString(R.string.configure_widget)));
    	changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
    	
    	actionBarMenuIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
    		
    	});
       
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras there is no widget id to configure, so the screen closes at once.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }else{
        	Log.d("#AnyMote", "widget id null, cancelling operation");
        	finish();
        	return;
        }
        
        editNameFloat = (FloatLabelEditText)findViewById(R.id.deviceType);
        name = editNameFloat.getEdit();
	    name.setTypeface(FONT_MEDIUM);
	    hint = (RelativeLayout)findViewById(R.id.layout_hint);
	    TextView info = (TextView)hint.findViewById(R.id.layout_info);
	    TextView text = (TextView)hint.findViewById(R.id.layout_hint_text);
	    info.setTypeface(FONT_THIN);
	    text.setTypeface(FONT_THIN);
	    
	    currentWidget = RemoteManager.getWidgetRemote(mAppWidgetId);
	    
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
	    		
		// Maps the provider's initial layout resource to a cell size, e.g. anymote_widget_4x2
		// gives width 4 and height 2.
		switch(appWidgetInfo.initialLayout){
		
		case R.layout.anymote_widget_1x1:
			width = 1;
			height = 1;
			break;
		case R.layout.anymote_widget_2x1:
			width = 2;
			height = 1;
			break;
		case R.layout.anymote_widget_4x1:
			width = 4;
			height = 1;
			break;
		case R.layout.anymote_widget_4x2:
			width = 4;
			height = 2;
			break;
		case R.layout.anymote_widget_4x5:
			width = 4;
			height = 5;
			break;
		default:
			Log.d("#AnyMote", "widget initial layout null, cancelling operation");
        	finish();
			break;
		}
	    
		// Replaces the title set above so the size shows, e.g. "CONFIGURE WIDGET [4x2]".
		actionBarTitle.setText("CONFIGURE WIDGET ["+width+"x"+height+"]");	    
	    
	    smallerWidgets = new ArrayList<Remote>();
	    
	    allWidgets = RemoteManager.getRemotesByKind("widget");
	    for(Remote wgt:allWidgets){
	    	// Keeps widgets no larger than this one in either dimension, excluding itself; blank
	    	// names in the kept ones get the label "Widget #" plus their widget id.
	    	if(wgt.getWidgetWidth()<=width&&wgt.getWidgetHeight()<=height&&!wgt.getId().equals(currentWidget.getId())){
	    		if(wgt.getName()==null||wgt.getName().trim().length()==0){
	    			wgt.setName("Widget #"+wgt.getWidgetId());
	    		}
	    		smallerWidgets.add(wgt);
	    	}
	    }
	    
	    // The hint shows only when nothing fits to copy from.
	    if(smallerWidgets.size()==0){
	    	hint.setVisibility(View.VISIBLE);
	    }
	    
	    findViewById(R.id.chooseDeviceText);
	    findViewById(R.id.desc1);
	    separatorText = (TextView)findViewById(R.id.desc2);
	    listWidgets = (ListView)findViewById(R.id.listwidgets);
	    submit = (MaterialButton)findViewById(R.id.submit);
		
	    // The adapter lists allWidgets rather than smallerWidgets, so oversized widgets still
	    // appear and can be deleted, but they are refused when tapped.
	    adapter = new WidgetAdapter(this, allWidgets, 0);
	    listWidgets.setAdapter(adapter);
		
	    submit.setTheme(ApplicationContext.getApplicationExecGreen());
	    submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				submit();
			}
	    	
	    });
	    
	    listWidgets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
	                long arg3) {
	        	
	        	final Remote selectedWidget = allWidgets.get(position);
	        	
	        	// Copying from a larger widget is refused, since its buttons would not all fit.
	        	if(!smallerWidgets.contains(selectedWidget)){
	        		showPopupMessage("The widget you selected is bigger than the widget you are creating. You can't restore that widget because buttons would be lost.", "Error", null);
	        		return;
	        	}
	        	
	        	// Replaces the current widget's "other" group elements with the selected widget's;
	        	// addAll adds the same element references, not copies.
	        	currentWidget.getGroupByType(Group.Type.other).getElements().clear();
	        	currentWidget.getGroupByType(Group.Type.other).getElements().addAll(selectedWidget.getGroupByType(Group.Type.other).getElements());
	        	
	        	// Pressing OK on this popup runs submit, which saves and closes the screen.
	        	showPopupMessage("All buttons have been copied from widget "+allWidgets.get(position).getName(), getString(R.string.information), new ConfirmPopupInterface(){

					@Override
					public void ok() {
						submit();
					}
	        		
	        	});
	        }
	    });
	    
	    separatorText.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
	    findViewById(R.id.sep1).setBackgroundColor(ApplicationContext.getApplicationTheme().getAccentColor());
	    findViewById(R.id.sep2).setBackgroundColor(ApplicationContext.getApplicationTheme().getAccentColor());
	}
    
	private void submit(){
		
		// Text typed in the name field wins; if it is blank, the fallback "Widget #" plus the
		// widget id is used instead.
		currentWidget.setName(name.getText().toString());
		if(currentWidget.getName()==null||currentWidget.getName().trim().length()==0){
			currentWidget.setName("Widget #"+currentWidget.getWidgetId());
		}
		// Saves first, then finishes and refreshes; the analytics event labels the size as e.g.
		// "4x2".
		RemoteManager.saveRemote(currentWidget);
		
		configComplete();
		Analytics.sendUserEvent("config", "widget", "added", width+"x"+height, "", currentWidget.getName(), "");
	}
	
	/**
	 * Called from a row's delete icon with that row's position in allWidgets. After confirmation
	 * it deletes the stored remote, drops it from both lists, redraws the list, and shows the hint
	 * when nothing fittable remains; any exception thrown while looking up or opening the dialog
	 * shows a toast instead.
	 */
	public void deleteWidget(final int position){
        try{
        	// position comes from the adapter, which lists allWidgets
        	final Remote widget = allWidgets.get(position);
		 	showPopupOkCancel("Are you sure you want to delete this widget configuration?", "Warning", new IDialogComm(){

				@Override
				public boolean ok() {
					RemoteManager.deleteRemote(widget);
					Toast.makeText(AnyMoteWidgetConfActivity.this, "Widget configuration deleted.", Toast.LENGTH_LONG).show();
					allWidgets.remove(widget);
					smallerWidgets.remove(widget);
					adapter.notifyDataSetChanged();
					
					if(smallerWidgets.size()==0){
				    	hint.setVisibility(View.VISIBLE);
				    }
					
					return true;
				}

				@Override
				public boolean cancel() {
					return true;
				}
				
			}, false);
        }catch(Exception e){
        	Toast.makeText(AnyMoteWidgetConfActivity.this, "Could not delete widget. Please try again later.", Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Returns RESULT_OK with the widget id so the host keeps the widget, closes the screen, then
	 * asks AnyMoteWidget to redraw that id.
	 */
	public void configComplete() {

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
		
		AnyMoteWidget.refreshWidget(mAppWidgetId);
	}
	
	/**
	 * Builds device_row rows showing "[WxH] NAME" with a delete icon. It holds the same list the
	 * activity edits, so removals appear after notifyDataSetChanged.
	 */
	class WidgetAdapter extends ArrayAdapter<Remote> {
	    private final BaseActivity activity;
	    private final List<Remote> devices;

	    public WidgetAdapter(final BaseActivity fragment, final List<Remote> objects, int sel) {
	        super(fragment, R.layout.device_row, objects);
	        activity = fragment;
	        this.devices = objects;
	    }
	    
	    @Override
	    public int getCount(){
	    	return  devices.size();
	    }

	    @Override
	    public Remote getItem(int position){
	    	// An out-of-range position yields null instead of an exception.
	    	Remote b = null;
	    	try{
	    		b = devices.get(position);
	    	}catch(Exception e){
	    		
	    	}
	    	return b;
	    }

	    @Override
	    public View getView(final int position,
	            final View convertView2, final ViewGroup parent) {
	    	
	    	View convertView = convertView2;
	    	
	    	DeviceView sqView;
	    	// A new row is inflated only when no recycled view is given. The title and delete
	    	// views are kept in its tag and reused on later binds.
	    	if (convertView == null) {
	            convertView = activity.getLayoutInflater().inflate(R.layout.device_row, null);
	            sqView = new DeviceView();
	            sqView.title = (TextView) convertView.findViewById(R.id.title);
	            sqView.title.setTypeface(FONT_LIGHT);
	            sqView.delete = (ImageView)convertView.findViewById(R.id.handler);
	            sqView.delete.setImageResource(R.drawable.button_delete);
	            sqView.delete.setVisibility(View.VISIBLE);
	            convertView.findViewById(R.id.eye).setVisibility(View.GONE);
	            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
	            convertView.setTag(sqView);
	        } else {
	        	sqView = (DeviceView)convertView.getTag();
	        }
	        
	        Remote currWgt = devices.get(position);
	        
	        String size = "["+currWgt.getWidgetWidth()+"x"+currWgt.getWidgetHeight()+"] ";
	        
	        // A 2x1 widget named "tv" shows as "[2x1] TV".
	        sqView.title.setText(size+currWgt.getName().toUpperCase());
	        // The listener is reset on every bind so a recycled row deletes its current position,
	        // not an old one.
	        sqView.delete.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					deleteWidget(position);
				}
				
			});
	        
	        return convertView;
	    }
	    
	    protected class DeviceView {
	        protected TextView title;
	        protected ImageView delete;
	    }
	}
}
