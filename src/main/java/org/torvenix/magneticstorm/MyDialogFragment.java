/*
 * Shows a list dialog of the indexes 1 to 9. Tapping one passes that string to
 * SettingsActivity.setPushIndex, and the "Очистить" button passes null. The choice goes over at
 * once, with no confirm step, and the fragment keeps no state of its own.
 */
package org.torvenix.magneticstorm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lets the user pick the Kp index that triggers a notification, or clear it.
 */
public class MyDialogFragment extends DialogFragment {

  /**
   * A list position maps straight to its string, so which = 4 picks "5".
   */
  static final String[] INDEXES = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle("Уведомить по достижению индекса")
        .setItems(INDEXES, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            SettingsActivity.setPushIndex(INDEXES[which]);
          }
        })
        .setNegativeButton("Очистить", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            SettingsActivity.setPushIndex(null);
          }
        })
        .create();
  }
}
