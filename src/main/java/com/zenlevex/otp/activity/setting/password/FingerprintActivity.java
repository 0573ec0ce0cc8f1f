/*
 * Dialog-style activity that runs one fingerprint check and acts on the result. The int extra
 * "flag" selects the mode. In mode 1 (login), success unlocks the app, stores the wrapped safe
 * password in App and moves on to the push or main screen, while onFailed falls back to PIN login.
 * With any other value (enrollment), success sets the safe type to 3 and returns to the safe
 * settings screen. The identify session sits in a static field, and onNewIntent, the cancel button
 * and onDestroy each cancel it before it is replaced or dropped.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.LoginByFingerprintActivity;
import com.zenlevex.otp.activity.main.LoginByPinActivity;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.fingerprint.FingerprintEnrollmentHelper;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyListener;
import com.zenlevex.otp.fingerprint.identify.FingerprintIdentify;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.ToastTool;

public class FingerprintActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and onNewIntent. It is cleared by the cancel button, and by onDestroy only
     * while it still points to this instance.
     */
    public static Activity fingerprint;
    private ISafeService safeService;
    private Button cancelBtn;
    /**
     * 1 selects login; any other value selects enrollment. It stays 0 until initView reads the
     * extras.
     */
    private int flag;
    /**
     * Static and shared across instances, and each new check overwrites it. This is why onDestroy
     * releases it only when fingerprint still points here.
     */
    public static FingerprintIdentify mFingerprintIdentify;

    public FingerprintActivity(){
        // The safe service is not built here. The login success path creates it when needed.
        this.safeService = null;
        this.flag = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);

        fingerprint = this;

        setContentView(R.layout.dialog_fg);
        this.initView();
    }

    public void initView(){
        this.cancelBtn =(Button) this.findViewById(R.id.btn_cancel);
        this.cancelBtn.setOnClickListener(this);

        Bundle eb = this.getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, which selects enrollment mode.
        flag = eb.getInt("flag");

        // Touching outside the window does not close it. Since Back is also swallowed, only the
        // cancel button or a check result ends the screen.
        setFinishOnTouchOutside(false);

        this.startListenter();
    }

    
   
    public void startListenter(){
        // Only login mode checks for enrollment changes; enrollment mode always goes straight to
        // the scan.
        if(flag == 1){
            QueryHelper helper = QueryHelper.initInstance(FingerprintActivity.this);
            // With safe type 3 and a changed enrollment, no identify session is started. The
            // helper switches login to PIN instead.
            if(helper.getOtpSafeType() == 3 && FingerprintEnrollmentHelper.hasFingerprintEnrollmentChangedSinceLastSave(FingerprintActivity.this))
            {
                // 如果指纹变化 关闭指纹功能
                FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(FingerprintActivity.this);
                return ;
            }
        }

        mFingerprintIdentify = new FingerprintIdentify(FingerprintActivity.this, new FingerprintIdentifyExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
            	CrashHandler.getInstance().saveCrashInfo2File(exception);
            }
        });
        // The listener receives three outcomes: success, a mismatch that allows another try, or
        // onFailed.
        mFingerprintIdentify.startIdentify(5, new FingerprintIdentifyListener() {
            @Override
            public void onSucceed() {
                // 认证成功保存当前指纹特征
                FingerprintEnrollmentHelper.saveCurrentEnrollmentSignature(FingerprintActivity.this);

                if(flag == 1){

                    OtpConfig otpConfig = OtpHelper.getOtpConfig(FingerprintActivity.this);
                    OtpHelper.updatePwdFlag(FingerprintActivity.this ,otpConfig);
                    // 保存在App中当前用户的安全密码
                    App.getInstance().isLocked = false;
                    safeService = SafeFactory.getSafeInstance(FingerprintActivity.this);
                    OtpSafe otpSafe = safeService.find("1=1");
                    // Stored in the same wrapped form CheckAnserActivity uses, so later screens
                    // recover the plain password through OtpHelper.decryptProtecte.
                    App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(FingerprintActivity.this , otpSafe.getSafepwd());
                    QueryHelper.initInstance(FingerprintActivity.this).setIsLeave(false);
                    // A stored "from" value of 100 in the "push" preferences leads to
                    // PushLoginActivity. A missing value reads as 0.
                    int fromPush = FingerprintActivity.this.getSharedPreferences("push", Context.MODE_PRIVATE).getInt("from", 0);
                    if(fromPush == 100){
                        //通知栏跳转PushLoginActivity
                        startActivity(new Intent(FingerprintActivity.this ,PushLoginActivity.class));
                    }else{
                        // firstLogin is consumed here, so the main tab screen is started only on
                        // the first unlock. Later unlocks just close this dialog.
                        if(App.getInstance().firstLogin){
                            App.getInstance().firstLogin = false;
                            startActivity(new Intent(FingerprintActivity.this, CustomMenuTabActivity.class));
                        }
                        SharedPreferences markAct = FingerprintActivity.this.getSharedPreferences("scanmark", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedata = markAct.edit();
                        // commit writes "flag" = 1 to "scanmark" synchronously, before the screen
                        // closes.
                        sharedata.putInt("flag", 1);
                        sharedata.commit();
                    }
                    finish();
                    OtpHelper.finishActivity();
                } else {
                    // The safe-type update runs inside a transaction. If any exception occurs, it
                    // is never marked successful, so endTransaction rolls it back and the error
                    // toast appears. The screen still finishes and returns to safe settings either
                    // way.
                    SQLiteDatabase db = SQLiteHelper.getInstance(FingerprintActivity.this).getReadableDatabase();
                    ISafeService safeService = SafeFactory.getSafeInstance(FingerprintActivity.this);
                    try {
                        db.beginTransaction();
                        OtpSafe otpSafe = safeService.find("1=1");
                        otpSafe.setSafetype(3);
                        safeService.updateSafeObj(otpSafe);
                        db.setTransactionSuccessful();
                    } catch (Exception e){
                        e.printStackTrace();
                        String err = FingerprintActivity.this.getResources().getString(R.string.set_fingerprint_error);
                        ToastTool.showToast(FingerprintActivity.this ,err);
                    } finally {
                        db.endTransaction();
                    }
                    finish();
                    OtpHelper.finishActivity();
                    startActivity(new Intent(FingerprintActivity.this, SafeOpenHandPwdActivity.class));
                }
                // Runs after both branches, once the activity is finishing, and releases the
                // static session.
                mFingerprintIdentify.cancelIdentify();
                mFingerprintIdentify = null ;
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // A mismatch resumes the same session instead of starting a new one, and shows an
                // error toast each time.
                mFingerprintIdentify.resumeIdentify();
                ToastTool.showToast(FingerprintActivity.this ,FingerprintActivity.this.getResources().getString(R.string.fingerprint_recognition_error));
            }

            @Override
            public void onFailed() {
                // Login mode gives up on fingerprint: it releases the session, starts PIN login,
                // and closes both this dialog and any LoginByFingerprintActivity screen.
                // Enrollment mode keeps scanning through resumeIdentify.
                if(flag == 1) {
                    // 取消指纹认证，跳转 LoginByPinActivity
                    if(mFingerprintIdentify != null){
                        mFingerprintIdentify.cancelIdentify();
                        mFingerprintIdentify = null ;
                    }

                    startActivity(new Intent(FingerprintActivity.this, LoginByPinActivity.class));
                    FingerprintActivity.this.finish(); // finish dialog
                    if (LoginByFingerprintActivity.loginActivity != null) {
                        LoginByFingerprintActivity.loginActivity.finish();
                    }
                    String checkFailed = FingerprintActivity.this.getResources().getString(R.string.act_check_fingerprint_error);
                    ToastTool.showToast(FingerprintActivity.this ,checkFailed);
                } else {
                    mFingerprintIdentify.resumeIdentify();
                    ToastTool.showToast(FingerprintActivity.this ,FingerprintActivity.this.getResources().getString(R.string.act_check_fingerprint_failed));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                if (mFingerprintIdentify != null) {
                    mFingerprintIdentify.cancelIdentify();
                    mFingerprintIdentify = null;
                }
                // Cleared here so the static no longer points to a closing screen. The session has
                // already been released just above.
                fingerprint = null;
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override  
    protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);  
        // setIntent lets initView read the flag from the new extras rather than from the first
        // launch.
        setIntent(intent);
        fingerprint = this;
        // initView starts a new identify session: the running one ends first.
        if (mFingerprintIdentify != null) {
            mFingerprintIdentify.cancelIdentify();
        }
        this.initView();
        
    }  

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as handled and does nothing. Every other key returns false without
        // reaching the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statics are this screen's only while it is the latest one.
        if (fingerprint == this) {
            fingerprint = null;
            if (mFingerprintIdentify != null) {
                mFingerprintIdentify.cancelIdentify();
                mFingerprintIdentify = null;
            }
        }
    }
}
