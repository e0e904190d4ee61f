/*
 * Each broadcast posts a status-bar notification showing the Kp value from the "kpindex" extra;
 * tapping it opens MainActivity.
 */
package org.torvenix.magneticstorm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent appIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across alarms.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Without the extra, 404 is used and shown as the value.
		int kpIndex = intent.getIntExtra("kpindex", 404);

		String push_message = "Магнитные возмущения Kp="
				+ Integer.toString(kpIndex);

		Notification notification = new Notification(R.drawable.ic_notify,
				push_message, System.currentTimeMillis());
		notification.defaults = 21;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, "Магнитные бури",
				push_message, contentIntent);
		// The fixed id makes each notification replace the previous one instead of stacking.
		notificationManager.notify(31337, notification);

	}
}
