/*
 * Shows the saved automated tasks in a list and lets the user view, enable or disable, delete or
 * create them through popups. Tasks are loaded from TaskerService storage and, on every resume,
 * reloaded, sorted and bound to a fresh TasksAdapter. Tapping a row stores that row's task in
 * currentTask and opens a list popup whose three items get callbacks from selectATaskActionView,
 * selectATChangeState and deleteTask. Each callback acts on currentTask, so it relies on the tap
 * having set that field first. Each change is saved with putTaskToPreff or removeTaskFromPref, and
 * AlarmUtils then reschedules or cancels the task's alarm.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlarmUtils;
import com.cydero.remot.model.GoagalAnalytics;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.Task;
import com.cydero.remot.model.TasksAdapter;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Collections;

public class AutomatedTasksListActivity extends BaseActivity implements View.OnClickListener {
	// UI
	protected ListView listViewTasks;
	FloatingActionButton addTaskButton;
	TasksAdapter adapter;
	View layoutHint;
	RelativeLayout parent;
	
	// DATA
	protected ArrayList<Task> tasks = null;
	
	/**
	 * Holds the raw name typed into the create popup, before trimming.
	 */
	String taskName = "";
	/**
	 * Shared target of every popup callback; a row tap or an adapter toggle overwrites it.
	 */
	Task currentTask = new Task();
	int index = 0;
	boolean chooseRemote = false;
	
	/**
	 * setAdapter's implementation reads tasks.get(taskPos) and ignores isEnabled, so it saves
	 * whatever state that Task object already holds, and positions must follow the order of the
	 * tasks list given to the adapter.
	 */
	public interface OnTaskEnabledTogglePress{
		public void onTaskToggle(int taskPos, boolean isEnabled);
	}

	/**
	 * Inflates the layout, finds the views, applies the theme background and makes this activity
	 * the add button's click listener; onCreate calls it before anything touches listViewTasks.
	 */
	public void setContentView() {
		setContentView(R.layout.list_automated_tasks);		
		listViewTasks = (ListView) findViewById(R.id.listRemotes);
		listViewTasks.setVisibility(View.VISIBLE);
		addTaskButton = (FloatingActionButton) findViewById(R.id.addButton);
		addTaskButton.setVisibility(View.VISIBLE);
		layoutHint = findViewById(R.id.layout_hint);
		parent = (RelativeLayout) findViewById(R.id.parent);
		
		// A null divider removes the separator lines between rows.
		listViewTasks.setDivider(null); 	
		
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		addTaskButton.setOnClickListener(this);
		
		TextView info = (TextView) findViewById(R.id.layout_info);
		TextView text = (TextView) findViewById(R.id.layout_hint_text);
		
		info.setTypeface(BaseActivity.FONT_THIN);;
		text.setTypeface(BaseActivity.FONT_THIN);;
		
		showHelpButton("screen_list_automated_tasks");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView();
		initActionBar();
		enableActionBarSimple(getResources().getString(R.string.automatedtask_title));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
		actionBarMenuIcon.setOnClickListener(this);
		tasks = TaskerService.getAllTasksFromPreff(this);
			
		listViewTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The chosen task is kept in the field because the popup callbacks below run
				// later, when an item is picked.
				currentTask = adapter.getItem(position);
				final PopupBuilder builder = new PopupBuilder(AutomatedTasksListActivity.this, PopupBuilder.TYPE.LIST); 
				builder.setTitle(currentTask.getName());
				builder.setMessage(AutomatedTasksListActivity.this.getString(R.string.automated_popup_title));
				
				final ArrayList<PopupBuilder.PopopListItem> items = new ArrayList<PopupBuilder.PopopListItem>();
				PopupBuilder.PopopListItem viewTask = builder.new PopopListItem(selectATaskActionView(builder), AutomatedTasksListActivity.this.getString(R.string.automated_popup_viewtak), PopupBuilder.TYPE_ITEM.POSITIVE);
				items.add(viewTask);	
				// A disabled task is offered the enable label; any other task gets the disable
				// label.
				String changeStateText = AutomatedTasksListActivity.this.getString(R.string.automated_popup_disabletask);
				if(currentTask.isDisabled())
					changeStateText = AutomatedTasksListActivity.this.getString(R.string.automated_popup_enabletask);
				PopupBuilder.PopopListItem enableTask = builder.new PopopListItem(selectATChangeState(builder), changeStateText, PopupBuilder.TYPE_ITEM.NEUTRAL2);
				items.add(enableTask);	
				PopupBuilder.PopopListItem deleteTask = builder.new PopopListItem(deleteTask(builder), AutomatedTasksListActivity.this.getString(R.string.automated_popup_deletetask), PopupBuilder.TYPE_ITEM.NEGATIVE);
				items.add(deleteTask);	
				
				builder.setCustomListPopup(items);
				builder.display();
				
				listViewTasks.setSelection(position);
			}
		});
	}
	
	/**
	 * The view item hides the popup and opens ViewTask for currentTask; cancel does nothing and
	 * returns false.
	 */
	IDialogComm selectATaskActionView(final PopupBuilder builder)
	{
		return new IDialogComm() {
			@Override
			public boolean ok() {
				builder.hide();
				viewTask(currentTask);
				return true;
			}
			@Override
			public boolean cancel() {
				return false;
			}
		};	
	}
	IDialogComm selectATChangeState(final PopupBuilder popup)
	{
		return new IDialogComm() {
			@Override
			public boolean ok() {
				popup.hide();
				// The index is taken before removal so the toggled task goes back at the same
				// place, e.g. a task at index 2 is removed, flipped and added again at index 2.
				int index = tasks.indexOf(currentTask);
    			tasks.remove(currentTask);
    			adapter.remove(currentTask);
				
    			// The value sent is the enabled state before the flip, so an enabled task reports
    			// "true" and then becomes disabled.
    			Analytics.sendUserEvent("config", "tasks", "enabled", currentTask.getAction(), !currentTask.isDisabled() + "", currentTask.getName(), "");

    			currentTask.setDisabled(!currentTask.isDisabled());
				tasks.add(index, currentTask);
    			
    			// The task is stored under its id as a string key, then its alarm schedule is
    			// rebuilt from the new disabled flag.
    			TaskerService.putTaskToPreff(AutomatedTasksListActivity.this, currentTask, currentTask.getId() + "");
    			AlarmUtils.setNewScheduleForTask(currentTask);
    			adapter.notifyDataSetChanged();
				
				return true;
			}
			@Override
			public boolean cancel() {
				return false;
			}
		};
	}
	/**
	 * Deletion takes two steps: this item only opens an OK/CANCEL confirmation, and just its OK
	 * removes the task from the list, the adapter and storage, then cancels its alarm.
	 */
	IDialogComm deleteTask(final PopupBuilder builder)
	{
		return new IDialogComm() {
			@Override
			public boolean ok() {
				builder.hide();
				final PopupBuilder okcancel = new PopupBuilder(AutomatedTasksListActivity.this, PopupBuilder.TYPE.OK_CANCEL);
				okcancel.setTitle(getString(R.string.automated_popup_deletetask) + " " + currentTask.getName() + " ?");
	    		okcancel.setOKLeftButton(getString(R.string.automated_popup_deletetask));
	    		okcancel.setListner(new IDialogComm() {
					@Override
					public boolean ok() {
						okcancel.hide();
		    			tasks.remove(currentTask);
		    			adapter.remove(currentTask);
		    			adapter.notifyDataSetChanged();
		    			// Uses the same id-string key that putTaskToPreff writes under.
		    			TaskerService.removeTaskFromPref(AutomatedTasksListActivity.this, currentTask.getId() + ""	);	    			
		    			Toast.makeText(AutomatedTasksListActivity.this, "Task deleted", Toast.LENGTH_SHORT).show();
		    			
		    			AlarmUtils.cancelScheduledAlarmAsync(currentTask);
						return false;
					}
					
					@Override
					public boolean cancel() {
						okcancel.hide();
						return false;
					}
				});
	    		okcancel.display();	
				return true;
			}
			
			@Override
			public boolean cancel() {
				return false;
			}
		};
	}
	/**
	 * Passing a Task through putExtra means Task is sent as a Serializable or Parcelable extra
	 * named "task".
	 */
	public void viewTask(Task task)
	{
		Intent i = new Intent (this, ViewTask.class);
		i.putExtra("task", task);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume lets edits made in ViewTask show up; the order comes from
		// Task's own compareTo.
		retrieveTasks();
		setAdapter();
		
		showInterstitialAd();
	}
	/**
	 * Builds a new adapter over the current tasks list each time, so it must run after
	 * retrieveTasks replaces that list.
	 */
	protected void setAdapter()
	{
		OnTaskEnabledTogglePress onTaskPressed = new OnTaskEnabledTogglePress() {
			@Override
			public void onTaskToggle(int taskPos, boolean isEnabled) {
				currentTask = tasks.get(taskPos);
				TaskerService.putTaskToPreff(ApplicationContext.getAppContext(), currentTask, currentTask.getId() + "");
				AlarmUtils.setNewScheduleForTask(currentTask);
			}
		};
		adapter = new TasksAdapter(this, tasks, onTaskPressed);
		listViewTasks.setAdapter(adapter);
		
		// The hint layout shows only when there are no tasks.
		if(tasks.size() == 0)
			layoutHint.setVisibility(View.VISIBLE);
		else
			layoutHint.setVisibility(View.GONE);
	}

	/** Retrieving tasks from preff and sorting them */
	protected void retrieveTasks() {
		tasks = TaskerService.getAllTasksFromPreff(this);
		Collections.sort(tasks);
	}
	
	private void createNamePopup() {
		Debug.e("#tasks", " " + tasks.size());
		// In demo mode a new task can be created only while the list is empty; otherwise the
		// upgrade screen opens.
		if(tasks != null && tasks.size() > 0 && ApplicationContext.isDemo())
		{
			showUpgradeScreen(Upgrade.CREATE_TASK);
		}
		else
		{
			final PopupBuilder popup = new PopupBuilder(this, PopupBuilder.TYPE.OK_CANCEL);
			popup.setMessage(getString(R.string.automatedtask_message_new)).setTitle(getString(R.string.err_title_info))
					.setOKLeftButton(getString(R.string.automatedtask_create));
			popup.setCancelRightButton(getString(R.string.cancel));
			popup.setEditorHint(getString(R.string.automated_new_name));
			popup.addEditView(new PopupBuilder.IDialogDataReturn() {
				@Override
				public boolean ok() {
					popup.hide();
					return true;
				}
				
				@Override
				public boolean cancel() {
					popup.hide();
					return false;
				}
				
				@Override
				public void onDataReturned(String data) {
					// The new Task is not saved here; it goes to ViewTask, and only the Task name
					// is trimmed, while the first analytics event sends the raw text.
					taskName = data;
					Task newTask = new Task();
					newTask.setName(taskName.trim());
					
        			Analytics.sendUserEvent("config", "tasks", "start_add", "", "", taskName, "");

					GoagalAnalytics.get(AutomatedTasksListActivity.this).sendUserEvent("saved_task", "" + taskName.trim());
					viewTask(newTask);
					popup.hide(); 
				}
			});
			popup.display();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both the add button and the action bar icon use this activity as their listener, so the
		// source is told apart by comparing view references.
		if(v == addTaskButton)
			createNamePopup();
		if(v == actionBarMenuIcon)
			onBackPressed();
	}
}
