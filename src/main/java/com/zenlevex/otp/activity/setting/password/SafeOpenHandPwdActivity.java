/*
 * Shows the unlock-method settings: PIN, gesture pattern and fingerprint rows, with the active one
 * labelled from the safe type QueryHelper reports. Each row handler reads that type again and
 * routes to whatever must come first: a gesture unlock when gesture (type 2) is on, a PIN check
 * dialog when a PIN (type 1 or 3) is on, or the matching setup screen when nothing is set. The
 * fingerprint row is hidden when the hardware is absent or the fingerprint library reports an
 * exception. Leaving this screen always returns to the main tab activity with modifySuccConstant
 * set to 1.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.UnlockGesturePasswordActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.fingerprint.aosp.FingerprintManagerCompat;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.identify.FingerprintIdentify;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.DialogUtils;

public class SafeOpenHandPwdActivity extends BaseActivity {
	/**
	 * Static handle to the live instance for other screens; onDestroy clears it only if it still
	 * points here, so a newer instance keeps its reference.
	 */
	public static Activity safeActivity = null;
	QueryHelper helper = QueryHelper.initInstance(this);
	private TextView pin_tv;
	private TextView hand_tv;
	private TextView fingerprint_tv;
	private String openStr;
	private TextView tip_tv;
	private RelativeLayout handPwd_Rl;
	private FingerprintIdentify fingerprintIdentify;
	private RelativeLayout fingerprint_Rl;
	/**
	 * 兼容版本的指纹API
	 */
	private FingerprintManagerCompat fingerprintManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		safeActivity = this;
		initView();
	}

	private void initView() {
		setContentView(R.layout.safe_open_handpwd_page);
		pin_tv = (TextView) findViewById(R.id.pin_tv);
		hand_tv = (TextView) findViewById(R.id.hand_tv);
		fingerprint_tv = (TextView) findViewById(R.id.fingerprint_tv);
		tip_tv = (TextView) findViewById(R.id.tip);
		
		// The listener runs if fingerprint setup throws; it hides the fingerprint row exactly as
		// the hardware check below does, so either path leaves only the PIN and gesture rows.
		fingerprintIdentify = new FingerprintIdentify(this, new FingerprintIdentifyExceptionListener() {
			@Override
			public void onCatchException(Throwable exception) {
				handPwd_Rl = (RelativeLayout) findViewById(R.id.handPwd_Rl);
				fingerprint_Rl = (RelativeLayout) findViewById(R.id.fingerprint_ly);
				fingerprint_Rl.setVisibility(View.GONE);
				handPwd_Rl.setBackground(getResources().getDrawable(R.drawable.list13));
				tip_tv.setVisibility(View.GONE);
			}
		});

		if (!fingerprintIdentify.isHardwareEnable()) {
			handPwd_Rl = (RelativeLayout) findViewById(R.id.handPwd_Rl);
			fingerprint_Rl = (RelativeLayout) findViewById(R.id.fingerprint_ly);
			fingerprint_Rl.setVisibility(View.GONE);
			handPwd_Rl.setBackground(getResources().getDrawable(R.drawable.list13));
			tip_tv.setVisibility(View.GONE);
		}
		openStr = getResources().getString(R.string.set_open);
		// Type 1 labels the PIN row, 2 the gesture row, and 3 both PIN and fingerprint; any other
		// value leaves every row without the "open" label.
		int otpSafeType = helper.getOtpSafeType();
		if (otpSafeType == 1) {
			pin_tv.setText(openStr);
		} else if (otpSafeType == 2) {
			hand_tv.setText(openStr);
		} else if (otpSafeType == 3) {
			pin_tv.setText(openStr);
			fingerprint_tv.setText(openStr);
		}

		// Resets closemark to 0 each time this screen is built.
		SharedPreferences settings = getSharedPreferences("closemark", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("closemark", 0);
		editor.commit();
	}

	public void createHandPwd(View v) {
		if(!ButtonUtil.isFastClick()){
			// Type 2 means gesture is already on, so the tap opens its settings instead of
			// creating a new pattern.
			if (helper.getOtpSafeType() == 2) { //已经开启了手势密码
				Intent intent = new Intent(getApplicationContext(), SetOpenHandPwdActivity.class);
				startActivity(intent);
			} else {
				//如果设置为输入PIN码或指纹改为设置手势密码
				if(helper.getOtpSafeType() == 1 || helper.getOtpSafeType() == 3){
					// Mode "3" is passed to the PIN check dialog; what happens after the check is
					// decided inside CustomDialog.
					CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "3");
					dialog.show();
				}
				else{
					// No lock is set, so the pattern is created directly with no prior check.
					Intent intent = new Intent(getApplicationContext(), CreateGesturePasswordActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	public void createPinPwd(View v) {
		if(!ButtonUtil.isFastClick()){
			// With gesture on, the pattern must be unlocked first; checkpwd_mark "4" and mark "0"
			// go along as extras.
			if (helper.getOtpSafeType() == 2) {
				//开启PIN码
				Bundle bundle = new Bundle();
				bundle.putString("checkpwd_mark", "4");
				bundle.putString("mark", "0");
				Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} 
			else {
				// With no gesture lock, the PIN screen opens directly.
				Intent intent = new Intent(getApplicationContext(),
						SafePinCodeActivity.class);
				startActivity(intent);
			}
		}
	}
	
	public void openFingerprint(View v) {
		if(!ButtonUtil.isFastClick()) {
			// 输入指纹有效
			// 如果是输入指纹验证
			if (fingerprintIdentify.isRegisteredFingerprint() || helper.getOtpSafeType() == 3) {
				// Same gate as the other rows: with gesture on, the pattern is unlocked first,
				// this time with fingerPrintMark added.
				if (helper.getOtpSafeType() == 2) {
					//转换为指纹
					Bundle bundle = new Bundle();
					bundle.putString("checkpwd_mark", "4");
					bundle.putString("fingerPrintMark", "fingerPrint");
					Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} 
				else if (helper.getOtpSafeType() == 1) {
					// 转换为指纹验证
					CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "4");
					dialog.show();
				} 
				else if (helper.getOtpSafeType() == 3) {
					// Already on type 3, so this goes straight to CreateFingerActivity.
					Intent intent = new Intent(getApplicationContext(), CreateFingerActivity.class);
					startActivity(intent);
				} 
				else {
					  // 设置指纹验证
					Intent intent = new Intent(getApplicationContext(), SafePinCodeActivity.class);
			        Bundle bundle = new Bundle();
			        bundle.putString("fingerPrintMark", "fingerPrint");
			        intent.putExtras(bundle);
			        startActivity(intent);
				}
			} 
			else {
				// 不支持指纹
				DialogUtils.showMsgDialog(this, 
						this.getResources().getString(R.string.phone_no_support_finger));
				return;
			}
		}
	}

	@Override
	public void back(View v) {
		// Back here and the hardware back key do the same four steps: flag modifySuccConstant,
		// open the main tab activity, call OtpHelper.finishActivity, and finish this one.
		App.getInstance().modifySuccConstant = 1;
		Intent intent = new Intent(this, CustomMenuTabActivity.class);
		startActivity(intent);
		OtpHelper.finishActivity();
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			App.getInstance().modifySuccConstant = 1;
			Intent intent = new Intent(this, CustomMenuTabActivity.class);
			startActivity(intent);
			OtpHelper.finishActivity();
			this.finish();
		}
		// The back key still reaches the superclass after finish has already been called above.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (safeActivity == this) {
			safeActivity = null;
		}
	}
}
