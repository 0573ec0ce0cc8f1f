/*
 * Checks the user's answer to the stored safety question so that a forgotten PIN or gesture can be
 * reset. initView loads the single OtpSafe record through the safe service and shows its question
 * after passing it through OtpHelper.getQuestionLang. anserOK reads the typed answer, looks at the
 * answer retry count in OtpConfig, and asks OtpHelper to recover the safe password from the
 * answer. On success it stores the password, wrapped by OtpHelper, in App.safePwdTempConstant,
 * unlocks the app and opens the PIN or gesture reset screen according to the record's safe type.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;

public class CheckAnserActivity extends Activity{

    private EditText answerEt;

    private TextView questionTv;

    private ISafeService safeService;

    /**
     * Set once in initView and read in anserOK to choose which reset screen follows a correct
     * answer. It stays null when no record was found.
     */
    private OtpSafe otpSafe = null;

    /**
     * The service is created in the constructor, before onCreate runs, with this activity passed
     * in.
     */
    public CheckAnserActivity() {
        safeService = SafeFactory.getSafeInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        this.initView();
    }

    private void initView() {
        this.setContentView(R.layout.forget_pwd_answer_ques);

        this.questionTv = (TextView) this.findViewById(R.id.check_question);
        this.answerEt = (EditText) this.findViewById(R.id.check_answer);

        // The record carries both the question and the safe type. Without it there is nothing to
        // ask, so the method stops after the toast and the question view stays empty.
        otpSafe = safeService.find("1=1");
        if(!StrTool.objNotNull(otpSafe)){
            String errmsg = this.getResources().getString(R.string.act_get_safe_info_error);
            ToastTool.showToast(this , errmsg);
            return;
        }

        String question = otpSafe.getQuestion();
        // The raw stored question is not shown. Its text is whatever OtpHelper.getQuestionLang
        // returns for this context.
        String questionLang = OtpHelper.getQuestionLang(CheckAnserActivity.this, question);
        this.questionTv.setText(questionLang);

    }

    /**
     * Opens the re-activation dialog for users who cannot recall the answer. The
     * ButtonUtil.isFastClick guard means a quick double tap opens only one dialog.
     */
    public void forgetAnswer(View v) {
                 if (!ButtonUtil.isFastClick()) {
                     new CustomDialog(CheckAnserActivity.this, CustomDialog.AlertType.DIALOG_RE_ACTIVE).show();
                 }

    }

    public void anserOK(View v) {
        if (!ButtonUtil.isFastClick()) {

            String anser = this.answerEt.getText().toString();
            // An empty answer returns here, before the retry count is read or any answer is tried.
            if(!StrTool.strNotNull(anser)){
                String errmsg = this.getResources().getString(R.string.act_input_question_answer);
                ToastTool.showToast(this , errmsg);
                return;
            }
            OtpConfig otpConfig = OtpHelper.getAnswerConf(CheckAnserActivity.this);
            // A retry count of 0 shows the lock tip and stops, so no further answers are tried.
            if(otpConfig.getAnswerCurrentRetry() == 0){
                String errmsg = this.getResources().getString(R.string.act_answer_err_lock_tip);
                ToastTool.showToast(this , errmsg);
                return;
            }

            // A non-empty result means the answer recovered the safe password. An empty or null
            // result takes the wrong-answer branch below.
            String safePwd = OtpHelper.decryptSafePwd(anser , CheckAnserActivity.this);
            if(StrTool.strNotNull(safePwd)){
                // Stored in the wrapped form that ResetPinActivity unwraps with
                // OtpHelper.decryptProtecte to get the old PIN.
                App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(CheckAnserActivity.this , safePwd);
                // The answer config is reset only after a correct answer. The wrong-answer branch
                // passes the current count to checkSafeAnswer instead.
                OtpHelper.resetAnswerConf(CheckAnserActivity.this ,otpConfig);
                App.getInstance().isLocked = false;
                // safe types 1 and 3 use a PIN, the others a gesture
                if (otpSafe.getSafetype() == 1 || otpSafe.getSafetype() == 3) {
                    Intent intent = new Intent(this, ResetPinActivity.class);
                    startActivity(intent);
                } else {
                    Bundle bundle = new Bundle();
                    // Puts forward_mark "1" in the extras for CreateGesturePasswordActivity to
                    // read.
                    bundle.putString("forward_mark", "1");
                    Intent resetPwdIntent = new Intent(this, CreateGesturePasswordActivity.class);
                    resetPwdIntent.putExtras(bundle);
                    startActivity(resetPwdIntent);
                }
                // Finishing takes the question screen off the back stack, so Back from the reset
                // screen does not return here.
                this.finish();
                return;
            }else{
                // Clears the wrong answer. It then shows the message OtpHelper.checkSafeAnswer
                // builds from the current retry count, for example for a count of 2.
                answerEt.setText("");
                String msg = OtpHelper.checkSafeAnswer(CheckAnserActivity.this , otpConfig.getAnswerCurrentRetry());
                ToastTool.showToast(this , msg);
            }
        }

    }

    public void goback(View v) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch no view consumed hides the soft keyboard. Only ACTION_DOWN counts, and a null
        // focus or window token is skipped.
        InputMethodManager mInputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null){
                mInputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


}
