package com.zenlevex.otp.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.TokenInfoActivity;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SetLockTimeActivity;
import com.zenlevex.otp.activity.setting.push.ServerInfoActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;

/**
 * 设置页 (the settings tab)
 */
public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		setContentView(R.layout.setting_page);
	}

	private void open(Class<?> screen) {
		if (!ButtonUtil.isFastClick()) {
			startActivity(new Intent(getApplicationContext(), screen));
		}
	}

	public void safeRl(View view) {
		open(SafeOpenHandPwdActivity.class);
	}

	public void lockTimeRl(View view) {
		open(SetLockTimeActivity.class);
	}

	public void timeRl(View view) {
		open(TimeSetActivity.class);
	}

	public void serverRl(View view) {
		open(ServerInfoActivity.class);
	}

	public void tokenInfoRl(View view) {
		open(TokenInfoActivity.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return listenerOnKeyDown(keyCode, event);
	}
}
