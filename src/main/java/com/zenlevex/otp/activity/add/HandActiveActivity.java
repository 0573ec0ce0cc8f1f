/*
 * Collects a token number, an activation password and a 25-digit activation code shown in groups
 * of five, checks them on the device, verifies them with OTPMobileAPI.verifyAC, then on a worker
 * thread reads the token's expiry, type and counter and stores a new Token record. ok drives the
 * whole flow: it validates input, reads the UDID and the stored token numbers, builds the shared
 * tipDialog and starts the worker either at once or after a confirmation dialog when the token
 * number is already stored. The worker reports only through sendMessageInfo, which posts to
 * mHandler so that dialogs appear on the main thread and only while isActivityRun is true. A "0"
 * result rewires the tip's OK button to open SetTokenNameActivity.
 */
package com.zenlevex.otp.activity.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.util.List;

/**
 * 手动激活界面
 */
public class HandActiveActivity extends BaseActivity {

    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private IUserService userService = UserFactory.getUserInstance(this);
    private EditText actTknEt;
    private EditText actPwdEt;
    private EditText actCodeEt;
    /**
     * These three values are written by ok and then read by the worker thread and the dialog
     * callbacks, so they must stay unchanged while an activation runs.
     */
    private String actToken;
    private String actPwd;
    private String actCode;
    /**
     * Token numbers already stored, read once per ok call; if it contains actToken, activation
     * replaces that token instead of adding a new one.
     */
    private List<String> tokenList;
    private Button btnOk;
    //用于在主线程弹出提示框
    private Handler mHandler = new Handler();
    //线程等待的进度框
    private ProgressDialog waitDialog = null;
    //激活结果提示框
    AlertDialog.Builder tipDialog = null;
    /**
     * Filled by ok before verifyAC is called; if reading it throws, activation stops with a toast.
     */
    private String udid = null;
    private String safepin;
    /**
     * Activity是否仍在运行，销毁后不再弹出提示框
     */
    private boolean isActivityRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        this.initView();
    }

    private void initView() {
        this.setContentView(R.layout.hand_activate_page);
        this.actTknEt = (EditText) findViewById(R.id.act_token);
        this.actPwdEt = (EditText) findViewById(R.id.act_pwd);
        this.actCodeEt = (EditText) findViewById(R.id.act_code);
        this.btnOk = (Button) findViewById(R.id.btn_sure);
        this.actPwdEt.setTypeface(Typeface.DEFAULT);
        this.actPwdEt.setTransformationMethod(new PasswordTransformationMethod());
        // Reformats the code field on each edit so that a space follows every five digits, and
        // keeps the caret near where the user was typing.
        actCodeEt.addTextChangedListener(new TextWatcher() {
            // index and blength hold the caret position and the text length from just before the
            // edit; onTextChanged uses them to place the caret again.
            int index = 0;
            String tempStr = "";
            int blength = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is detached while the text is rewritten, because each setText would
                // otherwise call onTextChanged again.
                actCodeEt.removeTextChangedListener(this);
                String str = actCodeEt.getText().toString();
                actCodeEt.setText("");
                //每5位数字后插入空格
                str = str.replaceAll(" ", "").replaceAll("\\d{5}(?!$)", "$0 ");
                // A full 25-digit code becomes 25 digits plus 4 spaces, which is 29 characters, so
                // the 32-character cap never cuts off a valid code.
                if (str.length() > 32) {
                    str = str.substring(0, 32);
                }
                actCodeEt.setText(str);
                // The caret moves by the change in length: typing a sixth digit after "12345"
                // (length 5, caret 5) gives "12345 6" (length 7), so the selection is 7 - 5 + 5 =
                // 7, at the end.
                int selection = str.length() - blength + index;
                // Deleting a lot of text can make the computed position negative, so it is clamped
                // to the start.
                if (selection < 0) {
                    selection = 0;
                }
                actCodeEt.setSelection(selection);
                actCodeEt.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the caret and the old text before the change; only the length of that text
                // is used later.
                index = actCodeEt.getSelectionStart();
                tempStr = s.toString();
                if (s == null && s == "") {
                    return;
                }
                blength = tempStr.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void ok(View view) {
        // Repeated fast taps are ignored so that one activation cannot start twice.
        if (ButtonUtil.isFastClick()) {
            return;
        }
        this.actToken = this.actTknEt.getText().toString();
        this.actPwd = this.actPwdEt.getText().toString();
        // The spaces added by the watcher are removed, so the length check and the API calls see
        // digits only.
        this.actCode = this.actCodeEt.getText().toString().replaceAll(" ", "");
        // Fields are checked in order (token number, password, code); the first empty one shows a
        // toast and stops the flow.
        if (!StrTool.strNotNull(this.actToken)) {
            ToastTool.showToast(this, getResources().getString(R.string.act_input_tkn_num));
            return;
        }
        if (!StrTool.strNotNull(this.actPwd)) {
            ToastTool.showToast(this, getResources().getString(R.string.act_input_active_pwd));
            return;
        }
        if (!StrTool.strNotNull(this.actCode)) {
            ToastTool.showToast(this, getResources().getString(R.string.act_input_active_code));
            return;
        }
        // After spaces are removed, the code must be exactly 25 characters long.
        if (this.actCode.length() != 25) {
            ToastTool.showToast(this, getResources().getString(R.string.act_act_code_lenth_tip));
            return;
        }
        try {
            this.udid = OtpHelper.getUdid(this);
        } catch (Exception e) {
            //如果取不到UDID，此时不能激活直接退出
            ToastTool.showToast(this, getResources().getString(R.string.act_init_udid_error));
            return;
        }
        this.safepin = OtpHelper.getSafePin(this);
        // Loaded here so that the confirmation check below and the worker thread use the same
        // list.
        this.tokenList = OtpHelper.tokenList(this);
        //提示框
        this.tipDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.act_important_notice)
                .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HandActiveActivity.this.btnOk.setClickable(true);
                    }
                });
        try {
            // The progress dialog is shown before verification; on a non-zero result or an
            // exception, sendMessageInfo dismisses it and shows the error text instead.
            waitDialog = ProgressDialog.show(this, getResources().getString(R.string.act_just_a_moment),
                    getResources().getString(R.string.act_is_activated), true);
            // verifyAC runs on the main thread, and only a return value of 0 lets activation go
            // on.
            int rv = OTPMobileAPI.verifyAC(this.actCode, this.actPwd, this.actToken, this.udid);
            if (rv != 0) {
                this.sendMessageInfo("-2", getResources().getString(R.string.act_actCode_error));
                return;
            }
        } catch (Exception e) {
            try {
                this.sendMessageInfo("-2", getResources().getString(R.string.act_active_error));
                return;
            } catch (Exception ignored) {
            }
        }
        //子线程
        Thread downThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Current time in milliseconds shifted by the stored drift, which is
                    // multiplied by 1000 and so is taken as seconds.
                    long driftTime = System.currentTimeMillis() + OtpHelper.getDriftTime(HandActiveActivity.this) * 1000l;
                    Token tkn = null;
                    long exp = 0;

                    OTPMInt rslt = new OTPMInt();
                    // The same OTPMInt receives each attribute read below, so rslt.value always
                    // holds the latest result.
                    int ret = OTPMobileAPI.getTokenAttr(HandActiveActivity.this.actCode, HandActiveActivity.this.actPwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, rslt);
                    if (ret != 0) {
                        HandActiveActivity.this.sendMessageInfo("2", HandActiveActivity.this.getResources().getString(R.string.act_get_token_info_error));
                    } else {
                        // The expiry value is taken as seconds: with an expiry of 1000 and a
                        // shifted time of 999000 ms, exp is 1000 ms, so activation continues; a
                        // result of 0 or less stops it as expired.
                        exp = rslt.value * 1000l - driftTime;
                        if (exp <= 0) {
                            HandActiveActivity.this.sendMessageInfo("-3", HandActiveActivity.this.getResources().getString(R.string.act_active_tkn_expire_tip));
                            return;
                        }
                        // The token's display name starts out equal to its number;
                        // SetTokenNameActivity may change it later.
                        tkn = new Token();
                        tkn.setToken(HandActiveActivity.this.actToken);
                        tkn.setTknname(HandActiveActivity.this.actToken);
                        tkn.setActCode(HandActiveActivity.this.actCode);
                        tkn.setActPwd(HandActiveActivity.this.actPwd);
                        tkn.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);
                        ret = OTPMobileAPI.getTokenAttr(HandActiveActivity.this.actCode, HandActiveActivity.this.actPwd, Constant.OTPM_TOKEN_ATTR_TYPE, rslt);
                        //获取令牌类型，类型为0时读取计数器值
                        if (ret == 0) {
                            // When the type attribute is 0, the counter is read and stored as
                            // authnum; for any other type, authnum is set to 0.
                            if (rslt.value == 0) {
                                ret = OTPMobileAPI.getTokenAttr(HandActiveActivity.this.actCode, HandActiveActivity.this.actPwd, Constant.OTPM_TOKEN_ATTR_COUNTER, rslt);
                                if (ret != 0) {
                                    HandActiveActivity.this.sendMessageInfo("2", HandActiveActivity.this.getResources().getString(R.string.act_get_token_info_error));
                                    return;
                                }
                                tkn.setAuthnum(rslt.value);
                            } else {
                                tkn.setAuthnum(0);
                            }
                            // When the token number is already stored, the old row is deleted
                            // before the new one is inserted, and any User whose tokenName matches
                            // is deleted too.
                            if (StrTool.listNotNull(HandActiveActivity.this.tokenList) && HandActiveActivity.this.tokenList.contains(HandActiveActivity.this.actToken)) {
                                HandActiveActivity.this.tokenService.deleteTkn(tkn.getToken());
                                HandActiveActivity.this.tokenService.insert(tkn);
                                // Single quotes are doubled so that the token number stays inside
                                // the SQL string literal.
                                String usercond = "tokenName='" + HandActiveActivity.this.actToken.replace("'", "''") + "'";
                                User user = HandActiveActivity.this.userService.selectUser(usercond);
                                if (StrTool.objNotNull(user)) {
                                    HandActiveActivity.this.userService.delete(user);
                                }
                            } else {
                                HandActiveActivity.this.tokenService.insert(tkn);
                            }
                            HandActiveActivity.this.sendMessageInfo("0", HandActiveActivity.this.getResources().getString(R.string.act_active_success));
                        } else {
                            HandActiveActivity.this.sendMessageInfo("2", HandActiveActivity.this.getResources().getString(R.string.act_get_token_info_error));
                        }
                    }
                } catch (Exception e) {
                    try {
                        HandActiveActivity.this.sendMessageInfo("-1", HandActiveActivity.this.getResources().getString(R.string.act_active_error));
                    } catch (Exception ignored) {
                    }
                } finally {
                    // Runs on success, on failure and on early return, so the progress dialog is
                    // dismissed in every case.
                    HandActiveActivity.this.waitDialog.dismiss();
                }
            }
        };
        // When the token number is already stored, the user must confirm replacing it; the worker
        // starts only after OK.
        if (StrTool.listNotNull(this.tokenList) && this.tokenList.contains(this.actToken)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(R.string.act_important).setMessage(R.string.act_active_tkn_tip);
            dialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // waitDialog was already set earlier in ok, so a new progress dialog is
                    // created only if it is still null.
                    if (waitDialog == null) {
                        waitDialog = ProgressDialog.show(HandActiveActivity.this, getResources().getString(R.string.act_just_a_moment),
                                getResources().getString(R.string.act_is_activated), true);
                    }
                    downThread.start();
                }
            });
            dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling dismisses the progress dialog, and the worker thread is never
                    // started.
                    waitDialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            if (this.waitDialog == null) {
                waitDialog = ProgressDialog.show(this, getResources().getString(R.string.act_just_a_moment),
                        getResources().getString(R.string.act_is_activated), true);
            }
            downThread.start();
        }
    }

    /**
     * Only the result "0" is treated differently from the other codes; any other code keeps the
     * default OK button. Callable from the worker thread because the dialog itself is shown
     * through mHandler.
     */
    private void sendMessageInfo(String result, final String message) throws Exception {
        if ("0".equals(result)) {
            // On success, OK opens SetTokenNameActivity with the token number under "tokenNum" and
            // closes this screen.
            this.tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tokenNum", HandActiveActivity.this.actToken);
                    Intent intent = new Intent(HandActiveActivity.this, SetTokenNameActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    HandActiveActivity.this.finish();
                }
            });
            this.tipDialog.setCancelable(false);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // After onDestroy, posted results are dropped so that no dialog is shown on a
                // screen that is gone.
                if (HandActiveActivity.this.isActivityRun) {
                    HandActiveActivity.this.waitDialog.dismiss();
                    HandActiveActivity.this.tipDialog.setMessage(message);
                    HandActiveActivity.this.tipDialog.setCancelable(false);
                    HandActiveActivity.this.tipDialog.show();
                }
            }
        });
    }

    /**
     * Clears all three input fields.
     */
    public void reset(View view) {
        this.actPwdEt.setText("");
        this.actCodeEt.setText("");
        this.actTknEt.setText("");
        this.actTknEt.setFocusable(true);
    }

    @Override
    public void back(View view) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy so that any pending sendMessageInfo post no longer shows
        // dialogs.
        this.isActivityRun = false;
    }

}
