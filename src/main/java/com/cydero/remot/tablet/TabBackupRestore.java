package com.cydero.remot.tablet;

import com.cydero.remot.BackupRestore;
import com.cydero.remot.R;

/**
 * The Backup / Restore screen for tablets.
 */
public class TabBackupRestore extends BackupRestore
{
  /**
   * Loads the tablet layout; the parent's setContentView is not called.
   */
  @Override
  public void setContentView() {
    setContentView(R.layout.tab_backup_restore);
  }
}
