/*
 * Shows the PIN login screen, enforces the retry lock, and on a correct PIN unlocks the app and
 * routes to the next screen. initView runs on create, on every resume, after the lock countdown
 * ends and after the last failed try. It re-inflates the layout and, when OtpConfig holds a lock
 * time, posts pinLogCheckLock to start a CountDownTimer that disables input. lockAppCheckPin
 * checks retries and length, compares the PIN's SHA-1 against the stored checksum key, and on
 * success records the encrypted PIN in App and clears the lock flags. The Popwindows menu leads to
 * the security question flow or fingerprint login.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class LoginByPinActivity extends Activity implements View.OnClickListener {

    private EditText loginPinEt;// 密码框
    private Popwindows menuWindow;
    /**
     * One service instance serves both the PIN check and the forgot-PIN lookup of the single safe
     * record.
     */
    private ISafeService safeService = SafeFactory.getSafeInstance(this);
    private TextView lockTimeShowTv;
    private TextView moreTV;
    private Button loginBtn;// 登陆按钮
    /**
     * Runs pinLogCheckLock on the thread that built the activity; pending posts are removed in
     * onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * At most one countdown runs at a time: the runnable cancels the previous one before replacing
     * it, and onDestroy cancels the last.
     */
    private CountDownTimer lockCountdownTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        // Stays true while this screen is up; only a correct PIN or going to the security question
        // clears it.
        App.getInstance().isLocked = true;
        initView();
    }

    private void initView() {
        // Re-inflating on every call gives fresh views, so the state the countdown set (input not
        // focusable, buttons disabled, red label) is dropped whenever initView runs again.
        setContentView(R.layout.app_pincode_init);
        loginPinEt = (EditText) findViewById(R.id.loginPin);
        moreTV = (TextView) findViewById(R.id.more);
        loginBtn = (Button) findViewById(R.id.pin_login_btn);
        lockTimeShowTv = (TextView) findViewById(R.id.lock_time_show);
        // Input is capped at 32 characters, the same upper bound lockAppCheckPin enforces.
        AddFilter.lengthFilter(LoginByPinActivity.this, loginPinEt, 32, getResources().getString(R.string.act_pin_length_tip));
        if (OtpHelper.getOtpConfig(LoginByPinActivity.this).getPasswordLockTime() > 0) {  //存在锁定时间则进入锁定倒计时
            // A zero delay still defers the lock check until after the current call, once the new
            // layout is set.
            mHandler.postDelayed(this.pinLogCheckLock, 0);
        } else {
            loginBtn.setClickable(true);
            moreTV.setClickable(true);
        }
    }

    //        登录界面通过密码登陆signIn按钮回调
    public void lockAppCheckPin(View view) {
        loginBtn.setClickable(false);  //再相应onClick，先把这个按钮的可点击状态置假
        OtpConfig otpConfig = OtpHelper.getOtpConfig(this);
        //如果otpConfig里标志的剩余解锁次数为0了，那么提示已超过解锁限制，返回拒绝登录
        if (otpConfig.getPasswordCurrentRetry() == 0) {
            loginBtn.setClickable(true);
            // Lock time and lock life are both in seconds, so their sum is the unlock moment,
            // converted to milliseconds for formatting. For example, 1,000,000 plus 300 gives
            // 1,000,300,000 ms.
            String pwdLockTimeStr = DateTool.dateLongToStr((otpConfig.getPasswordLockTime() + otpConfig.getPasswordLockLife()) * 1000);
            ToastTool.showToast(this, getResources().getString(R.string.act_error_pwd_exceeded_limit) + pwdLockTimeStr);
            return;
        }
        String pinStr = loginPinEt.getText().toString();
        if (!StrTool.strNoTrim(pinStr)) {
            loginBtn.setClickable(true);//提示用户输入pin码并退出这次交互
            DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_input_pin_tip));
        } else if (pinStr.length() < 4 || pinStr.length() > 32) {
            loginBtn.setClickable(true);
            // 长度为4-32
            DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_check_pin_len_err));
        } else {
            // The always-true condition fetches the single safe record; null means none is stored
            // and login stops here.
            OtpSafe safeObj = safeService.find("1=1");
            if (!StrTool.objNotNull(safeObj)) {
                loginBtn.setClickable(true);
                ToastTool.showToast(this, getResources().getString(R.string.act_get_safe_info_error));
                return;
            }
            //判断PIN码正确性
            String pinSha1 = OtpHelper.getSafePwdSha1(pinStr, this);
            //如果pinSha1值对得上
            if (StrTool.strEquals(pinSha1, safeObj.getChecksumkey())) {
                //临时存储输入的pin码，以密文的形式方便后续使用
                App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, pinStr);
                // If no safe password is stored yet, the verified PIN is saved into the record and
                // persisted.
                if (!StrTool.strNotNull(safeObj.getSafepwd())) {
                    safeObj.setSafepwd(pinStr);
                    safeService.updateSafeObj(safeObj);
                }
                OtpHelper.updatePwdFlag(this, otpConfig);
                App.getInstance().isLocked = false;
                QueryHelper.initInstance(this).setIsLeave(false);
                // The "from" value in the "push" preferences picks the destination. A value of 100
                // opens PushLoginActivity, and anything else, including the default 0, opens
                // CustomMenuTabActivity with firstLogin cleared.
                int from = getSharedPreferences("push", MODE_PRIVATE).getInt("from", 0);
                if (from == 100) {
                    Intent intent = new Intent(this, PushLoginActivity.class);
                    startActivity(intent);
                } else {
                    App.getInstance().firstLogin = false;
                    startActivity(new Intent(this, CustomMenuTabActivity.class));//正常启动主页
                }
                // Finishing keeps back from returning to the login screen.
                this.finish();
                return;
            } else {
                loginBtn.setClickable(true);
                loginPinEt.setText("");
                // The retry count comes from the config loaded before this attempt and
                // OtpHelper.checkInfo turns it into the message. When it was 1, initView re-reads
                // OtpConfig, so any lock time present by then starts the countdown.
                int retryCount = otpConfig.getPasswordCurrentRetry();
                String infoMsg = OtpHelper.checkInfo(this, retryCount);
                ToastTool.showToast(LoginByPinActivity.this, infoMsg);
                if(retryCount==1){
                    //最后一次刷新状态
                    initView();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // initView runs before super.onResume on every resume, re-posting the lock check each
        // time; that repetition is why the runnable cancels any running timer.
        initView();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and clearing the handler keeps ticks and the lock check from
        // touching views after destroy.
        if (lockCountdownTimer != null) {
            lockCountdownTimer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_pin:
                if (!ButtonUtil.isFastClick()) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // The menu is dismissed and full opacity restored before leaving; this relies
                    // on more() having created menuWindow.
                    menuWindow.dismiss();
                    OtpConfig otpConfig = OtpHelper.getOtpConfig(this);
                    // With no retries left nothing happens, so the security question cannot be
                    // used during a lock.
                    if (otpConfig.getPasswordCurrentRetry() != 0) {
                        OtpSafe safeObj = new OtpSafe();
                        safeObj = safeService.find("1=1");
                        if (!StrTool.objNotNull(safeObj)) {
                            ToastTool.showToast(this, getResources().getString(R.string.act_get_safe_info_error));
                            return;
                        }
                        App.getInstance().setSafeQuesFlag = true;
                        String question = safeObj.getQuestion();
                        // With a stored question, the lock flag is cleared and CheckAnserActivity
                        // opens. Without one, the re-activation dialog is shown instead.
                        if (StrTool.strNotNull(question)) {
                            App.getInstance().isLocked = false;
                            startActivity(new Intent(LoginByPinActivity.this, CheckAnserActivity.class));
                        } else {
                            CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_RE_ACTIVE);
                            dialog.show();
                        }
                    }
                }
                break;
            case R.id.login_fingerprint:
                if (!ButtonUtil.isFastClick()) {
                    // Switching to fingerprint login finishes this screen, so the two login
                    // screens replace each other rather than stacking.
                    startActivity(new Intent(this, LoginByFingerprintActivity.class));
                    finish();
                }
                break;
        }
    }

    public void more(View view) {
        // The soft keyboard is hidden before the popup is shown, passing LOGIN_BY_FINGERPRINT
        // where the fingerprint screen passes LOGIN_BY_PIN.
        if (!ButtonUtil.isFastClick()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            menuWindow = new Popwindows(this, this, Constant.LOGIN_BY_FINGERPRINT);
            View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            menuWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press closes the menu. Back then opens the home screen and returns true, so the
        // activity stays alive and locked.
        hideWindow();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch closes the menu, and on ACTION_DOWN the soft keyboard is hidden as well.
        hideWindow();
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    public void hideWindow() {
        if (StrTool.objNotNull(menuWindow)) {
            menuWindow.dismiss();
        }
    }

    /**
     * Locks the inputs and counts down the remaining lock time. Elapsed seconds since the lock
     * inside (0, lockLife) leave lockLife minus elapsed; any other value, expired or in the
     * future, restarts the full lockLife.
     */
    Runnable pinLogCheckLock = new Runnable() {
        @Override
        public void run() {
            lockTimeShowTv.setVisibility(TextView.VISIBLE);
            loginPinEt.setFocusable(false);
            loginBtn.setClickable(false);
            moreTV.setClickable(false);
            OtpConfig otpConfig = OtpHelper.getOtpConfig(LoginByPinActivity.this);
            long lockTime = otpConfig.getPasswordLockTime();
            int lockLife = otpConfig.getPasswordLockLife();
            if (lockTime > 0) {
                long diffTime = System.currentTimeMillis() / 1000 - lockTime;
                long lockTemp;
                // Example: lockLife 300 locked 100 s ago gives 200, then 202 with the margin, so
                // the timer runs 202,001 ms.
                if (diffTime > 0 && diffTime < lockLife) {
                    lockTemp = lockLife - diffTime;
                } else {
                    lockTemp = lockLife;
                }
                lockTemp = lockTemp + 2;  //预留时间
                long lockMillis = lockTemp * 1000;  //锁定的时间
                // initView runs again on resume and after a wrong PIN: one countdown at a time.
                if (lockCountdownTimer != null) {
                    lockCountdownTimer.cancel();
                }
                lockCountdownTimer = new CountDownTimer(lockMillis + 1, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // One second is taken off and the result capped at lockLife. A fresh lock
                        // of 300 gives 302 s of timer, and the first tick yields 301, shown as
                        // 300.
                        int leftTime = (int) (millisUntilFinished / 1000) - 1;
                        if (leftTime > lockLife) {
                            leftTime = lockLife;
                        }
                        if (leftTime > 0) {
                            lockTimeShowTv.setTextColor(Color.RED); //警告红标显示
                            String tip = getResources().getString(R.string.act_safe_pwd_temp_lock);
                            if (leftTime > 60) {
                                // Seconds above 60 are shown as minutes rounded up: 125 becomes 3,
                                // 120 becomes 2.
                                int minuteTemp = leftTime / 60 + (leftTime % 60 > 0 ? 1 : 0);  //秒化为分钟的时间
                                lockTimeShowTv.setText(tip + minuteTemp + getResources ().getString(R.string.act_minutes_retry) );
                            } else {
                                lockTimeShowTv.setText(tip + leftTime + getResources ().getString(R.string.act_second_retry) );
                            }
                        } else {
                            // In the final second the value reaches zero or below and the label is
                            // hidden.
                            lockTimeShowTv.setVisibility(View.GONE); //去掉警告红标显示
                        }
                    }

                    @Override
                    public void onFinish() {
                        //在PIN码锁定时间结束之后，再次执行初始化流程，用以解锁并激活登陆按钮
                        initView();
                    }
                };
                lockCountdownTimer.start();
            }
        }
    };
}
