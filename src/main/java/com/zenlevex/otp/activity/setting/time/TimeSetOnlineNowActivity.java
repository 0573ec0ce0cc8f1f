/*
 * Shows the device clock next to a corrected clock, both refreshed about once a second, and
 * corrects the stored drift with an SNTP query on request. Two background threads format the
 * times: CurrTimeThread formats the device time, and LooperThread formats the device time plus the
 * drift. Each thread sends its own message code to mHandler, which updates one label per code on
 * the main thread. A tap on the sync button opens a wait dialog and starts SyncThread, which asks
 * a primary and then a spare server, keeps the rounded offset in memory, writes it through the
 * config service and reports through sendMessageInfo.
 */
package com.zenlevex.otp.activity.setting.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.setting.SntpClient;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.utils.StrTool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSetOnlineNowActivity extends BaseActivity implements View.OnClickListener{
	
	private Button syncTimeBtn;
	TextView currTimeTv,standardTimeTv;
	private Handler mHandler;
	private Thread timeThread;
	private Thread currTimeThread;
	private IConfigService configService = ConfigFactory.getConfigInstance(this);
	private Dialog waitDialog = null;
	
	private String currTimeText ="";
	private String standardTime ="";
	AlertDialog.Builder tipDialog = null;
	/**
	 * Set by SyncThread and read by LooperThread; true means driftTime holds the offset found on
	 * this screen.
	 */
	volatile boolean isSync = false;
	/**
	 * Server time minus device time in whole seconds.
	 */
	private volatile long driftTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		initView();
	}
	private void initView()
	{
		// 加载布局
		setContentView(R.layout.time_setting_online_now_page);
		currTimeTv = (TextView) findViewById( R.id.now_time_view);
		standardTimeTv = (TextView) findViewById( R.id.standard_time_view);
		syncTimeBtn = (Button) findViewById(R.id.sync_time_btn);
		syncTimeBtn.setOnClickListener(this);


		// Created in onCreate on the main thread, so both codes are handled there: 1 sets the
		// corrected label and 2 sets the device-time label.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
					case 1:
						standardTimeTv.setText(standardTime);
						break;
					case 2:
						currTimeTv.setText(currTimeText);
						break;
					default:break;
				}
				super.handleMessage(msg);
			}
		};
		// Both threads start only after mHandler exists, because their first pass sends to it.
		timeThread = new LooperThread();
		timeThread.start();
		currTimeThread = new CurrTimeThread();
		currTimeThread.start();
		
	}
	

	public void onClick(View v)
	{
		// The OK button only closes the dialog. The sync button stays clickable, so each tap
		// starts another SyncThread and opens a new wait dialog.
		tipDialog = new AlertDialog.Builder(TimeSetOnlineNowActivity.this)
				.setTitle(R.string.act_tip).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		if (v == syncTimeBtn)
		{
			showInProgressDialog();
			new SyncThread().start();
		}
	}
	private void sendMessageInfo(String flag,final String message)
	{
		// Runs on the main thread because SyncThread calls this from a background thread. A
		// screen left during the sync (up to two 5 s requests) shows no dialog.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isDestroyed()) {
					return;
				}
				waitDialog.dismiss();
				tipDialog.setMessage(message);
				tipDialog.show();
			}
		});
	}

	class LooperThread extends Thread {
		@Override
		public void run() {
			try{
				// The two threads tick separately, so the two labels may update slightly apart.
				do {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					long currTime = System.currentTimeMillis();
					long  standard = 0;
                    // After a sync in this screen, the in-memory drift is used instead of reading
                    // the drift through OtpHelper again. Only the sync writes driftTime.
                    if(isSync) {
                       standard = driftTime;
                    }else{
						standard = OtpHelper.getDriftTime(TimeSetOnlineNowActivity.this);
					}
					// Drift is in seconds: a device time of 08:15:10 with drift -4 shows 08:15:06.
					standard = currTime + standard*1000;
					standardTime = simpleDateFormat.format(new Date(standard));
					Message message = new Message();
					message.what = 1;
					mHandler.sendMessage(message);
					Thread.sleep(1000);
				} while (!interrupted());
			}catch (Exception e){
				e.printStackTrace();
			}
		}

	};

	/**
	 * 当前时间
	 */
	class CurrTimeThread extends Thread {
		@Override
		public void run() {
			try{
				do {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					long currTime = System.currentTimeMillis();
					currTimeText = simpleDateFormat.format(new Date(currTime));
					Message message = new Message();
					message.what = 2;
					mHandler.sendMessage(message);
					Thread.sleep(1000);
				} while (!interrupted());
			}catch (Exception e){
				e.printStackTrace();
			}
		}

	};
	
	class SyncThread extends Thread
	{
		@Override
		public void run()
		{

			SntpClient client = new SntpClient();
			long now = 0;
			if (client.requestTime(Constant.TIME_SERVER_IP, Constant.TIME_SERVER_CONN_TIMEOUT)) {
				// Moves the server reading forward by the elapsedRealtime time since the client's
				// reference, so it gives the server time at this moment.
				now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
				isSync = true;
			}else{
				// The spare server is asked only after the primary fails.
				if(client.requestTime(Constant.TIME_SERVER_IP_SPARE, Constant.TIME_SERVER_CONN_TIMEOUT)){
					now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
					isSync = true;
				}else{
					// After a failed sync, LooperThread reads the drift through OtpHelper again.
					isSync = false;
				}
			}
			try
			{
			    if(isSync){
                    long time = System.currentTimeMillis();
                    // Rounded to whole seconds: a difference of 900 ms gives 1, and 400 ms gives
                    // 0.
                    driftTime= Math.round((now-time)/1000.0);
					// If no config row is found, the new drift lives only in driftTime, and
					// success is still shown.
					OtpConfig config = configService.find("1=1");
					if(StrTool.objNotNull(config)) {
						config.setGmtDrift(driftTime);
						configService.updateGmtDrift(config);
					}
                    sendMessageInfo("1",getResources().getString(R.string.timesync_success));
                }else{
                    sendMessageInfo("0",getResources().getString(R.string.timesync_error));
                }
			}
			catch (Exception e)
			{
				// The wait dialog closes with the failure message.
				sendMessageInfo("0",getResources().getString(R.string.timesync_error));
			}
		}
	}
	
	/**
	 * 显示正在同步的对话框
	 */
	private void showInProgressDialog() {
		// The dialog is indeterminate and cancelable. Cancelling just closes it and leaves
		// SyncThread running.
		waitDialog = ProgressDialog
				.show(TimeSetOnlineNowActivity.this, getString(R.string.timesync_now_title), getString(R.string.timesync_now_details), true, true);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends both refresher threads (their sleep throws) and drops what they queued.
		timeThread.interrupt();
		currTimeThread.interrupt();
		mHandler.removeCallbacksAndMessages(null);
	}
	
}
