/*
 * Sets a new PIN once the old one is known, for example after CheckAnserActivity accepts the
 * safety answer. resetPin validates both entries and opens a database transaction. Inside it,
 * resetPin recovers the old PIN from App.safePwdTempConstant and passes the old and new PIN to
 * OtpHelper.encryptTknPubkey. It then replaces App's wrapped password and saves the new PIN and
 * its checksum on the OtpSafe record. Finally it writes the "closemark" preference and opens a
 * non-cancelable dialog for setting the safety question, so this screen depends on an earlier step
 * having filled App.safePwdTempConstant.
 */
package com.zenlevex.otp.activity.setting.password;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.DialogUtils;

public class ResetPinActivity extends BaseActivity {

    private Button resetPin;
    private EditText newpinEt;
    private EditText confnewpinEt;
    private ISafeService safeService;
    /**
     * Filled only inside resetPin from the safe service; null until then.
     */
    private OtpSafe otpSafe = null;

    public ResetPinActivity(){
        safeService = SafeFactory.getSafeInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        this.initView();
    }

    private void initView(){
        this.setContentView(R.layout.reset_pin);

        this.newpinEt = (EditText) this.findViewById(R.id.re_new_pin);
        this.confnewpinEt = (EditText) this.findViewById(R.id.re_conf_new_pin);
        this.resetPin = (Button) this.findViewById(R.id.resetPin);

        // Both fields get a 32-character length filter, which matches the upper bound checked
        // again in resetPin.
        AddFilter.lengthFilter(this,newpinEt,32,getResources().getString(R.string.act_pin_length_tip));
        AddFilter.lengthFilter(this,confnewpinEt,32,getResources().getString(R.string.act_pin_length_tip));

    }

    public void resetPin(View v){
        if (!ButtonUtil.isFastClick()) {
            // Removes any icons left in the fields by an earlier attempt before validating again.
            this.newpinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            this.confnewpinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            String newpin = this.newpinEt.getText().toString();
            String confnewpin = this.confnewpinEt.getText().toString();

            // The checks run in order and stop at the first failure, each showing its own dialog:
            // new PIN present, length 4 to 32, confirmation present, both entries equal. For
            // example, "123" fails the length check before the confirmation is looked at.
            if(!StrTool.strNoTrim(newpin)){
                String errmsg = this.getResources().getString(R.string.act_input_new_pin_tip);
                DialogUtils.showMsgDialog(this, errmsg);
                return;
            }
            if(newpin.length() < 4 || newpin.length() > 32){
                String errmsg = this.getResources().getString(R.string.act_input_new_pin_len_err);
                DialogUtils.showMsgDialog(this, errmsg);
                return;
            }

            if(!StrTool.strNoTrim(confnewpin)){
                String errmsg = this.getResources().getString(R.string.act_input_conf_new_pin_tip);
                DialogUtils.showMsgDialog(this, errmsg);
                return;
            }
            // The two entries are compared with StrTool.strNoTrimEquals rather than String.equals.
            if(!StrTool.strNoTrimEquals(newpin,confnewpin)){
                String errmsg = this.getResources().getString(R.string.act_two_pin_not_consistent);
                DialogUtils.showMsgDialog(this, errmsg);
                return;
            }

            SQLiteDatabase db = SQLiteHelper.getInstance(this).getReadableDatabase();
            try{
                db.beginTransaction();

                // The old PIN comes from the wrapped copy held in App, not from anything typed on
                // this screen.
                String oldPin = OtpHelper.decryptProtecte(this, App.getInstance().safePwdTempConstant);
                OtpHelper.encryptTknPubkey(oldPin , newpin , this);

                // Kept in the same wrapped form the answer and fingerprint screens use, so later
                // steps read the new PIN through decryptProtecte.
                App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this , newpin);
                otpSafe = safeService.find("1=1");
                otpSafe.setSafepwd(newpin);
                // The checksum saved beside the PIN is computed from the new PIN by
                // OtpHelper.getSafePwdSha1, so the two stay consistent.
                otpSafe.setChecksumkey(OtpHelper.getSafePwdSha1(newpin ,this));
                safeService.updateSafeObj(otpSafe);

                String suc = this.getResources().getString(R.string.act_reset_pin_success);
                ToastTool.showToast(this, suc);

                SharedPreferences markAct = this.getSharedPreferences("closemark", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedata = markAct.edit();
                // Stores 3 under "closemark" with a synchronous commit.
                sharedata.putInt("closemark", 3);
                sharedata.commit();

                // The dialog opens before setTransactionSuccessful. It cannot be cancelled or
                // closed by touching outside, so the user goes on to set the safety question.
                CustomDialog dialog = new CustomDialog(this , CustomDialog.AlertType.DIALOG_SET_SAFE_QUES ,"2");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                db.setTransactionSuccessful();
            }catch (Exception e){
                String error = this.getResources().getString(R.string.act_reset_pin_error);
                ToastTool.showToast(this, error);
            }finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void back(View v) {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and returns true, so the default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
