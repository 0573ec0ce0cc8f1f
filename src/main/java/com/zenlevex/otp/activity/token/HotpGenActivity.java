/*
 * Shows a counter-based one-time password for one stored token and lets the user regenerate, copy,
 * rename, inspect or delete it. The opening extras give the token number, name and a mark. The
 * token is loaded into a shared static field that the generator reads, and each generation stores
 * the counter plus one. A per-second timer posts ticks to the main handler, which unlocks the next
 * regeneration once its countdown ends. Deleting a server-bound token goes through a credentials
 * dialog, then a background socket exchange with the push server, then result messages back to the
 * same handler.
 */
package com.zenlevex.otp.activity.token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.AboutHotpTknActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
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
import java.util.Timer;
import java.util.TimerTask;

public class HotpGenActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Shared by every instance of this screen. setOtp, the info action and the delete action
	 * reload it, and genLoginOtp reads it, so it has to be loaded before an OTP is generated.
	 */
	private static Token token = new Token();
	private ITokenService tokenService = TokenFactory.getTokenInstance(HotpGenActivity.this);
	private Timer timer;
	/**
	 * Countdown in seconds, decremented on the timer thread by getInt.
	 */
	private int time;
	private TextView hOtpTv;
	private TextView hTknTv;
	private TextView titleTv;
	/**
	 * Last generated OTP. genLoginOtp writes it, and the tick handler regenerates while it is
	 * still empty.
	 */
	private String otp = "";
	private String tknnum, tknName;
	/**
	 * clicflag goes false on each manual regeneration and back to true when a countdown ends.
	 * canclick stays false until the first countdown ends, so the OTP cannot be regenerated for
	 * about 15 seconds after opening.
	 */
	private boolean clicflag = true;
	private CustomDialog customDialog;
	private AlertDialog dialog;
	private String mark;
	private boolean canclick = false;
	private IUserService userService = UserFactory.getUserInstance(HotpGenActivity.this);
	private ProgressDialog waitDialog = null;
	/**
	 * Status string handed to sendMessageInfo for failures, so failures reach the handler's
	 * default branch.
	 */
	private String ERROR_FLAG = "-1";

	/**
	 * Runs on the main thread and receives both timer ticks and unbind results: 0 ends a
	 * successful unbind, 1 ends the countdown, 2 is a tick, and any other code shows the error
	 * text whose resource id is in arg1.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// Case 0 is sent only after an unbind started from customDialog, so that dialog is
				// set by the time this runs.
				if (StrTool.objNotNull(waitDialog))
					waitDialog.dismiss();
				customDialog.dismiss();
				ToastTool.showToast(HotpGenActivity.this, getResources().getString(msg.arg1));
				// Once the token is gone, the screen returns to the main tab screen and closes
				// itself.
				Intent intent = new Intent(HotpGenActivity.this, CustomMenuTabActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				clicflag = true;
				canclick = true;
				// Stopping the timer here ends the countdown, and the next accepted click starts a
				// fresh one.
				timer.cancel();
				break;
			case 2:
				// Retries generation every second while the last attempt left otp empty, for
				// example when genLoginOtp caught an exception before assigning it.
				if (!StrTool.strNotNull(otp))
				{
					otp = genLoginOtp();
					hOtpTv.setText(otp);
					hOtpTv.setTextSize(45);
				}
				break;
			default:
				if (StrTool.objNotNull(waitDialog))
					waitDialog.dismiss();
				ToastTool.showToast(HotpGenActivity.this, getResources().getString(msg.arg1));
			}
		}
	};
	/**
	 * Called by the rename dialog with the edited token. It saves the name, then reloads the token
	 * by its number so that the title and tknName show the stored value.
	 */
	private TknNameListener listener = new TknNameListener()
	{

		@Override
		public void refreshActivity(Token token)
		{
			tokenService.updateTknName(token);
			ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.act_modify_success));
			String condition = "token=" + sqlLiteral(tknnum);
			Token newToken = tokenService.findTkn(condition);
			if (!StrTool.objNotNull(newToken))
			{
				ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.act_get_token_info_error));
				return;
			}
			titleTv.setText(newToken.getTknname());
			tknName = newToken.getTknname();
		}
	};
	private String userName;
	private RelativeLayout contentRl;
	private String udid, password;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(HotpGenActivity.this);
		initView();
	}

	/**
	 * Expects the extras tokenNum, tokenName and mark. The first OTP is generated immediately and
	 * the first countdown starts, which keeps the OTP view locked until it ends.
	 */
	private void initView()
	{
		setContentView(R.layout.hotp_tkn_view);
		contentRl = (RelativeLayout) findViewById(R.id.hotp_content_rl);
		hOtpTv = (TextView) findViewById(R.id.vpn_login_otp);
		hTknTv = (TextView) findViewById(R.id.vpn_tkn_num);
		titleTv = (TextView) findViewById(R.id.common_first_title_tv);
		TextView show_htopinfo = (TextView) findViewById(R.id.copy_htopinfo);
		Bundle bundle = getIntent().getExtras();
		tknnum = bundle.getString("tokenNum");
		tknName = bundle.getString("tokenName");
		mark = bundle.getString("mark");
		titleTv.setText(tknName);
		setOtp(tknnum);
		clickOtpTimer();
		hOtpTv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each accepted click restarts the countdown and generates a new OTP for the
				// number shown in hTknTv. It then locks clicks until message 1 arrives.
				if (clicflag && canclick)
				{
					clickOtpTimer();
					hTknTv = (TextView) findViewById(R.id.vpn_tkn_num);
					String token = hTknTv.getText().toString();
					setOtp(token);
					clicflag = false;
				}
			}
		});
		// Mark "0" hides the back icon and makes a long press open the operations menu. Any other
		// mark makes a long press copy the OTP.
		if ("0".equals(mark))
		{
			ImageView titleImageView = (ImageView) findViewById(R.id.back_iv);
			titleImageView.setVisibility(View.GONE);
			show_htopinfo.setText(R.string.show_mobile_tip);
			contentRl.setOnLongClickListener(new OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					shaowDialog();
					return true;
				}
			});
		}
		else
		{
			contentRl.setOnLongClickListener(new OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					copyHOtp();
					return true;
				}
			});
		}

	}

	/**
	 * Quotes a value for the SQL conditions in this class. sqlEscapeString wraps it in single
	 * quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'. A null value becomes the text
	 * 'null'.
	 */
	private static String sqlLiteral(String value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Loads the token with this number into the shared token field, then shows a freshly generated
	 * OTP and the token number. If the lookup fails, it only shows an error toast and leaves the
	 * views as they were.
	 */
	private void setOtp(String token)
	{
		String condition = "token=" + sqlLiteral(token);
		this.token = tokenService.findTkn(condition);
		if (!StrTool.objNotNull(this.token))
		{
			ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.act_get_token_info_error));
			return;
		}
		String otp = genLoginOtp();
		hOtpTv.setText(otp);
		hOtpTv.setTextSize(45);
		hTknTv.setText(this.token.getToken());
	}

	/**
	 * Ticks first after 1 ms and then every second. getInt returns the value before decrementing,
	 * so with time at 15 the sixteenth tick sees 0 and posts message 1, about 15 seconds after the
	 * start. Every tick also posts message 2.
	 */
	public void clickOtpTimer()
	{
		time = 15;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				if (getInt() == 0)
				{
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}, 1, 1000);
	}

	private int getInt()
	{
		return time--;
	}

	/**
	 * Each successful call consumes one counter value: the current authnum is used and authnum
	 * plus one is stored. Old-status tokens use the helper generator and advance the counter only
	 * when their type is 0. Other tokens use the mobile API, which writes the code into an
	 * OTPMString. Any exception yields an empty string.
	 */
	private String genLoginOtp()
	{
		try
		{
			if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS)
			{
				otp = OtpHelper.genOldLoginOtp(HotpGenActivity.this, token);
				if (token.getType() == 0)
					tokenService.updateAuthnum(token.getToken(), "" + (token.getAuthnum() + 1));
			}
			else
			{
				OTPMString firstOtp = new OTPMString();
				OTPMobileAPI.genHOTP(token.getActCode(), token.getActPwd(), token.getAuthnum(), firstOtp);
				tokenService.updateAuthnum(token.getToken(), " " + (token.getAuthnum() + 1));
				otp = firstOtp.value;
			}
		}
		catch (Exception e)
		{
			return "";
		}
		return otp;
	}

	/** copy */
	public void copyHOtp()
	{
		ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		copy.setText(hOtpTv.getText().toString());
		ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
	}

	/**
	 * Called from the layout's back control, and closes the screen.
	 */
	@Override
	public void back(View view)
	{
		finish();
	}
	/**
	 * With mark "0", the back key sends the user to the home screen instead of closing this one.
	 * With any other mark, back closes the screen.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if("0".equals(mark))
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
				return true;
			}
			else
				return super.onKeyDown(keyCode, event);
		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
				return true;
			}
			// Other keys, such as volume, keep their usual effect.
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stops the countdown timer and drops its queued ticks, so nothing runs for a closed screen.
	 */
	@Override
	protected void onDestroy()
	{
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Builds the operations menu, with this activity as the click listener for its four entries.
	 * The dialog is shown before its window content is replaced. Its width is set to half the
	 * screen width, for example 540 px on a 1080 px wide display.
	 */
	private void shaowDialog()
	{
		dialog = new AlertDialog.Builder(HotpGenActivity.this).create();
		View view = LayoutInflater.from(HotpGenActivity.this).inflate(R.layout.dialog_operate, null);
		TextView modifyText = (TextView) view.findViewById(R.id.modifyTkn);
		TextView infoText = (TextView) view.findViewById(R.id.showTokenInfo);
		TextView deleteText = (TextView) view.findViewById(R.id.delete_token);
		TextView copyOtp = (TextView) view.findViewById(R.id.copy_otp);
		modifyText.setOnClickListener(this);
		infoText.setOnClickListener(this);
		deleteText.setOnClickListener(this);
		copyOtp.setOnClickListener(this);
		dialog.show();
		dialog.getWindow().setContentView(view);
		// 设置对话框的宽高
		WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics d = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(d);
		int width = d.widthPixels;
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = (int) (width * 0.5f);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	/**
	 * Handles taps in the operations menu, and dismisses the menu before acting.
	 */
	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		switch (v.getId())
		{
		case R.id.modifyTkn:
			// This local CustomDialog hides the menu field of the same name. The rename result
			// comes back through listener.
			CustomDialog dialog = new CustomDialog(HotpGenActivity.this, CustomDialog.AlertType.DIALOG_MODIFY_TKN_NAME, tknName, listener);
			dialog.show();
			break;
		case R.id.showTokenInfo:
			// Checks that the token still exists before opening the info screen.
			String condition = "token=" + sqlLiteral(tknnum);
			token = tokenService.findTkn(condition);
			if (!StrTool.objNotNull(token))
			{
				ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.act_get_token_info_error));
				return;
			}
			showTknInfo(tknnum, tknName);
			break;
		case R.id.delete_token:
			String output_tip_msg = getResources().getString(R.string.otp_list_delete_tip).replace("$token", tknnum);
			AlertDialog.Builder builder = new AlertDialog.Builder(HotpGenActivity.this).setTitle(R.string.act_important).setMessage(output_tip_msg);
			builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The user table is matched on its tokenName column using the token number,
					// giving the accounts bound to this token.
					String userCondition = "tokenName=" + sqlLiteral(tknnum);
					List<String> userlist = userService.select(userCondition);
					String condition = "token=" + sqlLiteral(tknnum);
					token = tokenService.findTkn(condition);
					// A token in key status with a bound user is unbound on the server first,
					// which needs the user's credentials from the delete dialog. Any other token
					// is deleted locally at once.
					if (token.getStatus() == Constant.OTPTOKEN_KEY_STATUS && StrTool.listNotNull(userlist))
					{
						userName = userlist.get(0);
						customDialog = new CustomDialog(HotpGenActivity.this, CustomDialog.AlertType.DIALOG_DELETE_TOKEN, userListener);
						customDialog.show();
					}
					else
					{
						tokenService.deleteTkn(tknnum);
						cleanTknExpTip(tknnum);
						Intent intent = new Intent(HotpGenActivity.this, CustomMenuTabActivity.class);
						startActivity(intent);
						finish();

					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});
			builder.show();
			break;
		case R.id.copy_otp:
			ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			copy.setText(hOtpTv.getText().toString());
			ToastTool.showToast(HotpGenActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
			break;
		default:
			break;
		}

	}

	public void showTknInfo(String tokenNum, String tokenName)
	{
		Bundle bundle = new Bundle();
		bundle.putString("tokenNum", tokenNum);
		bundle.putString("tokenName", tokenName);
		Intent intent = new Intent(HotpGenActivity.this, AboutHotpTknActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	// 清除掉记录的过期时间
	
	public void cleanTknExpTip(String tokennum)
	{
		// Expiry tips are kept in tknExptimeInfo under the start time and the token number joined
		// by a dash, so removing that key drops the tip for this token. commit writes
		// synchronously.
		String time = OtpHelper.getStartTime(this);
		String key = time + "-" + tokennum;
		SharedPreferences sharedPreferences = getSharedPreferences("tknExptimeInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}
	/**
	 * Message 0 starts the unbind on a new thread, which keeps socket I/O off the main thread.
	 * Results return through sendMessageInfo.
	 */
	Handler msHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 0:
				new Thread()
				{
					public void run()
					{
						Socket sock = null;
						try
						{
							// The server address and port come from the pushInfo preferences, and
							// the connect attempt times out after 10 seconds.
							SharedPreferences setInfo = getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
							String ip = setInfo.getString("puship", null);
							int port = setInfo.getInt("pushport", 0);
							sock = new Socket();
							sock.connect(new InetSocketAddress(ip, port), 10000);
							OutputStream osw = sock.getOutputStream();
							Map<String, String> map = new HashMap<String, String>();
							map.put("procode", "unbind");
							map.put("username", userName);
							map.put("pwd", password);
							map.put("token", tknnum);
							map.put("udid", udid);
							String json = JsonTool.MapToJson(map);
							// Sized for a 6-byte header plus the JSON's UTF-8 bytes.
							byte[] data = new byte[6 + json.getBytes("UTF-8").length];
							MessageHandler.getSendByte(json, data);
							osw.write(data);
							osw.flush();
							InputStream isw = sock.getInputStream();
							// The reply frame is decoded as UTF-8, and the JSON is taken from
							// offset 4 up to the "fU" marker. Without the marker, indexOf gives
							// -1, substring throws, and the socket error is reported.
							byte[] frame = MessageHandler.readFrame(isw);
							String result;
							result = new String(frame, "UTF-8");
							int index = result.indexOf("fU");
							result = result.substring(4, index);
							Map<String, String> resultMap = JsonTool.jsonToMap(result);
							if (isw != null)
								isw.close();
							if (osw != null)
								osw.close();
							sock.close();
							// On procode reunbind, the error code picks the message. Success
							// removes the user, the token and its expiry tip locally. Password and
							// user-state codes get their own texts, and any other code reports a
							// failed unbind.
							if (StrTool.strEquals("reunbind", resultMap.get("procode")))
							{
								int error = Integer.parseInt(resultMap.get("error"));
								if (Constant.SUCCESS == error)
								{
									User user = new User();
									user.setTokenName(tknnum);
									user.setUserName(userName);
									userService.delete(user);
									tokenService.deleteTkn(tknnum);
									cleanTknExpTip(tknnum);
									sendMessageInfo("0", R.string.otp_delete_tkn_succ_tip);
								}
								else if (Constant.OTPR_PIN_INVALID == error || Constant.OTPR_UID_NOTEXIST == error
										|| Constant.OTP_FAILED_PWD_LENERR == error)
								{
									sendMessageInfo(ERROR_FLAG, R.string.delete_tkn_pwd_error);
								}
								else if (Constant.OTPR_USER_INACTIVE == error || Constant.OTPR_USER_TEMP_LOCKED == error
										|| Constant.OTPR_USER_LONG_LOCKED == error)
								{
									sendMessageInfo(ERROR_FLAG, R.string.act_user_inactive);
								}
								else
								{
									sendMessageInfo(ERROR_FLAG, R.string.unbind_token_fail);
								}
							}
							else
								sendMessageInfo(ERROR_FLAG, R.string.procode_err);
						}
						catch (Exception e)
						{
							// Reporting the failure is itself guarded, so an error while posting
							// the message is logged rather than thrown out of the thread.
							try
							{
								sendMessageInfo(ERROR_FLAG, R.string.act_socket_error);
							}
							catch (Exception sendError)
							{
								CrashHandler.getInstance().saveCrashInfoToFile(sendError.getMessage());
							}
						}
						finally
						{
							// Closes the socket on every path, including after a normal exchange
							// where it was already closed.
							try
							{
								if (sock != null)
									sock.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}.start();

			}
		}
	};
	/**
	 * Receives the credentials from the delete dialog and shows a wait dialog that stays until
	 * handler gets a result. It keeps the password and device id for the request, then starts the
	 * unbind.
	 */
	private UserListener userListener = new UserListener()
	{
		@Override
		public void refreshActivity(User user, String action)
		{
			waitDialog = ProgressDialog.show(HotpGenActivity.this, getResources().getString(R.string.act_just_a_moment), HotpGenActivity.this
					.getResources().getString(R.string.act_verifying), true);
			password = user.getPassword();
			udid = OtpHelper.getUdid(HotpGenActivity.this);
			msHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Posts a result to handler with the string resource in arg1. The status is parsed into the
	 * message code, so "0" reaches the success branch and ERROR_FLAG reaches the default branch.
	 */
	private void sendMessageInfo(String status, int msgStrId)
	{
		int result = StrTool.parseInt(status);
		Message message = new Message();
		message.arg1 = msgStrId;
		message.what = result;
		handler.sendMessage(message);

	}
}
