/*
 * Shows one modal dialog whose layout and buttons are chosen by an AlertType: setting or checking
 * a security question, renaming or unbinding a token, checking a PIN or fingerprint, choosing how
 * to add push info, privacy consent, rebinding, or a waiting note. onCreate inflates the layout
 * for the type and registers this object as the click listener, and onClick dispatches on the
 * clicked view's id. Fields set by the constructor (jumpmark, flag, fingerPrintMark, isfirstPIN,
 * tokenName and the listeners) decide which screen is started next. Each type needs the
 * constructor that fills the fields its branch reads, because onCreate and onClick use them
 * without setting them. Most paths change the single safe record, the config or shared preferences
 * before starting another Activity and finishing the owning one.
 */
package com.zenlevex.otp.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.PrivacyActiviy;
import com.zenlevex.otp.activity.add.CaptureActivity;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.introduct.ScrollListener;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.LoginByPinActivity;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.activity.setting.password.CreateFingerActivity;
import com.zenlevex.otp.activity.setting.password.CreateGesturePasswordActivity;
import com.zenlevex.otp.activity.setting.password.SafeModifyPinActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SafeQuestionActivity;
import com.zenlevex.otp.activity.setting.password.SetOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.push.ServerInfoActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.fingerprint.FingerprintEnrollmentHelper;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyListener;
import com.zenlevex.otp.fingerprint.identify.FingerprintIdentify;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.service.safe.UDIDListener;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TknNameListener;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.service.user.UserListener;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.util.Locale;

/**
 * Every wired button reports to the one onClick, so the branches are told apart only by view id;
 * btn_cancel appears in the rebinding, rename and fingerprint layouts, so all three reach the same
 * cancel branch.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
	private Button btnOk;
	private CheckBox isSetSafe;
	private EditText answerEt;
	private TextView quesnameTv;
	/**
	 * Holds "0" for DIALOG_MODIFY_QUES and "1" for DIALOG_HANDLE_MODIFY_QUES; after a correct
	 * answer it becomes the "flag" extra that setIntent passes to SafeQuestionActivity.
	 */
	private String modifySQFlag;

	/**
	 * The owning Activity, used to start the next screen, to finish itself, to read preferences
	 * and to look up resources and strings.
	 */
	private Activity context;
	private String message;
	/**
	 * The type used when a constructor does not pass one.
	 */
	private AlertType type = AlertType.DIALOG_SET_SAFE_QUES;
	private ISafeService safeService = null; //安全设置

	/**
	 * Tracks the checkbox; in onClick true leads on to SafeQuestionActivity and false skips
	 * setting a question.
	 */
	private boolean checkSet = false; // 安全问题的检查变量

	private OtpSafe otpSafe = null;
	private TextView tknnameTv;

	private EditText tknnameEt;

	private TknNameListener listener = null;

	private UserListener userListener = null;

	private UDIDListener udidListener = null;

	private ScrollListener scrollListener = null;

	private EditText passwordET;

	private EditText checkOldPinEt;

	private TextView message_info;

	private String userName;

	private String tokenName;

	/**
	 * A string code set by the caller. In the PIN check "0" to "5" pick the follow-up action, in
	 * the set-question branch "1" or "2" finish the owning Activity first, and in the no-question
	 * path it is forwarded as the "closemark" extra.
	 */
	private String jumpmark = null;

	/**
	 * When non-empty, the no-question path goes to CreateFingerActivity; setIntent also forwards
	 * it as the "mark" extra.
	 */
	private String fingerPrintMark = null;
	/**
	 * Used by the fingerprint check: 1 and 2 mean unlocking (enrollment check first, unlock on
	 * success), while other values mean enabling fingerprint. On failure 1 falls back to PIN
	 * login, 2 retries, and anything else cancels.
	 */
	private int flag = 0;
	private boolean isfirstPIN = false;
	/**
	 * Request code for CaptureActivity, so the owning Activity's onActivityResult receives 1 for
	 * the scan result.
	 */
	private final int SCANNER_REQUEST = 1;
	/**
	 * Holds the last text read from the unbind password field.
	 */
	private String password;

	public CustomDialog(Activity context) {
		super(context, R.style.dialog);
	}

	public CustomDialog(Activity context, int theme, AlertType at) {
		super(context, theme);
		this.type = at;
	}

	public CustomDialog(Activity context, AlertType at) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
	}

	public CustomDialog(Activity context, AlertType at, String closemark) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		this.jumpmark = closemark;

	}


	/**
	 * A non-null listener is cast to UDIDListener, so passing any other type throws
	 * ClassCastException here.
	 */
	public CustomDialog(Activity context, AlertType at, Object listener, String closemark) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		if (StrTool.objNotNull(listener)) {
			this.udidListener = (UDIDListener) listener;
		}
		this.jumpmark = closemark;

	}

	/**
	 * Used for the fingerprint dialog, where flag selects the unlock or enable behaviour described
	 * on the field.
	 */
	public CustomDialog(Activity context, AlertType at, int flag) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		this.flag = flag;
	}

	public CustomDialog(Activity context, AlertType at, UserListener listener) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		this.userListener = listener;
	}

	public CustomDialog(Activity context, AlertType at, ScrollListener scrollListener) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		this.scrollListener = scrollListener;
	}

	/**
	 * The rename dialog needs a non-null tokenName, because onCreate reads its length to place the
	 * cursor and onClick looks the token up by it.
	 */
	public CustomDialog(Activity context, AlertType at, String tokenName, TknNameListener listener) {
		super(context, R.style.dialog);
		this.context = context;
		this.type = at;
		this.tokenName = tokenName;
		this.listener = listener;
	}

	public CustomDialog(Activity context, String fingerPrintMark, AlertType at) {
		super(context, R.style.dialog);
		this.context = context;
		this.fingerPrintMark = fingerPrintMark;
		this.type = at;
	}

	/**
	 * isfirstPIN sends the no-question paths straight to the main tab screen.
	 */
	public CustomDialog(Activity context, String fingerPrintMark, boolean isfirstPIN, AlertType at) {
		super(context, R.style.dialog);
		this.context = context;
		this.fingerPrintMark = fingerPrintMark;
		this.isfirstPIN = isfirstPIN;
		this.type = at;
	}

	/**
	 * Each constant selects one layout in onCreate and one set of buttons in onClick.
	 */
	public enum AlertType {
		DIALOG_RE_ACTIVE, // 已经有应用被绑定重新绑定提示框
		DIALOG_WAITING, // 用户访问后台请求等待框
		DIALOG_SET_SAFE_QUES, // 安全问题提示框
		DIALOG_MODIFY_QUES, // 修改安全问题
		DIALOG_HANDLE_MODIFY_QUES, // 手势密码重设
		DIALOG_HAND_PWD, // 重置手势密码安全提示框
		DIALOG_MODIFY_TKN_NAME, // 修改令牌名
		DIALOG_DELETE_TOKEN, // 解绑令牌提示解绑提示框
		DIALOG_CHOOSE_PUSHINFO_WAY,
		DIALOG_CHECK_FINGERPRINT,  //指纹识别
		DIALOG_CHECK_PIN, /*PIN 码验证*/
		DIALOG_PRIVACY,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switch (type) {
			case DIALOG_RE_ACTIVE: { // 已经有应用被绑定,请重新绑定提示框
				setContentView(R.layout.dialog_re_active_tip);
				btnOk = (Button) findViewById(R.id.btn_go_on);
				Button btnCancel = (Button) findViewById(R.id.btn_cancel);
				btnOk.setOnClickListener(this);
				btnCancel.setOnClickListener(this);
				break;
			}
			// The checkbox is read once after inflation so that a box checked in the layout
			// already counts, and the listener then keeps checkSet in step.
			case DIALOG_SET_SAFE_QUES: // 安全设置弹框
				setContentView(R.layout.dialog_set_safe_question);
				btnOk = (Button) findViewById(R.id.btn_set_safe_ques);
				isSetSafe = (CheckBox) findViewById(R.id.is_set_safe);
				if (isSetSafe.isChecked()) { // 默认 选中 勾选
					checkSet = true;
				}
				isSetSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkSet = true;
						} else {
							checkSet = false;
						}
					}
				});
				btnOk.setOnClickListener(this);
				break;
			case DIALOG_HAND_PWD: // 重置手势密码安全提示框
				setContentView(R.layout.dialog_hand_pwd_safe_ques);
				btnOk = (Button) findViewById(R.id.btnOk_hand_pwd);
				isSetSafe = (CheckBox) findViewById(R.id.cb_set);
				if (isSetSafe.isChecked()) {
					checkSet = true;
				}
				isSetSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkSet = true;
						} else {
							checkSet = false;
						}
					}
				});
				btnOk.setOnClickListener(this);
				break;
			// The safe table holds one record, so "1=1" loads it. With no record the question is
			// blank and the answer check treats every answer as wrong.
			case DIALOG_MODIFY_QUES: // 验证安全问题答案
				setContentView(R.layout.dialog_modify_safeques);
				quesnameTv = (TextView) findViewById(R.id.check_safe_ques_name);
				answerEt = (EditText) findViewById(R.id.check_safe_ques_answer);
				safeService = SafeFactory.getSafeInstance(context);
				otpSafe = safeService.find("1=1");
				if (StrTool.objNotNull(otpSafe)) {
					String ques = OtpHelper.getQuestionLang(context, otpSafe.getQuestion());
					quesnameTv.setText(ques);
				} else {
					quesnameTv.setText("");
				}
				// Remembered so that a correct answer opens SafeQuestionActivity with flag "0".
				modifySQFlag = "0";
				btnOk = (Button) findViewById(R.id.mbtnOk);
				btnOk.setOnClickListener(this);
				break;
			case DIALOG_HANDLE_MODIFY_QUES://设置新的手势密码
				setContentView(R.layout.dialog_modify_safeques);
				quesnameTv = (TextView) findViewById(R.id.check_safe_ques_name);
				answerEt = (EditText) findViewById(R.id.check_safe_ques_answer);
				safeService = SafeFactory.getSafeInstance(context);
				otpSafe = safeService.find("1=1");
				if (StrTool.objNotNull(otpSafe)) {
					String ques = OtpHelper.getQuestionLang(context, otpSafe.getQuestion());
					quesnameTv.setText(ques);
				} else {
					quesnameTv.setText("");
				}
				// Remembered so that a correct answer opens SafeQuestionActivity with flag "1".
				modifySQFlag = "1";
				btnOk = (Button) findViewById(R.id.mbtnOk);
				btnOk.setOnClickListener(this);
				break;
			// message is copied into the view only here, so setMessage has to be called before the
			// dialog is first shown; later calls do not change the visible text.
			case DIALOG_WAITING: { // 等待框
				setContentView(R.layout.dialog_waiting);
				TextView msg = (TextView) findViewById(R.id.msg);
				msg.setText(message);
				break;
			}
			case DIALOG_MODIFY_TKN_NAME: { // 令牌设置界面修改令牌名
				setContentView(R.layout.dialog_modify_tknname);
				tknnameTv = (TextView) findViewById(R.id.old_token_name);
				tknnameEt = (EditText) findViewById(R.id.new_token_name);
				tknnameTv.setText(tokenName);
				tknnameEt.setText(tokenName);
				// Places the cursor after the prefilled name so typing appends to it.
				tknnameEt.setSelection(tokenName.length());
				btnOk = (Button) findViewById(R.id.btn_save);
				Button btnCancel = (Button) findViewById(R.id.btn_cancel);
				btnOk.setOnClickListener(this);
				btnCancel.setOnClickListener(this);
				break;
			}
			case DIALOG_DELETE_TOKEN: // 删除账户
				setContentView(R.layout.dialog_delete_token);
				passwordET = (EditText) findViewById(R.id.password);
				message_info = (TextView) findViewById(R.id.message_info);
				// Blocks spaces in the unbind password field.
				AddFilter.setEditTextInhibitInputSpace(context, passwordET);
				btnOk = (Button) findViewById(R.id.btn_unbind);
				btnOk.setOnClickListener(this);
				break;
			case DIALOG_CHOOSE_PUSHINFO_WAY://选择推送信息的添加方式
				setContentView(R.layout.dialog_select_pushinfo_way);
				btnOk = (Button) findViewById(R.id.btn_choose_way);
				btnOk.setOnClickListener(this);
				break;
			case DIALOG_CHECK_FINGERPRINT:
				setContentView(R.layout.dialog_fg);
				Button check_finger_cancel = (Button) findViewById(R.id.btn_cancel);
				check_finger_cancel.setOnClickListener(this);
				// Identification starts as soon as the dialog is created; the cancel button stops
				// it through the btn_cancel branch.
				startListenter();
				break;
			case DIALOG_CHECK_PIN://PIN验证
				setContentView(R.layout.dialog_check_pin);
				checkOldPinEt = (EditText) findViewById(R.id.check_old_pin);
				message_info = (TextView) findViewById(R.id.message_info);
				// Limits the PIN field to 32 characters, which matches the upper bound the
				// btn_check_pin branch checks again.
				AddFilter.lengthFilter(context, checkOldPinEt, 32, context.getResources().getString(R.string.act_pin_length_tip));
				btnOk = (Button) findViewById(R.id.btn_check_pin);
				btnOk.setOnClickListener(this);
				break;
			case DIALOG_PRIVACY: {
				setContentView(R.layout.dialog_privacy);

				TextView policy = (TextView) findViewById(R.id.policy_content);
				String msg = context.getString(R.string.app_privacy_tip_2);
				SpannableString styledText = new SpannableString(msg);
				// Tapping the linked part of the text opens the privacy screen.
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						context.startActivity(new Intent(context, PrivacyActiviy.class));
					}
				};
				// The linked range depends on the locale. For zh-CN it runs from the start of
				// privacy_index to one past the start of privacy_policy: with those at 5 and 12
				// the span is [5, 13). For Japanese it covers the joined pair only when it is
				// found: at 10 with length 6 the span is [10, 16). Otherwise it runs from the
				// start of privacy_index up to where privacy_policy begins.
				String language = Locale.getDefault().getLanguage();
				String country = Locale.getDefault().getCountry();
				if (language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("cn")) {
					int firstLink = msg.indexOf(context.getString(R.string.privacy_index));
					int secondLink = msg.indexOf(context.getString(R.string.privacy_policy)) +1;
					styledText.setSpan(clickableSpan, firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.txt_blue)), firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (language.equalsIgnoreCase("ja")){
					String join = context.getString(R.string.privacy_index) + context.getString(R.string.privacy_policy);
					int firstLink = msg.indexOf(join);
					if (firstLink != -1) {
						int secondLink = firstLink + join.length();
						styledText.setSpan(clickableSpan, firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						styledText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.txt_blue)), firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {
					int firstLink = msg.indexOf(context.getString(R.string.privacy_index));
					int secondLink = msg.indexOf(context.getString(R.string.privacy_policy));
					styledText.setSpan(clickableSpan, firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.txt_blue)), firstLink, secondLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				policy.setText(styledText);
				// A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
				policy.setMovementMethod(LinkMovementMethod.getInstance());
				Button closePrivacy = (Button) findViewById(R.id.btn_privacy_cancel);
				Button agreePrivacy = (Button) findViewById(R.id.btn_privacy_ok);
				// Declining closes the dialog and ends the whole process with System.exit(0); like
				// the other guarded buttons it acts only when ButtonUtil.isFastClick() reports
				// false.
				closePrivacy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!ButtonUtil.isFastClick()) {
							dismiss();
							System.exit(0);
						}
					}
				});
				agreePrivacy.setOnClickListener(this);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Whether or not the box is checked, the stored question and answer are blanked first by
		// delPA.
		if (v.getId() == R.id.btn_set_safe_ques) {
			dismiss();
			delPA();
			if (checkSet) {
				// For jumpmark "1" or "2" the owning Activity is finished here; setIntent then
				// starts SafeQuestionActivity with flag "0".
				if ("1".equals(jumpmark) || "2".equals(jumpmark)) {
					context.finish();
				}
				setIntent("0", 0);
			} else {
				context.finish();
				// Passes jumpmark on to the next screen as "closemark".
				Bundle bundle = new Bundle();
				bundle.putString("closemark", jumpmark);
				SharedPreferences pf = context.getSharedPreferences("closemark", Context.MODE_PRIVATE);
				// This local flag hides the field of the same name; it is the stored "closemark"
				// value, written back as 0 right away so it steers only this one navigation. With
				// 0 the user goes to SafeOpenHandPwdActivity, with 3 to the main tab with
				// modifySuccConstant set, and with any other value to SafePinCodeActivity.
				int flag = pf.getInt("closemark", 0);
				SharedPreferences.Editor ed = context.getSharedPreferences("closemark", Context.MODE_PRIVATE).edit();
				ed.putInt("closemark", 0);
				ed.commit();
				if (StrTool.strNotNull(fingerPrintMark)) {
					Intent intent = new Intent(context, CreateFingerActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					if (isfirstPIN) {
						OtpHelper.finishActivity();
						Intent intent = new Intent(context, CustomMenuTabActivity.class);
						context.startActivity(intent);
					} else {
						if (flag == 0) {
							OtpHelper.finishActivity();
							App.getInstance().isLocked = false;
							Intent intent = new Intent(context, SafeOpenHandPwdActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else if (flag == 3) {
							OtpHelper.finishActivity();
							App.getInstance().modifySuccConstant = 1;
							Intent intent = new Intent(context, CustomMenuTabActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else {
							context.finish();
							Intent intent = new Intent(context, SafePinCodeActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					}
				}
			}
		} else if (v.getId() == R.id.mbtnOk) { // 验证安全问题答案
			// Verifies the answer to the stored question while counting failed tries in the
			// config.
			String answer = answerEt.getText().toString();
			if (StrTool.strNotNull(answer)) { // 答案不为空
				OtpConfig config = OtpHelper.getAnswerConf(context);
				int retry = config.getAnswerCurrentRetry();
				// A retry count of 0 means answering is locked, so the check stops before
				// comparing.
				if (retry == 0) {
					ToastTool.showToast(context, context.getResources().getString(R.string.act_answer_err_lock_tip));
					return;
				}

				// The stored answer is kept in encrypted form, so the comparison is made on the
				// encrypted input. With no safe record any answer counts as wrong.
				answer = OtpHelper.encryptSafePwd(answer, context);
				if (StrTool.objNotNull(otpSafe) && StrTool.strEquals(answer, otpSafe.getAnswer())) {
					dismiss();
					if ("0".equals(modifySQFlag)) {
						setIntent("0", 0);
					} else {
						setIntent("1", 0);
					}
					// The retry counter is reset only after a correct answer.
					OtpHelper.resetAnswerConf(context, config);
				} else { // 答案错误
					retry = config.getAnswerCurrentRetry();
					// The message text comes from checkSafeAnswer, which builds it from the
					// current retry count.
					String msg = OtpHelper.checkSafeAnswer(context, retry);
					ToastTool.showToast(context, msg);
				}
			} else {
				ToastTool.showToast(context, context.getResources().getString(R.string.act_input_question_answer));
			}

		} else if (v.getId() == R.id.btnOk_hand_pwd) { // 重置安全问题
			// Like the set-question branch, but a checked box opens SafeQuestionActivity with flag
			// "1", and the unchecked fallback ends at SetOpenHandPwdActivity instead of
			// SafePinCodeActivity.
			dismiss();
			delPA();
			if (checkSet) {//选中设置安全问题
				setIntent("1", 1);
			} else {
				context.finish();
				Intent intent = null;
				SharedPreferences pf = context.getSharedPreferences("closemark", Context.MODE_PRIVATE);
				// The stored "closemark" preference is read, then reset to 0 so it applies only
				// once; the local flag hides the field.
				int flag = pf.getInt("closemark", 0);
				SharedPreferences.Editor ed = context.getSharedPreferences("closemark", Context.MODE_PRIVATE).edit();
				ed.putInt("closemark", 0);
				ed.commit();
				if (isfirstPIN) {
					OtpHelper.finishActivity();
					intent = new Intent(context, CustomMenuTabActivity.class);
				} else {
					if (flag == 0) {
						OtpHelper.finishActivity();
						intent = new Intent(context, SafeOpenHandPwdActivity.class);
					} else if (flag == 3) {
						OtpHelper.finishActivity();
						App.getInstance().modifySuccConstant = 1;
						intent = new Intent(context, CustomMenuTabActivity.class);
					} else {
						OtpHelper.finishActivity();
						intent = new Intent(context, SetOpenHandPwdActivity.class);
					}
				}

				// Every branch above assigns intent, so a target is always started.
				context.startActivity(intent);
			}

		} else if (v.getId() == R.id.btn_cancel) {
			// Only the fingerprint dialog sets mFingerprintIdentify, so the sensor is stopped
			// before closing; for the other types this is skipped.
			if (mFingerprintIdentify != null) {
				mFingerprintIdentify.cancelIdentify();
				mFingerprintIdentify = null;
			}
			dismiss();
		} else if (v.getId() == R.id.btn_go_on) { // 重新绑定引导
			IConfigService iConfigService = ConfigFactory.getConfigInstance(context);
			dismiss();
			ITokenService tService = TokenFactory.getTokenInstance(context);
			safeService = SafeFactory.getSafeInstance(context);
			tService.delete("1=1");
			UserFactory.getUserInstance(context).deleteAll("1=1");
			safeService.delete();
			App.getInstance().safePwdTempConstant = "";
			App.getInstance().isLocked = false;

			OtpHelper.updateConfig(context, null);
			// The config is read again after updateConfig so that its id can be used for the time
			// update.
			OtpConfig config = OtpHelper.getOtpConfig(context);
			iConfigService.updateCheckPwdTime(config.getId(), 60);
			SharedPreferences.Editor editor = context.getSharedPreferences("setPin", Context.MODE_PRIVATE).edit();
			editor.putBoolean("pinState", false);
			editor.commit();
			Intent intent = new Intent(context, CustomMenuTabActivity.class);
			context.startActivity(intent);
			context.finish();
		} else if (v.getId() == R.id.btn_save) { // 设置名称界面点击保存
			// Looks up the token by its current name; with the doubling, a name such as Bob's
			// becomes tknname='Bob''s'.
			ITokenService tokenService = TokenFactory.getTokenInstance(context);
			// 单引号转义，防止名称破坏查询条件
			String condition = "tknname='" + tokenName.replace("'", "''") + "'";
			Token token = tokenService.findTkn(condition);

			String inputTokenName = tknnameEt.getText().toString();

			if (!StrTool.strNotNull(inputTokenName)) {
				ToastTool.showToast(context, context.getResources().getString(R.string.act_input_new_tkn_name));
				return;
			}

			// Names over 32 units, as counted by AddFilter.getCharacterNum, are rejected.
			if (AddFilter.getCharacterNum(inputTokenName) > 32) {
				ToastTool.showToast(context, context.getResources().getString(R.string.act_tkn_name_length_tip));
				return;
			}

			if (!StrTool.strEquals(inputTokenName, tokenName)) { // 令牌名称更改
				condition = "tknname='" + inputTokenName.replace("'", "''") + "'";
				// A new name already used by another token is rejected, so names stay unique.
				if (StrTool.objNotNull(tokenService.findTkn(condition))) {
					ToastTool.showToast(context, context.getResources().getString(R.string.act_tkn_name_is_exist));
					return;
				}
				// The dialog only sets the name on the looked-up token and gives it to the
				// listener; saving it is left to the listener. A tokenName that matches no token
				// leaves token null.
				token.setTknname(inputTokenName);
				listener.refreshActivity(token);
				dismiss();
			} else {
				ToastTool.showToast(context, context.getResources().getString(R.string.act_old_new_tkn_name_is_same));
			}
		} else if (v.getId() == R.id.btn_check_pin) { //验证PIN 密码，点击其他操作
			String oldPin = checkOldPinEt.getText().toString();
			// Input is checked in order: not empty, then 4 to 32 characters, then compared with
			// the stored checksum. For example, "123" fails the length check and "1234" goes on to
			// the comparison.
			if (!StrTool.strNoTrim(oldPin)) {
				message_info.setVisibility(View.VISIBLE);
				message_info.setText(context.getResources().getString(R.string.act_input_pin_tip));
				return;
			}

			if (oldPin.length() < 4 || oldPin.length() > 32) {
				message_info.setVisibility(View.VISIBLE);
				message_info.setText(context.getResources().getString(R.string.act_check_pin_len_err));
				return;
			}

			OtpConfig config = OtpHelper.getOtpConfig(context);

			safeService = SafeFactory.getSafeInstance(context);
			otpSafe = safeService.find("1=1"); // 安全参数表只有一条记录所以此处条件为 1=1

			// The entered PIN is compared as its SHA-1 form against the safe record's checksum
			// key, so the PIN itself is never stored here.
			String safePwdSha1 = OtpHelper.getSafePwdSha1(oldPin, context);
			if (StrTool.objNotNull(otpSafe) && safePwdSha1.equals(otpSafe.getChecksumkey())) { // 验证PIN密码是否正确
				// Turning the PIN off happens in one transaction: the config is updated, a random
				// init PIN is stored, token public keys are re-encrypted from the old PIN to the
				// random one, and the safe record is deleted. Navigation also sits inside the try,
				// so an exception from any of these steps leaves the transaction uncommitted and
				// shows the error text.
				if (StrTool.strEquals("0", jumpmark)) { // 关闭PIN密码，进入手势密码界面
					IConfigService iConfigService = ConfigFactory.getConfigInstance(context);
					SQLiteDatabase sdb = SQLiteHelper.getInstance(context).getReadableDatabase();
					try {
						sdb.beginTransaction();
						OtpHelper.updateConfig(context, config);
						IConfigService ics = ConfigFactory.getConfigInstance(context);
						config.setInitpin(OtpHelper.encryptRadomPin(context));
						ics.updateInitPin(config);
						String radomPin = OtpHelper.getRadomPin(context);
						OtpHelper.encryptTknPubkey(oldPin, radomPin, context);
						App.getInstance().safePwdTempConstant = "";
						safeService.delete();
						iConfigService.updateCheckPwdTime(config.getId(), 60);
						OtpHelper.finishActivity();
						context.finish();
						Intent intent = new Intent(context, SafeOpenHandPwdActivity.class);
						App.getInstance().modifySuccConstant = 1;
						context.startActivity(intent);
						sdb.setTransactionSuccessful();
					} catch (Exception e) {
						message_info.setVisibility(View.VISIBLE);
						message_info.setText(context.getResources().getString(R.string.act_app_is_exception));
					} finally {
						sdb.endTransaction();
					}
				} else if (StrTool.strEquals("1", jumpmark)) { // 修改PIN 密码，进入修改PIN密码界面
					// The verified old PIN is handed on so that the modify screen does not need to
					// ask for it again.
					OtpHelper.updatePwdFlag(context, config);
					Bundle mBundle = new Bundle();
					mBundle.putString("oldpin", oldPin);
					Intent intent = new Intent(context, SafeModifyPinActivity.class);
					intent.putExtras(mBundle);
					context.startActivity(intent);
				} else if (StrTool.strEquals("2", jumpmark)) { // 修改安全问题，进入安全问题设置界面
					OtpHelper.updatePwdFlag(context, config);
					Bundle mBundle = new Bundle();
					mBundle.putString("flag", "0");
					Intent intent = new Intent(context, SafeQuestionActivity.class);
					intent.putExtras(mBundle);
					context.startActivity(intent);
				} else if (StrTool.strEquals("3", jumpmark)) { // 设置手势密码
					Intent intent = new Intent(context, CreateGesturePasswordActivity.class);
					context.startActivity(intent);
				} else if (StrTool.strEquals("4", jumpmark)) { // 手机指纹
					OtpHelper.updatePwdFlag(context, config);
					Intent intent = new Intent(context, CreateFingerActivity.class);
					context.startActivity(intent);
				} else if (StrTool.strEquals("5", jumpmark)) { //切换指纹识别
					// Sets safe type 1 and returns to the gesture/open screen; enabling
					// fingerprint sets type 3, which startListenter checks.
					otpSafe.setSafetype(1);
					safeService.updateSafeObj(otpSafe);
					context.finish();
					OtpHelper.finishActivity();
					Intent to = new Intent(context, SafeOpenHandPwdActivity.class);
					context.startActivity(to);
				}
				// Reached for every jumpmark after a correct PIN, including values that match no
				// branch.
				dismiss();
			} else { // PIN码错误，提示错误信息
				// The field is cleared and checkInfo builds the message from the current retry
				// count. A count of 1 moves the user to the PIN login screen.
				checkOldPinEt.setText("");
				int retry = config.getPasswordCurrentRetry();
				String msg = OtpHelper.checkInfo(context, retry);
				message_info.setVisibility(View.VISIBLE);
				message_info.setText(msg);
				if (retry == 1) { // 设备锁定
					context.startActivity(new Intent(context, LoginByPinActivity.class));
					dismiss();
					return;
				}
			}

		} else if (v.getId() == R.id.btn_unbind) { // 解绑应用
			// The soft keyboard is hidden first, then a User holding the typed password is passed
			// to userListener with "unbind". This branch does not close the dialog.
			if (!ButtonUtil.isFastClick()) {
				View view = context.getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				User user = new User();
				password = passwordET.getText().toString();
				if (!StrTool.strNotNull(password)) {
					message_info.setVisibility(View.VISIBLE);
					message_info.setText(context.getResources().getString(R.string.act_password_input));
				} else {
					user.setPassword(password);
					userListener.refreshActivity(user, "unbind");
				}
			}
		} else if (v.getId() == R.id.btn_choose_way) {//选择推送信息的添加方式
			// If neither radio button is checked, nothing happens and the dialog stays open.
			RadioButton radioSweep = (RadioButton) findViewById(R.id.sweepGroupID);
			RadioButton radioHand = (RadioButton) findViewById(R.id.handGroupID);
			if (radioSweep.isChecked()) {
				Bundle mBundle = new Bundle();
				mBundle.putString("mark", "0");
				Intent intent = new Intent(context, CaptureActivity.class);
				intent.putExtras(mBundle);
				// The scanner is started for a result so the owning Activity receives the scan
				// through SCANNER_REQUEST.
				context.startActivityForResult(intent, SCANNER_REQUEST);
				dismiss();
			} else if (radioHand.isChecked()) {
				Intent intent = new Intent(context, ServerInfoActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("mark", "0");
				intent.putExtras(mBundle);
				context.startActivity(intent);
				dismiss();
			}
		} else if (v.getId() == R.id.btn_privacy_ok) {
			if (!ButtonUtil.isFastClick()) {
				dismiss();
				// Consent is stored as app_privacy=true before showPermissions runs; only the
				// ScrollListener constructor sets scrollListener.
				SharedPreferences.Editor editor = context.getSharedPreferences("OTPMobile", Context.MODE_PRIVATE).edit();
				editor.putBoolean("app_privacy", true);
				editor.commit();
				scrollListener.showPermissions();
			}
		}
	}

	/**
	 * Opens SafeQuestionActivity with the extras mark (fingerPrintMark), flag and isFirstPin, then
	 * finishes the owning Activity.
	 */
	private void setIntent(String flag, int from) {
		dismiss();
		Bundle bundle = new Bundle();
		bundle.putString("mark", fingerPrintMark);
		bundle.putString("flag", flag);
		bundle.putBoolean("isFirstPin", isfirstPIN);
		Intent intent = new Intent(context, SafeQuestionActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
		context.finish();
	}

	public void setMessage(String msg) {
		message = msg;
	}

	/**
	 * 删除问题和答案
	 */
	private void delPA() {
		// The question and answer are blanked on the single record rather than deleting the row,
		// so the rest of the safe data stays. With no record nothing changes.
		safeService = SafeFactory.getSafeInstance(context);
		otpSafe = safeService.find("1=1"); // 安全参数表只有一条记录所以此处条件为 1=1
		if (StrTool.objNotNull(otpSafe)) {
			otpSafe.setQuestion("");
			otpSafe.setAnswer("");
			safeService.updateSafeObj(otpSafe); // 删除问题和答案

		}
	}

	/**
	 * Anchors the window to the bottom edge; with bottom gravity y is measured upward, so it sits
	 * 51 pixels above the bottom.
	 */
	public void setProperty() {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0 + 51;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
	}

	/**
	 * Non-null only while identification is running; each path that ends it also sets it back to
	 * null.
	 */
	private FingerprintIdentify mFingerprintIdentify;

	public void startListenter() {
		if (type == AlertType.DIALOG_CHECK_FINGERPRINT) {
			// When unlocking with fingerprint (safe type 3) and the enrollment has changed since
			// the last saved signature, the dialog closes, fingerprint login is turned off in
			// favour of the PIN, and identification never starts.
			if (flag == 1 || flag == 2) {
				int safetype = QueryHelper.initInstance(context).getOtpSafeType();
				if (safetype == 3 && FingerprintEnrollmentHelper.hasFingerprintEnrollmentChangedSinceLastSave(context)) {
					this.dismiss();
					FingerprintEnrollmentHelper.disableFingerprintLoginAndSwitchToPin(context);
					return;
				}
			}
		}
		// Exceptions from the identify helper are written to the crash log file instead of being
		// thrown.
		mFingerprintIdentify = new FingerprintIdentify(context, new FingerprintIdentifyExceptionListener() {
			@Override
			public void onCatchException(Throwable exception) {
				CrashHandler.getInstance().saveCrashInfo2File(exception);
			}
		});
		mFingerprintIdentify.startIdentify(5, new FingerprintIdentifyListener() {
			@Override
			public void onSucceed() {
				// Saving the enrollment signature on success gives the next unlock a baseline for
				// the change check above.
				FingerprintEnrollmentHelper.saveCurrentEnrollmentSignature(context);
				// Unlock path: clears the lock and stores the protected safe password in memory
				// for the session. It then opens PushLoginActivity when the "push" preference has
				// from=100; otherwise it opens the main tab on first login and writes scanmark
				// flag=1.
				if (flag == 1 || flag == 2) {
					OtpConfig config = OtpHelper.getOtpConfig(context);
					OtpHelper.updatePwdFlag(context, config);

					App.getInstance().isLocked = false;
					safeService = SafeFactory.getSafeInstance(context);
					OtpSafe safe = safeService.find("1=1");
					// The unlock path needs an existing safe record; find returning null would
					// throw here.
					String safePwd = safe.getSafepwd();
					safePwd = OtpHelper.encryProtecte(context, safePwd);
					App.getInstance().safePwdTempConstant = safePwd;
					QueryHelper.initInstance(context).setIsLeave(false);

					SharedPreferences preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE);
					int from = preferences.getInt("from", 0);
					if (from == 100) { // 扫码登录
						Intent intent = new Intent(context, PushLoginActivity.class);
						context.startActivity(intent);
					} else {
						if (App.getInstance().firstLogin) {
							App.getInstance().firstLogin = false;
							Intent intent = new Intent(context, CustomMenuTabActivity.class);
							context.startActivity(intent);
						}
						SharedPreferences.Editor editor = context.getSharedPreferences("scanmark", Context.MODE_PRIVATE).edit();
						editor.putInt("flag", 1);
						editor.commit();
					}
					context.finish();
				} else {
					// Enable path: sets safe type 3 in a transaction. On failure it shows a toast,
					// but navigation still goes ahead.
					SQLiteDatabase database = SQLiteHelper.getInstance(context).getReadableDatabase();
					ISafeService safeService = SafeFactory.getSafeInstance(context);
					try {
						database.beginTransaction();
						OtpSafe safe = safeService.find("1=1");
						safe.setSafetype(3);
						safeService.updateSafeObj(safe);
						database.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
						ToastTool.showToast(context, context.getResources().getString(R.string.set_fingerprint_error));
					} finally {
						database.endTransaction();
					}
					OtpHelper.finishActivity();
					context.finish();
					Intent to = new Intent(context, SafeOpenHandPwdActivity.class);
					context.startActivity(to);
				}
				// Every success path stops the sensor, clears the field and closes the dialog.
				mFingerprintIdentify.cancelIdentify();
				mFingerprintIdentify = null;
				dismiss();
			}

			@Override
			public void onNotMatch(int availableTimes) {
				// A mismatch only shows a toast; identification keeps running.
				ToastTool.showToast(context, context.getResources().getString(R.string.fingerprint_recognition_error));
			}

			@Override
			public void onFailed() {
				// With flag 1 the user falls back to PIN login, with flag 2 listening resumes, and
				// any other flag stops and closes the dialog.
				if (flag == 1) {
					if (mFingerprintIdentify != null) {
						mFingerprintIdentify.cancelIdentify();
						mFingerprintIdentify = null;
					}
					dismiss();
					context.startActivity(new Intent(context, LoginByPinActivity.class));
					context.finish();
					ToastTool.showToast(context, context.getResources().getString(R.string.act_check_fingerprint_error));
				} else if (flag == 2) {
					mFingerprintIdentify.resumeIdentify();
				} else {
					if (mFingerprintIdentify != null) {
						mFingerprintIdentify.cancelIdentify();
						mFingerprintIdentify = null;
					}
					ToastTool.showToast(context, context.getResources().getString(R.string.act_check_fingerprint_failed));
					dismiss();
				}
			}

		});
	}
}
