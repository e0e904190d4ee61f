/*
 * Goes through the real network path: the AsyncTask executor is left alone, so the test polls
 * until the forecast arrives or a toast reports failure. It then prints every visible non-empty
 * text and renders the whole window into a bitmap.
 */
package org.torvenix.magneticstorm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: Robolectric hosts MainActivity, started by the launcher's intent, with
 * "forecast_url" pointed at the stand-in server. Prints what the screen shows and writes
 * target/main-screen.png. Surefire runs it only when asked: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
public class StartApp {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The forecast.url system property overrides the default port 8080 on localhost.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forecast_url",
        System.getProperty("forecast.url", "http://127.0.0.1:8080/3-day-forecast.txt")).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each time so
    // onPostExecute can run. It stops early once dailyIndexes is set or a toast appears.
    for (int i = 0; i < 400 && MainActivity.dailyIndexes == null && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
    View root = activity.getWindow().getDecorView();
    print(root);
    // The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix at 411 by
    // 914 dp.
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    FileOutputStream out = new FileOutputStream("target/main-screen.png");
    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Screenshot: target/main-screen.png");
  }

  static void print(View view) {
    // The walk is depth-first in child order, and it skips whole subtrees that are not visible.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
