/*
 * Lets the user set a token clock that runs at a fixed offset from the device clock. The offset is
 * kept in seconds as the GMT drift of an OtpConfig record. A background thread formats the device
 * time and the offset time once a second and hands them to a Handler, which writes them to two
 * labels on the main thread. Saving a typed time recomputes the offset and reloads the record.
 * onDestroy raises the stop flag that ends the thread.
 */
package com.zenlevex.otp.activity.setting.time;

import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.utils.Convert;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSetOfflineActivity extends BaseActivity implements
		View.OnClickListener {
	
	protected static final int GUINOTIFIER = 0x11;
	private IConfigService configService = ConfigFactory
			.getConfigInstance(this);
	TextView currTimeTv;
	TextView mtokenTimeTv;
	TextView setGmtTimeTv;
	private String currTimeText = "";
	private String mTknTime = "";

	EditText sysGmtET;
	Button setTimeBt;
	Button resetTimeBt;
	/**
	 * Offset in seconds added to the device time. It is 0 until a stored record supplies one.
	 */
	private long driftTime = 0;
	private Handler mHandler;
	private Thread mClockThread;
	/**
	 * Volatile, so the clock thread sees the stop request that onDestroy writes from the main
	 * thread.
	 */
	private volatile boolean stopThread = false;
	private OtpConfig otpconf = null;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		App.getInstance().addActiveList(this);
		initView();
	}

	private void initView() {
		setContentView(R.layout.time_setting_offline_page);
		currTimeTv = (TextView) findViewById(R.id.current_time);
		mtokenTimeTv = (TextView) findViewById(R.id.mtoken_time);
		setGmtTimeTv = (TextView) findViewById(R.id.set_gmt_time_tv);
		sysGmtET = (EditText) findViewById(R.id.offline_time);
		setTimeBt = (Button) findViewById(R.id.set_offling_time);
		resetTimeBt = (Button) findViewById(R.id.reset_offling_time);

		String preTxt = getResources().getString(R.string.set_GMT_time);
		String value = preTxt.replace("$gmttime", DateTool.getTimeZoneName());
		setGmtTimeTv.setText(value);

		// Loads the stored record, if any, and takes its drift for the displays and the default
		// input text.
		otpconf = configService.find("1=1");
		if (StrTool.objNotNull(otpconf)) {
			driftTime = otpconf.getGmtDrift();
		}

		setTimeBt.setOnClickListener(this);
		resetTimeBt.setOnClickListener(this);
		sysGmtET.setText(getCurrGmtTime());

		// Runs on the thread that created it, so the labels are updated outside the clock thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 1) {
					currTimeTv.setText(currTimeText);
					mtokenTimeTv.setText(mTknTime);
				}
				super.handleMessage(msg);
			}
		};

		mClockThread = new LooperThread();
		mClockThread.start();

	}

	@Override
	public void onClick(View view) {
		if (view == setTimeBt) {

			// 防止按钮连续点击
			if (ButtonUtil.isFastClick()){
				return;
			}

			String timestr = sysGmtET.getText().toString();
			if (!StrTool.strNotNull(timestr)) {
				DialogUtils.showMsgDialog(this,getResources().getString(R.string.act_input_gmt_time));
				return;
			}

			if (!Convert.isDateTime(timestr)) {
				DialogUtils.showMsgDialog(this,getResources().getString(R.string.act_input_gmt_time_error));
				return;
			}

			// 当前GMT
			long moment = System.currentTimeMillis() / 1000;

			// 设置GMT - 当前GMT
			long gmtdialt = (DateTool.dateToLong(DateTool.parseDate(timestr)) / 1000)
					- moment;
			try {
				if (StrTool.objNotNull(otpconf)) {
					otpconf.setGmtDrift(gmtdialt);
					configService.updateGmtDrift(otpconf);
				} else {
					OtpConfig otpConfig = new OtpConfig();
					otpConfig.setGmtDrift(gmtdialt);
					configService.save(otpConfig);
				}
				// Reloading sets otpconf after a first save, so the next click updates that record
				// instead of saving another one.
				otpconf = configService.find("1=1");
				if (StrTool.objNotNull(otpconf)) {
					driftTime = otpconf.getGmtDrift();
				}
				DialogUtils.showMsgDialog(this,getResources().getString(R.string.act_set_gmt_time_success));
			} catch (SQLException e) {
				DialogUtils.showMsgDialog(this,getResources().getString(R.string.act_set_gmt_time_error));
			}
		} else if (view == resetTimeBt) {
			sysGmtET.setText(getCurrGmtTime());
		}
	}

	/**
	 * Formats device time plus the drift. Dividing by 1000 first drops the milliseconds, so the
	 * text shows whole seconds in the pattern that the input check expects.
	 */
	private String getCurrGmtTime() {
		SimpleDateFormat mdHs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long mtoKenSu = System.currentTimeMillis() / 1000 + driftTime;
		long mtotken = mtoKenSu * 1000;
		return mdHs.format(new Date(mtotken));
	}

	@Override
	public void back(View view) {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clock thread finishes its current sleep, sees the flag, and exits within about a
		// second.
		stopThread = true;
	}
	class LooperThread extends Thread {
		@Override
		public void run() {
			try {
				// The flag is checked before the first tick and after each one-second sleep. An
				// interrupt also ends the loop, and the exception from an interrupted sleep is
				// caught below.
				if (!stopThread) {
					do {
						SimpleDateFormat mdHs = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						long moment = System.currentTimeMillis();
						currTimeText = mdHs.format(new Date(moment));
						long mtoKenSu = moment / 1000 + driftTime;
						long mtotken = mtoKenSu * 1000;
						mTknTime = mdHs.format(new Date(mtotken));

						Message m = new Message();
						m.what = 1;
						mHandler.sendMessage(m);
						Thread.sleep(1000);
					} while (!stopThread && !interrupted());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	}

}
