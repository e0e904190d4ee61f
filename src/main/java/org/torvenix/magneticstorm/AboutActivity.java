/*
 * Builds the about screen from its layout and puts the versionName that the package manager
 * reports for this app's own package into the version label.
 */
package org.torvenix.magneticstorm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and its versionName from the manifest.
 */
public class AboutActivity extends Activity {

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
    try {
      // If the lookup throws NameNotFoundException, the empty catch leaves the label as the layout
      // set it.
      tvVersion.setText("Версия " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
    }
  }
}
