package com.zenlevex.otp.activity.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.MainActivity;

/**
 * 推送消息接收: the push provider hands its messages here (action com.zenlevex.otp.activity.PUSH).
 * A registration carries "registerid"; a login request carries "runid", "token" (the token serial)
 * and "systeminfo" (who asks). The login is kept for PushLoginActivity and notification 999 opens
 * the app.
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "push_login";

	@Override
	public void onReceive(Context context, Intent intent) {
		String registerId = intent.getStringExtra("registerid");
		if (registerId != null) {
			context.getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit().putString("registerid", registerId).commit();
		}
		String runId = intent.getStringExtra("runid");
		if (runId == null) {
			return;
		}
		SharedPreferences.Editor runEditor = context.getSharedPreferences("runID", Context.MODE_PRIVATE).edit();
		runEditor.putString("runid", runId);
		runEditor.putString("pushToken", intent.getStringExtra("token"));
		runEditor.putString("systeminfo", intent.getStringExtra("systeminfo"));
		runEditor.commit();
		SharedPreferences.Editor pushEditor = context.getSharedPreferences("push", Context.MODE_PRIVATE).edit();
		pushEditor.putInt("from", 100);
		pushEditor.putInt("isLogin", 100);
		pushEditor.commit();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL,
				context.getString(R.string.push_activity_title), NotificationManager.IMPORTANCE_HIGH));
		Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.tab_otp_blue)
				.setContentTitle(context.getString(R.string.push_activity_title))
				.setContentText(intent.getStringExtra("systeminfo"))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		manager.notify(999, notification);
	}
}
