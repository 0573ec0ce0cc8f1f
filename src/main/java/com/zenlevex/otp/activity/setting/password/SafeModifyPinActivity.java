/*
 * Lets the user replace the current PIN after an earlier screen has supplied the old one as the
 * "oldpin" extra. initView reads that extra and caps both fields at 32 characters. modifyPin
 * validates the two entries, re-encrypts stored token data from the old PIN to the new one through
 * OtpHelper, refreshes the app-wide protected copy of the PIN, and rewrites the safe row's
 * password and checksum. On success it writes closemark 2 and shows an uncancelable dialog about
 * security questions.
 */
package com.zenlevex.otp.activity.setting.password;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import com.zenlevex.otp.utils.KeyBoardTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;

public class SafeModifyPinActivity extends BaseActivity {
	
	/**
	 * Created at field initialisation with this activity as context; modifyPin uses it for find
	 * and updateSafeObj.
	 */
	private ISafeService safeService = SafeFactory.getSafeInstance(this);
	private EditText newPinEt; //新设置PIN码
	private EditText confPinEt; //再次输入PIN码
	private Button modifyPin;
	/**
	 * Holds the old PIN from the launching intent, which encryptTknPubkey needs as the key to
	 * re-encrypt from.
	 */
	private String oldpin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		initView();
	}
	
	private void initView(){
		setContentView(R.layout.safe_modify_pincode_page);
		newPinEt = (EditText) findViewById(R.id.new_pin);
		confPinEt = (EditText) findViewById(R.id.conf_new_pin);
		modifyPin = (Button) findViewById(R.id.modifyPin);
		// getExtras() must be non-null here, so this activity must always be started with an
		// "oldpin" extra.
		oldpin=this.getIntent().getExtras().getString("oldpin");
		
		//新设置PIN码限制最大32字节
		AddFilter.lengthFilter(this, newPinEt, 32, getResources().getString(R.string.act_pin_length_tip));
		AddFilter.lengthFilter(this, confPinEt, 32, getResources().getString(R.string.act_pin_length_tip));
	}
	
	public void modifyPin(View v){
		// isFastClick drops rapid repeat taps, so one press runs the re-encryption once.
		if(!ButtonUtil.isFastClick()){
			KeyBoardTool.closeKeyBoard(this);
			newPinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); //消除错误效果
			confPinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); //消除错误效果
			String newPin = newPinEt.getText().toString();
			String confPin = confPinEt.getText().toString();
			// Checks run in order: new PIN present, new PIN length, confirmation present, safe row
			// exists, then the two entries match. The first failure shows its toast and returns
			// with nothing changed.
			if (!StrTool.strNoTrim(newPin)) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_new_pin_tip));
				return;
			}
			// The input filter already caps input at 32, so in practice this rejects 1 to 3
			// characters: "123" fails, "1234" passes.
			if (newPin.length() < 4 || newPin.length() > 32) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_new_pin_len_err));
				return;
			}
			if (!StrTool.strNoTrim(confPin)) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_conf_new_pin_tip));
				return;
			}

			// "1=1" matches every row, so this takes whatever single safe record find returns;
			// with none, the change stops here.
			OtpSafe safe = safeService.find("1=1");
			if(!StrTool.objNotNull(safe)){
				ToastTool.showToast(this,
						getResources().getString(R.string.act_modify_pin_error));
				return;
			}
			if(!StrTool.strNoTrimEquals(newPin, confPin)){
				ToastTool.showToast(this,
						getResources().getString(R.string.act_two_pin_not_consistent));
				return;
			}
			
			//开始修改PIN码
			SQLiteDatabase db = SQLiteHelper.getInstance(this).getReadableDatabase(); //获取数据库
			try{
	    		db.beginTransaction(); //启用事务
				
				// Token data, the in-memory protected PIN and the stored password and hash are all
				// switched to the new PIN inside one try block.
				OtpHelper.encryptTknPubkey(oldpin, newPin, this); //使用新的PIN码重新加密种子和公钥
				App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, newPin); //临时加密PIN码
				
				safe.setSafepwd(newPin); //更新安全盒密码
				safe.setChecksumkey(OtpHelper.getSafePwdSha1(newPin, this)); //更新PIN码SHA-1效验
				safeService.updateSafeObj(safe); //修改安全盒表PIN码相关
	
				ToastTool.showToast(this, getResources().getString(R.string.act_modify_pin_success));
				
				// Stores closemark 2 in private preferences before the question dialog opens.
				SharedPreferences settings = getSharedPreferences("closemark", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
		        editor.putInt("closemark", 2);
		        editor.commit();
		        
		        CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_SET_SAFE_QUES,"1"); //弹出询问是否设置安全问题
		        dialog.setCancelable(false); //不允许返回键关闭
		        dialog.setCanceledOnTouchOutside(false); //不允许拖动外部关闭
		        dialog.show();
		        
				// Reached only if nothing above threw; any exception skips it, so endTransaction
				// rolls the transaction back and the error toast is shown instead.
				db.setTransactionSuccessful(); //事务处理成功
	        }
	        catch(Exception e){
	        	ToastTool.showToast(this, getResources().getString(R.string.act_modify_pin_error));
	        	return;
	        }
	        finally	{
	        	db.endTransaction(); //结束事务
	        }
		}
	}
	
	@Override
	public void back(View v) {
		// Closes without saving; the typed entries are discarded.
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}

}
