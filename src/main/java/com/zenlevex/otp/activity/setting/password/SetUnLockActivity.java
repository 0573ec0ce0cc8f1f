/*
 * Configures the password lockout: a toggle switches between the default lockout and custom values
 * for the failure limit and the lock seconds. The toggle's starting state comes from
 * QueryHelper.getIsCustomSet, and the custom values shown come from OtpHelper.getOtpConfig.
 * Turning the toggle off writes fixed defaults through the config service at once. Turning it on
 * only reveals the fields; custom values are stored when unlockSetting passes validation.
 */
package com.zenlevex.otp.activity.setting.password;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.DialogUtils;

public class SetUnLockActivity extends BaseActivity {

	private ToggleButton toggle_custom_set; // 自定义设置
	private Button setLockBtn;
	private LinearLayout unlock_set_gone;
	private LinearLayout unlock_set_text;
	private EditText set_lock_otp; // 锁定秒数
	private EditText set_max_time; // 最大失败次数
	/**
	 * Created at construction, before onCreate; both the toggle listener and unlockSetting write
	 * the config through it.
	 */
	private IConfigService confService = ConfigFactory.getConfigInstance(this);
	private QueryHelper helper; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// helper must be set before initView, which reads the custom flag from it.
		helper = QueryHelper.initInstance(this);
		
		App.getInstance().addActiveList(this);

		initView();
		// The listener is attached after initView has called setChecked, so restoring the saved
		// state does not fire it and does not reset the config.
		toggle_custom_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					unlock_set_gone.setVisibility(View.VISIBLE);
					setLockBtn.setVisibility(View.VISIBLE);
					unlock_set_text.setVisibility(View.GONE);
				} else {
					unlock_set_gone.setVisibility(View.GONE);
					setLockBtn.setVisibility(View.GONE);
					unlock_set_text.setVisibility(View.VISIBLE);
					
					// Clearing the fields means that turning the toggle back on shows empty inputs
					// rather than the discarded custom values.
					set_lock_otp.setText("");
					set_max_time.setText("");
					
					// 恢复默认的锁定设置
					OtpConfig config = confService.find("1=1");
					if (StrTool.objNotNull(config)) {
						// Defaults set PasswordRetry and PasswordCurrentRetry to 5 and
						// PasswordLockLife to 300; they are written only when a config row exists.
						config.setLockCustom(0);
						config.setPasswordCurrentRetry(5);
						config.setPasswordLockLife(300);
						config.setPasswordRetry(5);
						confService.updateIsCustomSet(config);
					}
				}
			}
		});
	}

	private void initView() {
		setContentView(R.layout.set_unlock);

		// Read before the views are bound; it decides both the toggle state and which block is
		// visible.
		boolean flag = helper.getIsCustomSet();
		toggle_custom_set = (ToggleButton) findViewById(R.id.toggle_custom_set);
		unlock_set_gone = (LinearLayout) findViewById(R.id.unlock_set_gone);
		unlock_set_text = (LinearLayout) findViewById(R.id.unlock_set_text);
		set_lock_otp = (EditText) findViewById(R.id.set_lock_otp);
		set_max_time = (EditText) findViewById(R.id.set_max_time);
		setLockBtn = (Button) findViewById(R.id.set_lock_btn);
		
		toggle_custom_set.setChecked(flag);
		if (flag) {
			unlock_set_gone.setVisibility(View.VISIBLE);
			setLockBtn.setVisibility(View.VISIBLE);
			unlock_set_text.setVisibility(View.GONE);
			
			// Prefills the stored lock life and retry limit, with the cursor placed at the end of
			// the retry field.
			OtpConfig config = OtpHelper.getOtpConfig(this);

			set_lock_otp.setText(String.valueOf(config.getPasswordLockLife()));
			set_max_time.setText(String.valueOf(config.getPasswordRetry()));

			set_max_time.setSelection(set_max_time.getText().toString().length());
		} else {
			unlock_set_gone.setVisibility(View.GONE);
			unlock_set_text.setVisibility(View.VISIBLE);
			setLockBtn.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 保存开锁设置
	 * 
	 * @param v
	 */
	public void unlockSetting(View v) {
		// Checks the failure count first: it must be non-empty and at least 1, with no upper
		// limit. Then the lock seconds must be non-empty and from 1 to 86400 (24*60*60). Each
		// failure shows its own dialog and keeps the screen open. For example, 3 attempts and 60
		// seconds store LockCustom 1, PasswordRetry 3, PasswordCurrentRetry 3 and PasswordLockLife
		// 60, while 86401 seconds is refused.
		if (!ButtonUtil.isFastClick()) {
			set_lock_otp = (EditText) findViewById(R.id.set_lock_otp);
			set_max_time = (EditText) findViewById(R.id.set_max_time);

			String set_lock_otp_times = set_lock_otp.getText().toString();
			String set_max_time_times = set_max_time.getText().toString();
			
			if (StrTool.strNotNull(set_max_time_times)) {
				// Non-numeric text or values beyond int range read as 0, which the range checks
				// refuse with their dialog.
				int maxTimes = StrTool.parseInt(set_max_time_times);
				if (maxTimes >= 1) {
					if (StrTool.strNotNull(set_lock_otp_times)) {
						int lockSeconds = StrTool.parseInt(set_lock_otp_times);
						if (lockSeconds >= 1 && lockSeconds <= 24 * 60 * 60) {
							OtpConfig otpConfig = OtpHelper.getOtpConfig(SetUnLockActivity.this);
							
							if (StrTool.objNotNull(otpConfig)) {
								otpConfig.setLockCustom(1);
								// PasswordCurrentRetry is given the same value as the new
								// PasswordRetry limit.
								otpConfig.setPasswordCurrentRetry(StrTool.parseInt(set_max_time_times));
								otpConfig.setPasswordLockLife(StrTool.parseInt(set_lock_otp_times));
								otpConfig.setPasswordRetry(StrTool.parseInt(set_max_time_times));
								
								confService.updateIsCustomSet(otpConfig);
							}
							ToastTool.showToast(SetUnLockActivity.this, getResources().getString(R.string.set_lock_success));
							finish();
						} else {
							DialogUtils.showMsgDialog(SetUnLockActivity.this, getResources().getString(R.string.act_setunlock_lockseconds_tip));
						}
					} else {
						DialogUtils.showMsgDialog(SetUnLockActivity.this, getResources().getString(R.string.set_lock_seconds_is_not_null));
					}
				}else{
					DialogUtils.showMsgDialog(SetUnLockActivity.this, getResources().getString(R.string.act_setunlock_maxtimes_tip));
				}
			} else {
				DialogUtils.showMsgDialog(SetUnLockActivity.this, getResources().getString(R.string.set_fail_time_is_not_null));
			}
		}
	}

	/**
	 * Opens the same set-safe-question dialog that SetOpenHandPwdActivity.okRl shows.
	 */
	public void okRl(View v) {
		new CustomDialog(SetUnLockActivity.this, CustomDialog.AlertType.DIALOG_SET_SAFE_QUES).show();
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only delegates, so the hardware back key gets the default behaviour, with none of the extra
	 * navigation that SetOpenHandPwdActivity adds.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
