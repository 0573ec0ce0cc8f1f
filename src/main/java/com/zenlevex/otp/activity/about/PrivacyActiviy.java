package com.zenlevex.otp.activity.about;

import android.os.Bundle;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.BaseActivity;

/**
 * 隐私政策
 */
public class PrivacyActiviy extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
	}
}
