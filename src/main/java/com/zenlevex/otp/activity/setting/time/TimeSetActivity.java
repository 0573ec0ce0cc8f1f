/*
 * Shows the time-setting screen and, on a tap of its online or offline row, opens the matching
 * time-setting screen; taps that ButtonUtil.isFastClick flags are ignored.
 */
package com.zenlevex.otp.activity.setting.time;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;

/**
 * 设置界面（在线模式、离线模式）
 */
public class TimeSetActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Adds this activity to App's active list before the layout is set.
		App.getInstance().addActiveList(this);
		initView();
	}

	// 生成界面
	private void initView(){
		setContentView(R.layout.time_setting_page);
	}

	// 按钮监听事件
	public void onlineRl(View view){
		if (!ButtonUtil.isFastClick()) {
			startActivity(new Intent(getApplicationContext(),
					TimeSetOnlineActivity.class));
		}
	}

	public void offlineRl(View view){
		if (!ButtonUtil.isFastClick()) {
		startActivity(new Intent(getApplicationContext(),
				TimeSetOfflineActivity.class));
		}
	}

	@Override
	public void back(View v){
		// Closes only this screen, returning to the previous activity on the back stack.
		finish();
	}
	
	@Override
	protected void onResume(){
		// Adds nothing beyond the superclass behaviour.
		super.onResume();
	}
}
