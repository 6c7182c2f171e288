/*
 * Shows the user's saved remotes in a drag-sortable list that works in one of two modes, picked
 * from the launching intent. With a "chooseRemote" extra, tapping a row either returns that
 * remote's ID at once or opens a function list for it and passes that screen's chosen items back
 * to the caller. Without it, rows can be dragged to reorder them and their eye icon toggles
 * whether a remote is hidden, with each change saved through RemoteManager. The adapter reads
 * names from one list and Remote objects from another, so both must hold the same remotes in the
 * same order.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Model;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.tablet.TabListRemotes;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListRemotes extends BaseActivity {

	/**
	 * Names shown in the rows; the adapter holds this same list, so adding to or removing from the
	 * adapter changes it too.
	 */
	ArrayList<String> remotes = new ArrayList<String>();
	DeviceAdapter adapter;
	DragSortListView listRemotes;
	RemotesOtherOptionsHandler remotesOptionsHandler;
	boolean chooseRemote = false;
	boolean importSingle = false;
	public String fct = "";
	/**
	 * Joined onto idNoNumbers in retrieveAllRemotes; it is set to an empty string before that, so
	 * it adds nothing to the ignore list.
	 */
	String idNOT = "";
	/**
	 * IDs to leave out of the list, separated by "&&".
	 */
	String idNoNumbers = "";
	/**
	 * Remote objects, index-aligned with remotes; retrieveAllRemotes replaces this reference, so
	 * the adapter must be given it again after each load.
	 */
	ArrayList<Remote> remotesList = new ArrayList<Remote>();

	boolean macro = false;

	public void setContentView() {
		setHasActionBar(true);
		setContentView(R.layout.list_remotes_screen);
		initActionBar();
		findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		enableActionBarSimple(getString(R.string.title_active_remoteslist));

		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		// The hint appears only in manage mode, not when the screen is opened to pick a remote.
		if (getIntent().getStringExtra("chooseRemote") == null)
			hintHelper.showHint(getString(R.string.information), getString(R.string.hint_list_remotes), null, R.drawable.action_bar_help, "hint_list_remotes_help");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		listRemotes = (DragSortListView) findViewById(R.id.listRemotes);
		remotesOptionsHandler = new RemotesOtherOptionsHandler(this);

		listRemotes.setDivider(null);
		adapter = new DeviceAdapter(this, remotes, -1);
		adapter.setRemotes(remotesList);

		// Only checks that the extra is present; when it is, the flag is passed on to
		// FunctionsListActivity as a "macro" extra.
		if (getIntent().getSerializableExtra("macro") != null)
			macro = true;

		if ((getIntent().getStringExtra("chooseRemote") != null)) {
			fct = getIntent().getStringExtra("function");
			// Only these two functions take an ignore list, and only they return a remote ID
			// directly without picking a function.
			if (fct.equals("all_numbers") || fct.equals("colors")) {
				idNoNumbers = getIntent().getStringExtra("noNumbers");
				Logger.d("received no numbers " + idNoNumbers);
			}

			idNOT = "";
			chooseRemote = true;
			adapter.setMyRemotes(false);
			changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		} else {
			adapter.setMyRemotes(true);
		}
		// Must run after setMyRemotes and after idNoNumbers is read, because it uses that ignore
		// list when loading.
		retrieveAllRemotes();

		if (getIntent().getStringExtra("importSingle") != null) {
			importSingle = true;
		}

		if (chooseRemote) {

		} else {

		}
		listRemotes.setAdapter(adapter);

		listRemotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Taps do nothing in manage mode; there, rows are only dragged or their eye is
				// toggled.
				if (chooseRemote) {
					if ((fct.equals("all_numbers") || fct.equals("colors"))) {
						Logger.d("pressed ID " + remotesList.get(position).getId());
						Intent rem = new Intent();
						rem.putExtra("remoteID", remotesList.get(position).getId());
						rem.putExtra("functionSent", fct);

						setResult(Globals.RESULT_REMOTE, rem);
						finish();
					} else {
						Intent result = new Intent(ListRemotes.this, FunctionsListActivity.class);
						result.putExtra("fromRemoteActivity", getIntent().getBooleanExtra("fromRemoteActivity", false));
						result.putExtra("remoteID", remotesList.get(position).getId());
						result.putExtra("function", fct);
						result.putExtra("multiple", getIntent().getBooleanExtra("multiple", false));
						if (macro)
							result.putExtra("macro", "macro");
						// The chosen functions come back in onActivityResult, which returns them
						// to this screen's own caller.
						startActivityForResult(result, Globals.RESULT_SELECT_FCT);
					}
				}
			}
		});

		DragSortController controller = new DragSortController(listRemotes);
		controller.setDragHandleId(R.id.handler);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(0);
		listRemotes.setFloatViewManager(controller);
		listRemotes.setOnTouchListener(controller);
		listRemotes.setDragEnabled(true);

		listRemotes.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Both lists are moved the same way so they stay aligned; for example, from 0 to 2
				// turns A,B,C into B,C,A.
				if (from != to) {
					String item = adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);

					Remote fromRemote = remotesList.get(from);

					remotesList.remove(from);
					remotesList.add(to, fromRemote);

					// Every remote is renumbered and saved, not just the moved one, because all
					// the positions between from and to shift by one.
					for (int i = 0; i < remotesList.size(); i++) {
						remotesList.get(i).setSort_position(i);
						RemoteManager.saveRemote(remotesList.get(i));
					}

				}
			}
		});

		// In choose mode an empty list leaves nothing to pick, so either button on the popup
		// closes the screen.
		if (chooseRemote && remotesList.size() == 0) {
			showPopupMessage(getString(R.string.import_no_remotes), getString(R.string.error), new ConfirmPopupInterface() {
				@Override
				public void ok() {
					finish();
				}

				@Override
				public void cancel() {
					finish();
				}
			});

		}

	}

	public Intent getListMacrosIntent() {
		return new Intent(this, MacroListActivity.getIntentClass(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result that is not cancelled is handled this way, whatever the requestCode. Each
		// item is cloned before being sent back with RESULT_ALLCODES, and the screen then closes.
		if (resultCode != RESULT_CANCELED) {
			Logger.d("on result in List Remotes " + requestCode);
			Intent fctInt = new Intent();

			ArrayList<Item> theItems = Utils.getFunctionsArray(data);
			ArrayList<Item> newArr = new ArrayList<Item>();

			for (Item item : theItems) {
				newArr.add(item.clone());
			}

			fctInt.putExtra("function", newArr);
			setResult(Globals.RESULT_ALLCODES, fctInt);
			finish();
		} else {
			Logger.d("RESULT CANCELED ");
		}

	}

	/**
	 * Turns a row index into a View constant that the adapter uses to choose the eye icon. An
	 * index past the end gives GONE, a hidden remote gives INVISIBLE, and any other remote gives
	 * VISIBLE.
	 */
	public int isVisible(int position) {
		if (position >= remotesList.size())
			return View.GONE;
		if (!remotesList.get(position).isHidden()) {
			return View.VISIBLE;
		} else
			return View.INVISIBLE;
	}

	/**
	 * Flips the remote's hidden flag, sends the matching analytics event and saves the remote. The
	 * adapter is then refreshed so the eye icon is redrawn.
	 */
	public void toggleVisibility(int position) {
		Remote rem = remotesList.get(position);
		if (!rem.isHidden()) {
			rem.setHidden(true);
			Analytics.sendUserEvent("config", "list_remotes", "hidden_remote", "", rem.getOriginal_remote_id(), rem.getName(), "");
			Logger.d("set visibility false");
		} else {
			Analytics.sendUserEvent("config", "list_remotes", "shown_remote", "", rem.getOriginal_remote_id(), rem.getName(), "");
			Logger.d("set visibility true");
			rem.setHidden(false);

		}

		RemoteManager.saveRemote(rem);

		adapter.notifyDataSetChanged();

	}

	private void retrieveAllRemotes() {
		remotesList.clear();
		adapter.clear();

		// With an ignore list of "abc", this gives "abc&&". String.split drops the empty piece at
		// the end, so only "abc" is ignored.
		if (idNOT != null)
			idNoNumbers += "&&" + idNOT;

		List<String> ignoreList = null;

		try {
			ignoreList = Arrays.asList(idNoNumbers.split("&&"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		remotesList = RemoteManager.getRemotesByKind("default", ignoreList);

		// Remotes of the "trash_bin" kind are added without any ignore list.
		remotesList.addAll(RemoteManager.getRemotesByKind("trash_bin"));

		if (remotesList != null) {
			// Sorted by Remote's natural ordering before the names are added, so the names list
			// follows the same order as remotesList.
			java.util.Collections.sort(remotesList);

			for (Remote remote : remotesList) {
				adapter.add(remote.getName());
			}
			// Points the adapter at the new list object, because the one passed in onCreate was
			// replaced above.
			adapter.setRemotes(remotesList);
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * Tablets use TabListRemotes instead of this class.
	 */
	public static Class getIntentClass(Context ctx) {
		return Utils.isTablet(ctx) ? TabListRemotes.class : ListRemotes.class;
	}

	private static class DeviceAdapter extends ArrayAdapter<String> {

		protected class DeviceView {
			protected TextView title;
			protected ImageView dragger;
			protected TextView eye;
		}

		private final BaseActivity activity;
		private final List<String> devices;
		private List<Remote> remotes = null;

		/**
		 * Set from the constructor's sel argument. This activity passes -1, which equals none of
		 * TYPE, BRAND or MODEL, so the grey "other" styling below never applies here.
		 */
		int deviceORType;
		int TYPE = 0;
		int BRAND = 1;
		int MODEL = 2;

		private boolean myRemotes = false;

		public DeviceAdapter(BaseActivity activity, List<String> objects, int sel) {
			super(activity, R.layout.device_row, objects);

			this.activity = activity;
			this.devices = objects;
			deviceORType = sel;
		}

		public void setRemotes(ArrayList<Remote> remotes) {
			this.remotes = remotes;
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public void addAll(Collection collection) {
			// Each element is cast to String, so the collection must hold only names.
			for (Object item : collection)
				add((String) item);

		}

		public boolean isMyRemotes() {
			return myRemotes;
		}

		public void setMyRemotes(boolean myRemotes) {
			this.myRemotes = myRemotes;
		}

		@Override
		public String getItem(int position) {
			// Returns null instead of throwing when the position is out of range.
			String s = null;
			try {
				s = devices.get(position);
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			DeviceView deviceView;
			final int pos = position;
			View rowView = convertView;
			if (rowView == null) {
				rowView = activity.getLayoutInflater().inflate(R.layout.device_row, null);

				float rowHeight = activity.getResources().getDimension(R.dimen.settings_list_row);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) rowHeight);
				rowView.setLayoutParams(lp);
				// configure view holder
				deviceView = new DeviceView();
				deviceView.title = (TextView) rowView.findViewById(R.id.title);
				deviceView.eye = (TextView) rowView.findViewById(R.id.eye);

				deviceView.eye.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
				deviceView.eye.setTextSize(24);

				// The row's mode is set only when it is inflated. In choose mode the eye is shown
				// and gets the category logo on every bind, and in my-remotes mode the drag
				// handle is shown.
				if (!isMyRemotes()) {
					deviceView.eye.setVisibility(View.VISIBLE);
				} else {

					deviceView.dragger = (ImageView) rowView.findViewById(R.id.handler);
					deviceView.dragger.setVisibility(View.VISIBLE);

					deviceView.eye.setPadding(0, 0, ApplicationContext.toPx(7), 0);
					deviceView.eye.setTextSize(15);

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						deviceView.eye.setBackgroundDrawable(new MaterialDrawable(getContext(), "rt"));
					} else {
						deviceView.eye.setBackground(new MaterialDrawable(getContext(), "rt"));
					}
				}

				rowView.setTag(deviceView);
			} else {
				deviceView = (DeviceView) rowView.getTag();
			}
			if (!isMyRemotes()) {
				// DPI is cut to an int before the multiply, so a DPI of 2.75 gives an inset of 20
				// pixels on each side.
				int dim = (int) ApplicationContext.DPI * 10;

				// Takes the category from remotes by the same position as the name, which relies
				// on the two lists being aligned.
				Drawable drawable = activity.getResources().getDrawable(Model.typeLogo(remotes.get(position).getCategory()));
				Drawable drwa = ImageUtils.getColoredDrawable(activity, drawable, ApplicationContext.getApplicationTheme().getTextNormal());
				InsetDrawable dr = new InsetDrawable(drwa, dim, dim, dim, dim);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					deviceView.eye.setBackgroundDrawable(dr);
				} else {
					deviceView.eye.setBackground(dr);
				}
			}
			final String currString = devices.get(position);
			deviceView.title.setText(currString.toUpperCase());
			deviceView.title.setTypeface(FONT_MEDIUM);
			deviceView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_row_size));
			// Greys only the last row, and only when its name contains "other" after lower-casing
			// and trimming.
			if (devices.size() > 0 && position == devices.size() - 1 && (deviceORType == BRAND || deviceORType == MODEL || deviceORType == TYPE) && devices.get(position).toLowerCase().trim()
					.contains("other")) {
				deviceView.title.setTextColor(Color.parseColor("#848789"));
			} else {
				deviceView.title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
			}

			// Icons and click handling for the eye apply only in manage mode; in choose mode the
			// eye shows the category logo set above.
			if (isMyRemotes() && activity instanceof ListRemotes) {
				final ListRemotes ctx = (ListRemotes) activity;
				// A GONE result leaves the eye as it was; VISIBLE and INVISIBLE pick the two
				// different icon glyphs.
				int v = ctx.isVisible(position);
				if (v != View.GONE) {
					deviceView.eye.setVisibility(View.VISIBLE);
				}

				if (v == View.VISIBLE)
					AppIcons.setIcon(deviceView.eye, "\uf165");

				if (v == View.INVISIBLE)
					AppIcons.setIcon(deviceView.eye, "\uf124");

				deviceView.eye.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Uses the position this row was bound with; when the row is recycled, a
						// new listener replaces this one.
						ctx.toggleVisibility(pos);
						Logger.d("clicked position " + pos + " and rem " + currString);

					}
				});
			}

			return rowView;
		}
	}

}
