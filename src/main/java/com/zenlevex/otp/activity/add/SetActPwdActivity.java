/*
 * Activates an OTP token from an activation message passed in the intent and a password the user
 * types, then moves on to naming the token. activeTkn runs on the UI thread. If the message
 * contains "tkid", it asks OTPMobileAPI for an online URL and starts OnlineActThread, which
 * downloads the activation data; otherwise it resolves the offline QR data itself and starts
 * OfflineActThread. Both threads check the token's expiry against drift-corrected time, build a
 * Token, store it through tokenService, optionally register push, and report through
 * sendMessageInfo. The handler turns each report into a dialog or a screen change. The fields
 * actpwd, actCode, activeToken, udid and tokenList are written before a thread starts and read
 * inside it.
 */
package com.zenlevex.otp.activity.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.onlineac.IOnlineacService;
import com.zenlevex.otp.service.onlineac.OnlineacFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.utils.PushStool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.DialogUtils;

import java.util.List;

/**
 * 激活密码
 */
public class SetActPwdActivity extends BaseActivity {

	private EditText actpwdEt;

	/**
	 * Read from the input field on every activation attempt. The worker threads reuse it as the
	 * key for getTokenAttr and store it on the Token.
	 */
	private String actpwd = "";

	private IOnlineacService onlineacService = OnlineacFactory.getOnlineacInstance();   //联网激活服务
	private ITokenService tokenService = TokenFactory.getTokenInstance(this);  //令牌状态服务
	private IUserService userService = UserFactory.getUserInstance(this); // 用户信息服务

	/**
	 * Activation message from the "acmsg" extra. Whether it contains "tkid" selects the online or
	 * the offline path.
	 */
	private String actmsg = "";
	private Boolean isPush = false; // 是否开启推送
	/**
	 * sendMessageInfo turns this into what = -1, which has no case of its own, so the handler's
	 * default branch shows it as an error.
	 */
	private final String ERROR_FLAG = "-1";   //错误标识

	private ProgressDialog waitDialog = null;
	/**
	 * Built anew in each activeTkn call and reused by the handler for both error and success text.
	 * Each handler branch rebinds its OK button before showing it.
	 */
	AlertDialog.Builder tipDialog = null;

	/**
	 * Only assigned once URLUtil.isNetworkUrl accepts the value, so OnlineActThread always
	 * receives an http or https address.
	 */
	private String onlineActUrl = "";  //联网激活地址
	private Token onlineActTkn;
	AlertDialog tipDia = null;

	AlertDialog alertDia = null;
	/**
	 * Serials of tokens already stored. A match with activeToken makes the activation replace that
	 * token instead of adding a new one.
	 */
	private List<String> tokenList;

	/**
	 * Only the online path stores the device id here, for OnlineActThread to pass to
	 * resolveOnlineData. The offline path uses a local variable instead.
	 */
	private String udid = "";

	/**
	 * actCode and activeToken are filled by whichever path resolves the activation data. The
	 * success handler later passes activeToken to SetTokenNameActivity.
	 */
	private String actCode = "";
	private String activeToken = "";

	private boolean isActivityRun = true;
	/**
	 * Not used here except to pass it through to SetTokenNameActivity.
	 */
	private boolean isSetPIN = false;

	/**
	 * The three what codes with their own handler cases. Every other code, such as -1, -3 and the
	 * server codes 1 to 16, lands in the default error branch.
	 */
	private static final int ACT_ONLINE_SUCCESS = 100;
	private static final int SKIP_TO_PERFECTTOKENINFO = 300;
	private static final int PUSH_REGISTER_ERROR = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// Requires the starting intent to carry extras. isPush and isSetPIN read as false when
		// their keys are absent.
		setContentView(R.layout.set_active_pwd);
		actpwdEt = (EditText) findViewById(R.id.et_active_pwd);
		Bundle bundle = getIntent().getExtras();
		actmsg = bundle.getString("acmsg"); // 获取要输入密码的msg
		isPush = bundle.getBoolean("isPush"); // 是否开启推送
		isSetPIN = bundle.getBoolean("isSetPIN");
	}

	/**
	 * 激活
	 */
	@SuppressWarnings("deprecation")
	public void activeTkn(View v) {
		/**
		 * 防止快速点连两次
		 */
		if (ButtonUtil.isFastClick()) {
			return;
		}
		actpwd = actpwdEt.getText().toString();
		// An empty password stops here, before tipDialog or the progress dialog exist.
		if (!StrTool.strNotNull(actpwd)) {
			DialogUtils.showMsgDialog(SetActPwdActivity.this, getResources().getString(R.string.act_input_active_pwd));
			return;
		}
		// The OK button here does nothing; the handler replaces it. Because the builder is not
		// cancelable, each dialog it shows must be closed with a button.
		this.tipDialog = new AlertDialog.Builder(SetActPwdActivity.this).setTitle(R.string.act_important_notice).setPositiveButton(R.string.btn_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		this.tipDialog.setCancelable(false);
		// The progress dialog is dismissed by a worker thread's finally block, by the handler's
		// default branch, or by a Cancel button when no thread runs.
		waitDialog = ProgressDialog.show(this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_is_activated), true);
		try {
			if (actmsg.indexOf("tkid") != -1) {
				udid = OtpHelper.getUdid(this);

				OTPMString sOnlineUrl = new OTPMString();

				// 获得联网激活地址
				int ret = OTPMobileAPI.getOnlineURL(actmsg, actpwd, udid, sOnlineUrl);
				if (ret != 0) {
					sendMessageInfo(ERROR_FLAG, R.string.act_online_url_error);
					return;
				}
				onlineActUrl = sOnlineUrl.value;
				// Anything that is not an http or https URL is rejected before any network call,
				// then OnlineActThread is started.
				if (!URLUtil.isNetworkUrl(onlineActUrl)) {
					sendMessageInfo(ERROR_FLAG, R.string.act_online_url_error);
					return;
				}

				// 联网激活
				new OnlineActThread().start();
			} else {
				// 离线激活
				String qRcudid = OtpHelper.resolveMsgUdid(actmsg);// 解析二维码中udid
				String udid = OtpHelper.getUdid(this);// 获取手机启用时生成的唯一标识码

				// A QR code without a udid is accepted on any device. One with a udid must match
				// this device, e.g. "A" against "B" is rejected, while an empty udid is accepted.
				if (StrTool.strNotNull(qRcudid) && !StrTool.strEquals(udid, qRcudid)) {
					sendMessageInfo(ERROR_FLAG, R.string.act_offline_act_udid_err);
					return;
				}

				OTPMString actcode = new OTPMString();// 激活码
				OTPMString tokendata = new OTPMString();// 令牌
				// Uses the password and device udid to fill actcode and tokendata. A nonzero
				// return is reported as a parse or password error.
				int ret = OTPMobileAPI.resolveOfflineQRCode(actmsg, actpwd, udid, actcode, tokendata);
				if (ret != 0) {
					sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date_or_actpwd_error);
					return;
				}
				activeToken = tokendata.value;
				actCode = actcode.value;

				tokenList = OtpHelper.tokenList(this);
				// If the token is already stored, the user must confirm first. OK starts the
				// thread, which replaces the token; Cancel closes both dialogs and stores nothing.
				if (StrTool.listNotNull(tokenList) && tokenList.contains(activeToken)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.act_important).setMessage(R.string.act_active_tkn_tip);
					builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new OfflineActThread().start();
						}
					});
					builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No thread runs on this path, so the progress dialog is closed here.
							waitDialog.dismiss();
							alertDia.dismiss();
						}
					});

					builder.setCancelable(false);
					alertDia = builder.show();
				} else {
					new OfflineActThread().start();
				}
			}
		} catch (Exception e) {
			// Any exception on this path is reported as a general activation error. A failure
			// while reporting it is ignored.
			try {
				sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error); // 激活资格失败
			} catch (Exception t) {
			}
		}
	}

	/**
	 * 联网激活线程
	 */
	class OnlineActThread extends Thread {
		@Override
		public void run() {
			// Holds the status sent to the handler. With "11", the handler's OK button finishes
			// the activity.
			String errorFlag = "";
			try {
				String sActData;
				try {
					// The trimmed response is kept. A download failure is reported and returns,
					// and the finally block still closes the progress dialog.
					sActData = onlineacService.downAc(onlineActUrl, 0).trim();
				} catch (Exception e) {
					sendMessageInfo(ERROR_FLAG, R.string.act_online_conn_error); // 下载激活数据失败
					return;
				}
				// The status code is whatever follows the first "=" in the first segment. For
				// example, "ret=0" gives "0"; a segment without "=" gives itself, since indexOf
				// returns -1 and +1 makes 0. Only data[0] is filled.
				String[] segments = sActData.split(Constant.spitforOnline);
				String[] data = new String[segments.length];
				data[0] = segments[0].substring(segments[0].indexOf("=") + 1);

				// "0" means the data can be resolved. "1" to "16" each map to their own message,
				// and any other value gets the generic activation error.
				if ("0".equals(data[0])) { // 返回码为0，解析激活数据
					OTPMString actcode = new OTPMString();
					OTPMString actTkn = new OTPMString();

					// The whole trimmed response is parsed, not just the part after the status
					// code.
					int ret = OTPMobileAPI.resolveOnlineData(sActData.trim(), actpwd, udid, actcode, actTkn);

					if (ret != 0) {
						sendMessageInfo(ERROR_FLAG, R.string.act_sweet_active_error);// 解析联网激活返回数据
						return;
					}

					actCode = actcode.value;
					activeToken = actTkn.value;

					// Device time plus the stored drift, converted from seconds to milliseconds.
					// For example, a drift of 30 adds 30000 ms.
					long systime = System.currentTimeMillis() + OtpHelper.getDriftTime(SetActPwdActivity.this) * 1000L;
					// 判断令牌是否过期
					OTPMInt endTime = new OTPMInt();
					// The expiry attribute is in seconds, because it is multiplied by 1000 below.
					// Failure sends status "2", which the handler shows as an error.
					int num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, endTime);
					if (num != 0) {
						sendMessageInfo("2", R.string.act_get_token_info_error); // 获取令牌过期时间失败
						return;
					}

					// The cast to long comes before the multiply, so large second counts don't
					// overflow int. For example, an expiry of 5000 s gives 5,000,000 ms; if
					// systime is at least that, the result is zero or less and the token counts as
					// expired.
					long chazhi = (long) endTime.value * 1000L - systime;
					if (chazhi <= 0) {
						sendMessageInfo("-3", R.string.act_active_tkn_expire_tip); // 激活的令牌已经过期了
						return;
					} else {
						onlineActTkn = new Token();
						onlineActTkn.setActCode(actCode);
						onlineActTkn.setActPwd(actpwd);
						onlineActTkn.setToken(activeToken);
						onlineActTkn.setTknname(activeToken);// 设置默认令牌名称
						onlineActTkn.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);// 设置默认的启用状态
					}

					OTPMInt sync = new OTPMInt();

					// Reads the token type into sync. For type 0, sync is then reused to hold the
					// counter, stored as authnum; any other type gets authnum 0.
					num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, sync);

					if (num == 0) {
						if (sync.value == 0) {
							num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_COUNTER, sync);
							if (num != 0) {
								sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error); // 获取令牌信息失败
								return;
							}
							onlineActTkn.setAuthnum(sync.value);
						} else {
							onlineActTkn.setAuthnum(0);
						}

						tokenList = OtpHelper.tokenList(SetActPwdActivity.this);
						if (StrTool.listNotNull(tokenList) && tokenList.contains(activeToken)) {
							// Builder and show() need a Looper on this worker thread, so one is
							// prepared here. loop() below then blocks this thread while the dialog
							// is up; each button quits the Looper, so the loop ends once the user
							// answers and the finally block dismisses waitDialog.
							Looper.prepare();
							AlertDialog.Builder builder = new AlertDialog.Builder(SetActPwdActivity.this).setTitle(R.string.act_important).setMessage(R.string.act_active_tkn_tip);
							builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// quitSafely stops the loop only after the current message, so
									// the rest of this click still runs on this worker thread
									// before Looper.loop returns.
									Looper.myLooper().quitSafely();
									// 删除用户表中的用户信息
									String sql = "tokenName" + "=" + DatabaseUtils.sqlEscapeString(activeToken);
									// sqlEscapeString quotes the serial for the where clause. The
									// user row named after the token is removed before the old
									// token row is replaced.
									User user = userService.selectUser(sql);
									if (StrTool.objNotNull(user)) {
										userService.delete(user);
									}
									// 删除令牌表中的信息
									tokenService.deleteTkn(onlineActTkn.getToken());
									// 添加到令牌数据表中
									tokenService.insert(onlineActTkn);
									// isPush is cleared before registering, so the success
									// handler's OK button does not register a second time.
									if (isPush) {
										isPush = false;
										int stateCode = PushStool.doPushThings(activeToken, SetActPwdActivity.this);
										if (stateCode != Constant.SUCCESS) {
											// arg1 carries stateCode, and the PUSH_REGISTER_ERROR
											// case hands it straight to setMessage as a resource
											// id.
											sendMessageInfo(String.valueOf(PUSH_REGISTER_ERROR), stateCode);// 注册云推送有误，需要重新注册
											return;
										}
									}
									sendMessageInfo(String.valueOf(ACT_ONLINE_SUCCESS), R.string.act_active_success);// 联网激活成功
								}
							});

							builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Looper.myLooper().quitSafely();
									waitDialog.dismiss();
									alertDia.dismiss();
									// Cancel stores nothing and sends the user to the main tabs;
									// arg1 0 is not read by that case.
									sendMessageInfo(String.valueOf(SKIP_TO_PERFECTTOKENINFO), 0);// 返回主页面
								}
							});

							builder.setCancelable(false);
							alertDia = builder.show();
							// Keeps this thread's Looper running so the dialog created on it can
							// handle its button clicks, until a button quits it.
							Looper.loop();
						} else {
							// 添加到令牌数据表中
							tokenService.insert(onlineActTkn);
							// A new token is inserted directly and the same push and success
							// reporting follows, with no confirmation.
							if (isPush) {
								isPush = false;
								int stateCode = PushStool.doPushThings(activeToken, SetActPwdActivity.this);
								if (stateCode != Constant.SUCCESS) {
									sendMessageInfo(String.valueOf(PUSH_REGISTER_ERROR), stateCode);// 注册云推送有误，需要重新注册
									return;
								}
							}
							sendMessageInfo(String.valueOf(ACT_ONLINE_SUCCESS), R.string.act_active_success);// 联网激活成功
						}
					} else {
						sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error); // 获取激活的令牌信息失败
						return;
					}
				} else if ("1".equals(data[0])) {
					// Each server code from 1 to 16 becomes the handler's what value and falls
					// into its default branch.
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err1);
				} else if ("2".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err2);
				} else if ("3".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err3);
				} else if ("4".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err4);
				} else if ("5".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err5);
				} else if ("6".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err6);
				} else if ("7".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err7);
				} else if ("8".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err8);
				} else if ("9".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err9);
				} else if ("10".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err10);
				} else if ("11".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err11);
				} else if ("12".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err12);
				} else if ("13".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err13);
				} else if ("14".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err14);
				} else if ("15".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err15);
				} else if ("16".equals(data[0])) {
					errorFlag = data[0];
					sendMessageInfo(errorFlag, R.string.act_online_active_err16);
				} else {
					errorFlag = ERROR_FLAG;
					sendMessageInfo(errorFlag, R.string.act_acttive_token_error); // 激活令牌失败,请重新激活
				}
			} catch (Exception e) {
				try {
					errorFlag = ERROR_FLAG;
					sendMessageInfo(errorFlag, R.string.act_acttive_app_error); // 激活资格失败
				} catch (Exception t) {
				}

			} finally {
				// Runs on every exit from run, including each early return and exception, so the
				// progress dialog never stays up after the thread ends.
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * 离线激活线程
	 */
	class OfflineActThread extends Thread {
		@Override
		public void run() {
			try {

				// Uses the same expiry and type checks as the online thread, but with actCode and
				// actpwd set by activeTkn before this thread started.
				long systime = System.currentTimeMillis() + OtpHelper.getDriftTime(SetActPwdActivity.this) * 1000L;
				// 判断令牌是否过期
				OTPMInt endTime = new OTPMInt();
				int num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, endTime);
				if (num != 0) {
					sendMessageInfo("2", R.string.act_get_token_info_error); // 获取令牌过期时间失败
					return;
				}

				long chazhi = (long) endTime.value * 1000L - systime;

				if (chazhi <= 0) {
					sendMessageInfo("-3", R.string.act_active_tkn_expire_tip); // 激活的令牌已经过期了
					return;
				}
				// The token's serial also serves as its default name, and it starts in the
				// OTPTOEKN_NOT_KEY_STATUS state.
				Token offlineActTkn = new Token();
				offlineActTkn.setToken(activeToken);
				offlineActTkn.setActPwd(actpwd);
				offlineActTkn.setActCode(actCode);
				offlineActTkn.setTknname(activeToken);// 设置默认令牌名称
				offlineActTkn.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);// 设置默认的启用状态

				OTPMInt sync = new OTPMInt();
				num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, sync);
				if (num == 0) {
					if (sync.value == 0) {
						num = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_COUNTER, sync);
						if (num != 0) {
							sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error); // 获取令牌信息失败
							return;
						}
						offlineActTkn.setAuthnum(sync.value);
					} else {
						offlineActTkn.setAuthnum(0);
					}

					// tokenList was loaded in activeTkn before this thread started. An existing
					// token is replaced (update() would keep its old actCode and actPwd) and its
					// user row is removed, while a new token is inserted.
					if (StrTool.listNotNull(tokenList) && tokenList.contains(activeToken)) {
						// 修改令牌数据
						tokenService.deleteTkn(activeToken);
						tokenService.insert(offlineActTkn);
						String sql = "tokenName" + "=" + DatabaseUtils.sqlEscapeString(activeToken);
						User user = userService.selectUser(sql);
						if (StrTool.objNotNull(user)) {
							userService.delete(user);
						}
					} else {
						// 添加到令牌数据表中
						tokenService.insert(offlineActTkn);
					}
					// Push registration happens at most once per activation, because the flag is
					// cleared first. A failure sends PUSH_REGISTER_ERROR instead of success.
					if (isPush) {
						isPush = false;
						int stateCode = PushStool.doPushThings(activeToken, SetActPwdActivity.this);
						if (stateCode != Constant.SUCCESS) {
							sendMessageInfo(String.valueOf(PUSH_REGISTER_ERROR), stateCode);// 注册云推送有误，需要重新注册
							return;
						}
					}
					sendMessageInfo(String.valueOf(ACT_ONLINE_SUCCESS), R.string.act_active_success);// 离线激活成功
				} else {
					sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error); // 获取激活的令牌信息失败
					return;
				}
			} catch (Exception e) {
				try {
					sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error); // 激活资格失败
				} catch (Exception t) {
				}
			} finally {
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * 发送消息
	 *
	 * @param errorFlag 状态标识
	 * @param message   发送的消息
	 */
	private void sendMessageInfo(String errorFlag, int message) {
		// The flag text becomes what; for example, "-3" becomes -3 and
		// String.valueOf(ACT_ONLINE_SUCCESS) becomes 100. The second argument rides in arg1 for
		// the handler to use as message content.
		int what = StrTool.parseInt(errorFlag);
		Message info = new Message();
		info.arg1 = message;
		info.what = what;
		handler.sendMessage(info);
	}

	/**
	 * 接收消息
	 */
	private Handler handler = new Handler() {
		// Created with no Looper argument while the activity is built, so worker threads use it to
		// get their results shown on the main thread.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// Nothing is shown once the activity is destroyed (its window is gone).
			if (!isActivityRun) {
				return;
			}
			switch (msg.what) {
				default:
					// 其余状态均按错误提示处理
					if (isActivityRun) {
						if (waitDialog == null) {
							waitDialog = ProgressDialog.show(SetActPwdActivity.this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_verifying), true);
						}
						// The default branch closes the progress dialog, then shows tipDialog with
						// the text for arg1.
						waitDialog.dismiss();
						final int restate = msg.what;
						tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only status 11 closes this screen on OK; every other error
								// leaves the user here to retry.
								if (StrTool.strEquals("11", String.valueOf(restate))) {
									finish();
								}
							}
						});
						tipDialog.setMessage(getResources().getString(msg.arg1));
						tipDialog.show();
					}
					break;
				case PUSH_REGISTER_ERROR:
					// arg1 is used as the message, and OK posts success anyway, so the flow still
					// moves on to naming the token after a push registration failure.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetActPwdActivity.this).setTitle(R.string.act_important).setMessage(msg.arg1);
					alertDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendMessageInfo(String.valueOf(ACT_ONLINE_SUCCESS), R.string.act_active_success);// 联网激活成功
						}
					});
					alertDialog.setCancelable(false);
					alertDia = alertDialog.show();
					break;
				case ACT_ONLINE_SUCCESS:
					// On OK, opens SetTokenNameActivity with the token serial as "tokenNum" and
					// the isSetPIN flag, then finishes this screen.
					tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (isPush) {
								isPush = false;
								int stateCode = PushStool.doPushThings(activeToken, SetActPwdActivity.this);
								if (stateCode != Constant.SUCCESS) {
									sendMessageInfo(String.valueOf(PUSH_REGISTER_ERROR), stateCode);// 注册云推送有误，需要重新注册
									return;
								}
							}
							Bundle bundle = new Bundle();
							bundle.putString("tokenNum", activeToken); // 激活的令牌
							bundle.putBoolean("isSetPIN", isSetPIN);

							Intent intent = new Intent(SetActPwdActivity.this, SetTokenNameActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
					});
					tipDialog.setMessage(getResources().getString(msg.arg1));
					tipDialog.show();
					break;
				// 返回主页面
				case SKIP_TO_PERFECTTOKENINFO:
					// Reached only from the Cancel button of the online replace prompt.
					startActivity(new Intent(SetActPwdActivity.this, CustomMenuTabActivity.class));
					finish();
					break;
			}
		}
	};

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Closes every dialog this screen may have open before it leaves the foreground.
		if (tipDia != null) {
			tipDia.dismiss();
		}
		if (alertDia != null) {
			alertDia.dismiss();
		}
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the handler from showing dialogs once the activity is gone.
		isActivityRun = false;
	}
}
