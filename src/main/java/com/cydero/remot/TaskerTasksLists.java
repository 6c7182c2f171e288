/*
 * Lists the Tasker task names returned by Utils.getCommandListFromTasker, sorted, and hands back
 * the one the user taps as a new special Item. The list is fetched in onCreate and again in
 * onResume. onResume also builds a fresh TasksAdapter and shows or hides the empty-state hint, so
 * the adapter exists before any tap can reach the click listener. A tap fills an Item with a
 * random id, code1 "action_run_tasker_task" and code2 the task name. It then returns that Item
 * under the "function" extra with Globals.RESULT_ALLCODES and finishes.
 */
package com.cydero.remot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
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
import java.util.Collections;
import java.util.List;

public class TaskerTasksLists extends BaseActivity implements View.OnClickListener {
	RelativeLayout parent;
	TasksAdapter adapter;
	FloatingActionButton addNetCommButton;
	View layoutHint;
	protected ListView tasksListView;

	/**
	 * Replaced, not mutated, by each retrieveTaskerTasks call; the adapter's getView reads this
	 * field directly, so it must be the same list the adapter was built with.
	 */
	protected ArrayList<String> tasksList = null;

	int index = 0;

	boolean chooseRemote = false;
	boolean isImportAsButton = false;
	boolean isNewNetworkFunction = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView();
		initActionBar();
		enableActionBarSimple(getResources().getString(R.string.network_tasker_task));

		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(this);


		// This first fetch only fills the field; the adapter is attached in onResume, which always
		// follows onCreate.
		retrieveTaskerTasks();
		isImportAsButton = getIntent().getBooleanExtra("importAsButton", false);
		tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position comes from the adapter built in onResume, so it indexes the sorted
				// list shown on screen.
				String currentTaskName = adapter.getItem(position);
				Item fct = new Item();
				fct.setId(Utils.randomId());
				fct.setAction_type(Item.ActionType.special);
				fct.setCode1("action_run_tasker_task");
				fct.setCode2(currentTaskName);
				// The display name is the prefix plus the task name, e.g. task "Lights" gives
				// "Tasker Lights".
				fct.setFunction("Tasker " + currentTaskName);

				Intent returnNetwork = new Intent();
				returnNetwork.putExtra("function", fct);
				setResult(Globals.RESULT_ALLCODES, returnNetwork);
				finish();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		retrieveTaskerTasks();
		setAdapter();
	}

	/**
	 * Builds a new adapter rather than updating the old one, because retrieveTaskerTasks swaps in
	 * a new list object.
	 */
	protected void setAdapter() {
		adapter = new TasksAdapter(this, tasksList);
		tasksListView.setAdapter(adapter);

		// An empty list shows the layout_hint view, whose text setContentView points at the
		// no-tasks message.
		if (tasksList.size() == 0) {
			layoutHint.setVisibility(View.VISIBLE);
		} else {
			layoutHint.setVisibility(View.GONE);
		}
	}

	protected void retrieveTaskerTasks() {
		tasksList = Utils.getCommandListFromTasker();

		// Natural String order is case-sensitive, so "Zed" sorts before "alpha".
		Collections.sort(tasksList);
	}

	private class TasksAdapter extends ArrayAdapter<String> {

		Context ctx;
		public TasksAdapter(Activity context, List<String> objects) {
			super(context, R.layout.device_row, objects);
			ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			DeviceView sqView = null;
			// Only newly inflated rows get layout params, icon, fonts and background; recycled
			// rows reuse the holder stored in the tag and only get new text.
			if (rowView == null) {

				rowView = getLayoutInflater().inflate(R.layout.device_row, null);
				// The row height comes from the settings_list_row dimension and is applied through
				// AbsListView params so the ListView honours it.
				float rowHeight = ctx.getResources().getDimension(R.dimen.settings_list_row);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) rowHeight);
				rowView.setLayoutParams(lp);

				sqView = new DeviceView();
				sqView.title = (TextView) rowView.findViewById(R.id.title);
				sqView.icon = (TextView) rowView.findViewById(R.id.eye);
				rowView.setTag(sqView);
				sqView.icon.setVisibility(View.VISIBLE);
				sqView.icon.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());

				AppIcons.setIcon(sqView.icon, "\uf10e");

				sqView.title.setGravity(Gravity.LEFT);
				sqView.title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
				sqView.title.setTypeface(FONT_REGULAR);



				MaterialDrawable rowBg = new MaterialDrawable(ctx, "rt");
				// setBackground exists only from API 16, so older devices use the deprecated
				// setter.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rowView.setBackgroundDrawable(rowBg);
				} else {
					rowView.setBackground(rowBg);
				}

			} else {
				sqView = (DeviceView) rowView.getTag();
			}

			// When the holder or the data is missing, the recycled view is returned without new
			// text.
			if(sqView==null || sqView.title == null || tasksList == null || tasksList.size() < position
					|| tasksList.get(position) == null){
				return convertView;
			}

			String currString = tasksList.get(position);

			sqView.title.setText(currString);

			return rowView;
		}

	}

	protected static class DeviceView {
		protected TextView title;
		protected TextView icon;
	}

	@Override
	public void onClick(View v) {
		if (v == actionBarMenuIcon) {
			onBackPressed();
		}
	}

	/**
	 * Reuses the network-command layout: the list is shown, the add button is hidden and the hint
	 * text is set to the no-tasks string.
	 */
	public void setContentView() {
		setContentView(R.layout.layout_network_comm_act);
		tasksListView = (ListView) findViewById(R.id.listCommands);
		tasksListView.setVisibility(View.VISIBLE);
		tasksListView.setDivider(null);

		layoutHint = findViewById(R.id.layout_hint);

		parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

		addNetCommButton = (FloatingActionButton) findViewById(R.id.addButton);
		addNetCommButton.setVisibility(View.GONE);
		TextView info = (TextView) findViewById(R.id.layout_info);
		TextView text = (TextView) findViewById(R.id.layout_hint_text);
		text.setText(getString(R.string.tasker_no_tasks));
		info.setTypeface(BaseActivity.FONT_THIN);
		text.setTypeface(BaseActivity.FONT_THIN);

	}
}
