/*
 * Shows a chooser that opens either the cloud flow or the web-editor flow, for backup or, when
 * mode is 2, for restore. onCreate reads the mode from the launching Intent and relabels the title
 * and both buttons for restore. It wires each button to start its target activity with that mode
 * and a version number (1 for cloud, 2 for editor), then finishes itself. setContentView binds the
 * views and starts a repeating task that sizes the buttons row from the width of the image above
 * it.
 */
package com.cydero.remot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydero.remot.analytics.Analytics;
import com.cydero.remot.ui.material.MaterialButton;

public class BackupRestorePreview extends BaseActivity {

  int mode = 1;
  ImageView imageContainer = null;
  ProgressDialog pd = null;
  LinearLayout buttonsContainer = null;
  MaterialButton cloud;
  MaterialButton editor;
  String token = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasActionBar(true);
    // Mode defaults to 1 (backup) when the "backup" extra is absent; a true "restore_only" extra
    // overrides any value with 2.
    mode = getIntent().getIntExtra("backup", 1);

    if (getIntent().getBooleanExtra("restore_only", false)) {
      mode = 2;
      Analytics.sendUserEvent("navigation", "restore", "visit");
    } else {
      Analytics.sendUserEvent("navigation", "backup", "visit");
    }

    // Calls the no-argument overload below, which inflates the layout and binds cloud and editor;
    // the setText calls that follow depend on those fields being set.
    setContentView();
    initActionBar();
    actionBarTitle.setText("Backup");

      cloud.setText("Cloud Backup");
      editor.setText("Web Editor Upload");


      if (mode == 2) {
          actionBarTitle.setText("Restore");

          cloud.setText("Cloud Restore");
          editor.setText("Web Editor Download");
      }

    actionBarMenuIcon.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    });

    cloud.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(BackupRestorePreview.this, BackupRestoreOld.class );
            intent.putExtra("mode", mode);
            intent.putExtra("version", 1);
            startActivity(intent);
            // Finishing removes this chooser from the back stack, so pressing Back on the next
            // screen does not return here.
            finish();

        }
    });

      editor.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick(View view) {

              Intent intent = new Intent(BackupRestorePreview.this, BackupRestore.class );
              intent.putExtra("mode", mode);
              intent.putExtra("version", 2);
              startActivity(intent);
              finish();

          }
      });



    changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);

  }

  public void setContentView() {
    setContentView(R.layout.backup_preview);
    ((RelativeLayout) findViewById(R.id.parent)).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());

    imageContainer = (ImageView) findViewById(R.id.imageContainer);
    buttonsContainer = (LinearLayout) findViewById(R.id.buttonsContainer);
    cloud = (MaterialButton) findViewById(R.id.cloud);
    editor = (MaterialButton) findViewById(R.id.editor);

    // Layout has not happened yet at this point, so the image has no width; resizeButtons is
    // queued to run 200 ms later and keeps checking from there.
    h.postDelayed(resizeButtons, 200);

    cloud.setTheme(ApplicationContext.getApplicationExecGreen());
    editor.setTheme(ApplicationContext.getApplicationExecGreen());


    cloud.setTypeface(FONT_MEDIUM);
    editor.setTypeface(FONT_MEDIUM);

  }

  // Waits until the image is laid out, then sizes the buttons row relative to it
  Runnable resizeButtons = new Runnable() {

    @Override
    public void run() {
      // A width under 10 px is treated as not yet laid out, so the check is simply retried after
      // another 200 ms.
      if (imageContainer.getWidth() < 10) {

        h.postDelayed(resizeButtons, 200);
      } else {

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonsContainer.getLayoutParams();

        // Example: an image 200 px wide gives a 240 px buttons row, and cloud gets a 30 px right
        // margin that spaces it from editor.
        lp.width = (int) (imageContainer.getWidth() * 1.2f);
        buttonsContainer.setLayoutParams(lp);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cloud.getLayoutParams();
        p.rightMargin = lp.width / 8;
        cloud.setLayoutParams(p);

        // After sizing, the task reposts itself, so the row width and margin are recomputed every
        // 200 ms from the image's current width.
        h.postDelayed(resizeButtons, 200);
      }

    }
  };

}
