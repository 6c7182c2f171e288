/*
 * Subclasses ImportServerButton for tablets; both overrides only delegate to the superclass, so
 * behaviour is unchanged.
 */
package com.cydero.remot.tablet;

import com.cydero.remot.ImportServerButton;

public class TabImportServerButton extends ImportServerButton {

  @Override
  public void setContentView()
  {
    super.setContentView();
  }

  @Override
  public void proceedToTesting(String remoteId, String fname)
  {
    super.proceedToTesting(remoteId, fname);
  }
}
