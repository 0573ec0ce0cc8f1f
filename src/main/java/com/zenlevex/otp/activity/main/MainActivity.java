/*
 * Launch screen of the OTP app, which decides where the user goes on start. onCreate runs initView
 * unless the launch only brought the task forward. On a first run, initView creates the config row
 * with a UDID and initial PIN. It then starts a background SNTP sync that stores clock drift in
 * seconds and, unless already acknowledged, checks for root with su. A detected root keeps the
 * warning layout up until the user calls exit or continu; otherwise longinType routes at once to
 * intro, PIN, gesture, fingerprint, activation, push or main menu screens, using the "isfirst"
 * preferences and the safe type from QueryHelper.
 */
package com.zenlevex.otp.activity.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.introduct.ScrollLayoutActivity;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.activity.setting.SntpClient;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.log.LogCatHelper;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.token.impl.TokenServiceImpl;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.io.DataOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
	/**
	 * Preferences file "isfirst"; its keys "first" and "firstInit" decide whether the intro and
	 * the activation screen are shown.
	 */
	private SharedPreferences settings = null;
	private CheckBox isWarn;
	private RelativeLayout contentRl;
	private QueryHelper helper;
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		Log.e("MainAc",""+getIntent().getFlags());
		// A launch that only brings the task forward finishes here, before any layout or startup
		// work runs.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.e("MainAc", "onCreate: finish");
			finish();
			return;
		}
		//接入push
		Intent intentPush = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("pushscheme://com.zenlevex.otp.activity/deeplink?");
		intentPush.setData(uri);
		// 传递数据
		intentPush.putExtra("content", "content");
		intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Log.e("MainActivity", "onCreate: "+intentPush.toUri(Intent.URI_INTENT_SCHEME));
		initView();
	}

	private void initView() {
		setContentView(R.layout.app_init_warn);
		contentRl = (RelativeLayout) findViewById(R.id.content_rl);
		helper = QueryHelper.initInstance(this);
		layoutInflater = LayoutInflater.from(this);
		settings = getSharedPreferences("isfirst", Context.MODE_PRIVATE);
		// Logging and crash capture start only when "first" is stored as true; a missing key reads
		// false here, while the check below reads a missing key as true.
		if (settings.getBoolean("first", false)) {
			LogCatHelper.getInstance(getApplicationContext(),null).start();
			//初始化异常捕获
			CrashHandler.getInstance().init(getApplicationContext());
		}
		// A failure while creating the UDID row only shows a toast, and startup goes on.
		if (settings.getBoolean("first", true)) {
			try {
				initUdidRand();
			} catch (Exception e) {
				ToastTool.showToast(this, getResources().getString(R.string.act_init_udid_error));
			}
		}
		// Started once the UDID row exists, so the sync's drift goes onto that row.
		checkTimeSet();
		
		// Root flag 1 means the user ticked the warning checkbox, so the su check is skipped on
		// later launches. Otherwise the warning layout stays up, and the checkbox stores 1 when
		// ticked and 2 when cleared.
		if (helper.getIsRootFlag() != 1 && isRoot()) {
			App.getInstance().firstLogin = true;
			isWarn = (CheckBox) findViewById(R.id.root_cb);
			isWarn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						helper.setIsRootFlag(1);
					} else {
						helper.setIsRootFlag(2);
					}
				}
			});
		} else {
			longinType();
		}
	}

	/**
	 * exit and continu take a View, the signature used by layout click handlers on the warning
	 * screen.
	 */
	public void exit(View view) {
		finish();
		App.getInstance().exitApp();
	}

	public void continu(View view) {
		longinType();
	}

	public void longinType() {
		SharedPreferences prefs = getSharedPreferences("OTPMobile", android.content.Context.MODE_PRIVATE);
		boolean ispri = prefs.getBoolean("app_privacy", false);
		// The intro is shown while "first" is absent or true, or while privacy is not accepted.
		// "first" is written false before finishing, so a later launch skips the intro only once
		// privacy is also accepted.
		if (settings.getBoolean("first", true) || !ispri) {
			Intent intent = new Intent(this, ScrollLayoutActivity.class);
			startActivity(intent);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first", false);
			editor.commit();
			finish();
			return;
		}
		
		// Safe type 1 opens PIN login, 2 gesture unlock with checkpwd_mark "1", 3 fingerprint, 0
		// no lock, and any other value the activation view.
		if (helper.getOtpSafeType() == 1) {
			App.getInstance().firstLogin = true;
			pinView();
		} else if (helper.getOtpSafeType() == 2) {
			App.getInstance().firstLogin = true;
			Bundle bundle = new Bundle();
			bundle.putString("checkpwd_mark", "1");
			Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else if (helper.getOtpSafeType() == 3) {
			App.getInstance().firstLogin = true;
			OtpHelper.finishActivity();
			startActivity(new Intent(this,LoginByFingerprintActivity.class));
			finish();
		} else if (helper.getOtpSafeType() == 0) {
			// The activation view writes firstInit false, so with no lock it is shown only on the
			// first pass.
			if (settings.getBoolean("firstInit", true)) {
				activateView();
			} else {
				SharedPreferences sp_pin_bool = getSharedPreferences("setPin", Context.MODE_PRIVATE);
				boolean pinState = sp_pin_bool.getBoolean("pinState", false);
				TokenServiceImpl ts = new TokenServiceImpl(this);
				List<Token> tKList = ts.select("1=1");
				// A pending pin request with at least one stored token goes to setting the PIN
				// before the menu.
				if (pinState && StrTool.listNotNull(tKList)) {
					Intent intent = new Intent(this, SafePinCodeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("firstSetPin", true);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					SharedPreferences  push_frompref = getSharedPreferences("push", MODE_PRIVATE);
					int isfromOut = push_frompref.getInt("from",0);
					// The "push" preference value 100 sends the user to push login instead of the
					// tab menu.
					if(isfromOut==100) {//来自push
						App.getInstance().firstLogin = true;//登录了
						startActivity(new Intent(this,PushLoginActivity.class));//跳转至pushLoginActivity
					}else {
						App.getInstance().firstLogin = false;
						startActivity(new Intent(this, CustomMenuTabActivity.class));
					}
					finish();
				}
			}
		} else {
			activateView();
		}
	}

	public void activateView() {
		contentRl.removeAllViews();
		View view = layoutInflater.inflate(R.layout.app_init, null);
		contentRl.addView(view);
		TextView udid = (TextView) view.findViewById(R.id.init_udid);
		Button activateBtn = (Button) view.findViewById(R.id.btn_activate);
		// The regex puts a space after each five-digit run not at the end, e.g. "123456789012"
		// becomes "12345 67890 12" and "1234567890" becomes "12345 67890".
		udid.setText(getResources().getString(R.string.main_init_udid_tip) + OtpHelper.getUdid(this).replaceAll("\\d{5}(?!$)", "$0 "));
		SharedPreferences.Editor editor = getSharedPreferences("isfirst", Context.MODE_PRIVATE).edit();
		editor.putBoolean("firstInit", false);
		editor.commit();
		activateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), CustomMenuTabActivity.class));
				finish();
			}
		});
	}

	public void pinView() {
		Intent intent = new Intent(this, LoginByPinActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Root is reported only when "su" starts and exits with status 0 within 2 seconds; a su still
	 * waiting then (e.g. on its manager's prompt) is ended, so the start does not hang on it. Any
	 * exception, such as su not existing, counts as not rooted.
	 */
	public synchronized boolean isRoot() {
		boolean isRoot = false;
		DataOutputStream os = null;
		Process exec = null;
		try {
			exec = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(exec.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			// A su that has not exited within the wait gets -1 and so counts as not rooted.
			int exitCode = exec.waitFor(2, TimeUnit.SECONDS) ? exec.exitValue() : -1;
			if (exitCode == 0) {
				isRoot = true;
			} 
		} catch (Exception e) {
			isRoot = false;
		}
		try {
			if (os != null) {
				os.close();
			}
			// If exec itself threw, exec is null and this line throws; the empty catch absorbs it.
			exec.destroy();
		} catch (Exception e) {
		}

		return isRoot;
	}

	/**
	 * The sync starts when auto-set is on and any network is up, and wifi-only is off or wifi is
	 * connected. It also starts when auto-set or the network is off but wifi-only is on and wifi
	 * is connected.
	 */
	public void checkTimeSet() {
		boolean autoSet = helper.getAutoSet();
		boolean isWifiSet = helper.getIsWifiSet();
		if (autoSet && checkNet(this)) {
			if (!isWifiSet) {
				new SetThread().start();
			} else {
				if (checkWifiConn(this)) {
					new SetThread().start();
				}
			}
		} else if (isWifiSet) {
			if (checkWifiConn(this)) {
				new SetThread().start();
			}
		}
	}

	/**
	 * Returns true only for an active network that is connected with state CONNECTED; any
	 * exception gives false.
	 */
	public static boolean checkNet(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	class SetThread extends Thread {

		@Override
		public void run() {
			SntpClient client = new SntpClient();
			IConfigService cs = ConfigFactory.getConfigInstance(getApplicationContext());
			long now = 0;
			boolean setTimeBool = true;
			// The primary server is tried first, then the spare; if both fail, no drift is stored.
			if (client.requestTime(Constant.TIME_SERVER_IP, Constant.TIME_SERVER_CONN_TIMEOUT)) {
				// Adding the elapsedRealtime time passed since the NTP reference brings the server
				// time up to now, regardless of any change to the wall clock.
				now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			} else if (client.requestTime(Constant.TIME_SERVER_IP_SPARE, Constant.TIME_SERVER_CONN_TIMEOUT)) {
				now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			} else {
				setTimeBool = false;
			}
			if (setTimeBool) {
				long driftMillis = now - System.currentTimeMillis();
				// Drift is rounded to whole seconds: 3600 ms gives 4 s and -1500 ms gives -1 s,
				// since Math.round rounds halves upward.
				long sec = Math.round(driftMillis / 1000.0);
				OtpConfig config = cs.find("1=1");
				// An existing config row has only its drift updated; with no row, a new one
				// holding just the drift is saved.
				if(StrTool.objNotNull(config)){
					config.setGmtDrift(sec);
					cs.updateGmtDrift(config);
				} else{
					config = new OtpConfig();
					config.setGmtDrift(sec);
					cs.save(config);
				}
			}
		}
	}

	public static boolean checkWifiConn(Context context) {//如果是wifi网络，返回true
		boolean conn;
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // wifi
			// A missing wifi NetworkInfo throws here and ends in the catch, returning false.
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				conn = true;
			} else
				conn = false;
		} catch (Exception e) {
			return false;
		}
		return conn;
	}
	public void initUdidRand() throws Exception {
		IConfigService cs = ConfigFactory.getConfigInstance(MainActivity.this);
		String udid = OtpHelper.getRandom();
		Log.e("null", "initUdidRand: "+udid);
		OtpConfig config = new OtpConfig();
		config.setUdid(udid);
		// The row is saved with the UDID first, then read back, given the encrypted random initial
		// PIN and updated. Any exception reaches initView's toast.
		cs.save(config);
		config = cs.find("1=1");
		config.setInitpin(OtpHelper.encryptRadomPin(this));
		cs.updateInitPin(config);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("MainAc", "onStop: MainActivity");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is passed to the base class's listenerOnKeyDown.
		return listenerOnKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * 应用程序是否在前台运行
	 * @param context
	 * @return true 前台，false 后台
	 */
	public boolean isAppOnForeground(Context context) {
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// No process list is treated as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
