/*
 * Sets a new PIN or, when a PIN is already active, offers actions to manage it. initView chooses
 * the layout by safe type, reads optional extras, and shows either the set-question or
 * modify-question row depending on whether the stored safe has a question. createPin validates
 * both entries and, inside a database transaction, either re-encrypts token data from the PIN
 * recovered from App.safePwdTempConstant and updates the existing row with its question cleared,
 * or, with no row yet, re-encrypts from a random PIN and saves a new row. Back goes to the gesture
 * settings when mark is "1", otherwise to SafeOpenHandPwdActivity.
 */
package com.zenlevex.otp.activity.setting.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.KeyBoardTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;

public class SafePinCodeActivity extends BaseActivity {
	
	private ISafeService safeService = SafeFactory.getSafeInstance(this);
	private EditText firstPinEt; //第一次输入PIN码
	private EditText confPinEt; //再次输入PIN码
	private Button createPIN;
	private String firstPin;
	private String confPin;
	private LinearLayout initLy;
	private LinearLayout okLy;
	private QueryHelper helper = QueryHelper.initInstance(this);
	private String  colsemark = "";
	private RelativeLayout setSafeQ;
	private RelativeLayout modifySafeQ;
	/**
	 * Last CustomDialog opened, kept so onDestroy can dismiss it before the activity window goes
	 * away.
	 */
	private CustomDialog dialog = null;
	private String fingerPrintMark = null;
	private String mark = null; //mark=0,直接进入PIN页面,mark=1 手势密码页面
	/**
	 * Static handle to the live instance; onDestroy clears it only when it still points to this
	 * instance.
	 */
	public static Activity pinActivity = null;
	/**
	 * When true, the back image is hidden and the back key does not leave, so first setup must end
	 * by setting a PIN.
	 */
	private boolean firstSetPin = false; //初次打开是否直接进入设置PIN码页面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		pinActivity = this;
		initView();
	}
	
	private void initView(){
		setContentView(R.layout.safe_pincode_page);
		initLy = (LinearLayout) findViewById(R.id.init_ly);
		okLy = (LinearLayout) findViewById(R.id.ok_ly);
		createPIN = (Button) findViewById(R.id.createPin);
		ImageView safepin_back_img = (ImageView) findViewById(R.id.back_iv);
		//如果已经设置了PIN码？则修改界面显示
		if(helper.getOtpSafeType() == 1 || helper.getOtpSafeType() == 3){
			initLy.setVisibility(View.GONE);
			okLy.setVisibility(View.VISIBLE);
		}
		Bundle bundle = this.getIntent().getExtras();
		// All extras are optional; with no bundle, mark and fingerPrintMark stay null and
		// firstSetPin stays false, which sends back navigation to SafeOpenHandPwdActivity.
		if(StrTool.objNotNull(bundle)){
			colsemark = bundle.getString("closemark");
			fingerPrintMark = this.getIntent().getExtras().getString("fingerPrintMark");
			mark = this.getIntent().getExtras().getString("mark");
			firstSetPin = bundle.getBoolean("firstSetPin");
			if(firstSetPin){
				safepin_back_img.setVisibility(View.GONE);
			}
		}
		firstPinEt = (EditText) findViewById(R.id.set_first_pin);
		confPinEt = (EditText) findViewById(R.id.set_confirm_pin);
		modifySafeQ = (RelativeLayout) findViewById(R.id.btn_modify_safe_ques);
		setSafeQ  = (RelativeLayout) findViewById(R.id.btn_set_safe_ques);
		//已经存在设置了安全问题的安全盒
		OtpSafe safeObj = safeService.find("1=1");
		// A safe row with a non-empty question shows the modify row; no row, or an empty question,
		// shows the set row.
		if((StrTool.objNotNull(safeObj)) && StrTool.strNotNull(safeObj.getQuestion())){
			modifySafeQ.setVisibility(View.VISIBLE); //显示修改安全密保问题界面
		}
		else{
			setSafeQ.setVisibility(View.VISIBLE); //显示设置安全密保问题界面
		}
		//新设置PIN码限制最大32字节
		AddFilter.lengthFilter(this, firstPinEt, 32, getResources().getString(R.string.act_pin_length_tip));
		AddFilter.lengthFilter(this, confPinEt, 32, getResources().getString(R.string.act_pin_length_tip));
	}
	
	@Override
	public void back(View v) {
		// finish is called before starting the next screen; the start still happens because finish
		// only schedules the close.
		this.finish();
		if(StrTool.strEquals(mark, "1")){ //mark=1,直接返回手势密码页面
			Intent intent = new Intent(this, SetOpenHandPwdActivity.class);
			startActivity(intent);
		}
		else{
			Intent intent = new Intent(this, SafeOpenHandPwdActivity.class);
			startActivity(intent);
		}
	}
	
	public void createPin(View v){
		if(!ButtonUtil.isFastClick()){
			KeyBoardTool.closeKeyBoard(this);
			firstPinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); //消除错误效果
			confPinEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); //消除错误效果
			firstPin = firstPinEt.getText().toString();
			confPin = confPinEt.getText().toString();
			
			//检测新密码长度是否满足要求
			if (!StrTool.strNoTrim(firstPin)) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_pin_tip));
				return;
			}
			// The 32-character filter already caps input, so this effectively rejects 1 to 3
			// characters.
			if (firstPin.length() < 4 || firstPin.length() > 32) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_new_pin_len_err));
				return;
			}
			if (!StrTool.strNoTrim(confPin)) {
				ToastTool.showToast(this,
						getResources().getString(R.string.act_input_conf_pin_tip));
				return;
			}
			//开始设置PIN码
			if(!StrTool.strNoTrimEquals(firstPin, confPin)){
				ToastTool.showToast(this,
						getResources().getString(R.string.act_two_pin_not_consistent));
				return;
			}
		
			SQLiteDatabase db = SQLiteHelper.getInstance(this).getReadableDatabase(); //获取数据库
			try {
				db.beginTransaction(); //启用事务
				// An existing row means a lock was set before; the old PIN is recovered by
				// decrypting safePwdTempConstant, so that value must hold the current protected
				// PIN before this runs.
				OtpSafe safeObj = safeService.find("1=1");
				if(StrTool.objNotNull(safeObj)){
					String oldSafePin = OtpHelper.decryptProtecte(this, App.getInstance().safePwdTempConstant);
					OtpHelper.encryptTknPubkey(oldSafePin, firstPin, this); //使用新的PIN码重新加密种子
					App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, firstPin); //临时加密PIN码
					safeObj.setSafetype(1); //表示设置了PIN码
					safeObj.setSafepwd(firstPin); //设置安全盒密码
					safeObj.setChecksumkey(OtpHelper.getSafePwdSha1(firstPin, this)); //设置PIN码SHA-1效验
					// The question and answer are cleared with each new PIN, and the dialog below
					// offers to set them again.
					safeObj.setQuestion(""); //清空安全问题
					safeObj.setAnswer("");
					safeService.updateSafeObj(safeObj);
				}
				else{
					// With no safe row there is no earlier PIN, so a random one from OtpHelper is
					// passed as the old-PIN argument to encryptTknPubkey.
					String randPIN = OtpHelper.getRadomPin(this); //生成随机数
					OtpHelper.encryptTknPubkey(randPIN, firstPin, this); //使用新的PIN码重新加密种子
					App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, firstPin); //临时加密PIN码
					
					OtpSafe createSafe = new OtpSafe();
					createSafe.setSafetype(1); //表示设置了PIN码
					createSafe.setSafepwd(firstPin); //设置安全盒密码
					createSafe.setChecksumkey(OtpHelper.getSafePwdSha1(firstPin, this)); //设置PIN码SHA-1效验
					safeService.save(createSafe);
				}
					
				// Both branches show the same success toast and an uncancelable question dialog;
				// first setup uses the constructor that also receives firstSetPin.
				if(firstSetPin){
					ToastTool.showToast(this,this.getResources().getString(R.string.act_set_pin_success));
					//弹出提示设置安全密保
					dialog = new CustomDialog(this,fingerPrintMark,firstSetPin,CustomDialog.AlertType.DIALOG_SET_SAFE_QUES);
					dialog.setCancelable(false); //不允许返回键关闭
					dialog.setCanceledOnTouchOutside(false); //不允许拖动外部关闭
					dialog.show();
				}
				else{
					ToastTool.showToast(this, getResources().getString(R.string.act_set_pin_success));
					dialog = new CustomDialog(this,fingerPrintMark,CustomDialog.AlertType.DIALOG_SET_SAFE_QUES);
					dialog.setCancelable(false); //不允许返回键关闭
					dialog.setCanceledOnTouchOutside(false); //不允许拖动外部关闭
					dialog.show();
				}
				// Marked successful only after the dialog is shown; an exception anywhere above
				// skips it, so endTransaction rolls back and the error toast appears.
				db.setTransactionSuccessful(); //事务处理成功
			} 
			catch (Exception e) {
				e.printStackTrace();
				ToastTool.showToast(this, getResources().getString(R.string.act_set_pin_error));
				return;
			} finally {
				db.endTransaction(); //结束事务
			}
		}
	}
	
	public void modify(View v){
		if(!ButtonUtil.isFastClick()){
			//弹出输入PIN码窗口
			dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "1");
			dialog.show();
		}
	}
	
	public void modifyQues(View v){
		if(!ButtonUtil.isFastClick()){
			// Writes closemark 1 before the dialog opens; setSafeQues writes the same value.
			SharedPreferences settings = getSharedPreferences("closemark", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("closemark", 1);
	        editor.commit();
	        
			// Opens the question editor directly, with no PIN check first, unlike setSafeQues.
			dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_MODIFY_QUES); //弹出修改密保问题窗口
			dialog.show();
		}
	}
	
	public void setSafeQues(View v){
		if(!ButtonUtil.isFastClick()){
			SharedPreferences settings = getSharedPreferences("closemark", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("closemark", 1);
	        editor.commit();
	        
	        //弹出PIN码输入窗口
			dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "2");
			dialog.show();
		}
	}
	
	public void disenablePin(View v){
		if(!ButtonUtil.isFastClick()){
			// 弹出PIN码窗口
			dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "0");
			dialog.show();
		}
	}
	
	public void unlockSetting(View v){
		if (!ButtonUtil.isFastClick()) {
			Intent intent = new Intent(this, SetUnLockActivity.class);
			startActivity(intent);
		}
	}
	
	public void changePinLock(View v){
		if (!ButtonUtil.isFastClick()) {
			// The confirmation comes first; only OK opens the PIN check in mode "3", and cancel
			// just closes the alert.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.act_tip)
			.setMessage(R.string.act_set_safe_hpwd_tip);
			builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CustomDialog checkPinDialog = new CustomDialog(SafePinCodeActivity.this, CustomDialog.AlertType.DIALOG_CHECK_PIN, null, "3");
					checkPinDialog.show();
				}
			});
			builder.setNegativeButton(R.string.btn_cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During first setup the back key skips this block and goes only to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && !firstSetPin) { //如果已经设置过PIN码，则返回正常打开页面
			this.finish();
			if(StrTool.strEquals(mark, "1")){ //mark=1,直接返回手势密码页面
				Intent intent = new Intent(this, SetOpenHandPwdActivity.class);
				startActivity(intent);
			}
			else{
				Intent intent = new Intent(this, SafeOpenHandPwdActivity.class);
				startActivity(intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from dismiss is caught and printed, so pinActivity is still cleared and
		// super.onDestroy still runs.
		try {
			if (StrTool.objNotNull(dialog)) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
			System.out.println("dialog cancel error!");
		}
		if (pinActivity == this) {
			pinActivity = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A touch-down that no view consumed hides the soft keyboard for the focused view, if it
		// has a window token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(
				getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}
