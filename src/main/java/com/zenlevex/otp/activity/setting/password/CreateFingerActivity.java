/*
 * Settings screen for turning fingerprint login on or off. initView reads the safe type through
 * QueryHelper, and when it is 3 it hides the enable button and shows the done section instead.
 * Enabling first probes device support with a short-lived FingerprintIdentify, then opens a
 * fingerprint-check dialog. Disabling opens a PIN-check dialog. Both the on-screen back button and
 * the Back key finish this screen, call OtpHelper.finishActivity and start
 * SafeOpenHandPwdActivity.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.identify.FingerprintIdentify;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;

public class CreateFingerActivity extends BaseActivity {

    private LinearLayout openFingerprint;
    private LinearLayout okLy;
    private ISafeService safeService;
    private FingerprintIdentify mFingerprintIdentify;
    private QueryHelper helper;
    /**
     * Points to the most recently created instance. onDestroy clears it only while it still points
     * here, so an older instance closing late does not wipe a newer one.
     */
    public static Activity fingerActivity;

    public CreateFingerActivity() {
        this.safeService = SafeFactory.getSafeInstance(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        fingerActivity = this;
        initView();
    }

    private void initView() {
        setContentView(R.layout.create_fingerprint_page);
        helper = QueryHelper.initInstance(this);
        openFingerprint = (LinearLayout) findViewById(R.id.openFingerprint);
        okLy = (LinearLayout) findViewById(R.id.ok_ly);

        // safe type 3: fingerprint already enabled
        if(helper.getOtpSafeType() == 3){
            openFingerprint.setVisibility(View.GONE);
            okLy.setVisibility(View.VISIBLE);
        }
    }

    public void openFingerprint(View view){
        // Exceptions from the identify helper are written to the crash log file instead of
        // reaching this screen.
        mFingerprintIdentify = new FingerprintIdentify(CreateFingerActivity.this, new FingerprintIdentifyExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            	CrashHandler.getInstance().saveCrashInfo2File(exception);
            }
        });
        boolean canIdentify = mFingerprintIdentify.isFingerprintEnable();
        // When the device cannot identify fingerprints, only a toast is shown and no dialog opens.
        if (!canIdentify) {
            String noSupport = CreateFingerActivity.this.getResources().getString(R.string.phone_no_support_finger);
            ToastTool.showToast(getApplicationContext(), noSupport);
        }else {
            // This instance only probes support. It is cancelled and dropped before the dialog
            // opens, so this screen holds no identify session while the check runs.
            mFingerprintIdentify.cancelIdentify();
            mFingerprintIdentify = null;
            // The dialog is made non-cancelable, so the Back key cannot dismiss it during the
            // check.
            CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_FINGERPRINT, 0);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void disableFingerprint(View view){
        // Turning fingerprint off goes through a PIN check. The "5" argument is passed to
        // CustomDialog unchanged.
        CustomDialog dialog = new CustomDialog(this , CustomDialog.AlertType.DIALOG_CHECK_PIN ,null,"5");
        dialog.show();
    }

    @Override
    public void back(View v) {
        // This screen finishes, OtpHelper.finishActivity runs, and then the safe settings screen
        // starts. onKeyDown repeats the same three steps for the hardware Back key.
        this.finish();
        OtpHelper.finishActivity();
        startActivity(new Intent(CreateFingerActivity.this, SafeOpenHandPwdActivity.class));
    }
    
    
    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                OtpHelper.finishActivity();
                startActivity(new Intent(CreateFingerActivity.this, SafeOpenHandPwdActivity.class));
                break;
        }
        // Every key, Back included, still goes to the superclass after the switch.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fingerActivity == this) {
            fingerActivity = null;
        }
    }
}
