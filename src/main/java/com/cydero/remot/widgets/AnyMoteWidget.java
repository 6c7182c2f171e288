/*
 * Draws home-screen remote-control widgets. Each widget id is mapped to a saved Remote, and the
 * elements in its group of type other are laid out by their x and y into a grid of buttons sized
 * from the widget's reported dimensions. Update broadcasts reach onReceive, which narrows them to
 * one id or a list of ids and passes each through onUpdate to the static updateWidget; that method
 * rebuilds the whole RemoteViews tree and pushes it to AppWidgetManager. Tapping an assigned
 * button starts InfraredService with the element's item, while empty cells and the edit button
 * open RemoteActivity in edit mode. Subclasses supply only their button id grid, and per-widget
 * settings live in the smart_widget preferences under the key followed by the widget id.
 */
package com.cydero.remot.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.ir.InfraredService;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.pojo.RemoteWidgetConfig;

import java.util.HashMap;
import java.util.Random;

public abstract class AnyMoteWidget extends AppWidgetProvider {
	
	public static final String ACTION_SEND_COMMAND = "com.cydero.remot.WIDGET_ACTION_SEND_COMMAND";
	public static final String ACTION_UPDATE_WIDGETS = "com.cydero.remot.ANYMOTE_FORCE_UPDATE_WIDGETS";
	/**
	 * Random suffix for the data URIs that keep each button's and each edit button's PendingIntent
	 * distinct.
	 */
	private static Random rand = new Random();
	/**
	 * Cached tablet check: -1 means not yet computed, 1 tablet, 0 not a tablet; it is static, so
	 * all instances share it.
	 */
	private static byte isTablet = -1;
	/**
	 * Extra key for a single widget id to redraw; when it is present, onReceive skips the default
	 * handling.
	 */
	public static final String WIDGET_ID = "widget-id";
	/**
	 * Extra key for an int array of widget ids, as put by refreshWidgets.
	 */
	public static final String WIDGETS_ID = "widgets-id";
	
	private float dpi = 1.0f;
	
	/**
	 * Grid size of this provider, taken from getButtonIds in onReceive when a custom update
	 * arrives.
	 */
	private int width = 1;
	private int height = 1;

	/**
	 * Button id grid of the subclass: the outer array holds rows, so onReceive reads its length as
	 * the row count and the first row's length as the column count.
	 */
	public abstract IdHolder[][] getButtonIds();

	
	/**
	 * Only delegates to the base class; a resize does not redraw the buttons here.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	/**
	 * Update requests come in three forms: one id under WIDGET_ID, redrawn without the default
	 * handling; an id list under WIDGETS_ID, redrawn and then also passed on; or neither, which is
	 * left to AppWidgetProvider, and for the system update action that calls onUpdate with the
	 * intent's own id list.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(ACTION_UPDATE_WIDGETS) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			// A custom request names a grid size; if this provider's grid differs, for example a
			// 1x1 grid against width 4 and height 2, the intent goes to the default handling and
			// nothing is drawn here.
			if(intent.getBooleanExtra("custom", false))
			{
				IdHolder[][] ids = getButtonIds();
				height = ids.length;
				width = ids[0].length;
				
				if(height != intent.getIntExtra("height", 0) || width != intent.getIntExtra("width", 0))
				{
					super.onReceive(context, intent);//size differs from this provider's grid, use default handling
					return;
				}
				
			}
			
			if(intent.hasExtra(WIDGET_ID))
			{
				int[] widgetId = new int[]{intent.getExtras().getInt(WIDGET_ID)};
				onUpdate(context, AppWidgetManager.getInstance(context), widgetId);
			}
			else
			{
				if(intent.hasExtra(WIDGETS_ID))
				{
					int[] widgetIds = intent.getExtras().getIntArray(WIDGETS_ID);
					onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
				}
				
				super.onReceive(context, intent);
			}
			
		}
		else
		{
			super.onReceive(context, intent);
		}
	}

	/**
	 * Redraws each id in the given order through the static updateWidget.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			
			updateWidget(context, appWidgetManager, appWidgetId);
		
		}
	}
	
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
			
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
			// An id with no provider info is no longer bound, so there is nothing to draw.
			if(info == null){
				return;
			}
			
			Remote remote = RemoteManager.getWidgetRemote(appWidgetId);
			// Default of 70 dp each way, kept when the platform lacks getAppWidgetOptions;
			// otherwise the reported maximum size replaces it.
			int nwidth = 70;
			int nheight = 70;
			try
			{
				Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
            	nwidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            	nheight = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			}
			catch(NoSuchMethodError e){}
            
        	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        	
        	// reported size larger than the screen: fall back to 90% of the screen in dp
        	if(nwidth > metrics.widthPixels / metrics.density || nheight > metrics.heightPixels / metrics.density)
        	{
        		// Example: a screen 1080 px wide at density 3 is 360 dp wide, giving 324 dp.
        		nwidth = (int) (metrics.widthPixels / metrics.density * 0.9f);
            	nheight = (int) (metrics.heightPixels / metrics.density * 0.9f);
        	}
        	
            // Column and row counts come from the provider's initial layout, not from the reported
            // size; they are stored on the remote so the loops below and the edit intent use the
            // same grid.
            int[] widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
            
            remote.setWidgetWidth(widgetSize[0]);
            remote.setWidgetHeight(widgetSize[1]);
            
            int btnWidth;
            int btnHeight;
        		
            // Per-button pixel size: the dp size split evenly across the cells and scaled by
            // ApplicationContext.DPI; for example, 320 dp over 4 columns at DPI 2 gives 160.
            btnWidth = (int) (((float)nwidth) / remote.getWidgetWidth() * ApplicationContext.DPI);
            btnHeight = (int) (((float)nheight) / remote.getWidgetHeight() * ApplicationContext.DPI);
            
            
            
			
			IconImageGetter iconGetter = IconImageGetter.get();
			HashMap<String, RemoteViews> uiviews = new HashMap<String, RemoteViews>();
			// Each update starts from an empty parent, so rows added by an earlier update are not
			// kept.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.anymote_widget_resizable);
			views.removeAllViews(R.id.parent);
			
			// Grids taller than three rows get the transparent background image.
			if(remote.getWidgetHeight() > 3)
				views.setImageViewResource(R.id.bgImg, R.drawable.transparent_x);
			for(int i = 0; i < remote.getWidgetHeight(); i++)
			{
				RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.anymote_widget_row);
				views.addView(R.id.parent, row);
				for(int j = 0; j < remote.getWidgetWidth(); j++)
				{
					RemoteViews btn = new RemoteViews(context.getPackageName(), R.layout.anymote_widget_button);
					row.addView(R.id.row_id, btn);
					// Cells are keyed "column,row"; in a 4x2 grid, the third button of the second
					// row is "2,1".
					uiviews.put(j + "," + i, btn);
				}
			}
			
			
			views.setTextViewText(R.id.title, remote.getName());
			
			// The setting is read per widget, so the stored key is hide_unset_buttons followed by
			// the id, for example hide_unset_buttons42; any value other than 1 keeps empty cells
			// visible.
			int hideUnsetButtons = getInt(context, appWidgetId, "hide_unset_buttons", 0);
			boolean hideUnset = hideUnsetButtons == 1;
			
			if(shouldShowEdit(context)){
				views.setViewVisibility(R.id.titleContainer, View.VISIBLE);
				views.setOnClickPendingIntent(R.id.edit, getEditWidgetIntent(context, remote));
			}else
				views.setViewVisibility(R.id.titleContainer, View.GONE);
			
			// Despite the names, column walks the rows and row walks the columns, so
			// getElementAtXY matches an element's x to the column index and its y to the row
			// index.
			for(int column = 0; column < remote.getWidgetHeight(); column++){
				for(int row = 0; row < remote.getWidgetWidth(); row++){
					Element element = getElementAtXY(remote, row, column);
					// Every cell is a separate copy of the same button layout, so the same four
					// view ids address a different button in each cell.
					IdHolder btnIds = new IdHolder(R.id.button_id, R.id.command, R.id.commandImage, R.id.bg);
					
					RemoteViews buttonViews = uiviews.get(row + "," + column);
					if(element == null){
						// INVISIBLE hides an empty cell but keeps its space, so the other buttons
						// stay in their grid positions.
						if(hideUnset)
							buttonViews.setViewVisibility(btnIds.container, View.INVISIBLE);
						else
						{
							// Otherwise an empty cell is shown dark gray, and a tap opens the
							// editor for this remote.
							buttonViews.setOnClickPendingIntent(btnIds.text, getEditWidgetIntent(context, remote));
							setBackgroundPerButton(buttonViews, btnIds.bg, "#333333", btnWidth, btnHeight);
							buttonViews.setTextColor(btnIds.text, Color.GRAY);
						}
					}else{
						final Intent i = new Intent(context, InfraredService.class);
						i.setAction("com.welvivio.remote.ACTION_SEND_COMMAND");
						i.putExtra("function", element.getItem());
						// Intents that differ only in extras count as equal, so without a unique
						// data URI every button, all using request code 0, would match and cancel
						// the others' PendingIntent under FLAG_CANCEL_CURRENT.
						i.setData(Uri.parse("file://" + System.currentTimeMillis() + rand.nextInt()));
						final PendingIntent pIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
						
						buttonViews.setOnClickPendingIntent(btnIds.text, pIntent);
						
						final int padding = ApplicationContext.toPx(6);
						final int bottomPadding = ApplicationContext.toPx(9);
						
						// A name such as <img src="power"> is reduced to power and drawn as a
						// bitmap icon, with the text set to a single space.
						if(element.getName().contains("<img"))
						{
							buttonViews.setTextViewText(btnIds.text, " ");
							String source = element.getName().replace("<img src=\"", "").replace("\">", "").trim();
							setButtonIcon(context, buttonViews, iconGetter, btnIds.icon, source);
							// setViewPadding is missing on some platforms; there the padding is
							// simply skipped.
							try
							{
								buttonViews.setViewPadding(btnIds.icon, padding, padding, padding, bottomPadding);
							}
							catch(NoSuchMethodError e){}
							buttonViews.setViewVisibility(btnIds.icon, View.VISIBLE);
							setBackgroundPerButton(buttonViews, btnIds.bg, element.getBg_color(), btnWidth, btnHeight, source, context, iconGetter);
						}
						else
						{
							setBackgroundPerButton(buttonViews, btnIds.bg, element.getBg_color(), btnWidth, btnHeight);
							buttonViews.setTextColor(btnIds.text, Color.parseColor(element.getFg_color()));
							// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the font size is in scaled
							// pixels.
							buttonViews.setTextViewTextSize(btnIds.text, 2, element.getFont_size());
							// Names may hold HTML, including inline images resolved through
							// iconGetter.
							buttonViews.setTextViewText(btnIds.text, Html.fromHtml(element.getName(), iconGetter, null));
							try
							{
								buttonViews.setViewPadding(btnIds.text, padding, 0, padding, 0);
							}
							catch(NoSuchMethodError e){}
							buttonViews.setViewVisibility(btnIds.icon, View.INVISIBLE);
						}
					}
				}
			}
			// A launcher that rejects the view tree throws IllegalArgumentException; the user gets
			// a toast instead of a crash.
			try{
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			catch(IllegalArgumentException e)
			{
				Toast.makeText(context, "Your launcher errored trying to show your AnyMote widget because it is too complex.", Toast.LENGTH_LONG).show();
			}
	}
	
	/**
	 * Returns the first element of the group of type other whose x equals row and whose y equals
	 * column, or null when there is no such group or cell.
	 */
	public static Element getElementAtXY(Remote remote, int row, int column){
		Group group = remote.getGroupByType(Group.Type.other);
		if(group != null){
			for(Element element : group.getElements())
				if(element.getX() == row && element.getY() == column)
					return element;
		}
		return null;
	}
	
	/**
	 * Prefers a bundled resource scaled to a 25 dp square and recycles the unscaled decode;
	 * otherwise it uses the getter's drawable unscaled if that is a BitmapDrawable, and leaves the
	 * icon view unchanged when neither yields a bitmap.
	 */
	private static void setButtonIcon(Context ctx, RemoteViews buttonViews, IconImageGetter iconGetter, int res, String source)
	{
		int imgResId = iconGetter.getResourceDrawable(source);
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), imgResId);
		if(bmp != null)
		{
			Bitmap bmpResized = Bitmap.createScaledBitmap(bmp, ApplicationContext.toPx(25), ApplicationContext.toPx(25), true);
			bmp.recycle();
			buttonViews.setImageViewBitmap(res, bmpResized);
		}
		else
		{
			Drawable d = iconGetter.getDrawable(source);
			if(d instanceof BitmapDrawable)
			{
				bmp = ((BitmapDrawable)d).getBitmap();
				buttonViews.setImageViewBitmap(res, bmp);
			}
		}
	}
	
	/**
	 * Same lookup as setButtonIcon, but it returns the bitmap, or null when neither source gives
	 * one; res plays no part.
	 */
	private static Bitmap getButtonIcon(Context ctx, IconImageGetter iconGetter, int res, String source)
	{
		Bitmap bitmap = null;
		int imgResId = iconGetter.getResourceDrawable(source);
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), imgResId);
		if(bmp != null)
		{
			bitmap = Bitmap.createScaledBitmap(bmp, ApplicationContext.toPx(25), ApplicationContext.toPx(25), true);
			bmp.recycle();
		}
		else
		{
			Drawable d = iconGetter.getDrawable(source);
			if(d instanceof BitmapDrawable)
			{
				bmp = ((BitmapDrawable)d).getBitmap();
				bitmap = bmp;
			}
		}
		return bitmap;
	}
	
	/**
	 * Maps the provider's initial layout to {columns, rows}; an unknown layout is logged and
	 * treated as 1x1. Callers must pass a bound id, which updateWidget checks first.
	 */
	private static int[] getWidgetSize(AppWidgetManager appWidgetManager, int appWidgetId)
	{
		int[] res = new int[]{1, 1};
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		switch(info.initialLayout)
		{
			case R.layout.anymote_widget_1x1:
				res = new int[]{1, 1};
				break;
			case R.layout.anymote_widget_2x1:
				res = new int[]{2, 1};
				break;
			case R.layout.anymote_widget_4x1:
				res = new int[]{4, 1};
				break;
			case R.layout.anymote_widget_4x2:
				res = new int[]{4, 2};
				break;
			case R.layout.anymote_widget_4x5:
				res = new int[]{4, 5};
				break;
			default:
				Log.d("#AnyMote", "widget initial layout null, cancelling operation");
				break;
		}
		return res;
		
	}
	
	/**
	 * The edit button shows unless widget_edit_button is stored as a string other than exactly
	 * true; a missing value counts as true.
	 */
	private static boolean shouldShowEdit(Context ctx){
		
		SharedPreferences prefs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
		return prefs.getString("widget_edit_button", "true").equals("true");
		
	}
	
	/**
	 * A named color found in Globals.BG_COLORS_INTS is drawn as a bitmap of the button's size and
	 * also set as the background color; any other string is parsed as a color, and if that parse
	 * fails, the plain bitmap is used instead.
	 */
	private static void setBackgroundPerButton(RemoteViews remoteViews, int viewId, String bgColor, int buttonWidth, int buttonHeight, String optIconData, Context ctx, IconImageGetter optIconGetter)
	{
		if(remoteViews != null)
		{
			Integer bg = Globals.BG_COLORS_INTS.get(bgColor);
			
			if(bg != null)
			{
				remoteViews.setImageViewBitmap(viewId, ButtonColorUtils.getBitmapForButton(bg, buttonWidth, buttonHeight));
				remoteViews.setInt(viewId, "setBackgroundColor", bg);
			}
			else
			{
				try
				{
					remoteViews.setInt(viewId, "setBackgroundColor", Color.parseColor(bgColor));
					if(optIconData != null)
					{
						optIconData.trim().length();
					}
				}
				catch (Exception e) {
					remoteViews.setImageViewBitmap(viewId, ButtonColorUtils.getBitmapForButton(Globals.BG_COLORS_INTS.get("plain"), buttonWidth, buttonHeight));
				}
				
			}
		}
	}
	
	/**
	 * Variant for buttons without icon data.
	 */
	private static void setBackgroundPerButton(RemoteViews remoteViews, int viewId, String bgColor, int buttonWidth, int buttonHeight)
	{
		setBackgroundPerButton(remoteViews, viewId, bgColor, buttonWidth, buttonHeight, null, null, null);
	}
	
	/**
	 * Opens RemoteActivity in edit mode with the grid size, the remote and its widget id; the
	 * config is cast to RemoteWidgetConfig, so the remote must carry one.
	 */
	private static PendingIntent getEditWidgetIntent(Context ctx, Remote remote){
		
		Logger.d("#step1", remote.getId());
        RemoteWidgetConfig widgetConfig = (RemoteWidgetConfig) remote.getConfig();
        final Intent editIntent = new Intent(ctx, RemoteActivity.getIntentClass(ctx));
        editIntent.putExtra("width", remote.getWidgetWidth());
        editIntent.putExtra("height", remote.getWidgetHeight());
        editIntent.putExtra("edit", true);
        editIntent.putExtra("editNewWidget", true);
        editIntent.putExtra("remote", remote);
        editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.getWidget_id());
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With flags 0, a matching PendingIntent would be reused with its old extras; the unique
        // data URI prevents that match.
        editIntent.setData(Uri.parse("file://" + System.currentTimeMillis() + rand.nextInt()));
        return PendingIntent.getActivity(ctx, 0, editIntent, 0);
		
	}
	
	/**
	 * Runs the screen check once and then reuses the cached result.
	 */
	public boolean isTablet(Context ctx)
	{
		if (isTablet == -1)
			checkScreenSize(ctx);
		
		return isTablet == 1;
	}
	
	public void checkScreenSize(Context ctx){
    	float screen_size = 6.5f;
        
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // Integer division truncates to whole inches before the diagonal is taken: 1200x1920 px at
        // 240 dpi gives 5 and 8, a diagonal of about 9.4, so a tablet; 1080x1920 at 480 gives 2
        // and 4, about 4.5, so not a tablet.
        int width=displayMetrics.widthPixels/displayMetrics.densityDpi;
        int height=displayMetrics.heightPixels/displayMetrics.densityDpi;

        double screenDiagonal=Math.sqrt(width*width+height*height);
        if(screenDiagonal >= screen_size){
            isTablet = 1;
        }else{
        	isTablet = 0;
        }
    }
	
	/**
	 * Each setting is per widget: the id is appended to the key in the smart_widget file, and
	 * commit writes synchronously.
	 */
	public static void saveString(Context ctx, int widgetId, String key, String value){
		SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
		sp.edit().putString(key + widgetId, value).commit();
	}
	
	public static String getString(Context ctx, int widgetId, String key, String defValue){
		SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
		return sp.getString(key + widgetId, defValue);
	}
	
	public static void saveInt(Context ctx, int widgetId, String key, int value){
		SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
		sp.edit().putInt(key + widgetId, value).commit();
	}
	
	public static int getInt(Context ctx, int widgetId, String key, int defValue){
		SharedPreferences sp = ctx.getSharedPreferences("smart_widget", Context.MODE_PRIVATE);
		return sp.getInt(key + widgetId, defValue);
	}
	
	/**
	 * Redraws one widget using the application context, for callers without a Context.
	 */
	public static void refreshWidget(int appWidgetId){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ApplicationContext.getAppContext());
		updateWidget(ApplicationContext.getAppContext(), appWidgetManager, appWidgetId);
	}
	
	/**
	 * True while the id is still bound to a provider.
	 */
	public static boolean isWidgetValid(int appWidgetId){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ApplicationContext.getAppContext());
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		return info != null;
	}
	
	/**
	 * Gathers the ids of four providers and broadcasts them under WIDGETS_ID; because updateWidget
	 * works only from the id, it does not matter which provider handles the list. No custom extra
	 * is set, so onReceive skips its size check.
	 */
	public static void refreshWidgets(final Context ctx){
		Intent i = new Intent(ACTION_UPDATE_WIDGETS);
		final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		int[] ids1 = awm.getAppWidgetIds(ComponentName.unflattenFromString(ctx.getPackageName() + "/com.cydero.remot.widgets.AnyMoteWidget1x1"));
		int[] ids2 = awm.getAppWidgetIds(ComponentName.unflattenFromString(ctx.getPackageName() + "/com.cydero.remot.widgets.AnyMoteWidget2x1"));
		int[] ids3 = awm.getAppWidgetIds(ComponentName.unflattenFromString(ctx.getPackageName() + "/com.cydero.remot.widgets.AnyMoteWidget4x1"));
		int[] ids4 = awm.getAppWidgetIds(ComponentName.unflattenFromString(ctx.getPackageName() + "/com.cydero.remot.widgets.AnyMoteWidget4x5"));
		// The array is sized to the sum of the four lists, and pos runs through each list in turn,
		// so no slot is left empty.
		int[] ids = new int[ids1.length + ids2.length + ids3.length + ids4.length];
		int pos = 0;
		for(int id : ids1)
		{
			ids[pos] = id;
			pos++;
		}
		for(int id : ids2)
		{
			ids[pos] = id;
			pos++;
		}
		for(int id : ids3)
		{
			ids[pos] = id;
			pos++;
		}
		for(int id : ids4)
		{
			ids[pos] = id;
			pos++;
		}
		i.putExtra(WIDGETS_ID, ids);
		ctx.sendBroadcast(i);
	}
}
