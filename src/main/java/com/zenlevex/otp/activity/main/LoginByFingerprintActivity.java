/*
 * Shows the fingerprint login screen and decides, each time it starts or is relaunched, whether to
 * ask for a fingerprint, disable fingerprint login, or say the device cannot use it. onCreate and
 * onNewIntent each build a fresh FingerprintIdentify and run the same three-way check. The outcome
 * depends on whether fingerprints are registered, whether the stored safe type is 3, and whether
 * FingerprintEnrollmentHelper reports a changed enrollment. A Popwindows menu offers switching to
 * LoginByPinActivity, which cancels identification first. The static loginActivity points at the
 * live instance so other code can reach it while this screen is up.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.activity.widget.Popwindows;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.fingerprint.FingerprintEnrollmentHelper;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.identify.FingerprintIdentify;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.DialogUtils;

public class LoginByFingerprintActivity extends Activity implements View.OnClickListener {

    private Popwindows menuWindow;
    /**
     * Set in onCreate and onNewIntent, and cleared in onDestroy only while it still refers to this
     * instance, so destroying an older instance never wipes a newer one's reference.
     */
    public static Activity loginActivity;
    private FingerprintIdentify fingerprintIdentify;
    private TextView moreTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        loginActivity = this;
        initView();
    }

    public void initView() {
        setContentView(R.layout.login_by_fingerprint);
        moreTV = findViewById(R.id.more);
        moreTV.setOnClickListener(this);
        fingerprintIdentify = new FingerprintIdentify(this, new FingerprintIdentifyExceptionListener() {
            public void onCatchException(Throwable exception) {

            }
        });
        // Registered fingerprints with safe type 3 and a changed enrollment disable fingerprint
        // login and switch to PIN. Otherwise the fingerprint check dialog opens in mode 1 and
        // cannot be dismissed with back.
        if (fingerprintIdentify.isRegisteredFingerprint()) {
            if(QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType()==3&&FingerprintEnrollmentHelper.hasFingerprintEnrollmentChangedSinceLastSave(LoginByFingerprintActivity.this)){
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            }else{
                CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_FINGERPRINT, 1);
                dialog.setCancelable(false);
                dialog.show();
            }
        } else {
            // No registered fingerprint but working hardware under safe type 3 also switches to
            // PIN. Any other case shows the unsupported-fingerprint message.
            if (QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType() == 3 && fingerprintIdentify.isHardwareEnable()) {
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            } else {
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.phone_no_support_finger));
            }

        }
    }

    /**
     * Takes a View so it can serve as a click handler, and repeats initView's decision with the
     * same mode 1 dialog, reusing the FingerprintIdentify built there.
     */
    public void checkfingerprint(View view) {
        if (fingerprintIdentify.isRegisteredFingerprint()) {
            if (QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType() == 3 && FingerprintEnrollmentHelper.hasFingerprintEnrollmentChangedSinceLastSave(LoginByFingerprintActivity.this)) {
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            } else {
                CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_FINGERPRINT, 1);
                dialog.setCancelable(false);
                dialog.show();
            }
        } else {
            if (QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType() == 3 && fingerprintIdentify.isHardwareEnable()) {
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            } else {
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.phone_no_support_finger));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginPin:
                if (!ButtonUtil.isFastClick()) {
                    // Identification is cancelled before leaving and the field is nulled, so the
                    // sensor is not left listening after this screen finishes and the object is
                    // never reused.
                    if (StrTool.objNotNull(fingerprintIdentify)) {
                        fingerprintIdentify.cancelIdentify();
                        fingerprintIdentify = null;
                    }
                    startActivity(new Intent(LoginByFingerprintActivity.this, LoginByPinActivity.class));//切换至密码登陆
                    // Finishing removes this screen, so back from the PIN screen does not return
                    // here.
                    this.finish();
                }
                break;
            case R.id.more:
                if (!ButtonUtil.isFastClick()) {
                    // The activity itself is passed as the click listener, so menu items arrive in
                    // onClick.
                    menuWindow = new Popwindows(this, this, Constant.LOGIN_BY_PIN);
                    // When the popup loses focus, the window's alpha is restored to fully opaque
                    // before the menu closes.
                    menuWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                lp.alpha = 1f;
                                getWindow().setAttributes(lp);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                menuWindow.dismiss();
                            }
                        }
                    });
                    // The popup is anchored to the first child of the content root so it appears
                    // at the bottom centre of the window.
                    View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                    menuWindow.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity while the menu is open restores the window's opacity
        // and closes the menu.
        if (StrTool.objNotNull(menuWindow) && menuWindow.isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.alpha = 1f;
            getWindow().setAttributes(layoutParams);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            menuWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen and returns true, so this activity is not finished and login
        // is still required when the app returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginActivity == this) {
            loginActivity = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loginActivity = this;
        fingerprintIdentify = new FingerprintIdentify(this, new FingerprintIdentifyExceptionListener() {
            public void onCatchException(Throwable exception) {
            }
        });
        if (fingerprintIdentify.isRegisteredFingerprint()) {
            if (QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType() == 3 && FingerprintEnrollmentHelper.hasFingerprintEnrollmentChangedSinceLastSave(LoginByFingerprintActivity.this)) {
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            } else {
                CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_FINGERPRINT, 2);
                dialog.setCancelable(false);
                dialog.show();
            }
        } else {
            if (QueryHelper.initInstance(LoginByFingerprintActivity.this).getOtpSafeType() == 3 && fingerprintIdentify.isHardwareEnable()) {
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(LoginByFingerprintActivity.this);
            } else {
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.phone_no_support_finger));
            }
        }
    }
}
