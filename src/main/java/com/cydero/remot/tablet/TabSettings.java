/*
 * Lays out settings in two columns on tablets. setContentView loads the tablet layout and finds
 * the second column, and getHoldingView sends a fixed group of settings there. Navigation opens
 * the tablet list activities and the class from Search.getIntentClass.
 */
package com.cydero.remot.tablet;

import android.content.Intent;
import android.widget.LinearLayout;

import com.cydero.remot.R;
import com.cydero.remot.Search;
import com.cydero.remot.Settings;

/**
 * Settings for tablet devices. Extends the original settings only to make small adjustments (like setting
 * of a different layout file)
 */
public class TabSettings extends Settings
{
  private LinearLayout mainContent2;

  @Override
  public void setContentView()
  {
    setContentView(R.layout.settings_material_tablet);
    // Must run before getHoldingView, since mainContent2 is assigned only here.
    mainContent2 = (LinearLayout) findViewById(R.id.settings_content2);
  }

  @Override
  public LinearLayout getHoldingView(SETTINGS_OPTIONS setting)
  {
    LinearLayout holdingLayout = mainContent;

    // The stacked labels fall through despite the blank lines, so all ten listed settings go to
    // the second column and every other setting goes to mainContent.
    switch (setting)
    {
      case GOOGLE_NOW:
      case FLOATING_REMOTE:
      case SCREEN_ON:
      case HAPTIC:
      case AIR_GESTURES:

      case WIDGET_EDIT:
      case ALTERNATE_COMMANDS:

      case BUTTONS_3D:
      case BUTTON_CORNER_RADIUS:
      case GRID_CELL_SIZE:
        holdingLayout = mainContent2;
        break;

      default:
        holdingLayout = mainContent;
        break;
    }

    return holdingLayout;
  }

  @Override
  public void goToAddDevice()
  {
    Intent add = new Intent(TabSettings.this, Search.getIntentClass(this));
    startActivity(add);
  }

  @Override
  public void goToListTasks()
  {
    Intent list = new Intent(TabSettings.this, TabListTasks.class);
    startActivity(list);
  }

  @Override
  public Intent getListMacrosIntent()
  {
    return new Intent(this, TabListMacros.class);
  }
}
