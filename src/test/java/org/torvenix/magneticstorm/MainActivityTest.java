/*
 * Robolectric tests for the main screen's loading, card selection, charts, reload rules and
 * parser. Each test starts MainActivity through start, which writes the forecast address into the
 * "forecast_url" preference and makes AsyncTasks run inline. Forecasts come from the stubs file,
 * or from short texts that forecast writes to temporary files in NOAA's layout. reset clears the
 * static state that MainActivity keeps between tests. row, text, color and background read adapter
 * views and resources for the assertions.
 */
package org.torvenix.magneticstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * A file: URI of the stub forecast, resolved against the working directory.
   */
  static final String STUB = new File("stubs/3-day-forecast.txt").toURI().toString();

  @Before
  public void reset() {
    // A fixed default zone makes the dates in the info block match the UTC midnights that
    // parseForecast produces.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    // Static fields outlive any one activity, and a fromSettings left at true would skip the first
    // load.
    MainActivity.dailyIndexes = null;
    MainActivity.fromSettings = false;
  }

  /** Starts MainActivity from the launcher's intent; the forecast loads before this returns. */
  static ActivityController<MainActivity> start(String url) {
    setUrl(url);
    // doInBackground runs on the calling thread, so the forecast is fetched synchronously when
    // onResume starts the task.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Application app = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
  }

  static void resume(ActivityController<MainActivity> controller) {
    // Pausing first makes onResume run again. Idling the main looper then delivers the task's
    // onPostExecute.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void setUrl(String url) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("forecast_url", url).commit();
  }

  /** A forecast text in NOAA's form, written to a file; returns its address. */
  static String forecast(int year, String dates, String... rows) throws Exception {
    File file = File.createTempFile("forecast", ".txt");
    FileWriter out = new FileWriter(file);
    // The text holds only what parseForecast reads: the heading with the year, a blank line, the
    // dates row and the given slot rows. One date with the row "00-03UT 7.00" gives one day whose
    // index is 7.
    out.write(":Product: 3-Day Forecast\n\nNOAA Kp index breakdown " + year + "\n\n" + dates + "\n");
    for (String row : rows) {
      out.write(row + "\n");
    }
    out.close();
    return file.toURI().toString();
  }

  static View row(android.app.Activity activity, int list, int position) {
    ListView lv = (ListView) activity.findViewById(list);
    // Asks the adapter for a fresh view with no convertView, so the view shows the adapter's
    // current state.
    return lv.getAdapter().getView(position, null, lv);
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  static int color(int id) {
    return RuntimeEnvironment.getApplication().getResources().getColor(id);
  }

  static int background(View view, int id) {
    // The cast throws ClassCastException if the background is not a ColorDrawable.
    return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
  }

  @Test
  public void startShowsDayCardsWithFirstDaySelected() {
    MainActivity activity = start(STUB).get();
    // The stub's three days have top indexes 3, 4 and 6. The selected first card is outlined in
    // white, and the others carry their band colours.
    assertEquals(3, ((ListView) activity.findViewById(R.id.lvDays)).getAdapter().getCount());
    View first = row(activity, R.id.lvDays, 0);
    assertEquals("3", text(first, R.id.tvIndexValue));
    assertEquals("16 Dec", text(first, R.id.tvDayMonth));
    assertEquals("Wednesday", text(first, R.id.tvWeekDay));
    assertEquals(color(R.color.White), background(first, R.id.outline));
    assertEquals(color(R.color.Green), ((TextView) first.findViewById(R.id.tvIndexValue)).getCurrentTextColor());
    View second = row(activity, R.id.lvDays, 1);
    assertEquals("4", text(second, R.id.tvIndexValue));
    assertEquals(color(R.color.Yellow), background(second, R.id.outline));
    View third = row(activity, R.id.lvDays, 2);
    assertEquals("6", text(third, R.id.tvIndexValue));
    assertEquals(color(R.color.Orange), background(third, R.id.outline));
    assertEquals("16 Dec 2026", MainActivity.tvInfoDate.getText().toString());
  }

  @Test
  public void clickOnCardSelectsItAndFillsInfoBlock() {
    MainActivity activity = start(STUB).get();
    View first = row(activity, R.id.lvDays, 0);
    View third = row(activity, R.id.lvDays, 2);
    // Clicking the third card moves the white outline to it and returns the first card to green.
    // The info block then lists all eight slots of that day.
    third.performClick();
    assertEquals(color(R.color.White), background(third, R.id.outline));
    assertEquals(color(R.color.Green), background(first, R.id.outline));
    assertEquals("18 Dec 2026", MainActivity.tvInfoDate.getText().toString());
    assertEquals("6", MainActivity.tvInfoIndex.getText().toString());
    assertEquals(color(R.color.Orange), MainActivity.tvInfoIndex.getCurrentTextColor());
    assertEquals("00-03: 5\n03-06: 6\n06-09: 5\n09-12: 4\n12-15: 3\n15-18: 3\n18-21: 2\n21-00: 2",
        MainActivity.tvInfoHourly.getText().toString());
  }

  @Test
  public void chartsHoldEightPointsPerDay() {
    MainActivity activity = start(STUB).get();
    // This is the chart of day two; point 4 is its 12-15 slot.
    LineChartView chart = (LineChartView) row(activity, R.id.lvCharts, 1).findViewById(R.id.chart_block);
    java.util.List<PointValue> values = chart.getLineChartData().getLines().get(0).getValues();
    assertEquals(8, values.size());
    assertEquals(4f, values.get(4).getY(), 0f);
  }

  @Test
  public void indicatorRowsAlternateGrays() {
    MainActivity activity = start(STUB).get();
    assertEquals(3, ((ListView) activity.findViewById(R.id.lvIndicators)).getAdapter().getCount());
    View second = row(activity, R.id.lvIndicators, 1);
    // Indicator rows are numbered from 0, so row 1 shows "1" on LightGrey.
    assertEquals("1", text(second, R.id.tvDay));
    assertEquals(color(R.color.LightGrey), background(second, R.id.llDayIndicator));
  }

  @Test
  public void resumeReloadsExceptOnReturnFromSettings() throws Exception {
    ActivityController<MainActivity> controller = start(STUB);
    ArrayList<KPIndexDaily> loaded = MainActivity.dailyIndexes;
    // The new address serves one day with index 7, so a reload shows in both the counts and the
    // value.
    setUrl(forecast(2027, "Jan 05", "00-03UT 7.00"));
    MainActivity.fromSettings = true;
    // With the flag set, the first resume keeps the same list object; the second resume, with the
    // flag already cleared, loads the new address.
    resume(controller);
    assertSame(loaded, MainActivity.dailyIndexes);
    resume(controller);
    for (int list : new int[] {R.id.lvDays, R.id.lvCharts, R.id.lvIndicators}) {
      assertEquals(1, ((ListView) controller.get().findViewById(list)).getAdapter().getCount());
    }
    assertEquals(7, MainActivity.dailyIndexes.get(0).kpindexValue);
    assertEquals("7", text(row(controller.get(), R.id.lvDays, 0), R.id.tvIndexValue));
  }

  @Test
  public void unreachableAddressShowsMessageAndKeepsScreen() {
    ActivityController<MainActivity> controller = start(STUB);
    // Port 1 on the loopback address refuses the connection, so the task returns null.
    setUrl("http://127.0.0.1:1/3-day-forecast.txt");
    resume(controller);
    assertEquals("Не удалось загрузить прогноз", ShadowToast.getTextOfLatestToast());
    assertEquals(3, ((ListView) controller.get().findViewById(R.id.lvDays)).getAdapter().getCount());
  }

  @Test
  public void helpShowsAndHidesOnTap() {
    start(STUB);
    MainActivity.showHelp();
    assertEquals(View.VISIBLE, MainActivity.tvHelp.getVisibility());
    MainActivity.tvHelp.performClick();
    assertEquals(View.GONE, MainActivity.tvHelp.getVisibility());
  }

  @Test
  public void parserReadsDatesAtMidnightUtcAndRejectsTextWithoutTable() throws Exception {
    ArrayList<KPIndexDaily> days = MainActivity.parseForecast(new BufferedReader(new StringReader(
        "NOAA Kp index breakdown Dec 16-Dec 17 2026\n\n   Dec 16   Dec 17\n21-00UT  2.50 (G1)  1.49\n")));
    assertEquals(1797379200000L, days.get(0).predictDate.getTime());
    assertEquals(3, days.get(0).hourly.get(7).hourlyKPIndex);
    assertEquals(-1, days.get(0).hourly.get(0).hourlyKPIndex);
    assertEquals(1, days.get(1).kpindexValue);
    // Text without the heading and a heading with no dates row both give null.
    assertNull(MainActivity.parseForecast(new BufferedReader(new StringReader("No table\n"))));
    assertNull(MainActivity.parseForecast(new BufferedReader(new StringReader(
        "NOAA Kp index breakdown Dec 16-Dec 17 2026\n\n"))));
  }

  @Test
  public void colourFollowsIndexBands() {
    // Each band edge is probed on both sides: 3 and 4, 4 and 5, 6 and 7.
    assertEquals(R.color.Green, MainActivity.getColorForIndex(3));
    assertEquals(R.color.Yellow, MainActivity.getColorForIndex(4));
    assertEquals(R.color.Orange, MainActivity.getColorForIndex(5));
    assertEquals(R.color.Orange, MainActivity.getColorForIndex(6));
    assertEquals(R.color.Red, MainActivity.getColorForIndex(7));
  }
}
