/*
 * Base activity for the app's screens, and it handles the lock-on-return logic. onCreate stops
 * system font scaling and lets the window show over the keyguard and keep the screen on. onStop
 * marks the app as left and saves a start time when the app leaves the foreground. onResume runs
 * the timeout check and then decides from the App flags and the stored safe type whether to open
 * the PIN, gesture or fingerprint unlock screen, or a push login screen. A touch that no view
 * consumes hides the soft keyboard.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.utils.StrTool;

public class BaseActivity extends Activity {

    private QueryHelper helper;

    public BaseActivity() {
        // The helper is fetched in the constructor, so it exists before onCreate and every
        // lifecycle method below can use it.
        helper = QueryHelper.initInstance(BaseActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MainAc", "onCreate: BaseActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.getWindow().setDecorFitsSystemWindows(true);
        }
        // 禁止字体改变
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Setting scaledDensity equal to density makes sp units size like dp, so the system
        // font-size setting does not enlarge text; onRestart applies it again.
        dm.scaledDensity = dm.density;
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * This does not override onKeyDown, so a subclass must call it from its own onKeyDown; back
     * then opens the home screen instead of finishing.
     */
    public boolean listenerOnKeyDown(int keyCode, android.view.KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /*
     * 页面恢复时判断是否需要弹出锁屏
     */
    @Override
    protected void onResume() {
        // A leave recorded by onStop or by App's screen-off receiver is cleared once here, and the
        // timeout check runs.
        if (helper.getIsLeave()) {
            helper.setIsLeave(false);
            helper.timeOutCheck();
        }
        SharedPreferences scanmark = getSharedPreferences("scanmark", Context.MODE_PRIVATE);
        int isScan = scanmark.getInt("flag", 0);
        // "flag" == 1 skips the lock for one resume and is reset to 0 here.
        if (isScan == 1) {
            SharedPreferences.Editor scanmarkeditor = scanmark.edit();
            scanmarkeditor.putInt("flag", 0);
            scanmarkeditor.commit();
            App.getInstance().isLocked = false;
        } else {
            // Locking is forced only when a safe type is set, safePwdTempConstant is empty and
            // firstLogin is false, and setSafeQuesFlag then cancels it. For example, type 2, an
            // empty constant, firstLogin false and setSafeQuesFlag false give isLocked true and
            // open the gesture screen. If no condition holds, isLocked keeps its previous value.
            if (helper.getOtpSafeType() != 0) {
                if (!StrTool.strNotNull(App.getInstance().safePwdTempConstant)) {// 是否为设置后第一次进入页面
                    if (!App.getInstance().firstLogin) {// 是否为初次启动，
                        App.getInstance().isLocked = true;// 是否需要密码锁屏
                        if (App.getInstance().setSafeQuesFlag) {// 是否设置安全提示问题
                            App.getInstance().isLocked = false;
                        }
                    }
                }
            }
            if (App.getInstance().isLocked) {
                if (helper.getOtpSafeType() == 1) {// pin
                    Intent unlockPINSets = new Intent(BaseActivity.this, LockScreenCheckPinActivity.class);
                    startActivity(unlockPINSets);
                } else if (helper.getOtpSafeType() == 2) {// 手势
                    Bundle bundle = new Bundle();
                    // The gesture unlock screen receives checkpwd_mark "5" as its mode.
                    bundle.putString("checkpwd_mark", "5");
                    Intent unlockGesSets = new Intent(BaseActivity.this, UnlockGesturePasswordActivity.class);
                    unlockGesSets.putExtras(bundle);
                    startActivity(unlockGesSets);
                } else if (helper.getOtpSafeType() == 3) {// 指纹
                    // For fingerprint, OtpHelper.finishActivity runs first. REORDER_TO_FRONT then
                    // brings an existing LoginByFingerprintActivity forward instead of creating
                    // another one.
                    OtpHelper.finishActivity();
                    Intent unlockFingerprintSets = new Intent(BaseActivity.this, LoginByFingerprintActivity.class);
                    unlockFingerprintSets.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(unlockFingerprintSets);
                }
            }else {
                SharedPreferences sharedPreferences = getSharedPreferences("push", Activity.MODE_PRIVATE);
                // When not locked, a stored "from" of 100 in the "push" preferences opens
                // PushLoginActivity; this method does not reset the value.
                int from = sharedPreferences.getInt("from",0);
                if (from==100){
                    Intent intent = new Intent(BaseActivity.this, PushLoginActivity.class);
                    startActivity(intent);
                }
            }
        }
        // super.onResume runs only after the lock or push screen has been started.
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The leave flag and start time are set only when the app is not in the foreground.
        // Switching between the app's own activities therefore does not start the lock timer, and
        // an existing leave is not overwritten.
        if (helper.getIsLeave() == false && !helper.isAppOnForeground()) {
            helper.setIsLeave(true);
            helper.saveStartTime();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        dm.scaledDensity = dm.density;
    }

    /**
     * Takes a View so it can serve as a click handler, and simply finishes the current activity.
     */
    public void back(View view){
        finish();
    }

    //触摸屏幕时隐藏键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取InputMethodManager，隐藏软键盘
        InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // onTouchEvent only receives touches that no child view consumed, so tapping empty space
        // on ACTION_DOWN hides the keyboard of the focused view when it has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
