/*
 * Asks for a challenge code for one token, either typed or scanned from a QR code, and passes it
 * with the token number to the challenge login screen. The token number and name arrive as extras.
 * The code must be 4 to 8 characters before the screen moves on and closes.
 */
package com.zenlevex.otp.activity.token;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.CaptureActivity;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.DialogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SetChallengeCodeActivity extends BaseActivity {
	private EditText challengeCodeEt;
	TextView titleTv;
	private String challengeCode;
	private String tknnum;
	/** 跳转二维码界面标识符 */
	private final int SCANNER_REQUEST = 1;
	Token token = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(SetChallengeCodeActivity.this);
		initView();
	}
	/**
	 * Expects the extras tokenNum and tokenName. The field gets focus at once so that the keyboard
	 * opens on it.
	 */
	private void initView() {
		setContentView(R.layout.set_challenge_code);
		titleTv = (TextView) findViewById(R.id.common_first_title_tv);
		challengeCodeEt = (EditText) findViewById(R.id.challenge_code);
		Bundle b = getIntent().getExtras();
		tknnum = b.getString("tokenNum");
		String tknName = b.getString("tokenName");
		titleTv.setText(tknName);
		challengeCodeEt.setFocusable(true);
		challengeCodeEt.requestFocus();
		// The keyboard is requested 498 ms later, once, so the field has been shown and focused
		// first; the timer then ends its thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
		public void run() {
		InputMethodManager inputManager = (InputMethodManager) challengeCodeEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(challengeCodeEt, 0);
		timer.cancel();
		}
		
		}, 498);
	}
	/**
	 * Length is counted in characters after the empty check: "123" and "123456789" are rejected,
	 * while "1234" and "12345678" pass. This screen then finishes, so going back from the login
	 * screen skips it.
	 */
	public void genCrOtp(View v) {
		challengeCode = challengeCodeEt.getText().toString();
		if (!StrTool.strNotNull(challengeCode)) {
			DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_challenge_code_is_not_null));
			return;
		}
		if (challengeCode.length() < 4 || challengeCode.length() > 8) {
			DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_challenge_code_length_tip));
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("tokenNum", tknnum);
		bundle.putString("challengeCode", challengeCode);
		Intent intent = new Intent(this, ChallengeTknLoginActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	/**
	 * Ignored when isFastClick reports a recent click, so repeated taps don't open the scanner
	 * twice.
	 */
	public void scan(View v) {
		if(!ButtonUtil.isFastClick()){
			Intent intent = new Intent(SetChallengeCodeActivity.this, CaptureActivity.class);
			startActivityForResult(intent, SCANNER_REQUEST);
		} 
	}
	/**
	 * Whatever the request code, a successful result with data fills the field with the scanner
	 * extra without checking its length. A cancel that still carries data shows the not-parsed
	 * toast instead.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			String textFormulr = bundle.getString("scanner");
			challengeCodeEt.setText(textFormulr);
			return;
		}
		else if (resultCode == RESULT_CANCELED && StrTool.objNotNull(data)) 
			ToastTool.showToast(this, getResources().getString(R.string.act_not_parsed_date));
	}

	@Override
	public void back(View v) {
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
