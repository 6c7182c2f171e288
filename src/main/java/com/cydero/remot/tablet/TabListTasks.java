/*
 * Subclasses AutomatedTasksListActivity for tablets, inheriting all behaviour without any
 * overrides.
 */
package com.cydero.remot.tablet;

import com.cydero.remot.AutomatedTasksListActivity;

public class TabListTasks extends AutomatedTasksListActivity {
}
