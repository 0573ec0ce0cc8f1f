/*
 * Shows the action menu for one token, opened with the token number, name and a mark flag from the
 * Intent extras, and starts the time-code, challenge-code and signing-code screens with those same
 * extras. When mark is "0", a long press opens a menu to rename the token, show its details or
 * delete it. Deleting a token that has the matching key status and a bound user asks for a
 * password first. The unbind request then runs on a background thread over a socket, and the
 * result comes back through handler to the UI. Password, udid and userName are shared fields, so
 * they must be set before msHandler receives what 0.
 */
package com.zenlevex.otp.activity.token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.AboutCrTknActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TknNameListener;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.service.user.UserListener;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrOtpSelectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Root layout of the page; its long-press listener is attached only when mark is "0".
	 */
	private RelativeLayout layout;
	private TextView opeartion;
	/**
	 * Taken from the "mark" extra; "0" enables the long-press menu, hides the back icon and makes
	 * the back key go to the home screen.
	 */
	private String mark;
	/**
	 * Holds only tokenNum and tokenName, and is forwarded unchanged to every screen started from
	 * the three code rows.
	 */
	Bundle bundle = null;

	private IUserService userService = UserFactory.getUserInstance(CrOtpSelectActivity.this);
	private ITokenService tokenService = TokenFactory.getTokenInstance(CrOtpSelectActivity.this);

	private String tknnum; // 令牌序号
	private String tknname; // 令牌名称
	private String userName; // 登录的用户名
	/**
	 * Filled in userListener just before the unbind request and sent with it.
	 */
	private String udid;
	private String password; // 验证密码
	/**
	 * Null until a password has been entered, so handler checks it before dismissing it.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Reloaded from tokenService before each use, because the token row may change while this
	 * screen is open.
	 */
	private Token token = new Token();
	/**
	 * Any flag other than "0" makes handler take its default branch, which only shows a toast.
	 */
	private String ERROR_FLAG = "-1";
	/**
	 * The long-press menu; onClick dismisses it first, so it must have been built by shaowDialog
	 * before any menu item can fire.
	 */
	private AlertDialog dialog;
	/**
	 * The password dialog of the delete flow; handler case 0 dismisses it, so it must already
	 * exist whenever a success message arrives.
	 */
	private CustomDialog customDialog;

	TextView titleTv;


	/**
	 * Receives results from the unbind thread on the main thread. what 0 means success: it closes
	 * both dialogs, shows the string resource in arg1 and returns to the main tab screen. Any
	 * other code only closes the wait dialog and shows the toast.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (StrTool.objNotNull(waitDialog)) {
					waitDialog.dismiss();
				}
				customDialog.dismiss(); // 关闭密码验证面板
				ToastTool.showToast(
						CrOtpSelectActivity.this,
						getResources().getString(msg.arg1));
				startActivity(new Intent(CrOtpSelectActivity.this,
						CustomMenuTabActivity.class));
				// Finishing here keeps the back stack from returning to a token that has been
				// deleted.
				finish();
				break;
			default:
				if (StrTool.objNotNull(waitDialog)) {
					waitDialog.dismiss();
				}
				ToastTool.showToast(
						CrOtpSelectActivity.this,
						getResources().getString(msg.arg1));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called by the rename dialog with the edited token. It saves the new name, then reads the row
	 * back so the title and tknname show what was actually stored.
	 */
	private TknNameListener listener = new TknNameListener() {
		public void refreshActivity(Token tk) {
			tokenService.updateTknName(tk);
			ToastTool.showToast(
					CrOtpSelectActivity.this,
					getResources().getString(R.string.act_modify_success));
			/** 更新界面 */
			String sql = "token='" + tknnum + "'";
			// A missing row after the update leaves the old title on screen and reports an error.
			Token tokenEntity = tokenService.findTkn(sql);
			if (StrTool.objNotNull(tokenEntity)) {
				titleTv.setText(tokenEntity.getTknname());
				tknname = tokenEntity.getTknname();
			} else {
				ToastTool.showToast(
						CrOtpSelectActivity.this,
						getResources().getString(
								R.string.act_get_token_info_error));
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the activity with App's active list, so it can be handled along with the app's
		// other open screens.
		App.getInstance().addActiveList(this);

		initView();
	}


	private void initView() {
		setContentView(R.layout.cr_otp_login_page);
		titleTv = (TextView) findViewById(R.id.common_first_title_tv);
		layout = (RelativeLayout) findViewById(R.id.crotp_layout);
		opeartion = (TextView) findViewById(R.id.opeartion);

		// getExtras() is not null-checked, so the screen must be started with these three extras.
		tknnum = getIntent().getExtras().getString("tokenNum");
		tknname = getIntent().getExtras().getString("tokenName");
		mark = getIntent().getExtras().getString("mark");
		titleTv.setText(tknname);

		// Built once here; a later rename changes tknname but not this bundle, so child screens
		// keep the name from launch time.
		bundle = new Bundle();
		bundle.putString("tokenNum", tknnum);
		bundle.putString("tokenName", tknname);

		String sql = "token='" + tknnum + "'";
		token = tokenService.findTkn(sql);

		// Only mark "0" turns on the management menu.
		if ("0".equals(mark)) {
			((ImageView) findViewById(R.id.back_iv)).setVisibility(View.GONE);
			opeartion.setVisibility(View.VISIBLE);
			layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					shaowDialog();
					return true;
				}
			});
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	/**
	 * 时间码点击监听
	 *
	 * @param view
	 */
	public void timeCodeRl(View view) {
		// isFastClick drops repeated taps, so a double tap does not start two copies of the
		// screen.
		if (!ButtonUtil.isFastClick()) {
			Intent intent = new Intent(getApplicationContext(), CommonOTPActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 挑战码点击监听
	 *
	 * @param view
	 */
	public void challengeCodeRl(View view) {
		if (!ButtonUtil.isFastClick()) {
			Intent intent = new Intent(getApplicationContext(), SetChallengeCodeActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 交易签名码点击监听
	 *
	 * @param view
	 */
	public void transSignCodeRl(View view) {
		if (!ButtonUtil.isFastClick()) {
			Intent intent = new Intent(getApplicationContext(), SetTransDataActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With mark "0", back sends the user to the home screen without finishing, so this
		// activity stays on the stack. Otherwise back just finishes it.
		if ("0".equals(mark)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}


	protected void onResume() {
		super.onResume();

	}

	/**
	 * Builds the long-press menu from dialog_operate. The copy entries are hidden, so only rename,
	 * info and delete can be chosen, and all three go to onClick.
	 */
	private void shaowDialog() {
		dialog = new AlertDialog.Builder(this).create();
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_operate, null);
		TextView tvModifyname = (TextView) v.findViewById(R.id.modifyTkn);
		TextView tvTokenInfo = (TextView) v.findViewById(R.id.showTokenInfo);
		TextView tvDelToken = (TextView) v.findViewById(R.id.delete_token);
		TextView tvCopyOTP = (TextView) v.findViewById(R.id.copy_otp);
		TextView tvCopyLine = (TextView) v.findViewById(R.id.copy_line);
		tvCopyOTP.setVisibility(View.GONE);
		tvCopyLine.setVisibility(View.GONE);
		tvModifyname.setOnClickListener(this);
		tvTokenInfo.setOnClickListener(this);
		tvDelToken.setOnClickListener(this);

		// The custom view is set after show(), because show() installs the default alert layout,
		// which this call then replaces.
		dialog.show();
		dialog.getWindow().setContentView(v);
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
		int widths = outMetrics.widthPixels;
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is half the screen width; for example, a width of 1080 px gives lp.width 540.
		lp.width = (int) (widths * 0.5f);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
	}


	@Override
	public void onClick(View v) {

		dialog.dismiss();
		switch (v.getId()) {
			case R.id.modifyTkn:
				new CustomDialog(
						CrOtpSelectActivity.this,
						CustomDialog.AlertType.DIALOG_MODIFY_TKN_NAME,
						tknname, listener).show();
				break;
			case R.id.delete_token:
				// Puts the token number in place of the "$token" placeholder in the confirmation
				// text.
				String message = getResources().getString(R.string.otp_list_delete_tip).replace("$token", tknnum);

				AlertDialog.Builder build = new AlertDialog.Builder(this)
						.setTitle(R.string.act_important).setMessage(message);

				build.setPositiveButton(R.string.btn_OK,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// Users bound to this token are stored with the token
										// number in their tokenName column.
										String sql = "tokenName='" + tknnum + "'";
										List<String> userList = userService.select(sql);
										sql = "token='" + tknnum + "'";
										token = tokenService.findTkn(sql);
										// A token with OTPTOKEN_KEY_STATUS and at least one bound
										// user has to be unbound on the server, which needs a
										// password. Otherwise it is only removed locally.
										if (Constant.OTPTOKEN_KEY_STATUS == token.getStatus()
												&& StrTool.listNotNull(userList)) {
											// Only the first bound user is sent in the unbind
											// request.
											userName = userList.get(0);
											customDialog = new CustomDialog(
													CrOtpSelectActivity.this,
													CustomDialog.AlertType.DIALOG_DELETE_TOKEN,
													userListener);
											customDialog.show();
										} else {
											// Local-only removal: deletes the token row and its
											// expiry tip, then returns to the main tabs.
											tokenService.deleteTkn(tknnum);
											cleanTknExpTip(tknnum);
											startActivity(new Intent(
													CrOtpSelectActivity.this,
													CustomMenuTabActivity.class));
											finish();
										}
									}
								});
				build.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				build.show();
				break;
			case R.id.showTokenInfo:
				// Re-reads the token, so the info screen opens only if the row still exists.
				String sql = "token='" + tknnum + "'";
				token = tokenService.findTkn(sql);
				if (StrTool.objNotNull(token)) {
					showTknInfo(tknnum, tknname);
				} else {
					ToastTool.showToast(
							CrOtpSelectActivity.this,
							getResources().getString(R.string.act_get_token_info_error));
				}
				break;
		}
	}


	public void showTknInfo(String tokenNum, String tknname) {
		Bundle bundle = new Bundle();
		bundle.putString("tokenNum", tokenNum);
		bundle.putString("tokenName", tknname);
		Intent intent = new Intent(this, AboutCrTknActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}



	public void cleanTknExpTip(String tknnum) {
		// The preference key combines the app start time from OtpHelper with the token number, so
		// it matches only entries saved under that same start time.
		String key = OtpHelper.getStartTime(this) + "-" + tknnum;
		SharedPreferences.Editor edit = getSharedPreferences("tknExptimeInfo", Context.MODE_PRIVATE).edit();
		edit.remove(key);
		edit.commit();
	}


	/**
	 * what 0 starts the server unbind on a new thread, because socket I/O is not allowed on the
	 * main thread. The thread reports back only through sendMessageInfo.
	 */
	Handler msHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					new Thread() {
						public void run() {
							Socket socket = null;
							try {
								SharedPreferences sp = getSharedPreferences(
										"pushInfo",
										Context.MODE_PRIVATE);
								// Server address read from the "pushInfo" preferences. With no
								// saved entry, ip is null and port is 0, the connect fails, and
								// the socket-error toast is shown.
								String ip = sp.getString("puship", null);
								int port = sp.getInt("pushport", 0);
								socket = new Socket();
								socket.connect(
										new InetSocketAddress(ip, port),
										10000);
								OutputStream out = socket.getOutputStream();
								Map<String, String> map = new HashMap<String, String>();
								map.put("procode", "unbind");
								map.put("username", userName);
								map.put("pwd", password);
								map.put("token", tknnum);
								map.put("udid", udid);
								String message = JsonTool.MapToJson(map);
								// The buffer is sized from the UTF-8 byte length, not the
								// character count, plus six bytes for the framing that getSendByte
								// writes; a 100-byte payload gives a 106-byte array.
								byte[] sendData = new byte[message.getBytes("UTF-8").length + 6];
								MessageHandler.getSendByte(message, sendData);
								out.write(sendData);
								out.flush();

								InputStream in = socket.getInputStream();
								byte[] frame = MessageHandler.readFrame(in);
								message = new String(frame, "UTF-8");
								// The reply is cut to the text between its first four characters
								// and the first "fU", and that text is parsed as JSON.
								int end = message.indexOf("fU");
								message = message.substring(4, end);
								Map<String, String> resultMap = JsonTool
										.jsonToMap(message);
								if (in != null) {
									in.close();
								}
								if (out != null) {
									out.close();
								}
								socket.close();
								// Only a reply whose procode is "reunbind" is checked further; any
								// other procode gives the procode error.
								if (StrTool.strEquals("reunbind",
										resultMap.get("procode"))) {
									int error = Integer.parseInt(resultMap
											.get("error"));
									// On success the user link, the token row and its expiry tip
									// are all removed locally before success is reported.
									if (error == Constant.SUCCESS) {
										User user = new User();
										user.setTokenName(tknnum);
										user.setUserName(userName);
										userService.delete(user);
										tokenService.deleteTkn(tknnum);
										cleanTknExpTip(tknnum);
										sendMessageInfo("0", R.string.otp_delete_tkn_succ_tip);
									} else {
										// Wrong password, unknown user and wrong password length
										// all show the same password message.
										if (error == Constant.OTPR_PIN_INVALID // 密码错误
												|| error == Constant.OTPR_UID_NOTEXIST // 用户不存在
												|| error == Constant.OTP_FAILED_PWD_LENERR) {// 密码长度错误
											sendMessageInfo(ERROR_FLAG,
													R.string.delete_tkn_pwd_error);
										} else if (error == Constant.OTPR_USER_INACTIVE // 账号停用
												|| error == Constant.OTPR_USER_TEMP_LOCKED // 账号临时锁定
												|| error == Constant.OTPR_USER_LONG_LOCKED) {// 账号永久锁定
											sendMessageInfo(ERROR_FLAG,
													R.string.act_user_inactive);
										} else {
											sendMessageInfo(ERROR_FLAG,
													R.string.unbind_token_fail);
										}
									}
								} else {
									sendMessageInfo(ERROR_FLAG,
											R.string.procode_err);
								}
							} catch (Exception e) {
								// Any failure in the exchange, including a parse error, is shown
								// as a socket error. If that report itself fails, the message is
								// written to the crash log.
								try {
									sendMessageInfo(ERROR_FLAG,
											R.string.act_socket_error);
								} catch (Exception sendError) {
									CrashHandler.getInstance().saveCrashInfoToFile(sendError.getMessage());
								}

							} finally {
								// Closes the socket on every path; the success path has already
								// closed it once.
								try {
									if (socket != null)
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
	 * Turns the flag string into msg.what with StrTool.parseInt and sends the string resource id
	 * in arg1. This is the only way the worker thread reaches the UI.
	 */
	private void sendMessageInfo(String flag, int idMessage) {
		int what = StrTool.parseInt(flag);
		Message msg = new Message();
		msg.arg1 = idMessage;
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Runs when the delete dialog returns the entered password. It shows a wait dialog that cannot
	 * be cancelled, stores the password and device udid in fields, and only then triggers
	 * msHandler, because the thread reads those fields.
	 */
	private UserListener userListener = new UserListener() {
		public void refreshActivity(User user, String type) {
			waitDialog = ProgressDialog
					.show(CrOtpSelectActivity.this,
							getResources().getString(R.string.act_just_a_moment),
							 getResources().getString(R.string.act_verifying), true);
			password = user.getPassword();
			udid = OtpHelper.getUdid(CrOtpSelectActivity.this);
			msHandler.sendEmptyMessage(0);
		}
	};
}
