/*
 * Binds a list of Task objects to rows that each show an icon, the task name (plus its condition
 * text when it has one) and an on/off switch. Rows are recycled: a DeviceView holder is built once
 * per inflated row, kept in the row's tag, and its position is rewritten on each bind. The
 * switch's click handler is created once per row and reads that position to find the current task.
 * It then flips the task's disabled flag, reports the change to analytics and passes it to the
 * activity's OnTaskEnabledTogglePress callback.
 */
package com.cydero.remot.model;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.AutomatedTasksListActivity;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.MaterialSwitcher;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.ArrayList;
import java.util.List;

public class TasksAdapter extends ArrayAdapter<Task> {

    ArrayList<Task> tasks = new ArrayList<Task>();
    Activity ctx;
    AutomatedTasksListActivity.OnTaskEnabledTogglePress onEnabledSelected;
    
    public TasksAdapter(Activity context,List<Task> objects, AutomatedTasksListActivity.OnTaskEnabledTogglePress enableSel) {
        super(context, R.layout.device_row,objects);
        ctx = context;
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        tasks = (ArrayList<Task>) objects;
        onEnabledSelected = enableSel;
    }

    /**
     * Per-row holder kept in the row's tag; position is the index last bound to that row, so it
     * changes as the row is reused.
     */
    protected static class DeviceView {
        protected TextView title;
        protected TextView icon;
        protected MaterialSwitcher toggle;
        protected int position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        DeviceView sqView =null;
        
        if (rowView == null) {
            LayoutInflater inflater = ctx.getLayoutInflater();
            // Inflated without a parent, so the row gets no layout params from the XML; the
            // explicit height below comes from the settings_list_row dimension instead.
            rowView = inflater.inflate(R.layout.device_row, null);
            float rowHeight = ctx.getResources().getDimension(R.dimen.settings_list_row);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)rowHeight);
            rowView.setLayoutParams(lp);
            
            sqView = new DeviceView();
            sqView.title = (TextView) rowView.findViewById(R.id.title);
            
            sqView.icon = (TextView)rowView.findViewById(R.id.eye);
            sqView.icon.setVisibility(View.VISIBLE);
            sqView.icon.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
            AppIcons.setIcon(sqView.icon, "\uf11b");
            sqView.title.setGravity(Gravity.LEFT);
            sqView.title.setTextColor(ApplicationContext.getApplicationTheme().getTextNormal());
            sqView.title.setTypeface(BaseActivity.FONT_REGULAR);
            
            sqView.toggle = (MaterialSwitcher) rowView.findViewById(R.id.toggle);
            sqView.toggle.setVisibility(View.VISIBLE);
            // sqView is reassigned later in the method, so the anonymous listener needs this final
            // reference to the holder.
            final DeviceView sqViewCopy = sqView;
            sqView.toggle.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The switch is toggled first, and the task's disabled flag is then set to the
                    // opposite of its new state: turning a switch off marks the task disabled.
                    sqViewCopy.toggle.switchState();
                    tasks.get(sqViewCopy.position).setDisabled(!sqViewCopy.toggle.isOn());
                    Task currentTask = tasks.get(sqViewCopy.position);
                    
                    Analytics.sendUserEvent("config", "tasks","enabled",currentTask.getAction(), !currentTask.isDisabled()+"",currentTask.getName(),"");
                    // The callback gets the row index and the switch's new state after the Task
                    // object has already been updated.
                    onEnabledSelected.onTaskToggle(sqViewCopy.position,sqViewCopy.toggle.isOn());
                }
            });
            
            MaterialDrawable rowBg = new MaterialDrawable(ctx,"rt");
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                rowView.setBackgroundDrawable(rowBg);
            }
            else {
               rowView.setBackground(rowBg);
            }
            

            
            rowView.setTag(sqView);
        }
        else {
            sqView = (DeviceView)rowView.getTag();
        }

        // When this check fails the row is left unbound and the convertView passed in is returned
        // as it came.
        if (sqView!=null && sqView.title!=null && tasks!=null && tasks.size()>=position && tasks.get(position)!=null) {
            String currString = tasks.get(position).getName();

            // The condition is appended only when the subtitle is not blank and getExtraLong is
            // nonzero, giving the name, a space, then getHumanReadableCondition.
            if (!tasks.get(position).getConditionSubtitle().trim().equals("") && tasks.get(position).getExtraLong()!=0) {
                currString = currString + " "+tasks.get(position).getHumanReadableCondition();
            }

            sqView.title.setText(currString);
            sqView.position = position;

            // Sets the switch from the task so a recycled row does not keep the previous task's
            // state.
            if (tasks.get(position).isDisabled()) sqView.toggle.setOff();
            else {
                sqView.toggle.setOn();
            }
        }
        else {
            rowView = convertView;
        }
        
      
        return rowView;
    }

}
