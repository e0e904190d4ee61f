/*
 * Runs the notification settings screen. onCreate loads push_on, push_index and push_time from the
 * default shared preferences into static fields and shows them through SettingsListAdapter. Value
 * clicks open a time picker or a dialog, and the static setPushIndex lets outside code update the
 * index. btnSaveClick writes the fields back and, when pushes are on, schedules alarms from
 * MainActivity.dailyIndexes. Every way out goes through onBackPressed, which sets
 * MainActivity.fromSettings.
 */
package org.torvenix.magneticstorm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SettingsActivity extends Activity {

  /**
   * Kept static so the static setPushIndex can reach it; it is usable only after onCreate has run.
   */
  static SettingsListAdapter adapter;

  /**
   * These hold the edited values until Save writes them; Cancel leaves the stored preferences
   * unchanged.
   */
  static boolean pushOn;
  static String selectedIndex;
  static String selectedTime;

  /**
   * Set by the Clear button so that mTimeSetListener ignores a time-set call that follows it.
   */
  static boolean isTimeClear;

  /**
   * Used as PendingIntent request codes, so each push type keeps its own pending alarm;
   * PUSH_AS_DEBUG is also the debug notification id.
   */
  int PUSH_BY_TIME = 10;
  int PUSH_BY_INDEX = 11;
  int PUSH_AS_DEBUG = 12;
  boolean PUSH_DEBUG = false;
  /**
   * 3,600,000 ms per hour, and 86,400,000 ms per day.
   */
  static final long HOUR_MILLIS = 3600000L;
  static final long DAY_MILLIS = 24 * HOUR_MILLIS;
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    
    TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
    tvTitle.setTypeface(MainActivity.type_segoeUI_bold);
    
    Button btnSave = (Button) findViewById(R.id.btnSave);
    btnSave.setTypeface(MainActivity.type_segoeUI);
    
    ListView lvSettings = (ListView) findViewById(R.id.lvSettings);
    adapter = new SettingsListAdapter(this);
    lvSettings.setAdapter(adapter);

    // Missing keys give false and null, and the adapter is then left with its defaults for those
    // values.
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    pushOn = sPref.getBoolean("push_on", false);
    selectedIndex = sPref.getString("push_index", null);
    selectedTime = sPref.getString("push_time", null);
    if (selectedIndex != null) {
      adapter.setPushIndex(selectedIndex);
    }
    if (selectedTime != null) {
      adapter.setPushTime(selectedTime);
    }
    if (pushOn) {
      adapter.expandMenu();
    } else {
      adapter.collapseMenu();
    }

  }

  public void help() {
    MainActivity.GAISend("Нажатие на \"Помощь\"");
    MainActivity.showHelp();
    onBackPressed();
  }

  public void about() {
    Intent gonext = new Intent(getApplicationContext(), AboutActivity.class);
    startActivity(gonext);
  }

  @Override 
  public void onBackPressed() {
    // The flag is set before the activity closes, so MainActivity can see it on return.
    MainActivity.fromSettings = true;
    super.onBackPressed();
  }

  public void btnSaveClick(View v) {
    MainActivity.GAISend("Нажатие на \"Сохранить\"");
    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor ed = sPref.edit();

    // A null value removes its key, so the next onCreate reads null again.
    ed.putBoolean("push_on", pushOn);
    if (selectedIndex != null) {
      ed.putString("push_index", selectedIndex);
    } else {
      ed.remove("push_index");
    }
    if (selectedTime != null) {
      ed.putString("push_time", selectedTime);
    } else {
      ed.remove("push_time");
    }
    ed.commit();
    // With pushes off, only the preferences change and no alarm is set.
    if (pushOn) {
      schedulePushes(MainActivity.dailyIndexes);
    }
    onBackPressed();
  }

  public void btnCancelClick(View v) {
    MainActivity.GAISend("Нажатие на \"Отменить\"");
    onBackPressed();
  }
  public void onValueClick(View v) {
    // The tag picks the row: 2 opens the time picker and 3 opens the index dialog; other tags do
    // nothing.
    switch ((Integer)v.getTag()) {
    case 2:
      Calendar c = Calendar.getInstance();
      int mHour = c.get(Calendar.HOUR_OF_DAY);
      int mMinute = c.get(Calendar.MINUTE);
      // Reset before showing, so a clear from an earlier dialog does not block this one.
      isTimeClear = false;
      TimePickerDialog TPD = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
      TPD.setButton(DialogInterface.BUTTON_NEGATIVE, "Очистить", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_NEGATIVE) {
            selectedTime = null;
            adapter.setPushTime(selectedTime);
            isTimeClear = true;
          }
        }
      });
      TPD.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
        }
      });
      TPD.show();
      break;
    case 3:
      showDialog();
      break;
    }
  }
  public void showDialog() {
    FragmentManager manager = getFragmentManager();
    MyDialogFragment myDialogFragment = new MyDialogFragment();
    myDialogFragment.show(manager, "dialog");
  }

  private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
    public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
      if (!isTimeClear) {
        MainActivity.GAISend("Установка времени уведомления");
        // For example, 7 and 5 give "07:05", the "HH:mm" shape that schedulePushes parses.
        selectedTime = String.format("%02d:%02d", hourOfDay, minutes);
        adapter.setPushTime(selectedTime);
      }
      isTimeClear = false;
    }
  };

  /**
   * Stores the chosen index and shows it in the list; it needs the adapter from onCreate.
   */
  public static void setPushIndex(String index) {
    selectedIndex = index;
    adapter.setPushIndex(index);
  }

  /**
   * A time alarm at the next moment at selectedTime, with the index of the forecast day that holds
   * it, and an index alarm at the start of the first slot that reaches selectedIndex.
   */
  void schedulePushes(ArrayList<KPIndexDaily> days) {
    // With no forecast, nothing is scheduled.
    if (days == null) {
      return;
    }
    if (selectedTime != null) {
      Calendar now = Calendar.getInstance();
      Calendar c = (Calendar) now.clone();
      // Hours are read from characters 0 and 1 and minutes from character 3 onward.
      c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectedTime.substring(0, 2)));
      c.set(Calendar.MINUTE, Integer.parseInt(selectedTime.substring(3)));
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      // A time that is not later than now moves to tomorrow: at 21:00, "08:30" becomes 08:30 on
      // the next day.
      if (!c.after(now)) {
        c.add(Calendar.DAY_OF_MONTH, 1);
      }
      // A day matches when the alarm falls within 24 h after its predictDate. A day starting at
      // midnight and an 08:30 alarm give an offset of 8.5 h, which matches. Every match uses the
      // same request code, so the last one replaces the others.
      for (KPIndexDaily day : days) {
        long offset = c.getTimeInMillis() - day.predictDate.getTime();
        if (offset >= 0 && offset < DAY_MILLIS) {
          notifyUser(PUSH_BY_TIME, c.getTime(), day.kpindexValue);
        }
      }
    }
    if (selectedIndex != null) {
      int index = Integer.parseInt(selectedIndex);
      // Days and then slots are scanned in order, and the first slot at or above the threshold
      // sets the alarm time. With threshold "5" and a slot starting at hour 9 with value 6, the
      // alarm is predictDate plus 32,400,000 ms. The return ends both loops, so at most one index
      // alarm is set.
      for (KPIndexDaily day : days) {
        for (KPIndexHourly h : day.hourly) {
          if (h.hourlyKPIndex >= index) {
            notifyUser(PUSH_BY_INDEX, new Date(day.predictDate.getTime() + h.startInterval * HOUR_MILLIS), h.hourlyKPIndex);
            return;
          }
        }
      }
    }
  }

  public void notifyUser(int pushType, Date date, int kpIndex) {
    createScheduledNotification(pushType, date, kpIndex);
  }

  private void createScheduledNotification(int pushType, Date date, int kpIndex) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    
    AlarmManager manager=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);         
    Intent myIntent = new Intent(this, TimeAlarm.class); 
    // The receiver gets the index value under the key "kpindex".
    myIntent.putExtra("kpindex", kpIndex);
    // FLAG_UPDATE_CURRENT with a per-type request code means a new alarm of the same type replaces
    // the old one, while time and index alarms stay separate.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), pushType, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    // RTC_WAKEUP fires at wall-clock time and wakes the device.
    manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent); 
    
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    Intent notificationIntent = new Intent(this, SettingsActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
    // Only when PUSH_DEBUG is true, a notification is shown at once with the planned delivery time
    // and index.
    if (PUSH_DEBUG) {
      SimpleDateFormat format = new SimpleDateFormat("dd/LLL HH:mm");
      String delivery_time = format.format(date);
      String debug_message = "Уведомление будет доставлено в "+delivery_time+" с индексом "+Integer.toString(kpIndex);
      Notification notification_debug = new Notification(R.drawable.ic_launcher, debug_message, System.currentTimeMillis());
      notification_debug.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
      notification_debug.setLatestEventInfo(this, "Magneton Debug", debug_message, contentIntent);
      nm.notify(PUSH_AS_DEBUG, notification_debug);
    }
  }
}
