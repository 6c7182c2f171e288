/*
 * Adapts the remote screen for tablets by replacing the swipe control with a narrow vertical
 * numbers tab on the right edge and moving the numbers layout to the right side. setNumbers builds
 * the tab once and forwards its clicks to the inherited onClick handler. initButtons repositions
 * the numbers layout after the superclass has built it. Import and settings navigation open
 * tablet-specific activity classes.
 */
package com.cydero.remot.tablet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.Settings;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.ui.material.MaterialDrawable;

/**
 * A tablet optimised version of the RemoteActivity. It make only tiny layout changes to the original activity.
 */
public class TabRemoteActivity extends RemoteActivity
{

  /**
   * Created lazily by setNumbers; non-null means the tab already exists, so later calls add
   * nothing.
   */
  private RelativeLayout numbersContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }


  @Override
  public void setNumbers()
  {
    if (numbersContainer == null)
    {
      // Hides the inherited swipe view; the tab built below is shown instead.
      findViewById(R.id.swipe).setVisibility(View.GONE);
      final TextView numbersText = new TextView(this);
      // The regex inserts a newline after every character except the last, stacking the label
      // vertically: "ABC" becomes "A\nB\nC".
      numbersText.setText(getString(R.string.numbers).replaceAll(".(?!$)", "$0\n"));
      numbersText.setTypeface(RemoteActivity.FONT_CONDENSED);
      numbersText.setTextSize(13);
      numbersText.setGravity(Gravity.CENTER);

      numbersContainer = new RelativeLayout(this);

      // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        numbersContainer.setBackgroundDrawable(new MaterialDrawable(this, "r"));
      else
        numbersContainer.setBackground(new MaterialDrawable(this, "r"));

      numbersContainer.addView(numbersText);
      numbersContainer.setGravity(Gravity.CENTER);
      numbersContainer.setPadding(0, 0, ApplicationContext.toPx(6), 0);
      numbersContainer.setId(R.id.hasNumbers);


      // A fixed toPx(45) by toPx(200) strip pinned to the right edge of parent, a field from the
      // superclass, and centred vertically.
      RelativeLayout.LayoutParams numbersLp = new RelativeLayout.LayoutParams(ApplicationContext.toPx(45), ApplicationContext.toPx(200));
      numbersLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      numbersLp.addRule(RelativeLayout.CENTER_VERTICAL);
      parent.addView(numbersContainer, numbersLp);

      numbersContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
      {
        // Holds the first non-zero X the layout gives the view and is captured only once, so the
        // shift below never accumulates.
        int initialX = 0;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
          if (initialX == 0 && v.getX() != 0)
            initialX = (int) v.getX();

          // Each layout change resets X to initialX plus toPx(15). With initialX 1000 and toPx(15)
          // of 30, the tab always lands at 1030, however often layout repeats. While X is still 0,
          // nothing moves.
          if (initialX != 0)
          {
            v.setX(initialX + ApplicationContext.toPx(15));
            v.invalidate();
          }
        }
      });

      numbersContainer.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Reuses the activity's own click handling by passing it the numbersTxtSlider view, as
          // if that view had been tapped.
          TabRemoteActivity.this.onClick(findViewById(R.id.numbersTxtSlider));
        }
      });

      // Remotes without a digits group get no visible tab. Both views stay attached, and the null
      // guard above keeps them from being rebuilt.
      if (getCurrentRemote().getGroupByType(Group.Type.digits) == null)
      {
        numbersContainer.setVisibility(View.GONE);
        numbersText.setVisibility(View.GONE);
      }
    }
  }


  @Override
  public void initButtons()
  {
    super.initButtons();
    // Runs after super.initButtons so numbersLayout and its params exist. addRule with 0 removes
    // the inherited bottom anchor so the layout can centre vertically on the right.
    RelativeLayout.LayoutParams numbersLp = (RelativeLayout.LayoutParams) numbersLayout.getLayoutParams();
    numbersLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    numbersLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    numbersLp.addRule(RelativeLayout.CENTER_VERTICAL);
    // The toPx(50) right margin is wider than the toPx(45) tab strip, and the top margin equals
    // the action bar height.
    numbersLp.rightMargin = ApplicationContext.toPx(50);
    numbersLp.topMargin = (int) getResources().getDimension(R.dimen.action_bar_height);
    numbersLp.bottomMargin = 0;
    numbersLayout.setLayoutParams(numbersLp);
    numbersLayout.setPadding(0, 0, 0, 0);
  }

  @Override
  public Intent getImportServerButtonIntent()
  {
    // Routes the import step to the tablet subclass TabImportServerButton.
    return new Intent(this, TabImportServerButton.class);
  }

  @Override
  public void loadRemote()
  {
    super.loadRemote();
  }

  @Override
  public void goToSettings()
  {
    // Settings.getIntentClass chooses the settings activity class for this context instead of
    // naming one here.
    Intent settingsScreen = new Intent(this, Settings.getIntentClass(this));
    startActivity(settingsScreen);
  }
}
