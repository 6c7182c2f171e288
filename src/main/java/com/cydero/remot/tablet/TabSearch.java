/*
 * Turns the device search screen into two panes: the brands fragment and the model step open in a
 * secondary panel that slides in beside the main fragment container, and the categories step
 * slides it closed again. The panel and a one-unit separator are created once in onCreate and
 * added to mainLayout. showSecondPanel and hideSecondPanel animate the widths of the two
 * containers in opposite directions over 300 ms. The panel's visibility is the shared state:
 * VISIBLE means open, INVISIBLE means closed, and the animations and onBackPressed all test it.
 */
package com.cydero.remot.tablet;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.Search;

/**
 * A tablet optimised version of the Search activity.
 */
public class TabSearch extends Search
{
  /**
   * Root layout holding both containers and the separator; its width drives every panel size.
   */
  RelativeLayout mainLayout;
  /**
   * Container from the inflated layout whose width is animated between the full and half layout
   * width.
   */
  FrameLayout mainFragmentContainer;
  /**
   * Panel built in code; INVISIBLE while closed, VISIBLE while opening, open or closing.
   */
  FrameLayout secondaryFragmentContainer;
  /**
   * Divider drawn where the two halves meet; shown only after the panel has finished opening.
   */
  View separator;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // mainLayout must be set before the call below, because the panel width is computed from it.
    mainFragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
    mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

    // Called only to build the panel and separator early; the returned id is ignored. Before the
    // first layout pass getWidth() returns 0, so the panel starts zero wide until showSecondPanel
    // animates it open.
    getSecondaryFragmentContainerId();
  }

  @Override
  public int getSecondaryFragmentContainerId()
  {
    // Built once; later calls return the same id without adding views, so callers can use this as
    // a plain getter.
    if (secondaryFragmentContainer == null)
    {
      secondaryFragmentContainer = new FrameLayout(this);
      secondaryFragmentContainer.setId(R.id.grid_fragment);
      secondaryFragmentContainer.setVisibility(View.INVISIBLE);

      // Half the layout width at creation time, which the opening animation overwrites anyway.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mainLayout.getWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
      mainLayout.addView(secondaryFragmentContainer, lp);

      separator = new View(this);
      separator.setBackgroundColor(getResources().getColor(R.color.divider));
      // Hidden with the closed panel; showSecondPanel shows it.
      separator.setVisibility(View.GONE);

      RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ApplicationContext.toPx(1), ViewGroup.LayoutParams.MATCH_PARENT);
      // Centred horizontally, the separator sits on the midpoint where the two half-width
      // containers meet.
      lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

      mainLayout.addView(separator, lp1);
    }

    return R.id.grid_fragment;
  }


  @Override
  public void setFragmentBrands()
  {
    // Unlike the other steps, this skips the superclass and places fragBrands in the secondary
    // panel.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.replace(getSecondaryFragmentContainerId(), fragBrands);

    // An exception from commit is caught and dropped, so the action bar, help button and panel
    // steps still run.
    try
    {
      ft.commit();
    } catch (Exception e)
    {
    }

    enableEditActionBar();
    showHelpButton("screen_brands");
    // The panel opens 300 ms later through the handler h from the superclass.
    h.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        showSecondPanel();
      }
    }, 300);
  }

  @Override
  public void setFragmentModels(String brand)
  {
    // The superclass swaps the fragment; the panel then opens after 300 ms, which does nothing if
    // it is already VISIBLE.
    super.setFragmentModels(brand);

    h.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        showSecondPanel();
      }
    }, 300);
  }

  private void showSecondPanel()
  {
    // The guard makes repeated calls do nothing while the panel is VISIBLE.
    if (secondaryFragmentContainer.getVisibility() != View.VISIBLE)
    {
      int width = mainLayout.getWidth();
      int duration = 300;
      // Two 300 ms animators run side by side: the main container shrinks from full to half width
      // while the panel grows from 0 to half. A width of 1280 gives 1280 to 640 and 0 to 640. An
      // odd width such as 1281 gives 640 to each, leaving one pixel unused.
      ValueAnimator shrink = ValueAnimator.ofInt(width, width / 2);

      shrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
          int val = (Integer) valueAnimator.getAnimatedValue();
          ViewGroup.LayoutParams layoutParams = mainFragmentContainer.getLayoutParams();
          layoutParams.width = val;
          mainFragmentContainer.setLayoutParams(layoutParams);
        }
      });

      shrink.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          // The separator appears only once the main container has reached half width.
          separator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
      });

      shrink.setDuration(duration);
      shrink.start();

      ValueAnimator expand = ValueAnimator.ofInt(0, width / 2);
      expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
          int val = (Integer) valueAnimator.getAnimatedValue();
          ViewGroup.LayoutParams layoutParams = secondaryFragmentContainer.getLayoutParams();
          layoutParams.width = val;
          secondaryFragmentContainer.setLayoutParams(layoutParams);
        }
      });

      expand.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
          // Made VISIBLE when growth starts, so it is seen while widening; this also trips the
          // guard above.
          secondaryFragmentContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
      });

      expand.setDuration(duration);
      expand.start();
    }
  }

  private void hideSecondPanel()
  {
    // The null check allows calls before the panel exists, and only a VISIBLE panel is collapsed.
    if (secondaryFragmentContainer != null && secondaryFragmentContainer.getVisibility() == View.VISIBLE)
    {
      int width = mainLayout.getWidth();
      int duration = 300;
      // Mirrors showSecondPanel: the main container grows from half to full width while expand
      // shrinks the panel from half to 0, both over 300 ms.
      ValueAnimator anim = ValueAnimator.ofInt(width / 2, width);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
          int val = (Integer) valueAnimator.getAnimatedValue();
          ViewGroup.LayoutParams layoutParams = mainFragmentContainer.getLayoutParams();
          layoutParams.width = val;
          mainFragmentContainer.setLayoutParams(layoutParams);
        }
      });

      anim.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
          // The separator goes at the start so it is not left over the widening main container.
          separator.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {

        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
      });
      anim.setDuration(duration);
      anim.start();

      ValueAnimator expand = ValueAnimator.ofInt(width / 2, 0);
      expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
      {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator)
        {
          int val = (Integer) valueAnimator.getAnimatedValue();
          ViewGroup.LayoutParams layoutParams = secondaryFragmentContainer.getLayoutParams();
          layoutParams.width = val;
          secondaryFragmentContainer.setLayoutParams(layoutParams);
        }
      });

      expand.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          // The panel turns INVISIBLE only when the collapse ends, so it stays VISIBLE, and counts
          // as open, for the whole 300 ms.
          secondaryFragmentContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
      });
      expand.setDuration(duration);
      expand.start();
    }
  }


  public void setFragmentCategories()
  {
    super.setFragmentCategories();

    // Returning to the categories collapses the panel after 300 ms.
    h.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        hideSecondPanel();
      }
    }, 300);
  }


  @Override
  public void onBackPressed()
  {
    // Back first closes an open panel. Only when the panel is closed does it finish the activity,
    // calling finish directly rather than super.onBackPressed.
    if (secondaryFragmentContainer != null && secondaryFragmentContainer.getVisibility() == View.VISIBLE)
      hideSecondPanel();
    else
      finish();
  }

}
