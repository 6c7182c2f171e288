/*
 * Lists every remote stored as a widget and lets the user edit, rename or delete one. On create,
 * retrieveAllRemotes loads the widget remotes from RemoteManager and sorts them. It fills two
 * parallel lists: display names for the adapter, and Remote objects used for row logos and click
 * lookups. A tap records the remote and its position, then opens a popup. Each popup item's
 * callback hides the popup and runs the matching action against that recorded remote. Rename and
 * delete both update the parallel lists so that their indexes stay aligned.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.Model;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.PopupBuilder.PopopListItem;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.widgets.AnyMoteWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ListWidgets extends BaseActivity {

	ListView listRemotes;
	/**
	 * Display names, one per remote. The adapter is built over this list, so ArrayAdapter's clear
	 * and add change it directly, and index i here matches index i in remotesList.
	 */
	ArrayList<String> remotes = new ArrayList<String>();
	/**
	 * Widget remotes in sorted order, parallel to remotes. retrieveAllRemotes replaces this
	 * reference, and the click listener reads the field on each tap, so it uses the current list.
	 */
	ArrayList<Remote> remotesList = new ArrayList<Remote>();
	DeviceAdapter adapter;
	/**
	 * Remote and position of the last tapped row. Every popup action works on these, so they are
	 * set before showEditWidgetOptions runs.
	 */
	Remote currentRemote;
	int currentPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		listRemotes = (ListView) findViewById(R.id.listRemotes);
		listRemotes.setDivider(null);
		// The adapter is created over the empty name list before retrieveAllRemotes, because that
		// method calls adapter.clear and adapter.add.
		adapter = new DeviceAdapter(this, remotes, -1);
		adapter.setRemotes(remotesList);
		retrieveAllRemotes();
		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes both parallel lists, since they are built in the same order.
				currentRemote = remotesList.get(position);
				currentPos = position;
				showEditWidgetOptions();
			}
		});
	}

	public void showEditWidgetOptions() {
		if (inflater == null) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.LIST);
		builder.setTitle(getString(R.string.information));

		// A widget id that is no longer valid gets a red message instead of the normal one. The
		// same three actions are offered either way.
		if (AnyMoteWidget.isWidgetValid(currentRemote.getWidgetId())) {
			builder.setMessage(getString(R.string.edit_widget_options));
		} else {
			builder.setMessage(getString(R.string.edit_widget_options_invalid), Color.RED);
		}

		ArrayList<PopopListItem> items = new ArrayList<PopopListItem>();

		PopopListItem item0 = Objects.requireNonNull(builder).new PopopListItem(chooseSource(builder, R.string.edit),
				getString(R.string.edit), PopupBuilder.TYPE_ITEM.POSITIVE);
		items.add(item0);

		PopopListItem item1 = builder.new PopopListItem(chooseSource(builder, R.string.rename), getString(R.string.rename), PopupBuilder.TYPE_ITEM.NEUTRAL);
		items.add(item1);

		PopopListItem item3 = builder.new PopopListItem(chooseSource(builder, R.string.delete), getString(R.string.delete), PopupBuilder.TYPE_ITEM.NEUTRAL2);
		items.add(item3);

		builder.setCustomListPopup(items);
		builder.display();
	}

	/**
	 * Each list item gets its own callback, keyed by the string resource id of its label. ok hides
	 * the list popup first and then runs the matching action; cancel only hides it.
	 */
	IDialogComm chooseSource(final PopupBuilder originalBuilder, final int source) {
		return new IDialogComm() {
			@Override
			public boolean ok() {
				originalBuilder.hide();
				if (source == R.string.edit) {
					editWidget(); // launch activityRemote and send as extra this
									// remote
				}
				if (source == R.string.delete) {
					deleteWidget();
				}
				if (source == R.string.rename) {
					renameWidget();
				}
				return true;
			}

			@Override
			public boolean cancel() {
				originalBuilder.hide();
				return false;
			}
		};
	}

	/**
	 * Asks for a new name in an OK/cancel popup with a text field. The entered text is applied to
	 * currentRemote when it is returned.
	 */
	public void renameWidget() {
		final PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
		builder.setTitle(getString(R.string.settings_remote_rename) + " " + currentRemote.getName());
		builder.setOKLeftButton(getString(R.string.popup_rename_action)).setCancelRightButton(getString(R.string.cancel));
		builder.setEditorHint(getString(R.string.popup_rename_remote_hint));
		builder.addEditView(new PopupBuilder.IDialogDataReturn() {

			@Override
			public boolean ok() {
				return true;
			}

			@Override
			public boolean cancel() {
				return false;
			}

			@Override
			public void onDataReturned(String data) {
				// A blank name is saved as given; retrieveAllRemotes then labels the row "Widget
				// #" plus the id.
				currentRemote.setName(data);
				RemoteManager.saveRemote(currentRemote);
				builder.hide();
				// Refresh the home-screen widget for this remote, then rebuild both lists from
				// RemoteManager so the row shows the saved name.
				refreshWidget();
				retrieveAllRemotes();
				adapter.notifyDataSetChanged();
			}
		});
		builder.display();
	}

	public void refreshWidget() {
		AnyMoteWidget.refreshWidget(currentRemote.getWidgetId());
	}

	/**
	 * Shows a confirmation popup. Only its ok callback deletes the stored remote and removes the
	 * row.
	 */
	public void deleteWidget() {
		showPopupOkCancel("Are you sure you want to delete this widget configuration? If this widget is still on your homescreen, it will remain there but all it's buttons will disappear.", "Warning", new IDialogComm() {

			@Override
			public boolean ok() {
				RemoteManager.deleteRemote(currentRemote);
				Toast.makeText(ListWidgets.this, "Widget configuration deleted.", Toast.LENGTH_LONG).show();
				// The remote is removed by object and its label by currentPos, which keeps both
				// lists aligned without reloading from RemoteManager.
				remotesList.remove(currentRemote);
				remotes.remove(currentPos);
				adapter.notifyDataSetChanged();
				return true;
			}

			@Override
			public boolean cancel() {
				return true;
			}
		}, false);
	}

	/**
	 * Opens the remote editor in widget-edit mode. It passes the widget size, both edit flags, the
	 * Remote itself and its app widget id as extras.
	 */
	public void editWidget() {

		Remote remote = currentRemote;
		Intent editIntent = new Intent(this, RemoteActivity.getIntentClass(this));
		editIntent.putExtra("width", remote.getWidgetWidth());
		editIntent.putExtra("height", remote.getWidgetHeight());
		editIntent.putExtra("edit", true);
		editIntent.putExtra("editNewWidget", true);
		editIntent.putExtra("remote", remote);
		editIntent.putExtra("appWidgetId", remote.getWidgetId());
		startActivity(editIntent);
	}

	/**
	 * Builds the screen with an action bar and the theme's background colour. The left arrow calls
	 * onBackPressed.
	 */
	public void setContentView() {
		setHasActionBar(true);
		setContentView(R.layout.list_widgets);
		initActionBar();
		findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		enableActionBarSimple(getString(R.string.list_widgets));
		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
	}

	public Intent getListMacrosIntent() {
		return new Intent(this, MacroListActivity.getIntentClass(this));
	}

	private void retrieveAllRemotes() {
		// The old list is cleared first; the adapter still points at it until setRemotes below.
		remotesList.clear();
		adapter.clear();
		remotesList = new ArrayList<Remote>(RemoteManager.getRemotesByKind("widget"));
		if (remotesList != null) {
			Collections.sort(remotesList);
			for (Remote remote : remotesList) {
				// Null or blank names fall back to a label built from the id: a remote with id 7
				// and name "  " is shown as "Widget #7".
				if (remote.getName() != null && remote.getName().trim().length() > 0) {
					adapter.add(remote.getName());
				} else {
					adapter.add("Widget #" + remote.getId());
				}
			}
			// Point the adapter at the new list object, since the assignment above left it holding
			// the old, now empty one.
			adapter.setRemotes(remotesList);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Ignores ctx and returns this class.
	 */
	public static Class getIntentClass(Context ctx) {
		return ListWidgets.class;
	}

	/**
	 * Draws one name and one category logo per position, taking names from devices and logos from
	 * remotes. Both lists must have the same length and order, and setRemotes must be called
	 * before rows are drawn.
	 */
	private static class DeviceAdapter extends ArrayAdapter<String> {
		private final BaseActivity activity;
		private final List<String> devices;
		private List<Remote> remotes = null;

		public void setRemotes(ArrayList<Remote> rem) {
			remotes = rem;
		}

		public DeviceAdapter(BaseActivity activity, List<String> objects, int sel) {
			super(activity, R.layout.device_row, objects);
			this.activity = activity;
			this.devices = objects;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		/**
		 * Each element is cast to String and passed to add, so any non-string element throws
		 * ClassCastException.
		 */
		@Override
		public void addAll(Collection collection) {
			for (Object o : collection)
				add((String) o);
		}

		@Override
		public String getItem(int position) {
			// An out-of-range position returns null because the exception is swallowed.
			String s = null;
			try {
				s = devices.get(position);
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and styled once and keep their views in a tag; recycled rows
			// reuse that tag.
			View rowView = convertView;
			DeviceView sqView;

			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(R.layout.device_row, null);

				// Every row gets the same fixed height from the settings_list_row dimension.
				float rowHeight = activity.getResources().getDimension(R.dimen.settings_list_row);
				android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) rowHeight);
				rowView.setLayoutParams(lp);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rowView.setBackgroundDrawable(new MaterialDrawable(getContext(), "rt"));
				} else {
					rowView.setBackground(new MaterialDrawable(getContext(), "rt"));
				}

				sqView = new DeviceView();
				sqView.title = (TextView) rowView.findViewById(R.id.title);
				sqView.eye = (TextView) rowView.findViewById(R.id.eye);
				sqView.eye.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
				sqView.eye.setTextSize(24);
				sqView.eye.setVisibility(View.VISIBLE);
				rowView.setTag(sqView);

			} else {
				sqView = (DeviceView) rowView.getTag();
			}

			// Inset in pixels around the logo. DPI is truncated to int before multiplying, so a
			// DPI of 2.5 gives 2 * 10 = 20 pixels on each side.
			int dim = ((int) ApplicationContext.DPI) * 10;

			// The category logo is tinted with the theme's normal text colour. It is set on every call,
			// as a recycled row still shows the logo of the remote it showed before.
			Drawable drwa = ImageUtils.getColoredDrawable(activity,
					activity.getResources().getDrawable(Model.typeLogo(remotes.get(position).getCategory())), ApplicationContext.getApplicationTheme().getTextNormal());
			InsetDrawable dr = new InsetDrawable(drwa, dim, dim, dim, dim);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				sqView.eye.setBackgroundDrawable(dr);
			} else {
				sqView.eye.setBackground(dr);
			}

			String currString = devices.get(position);

			// The title is upper-cased, and its size is read from a dimension and applied in
			// pixels.
			sqView.title.setText(currString.toUpperCase());
			sqView.title.setTypeface(BaseActivity.FONT_MEDIUM);
			sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_row_size));
			sqView.title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
			return rowView;
		}

		protected class DeviceView {
			protected TextView title;
			protected TextView eye;
			protected ImageView dragger;
		}
	}
}
