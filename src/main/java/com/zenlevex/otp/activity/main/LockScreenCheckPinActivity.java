/*
 * Lock screen that unlocks the app with the safe PIN. lockScreenCheckPin enforces the retry
 * lockout and a 4 to 32 character length, then compares the digest from OtpHelper.getSafePwdSha1
 * with the stored checksum key. On success it records the unlock in App and QueryHelper and routes
 * to the push login screen or the main tabs; on failure it reports the remaining tries and hands
 * over to LoginByPinActivity on the last one. A bottom popup offers a forgotten-PIN path and
 * fingerprint login through onClick, and back or a touch dismisses it.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.activity.setting.password.CheckAnserActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.activity.widget.Popwindows;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.DialogUtils;

public class LockScreenCheckPinActivity extends Activity implements View.OnClickListener {
    private ISafeService safeService = SafeFactory.getSafeInstance(this);
    private TextView moreTV;
    private Popwindows menuWindow;
    private EditText safePinEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        initView();
    }

    private void initView() {
        setContentView(R.layout.lock_screen_check_pin);
        safePinEt = findViewById(R.id.lock_screen_pin_et);
        // Caps input at 32 characters, the same upper bound lockScreenCheckPin checks, passing the
        // PIN-length tip string along.
        AddFilter.lengthFilter(LockScreenCheckPinActivity.this, safePinEt, 32, getResources().getString(R.string.act_pin_length_tip));
        moreTV = findViewById(R.id.more);
        moreTV.setClickable(true);
    }

    public void lockScreenCheckPin(View view) {
        OtpConfig otpConfig = OtpHelper.getOtpConfig(this);
        // A retry count of zero means locked out; the unlock moment is lock time plus lock life in
        // seconds, times 1000 for milliseconds, e.g. 100 + 600 gives 700000 ms.
        if (otpConfig.getPasswordCurrentRetry() == 0) {
            long endTime = (otpConfig.getPasswordLockTime() + otpConfig.getPasswordLockLife()) * 1000L;
            String tip = DateTool.dateLongToStr(endTime);
            ToastTool.showToast(this, getResources().getString(R.string.act_error_pwd_exceeded_limit) + tip);
            return;
        }
        String safePwd = safePinEt.getText().toString();
        if (!StrTool.strNoTrim(safePwd)) {
            DialogUtils.showMsgDialog(LockScreenCheckPinActivity.this, getResources().getString(R.string.act_input_pin_tip));
            return;
        }
        // Runs only after the empty check; 4 to 32 characters inclusive pass.
        if (safePwd.length() < 4 || safePwd.length() > 32) {
            DialogUtils.showMsgDialog(LockScreenCheckPinActivity.this, getResources().getString(R.string.act_check_pin_len_err));
            return;
        }
        // The single safe record; its checksum key is what the entered PIN's digest must equal.
        OtpSafe safe = safeService.find("1=1");
        if (!StrTool.objNotNull(safe)) {
            ToastTool.showToast(LockScreenCheckPinActivity.this, getResources().getString(R.string.act_get_safe_info_error));
            return;
        }
        String checkStr = OtpHelper.getSafePwdSha1(safePwd, LockScreenCheckPinActivity.this);
        if (StrTool.strEquals(checkStr, safe.getChecksumkey())) {
            OtpHelper.updatePwdFlag(this, otpConfig);
            // The entered PIN is written into the safe record only when its safepwd field is
            // empty.
            if (!StrTool.strNotNull(safe.getSafepwd())) {
                safe.setSafepwd(safePwd);
                safeService.updateSafeObj(safe);
            }
            // Keeps the PIN, transformed by OtpHelper.encryProtecte, in App and clears the locked
            // state for the rest of the session.
            App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, safePwd);
            App.getInstance().isLocked = false;
            QueryHelper.initInstance(this).setIsLeave(false);
            SharedPreferences pushPrefs = LockScreenCheckPinActivity.this.getSharedPreferences("push", Context.MODE_PRIVATE);
            // A from value of 100 in the push preferences leads on to PushLoginActivity; any other
            // value, including the default 0, opens the main tabs on first login only and sets
            // flag 1 in scanmark.
            int from = pushPrefs.getInt("from", 0);
            if (from == 100) {
                Intent intent = new Intent(LockScreenCheckPinActivity.this, PushLoginActivity.class);
                startActivity(intent);
            } else {
                if (App.getInstance().firstLogin) {
                    App.getInstance().firstLogin = false;
                    Intent intent = new Intent(LockScreenCheckPinActivity.this, CustomMenuTabActivity.class);
                    startActivity(intent);
                }
                SharedPreferences prefs = LockScreenCheckPinActivity.this.getSharedPreferences("scanmark", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("flag", 1);
                editor.commit();
            }
            // Every successful path ends here, so the lock screen leaves the back stack.
            finish();
        } else {
            safePinEt.setText("");
            // The retry count as read at the start of this call; the toast text comes from
            // OtpHelper.checkInfo for it, and a count of 1 means this was the last try, so the PIN
            // login screen takes over.
            int currentLimit = otpConfig.getPasswordCurrentRetry();
            ToastTool.showToast(LockScreenCheckPinActivity.this, OtpHelper.checkInfo(this, currentLimit));
            if (currentLimit == 1) {
                Intent intent = new Intent(this, LoginByPinActivity.class);
                startActivity(intent);
                finish();
            }
            return;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_pin:
                // Each popup item is ignored when ButtonUtil.isFastClick reports a repeat tap.
                if (!ButtonUtil.isFastClick()) {
                    hideWindow();
                    OtpConfig config = OtpHelper.getOtpConfig(this);
                    // Does nothing while locked out, that is with a retry count of zero.
                    if (config.getPasswordCurrentRetry() != 0) {
                        OtpSafe safe = new OtpSafe();
                        safe = safeService.find("1=1");
                        if (!StrTool.objNotNull(safe)) {
                            ToastTool.showToast(this, getResources().getString(R.string.act_get_safe_info_error));
                            return;
                        }
                        // With a security question on record the lock is cleared and the user goes
                        // to answer it; with none, a re-activation dialog is shown instead.
                        App.getInstance().setSafeQuesFlag = true;
                        if (StrTool.strNotNull(safe.getQuestion())) {
                            App.getInstance().isLocked = false;
                            Intent intent = new Intent(this, CheckAnserActivity.class);
                            startActivity(intent);
                        } else {
                            CustomDialog customDialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_RE_ACTIVE);
                            customDialog.show();
                        }
                    }
                }
                break;
            case R.id.login_fingerprint:
                if (!ButtonUtil.isFastClick()) {
                    Intent intent = new Intent(this, LoginByFingerprintActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Hides the soft keyboard when a focused window exists, then shows the menu anchored at the
     * bottom of the content root.
     */
    public void lockMore(View view) {
        if (!ButtonUtil.isFastClick()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            menuWindow = new Popwindows(LockScreenCheckPinActivity.this, this, Constant.LOGIN_BY_FINGERPRINT);
            View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            menuWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // pop返回键处理
        hideWindow();
        // Back is consumed and sends the user home, so this screen is not finished and the app
        // stays behind the lock.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // pop点击空白处理
        hideWindow();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only a touch-down hides the keyboard; every touch first dismisses the popup.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Does nothing when no popup has been created yet.
     */
    public void hideWindow() {
        if (StrTool.objNotNull(menuWindow)) {
            menuWindow.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-inflating the layout on a new intent replaces the PIN field with an empty one.
        setIntent(intent);
        initView();
        super.onNewIntent(intent);
    }

}
