/*
 * Shows a 3x3 gesture-pattern screen that checks the pattern the user draws and then routes to the
 * next screen, based on the "checkpwd_mark" extra read in initView. On a match, the listener saves
 * an encrypted digit string of the pattern in App state, clears the lock flags and opens a target
 * chosen by the mark. On a miss, it counts the attempt and reads the retry count stored in
 * OtpConfig. When the config holds a lock time, loginCheckLock disables input and runs a countdown
 * that rebuilds the screen at zero. onResume and onStop use QueryHelper's leave flag and
 * App.isLocked to force a fresh unlock with mark "5" after the app has been in the background.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.activity.setting.password.CheckAnserActivity;
import com.zenlevex.otp.activity.setting.password.CreateGesturePasswordActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SafeQuestionActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.activity.widget.Popwindows;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.CustomDialog.AlertType;
import com.zenlevex.otp.view.LockPatternView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 此界面负责解锁
 */
public class UnlockGesturePasswordActivity extends Activity implements View.OnClickListener {

    private TextView mHeadTextView;
    private LockPatternView mLockPatternView;
    private Animation mShakeAnim;
    /**
     * Incremented for each wrong pattern of at least four cells, and reset to zero only when the
     * lockout countdown finishes.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    /**
     * Kept in a field so onDestroy can cancel a lockout countdown that is still running.
     */
    private CountDownTimer mCountdownTimer = null;
    /**
     * Main-thread handler that initView uses to post loginCheckLock.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the leave flag and saved start time that onStop writes and onResume reads to decide on
     * timeout handling.
     */
    private QueryHelper helper = QueryHelper.initInstance(this);
    /**
     * The value picks the routing after a successful unlock and the title layout in initView;
     * onResume relaunches the screen with "5" when the app is locked.
     */
    private String mark;// 进入界面的来源标记（"1"至"6"）
    private Popwindows menuWindow;
    /**
     * Read from the launch extras and forwarded to SafePinCodeActivity only when mark is "4",
     * together with closemark.
     */
    private String fingerprintMark = null;
    private String closemark = null;
    private TextView more;
    private ImageView gesiconIV;

    /**
     * Copy of the config's current retry count taken at the last wrong pattern; it is passed to
     * OtpHelper.checkInfo and compared with Constant.number_1.
     */
    private int retry = 0;
    /**
     * Keys are the row digit followed by the column digit of a grid cell; for example, row 1,
     * column 2 gives "12", which maps to "6", so the cells read 1 to 9 left to right, top to
     * bottom.
     */
    private static Map<String, String> pwdNumMap = new HashMap<>();
    static {
        pwdNumMap.put("00", "1");
        pwdNumMap.put("01", "2");
        pwdNumMap.put("02", "3");
        pwdNumMap.put("10", "4");
        pwdNumMap.put("11", "5");
        pwdNumMap.put("12", "6");
        pwdNumMap.put("20", "7");
        pwdNumMap.put("21", "8");
        pwdNumMap.put("22", "9");
    }

    /**
     * Posted one second after a wrong or too-short pattern, and removed when a new pattern starts
     * or the pattern is cleared, so a delayed clear cannot erase a pattern the user is still
     * drawing.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    /**
     * Handles the pattern the user draws to unlock.
     */
    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        private void patternInProgress() {

        }

        /**
         * 密碼验证
         */
        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // The config is reloaded on every attempt, so the retry count and lock time reflect
            // the last stored values.
            OtpConfig otpConfig = OtpHelper.getOtpConfig(UnlockGesturePasswordActivity.this);
            // A retry count of zero means input is locked out; the toast shows the unlock time as
            // lock time plus lock life in seconds, times 1000. For example, 1000 + 300 gives
            // 1300000 ms.
            if (otpConfig.getPasswordCurrentRetry() == 0) {
                String date = DateTool.dateLongToStr((otpConfig.getPasswordLockTime() + otpConfig.getPasswordLockLife()) * 1000);
                ToastTool.showToast(UnlockGesturePasswordActivity.this, getResources()
                        .getString(R.string.act_error_pwd_exceeded_limit) + date);
                return;
            }
            if (pattern == null)
                return;
            // The check runs inside a transaction on the readable database. Any exception skips
            // setTransactionSuccessful and shows a generic error toast, and endTransaction always
            // runs in finally.
            SQLiteDatabase db = SQLiteHelper.getInstance(UnlockGesturePasswordActivity.this).getReadableDatabase();
            try {
                db.beginTransaction();
                // 校验密码
                if (App.getInstance().getLockPatternUtils().checkPattern(pattern)) {
                    OtpHelper.updatePwdFlag(UnlockGesturePasswordActivity.this, otpConfig);
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    // The pattern is turned into digits and encrypted into safePwdTempConstant;
                    // the mark "3" branch below decrypts this same cached value.
                    String pwdNum = patternToPwdNum(pattern);
                    App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(UnlockGesturePasswordActivity.this, pwdNum);

                    // Clearing isLocked and the leave flag here keeps the next onResume from
                    // treating the app as locked or timed out.
                    App.getInstance().isLocked = false;
                    //重置计时key
                    QueryHelper.initInstance(UnlockGesturePasswordActivity.this).setIsLeave(false);

                    // Mark "5": if the "push" preferences hold a "from" value of 100,
                    // PushLoginActivity opens. Otherwise CustomMenuTabActivity opens only on first
                    // login, and "scanmark" gets flag 1. Either way this screen then finishes.
                    if ("5".equals(mark)) {// 密码锁屏登录
                        SharedPreferences prefs = getSharedPreferences("push", Context.MODE_PRIVATE);
                        int from = prefs.getInt("from", 0);
                        if (from == 100) {
                            Intent i = new Intent(UnlockGesturePasswordActivity.this, PushLoginActivity.class);
                            startActivity(i);
                        } else {
                            if (App.getInstance().firstLogin) {
                                App.getInstance().firstLogin = false;
                                startActivity(new Intent(UnlockGesturePasswordActivity.this, CustomMenuTabActivity.class));
                            }

                            SharedPreferences sp = getSharedPreferences("scanmark", Context.MODE_PRIVATE);
                            Editor sharedata = sp.edit();
                            sharedata.putInt("flag", 1);
                            sharedata.commit();

                        }
                        UnlockGesturePasswordActivity.this.finish();
                    } else {
                        // For the other marks, one intent is filled in per mark, then started, and
                        // this screen finishes.
                        Intent intent = new Intent();
                        SharedPreferences prefs = getSharedPreferences("push", Context.MODE_PRIVATE);
                        int from = prefs.getInt("from", 0);
                        // Mark "1" goes to PushLoginActivity when "from" is 100; otherwise it
                        // clears firstLogin and opens CustomMenuTabActivity, with a success toast
                        // in both cases.
                        if ("1".equals(mark)) {// 检查密码
                            if (from == 100) {
                                intent.setClass(UnlockGesturePasswordActivity.this, PushLoginActivity.class);
                            } else {
                                App.getInstance().firstLogin = false;
                                intent.setClass(UnlockGesturePasswordActivity.this, CustomMenuTabActivity.class);
                            }
                            ToastTool.showToast(UnlockGesturePasswordActivity.this, getResources().getString(R.string.act_unlock_success));
                        } else if ("2".equals(mark)) {//关于安全设置进入手势密码界面
                            // Mark "2" writes closemark 2 to the "closemark" preferences before
                            // opening CreateGesturePasswordActivity.
                            SharedPreferences share = UnlockGesturePasswordActivity.this
                                    .getSharedPreferences("closemark", Context.MODE_PRIVATE);
                            Editor sharedatas = share.edit();
                            //2代表 硬件密码
                            sharedatas.putInt("closemark", 2);
                            sharedatas.commit();
                            intent.setClass(UnlockGesturePasswordActivity.this, CreateGesturePasswordActivity.class);
                        } else if ("3".equals(mark)) {// 关闭手势密码
                            ISafeService safeService = SafeFactory.getSafeInstance(UnlockGesturePasswordActivity.this);
                            IConfigService iConfigService = ConfigFactory.getConfigInstance(UnlockGesturePasswordActivity.this);
                            // Runs only when a safe-settings row exists. The order matters: the
                            // cached password is decrypted before safePwdTempConstant is blanked,
                            // a new random init pin is stored, and the token public key is
                            // re-encrypted with that password and pin. Only after that are the
                            // check time set to 60 and the safe row deleted.
                            if (StrTool.objNotNull(safeService.find("1=1"))) {
                                OtpHelper.updateConfig(UnlockGesturePasswordActivity.this, otpConfig);
                                //从缓存中获取
                                String safePwd = OtpHelper.decryptProtecte(UnlockGesturePasswordActivity.this, App
                                        .getInstance().safePwdTempConstant);
                                otpConfig.setInitpin(OtpHelper.encryptRadomPin(UnlockGesturePasswordActivity.this));
                                iConfigService.updateInitPin(otpConfig);

                                OtpHelper.encryptTknPubkey(safePwd, OtpHelper
                                        .getRadomPin(UnlockGesturePasswordActivity.this), UnlockGesturePasswordActivity.this);
                                App.getInstance().safePwdTempConstant = "";// 删除硬件密码session数据
                                iConfigService.updateCheckPwdTime(otpConfig.getId(), 60);
                                safeService.delete();// 删除安全设置表字段

                            }
                            // Runs whether or not a safe row was found, so mark "3" always ends on
                            // SafeOpenHandPwdActivity.
                            OtpHelper.finishActivity();
                            intent.setClass(UnlockGesturePasswordActivity.this, SafeOpenHandPwdActivity.class);
                        } else if ("4".equals(mark)) {// 从指纹解锁返回时用到的
                            // Mark "4" forwards fingerPrintMark only when it is non-empty, and
                            // always forwards closemark under the key "mark".
                            Bundle bundle = new Bundle();
                            if (StrTool.strNotNull(fingerprintMark))
                                bundle.putString("fingerPrintMark", fingerprintMark);
                            bundle.putString("mark", closemark);
                            intent.putExtras(bundle);
                            intent.setClass(UnlockGesturePasswordActivity.this, SafePinCodeActivity.class);
                        } else if ("6".equals(mark)) {//通过关于安全设置进入手势解锁关闭安全问题
                            // Mark "6" writes closemark 1 and builds a new intent for
                            // SafeQuestionActivity with flag "1", replacing the empty one.
                            Bundle bundle = new Bundle();
                            bundle.putString("flag", "1");//标致关闭安全问题的进行的验证
                            SharedPreferences share = UnlockGesturePasswordActivity.this
                                    .getSharedPreferences("closemark", Context.MODE_PRIVATE);
                            Editor sharedatas = share.edit();
                            //1代表 安全问题
                            sharedatas.putInt("closemark", 1);
                            sharedatas.commit();

                            intent = new Intent(UnlockGesturePasswordActivity.this, SafeQuestionActivity.class).putExtras(bundle);
                        }
                        startActivity(intent);
                        UnlockGesturePasswordActivity.this.finish();
                    }
                } else {
                    // Wrong pattern: the view shows the error state before the attempt is counted
                    // or rejected as too short.
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // Patterns with fewer than four cells are not counted as failed attempts; they
                    // only get a length toast and a delayed clear.
                    if (pattern.size() >= 4) {
                        mFailedPatternAttemptsSinceLastTimeout++;
                        retry = otpConfig.getPasswordCurrentRetry();
                        String info = OtpHelper.checkInfo(UnlockGesturePasswordActivity.this, retry);
                        // 次数超过j进行重新登录
                        if (retry == Constant.number_1) {
                            App.getInstance().isLocked = true;
                            if (!StrTool.strEquals(mark, "1")) {
                                finish();
                                Bundle bundle = new Bundle();
                                bundle.putString("checkpwd_mark", "1");
                                Intent intent = new Intent(UnlockGesturePasswordActivity.this,
                                        UnlockGesturePasswordActivity.class);

                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                initView();
                            }

                        } else {
                            // Otherwise the message from checkInfo is shown and the pattern clears
                            // after one second.
                            ToastTool.showToast(UnlockGesturePasswordActivity.this, info);
                            more.setClickable(true);
                            mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
                        }
                    } else {
                        more.setClickable(true);
                        // Isn't long enough yet - clear the pattern so he can
                        // try again.
                        mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
                        ToastTool.showToast(UnlockGesturePasswordActivity.this, getResources().getString(R.string.act_hpwd_length_error));

                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                ToastTool.showToast(UnlockGesturePasswordActivity.this, getResources().getString(R.string.act_app_is_exception));
            } finally {
                db.endTransaction();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity in App's active list before the view is built.
        App.getInstance().addActiveList(this);
        initView();

    }

    /**
     * Called from onCreate, onNewIntent, the failed-attempt path and the countdown end. It
     * re-inflates the layout, rebinds views and the listener, and rereads the extras. Every launch
     * intent must carry extras, because getExtras() is used without a null check.
     */
    private void initView() {
        setContentView(R.layout.gesturepassword_unlock);
        mark = getIntent().getExtras().getString("checkpwd_mark");
        fingerprintMark = getIntent().getExtras().getString("fingerPrintMark");
        closemark = getIntent().getExtras().getString("mark");
        more = (TextView) findViewById(R.id.moreTV);
        more.setClickable(true);

        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        gesiconIV = (ImageView) findViewById(R.id.gesiconIV);

        OtpConfig otpConfig = OtpHelper.getOtpConfig(this);
        // A stored lock time puts the screen into lockout mode: "more" becomes unclickable and
        // loginCheckLock is posted at once. Settings marks "2", "3", "4" and "6" also hide the
        // icon and "more" and show the title bar.
        if (otpConfig.getPasswordLockTime() > 0) {// 说明上次记录密码次数几次错误
            if ("2".equals(mark) || "3".equals(mark) || "4".equals(mark) || "6".equals(mark)) {
                gesiconIV.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.title);
                rl.setVisibility(View.VISIBLE);

            }
            more.setClickable(false);
            mHandler.postDelayed(loginCheckLock, 0);
        } else {
            // With no lockout, only the header text and title bar change by mark; marks "1" and
            // "5" get the blue unlock prompt.
            if ("1".equals(mark)) {
                mHeadTextView.setText(getResources().getString(R.string.act_input_unlock_hpwd));
                mHeadTextView.setTextColor(getResources().getColor(R.color.blue));

            }
            if ("2".equals(mark) || "3".equals(mark) || "4".equals(mark) || "6".equals(mark)) {
                gesiconIV.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                mHeadTextView.setText(getResources().getString(R.string.act_input_hpwd));
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.title);
                rl.setVisibility(View.VISIBLE);
            }
            if ("5".equals(mark)) {
                mHeadTextView.setText(getResources().getString(R.string.act_input_unlock_hpwd));
                mHeadTextView.setTextColor(getResources().getColor(R.color.blue));

            }

        }
    }

    /**
     * The order matters: a pending timeout check runs first, then isLocked is worked out, then
     * settings entries are redirected.
     */
    protected void onResume() {

        if (helper.getIsLeave()) {// 代表下去离开,在确定不是时间向前修改的情况下,进行超时处理
            helper.setIsLeave(false);// 重置计时key
            helper.timeOutCheck();
        }
        // 若配置表中有安全配置的情况下,而坏境变量中不存在密码时，而且不是首次解锁就需要设置isLocked 是true
        if (helper.getOtpSafeType() != 0 && !StrTool.strNotNull(App.getInstance().safePwdTempConstant)
                && !App.getInstance().firstLogin) {
            // setSafeQuesFlag, set by the forget-password click under mark "5", overrides the lock
            // so returning from the security-question flow does not relock.
            App.getInstance().isLocked = true;
            if (App.getInstance().setSafeQuesFlag) {
                App.getInstance().isLocked = false;
            }
        }
        if (App.getInstance().isLocked) {
            // Only settings entries are replaced by a fresh instance with mark "5"; marks "1" and
            // "5" stay on this screen.
            if ("2".equals(mark) || "3".equals(mark) || "4".equals(mark) || "6".equals(mark)) {
                Bundle bundle = new Bundle();
                bundle.putString("checkpwd_mark", "5");
                Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();

            }
        }
        super.onResume();
    }

    Runnable loginCheckLock = new Runnable() {
        @Override
        public void run() {
            // Clears and disables the pattern view and "more" so nothing can be entered while the
            // countdown runs.
            mLockPatternView.clearPattern();
            mLockPatternView.setEnabled(false);
            more.setClickable(false);
            OtpConfig otpConfig = OtpHelper.getOtpConfig(UnlockGesturePasswordActivity.this);
            long passwordLockTime = otpConfig.getPasswordLockTime();
            final int pwdLockLife = otpConfig.getPasswordLockLife();
            if (passwordLockTime > 0) {
                // Current time in seconds, on the same scale as the stored lock time.
                Long sysLong = (System.currentTimeMillis()) / 1000;
                int leaveLong;
                // The remaining time is life minus elapsed only when elapsed is strictly between
                // zero and life; otherwise the full life is used. For example, lock at 1000, now
                // 1100 and life 300 leave 200.
                if (sysLong - passwordLockTime > 0 && (sysLong - passwordLockTime) < pwdLockLife) {
                    leaveLong = pwdLockLife - (int) (sysLong - passwordLockTime);
                } else {
                    leaveLong = pwdLockLife;
                }

                // Two extra seconds are added, so 200 becomes 202 s, or 202000 ms; the timer runs
                // for 202001 ms with one-second ticks.
                leaveLong += 2;// 自定义加两秒的补偿时间
                Long timeDif = (long) leaveLong * 1000;

                mCountdownTimer = new CountDownTimer(timeDif + 1, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Each tick subtracts one second and caps the result at the lock life.
                        // Above 60 it is shown in minutes, rounded up unless exact: 201 s shows 4
                        // minutes, while 180 s shows 3.
                        int intTime = (int) (millisUntilFinished / 1000) - 1;
                        intTime = intTime > pwdLockLife ? pwdLockLife : intTime;

                        if (intTime > 0) {
                            mHeadTextView.setTextColor(Color.RED);
                            String pswError = getResources().getString(R.string.act_safe_pwd_temp_lock);
                            if (intTime > 60) {
                                int minute = intTime / 60;
                                int second = intTime % 60;
                                if (second <= 0) {
                                    mHeadTextView.setText(pswError + (minute) + getResources().getString(R.string.act_minutes_retry));
                                } else {
                                    mHeadTextView.setText(pswError + (minute + 1) + getResources()
                                            .getString(R.string.act_minutes_retry));
                                }
                            } else {
                                mHeadTextView.setText(pswError + intTime + getResources().getString(R.string.act_second_retry));
                            }

                        } else {
                            // At zero or below, initView rebuilds the screen, and it posts
                            // loginCheckLock again if the config still holds a lock time.
                            initView();
                        }
                    }

                    public void onFinish() {
                        mFailedPatternAttemptsSinceLastTimeout = 0;
                    }
                }.start();

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its ticks no longer update views of a destroyed activity.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 只有是在其他界面或者点击返回键直接销毁界面时才需要触发才判断时间
        if ("2".equals(mark) || "3".equals(mark) || "4".equals(mark) || "6".equals(mark)) {
            if (!helper.getIsLeave() && !helper.isAppOnForeground()) {
                helper.setIsLeave(true);// 当返回程序时，设置标记跳出程序
                helper.saveStartTime();
            }
        }
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.forget_hpwd:
                // A fast repeated click is ignored. Under mark "5", this unlocks and sets
                // setSafeQuesFlag for onResume. A safe row with a question opens
                // CheckAnserActivity, a row without one shows the re-activation dialog, and no row
                // shows an error toast.
                if (!ButtonUtil.isFastClick()) {
                    hideWindow();
                    if ("5".equals(mark)) {
                        App.getInstance().isLocked = false;
                        App.getInstance().setSafeQuesFlag = true;
                    }
                    ISafeService safeService = SafeFactory.getSafeInstance(UnlockGesturePasswordActivity.this);
                    OtpSafe safe = new OtpSafe();
                    safe = safeService.find("1=1");
                    if (StrTool.objNotNull(safe)) {
                        if (StrTool.strNotNull(safe.getQuestion())) {
                            Intent intent = new Intent(this, CheckAnserActivity.class);
                            startActivity(intent);
                        } else {
                            CustomDialog dialog = new CustomDialog(this, AlertType.DIALOG_RE_ACTIVE);
                            dialog.show();
                        }
                    } else {
                        ToastTool.showToast(UnlockGesturePasswordActivity.this, getResources().getString(R.string.act_get_safe_info_error));
                    }
                }
                break;
        }

    }

    /**
     * 显示底部弹出菜单
     */
    public void moreTV(View view) {
        // Rapid repeat clicks are ignored; a new popup is built each time with this activity as
        // its listener argument, then anchored to the bottom of the root content view.
        if (!ButtonUtil.isFastClick()) {
            menuWindow = new Popwindows(UnlockGesturePasswordActivity.this, this, Constant.LOGIN_BY_HPWD);
            // 根据内容视图获取对应的根布局layout对象
            View rootlayout = ((ViewGroup) UnlockGesturePasswordActivity.this.findViewById(android.R.id.content))
                    .getChildAt(0);
            // 显示menuWindow
            menuWindow.showAtLocation(rootlayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key first dismisses the popup. Back under marks "5" and "1" sends the user to the
        // home screen and consumes the key, so the unlock screen cannot be backed out of. Other
        // marks finish and still pass the key to super.
        hideWindow();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("5".equals(mark)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                return true;
            }
            if ("1".equals(mark)) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null when StrTool.listNotNull rejects the list; otherwise each cell maps through
     * pwdNumMap. For example, (0,0), (1,1), (2,2) gives "159".
     */
    private String patternToPwdNum(List<LockPatternView.Cell> pattern) {
        if (!StrTool.listNotNull(pattern))
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            String row = String.valueOf(cell.getRow());
            String col = String.valueOf(cell.getColumn());

            String num = pwdNumMap.get(row + col);
            sb.append(num);
        }
        return sb.toString();
    }

    public void back(View v) {
        // Click handler that closes the screen without any unlock handling.
        UnlockGesturePasswordActivity.this.finish();
    }

    /**
     * 隐藏弹出框
     */
    public void hideWindow() {
        // menuWindow stays null until moreTV first runs, hence the check.
        if (StrTool.objNotNull(menuWindow)) {
            menuWindow.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come before initView, so the extras are reread from the new intent rather
        // than the old one.
        setIntent(intent);
        initView();
        super.onNewIntent(intent);
    }

}
