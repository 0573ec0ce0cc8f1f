/*
 * Lets a user bind this device to a one-time-password token by logging in against a push server
 * over a raw socket, then stores the resulting token and user locally. The server's
 * comma-separated permission string, passed in the Intent, decides which credential fields are
 * shown. Clicks start background threads through msHandler: what 0 sends a "bind" request and what
 * 1 sends a "sendcode" (SMS) request. A successful bind decodes the returned activation message
 * and hands off to keyThread, which writes the token and user records. Every outcome returns to
 * the main thread through sendMessageInfo and handler, which picks a dialog or countdown update by
 * the numeric code.
 */
package com.zenlevex.otp.activity.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.helper.HandlerHelper;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.utils.PushStool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {
	/**
	 * Form values copied from the EditTexts on each submit; the worker threads read these fields
	 * rather than the views.
	 */
	private String userName;
	private String password;
	private String otp;
	private String adpwd; // 后台密码
	private String customPwd; // 自定义密码
	private String smsCode; // 短信验证码
	/**
	 * Device identifier from OtpHelper.getUdid, sent with the bind request and used to decode the
	 * activation message.
	 */
	private String udid;
	/**
	 * Token name decoded from the server's activation message; used as the token row key, the user
	 * binding and the extra handed to SetTokenNameActivity.
	 */
	private String activeToken;
	private EditText userNameET,pwdET,otpET,adpwdET,customPwdET,smsCodeET;
	private Button btn_ok;
	private Button sendBtn;
	/**
	 * Push server host and port, read from the "pushInfo" preferences in initView; both socket
	 * requests connect here.
	 */
	private String pushIP;
	private int port;
	/**
	 * Activation code produced by resolveOfflineQRCode; keyThread uses it with actpwd to read
	 * token attributes.
	 */
	private String actCode;
	/**
	 * Both services are built during field initialisation, with this activity as their context.
	 */
	private ITokenService tokenService = TokenFactory.getTokenInstance(this);
	private IUserService userService = UserFactory.getUserInstance(this);
	/**
	 * Rebuilt on every submit; the handler's branches dismiss it, and keyThread's finally block
	 * always dismisses it.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Rebuilt on every submit; its OK button re-enables btn_ok, and the handler's default and 100
	 * branches show it with the result message.
	 */
	AlertDialog.Builder tipDialog = null;
	/**
	 * Snapshot of tokens already on the device, taken after a successful bind; used to detect and
	 * replace a duplicate token.
	 */
	private List<String> tokenList;
	/**
	 * First '#'-separated part of the bind reply's data, decoded by resolveOfflineQRCode.
	 */
	private String actmsg = "";
	/**
	 * Failure code for sendMessageInfo; no handler case is -1, so a code that parses to -1 reaches
	 * the default branch, which shows tipDialog.
	 */
	private String ERROR_FLAG = "-1";
	/**
	 * Set to Constant.initpin in login; used as the password for every OTPMobileAPI call.
	 */
	private String actpwd = "";
	private LinearLayout linearLayout, network_tip,pwd_ll,otp_ll,adpwd_ll,custom_pwd_ll,sms_ll;
	private List<String> userTokenList;
	/**
	 * Cleared in onDestroy so the handler ignores messages that arrive after the activity is gone.
	 */
	private boolean isActivityRun = true;
	/**
	 * PIN flag from the bind reply, forwarded to SetTokenNameActivity on success.
	 */
	private boolean isSetPIN = false;
	/**
	 * Dialog shown by the 200, 300 and 400 branches; their buttons dismiss it through this field.
	 */
	AlertDialog alertDia = null;
	/**
	 * Existing user row with the same user name, found by keyThread; when non-null, a toast tells
	 * the user their token binding was updated.
	 */
	private User isexitUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in the App's active list.
		App.getInstance().addActiveList(this);
		initView();
	}


	/**
	 * Inflates the layout, chooses between the error tip and the form, and loads the push server
	 * address.
	 */
	private void initView() {
		setContentView(R.layout.login_page);
		network_tip = (LinearLayout) findViewById(R.id.network_error);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		pwd_ll = (LinearLayout)findViewById(R.id.userpwd);
		otp_ll = (LinearLayout)findViewById(R.id.otp_ll);
		sms_ll = (LinearLayout)findViewById(R.id.sms_ll);
		custom_pwd_ll = (LinearLayout)findViewById(R.id.custom_pwd_ll);
		adpwd_ll = (LinearLayout)findViewById(R.id.adpwd_ll);
		sendBtn =(Button)findViewById(R.id.btn_smsCode);
		
		// Stays -1 when no extras were passed, which falls through to the form branch.
		int error = -1;
		if(getIntent().getExtras()!=null){
			error = getIntent().getExtras().getInt(Constant.FLAG_ERROR, -1);
		}
		// Both error codes hide the form and show the network tip; number_22 also swaps the tip
		// text for the unsupported-device message.
		if (error == Constant.number_1) {
			network_tip.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.GONE);
		} else if(error == Constant.number_22){
			network_tip.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.GONE);
			TextView textView = (TextView) findViewById(R.id.network_error_tip_tv);
			if(textView!=null){
				textView.setText(R.string.device_model_not_supported_tip);
			}
		}else{
			network_tip.setVisibility(View.GONE);
			linearLayout.setVisibility(View.VISIBLE);
			//根据后台返回来的权限控制显示tokens
			String data = getIntent().getExtras().getString("data");
			// An empty permission string shows the error tip instead of the form.
			if(!StrTool.strNotNull(data)){
				network_tip.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.GONE);
			}else{
				String [] dataArr = data.split(",");
				if(StrTool.strEquals(dataArr[0], "0")){
					sms_ll.setVisibility(View.GONE);
				}else{
					sms_ll.setVisibility(View.VISIBLE);
				}
				if(StrTool.strEquals(dataArr[1], "0")){
					pwd_ll.setVisibility(View.GONE);
				}else{
					pwd_ll.setVisibility(View.VISIBLE);
				}
				if(StrTool.strEquals(dataArr[2], "0")){
					otp_ll.setVisibility(View.GONE);
				}else{
					otp_ll.setVisibility(View.VISIBLE);
				}
				if(StrTool.strEquals(dataArr[3], "0")){
					adpwd_ll.setVisibility(View.GONE);
				}else{
					adpwd_ll.setVisibility(View.VISIBLE);
				}
				if(StrTool.strEquals(dataArr[4], "0")){
					custom_pwd_ll.setVisibility(View.GONE);
				}else{
					custom_pwd_ll.setVisibility(View.VISIBLE);
				}
			}
			
		}
		
		userNameET = (EditText)findViewById(R.id.userName);
		pwdET = (EditText)findViewById(R.id.password);
		otpET = (EditText)findViewById(R.id.otp);
		adpwdET = (EditText)findViewById(R.id.adpwd);
		customPwdET=(EditText)findViewById(R.id.custom_password);
		smsCodeET=(EditText)findViewById(R.id.smsCode);
		// Stops spaces from being typed into the credential fields.
		AddFilter.setEditTextInhibitInputSpace(LoginActivity.this,otpET);
		AddFilter.setEditTextInhibitInputSpace(LoginActivity.this,adpwdET);
		AddFilter.setEditTextInhibitInputSpace(LoginActivity.this,customPwdET);
		AddFilter.setEditTextInhibitInputSpace(LoginActivity.this,smsCodeET);
		AddFilter.setEditTextInhibitInputSpace(LoginActivity.this,pwdET);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		// IP is null and port 0 when no push address has been saved yet.
		SharedPreferences sharedPreferences = getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
		pushIP = sharedPreferences.getString("puship", null);
		port = sharedPreferences.getInt("pushport", 0);
	}
	/**
	 * Length of the SMS resend countdown in seconds; MyThread lowers mCurrentProgress once per
	 * second and the handler resets it to the total.
	 */
	private int mTotalProgress = 60;
	private int mCurrentProgress = mTotalProgress;
	/**
	 * Checks the user name and password, then asks msHandler (what 1) to request an SMS code on a
	 * worker thread.
	 */
	public  void getSMSCode(View view){
		// Ignores a repeated tap within ButtonUtil's short window.
		if (ButtonUtil.isFastClick()) {
			return;
		}
		tipDialog = new AlertDialog.Builder(LoginActivity.this)
		.setTitle(R.string.act_important_notice).setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btn_ok.setClickable(true);
			}
		});
		// Shown before validation; a validation failure goes through sendMessageInfo to the
		// default branch, which dismisses it.
		waitDialog = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_verifying), true);
		
		userName = userNameET.getText().toString();
		password = pwdET.getText().toString();
		if (StrTool.strNotNull(userName)) {
			// Each repetition matches a run of '_', '.', '@' or '-', or one letter or digit, so
			// the whole name must use only those characters: "a.b@c-d" matches, "a b" does not.
			Pattern pattern = Pattern.compile("^(([_\\.@-]*)|([A-Za-z0-9])|([_\\.@-]*))+$");
			Matcher matcher = pattern.matcher(userName);
			if (matcher.matches()) {
				if (!StrTool.strNotNull(password)) {
					sendMessageInfo(ERROR_FLAG, R.string.act_password_input);
					return;
				}
			} else {
				sendMessageInfo(ERROR_FLAG, R.string.userName_format_error);
				return;
			}
		} else {
			sendMessageInfo(ERROR_FLAG, R.string.act_userName_input);
			return;
		}
		// what 1 starts the "sendcode" socket request.
		msHandler.sendEmptyMessage(1);
	}
	
	/** 登录 */
	public void login(View view) {
		// login gathers and checks the visible credentials, then asks msHandler (what 0) to send
		// the "bind" request.
		if (ButtonUtil.isFastClick()) {
			return;
		}
		// Stays disabled until the user presses OK on tipDialog or cancels the duplicate-token
		// dialog.
		btn_ok.setClickable(false);
		tipDialog = new AlertDialog.Builder(LoginActivity.this)
		.setTitle(R.string.act_important_notice).setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btn_ok.setClickable(true);
			}
		});
		waitDialog = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_verifying), true);
		userName = userNameET.getText().toString();
		if (StrTool.strNotNull(userName)) {
			Pattern pattern = Pattern.compile("^(([_\\.@-]*)|([A-Za-z0-9])|([_\\.@-]*))+$");
			Matcher matcher = pattern.matcher(userName);
			if (matcher.matches()) {
				// Only visible rows are read and required; a hidden row's field keeps its earlier
				// value, which is null on the first attempt, and that value is still sent.
				if(pwd_ll.getVisibility()==View.VISIBLE){
					password = pwdET.getText().toString();
					if (!StrTool.strNotNull(password)) {
						sendMessageInfo(ERROR_FLAG, R.string.act_password_input);
						return;
					}
				}
				if(otp_ll.getVisibility()==View.VISIBLE){
					otp = otpET.getText().toString();
					if(!StrTool.strNotNull(otp)){
						sendMessageInfo(ERROR_FLAG, R.string.otpnull);
						return;
					}
				}
				if(adpwd_ll.getVisibility()==View.VISIBLE){
					adpwd = adpwdET.getText().toString();
					if(!StrTool.strNotNull(adpwd)){
						sendMessageInfo(ERROR_FLAG, R.string.backpwdnull);
						return;
					}
				}
				if(custom_pwd_ll.getVisibility()==View.VISIBLE){
					customPwd = customPwdET.getText().toString();
					if(!StrTool.strNotNull(customPwd)){
						sendMessageInfo(ERROR_FLAG, R.string.custompwdnull);
						return;
					}
				}
				if(sms_ll.getVisibility()==View.VISIBLE){
					smsCode = smsCodeET.getText().toString();
					if(!StrTool.strNotNull(smsCode)){
						sendMessageInfo(ERROR_FLAG, R.string.smscodenull);
						return;
					}
				}
			} else {
				sendMessageInfo(ERROR_FLAG, R.string.userName_format_error);
				return;
			}
		} else {
			sendMessageInfo(ERROR_FLAG, R.string.act_userName_input);
			return;
		}
		udid = OtpHelper.getUdid(LoginActivity.this);
		// actpwd must be set before what 0, since the bind thread and keyThread both read it.
		actpwd = Constant.initpin;
		msHandler.sendEmptyMessage(0);
	}

	/**
	 * Runs on the main thread and starts a new thread for each request, because Android forbids
	 * network I/O on the main thread.
	 */
	Handler msHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				new Thread() {
					@Override
					public void run() {
						Socket socket = new Socket();
						try {//发送到推送服务
							// Connection attempt times out after 10 000 ms; failures land in the
							// catch block below.
							socket.connect(new InetSocketAddress(pushIP, port), 10000);
							// 发送
							OutputStream outputStream = socket.getOutputStream();
							// 获取一个输出流，向服务端发送信息
							Map<String, String> nMap = new HashMap<String,String>();
							// Keys of the "bind" request; values for hidden rows may be null.
							nMap.put("procode", "bind");
							nMap.put("username", userName);
							nMap.put("staticpwd", password);
							nMap.put("udid", udid);
							nMap.put("otp", otp);
							nMap.put("backpwd", adpwd);
							nMap.put("custompwd", customPwd);
							nMap.put("smscode", smsCode);
							String json = JsonTool.MapToJson(nMap);
							// Buffer holds the UTF-8 JSON length plus six extra bytes, and
							// MessageHandler.getSendByte fills it.
							byte[] b = new byte[json.getBytes("UTF-8").length + 6];
							MessageHandler.getSendByte(json, b);
							outputStream.write(b);
							outputStream.flush();
							// 接收
							InputStream inputStream = socket.getInputStream();
							// 获取一个输入流，接收服务端的信息
							byte[] b_data = MessageHandler.readFrame(inputStream);
								String revInfo = new String(b_data, "UTF-8");
								// The JSON runs from character 4 up to the first "fU"; if "fU" is
								// missing, substring throws and the catch block reports a socket
								// error.
								Map<String, String> wMap = JsonTool.jsonToMap(revInfo.substring(4,revInfo.indexOf("fU")));
							if (inputStream != null) {
								inputStream.close();
							}
							if (outputStream != null) {
								outputStream.close();
							}
							socket.close();
							// Only a reply with procode "rebind" is treated as an answer to this
							// request.
							if (StrTool.strEquals("rebind", wMap.get("procode"))) {
								int error = Integer.parseInt(wMap.get("error"));
								if (error == Constant.SUCCESS) {
									// data is split on '#': one part is the activation message;
									// two parts add either a PIN flag ("1" means true) or a
									// "host:port" push address; three parts are message, push
									// address, then PIN flag. For example, "M#host:9000" saves
									// host and port 9000 and sets isPush.
									String[] data = wMap.get("data").split("#");
									if(data.length == 1){
										actmsg = data[0];
									}
									else if(data.length == 2){
										actmsg = data[0];
										String pushMsg = data[1];
										if(pushMsg.indexOf(":") < 0){
											isSetPIN = Integer.parseInt(data[1])==1?true:false;
										}
										else{
											int index = -1;
											index = pushMsg.indexOf(":");
											if (index != -1) {
												String pushIP = pushMsg.substring(0, index);
												int pushPort = Integer.parseInt(pushMsg.substring(index + 1));
												// Saves the new push address so that later screens
												// read it from "pushInfo".
												SharedPreferences preferences = getSharedPreferences("pushInfo",
														Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = preferences.edit();
												editor.putString("puship", pushIP);
												editor.putInt("pushport", pushPort);
												editor.commit();
											}
											// Tells keyThread to register with the push service
											// after saving the token.
											isPush = true;
										}
									}
									else{
										actmsg = data[0];
										String pushMsg = data[1];
										isSetPIN = Integer.parseInt(data[2])==1?true:false;
										int index = -1;
										index = pushMsg.indexOf(":");
										if (index != -1) {
											String pushIP = pushMsg.substring(0, index);
											int pushPort = Integer.parseInt(pushMsg.substring(index + 1));
											SharedPreferences preferences = getSharedPreferences("pushInfo",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = preferences.edit();
											editor.putString("puship", pushIP);
											editor.putInt("pushport", pushPort);
											editor.commit();
										}
										isPush = true;
									}
									OTPMString strCode = new OTPMString();
									OTPMString strNewTkn = new OTPMString();
									// Decodes actmsg with actpwd and udid into the activation code
									// and token name; any result other than 0 is reported as an
									// activation error.
									int result = OTPMobileAPI.resolveOfflineQRCode(actmsg, actpwd, udid, strCode, strNewTkn);
									if(result == 0){
										activeToken = strNewTkn.value;
										actCode = strCode.value;
										tokenList = OtpHelper.tokenList(LoginActivity.this);
										if (StrTool.listNotNull(tokenList)) {
											// A token already on the device triggers the 200
											// confirmation; pressing OK there runs keyThread,
											// which replaces the token.
											if (tokenList.contains(activeToken)) {
												sendMessageInfo("200", R.string.act_active_tkn_tip);
												return;
											}
										}
									}else{
										sendMessageInfo(ERROR_FLAG, R.string.act_key_active_error);
										return;
									}
									new keyThread().start();
								}else if(error == Constant.OTPTK_SMSCODE_EXPIRE){
									sendMessageInfo(ERROR_FLAG, R.string.smscodeexpire);
									return;
								}else if (error == Constant.OTPR_PIN_INVALID
										|| error == Constant.OTPR_UID_NOTEXIST
										|| error == Constant.OTP_FAILED_PWD_LENERR) {
									sendMessageInfo(ERROR_FLAG, R.string.act_userName_or_pwd_error);
									return;
								} else if (error == Constant.OTPR_USER_INACTIVE
										|| error == Constant.OTPR_USER_TEMP_LOCKED
										|| error == Constant.OTPR_USER_LONG_LOCKED
										|| error == Constant.OTPR_TOKEN_LOCKED
										|| error == Constant.OTPR_TOKEN_DISABLE
										|| error == Constant.OTPR_TOKEN_LOGOUT
										|| error == Constant.OTPR_TOKEN_EXPIRED
										|| error == Constant.OTPR_TOKEN_TEMP_LOCKED
										|| error == Constant.OTPR_TOKEN_LONG_LOCKED) {
									sendMessageInfo(ERROR_FLAG, R.string.act_user_or_token_inactive);
									return;
								} else if (error == Constant.OTP_TOKEN_NOT_ALLOW_ACTIVE) {
									sendMessageInfo(ERROR_FLAG, R.string.act_key_active_udid);
									return;
								} else {
									sendMessageInfo(ERROR_FLAG, R.string.act_key_active_error);
									return;
								}
							} else {
								sendMessageInfo(ERROR_FLAG, R.string.procode_err);
								return;
							}
						} catch (Exception e) {
							sendMessageInfo("3", R.string.act_socket_error);
							return;
						} finally {
							try {
								// Closes the socket again on every path, including early returns
								// and exceptions.
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				}.start();
				break;
			case 1:
				new Thread() {
					@Override
					public void run() {
						Socket socket = new Socket();
						try {
							socket.connect(new InetSocketAddress(pushIP, port), 10000);
							// 发送
							OutputStream outputStream = socket.getOutputStream();
							// 获取一个输出流，向服务端发送信息
							Map<String, String> nMap = new HashMap<String,String>();
							// The SMS request sends only the user name and password.
							nMap.put("procode", "sendcode");
							nMap.put("username", userName);
							nMap.put("staticpwd", password);
							String json = JsonTool.MapToJson(nMap);
							byte[] b = new byte[json.getBytes("UTF-8").length + 6];
							MessageHandler.getSendByte(json, b);
							outputStream.write(b);
							outputStream.flush();
							// 接收
							InputStream inputStream = socket.getInputStream();
							// 获取一个输入流，接收服务端的信息
							byte[] b_data = MessageHandler.readFrame(inputStream);
								String revInfo = new String(b_data, "UTF-8");
								Map<String, String> wMap = JsonTool.jsonToMap(revInfo.substring(4,revInfo.indexOf("fU")));
							if (inputStream != null) {
								inputStream.close();
							}
							if (outputStream != null) {
								outputStream.close();
							}
							socket.close();
							// Only a reply with procode "resendcode" is treated as an answer to
							// the SMS request.
							if (StrTool.strEquals("resendcode", wMap.get("procode"))) {
								int error = Integer.parseInt(wMap.get("error"));
								if (error == Constant.SUCCESS) {// 获取短信验证码成功
									waitDialog.dismiss();
									sendMessageInfo("300", R.string.getSMSCode_success);
									// Starts the 60-second countdown that keeps the SMS button
									// disabled.
									MyThread myThread = new MyThread();
									myThread.start();
								}else if(error == Constant.OTPTK_SMSCODE_FREQUENTLY){
									waitDialog.dismiss();
									sendMessageInfo(ERROR_FLAG, R.string.smscodefrequently);
									return;
								}else {
									waitDialog.dismiss();
									sendMessageInfo(ERROR_FLAG, R.string.getSMSCode_err);
									return;
								} 
							} else {
								sendMessageInfo(ERROR_FLAG, R.string.procode_err);
							}
						} catch (Exception e) {
							sendMessageInfo("3", R.string.act_socket_error);
							return;
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				}.start();
				break;
			}
		}
	};

	
	
	/**
	 * Posts what 0 every second to refresh the SMS button; when mCurrentProgress reaches 0 it sets
	 * stopFlag and posts what 1 to re-enable it.
	 */
	class MyThread extends Thread{
		private int stopFlag = 0;
		public int getStopFlag() {
			return stopFlag;
		}
		public void setStopFlag(int stopFlag) {
			this.stopFlag = stopFlag;
		}
		@Override
		public void run() {
			// The loop also ends if stopFlag is set to 1 from outside.
			while(mCurrentProgress <= mTotalProgress&& getStopFlag()!=1){
				if (mCurrentProgress == 0) {
					stopFlag = 1;
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 0;
					handler.sendMessage(message);
					try {
						Thread.sleep(1*1000);
						// Decremented only after a full sleep, so an interrupted sleep repeats the
						// same second.
						mCurrentProgress--;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	/**
	 * Checks that the activated token is still valid, then stores the token and binds it to the
	 * user name, replacing earlier records.
	 */
	class keyThread extends Thread {
		@Override
		public void run() {
			try {
				long serTime;
				// Estimated server time in ms: device clock plus drift seconds times 1000. For
				// example, a drift of 5 adds 5000 ms.
				serTime = System.currentTimeMillis() + (OtpHelper.getDriftTime(LoginActivity.this)) * 1000L;
				long expireTime;
				OTPMInt expire = new OTPMInt();
				int ret = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, expire);
				if (ret != 0) {
					sendMessageInfo("2", R.string.act_get_token_info_error);
					return;
				} else {
					// The expiry attribute is in seconds; for example, 2,000,000,000 becomes
					// 2,000,000,000,000 ms, and the remainder after subtracting serTime must be
					// positive.
					expireTime = (long) expire.value*1000 - serTime;
					if (expireTime <= 0) {
						sendMessageInfo("-3", R.string.act_active_tkn_expire_tip);
						return;
					}
					Token token = new Token();
					token.setToken(activeToken); // 激活码对应的动态令牌tokenName
					token.setActPwd(actpwd);
					token.setActCode(actCode);
					token.setTknname(activeToken);
					token.setStatus(Constant.OTPTOKEN_KEY_STATUS);
					// The expire holder is reused to receive the token type and, for type 0, the
					// counter.
					int result = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, expire);
					if (result == 0) {
						if (expire.value == 0) {// 令牌类型为0时读取计数器作为authnum
							result = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_COUNTER,
									expire);
							if (result != 0) {
								sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
								return;
							}
							token.setAuthnum(expire.value);
						} else {
							// Other token types start with authnum 0.
							token.setAuthnum(0);
						}
						// A duplicate token row is deleted before the insert so that only one row
						// remains.
						if (StrTool.listNotNull(tokenList)) {
							if (tokenList.contains(activeToken)) {
								tokenService.deleteTkn(activeToken);
								tokenService.insert(token);
							} else {
								tokenService.insert(token);
							}
						} else {
							tokenService.insert(token);
						}

						// Removes any user already bound to this token name before binding it to
						// the current user.
						String where = "tokenName='" + activeToken + "'";
						User oldUser = userService.selectUser(where);
						if (StrTool.objNotNull(oldUser)) {
							userService.delete(oldUser);
						}
						User user = new User();
						user.setUserName(userName);
						user.setTokenName(activeToken);
						where = "userName='" + userName + "'";
						// If this user name was already bound, its previous token and user row are
						// deleted before the new binding is inserted.
						isexitUser = userService.selectUser(where);

						if (StrTool.objNotNull(isexitUser)) {
							tokenService.deleteTkn(isexitUser.getTokenName());
							userService.deleteUser(userName);
							userService.insert(user);
						} else {
							userService.insert(user);
						}

						// isPush is cleared first so that a later keyThread run does not register
						// again.
						if (isPush) {
							isPush = false;
							int error = PushStool.doPushThings(activeToken, LoginActivity.this);
							if (error != Constant.SUCCESS) {
								sendMessageInfo("400", error);
								return;
							}
						}
						if (StrTool.objNotNull(isexitUser)) {
							// Looper.prepare gives this worker thread the Looper that Toast needs;
							// quitSafely before loop lets loop return after handling already-due
							// messages instead of blocking.
							Looper.prepare();
							ToastTool.showToast(LoginActivity.this, getResources().getString(R.string.update_user_bind_token));
							sendMessageInfo("100", R.string.act_active_success);
							Looper.myLooper().quitSafely();
							Looper.loop();
						} else {
							sendMessageInfo("100", R.string.act_active_success);
						}
					} else {
						sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
						return;
					}
				}
			} catch (Exception e) {
				// Any failure while storing reports the generic app activation error; a failure
				// while reporting is ignored.
				try {
					sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
				} catch (Exception e1) {
				}
			}finally{
				// waitDialog is dismissed whether activation succeeds, fails or throws.
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * Turns a string code into message.what (for example, "100" gives the success branch) and a
	 * string resource id into arg1, then posts to handler.
	 */
	private void sendMessageInfo(String code, int info) {
		int errorCode = StrTool.parseInt(code);
		Message message = new Message();
		message.arg1 = info;
		message.what = errorCode;
		handler.sendMessage(message);
	}

	/**
	 * Created on the main thread, so every UI update from worker threads goes through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isActivityRun) {
				return;
			}
			switch (msg.what) {
			case 0:// 短信验证码倒计时
				sendBtn.setClickable(false);
				// Shows the seconds left, for example 59 followed by the sms_code_time suffix.
				sendBtn.setText(mCurrentProgress + getResources().getString(R.string.sms_code_time));
				break;
			case 1:// 倒计时结束
				sendBtn.setClickable(true);
				// Resetting here lets the next SMS request count down from the full 60.
				mCurrentProgress = mTotalProgress;
				sendBtn.setText(getResources().getString(R.string.btn_smsCode));
				break;
			case 100:// 成功
				// On OK, opens SetTokenNameActivity with the token name and PIN flag and closes
				// this screen.
				tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btn_ok.setClickable(true);
						Bundle bundle = new Bundle();
						bundle.putString("tokenNum", activeToken);
						bundle.putBoolean("isSetPIN", isSetPIN);
						Intent intent = new Intent(LoginActivity.this, SetTokenNameActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				});
				tipDialog.setCancelable(false);
				if (waitDialog != null) {
					waitDialog.dismiss();
				}
				tipDialog.setMessage(getResources().getString(msg.arg1));
				tipDialog.show();
				break;
			// Asks whether to overwrite a token already on the device.
			case 200:
				AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.act_important)
						.setMessage(R.string.act_active_tkn_tip);
				dialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new keyThread().start();
					}
				});
				dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btn_ok.setClickable(true);
						if (waitDialog != null) {
							waitDialog.dismiss();
						}
						alertDia.dismiss();
					}
				});
				dialog.setCancelable(false);
				alertDia = dialog.show();
				break;
			// Confirms the SMS code was sent; the countdown is already running.
			case 300:
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.act_important)
						.setMessage(msg.arg1).setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (waitDialog != null) {
									waitDialog.dismiss();
								}
								alertDia.dismiss();
							}
						});
				builder.setCancelable(false);
				alertDia = builder.show();
				break;
			// Push registration failed, but the token is already stored, so OK still goes on to
			// the success dialog.
			case 400:
				AlertDialog.Builder pushBuilder = new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.act_important)
				.setMessage(msg.arg1);
				pushBuilder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (StrTool.objNotNull(isexitUser)) {
							ToastTool.showToast(LoginActivity.this, getResources().getString(R.string.update_user_bind_token));
							sendMessageInfo("100", R.string.act_active_success);
						} else {
							sendMessageInfo("100", R.string.act_active_success);
						}
					}
				});
				pushBuilder.setCancelable(false);
				alertDia = pushBuilder.show();
				break;
			// Covers every other code, including -1, -3, 2 and 3: shows tipDialog with the
			// message.
			default:
				if (!isActivityRun) {
					break;
				}
				// Creates a dialog first if none exists, so the dismiss call below has one to
				// dismiss.
				if (waitDialog == null) {
					waitDialog = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_verifying), true);
				}
				tipDialog.setCancelable(false);
				waitDialog.dismiss();
				tipDialog.setMessage(getResources().getString(msg.arg1));
				tipDialog.show();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending handler messages are ignored from now on.
		isActivityRun = false;
	}

	@Override
	public void back(View view) {
		// Hides the soft keyboard before closing, if a focused window exists.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		finish();
	}
	
	public void refresh(View v){
		// Calls HandlerHelper.getAuthtype with number_1 and number_0.
		HandlerHelper helper = new HandlerHelper();
		helper.getAuthtype(this,Constant.number_1,Constant.number_0);
	}
	
	/**
	 * Set when the bind reply carries a push address; read and cleared by keyThread.
	 */
	private boolean isPush = false;
}
