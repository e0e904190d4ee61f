/*
 * Loads the three-day Kp forecast text and spreads it over three lists and an info block. onCreate
 * fills the static display, font and TextView fields and builds one adapter per list. onResume
 * then starts ForecastTask unless the settings screen has just closed. The task fetches the text
 * from the "forecast_url" preference, with NOAA's address as the default. parseForecast turns that
 * text into one KPIndexDaily per day, and onPostExecute stores the list in dailyIndexes, gives it
 * to every adapter, selects day 0 and shows that day through updateInfoBlock.
 */
package org.torvenix.magneticstorm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Main screen: day cards, info block, charts and day indicators of the 3-day Kp forecast. The
 * adapters and the settings screen reach it through its static members.
 */
public class MainActivity extends Activity {

  /**
   * onResume uses this only when the "forecast_url" preference is unset.
   */
  static final String FORECAST_URL = "https://services.swpc.noaa.gov/text/3-day-forecast.txt";

  static Display display;
  static int chartHeight;

  static Typeface type_segoeUI;
  static Typeface type_segoeUI_bold;

  /**
   * Set by SettingsActivity when it closes, so that onResume keeps the forecast it shows.
   */
  static boolean fromSettings;

  /**
   * The forecast last loaded; SettingsActivity schedules its notifications from it.
   */
  static ArrayList<KPIndexDaily> dailyIndexes;

  static TextView tvInfoDate;
  static TextView tvInfoIndex;
  static TextView tvInfoHourly;
  static TextView tvHelp;

  DayViewListAdapter dayAdapter;
  ChartViewListAdapter chartAdapter;
  DayIndicatorListAdapter indicatorAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    display = getWindowManager().getDefaultDisplay();
    // Computed once in onCreate as a quarter of the display height in pixels; a 1920-pixel-tall
    // display gives 480.
    chartHeight = display.getHeight() / 4;
    // Both fonts are loaded from the assets on every onCreate, so the static fields hold the
    // copies made by the latest activity.
    type_segoeUI = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
    type_segoeUI_bold = Typeface.createFromAsset(getAssets(), "fonts/segoeuib.ttf");

    tvInfoDate = (TextView) findViewById(R.id.tvInfoDate);
    tvInfoIndex = (TextView) findViewById(R.id.tvInfoIndex);
    tvInfoHourly = (TextView) findViewById(R.id.tvInfoHourly);
    tvHelp = (TextView) findViewById(R.id.tvHelp);
    tvHelp.setText("Kp-индекс показывает силу геомагнитных возмущений по шкале от 0 до 9.\n\n"
        + "Зелёный: ниже 4, спокойно.\nЖёлтый: 4, возмущения.\n"
        + "Оранжевый: 5-6, магнитная буря.\nКрасный: от 7, сильная буря.\n\n"
        + "Нажмите, чтобы закрыть.");
    // The overlay hides itself on any tap; only showHelp makes it visible again.
    tvHelp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        v.setVisibility(View.GONE);
      }
    });

    // The three adapters work on the same forecast and get their data only through setData in
    // onPostExecute.
    dayAdapter = new DayViewListAdapter(this);
    ((ListView) findViewById(R.id.lvDays)).setAdapter(dayAdapter);
    chartAdapter = new ChartViewListAdapter(this);
    ((ListView) findViewById(R.id.lvCharts)).setAdapter(chartAdapter);
    indicatorAdapter = new DayIndicatorListAdapter(this);
    ((ListView) findViewById(R.id.lvIndicators)).setAdapter(indicatorAdapter);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The flag is consumed here, so only the first resume after leaving settings skips the reload;
    // every other resume fetches the forecast again.
    if (fromSettings) {
      fromSettings = false;
    } else {
      SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
      // Because the address is read from preferences, the tests can point it at file: URIs.
      new ForecastTask().execute(sPref.getString("forecast_url", FORECAST_URL));
    }
  }

  public void btnSettingsClick(View v) {
    startActivity(new Intent(this, SettingsActivity.class));
  }

  /**
   * Loads the forecast off the UI thread and hands it to the three lists.
   */
  class ForecastTask extends AsyncTask<String, Void, ArrayList<KPIndexDaily>> {
    @Override
    protected ArrayList<KPIndexDaily> doInBackground(String... url) {
      try {
        URLConnection connection = new URL(url[0]).openConnection();
        // The 15-second connect and read limits turn a silent server into an exception, so the
        // task ends with null instead of waiting without end.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
          return parseForecast(reader);
        } finally {
          // The finally block closes the reader whether parsing returns or throws.
          reader.close();
        }
      } catch (Exception e) {
        // Any failure ends up here as null: network errors, a ParseException from a date, or a
        // NumberFormatException or index error from a malformed row.
        Log.w("MainActivity", "Forecast not loaded from " + url[0], e);
        return null;
      }
    }

    @Override
    protected void onPostExecute(ArrayList<KPIndexDaily> days) {
      // Null means either a failed load or a text without a table. The toast shows, and the lists,
      // dailyIndexes and the info block keep the previous forecast.
      if (days == null) {
        Toast.makeText(MainActivity.this, "Не удалось загрузить прогноз", Toast.LENGTH_SHORT).show();
        return;
      }
      // dailyIndexes is replaced only after a successful load, so the settings screen schedules
      // from the last good forecast.
      dailyIndexes = days;
      dayAdapter.setData(days);
      chartAdapter.setData(days);
      indicatorAdapter.setData(days);
      // days is never empty here, because parseForecast returns null in place of an empty list, so
      // get(0) is always valid.
      dayAdapter.setSelectItem(0);
      updateInfoBlock(days.get(0));
    }
  }

  /**
   * Reads the table under "NOAA Kp index breakdown" of NOAA's 3-day forecast text: a row of dates,
   * then one row per 3-hour slot ("00-03UT 2.67 3.00 (G1) 2.33"). Returns null when there is no
   * such table.
   */
  static ArrayList<KPIndexDaily> parseForecast(BufferedReader reader)
      throws IOException, ParseException {
    String line;
    // Skips every line before the heading. The heading's last word is taken as the year because
    // the dates row names only month and day.
    while ((line = reader.readLine()) != null && !line.startsWith("NOAA Kp index breakdown")) {
    }
    if (line == null) {
      return null;
    }
    String[] words = line.trim().split("\\s+");
    String year = words[words.length - 1];
    // Skips the blank lines between the heading and the dates row.
    while ((line = reader.readLine()) != null && line.trim().length() == 0) {
    }
    if (line == null) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy", Locale.US);
    // The UTC zone puts each predictDate at midnight UTC whatever the device zone is. Locale.US
    // lets the English month abbreviations parse on any device.
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    ArrayList<KPIndexDaily> days = new ArrayList<KPIndexDaily>();
    String[] dates = line.trim().split("\\s+");
    // Dates come as month and day word pairs, so six words give three dates with i = 0, 2 and 4;
    // an odd trailing word is ignored.
    for (int i = 0; i + 1 < dates.length; i += 2) {
      KPIndexDaily day = new KPIndexDaily();
      day.predictDate = format.parse(dates[i] + " " + dates[i + 1] + " " + year);
      days.add(day);
    }
    // Reads rows for as long as they start like "00-03UT"; the first line of any other form ends
    // the table.
    while ((line = reader.readLine()) != null && line.matches("\\d\\d-\\d\\dUT.*")) {
      // G-scale tags such as "(G1)" are removed first, so the words left are the slot label
      // followed by one number per day.
      String[] values = line.replaceAll("\\(G\\d+\\)", "").trim().split("\\s+");
      // The start hour divided by 3 gives the slot: "21-00UT" starts at 21, which is slot 7, and
      // "00-03UT" is slot 0.
      int slot = Integer.parseInt(values[0].substring(0, 2)) / 3;
      // A row with more numbers than dates stops at the last date; a shorter row leaves the later
      // days as they were.
      for (int i = 1; i < values.length && i <= days.size(); i++) {
        KPIndexDaily day = days.get(i - 1);
        // Rounds half up: 2.50 becomes 3 and 1.49 becomes 1.
        int kp = Math.round(Float.parseFloat(values[i]));
        day.hourly.get(slot).hourlyKPIndex = kp;
        // The day's index is the largest rounded slot value seen so far.
        day.kpindexValue = Math.max(day.kpindexValue, kp);
      }
    }
    // A dates row with fewer than two words yields no days, and that case is treated the same as
    // having no table.
    return days.isEmpty() ? null : days;
  }

  /**
   * A colour resource id: green below 4, yellow at 4, orange at 5 and 6, red from 7.
   */
  public static int getColorForIndex(int index) {
    // The bands are tested in rising order, so each branch needs only an upper bound. Negative
    // values fall in green, and anything above 9 falls in red.
    if (index < 4) {
      return R.color.Green;
    } else if (index == 4) {
      return R.color.Yellow;
    } else if (index < 7) {
      return R.color.Orange;
    }
    return R.color.Red;
  }

  public static void updateInfoBlock(KPIndexDaily day) {
    // This format uses the default locale and zone, so the month name follows the device language.
    tvInfoDate.setText(new SimpleDateFormat("dd LLL yyyy").format(day.predictDate));
    tvInfoIndex.setText(Integer.toString(day.kpindexValue));
    tvInfoIndex.setTextColor(tvInfoIndex.getResources().getColor(getColorForIndex(day.kpindexValue)));
    String hourly = "";
    for (KPIndexHourly h : day.hourly) {
      // Writes one line per slot with the hours padded to two digits, for example "21-00: 3"; trim
      // then drops the last newline.
      hourly += String.format("%02d-%02d: %d\n", h.startInterval, h.endInterval, h.hourlyKPIndex);
    }
    tvInfoHourly.setText(hourly.trim());
  }

  public static void showHelp() {
    // This needs onCreate to have run, since tvHelp is set there.
    tvHelp.setVisibility(View.VISIBLE);
  }

  /**
   * Stand-in for the analytics service, which is not reachable here: the event goes to the log.
   */
  public static void GAISend(String event) {
    Log.i("GAI", event);
  }
}
