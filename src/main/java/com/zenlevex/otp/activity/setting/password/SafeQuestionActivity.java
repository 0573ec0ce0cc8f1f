/*
 * Lets the user pick a security question from a spinner filled from the questions array resource,
 * type an answer, and store both on the safe record that safeService.find("1=1") returns. The
 * answer is passed through OtpHelper.encryptSafePwd before it is stored. initView reads the launch
 * extras (mark, flag, isFirstPin) and the closemark value from the closemark preferences.
 * setSafeQues, the on-screen back button and the hardware back key then route the user onward from
 * those values. The save and on-screen back paths write closemark back to 0 unless isFirstPin is
 * set or mark is fingerPrint, and the hardware back key always writes 0, so the value left by the
 * calling screen is used only once.
 */
package com.zenlevex.otp.activity.setting.password;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.DialogUtils;

public class SafeQuestionActivity extends BaseActivity {

    private Spinner spinner;
    private EditText answerEt;
    /**
     * Text of the spinner entry picked last; SpinnerXMLSelectedListener writes it and setSafeQues
     * saves it as the question.
     */
    private String question;
    /**
     * Created while the activity object is being constructed, before onCreate runs; used to read
     * and update the safe record.
     */
    private ISafeService safeService = SafeFactory.getSafeInstance(this);
    private ArrayAdapter<CharSequence> adapter;
    private String mark;
    private String flag;
    /**
     * Position of the selected spinner entry; 0 counts as no question chosen, so setSafeQues
     * refuses to save until another entry is picked.
     */
    private int index = 0;
    /**
     * Copy of the closemark preference taken in initView; later writes of 0 to the preference do
     * not change this field, so routing here still sees the value the caller left.
     */
    private int closemark;
    /**
     * When true, every exit from this screen goes to CustomMenuTabActivity and skips the closemark
     * routing.
     */
    private boolean isFirstPIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().addActiveList(this);

        initView();

    }

    private void initView() {

        setContentView(R.layout.set_safe_question);

        spinner = (Spinner) findViewById(R.id.safe_questions);
        answerEt = (EditText) findViewById(R.id.safe_question_answer);

        // 获取下拉列表内容，在资源文件中配置
        adapter = ArrayAdapter.createFromResource(this,
                R.array.questions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // question and index are only filled through this listener; without it index stays 0 and
        // every save is refused.
        spinner.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
        spinner.setVisibility(View.VISIBLE);

        // getExtras() is used directly, so the intent that starts this screen must carry extras.
        mark = getIntent().getExtras().getString("mark");

        flag = getIntent().getExtras().getString("flag");

        SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);

        // Defaults to 0 when the preference was never written, which routes back to
        // SafeOpenHandPwdActivity.
        closemark = sp.getInt("closemark", 0);

        isFirstPIN = getIntent().getExtras().getBoolean("isFirstPin", false);

    }

    /**
     * Click handler that ignores rapid repeat clicks through ButtonUtil.isFastClick. It needs a
     * chosen question and a non-empty answer, then updates the stored safe record and navigates.
     * If no safe record exists, nothing is saved and an error toast is shown.
     */
    public void setSafeQues(View view) {
        if (!ButtonUtil.isFastClick()) {
            this.answerEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (index == 0) {
                DialogUtils.showMsgDialog(SafeQuestionActivity.this, getResources().getString(R.string.set_question_select));
                return;
            }

            String answer = answerEt.getText().toString();
            if (StrTool.strNotNull(answer)) {
                // The "1=1" condition matches any row, so whichever safe record the service
                // returns is updated; the question is stored only if one exists.
                OtpSafe safe = safeService.find("1=1");
                if (StrTool.objNotNull(safe)) {
                    safe.setQuestion(question);
                    // Only the encrypted form of the answer goes into the record.
                    safe.setAnswer(OtpHelper.encryptSafePwd(answer, this));
                    safeService.setSafeQuestion(safe);

                    // First-PIN setup returns straight to the main tab screen, skipping the
                    // success toast and leaving the closemark preference untouched.
                    if (isFirstPIN) {
                        startActivity(new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class));
                        OtpHelper.finishActivity();
                        return;
                    } else {
                        // A mark of fingerPrint sends the user on to fingerprint creation; the
                        // closemark preference is not reset on this path.
                        if (StrTool.strEquals(mark, "fingerPrint")) {
                            Intent it = new Intent(SafeQuestionActivity.this, CreateFingerActivity.class);
                            startActivity(it);
                            OtpHelper.finishActivity();
                        } else {
                            // Reset the preference before routing so the next reader starts from
                            // 0; the branches below still test the copy held in the closemark
                            // field.
                            SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("closemark", 0);
                            editor.commit();
                            if (closemark == 0) {
                                Intent it = new Intent(SafeQuestionActivity.this, SafeOpenHandPwdActivity.class);
                                startActivity(it);
                                OtpHelper.finishActivity();
                            } else if (closemark == 3) {
                                App.getInstance().modifySuccConstant = 1;
                                Intent it = new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class);
                                startActivity(it);
                                OtpHelper.finishActivity();
                            } else if (closemark == 1) {
                                if (StrTool.strNotNull(flag)) {
                                    if (StrTool.strEquals("0", flag)) {
                                        OtpHelper.finishActivity();
                                        startActivity(new Intent(SafeQuestionActivity.this, SafePinCodeActivity.class));
                                    } else {
                                        OtpHelper.finishActivity();
                                        startActivity(new Intent(SafeQuestionActivity.this, SetOpenHandPwdActivity.class));
                                    }
                                }
                            } else {
                                if (StrTool.strNotNull(flag)) {
                                    if (StrTool.strEquals("0", flag)) {
                                        OtpHelper.finishActivity();
                                        startActivity(new Intent(SafeQuestionActivity.this, SafePinCodeActivity.class));
                                    } else {
                                        OtpHelper.finishActivity();
                                        startActivity(new Intent(SafeQuestionActivity.this, SetOpenHandPwdActivity.class));
                                    }
                                }
                            }

                            finish();
                        }
                    }
                    // Reached by every successful save except the first-PIN one, so the success
                    // toast appears after the next screen has already been started.
                    ToastTool.showToast(SafeQuestionActivity.this, getResources().getString(R.string.act_set_safe_qeustion_succ));

                    finish();
                } else {
                    ToastTool.showToast(SafeQuestionActivity.this, getResources().getString(R.string.act_set_safe_qeustion_error));
                }
            } else {
                DialogUtils.showMsgDialog(SafeQuestionActivity.this, getResources().getString(R.string.act_answer_is_not_null));
            }
        }
    }

    /**
     * On-screen back button: mirrors the save routing without saving anything. Only closemark 2
     * uses the flag-based choice here, so closemark 1 or other unlisted values simply close this
     * screen.
     */
    @Override
    public void back(View v) {
        if (isFirstPIN) {
            startActivity(new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class));
            OtpHelper.finishActivity();
        } else {
            if (StrTool.strEquals(mark, "fingerPrint")) {
                Intent it = new Intent(SafeQuestionActivity.this, CreateFingerActivity.class);
                startActivity(it);
                OtpHelper.finishActivity();

                // The fingerprint path finishes and returns early; every other path reaches the
                // finish call at the end.
                finish();
                return;
            } else {
                SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("closemark", 0);
                editor.commit();
                if (closemark == 0) {
                    Intent it = new Intent(SafeQuestionActivity.this, SafeOpenHandPwdActivity.class);
                    startActivity(it);
                    OtpHelper.finishActivity();
                } else if (closemark == 3) {
                    App.getInstance().modifySuccConstant = 1;
                    Intent it = new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class);
                    startActivity(it);
                    OtpHelper.finishActivity();
                } else if (closemark == 2) {
                    if (StrTool.strNotNull(flag)) {
                        if (StrTool.strEquals("0", flag)) {
                            OtpHelper.finishActivity();
                            startActivity(new Intent(SafeQuestionActivity.this, SafePinCodeActivity.class));
                        } else {
                            OtpHelper.finishActivity();
                            startActivity(new Intent(SafeQuestionActivity.this, SetOpenHandPwdActivity.class));
                        }
                    }
                }
            }
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hardware back resets the closemark preference even during first-PIN setup. It routes only
     * for first PIN, closemark 0 and closemark 3, and never consults mark or flag; other keys go
     * straight to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("closemark", 0);
            editor.commit();
            if (isFirstPIN) {
                startActivity(new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class));
                OtpHelper.finishActivity();
            } else {
                if (closemark == 0) {
                    Intent it = new Intent(SafeQuestionActivity.this, SafeOpenHandPwdActivity.class);
                    startActivity(it);
                    OtpHelper.finishActivity();
                } else if (closemark == 3) {
                    App.getInstance().modifySuccConstant = 1;
                    Intent it = new Intent(SafeQuestionActivity.this, CustomMenuTabActivity.class);
                    startActivity(it);
                    OtpHelper.finishActivity();
                }
            }
            finish();
        }
        // The back event is still handed to the superclass after this screen has been finished.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps question and index in step with the spinner; onNothingSelected leaves the previous
     * values in place.
     */
    class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Each adapter item is a CharSequence loaded from the resource array, cast to String
            // here.
            question = (String) adapter.getItem(position);
            index = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
