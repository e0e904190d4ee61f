/*
 * Robolectric tests for the settings screen, reached the way a user would reach it. open starts
 * MainActivity with a forecast, presses its settings button and builds SettingsActivity from the
 * intent that press started. Tests seed the default preferences before opening, then work the list
 * rows, the time and index dialogs and the save and cancel buttons. They read back preferences,
 * scheduled alarms, posted notifications and started intents. reset pins the default zone to UTC,
 * so the test's Calendar times and the UTC midnights of the forecast days share one zone.
 */
package org.torvenix.magneticstorm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  Application app = RuntimeEnvironment.getApplication();
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void reset() {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    MainActivity.dailyIndexes = null;
    MainActivity.fromSettings = false;
  }

  /** Starts the main screen with the forecast at url and opens settings with its button. */
  SettingsActivity open(String url) {
    MainActivity main = MainActivityTest.start(url).get();
    main.btnSettingsClick(null);
    // Builds settings from the very intent that MainActivity started.
    return Robolectric.buildActivity(SettingsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
  }

  View row(SettingsActivity settings, int position) {
    return MainActivityTest.row(settings, R.id.lvSettings, position);
  }

  String value(SettingsActivity settings, int position) {
    return MainActivityTest.text(row(settings, position), R.id.tvRowValue);
  }

  int rows(SettingsActivity settings) {
    return ((ListView) settings.findViewById(R.id.lvSettings)).getAdapter().getCount();
  }

  void clickValue(SettingsActivity settings, int position) {
    // Clicks the value text rather than the row; idling lets the dialog it opens be shown before
    // the test reads it.
    row(settings, position).findViewById(R.id.tvRowValue).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void clickButton(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    // Idling lets the button listener's change reach the list before the next read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  Intent clickRow(SettingsActivity settings, int position) {
    row(settings, position).performClick();
    // Returns the intent the click started, or null if there was none.
    return shadowOf(settings).getNextStartedActivity();
  }

  @Test
  public void savedValuesShownExpanded() {
    prefs.edit().putBoolean("push_on", true).putString("push_index", "5")
        .putString("push_time", "07:30").commit();
    SettingsActivity settings = open(MainActivityTest.STUB);
    // With push_on saved, the list opens with 8 rows: row 2 shows the time and row 3 shows the
    // index.
    assertEquals(8, rows(settings));
    assertTrue(((CheckBox) row(settings, 1).findViewById(R.id.cbPush)).isChecked());
    assertEquals("07:30", value(settings, 2));
    assertEquals("5", value(settings, 3));
  }

  @Test
  public void checkBoxExpandsAndCollapsesMenu() {
    SettingsActivity settings = open(MainActivityTest.STUB);
    // Unchecked, the list has 6 rows. Checking inserts the time and index rows at positions 2 and
    // 3, so help, rate, suggest and about move from 2 to 5 up to 4 to 7.
    assertEquals(6, rows(settings));
    CheckBox push = (CheckBox) row(settings, 1).findViewById(R.id.cbPush);
    push.setChecked(true);
    assertEquals(8, rows(settings));
    assertTrue(SettingsActivity.pushOn);
    push.setChecked(false);
    assertEquals(6, rows(settings));
    assertFalse(SettingsActivity.pushOn);
  }

  @Test
  public void timeIsSetAndCleared() {
    prefs.edit().putBoolean("push_on", true).commit();
    SettingsActivity settings = open(MainActivityTest.STUB);
    clickValue(settings, 2);
    ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 5);
    // updateTime(7, 5) followed by the positive button gives "07:05". The negative button then
    // shows "нет" and sets selectedTime to null.
    clickButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("07:05", value(settings, 2));
    clickValue(settings, 2);
    clickButton(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("нет", value(settings, 2));
    assertNull(SettingsActivity.selectedTime);
  }

  @Test
  public void indexIsChosenAndClearedInDialog() {
    prefs.edit().putBoolean("push_on", true).commit();
    SettingsActivity settings = open(MainActivityTest.STUB);
    clickValue(settings, 3);
    // Item 4 of INDEXES is "5".
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
    assertEquals("5", value(settings, 3));
    clickValue(settings, 3);
    clickButton(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("нет", value(settings, 3));
    assertNull(SettingsActivity.selectedIndex);
  }

  @Test
  public void saveStoresAndCancelDoesNot() {
    SettingsActivity settings = open(MainActivityTest.STUB);
    ((CheckBox) row(settings, 1).findViewById(R.id.cbPush)).setChecked(true);
    // Sets the index directly, without the dialog.
    SettingsActivity.setPushIndex("3");
    settings.btnCancelClick(null);
    // Cancel finishes the screen and sets fromSettings but writes no preference.
    assertFalse(prefs.contains("push_on"));
    assertTrue(settings.isFinishing());
    assertTrue(MainActivity.fromSettings);
    settings.findViewById(R.id.btnSave).performClick();
    assertTrue(prefs.getBoolean("push_on", false));
    assertEquals("3", prefs.getString("push_index", null));
    // No time was chosen, so Save leaves push_time absent.
    assertFalse(prefs.contains("push_time"));
    List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("GAI");
    // The last event logged under the "GAI" tag names the Save button.
    assertEquals("Нажатие на \"Сохранить\"", events.get(events.size() - 1).msg);
  }

  @Test
  public void saveSchedulesTimeAndIndexAlarmsFromForecast() throws Exception {
    Calendar time = Calendar.getInstance();
    time.add(Calendar.HOUR_OF_DAY, -1);
    time.set(Calendar.SECOND, 0);
    time.set(Calendar.MILLISECOND, 0);
    // One hour before now on the next day, in whole minutes, so the alarm lies in the future and
    // its day is the forecast's only day.
    time.add(Calendar.DAY_OF_MONTH, 1);
    String day = new SimpleDateFormat("MMM dd", Locale.US).format(time.getTime());
    prefs.edit().putString("push_time", new SimpleDateFormat("HH:mm").format(time.getTime()))
        .putString("push_index", "5").commit();
    SettingsActivity settings = open(MainActivityTest.forecast(time.get(Calendar.YEAR), day,
        "00-03UT 2.00", "09-12UT 4.67 (G1)", "12-15UT 7.00 (G3)", "21-00UT 5.00"));
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    settings.btnSaveClick(null);
    // With push off, Save schedules nothing.
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    ((CheckBox) row(settings, 1).findViewById(R.id.cbPush)).setChecked(true);
    settings.btnSaveClick(null);
    List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
    // There are two alarms. The one with request code 10 fires at the chosen time and carries the
    // day's top index, 7. The other fires at day midnight plus 9 hours, the 09-12 slot where 4.67
    // rounds to the chosen 5, and carries 5.
    assertEquals(2, scheduled.size());
    for (ScheduledAlarm alarm : scheduled) {
      boolean byTime = shadowOf(alarm.operation).getRequestCode() == 10;
      long dayStart = MainActivity.dailyIndexes.get(0).predictDate.getTime();
      assertEquals(byTime ? time.getTimeInMillis() : dayStart + 9 * 3600000L, alarm.triggerAtTime);
      assertEquals(byTime ? 7 : 5, shadowOf(alarm.operation).getSavedIntent().getIntExtra("kpindex", 0));
    }
  }

  @Test
  public void alarmPostsNotificationWithIndexOr404() throws Exception {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Sends the broadcast straight to TimeAlarm as an alarm would, with kpindex 6. The ticker
    // shows that value and the content intent opens MainActivity.
    app.sendBroadcast(new Intent(app, TimeAlarm.class).putExtra("kpindex", 6));
    shadowOf(Looper.getMainLooper()).idle();
    Notification posted = shadowOf(notifications).getNotification(31337);
    assertEquals("Магнитные возмущения Kp=6", posted.tickerText.toString());
    assertEquals(new ComponentName(app, MainActivity.class),
        shadowOf(posted.contentIntent).getSavedIntent().getComponent());
    // Without the extra, the ticker shows 404.
    app.sendBroadcast(new Intent(app, TimeAlarm.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Магнитные возмущения Kp=404", shadowOf(notifications).getNotification(31337).tickerText.toString());
  }

  @Test
  public void helpRowClosesSettingsAndShowsHelp() {
    SettingsActivity settings = open(MainActivityTest.STUB);
    // The list is collapsed here, so row 2 is help: it shows the main screen's overlay and closes
    // settings with fromSettings set, so the forecast is not reloaded.
    row(settings, 2).performClick();
    assertEquals(View.VISIBLE, MainActivity.tvHelp.getVisibility());
    assertTrue(settings.isFinishing());
    assertTrue(MainActivity.fromSettings);
  }

  @Test
  public void rateFallsBackToWebPageWithoutStoreApp() {
    SettingsActivity settings = open(MainActivityTest.STUB);
    // With activity checks on, only the registered http browser can resolve a view intent, so the
    // intent started is the web-page fallback.
    shadowOf(app).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    packages.addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    packages.addIntentFilterForActivity(browser, web);
    assertEquals("http://play.google.com/store/apps/details?id=org.torvenix.magneticstorm",
        clickRow(settings, 3).getDataString());
  }

  @Test
  public void suggestOpensMailChooser() {
    // Row 4 wraps the mail intent in a chooser, so the recipients are read from EXTRA_INTENT.
    Intent chooser = clickRow(open(MainActivityTest.STUB), 4);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }

  @Test
  public void aboutShowsVersionFromManifest() {
    // Row 5 starts AboutActivity, whose label gets the versionName from the test manifest.
    Intent about = clickRow(open(MainActivityTest.STUB), 5);
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
    assertEquals("Версия 1.0", MainActivityTest.text(activity.getWindow().getDecorView(), R.id.tvVersion));
  }
}
