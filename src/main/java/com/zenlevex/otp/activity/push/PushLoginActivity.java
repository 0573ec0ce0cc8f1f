/*
 * Shows an incoming push login request, lets the user approve or refuse it, and sends the answer
 * to a push server over a plain TCP socket. initView builds the screen, cancels notification 999,
 * and loads the server address and device id from the "pushInfo" preferences. A button click reads
 * runid and the token number from the "runID" preferences, then posts message 0 (approve) or 1
 * (refuse) to msHandler. Each message starts a worker thread that sends a framed JSON reply,
 * decides whether to open CustomMenuTabActivity, and clears the "isLogin" flag. If the send fails,
 * a dialog is shown on the worker thread and the navigation runs when the user dismisses it.
 */
package com.zenlevex.otp.activity.push;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.alg.push.SecurityAlg;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.StrTool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class PushLoginActivity extends BaseActivity {
	private Button btnOk = null;
	private Button btnCancel = null;
	private TextView pushtitle = null;
	private TextView pushsys;
	private TextView pushuser;
	private TextView curtime;
	private TextView pushInfo;
	/**
	 * initView loads pushPort and pushIP from "pushInfo". A missing port reads as 0 and a missing
	 * IP as null, and the worker threads connect to whatever was loaded.
	 */
	private int pushPort;
	private String pushIP;
	/**
	 * The click listener writes runid and tokenNum on every click, just before it posts a message.
	 * The worker threads read them later when they build the reply.
	 */
	private String runid;
	private String tokenNum;
	/**
	 * Built from the activity itself when the instance is constructed. getOTP looks up tokens
	 * through it.
	 */
	private ITokenService tokenService = TokenFactory.getTokenInstance(this);

	/**
	 * This is the device registration id from "pushInfo". On approval it is passed to
	 * SecurityAlg.OtpEncrypt together with the timestamp.
	 */
	private String deviceID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MainAc","onCreate: PushLoginActivity");
		initView();

	}

	/**
	 * Called from onCreate and again from onNewIntent. A reused instance therefore refreshes the
	 * time, the text and the server address for each new push.
	 */
	public void initView()
	{
		setContentView(R.layout.push_login);
		btnOk = (Button)findViewById(R.id.pushok);
		btnCancel = (Button)findViewById(R.id.pushno);
		pushtitle = (TextView)findViewById(R.id.common_first_title_tv);
		pushInfo = (TextView)findViewById(R.id.pushInfo);
		pushtitle.setText(R.string.push_activity_title);
		btnOk.setText(R.string.push_activity_ok);
		btnCancel.setText(R.string.push_activity_no);
		curtime = (TextView) findViewById(R.id.textTime);
		// The time shown is when the screen was built, not when the server sent the request.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long curtimes = System.currentTimeMillis();
		Date CurDate = new Date(curtimes);
		String timestart = sdf.format(CurDate);
		curtime.setText(timestart);

		// The request text comes from the stored "systeminfo" entry. If nothing is stored, the
		// push_login_text resource is used instead.
		SharedPreferences preferences = getSharedPreferences("runID", MODE_PRIVATE);
		String systeminfo = preferences.getString("systeminfo", getResources().getString(R.string.push_login_text));
		pushInfo.setText(systeminfo);

		btnOk.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);

		NotificationManager notificationManager = (NotificationManager) getSystemService
				(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 999 now that the request is on screen.
		notificationManager.cancel(999);

		SharedPreferences sPreferences = getSharedPreferences("push", MODE_PRIVATE);
		SharedPreferences.Editor Ed = sPreferences.edit();// 获取编辑器
		// Resets "from" to 0 each time the screen is built. onKeyDown and the refusal error dialog
		// read this value when choosing where to go.
		Ed.putInt("from", 0);
		Ed.commit();

		SharedPreferences pushPre = getSharedPreferences("pushInfo", MODE_PRIVATE);
		pushIP = pushPre.getString("puship", null);
		pushPort = pushPre.getInt("pushport", 0);
		deviceID = pushPre.getString("registerid", null);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			long curtimes = System.currentTimeMillis();
			long SynTime = curtimes / 1000;
			Message message ;
			SharedPreferences preferences = getSharedPreferences("runID", MODE_PRIVATE);
			// These defaults apply when nothing was stored: runid "123456789" and token
			// "0000000000". Both values reach the reply that the worker thread sends.
			runid = preferences.getString("runid", "123456789");
			tokenNum = preferences.getString("pushToken", "0000000000");
			switch (v.getId()) {
			case R.id.pushok:
				// A click that ButtonUtil reports as fast is ignored, so no message is posted and
				// no send thread starts for it.
				if (!ButtonUtil.isFastClick()) {
					message = new Message();
					message.what = 0;
					msHandler.sendMessage(message);
				}
				break;
			case R.id.pushno:
				if (!ButtonUtil.isFastClick()) {
					message = new Message();
					message.what = 1;
					msHandler.sendMessage(message);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 返回OTP
	 */
	public String getOTP(String tokennum)
	{
		// Builds the condition string for findTkn by quoting the token number. For example,
		// "0000000000" gives token='0000000000'.
		String strCnd = "token='"+ tokennum +"'";
		Token tkn = tokenService.findTkn(strCnd);
		// If no token is found, the marker "notoken" is returned instead of an OTP. The caller
		// compares against this marker by value.
		if (!StrTool.objNotNull(tkn)) {
			return "notoken";
		}

		try
		{
			String strOtp = OtpHelper.genLoginOtp(this,tkn);
			OTPMInt tokenType = new OTPMInt();
			// The auth counter is raised only when the token type attribute reads 0. For example,
			// authnum 4 is stored as "5".
			OTPMobileAPI.getTokenAttr(tkn.getActCode(),tkn.getActPwd(), Constant.OTPM_TOKEN_ATTR_TYPE,tokenType);
			if (tokenType.value == 0)
			{
				tokenService.updateAuthnum(tkn.getToken(), (tkn.getAuthnum()+1)+"");
			}
			return strOtp;
		}
		catch(Exception e)
		{
			// Any failure in OTP generation, the attribute lookup or the counter update returns
			// "geterr", even if the OTP was already produced.
			return "geterr";
		}
	}

	/**
	 * The click listener posts here. Each case only starts a worker thread, which does the socket
	 * work and the navigation.
	 */
	Handler msHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// 同意登录：将结果发送给服务器
					new Thread() {
						@Override
						public void run() {
							long synTime = System.currentTimeMillis() / 1000;
							Socket socket = new Socket();
							try{
								// The connect waits at most 10000 ms. A timeout or any other
								// connect failure goes to the catch block, which shows the error
								// dialog.
								socket.connect(new InetSocketAddress(pushIP,pushPort), 10000);
								OutputStream os = socket.getOutputStream();
								Map<String,String> map = new HashMap<String, String>();
								String outotp = getOTP(tokenNum);
								// "notoken" and "geterr" set error 12. A real OTP is sent
								// with error 0.
								if(outotp.equals("notoken") || outotp.equals("geterr"))
								{
									map.put("error",Integer.toString(12));
								}
								else
								{
									map.put("error",Integer.toString(0));
								}
								// The OTP, or the error marker, is encrypted with the device id
								// and the same seconds value sent as "timestamp". If this returns
								// null, the "otp" key is left out and the rest is still sent.
								String otpStr = SecurityAlg.OtpEncrypt(outotp,deviceID,synTime);
								if(otpStr != null)
								{
									map.put("otp", otpStr);
								}
								// The approval reply carries procode "replogin" and loginpermit
								// "y", plus runid, the error code and the timestamp.
								map.put("procode","replogin");
								map.put("loginpermit", "y");
								map.put("runid", runid);
								map.put("timestamp",Long.toString(synTime));

								String jsonString = JsonTool.MapToJson(map);
								// The buffer is the JSON's UTF-8 byte count plus 6 bytes, e.g. 40
								// bytes give 46.
								byte[] sendJsonStr = new byte[jsonString.getBytes("UTF-8").length+6];
								// getSendByte fills the presized buffer, and the whole buffer is
								// then written and flushed in one call.
								MessageHandler.getSendByte(jsonString, sendJsonStr);
								os.write(sendJsonStr);
								os.flush();

						SharedPreferences sPreferences = getSharedPreferences("push",
								MODE_PRIVATE);
						int webFrom = 0;
						int isLoginSuc = sPreferences.getInt("isLogin", 0);
						// webFrom is number_2 whenever isInstallHWService returns true, whatever
						// the manufacturer. Otherwise it is number_1.
						if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
								&& QueryHelper.isInstallHWService(PushLoginActivity.this)) {
							webFrom = Constant.number_2;
						} else if (QueryHelper.isInstallHWService(PushLoginActivity.this)) {
							webFrom = Constant.number_2;
						} else {
							webFrom = Constant.number_1; // 服务未安装
						}
						// With the service installed, the main screen always opens. Without it,
						// the main screen opens only on the first login or when "isLogin" is 100.
						// This screen finishes in both cases.
						if (webFrom == Constant.number_2) {
							App.getInstance().firstLogin = false;
							Intent i = new Intent(PushLoginActivity.this,
									CustomMenuTabActivity.class);
							startActivity(i);
							finish();
						} else {
							if (App.getInstance().firstLogin || isLoginSuc == 100) {
								App.getInstance().firstLogin = false;
								Intent intent = new Intent(PushLoginActivity.this,
										CustomMenuTabActivity.class);
								startActivity(intent);
							}
							finish();
						}

								// Resetting "isLogin" after navigating means the next request
								// starts again from 0.
								SharedPreferences.Editor edit = sPreferences.edit();
								edit.putInt("isLogin", 0);
								edit.commit();
							}catch (Exception e)
							{
							// A worker thread needs its own looper before it can build a dialog.
							// loop() keeps this thread alive so the button callback can run; the
							// callback quits it, so the thread ends once the user answers.
							Looper.prepare();
							AlertDialog.Builder errgetBuilder = new AlertDialog.Builder(
									PushLoginActivity.this)
									.setTitle(R.string.act_important)
									.setMessage(R.string.act_socket_error);
							errgetBuilder.setPositiveButton(R.string.btn_OK,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											// alertDia is the field set by show() below, so the
											// callback dismisses the dialog this thread opened
											// before it navigates.
											alertDia.dismiss();

											// 需要判断是否登陆成功
											SharedPreferences sPreferences = getSharedPreferences(
													"push", MODE_PRIVATE);

											int webFrom = 0;
											int isLoginSuc = sPreferences.getInt("isLogin", 0);
											if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
													&& QueryHelper.isInstallHWService(PushLoginActivity.this)) {
												webFrom = Constant.number_2;
											} else if (QueryHelper.isInstallHWService(PushLoginActivity.this)) {
												webFrom = Constant.number_2;
											} else {
												webFrom = Constant.number_1; // 服务未安装
											}

											// This is the same choice as the success path, with
											// the two branches written in the reverse order.
											if (webFrom == Constant.number_1) {
												if ( App.getInstance().firstLogin || isLoginSuc == 100) {
													App.getInstance().firstLogin = false;
													Intent mainIntent = new Intent(PushLoginActivity.this, CustomMenuTabActivity.class);
													startActivity(mainIntent);
												}
												finish();
											} else {
												App.getInstance().firstLogin = false;
												Intent i = new Intent(PushLoginActivity.this, CustomMenuTabActivity.class);
												startActivity(i);
												finish();
											}

											SharedPreferences.Editor edit = sPreferences.edit();
											edit.putInt("isLogin", 0);
											edit.commit();
											// Ends the Looper.loop() call below, so the thread can
											// reach the finally block and close the socket.
											Looper.myLooper().quitSafely();
										}
									});
							errgetBuilder.setCancelable(false);
							alertDia = errgetBuilder.show();
							Looper.loop();
							} finally {
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}
					}.start();
					break;
				case 1:
					// 拒绝登录：将结果发送给服务器
					new Thread() {
						@Override
						public void run() {
							Socket socket = new Socket();
							try {
								socket.connect(new InetSocketAddress(pushIP,pushPort), 10000);
								OutputStream os = socket.getOutputStream();
								Map<String,String> map = new HashMap<String, String>();
								// The refusal reply carries loginpermit "n" and error "0", with no
								// OTP and no timestamp. So no token lookup or counter update
								// happens on this path.
								map.put("procode","replogin");
								map.put("loginpermit", "n");
								map.put("runid", runid);
								map.put("error", "0");
								String jsonStr = JsonTool.MapToJson(map);
								byte[] data = new byte[jsonStr.getBytes("UTF-8").length+6];
								MessageHandler.getSendByte(jsonStr, data);
								os.write(data);
								os.flush();

								// 需要判断是否登陆成功
								SharedPreferences sPreferences = getSharedPreferences(
										"push", MODE_PRIVATE);
								int from = sPreferences.getInt("from", 0);
								int isLoginSuc = sPreferences.getInt("isLogin", 0);


								int webFrom = 0;
								if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
										&& QueryHelper.isInstallHWService(PushLoginActivity.this)) {
									webFrom = Constant.number_2;
								} else if (QueryHelper.isInstallHWService(PushLoginActivity.this)) {
									webFrom = Constant.number_2;
								} else {
									webFrom = Constant.number_1; // 服务未安装
								}
								// After the refusal is sent, the navigation rule is the same as
								// after an approval.
								if (webFrom == Constant.number_2) {
									App.getInstance().firstLogin = false;
									Intent i = new Intent(PushLoginActivity.this,
											CustomMenuTabActivity.class);
									startActivity(i);
									finish();
								} else {
									if (App.getInstance().firstLogin || isLoginSuc == 100) {
										App.getInstance().firstLogin = false;
										Intent intent = new Intent(PushLoginActivity.this,
												CustomMenuTabActivity.class);
										startActivity(intent);
									}
									finish();
								}
								SharedPreferences.Editor edit = sPreferences.edit();
								edit.putInt("isLogin", 0);
								edit.commit();
							}catch (Exception e)
							{
								// Unlike the approval path, a refusal send failure is also written
								// to the crash log before the dialog is built.
								CrashHandler.getInstance().saveCrashInfo2File(e);
								Looper.prepare();
								AlertDialog.Builder errgetBuilder = new AlertDialog.Builder(
										PushLoginActivity.this)
										.setTitle(R.string.act_important)
										.setMessage(R.string.act_socket_error);
								errgetBuilder.setPositiveButton(R.string.btn_OK,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												alertDia.dismiss();

												// 需要判断是否登陆成功
												SharedPreferences sPreferences = getSharedPreferences(
														"push", MODE_PRIVATE);
												int from = sPreferences.getInt("from", 0);
												int isLoginSuc = sPreferences
														.getInt("isLogin", 0);

												int webFrom = 0;
												if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
														&& QueryHelper.isInstallHWService(PushLoginActivity.this)) {
													webFrom = Constant.number_2;
												} else if (QueryHelper.isInstallHWService(PushLoginActivity.this)) {
													webFrom = Constant.number_2;
												} else {
													webFrom = Constant.number_1; // 服务未安装
												}
												// In this dialog the branches differ from the
												// success path. With the service installed, the main
												// screen opens only when "from" is 100 and it is the
												// first login or "isLogin" is 100. Without the
												// service, it always opens.
												if (webFrom == Constant.number_2) {
													if (from == 100
															&& (App.getInstance().firstLogin || isLoginSuc == 100)) {
														App.getInstance().firstLogin = false;
														Intent i = new Intent(
																PushLoginActivity.this,
																CustomMenuTabActivity.class);
														startActivity(i);
													}
													finish();
												} else {
													App.getInstance().firstLogin = false;
													Intent i = new Intent(
															PushLoginActivity.this,
															CustomMenuTabActivity.class);
													startActivity(i);
													finish();
												}
												SharedPreferences.Editor edit = sPreferences.edit();
												// This path also resets "from", which the other
												// worker paths leave unchanged.
												edit.putInt("from", 0);
												edit.putInt("isLogin", 0);
												edit.commit();
												Looper.myLooper().quitSafely();
											}
										});
								errgetBuilder.setCancelable(false);
								alertDia = errgetBuilder.show();
								Looper.loop();
							} finally {
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}
					}.start();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Both worker threads share this field. Each one stores the dialog it shows here so that its
	 * button callback can dismiss it.
	 */
	AlertDialog alertDia = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the screen without sending any reply to the server.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 需要判断是否登陆成功
			SharedPreferences sPreferences = getSharedPreferences("push", MODE_PRIVATE);
			int from = sPreferences.getInt("from", 0);
			int isLoginSuc = sPreferences.getInt("isLogin", 0);

			// The main screen opens only when "from" is 100 and it is either the first login or
			// "isLogin" is 100. This screen finishes in every case.
			if (from == 100 ) {
				if (App.getInstance().firstLogin || isLoginSuc == 100) {
					App.getInstance().firstLogin = false;
					startActivity(new Intent(PushLoginActivity.this, CustomMenuTabActivity.class));
				}
				finish();
			} else {
				finish();
			}
			SharedPreferences.Editor Ed = sPreferences.edit();// 获取编辑器
			Ed.putInt("from", 0);
			Ed.putInt("isLogin", 0);
			Ed.commit();
			// Returning true consumes the key, so the default back handling does not run as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent as the current one, then rebuilds the view so a reused instance
		// shows fresh data.
		setIntent(intent);
		Log.e("MainAc","onNewIntent: PushLoginActivity");
		initView();
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.e("MainAc","onStop: PushLoginActivity");
	}
}
