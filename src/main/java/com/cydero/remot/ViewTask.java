package com.cydero.remot;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydero.remot.fragments.FragmentViewTask;
import com.cydero.remot.model.Task;

/**
 * Hosts FragmentViewTask for the task passed in the "task" extra (a new task when there is
 * none). Back presses, results and permission answers go to the fragment, which saves the task
 * and closes the screen.
 */
public class ViewTask extends BaseActivity {

	FragmentViewTask fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView(R.layout.macro_functions);
		View parent = findViewById(R.id.parent);
		if (parent != null) {
			parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		}

		Task task = (Task) getIntent().getSerializableExtra("task");
		enableActionBarSimple(task != null && task.getName() != null ? task.getName() : "");

		fragment = new FragmentViewTask();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.layout_list_functions_peralexa, fragment);
		ft.commit();

		actionBarMenuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		fragment.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
