/*
 * Settings hub for the gesture unlock password. initView shows either a modify-question row or a
 * set-question row, depending on whether the stored safe record already has a question, and each
 * click handler opens a dialog or another screen. Most handlers start
 * UnlockGesturePasswordActivity, each passing its own checkpwd_mark code in the extras. The
 * question handlers first write closemark 2 to the closemark preferences, the value
 * SafeQuestionActivity reads to decide where to go after saving or going back. Back navigation
 * always closes this screen and opens SafeOpenHandPwdActivity in its place.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.UnlockGesturePasswordActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.CustomDialog;

public class SetOpenHandPwdActivity extends BaseActivity {
    /**
     * 修改密码问题
     **/
    private RelativeLayout modifySafeQ;
    /**
     * 设置密码问题
     **/
    private RelativeLayout setSafeQ;
    /**
     * Built while the activity object is being constructed, before onCreate runs.
     */
    private ISafeService safeService=SafeFactory.getSafeInstance(this);

    /**
     * Holds the most recently created instance. It is assigned in onCreate and cleared when that
     * instance is destroyed.
     */
    public static Activity hPwdActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().addActiveList(this);

        hPwdActivity = this;
        initView();

    }

    private void initView() {
        setContentView(R.layout.set_open_handpwd_page);

        modifySafeQ = (RelativeLayout) findViewById(R.id.btn_handle_modify_safe_ques);
        setSafeQ = (RelativeLayout) findViewById(R.id.btn_handle_set_safe_ques);

        // The "1=1" condition matches any row; a missing record and an empty question both count
        // as no question set.
        OtpSafe safe = safeService.find("1=1");

        if (StrTool.objNotNull(safe) && StrTool.strNotNull(safe.getQuestion())) {
            modifySafeQ.setVisibility(View.VISIBLE);
        } else {
            setSafeQ.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the set-safe-question dialog without writing closemark first, unlike modifyQues and
     * setHSafeQues.
     */
    public void okRl(View v) {
        new CustomDialog(SetOpenHandPwdActivity.this, CustomDialog.AlertType.DIALOG_SET_SAFE_QUES).show();
    }

    public void modifyHPwd(View v) {
        // Like the other handlers here, ignores rapid repeat clicks and sends checkpwd_mark "2" to
        // the gesture screen.
        if (!ButtonUtil.isFastClick()) {
            Bundle bundle = new Bundle();                                             //建立包裹

            bundle.putString("checkpwd_mark", "2");                                                //把数据装到包裹里
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Stores closemark 2 before showing the modify-question dialog, so the question screen, if
     * reached, chooses its next screen from its flag extra.
     */
    public void modifyQues(View v) {
        if (!ButtonUtil.isFastClick()) {
            SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("closemark", 2);
            editor.commit();
            new CustomDialog(SetOpenHandPwdActivity.this, CustomDialog.AlertType.DIALOG_HANDLE_MODIFY_QUES).show();
        }
    }

    /**
     * Writes the same closemark as modifyQues, but goes through UnlockGesturePasswordActivity with
     * checkpwd_mark "6" instead of opening a dialog.
     */
    public void setHSafeQues(View v) {
        if (!ButtonUtil.isFastClick()) {
            SharedPreferences sp = getSharedPreferences("closemark", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("closemark", 2);
            editor.commit();

            Bundle bundle = new Bundle();                                             //建立包裹
            bundle.putString("checkpwd_mark", "6");                                                //把数据装到包裹里
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    public void disableHPwd(View v) {
        if (!ButtonUtil.isFastClick()) {
            Bundle bundle = new Bundle();                                             //建立包裹

            bundle.putString("checkpwd_mark", "3");                                                //把数据装到包裹里
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);

            intent.putExtras(bundle);
            startActivity(intent);
        }

    }

    /**
     * 修改开锁码的函数
     *
     * @param v
     */
    public void changeLock(View v) {
        // Asks for confirmation first; only the positive button starts
        // UnlockGesturePasswordActivity, with checkpwd_mark "4" and an extra mark of "1".
        if (!ButtonUtil.isFastClick()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.act_tip).setMessage(R.string.act_set_safe_pin_tip);

            builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {                                        //确定键监听器
                    Bundle bundle = new Bundle();                                             //建立包裹

                    bundle.putString("checkpwd_mark", "4");                                                //把数据装到包裹里
                    bundle.putString("mark", "1");                                                //把数据装到包裹里

                    Intent intent = new Intent(SetOpenHandPwdActivity.this, UnlockGesturePasswordActivity.class);

                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });
            // The negative listener does nothing, so Cancel only closes the dialog.
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {

                }
            });

            builder.show();
        }

    }

    /**
     * 开锁设置界面
     *
     * @param v
     */
    public void unlockSetting(View v) {
        if (!ButtonUtil.isFastClick()) {
            startActivity(new Intent(this, SetUnLockActivity.class));
        }
    }

    /**
     * Closes this screen and opens SafeOpenHandPwdActivity in its place; the hardware back key in
     * onKeyDown does the same.
     */
    @Override
    public void back(View v) {
        finish();
        startActivity(new Intent(SetOpenHandPwdActivity.this, SafeOpenHandPwdActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startActivity(new Intent(SetOpenHandPwdActivity.this, SafeOpenHandPwdActivity.class));
        }
        // The back event is still handed to the superclass after the replacement screen has been
        // started.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear the reference only if it still points at this instance, so destroying an older
        // instance does not wipe out a newer one's reference.
        if (hPwdActivity == this) {
            hPwdActivity = null;
        }
    }
}
