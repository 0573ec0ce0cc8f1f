/*
 * Adds OTP tokens and handles scan login from the text returned by a code scanner.
 * onActivityResult splits the scanned text into an activation message, an optional PIN flag and an
 * optional push server address. It then branches to a scan-login confirmation, a push-server
 * update, an online activation (OnlineActThread) or an offline activation (ActThread). Worker
 * threads report each outcome through sendMessageInfo, and handler shows the matching dialog or
 * opens the next screen. Fields such as actCode, actpwd, activeToken, udid, userName and isPush
 * carry state between these steps, so each must be set before the thread that reads it is started.
 */
package com.zenlevex.otp.activity.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;

import android.support.v4.view.ViewPager;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.HandlerHelper;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.onlineac.IOnlineacService;
import com.zenlevex.otp.service.onlineac.OnlineacFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.service.user.UserListener;
import com.zenlevex.otp.utils.PushStool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.TestCodeUtil;
import com.zenlevex.otp.view.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity with hand, key and scan entry points for adding tokens; most of its logic runs after
 * the scanner returns.
 */
public class AddActivity extends BaseActivity
{

	private ViewPager viewPager;

	/**
	 * Created when the activity object is constructed; the token and user services receive this
	 * activity as their context before onCreate has run.
	 */
	private IOnlineacService onlineacService = OnlineacFactory.getOnlineacInstance();
	private ITokenService tokenService = TokenFactory.getTokenInstance(this);
	private IUserService userService = UserFactory.getUserInstance(this);

	/**
	 * 扫描获取数据
	 */
	private final int SCANNER_REQUEST = 1;

	/**
	 * 失败标志
	 */
	private final String ERROR_FLAG = "-1";

	/**
	 * 等待框
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * 弹出框
	 */
	AlertDialog.Builder tipDialog = null;
	AlertDialog tipDia = null;
	/**
	 * 消息提示框
	 */
	AlertDialog alertDia = null;
	/**
	 * 激活信息
	 */
	private String actmsg = "";
	/**
	 * 在线激活地址
	 */
	private String onlineActUrl = "";
	/**
	 * udid
	 */
	private String udid = "";
	/**
	 * 激活密码
	 */
	private String actpwd = "";
	/**
	 * 激活令牌
	 */
	private String activeToken = "";
	/**
	 * 激活码
	 */
	private String actCode = "";
	/**
	 * 本地令牌列表
	 */
	private List<String> tokenList;

	/**
	 * 在线激活的令牌
	 */
	private Token onlineActTkn;

	/**
	 * activity是否处于运行状态
	 */
	private boolean isActivityRun = true;

	/**
	 * 在线激活线程
	 *
	 */
	class OnlineActThread extends Thread {
		/**
		 * Online activation; onActivityResult must already have set onlineActUrl, actpwd and udid.
		 * Errors in the download or trim reach the outer catch and report a connection error;
		 * errors while parsing and storing reach the inner catch and report an application error.
		 */
		public void run() {
			try {
				String resMsg = onlineacService.downAc(onlineActUrl, 0);
				resMsg = resMsg.trim();
				try {

					// The response is split on Constant.spitforOnline, and its first field holds
					// the status code.
					String[] codeResult = resMsg.split(Constant.spitforOnline);
					// Keeps only the text after the first "=", so a first field of "code=0"
					// becomes "0"; with no "=", indexOf gives -1 and substring(0) keeps the whole
					// field.
					codeResult[0] = codeResult[0].substring(codeResult[0].indexOf("=") + 1);
					
					if ("0".equals(codeResult[0])) {
						OTPMString strCode = new OTPMString();
						OTPMString strNewTkn = new OTPMString();
						// A zero return fills strCode with the activation code and strNewTkn with
						// the token number; any other return stops here with an error.
						int iRet = OTPMobileAPI.resolveOnlineData(resMsg, actpwd, udid, strCode, strNewTkn);
						if (iRet != 0) {
							
							sendMessageInfo(ERROR_FLAG, R.string.act_sweet_active_error);
							return;
						}
						actCode = strCode.value;
						activeToken = strNewTkn.value;
						// Current time in milliseconds, shifted by the drift in seconds; a drift
						// of 30 adds 30000 ms.
						long currentTime = System.currentTimeMillis() + OtpHelper.getDriftTime(AddActivity.this) * 1000L;
						OTPMInt expTime = new OTPMInt();
						iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, expTime);
						if (iRet != 0) {
							sendMessageInfo("2", R.string.act_get_token_info_error);
							return;
						}
						// The expiry attribute is in seconds, so it is scaled to milliseconds
						// before comparing; an expiry of 1000 s becomes 1,000,000 ms, and a result
						// of zero or less counts as expired.
						if (expTime.value * 1000L - currentTime <= 0) {
							sendMessageInfo("-3", R.string.act_active_tkn_expire_tip);
							return;
						}
						// The display name starts as the token number; message 100 later opens
						// SetTokenNameActivity with that number so the user can rename it.
						onlineActTkn = new Token();
						onlineActTkn.setActCode(actCode);
						onlineActTkn.setActPwd(actpwd);
						onlineActTkn.setToken(activeToken);

						onlineActTkn.setTknname(activeToken);
						onlineActTkn.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);

						// The same holder is reused to read the token type, which replaces the
						// expiry value it held.
						iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, expTime);
						if (iRet != 0) {
							sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
							return;
						}
						// 0 为事件型令牌
						if (expTime.value == 0) {

							// Event-type tokens take their stored counter from the token's current
							// counter attribute; time-based tokens start at 0.
							iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_COUNTER, expTime);
							if (iRet != 0) {
								sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
								return;
							}
							onlineActTkn.setAuthnum(expTime.value);
						} else {
							onlineActTkn.setAuthnum(0);
						}

						// Reloads the local token numbers so that an existing token with the same
						// number can be detected.
						tokenList = OtpHelper.tokenList(AddActivity.this);
						if (StrTool.listNotNull(tokenList) && tokenList.contains(activeToken)) {
							
							// Prepares a looper on this worker thread so that the dialog built
							// here can run on it. Looper.loop blocks run until a button calls
							// quitSafely, so the finally block dismisses waitDialog only after the
							// user has answered.
							Looper.prepare();
							AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important)
									.setMessage(R.string.act_active_tkn_tip);
							builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Ends the loop so run can finish; the remaining work in this
									// callback still runs on this worker thread.
									Looper.myLooper().quitSafely();
									// 删除用户
									String usercond = "tokenName='" + activeToken + "'";
									User user = userService.selectUser(usercond);
									if (StrTool.objNotNull(user)) {
										userService.delete(user);
									}
									// 删除令牌
									tokenService.deleteTkn(onlineActTkn.getToken());
									// 插入令牌
									tokenService.insert(onlineActTkn);
									// Push registration runs at most once per scan because isPush
									// is cleared before the call.
									if (isPush) {
										isPush = false;
										int resultCode = PushStool.doPushThings(activeToken, AddActivity.this);
										if (resultCode != Constant.SUCCESS) {
											// The push result code travels in arg1; case 500
											// passes it to setMessage as a string resource id and
											// treats OK as a success.
											sendMessageInfo("500", resultCode);
											return;
										}
									}
									sendMessageInfo("100", R.string.act_active_success);
								}
							});
							builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Cancelling ends the loop and closes both dialogs without
									// storing anything.
									Looper.myLooper().quitSafely();
									waitDialog.dismiss();
									alertDia.dismiss();
								}
							});
							builder.setCancelable(false);
							alertDia = builder.show();
							Looper.loop();
						} else {
							// The token is new, so it is inserted without any cleanup.
							tokenService.insert(onlineActTkn);
							if (isPush) {
								isPush = false;
								int resultCode = PushStool.doPushThings(activeToken, AddActivity.this);
								if (resultCode != Constant.SUCCESS) {
									sendMessageInfo("500", resultCode);
									return;
								}
							}
							sendMessageInfo("100", R.string.act_active_success);
						}
					} else {
						// Each status from 1 to 16 has its own message. The status string becomes
						// msg.what, and handler has no case for 1 to 16, so these all reach its
						// default branch.
						if ("1".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err1);
						} else if ("2".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err2);
						} else if ("3".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err3);
						} else if ("4".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err4);
						} else if ("5".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err5);
						} else if ("6".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err6);
						} else if ("7".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err7);
						} else if ("8".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err8);
						} else if ("9".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err9);
						} else if ("10".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err10);
						} else if ("11".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err11);
						} else if ("12".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err12);
						} else if ("13".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err13);
						} else if ("14".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err14);
						} else if ("15".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err15);
						} else if ("16".equals(codeResult[0])) {
							sendMessageInfo(codeResult[0], R.string.act_online_active_err16);
						} else {
							// Unknown statuses are reported with ERROR_FLAG.
							sendMessageInfo(ERROR_FLAG, R.string.act_acttive_token_error);
						}
						return;
					}
				} catch (Exception e) {
					// The report is wrapped again so that a failure while reporting is swallowed
					// instead of escaping the thread.
					try {
						sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
					} catch (Exception ignored) {
						
					}
				}
			} catch (Exception e) {
				sendMessageInfo(ERROR_FLAG, R.string.act_online_conn_error);
			} finally {
				// Runs on every path, including early returns and the end of the replace dialog's
				// loop, so the wait dialog shown in onActivityResult is always closed.
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * 准备激活线程
	 *
	 */
	class ActThread extends Thread {
		/**
		 * Offline activation; relies on actCode, activeToken and tokenList being set by the
		 * offline branch of onActivityResult, and on actpwd being set before the thread starts.
		 */
		public void run() {
			try {
				// Same expiry check as the online path: the expiry in seconds, times 1000, must be
				// later than the current time plus drift.
				long currentTime = System.currentTimeMillis() + OtpHelper.getDriftTime(AddActivity.this) * 1000L;
				OTPMInt expTime = new OTPMInt();
				int iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, expTime);
				if (iRet != 0) {
					sendMessageInfo("2", R.string.act_get_token_info_error);
					return;
				}
				if (expTime.value * 1000L - currentTime <= 0) {
					sendMessageInfo("-3", R.string.act_active_tkn_expire_tip);
					return;
				}
				Token newToken = new Token();
				newToken.setToken(activeToken);
				newToken.setActPwd(actpwd);
				newToken.setActCode(actCode);
				newToken.setTknname(activeToken);
				newToken.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);
				// A zero return puts the token type in expTime; 0 selects the event-type counter
				// branch below.
				iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, expTime);
				if (iRet != 0) {
					sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
					return;
				}
				// 0 为事件型令牌
				if (expTime.value == 0) {
					iRet = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_COUNTER, expTime);
					if (iRet != 0) {
						sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
						return;
					}
					newToken.setAuthnum(expTime.value);
				} else {
					newToken.setAuthnum(0);
				}
				// When the number is already stored, the user has confirmed replacement in the
				// dialog that started this thread, so the old user and token are removed first.
				if (StrTool.listNotNull(tokenList) && tokenList.contains(activeToken)) {
					// 删除用户
					String usercond = "tokenName='" + activeToken + "'";
					User user = userService.selectUser(usercond);
					if (StrTool.objNotNull(user)) {
						userService.delete(user);
					}
					// 删除令牌
					tokenService.deleteTkn(newToken.getToken());
					// 插入
					tokenService.insert(newToken);
				} else {
					tokenService.insert(newToken);
				}
				// Push registration is attempted once, after the token has been stored; a failure
				// is shown through message 500, which still ends in the success flow.
				if (isPush) {
					isPush = false;
					int resultCode = PushStool.doPushThings(activeToken, AddActivity.this);
					if (resultCode != Constant.SUCCESS) {
						sendMessageInfo("500", resultCode);
						return;
					}
				}
				sendMessageInfo("100", R.string.act_active_success);
			} catch (Exception e) {
				try {
					sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
				} catch (Exception ignored) {
					
				}
			} finally {
				// Closes the wait dialog on every outcome.
				waitDialog.dismiss();
			}
		}
	}

	/**
	 * 是否需要推送
	 */
	private boolean isPush = false;

	/**
	 * Push server address taken from the scanned text and also saved under "puship" and "pushport"
	 * in the "pushInfo" preferences.
	 */
	private String pushIP;
	private int pushPort;

	private String userName;

	/**
	 * Token chosen in the case 300 list; the scan-login thread reads it once and then clears it.
	 */
	private String seltokenName;
	/**
	 * 当前用户的所有令牌
	 */
	private List<String> userTokenList;
	/**
	 * 所有用户名称
	 */
	private List<String> userList;
	/**
	 * Token number used for the current scan login, chosen in the msHandler thread.
	 */
	private String tokenName;
	private String password;
	/**
	 * PIN flag from the scanned text, passed on to SetTokenNameActivity or SetActPwdActivity.
	 */
	private boolean isSetPIN;

	/**
	 * Built on the main thread, so handleMessage runs there even when a worker thread sends the
	 * message. msg.what is the numeric flag and msg.arg1 is a string resource id; messages that
	 * arrive after onDestroy are dropped.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!isActivityRun) {
				return;
			}
			switch (msg.what)
			{
				// Success: tipDialog's OK button is replaced so that confirming opens
				// SetTokenNameActivity for the new token and closes this screen. tipDialog is
				// built in onActivityResult, so these cases assume that a scan has happened.
				case 100:
					// 刷新
					tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Bundle acBundle = new Bundle();
							acBundle.putString("tokenNum", activeToken);
							acBundle.putBoolean("isSetPIN", isSetPIN);
							Intent intent = new Intent(AddActivity.this, SetTokenNameActivity.class);
							intent.putExtras(acBundle);
							startActivity(intent);
							finish();
						}
					});
					tipDialog.setCancelable(false);
					tipDialog.setMessage(getResources().getString(msg.arg1));
					tipDialog.show();
					break;
				// Informational result; OK closes the wait dialog and this dialog.
				case 150:
					// 提示
					tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (null != waitDialog)
							{
								waitDialog.dismiss();
							}
							alertDia.dismiss();
						}
					});
					tipDialog.setMessage(getResources().getString(msg.arg1));
					alertDia = tipDialog.show();
					break;
				// The activation text needs a password: OK passes the raw text, isPush and
				// isSetPIN to SetActPwdActivity.
				case 50:
					/** 需要激活密码时转到输入激活密码页面 */
					tipDialog.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Bundle acBundle = new Bundle();
							acBundle.putString("acmsg", actmsg);
							acBundle.putBoolean("isPush", isPush);
							acBundle.putBoolean("isSetPIN", isSetPIN);
							Intent intent = new Intent(AddActivity.this, SetActPwdActivity.class);
							intent.putExtras(acBundle);
							startActivity(intent);
						}
					});
					tipDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (null != waitDialog)
							{
								waitDialog.dismiss();
							}
							alertDia.dismiss();
						}
					});
					tipDialog.setMessage(getResources().getString(msg.arg1));
					tipDialog.setCancelable(false);
					alertDia = tipDialog.show();

					// Same effect as break, because no code follows the switch.
					return;
				// Asks before a scan login. OK swaps in a verifying dialog and loads all users:
				// with none, an error is shown; with exactly one, that user is used at once; with
				// several, the chooser in case 400 is shown.
				case 350:
					// 扫码登录确认
					AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important)
							.setMessage(getResources().getString(msg.arg1));
					builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							waitDialog.dismiss();
							waitDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.act_just_a_moment),
									getResources().getString(R.string.act_verifying), true);
							userList = userService.select("1=1");
							if (!StrTool.listNotNull(userList)) {
								sendMessageInfo(ERROR_FLAG, R.string.scan_login_error);
								return;
							}

							if (userList.size() == 1) {
								userName = userList.get(0);
								alertDia.dismiss();
								msHandler.sendEmptyMessage(1);
								return;
							}
							sendMessageInfo("400", R.string.set_user_select);
						}
					});
					builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (null != waitDialog)
							{
								waitDialog.dismiss();
							}
							alertDia.dismiss();
						}
					});
					builder.setCancelable(false);
					alertDia = builder.show();
					break;
				// User chooser built from userList, which case 350 filled. Picking a user sets
				// userName and sends message 1 to msHandler with a new wait dialog.
				case 400:
					// 选择用户
					AlertDialog.Builder userBuilder = new AlertDialog.Builder(AddActivity.this);
					userBuilder.setTitle(msg.arg1);
					final String[] users = new String[userList.size()];
					for (int i = 0; i < userList.size(); i++)
					{
						users[i] = userList.get(i);
					}
					userBuilder.setItems(users, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							userName = users[which];
							alertDia.dismiss();
							waitDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.act_just_a_moment),
									getResources().getString(R.string.act_logining), true);
							msHandler.sendEmptyMessage(1);
						}
					});
					waitDialog.dismiss();
					userBuilder.setCancelable(false);

					alertDia = userBuilder.show();
					break;

				// Token chooser for a user with several tokens. The pick is stored in seltokenName
				// and login restarts, and this time the msHandler thread uses that token.
				case 300:
					/** 选择令牌 */
					AlertDialog.Builder tknBuilder = new AlertDialog.Builder(AddActivity.this);
					tknBuilder.setTitle(msg.arg1);
					final String[] tokens = new String[userTokenList.size()];
					for (int i = 0; i < userTokenList.size(); i++)
					{
						tokens[i] = userTokenList.get(i);
					}
					tknBuilder.setItems(tokens, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							seltokenName = tokens[which];
							alertDia.dismiss();
							waitDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.act_just_a_moment),
									getResources().getString(R.string.act_logining), true);
							msHandler.sendEmptyMessage(1);
						}
					});
					waitDialog.dismiss();
					tknBuilder.setCancelable(false);
					alertDia = tknBuilder.show();
					break;
				// Push registration failed. arg1 is used directly as the message, and OK then
				// continues with the normal success message.
				case 500:
					// 推送设置失败提示，确认后按激活成功处理
					AlertDialog.Builder pushBuilder = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important)
							.setMessage(msg.arg1);
					pushBuilder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							sendMessageInfo("100", R.string.act_active_success);
						}
					});
					pushBuilder.setCancelable(false);
					alertDia = pushBuilder.show();
					break;
				// Every other flag ends here: -1, -3, 2 and the online statuses 1 to 16. If no
				// wait dialog exists yet, one is created first so that the dismiss below always
				// has a dialog to close.
				default:
					// 其他消息：关闭等待框并提示
					if (isActivityRun) {
						if (waitDialog == null) {
							waitDialog = ProgressDialog.show(AddActivity.this, getResources().getString(R.string.act_just_a_moment),
									getResources().getString(R.string.act_verifying), true);
						}
						waitDialog.dismiss();
						tipDialog.setMessage(getResources().getString(msg.arg1));
						tipDialog.show();
					}
					break;
			}
		}
	};

	/**
	 * Only message 1 does anything: it starts a background scan login for userName. Senders must
	 * set userName first.
	 */
	Handler msHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					new Thread()
					{
						public void run()
						{
							// Declared outside the try so that the finally block can close the
							// socket on every path.
							Socket client = null;
							try {
								String usercond = "userName='" + userName + "'";
								userTokenList = userService.selectTokenByUser(usercond);
								if (!StrTool.listNotNull(userTokenList)) {
									sendMessageInfo(ERROR_FLAG, R.string.act_online_active_err5);
									return;
								}
								// One token is used directly. With several, the first pass sends
								// 300 to show the chooser; the chooser sets seltokenName and sends
								// message 1 again, and the second pass uses that name and clears
								// it so a later login asks again.
								if (userTokenList.size() == 1) {
									tokenName = userTokenList.get(0);
								} else {
									if (StrTool.strNotNull(seltokenName)) {
										tokenName = seltokenName;
										seltokenName = null;
									} else {
										sendMessageInfo("300", R.string.check_token);
										return;
									}
								}
								
								String tkncond = "token='" + tokenName + "'";
								// Overwrites the shared actCode and actpwd with the chosen token's
								// values, which are also the fields the activation threads read.
								Token token = tokenService.findTkn(tkncond);
								actCode = token.getActCode();
								actpwd = token.getActPwd();
								
								OTPMInt otpType = new OTPMInt();
								int otpErrCode = OTPMobileAPI.getTokenAttr(actCode, actpwd, Constant.OTPM_TOKEN_ATTR_TYPE, otpType);
								if (otpErrCode != 0) {
									sendMessageInfo(ERROR_FLAG, R.string.act_get_token_info_error);
									return;
								}
								
								OTPMString otpResult;
								String otp = "";
								// 0 为事件型令牌
								if (otpType.value == 0) {
									// Event-type tokens generate an HOTP from the counter stored
									// on the token record.
									int authNum = token.getAuthnum();
									
									otpResult = new OTPMString();
									otpErrCode = OTPMobileAPI.genHOTP(actCode, actpwd, authNum, otpResult);
									if (otpErrCode != 0) {
										sendMessageInfo(ERROR_FLAG, R.string.act_otp_error);
										return;
									}
									otp = otpResult.value;
								} else {
									// Time-based tokens use the drift stored in the OtpConfig
									// record, in seconds, while the activation threads use
									// OtpHelper.getDriftTime.
									long gmtDrift = 0;
									OtpConfig otpCfg = ConfigFactory.getConfigInstance(AddActivity.this).find("1=1");
									if (StrTool.objNotNull(otpCfg)) {
										gmtDrift = otpCfg.getGmtDrift();
									}
									long now = System.currentTimeMillis();
									otpResult = new OTPMString();
									// Current time in whole seconds plus drift, cast to int; 5000
									// ms with a drift of -2 gives 5 - 2 = 3.
									int timestamp = (int) (now / 1000 + gmtDrift);
									otpErrCode = OTPMobileAPI.genTOTP(token.getActCode(), token.getActPwd(), timestamp, otpResult);
									if (otpErrCode != 0) {
										sendMessageInfo(ERROR_FLAG, R.string.act_otp_error);
										return;
									}

									otp = otpResult.value;
								}

								// Push server address saved by onActivityResult or the push-server
								// dialog. When it is missing, the connect step throws and the
								// catch reports a socket error.
								SharedPreferences prefrences = getSharedPreferences("pushInfo", MODE_PRIVATE);
								String puship = prefrences.getString("puship", null);
								int pushport = prefrences.getInt("pushport", 0);

								InputStream inputStream = null;
								OutputStream outputStream = null;
								String procode = "scanlogin";

								// Request body: the "scanlogin" procode, the user, the one-time
								// password as "pwd", the token number, and the scanned text as
								// "scanid".
								Map<String, String> valMap=new HashMap<String,String>();
								valMap.put("procode", procode);
								valMap.put("username", userName);
								valMap.put("pwd", otp);
								valMap.put("token", tokenName);
								valMap.put("scanid", actmsg);
								client = new Socket();
								// Connect waits at most 10 seconds.
								client.connect(new InetSocketAddress(puship,pushport),10*1000);
								outputStream = client.getOutputStream();
								String str=JsonTool.MapToJson(valMap);
								// The buffer is the UTF-8 length of the JSON plus 6; for example,
								// 40 bytes of JSON give a 46-byte array, which getSendByte fills
								// with the message.
								int head=str.getBytes("UTF-8").length+6;
								byte[] sendByte=new byte[head];
								MessageHandler.getSendByte(str,sendByte);
								outputStream.write(sendByte);
								outputStream.flush();
								inputStream = client.getInputStream();
								byte[] responData=MessageHandler.readFrame(inputStream);
								String res=new String(responData,"UTF-8");
								// Drops the first four characters and cuts at the first "fU". If
								// that marker is missing, substring throws and the catch reports a
								// socket error.
								String content=res.substring(4, res.indexOf("fU"));
								Map<String, String> map=JsonTool.jsonToMap(content);
								if(inputStream!=null)
									inputStream.close();
								if(outputStream!=null)
									outputStream.close();
								client.close();
								// Only a reply with procode "rescanlogin" is accepted. Its error
								// "0" means success, "140" means the request expired, and any
								// other value means failure.
								if(StrTool.strEquals("rescanlogin", map.get("procode"))){
									String error = map.get("error");
									if ("0".equals(error)) {
										sendMessageInfo("150", R.string.sweep_login_success);
									}else if ("140".equals(error)) {
										sendMessageInfo(ERROR_FLAG, R.string.sweep_login_expire);
									}else {
										sendMessageInfo(ERROR_FLAG, R.string.sweep_login_error);
									}
								}else{
									sendMessageInfo(ERROR_FLAG, R.string.procode_err);
								}
							} catch (Exception e) {
								// Any failure in lookup, OTP generation or the network exchange is
								// reported as "-3", which handler shows in its default branch.
								sendMessageInfo("-3", R.string.act_socket_error);
							} finally {
								// Closing again is harmless when the socket was already closed
								// above.
								try {
									if (client != null) client.close();
								} catch (IOException e) {
								}
							}
						}
					}.start();
					break;
				default:
					break;
			}
		};
	};

/**
 * Callback that sets the login user and this device's udid, then starts the same scan-login
 * thread.
 */
private UserListener listener = new UserListener(){

@Override
public void refreshActivity(User user, String tokenName) {
	userName = user.getUserName();
	udid = OtpHelper.getUdid(AddActivity.this);
	msHandler.sendEmptyMessage(1);
}
};

/**
 * Registers this activity with the App activity list before building the view.
 */
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	App.getInstance().addActiveList(AddActivity.this);
	initView();
}

/**
 * Loads the layout. The bt_test button calls TestCodeUtil.test 50000 times on the UI thread on
 * each click.
 */
private void initView()
{
	setContentView(R.layout.add_page);
	findViewById(R.id.bt_test).setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View view)
		{
			for (int i = 0; i < 50000; i++)
			{
				TestCodeUtil.test();
			}
		}
	});
}

/**
 * Has the View-parameter signature Android uses for layout onClick handlers; opens manual
 * activation unless the click comes too soon after the last one.
 */
public void handActivateRl(View view)
{
	if (!ButtonUtil.isFastClick()) {
		Intent handactintent = new Intent(getApplicationContext(), HandActiveActivity.class);
		startActivity(handactintent);
	}
}

/**
 * If a push address and a nonzero port are stored, HandlerHelper.getAuthtype continues; otherwise
 * a dialog asks how to provide the push server details.
 */
public void keyActivateRl(View view)
{
	if (ButtonUtil.isFastClick()) {
		return;
	}
	SharedPreferences prefrences = getSharedPreferences("pushInfo", MODE_PRIVATE);
	String ip = prefrences.getString("puship", null);
	int port = prefrences.getInt("pushport", 0);
	
	if (null != ip && 0 != port) {
		HandlerHelper helper = new HandlerHelper();
		helper.getAuthtype(AddActivity.this, Constant.number_0, Constant.number_1);
	} else {
		/** pushserver 赋值 */
		CustomDialog cd = new CustomDialog(AddActivity.this, CustomDialog.AlertType.DIALOG_CHOOSE_PUSHINFO_WAY);
		cd.show();
	}
}

/**
 * Opens the scanner; its result comes back through onActivityResult.
 */
public void scanRl(View view)
{
	if (!ButtonUtil.isFastClick()) {
		Intent intent = new Intent(AddActivity.this, CaptureActivity.class);
		startActivityForResult(intent, SCANNER_REQUEST);
	}
}

/**
 * Builds tipDialog and shows the wait dialog before the result is checked, so every path must
 * close the wait dialog either directly or through handler. requestCode is not checked.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// 扫描二维码或条码回传的数据
	tipDialog = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important_notice).setPositiveButton(R.string.btn_OK,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
	
	this.waitDialog = ProgressDialog.show(this, this.getResources().getString(R.string.act_just_a_moment), this.getResources()
			.getString(R.string.act_is_activated), true);
	if ((RESULT_OK == resultCode) && (data != null))
	{
		// "scanner" holds the scanned text; "mark" carries the scanner's error flag.
		String scanner = data.getExtras().getString("scanner");
		String errorStr = data.getExtras().getString("mark");
		if (StrTool.strNotNull(errorStr) && StrTool.strEquals(Constant.FLAG_ERROR, errorStr))
		{
			sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
			return;
		}
		try
		{
			// Formats handled: "ABC" sets only actmsg. "ABC#1" sets isSetPIN to true.
			// "ABC#host:9000" saves host and 9000 and sets isPush. "ABC#host:9000#0" does both
			// with isSetPIN false. A flag or port that is not a number reports unreadable data.
			String[] scanDatas = scanner.split("#");
			if (scanDatas.length == 1) {
				actmsg = scanDatas[0];
			} else if (scanDatas.length == 2){
				actmsg = scanDatas[0];
				String cmdl = scanDatas[1];
				if (cmdl.indexOf(":")<0) {
					isSetPIN = Integer.parseInt(scanDatas[1]) == 1 ? true : false;
				}else{
					int i = cmdl.indexOf(":");
					if (i != -1) {
						pushIP = cmdl.substring(0, i);
						pushPort = Integer.parseInt(cmdl.substring(i + 1));
					
						SharedPreferences prefrences = this.getSharedPreferences("pushInfo", MODE_PRIVATE);
						Editor editor = prefrences.edit();
						editor.putString("puship", pushIP);
						editor.putInt("pushport", pushPort);
						editor.commit();
					}
					isPush = true;
				}
			} else {
				actmsg = scanDatas[0];
				String cmdl = scanDatas[1];
				isSetPIN = Integer.parseInt(scanDatas[2]) == 1 ? true : false;
				isPush = true;
				int i = cmdl.indexOf(":");
				if (i != -1) {
					pushIP = cmdl.substring(0, i);
					pushPort = Integer.parseInt(cmdl.substring(i + 1));
				
					SharedPreferences prefrences = this.getSharedPreferences("pushInfo", MODE_PRIVATE);
					Editor editor = prefrences.edit();
					editor.putString("puship", pushIP);
					editor.putInt("pushport", pushPort);
					editor.commit();
				}
			}
		} catch (NumberFormatException e) {
			sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
			return;
		}
		// Each scan starts with Constant.initpin as the activation password; texts that need a
		// real password are sent to SetActPwdActivity instead.
		actpwd = Constant.initpin;
		try
		{
			// Text that is missing or shorter than three characters is rejected.
			if (!StrTool.strNotNull(actmsg) || actmsg.length() < 3) {
				sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
				return;
			}
			
		
			// Text containing "scan" starts a scan login, text containing "{" is push-server JSON,
			// and anything else is treated as activation data.
			if (actmsg.indexOf("scan") != -1) {
				sendMessageInfo("350", R.string.scan_login_whether_allow);
			} else if (actmsg.indexOf("{") != -1) {
/**
 *{"serverip":"203.0.113.10","port":8081,"action":2}
 */
				String serverr;
				
				// Only action 2 with a non-empty server and a nonzero port is handled. A missing
				// port or action makes parseInt throw, which ends in the application-error catch.
				Map<String, String> jsonMap = JsonTool.jsonToMap(actmsg);
				serverr = jsonMap.get("serverip");
				int port=Integer.parseInt(jsonMap.get("port"));
				int action=Integer.parseInt(jsonMap.get("action"));
				if(StrTool.strNotNull(serverr)&&port!=0&&action==2){
					SharedPreferences prefrences = this.getSharedPreferences("pushInfo", MODE_PRIVATE);
					pushIP = prefrences.getString("puship", null);
					pushPort = prefrences.getInt("pushport", 0);
					// A stored address that differs from the new one needs confirmation; a
					// matching stored address, or no stored address, is simply written.
					if (StrTool.strNotNull(pushIP) && pushPort != 0) {
						if (!StrTool.strEquals(serverr, pushIP) || pushPort != port) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important)
									.setMessage(R.string.act_pushserver_tip);
							builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									SharedPreferences prefrences = getSharedPreferences("pushInfo", MODE_PRIVATE);
									Editor editor = prefrences.edit();
									// OK overwrites the stored push server with the scanned
									// address and port.
									editor.putString("puship", serverr);
									editor.putInt("pushport", port);
									editor.commit();
									sendMessageInfo(ERROR_FLAG, R.string.modify_push_server_info_success);
								}
							});
							builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									waitDialog.dismiss();
									alertDia.dismiss();
								}
							});
							builder.setCancelable(false);
							alertDia = builder.show();
						}else {
							prefrences = this.getSharedPreferences("pushInfo", MODE_PRIVATE);
							Editor editor = prefrences.edit();
							editor.putString("puship", serverr);
							editor.putInt("pushport", port);
							editor.commit();
							if (StrTool.strEquals(serverr, pushIP) && pushPort == port) {
								sendMessageInfo(ERROR_FLAG, R.string.modify_push_server_info_success);
							}else{
								sendMessageInfo(ERROR_FLAG, R.string.set_push_server_info_success);
							}
							return;
						}
					}else {
						prefrences = this.getSharedPreferences("pushInfo", MODE_PRIVATE);
						Editor editor = prefrences.edit();
						editor.putString("puship", serverr);
						editor.putInt("pushport", port);
						editor.commit();
						if (StrTool.strEquals(serverr, pushIP) && pushPort == port) {
							sendMessageInfo(ERROR_FLAG, R.string.modify_push_server_info_success);
						}else{
							sendMessageInfo(ERROR_FLAG, R.string.set_push_server_info_success);
						}
						return;
					}
				}
			} else {
				// The first character acts as a format marker; only "1" and "2" are accepted.
				String wayOfUpdat = actmsg.charAt(0) + "";
				if ("1".equals(wayOfUpdat) || "2".equals(wayOfUpdat))
				{
					int iRet = 0;
					{
						// 判断是否需要激活密码
						OTPMInt isNeedPwd = new OTPMInt();
						try {
							// Sets isNeedPwd to 1 when a password is needed and 0 when it is not.
							// Exceptions are only printed, and any other value is rejected below
							// as unreadable.
							OTPMobileAPI.needAP(actmsg, isNeedPwd);
						} catch (Exception e) {
							e.printStackTrace();
						}
						int iNeedPwd = isNeedPwd.value;
						// 判断激活信息是否正确
						if (iNeedPwd != 1 && iNeedPwd != 0){
							sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
							return;
						} else {
							// The password dialog (message 50) takes over, so the wait dialog is
							// closed here.
							if (iNeedPwd == 1) {
								waitDialog.dismiss();
								sendMessageInfo("50", R.string.act_need_active_pwd);
								return;
							} else {

								// Text containing "tkid" is activated online: a URL is built from
								// the text, actpwd and udid, and it must be an http or https URL
								// before the thread starts.
								if (actmsg.indexOf("tkid") != -1)
								{
									// 在线激活
									this.udid = OtpHelper.getUdid(AddActivity.this);
									OTPMString strUrl = new OTPMString();
									iRet = OTPMobileAPI.getOnlineURL(actmsg, actpwd, this.udid, strUrl);
									if (iRet != 0) {
										sendMessageInfo(ERROR_FLAG, R.string.act_online_url_error);
										return;
									}
									onlineActUrl = strUrl.value;
									if (!URLUtil.isNetworkUrl(onlineActUrl)) {
										sendMessageInfo(ERROR_FLAG, R.string.act_online_url_error);
										return;
									}
									new OnlineActThread().start();
								} else {
									// Offline activation; text containing "http" is rejected.
									if (actmsg.indexOf("http") != -1){
										sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
										return;
									}

									// If the text carries a device id, it must equal this
									// device's; text without one skips the check. The local udid
									// here leaves the field unchanged.
									String msgUdid = OtpHelper.resolveMsgUdid(actmsg);
									String udid = OtpHelper.getUdid(AddActivity.this);
									if (StrTool.strNotNull(msgUdid) && !StrTool.strEquals(udid, msgUdid)) {
										sendMessageInfo(ERROR_FLAG, R.string.act_offline_act_udid_err);
										return;
									}

									OTPMString strCode = new OTPMString();
									OTPMString strNewTkn = new OTPMString();
									iRet = OTPMobileAPI.resolveOfflineQRCode(actmsg, actpwd, udid, strCode, strNewTkn);
									if (iRet != 0) {
										sendMessageInfo(ERROR_FLAG, R.string.act_sweet_active_error);
										return;
									}

									activeToken = strNewTkn.value;
									actCode = strCode.value;
									// This list is what ActThread later checks to decide whether
									// to replace an existing token.
									tokenList = OtpHelper.tokenList(AddActivity.this);

									// An existing token number needs confirmation; OK starts
									// ActThread, which removes the old records before inserting.
									if (StrTool.listNotNull(tokenList)
											&& tokenList.contains(activeToken)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this).setTitle(R.string.act_important)
												.setMessage(R.string.act_active_tkn_tip);
										builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												new ActThread().start();
											}
										});
										builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												waitDialog.dismiss();
												alertDia.dismiss();
											}
										});
										builder.setCancelable(false);
										alertDia = builder.show();

									} else {
										new ActThread().start();
									}
								}
							}
						}
					}
				} else {
					sendMessageInfo(ERROR_FLAG, R.string.act_not_support_version);
					return;
				}
			}
		} catch (Exception e) {
			try {
				sendMessageInfo(ERROR_FLAG, R.string.act_acttive_app_error);
				return;
			} catch (Exception ignored) {
				
			}
		}

		// Reached only when a branch finishes without returning, such as scan login, the
		// push-server dialog or a thread start.
		super.onActivityResult(requestCode, resultCode, data);
		return;
	} else if (resultCode == RESULT_CANCELED) {
		if (StrTool.objNotNull(data)) {
			sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
		} else
			waitDialog.dismiss();
		return;
	} else {
		sendMessageInfo(ERROR_FLAG, R.string.act_not_parsed_date);
	}
}

/**
 * Turns the flag into msg.what through StrTool.parseInt and puts the resource id in arg1. "100"
 * reaches the success case and "-1" reaches the default case. Safe to call from worker threads,
 * because handler delivers the message on the main thread.
 */
private void sendMessageInfo(String flag, int resId)
{
	int what = StrTool.parseInt(flag);
	Message msg = new Message();
	msg.arg1 = resId;
	msg.what = what;
	handler.sendMessage(msg);
}

protected void onResume()
{
	super.onResume();
}

/**
 * Key handling is delegated to BaseActivity.listenerOnKeyDown.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	return super.listenerOnKeyDown(keyCode, event);
}

/**
 * Closes every dialog this screen may hold before it leaves the foreground.
 */
protected void onPause()
{
	if (null != tipDia)
	{
		tipDia.dismiss();
	}
	if (null != alertDia)
	{
		alertDia.dismiss();
	}
	if (null != waitDialog)
	{
		waitDialog.dismiss();
	}

	super.onPause();

}

/**
 * Makes handler ignore results from threads that finish after the activity is destroyed.
 */
protected void onDestroy()
{
	super.onDestroy();
	isActivityRun = false;
}

}
