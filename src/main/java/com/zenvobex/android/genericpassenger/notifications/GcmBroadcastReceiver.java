package com.zenvobex.android.genericpassenger.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenvobex.android.genericpassenger.R;

import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;

/**
 * Receives the push messages (GCM) sent to the registration id the app keeps in its session. A
 * trip screen on show gets a message that carries a status through its showNotification; otherwise a
 * notification shows it, and a tap opens the map with the message's data, which shows its
 * PUSH_NOTIFICATION_MESSAGE.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		Activity current = PassengerMessageHandler.instance().getActivity();
		boolean tripScreen = current instanceof UserFragmentActivity && ((UserFragmentActivity) current).inForeground()
				&& extras.getString("status") != null;
		if (tripScreen && current instanceof WaitingForDriver) {
			((WaitingForDriver) current).showNotification(extras);
		} else if (tripScreen && current instanceof InTransactionOperationActivity) {
			((InTransactionOperationActivity) current).showNotification(extras);
		} else {
			Intent main = new Intent(context, MainActivity.class);
			main.putExtras(extras);
			PendingIntent open = PendingIntent.getActivity(context, 0, main,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String title = extras.getString(MainActivity.PUSH_NOTIFICATION_TITTLE);
			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_stat_gcm)
					.setContentTitle(title != null ? title : context.getString(R.string.app_name))
					.setContentText(extras.getString(MainActivity.PUSH_NOTIFICATION_MESSAGE))
					.setContentIntent(open).setAutoCancel(true).build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}
}
