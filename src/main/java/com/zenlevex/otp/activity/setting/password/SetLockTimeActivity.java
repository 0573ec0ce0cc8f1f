/*
 * Edits the check-password time held by QueryHelper: initView fills the field with the stored
 * value, and saveCheckPwdTime validates the typed text and writes it back before closing.
 */
package com.zenlevex.otp.activity.setting.password;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.DialogUtils;

/**
 * 自动锁定时间
 */
public class SetLockTimeActivity extends BaseActivity {

    private EditText lockTimeEt;
    private QueryHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        // helper must be assigned before initView, which reads the current value from it.
        helper = QueryHelper.initInstance(this);
        
        initView();
    }


    private void initView() {
        setContentView(R.layout.set_lock_time);

        lockTimeEt = (EditText) findViewById(R.id.lock_time_et);
        lockTimeEt.setText(String.valueOf(helper.getCheckPwdTime()));

        // Places the cursor after the prefilled digits so that typing appends to them.
        lockTimeEt.setSelection(lockTimeEt.getText().toString().length());
    }

    /**
     * Empty text shows the empty-field dialog; otherwise the value must parse as an int from 0 to
     * 600 inclusive. For example, "600" is saved and the screen closes, while "601", "-1" or "abc"
     * show the range dialog and keep the screen open.
     */
    public void saveCheckPwdTime(View view) {
        String lockTimeText = lockTimeEt.getText().toString();
        if (StrTool.strNotNull(lockTimeText)) {
            // Text too long for an int counts as out of range and shows the length dialog.
            int lockTime;
            try {
                lockTime = Integer.valueOf(lockTimeText);
            } catch (NumberFormatException e) {
                // -1 lies outside the accepted range, so any parse failure takes the range-dialog
                // branch.
                lockTime = -1;
            }
            if (lockTime >= 0 && lockTime <= 600) {
                helper.setCheckPwdTime(lockTime);
                ToastTool.showToast(SetLockTimeActivity.this, getResources().getString(R.string.set_lock_success));
                finish();
            } else {
                DialogUtils.showMsgDialog(SetLockTimeActivity.this, getResources().getString(R.string.set_checkpwd_time_len));
            }
        } else {
            DialogUtils.showMsgDialog(SetLockTimeActivity.this, getResources().getString(R.string.set_checkpwd_time_null));
        }
    }

    /**
     * Leaves without saving anything.
     */
    @Override
    public void back(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
