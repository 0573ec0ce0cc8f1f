/*
 * Shows the stored tokens in a list and routes taps and long presses on its rows. A tap looks the
 * token up by its number, checks its expiry against drift-corrected time and opens the generator
 * screen for its type. A long press opens a small menu for renaming, showing details or deleting.
 * Deleting a token that has bound users goes through a password dialog; a background thread then
 * sends an unbind request to the push server and reports back through a UI-thread Handler. The
 * long-pressed row's number, the chosen user, the password and the device id sit in fields that
 * these steps read in turn, so the menu must be opened before any of them runs.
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.AboutCrTknActivity;
import com.zenlevex.otp.activity.about.AboutHotpTknActivity;
import com.zenlevex.otp.activity.about.AboutTotpTknActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.TknLvAdapter;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.mobile.api.OTPMInt;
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
import com.zenlevex.otp.view.DialogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenActivity extends BaseActivity implements View.OnClickListener {

	private static final int ITEM_MODIFY = 1;
	private static final int ITEM_VIEW = 2;
	private static final int ITEM_DELETE = 3;
	/**
	 * Both services are built during field initialisation, with this activity as their argument,
	 * before onCreate runs.
	 */
	private ITokenService tokenService = TokenFactory.getTokenInstance(this);
	private IUserService userService = UserFactory.getUserInstance(this);
	private List<Token> tknList = null;

	TknLvAdapter adpat;
	private ListView lv;
	private TextView tokenTv;
	private TextView tknNameTv;
	/**
	 * These fields are static, so the bound user names, the last looked-up token, the password,
	 * the device id and the chosen user name are shared by every instance. The delete and unbind
	 * steps read values that earlier callbacks set.
	 */
	private static List<String> userList = null;
	private static Token token = new Token();
	private ProgressDialog waitDialog = null;
	/**
	 * Every failure passes this as the response code, while success passes "0", so the two take
	 * different branches in handler.
	 */
	private String ERROR_FLAG = "-1";
	private static String password;
	private static String udid;
	/**
	 * These hold the number and name of the row last long-pressed. The menu actions and the unbind
	 * thread use them, not the row that was tapped.
	 */
	private String tknnum, tknname;
	private static String userName;
	private TextView selTknDescTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		initView();
	}

	private void initView() {
		// The whole layout and list are rebuilt here, from onCreate and again on every onResume.
		// showData must run before the listeners are set, because showData is what finds the
		// ListView and stores it in lv.
		setContentView(R.layout.token_list);

		selTknDescTv = (TextView) findViewById(R.id.sel_token_desc);

		showData();
		lv.setOnItemClickListener(itemListener);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// The name and number are read from the row's own views, so the menu and the later
				// delete steps use what is shown on screen.
				tknNameTv = (TextView) view.findViewById(R.id.name);
				tknname = tknNameTv.getText().toString().trim();
				tokenTv = (TextView) view.findViewById(R.id.otp_token_no);
				tknnum = tokenTv.getText().toString().trim();
				shaowDialog(tknname);
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}

		});
		lv.setVerticalScrollBarEnabled(false);
	}

	private AlertDialog dialog;

	/**
	 * 长按列表条目显示对话框事件
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void shaowDialog(String tkn) {
		// The operations menu is built from dialog_operate with the two copy entries hidden. The
		// other three entries are routed to this activity's onClick.
		dialog = new AlertDialog.Builder(TokenActivity.this).create();
		LayoutInflater inflater = LayoutInflater.from(TokenActivity.this);
		View view = inflater.inflate(R.layout.dialog_operate, null);
		TextView title = (TextView) view.findViewById(R.id.tip_message);
		// The token name is appended to the layout's tip text to form the title.
		title.setText(title.getText().toString() + " " + tkn);
		TextView modifyTv = (TextView) view.findViewById(R.id.modifyTkn);
		TextView showInfoTv = (TextView) view.findViewById(R.id.showTokenInfo);
		TextView deleteTv = (TextView) view.findViewById(R.id.delete_token);
		TextView copyOtpTv = (TextView) view.findViewById(R.id.copy_otp);
		TextView copyLineTv = (TextView) view.findViewById(R.id.copy_line);
		copyOtpTv.setVisibility(View.GONE);
		copyLineTv.setVisibility(View.GONE);

		modifyTv.setOnClickListener(this);
		showInfoTv.setOnClickListener(this);
		deleteTv.setOnClickListener(this);

		// The dialog is shown first and its content set afterwards. The window width is then
		// forced to half the screen width, e.g. 1080 pixels gives 540, and the height wraps the
		// content.
		dialog.show();
		dialog.getWindow().setContentView(view);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (width * 0.5f);
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}

	private CustomDialog customDialog;

	@Override
	public void onClick(View v) {
		// Every entry closes the menu first; tknname and tknnum still hold the long-pressed row.
		dialog.dismiss();
		switch (v.getId()) {
		case R.id.modifyTkn:
			// listener.refreshActivity finishes the rename by saving the name and reloading the
			// list. The call below only redraws the current adapter when the dialog opens.
			new CustomDialog(TokenActivity.this, CustomDialog.AlertType.DIALOG_MODIFY_TKN_NAME, tknname, listener)
					.show();
			adpat.notifyDataSetChanged();
			break;

		case R.id.delete_token:
			String delTkn = getResources().getString(R.string.otp_list_delete_tip);
			// The $token placeholder in the resource string is replaced with the token name.
			delTkn = delTkn.replace("$token", tknname);
			AlertDialog.Builder builder = new AlertDialog.Builder(TokenActivity.this).setTitle(R.string.act_important)
					.setMessage(delTkn);
			builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Bound users are found by tokenName, and the token record is found by its
					// number.
					String condition = "tokenName='" + tknnum + "'";
					userList = userService.select(condition);
					condition = "token='" + tknnum + "'";
					token = tokenService.findTkn(condition);
					// Only a token with the key status that still has bound users goes through the
					// server unbind. Any other token is deleted locally at once.
					if (token.getStatus() == Constant.OTPTOKEN_KEY_STATUS && StrTool.listNotNull(userList)) {
						if (userList.size() == 1) {
							// userName must be set before the password dialog is shown, because
							// the unbind thread reads it later.
							userName = userList.get(0);
							customDialog = new CustomDialog(TokenActivity.this,
									CustomDialog.AlertType.DIALOG_DELETE_TOKEN, userListener);
							customDialog.show();
						} else {
							// With several bound users, the one to unbind is picked from a list;
							// for example, picking index 1 of [a, b] sets userName to b.
							AlertDialog.Builder builder = new AlertDialog.Builder(TokenActivity.this);
							builder.setTitle(R.string.set_user_select);
							String[] users = new String[userList.size()];
							for (int i = 0; i < userList.size(); i++) {
								users[i] = userList.get(i);
							}
							builder.setItems(users, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									userName = users[which];
									customDialog = new CustomDialog(TokenActivity.this,
											CustomDialog.AlertType.DIALOG_DELETE_TOKEN, userListener);
									customDialog.show();
								}
							});
							builder.show();
						}
					} else {
						// The local delete removes the token and its expiry tip entry, then
						// reopens the tab screen and finishes this one. With no tokens left, the
						// empty tip is set instead of showing a success toast.
						tokenService.deleteTkn(tknnum);
						cleanTknExpTip(tknnum);
						if (!StrTool.listNotNull(OtpHelper.tokenList(TokenActivity.this))) {
							selTknDescTv.setText(getResources().getString(R.string.act_no_add_tkn_tip));
							startActivity(new Intent(TokenActivity.this, CustomMenuTabActivity.class));
							TokenActivity.this.finish();

						} else {
							ToastTool.showToast(TokenActivity.this,
									getResources().getString(R.string.otp_delete_tkn_succ_tip));

							startActivity(new Intent(TokenActivity.this, CustomMenuTabActivity.class));
							TokenActivity.this.finish();
						}
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();
			break;
		case R.id.showTokenInfo:
			// The record goes into the static token field because showTknInfo reads its status,
			// type and activation data from there.
			String condition = "token='" + tknnum + "'";
			token = tokenService.findTkn(condition);
			if (!StrTool.objNotNull(token)) {
				ToastTool.showToast(this, getResources().getString(R.string.act_get_token_info_error));
				return;
			}
			showTknInfo(tknnum, tknname);
			break;
		}
	}

	/**
	 * Expiry tips live in the tknExptimeInfo preferences, keyed by the start time from OtpHelper,
	 * a dash and the token number. commit writes them synchronously.
	 */
	public void cleanTknExpTip(String token) {
		String key = OtpHelper.getStartTime(this) + "-" + token;
		SharedPreferences sp = getSharedPreferences("tknExptimeInfo", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(key);
		edit.commit();
	}

	/**
	 * 监听列表每一条目事件
	 */
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps that ButtonUtil.isFastClick reports as too quick are ignored.
			if (!ButtonUtil.isFastClick()) {
				tknNameTv = (TextView) view.findViewById(R.id.name);
				String tknName = tknNameTv.getText().toString().trim();
				tokenTv = (TextView) view.findViewById(R.id.otp_token_no);
				String tknNum = tokenTv.getText().toString().trim();
				String condition = "token='" + tknNum + "'";
				// The found token is stored in the static field, which otpLogin later reads for
				// the type lookup.
				token = tokenService.findTkn(condition);
				if (!StrTool.objNotNull(token)) {
					lv.setClickable(true);
					ToastTool.showToast(TokenActivity.this,
							TokenActivity.this.getResources().getString(R.string.act_get_token_info_error));
					return;
				}
				// This is the clock in milliseconds shifted by the OtpHelper drift, which the code
				// treats as seconds and scales by 1000.
				long currTime = System.currentTimeMillis() + OtpHelper.getDriftTime(TokenActivity.this) * 1000L;
				int nval;
				// Tokens with the old status keep their expiry in the record. Others ask
				// OTPMobileAPI using their activation code and password, and any non-zero return
				// stops with an error toast.
				if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
					nval = token.getValiddate();
				} else {
					OTPMInt rval = new OTPMInt();
					int rtn = OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(),
							Constant.OTPM_TOKEN_ATTR_EXPIRE, rval);
					if (rtn != 0) {
						ToastTool.showToast(TokenActivity.this,
								TokenActivity.this.getResources().getString(R.string.act_get_token_info_error));
						return;
					}
					nval = rval.value;
				}

				// The expiry is in seconds, so it is scaled to milliseconds. For example, expiry
				// 1,700,000,100 with clock 1,700,000,000,000 ms and drift 30 gives
				// 1,700,000,100,000 minus 1,700,000,030,000, i.e. 70,000 ms left, so the tap goes
				// on.
				long expTotalTime = nval * 1000L;
				long leftTotalTime = expTotalTime - currTime;
				// A token at or past its expiry is not opened, and the user is told to replace it.
				if (leftTotalTime <= 0) {
					DialogUtils.showMsgDialog(TokenActivity.this,
							TokenActivity.this.getResources().getString(R.string.act_tkn_expire_replace_tip));
					return;
				}
				// A non-empty expiry notice is shown first, and the generator opens only after OK.
				// With no notice the generator opens directly.
				String expInfo = OtpHelper.tknExpireInfo(TokenActivity.this, token);
				if (StrTool.strNotNull(expInfo)) {
					AlertDialog.Builder b = new AlertDialog.Builder(TokenActivity.this)
							.setTitle(R.string.act_important_notice).setMessage(expInfo);
					b.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							otpLogin(token.getToken(), token.getTknname());
						}
					});
					b.show();
				} else {
					otpLogin(tknNum, tknName);
				}

			}

		}
	};

	private TknNameListener listener = new TknNameListener() {

		@Override
		public void refreshActivity(Token token) {
			// The rename dialog calls this with the edited token; it saves the token, confirms and
			// rebuilds the list.
			tokenService.updateTknName(token);
			ToastTool.showToast(TokenActivity.this,
					TokenActivity.this.getResources().getString(R.string.act_modify_success));
			showData();
		}
	};
	private UserListener userListener = new UserListener() {

		@Override
		public void refreshActivity(User user, String flag) {
			// The delete dialog calls this with the entered password. It shows an indeterminate
			// wait dialog, stores the password and device id in static fields and asks msHandler
			// to start the unbind thread.
			waitDialog = ProgressDialog.show(TokenActivity.this,
					getResources().getString(R.string.act_just_a_moment),
					getResources().getString(R.string.act_verifying), true);
			password = user.getPassword();
			udid = OtpHelper.getUdid(TokenActivity.this);
			msHandler.sendEmptyMessage(0);
		}
	};

	private void sendMessageInfo(String responCode, int tip) {
		// The response code goes into msg.what, so "0" takes the success branch of handler and
		// ERROR_FLAG takes the failure one. arg1 carries the toast's string resource. Posting to
		// handler moves the result from the worker thread to the UI thread.
		int error = StrTool.parseInt(responCode);
		Message msg = new Message();
		msg.arg1 = tip;
		msg.what = error;
		handler.sendMessage(msg);
	}

	/**
	 * This Handler is created on the main thread along with the activity, so handleMessage runs
	 * there. Message 0 starts a worker thread because Android forbids network I/O on the main
	 * thread.
	 */
	Handler msHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Thread thread = new Thread() {
					@Override
					public void run() {
						Socket socket = null;
						InputStream iStream = null;
						OutputStream oStream = null;
						Map<String, String> content = null;
						try {
							// The push server host and port come from the pushInfo preferences,
							// and the connect waits at most 10000 ms.
							SharedPreferences sharedPreferences = getSharedPreferences("pushInfo", MODE_PRIVATE);
							String puship = sharedPreferences.getString("puship", null);
							int pushport = sharedPreferences.getInt("pushport", 0);
							socket = new Socket();
							socket.connect(new InetSocketAddress(puship, pushport), 10000);
							oStream = socket.getOutputStream();
							// The unbind request carries procode unbind, the chosen user, the
							// password, the long-pressed token number and the device id, and is
							// sent as JSON.
							Map<String, String> map = new HashMap<String, String>();
							map.put("procode", "unbind");
							map.put("username", userName);
							map.put("pwd", password);
							map.put("token", tknnum);
							map.put("udid", udid);
							String json = JsonTool.MapToJson(map);
							// The buffer is the UTF-8 length of the JSON plus six bytes, and
							// MessageHandler.getSendByte fills it.
							byte[] sendbyte = new byte[json.getBytes("UTF-8").length + 6];
							MessageHandler.getSendByte(json, sendbyte);
							oStream.write(sendbyte);
							oStream.flush();
							iStream = socket.getInputStream();
							byte[] mess = MessageHandler.readFrame(iStream);
							String mString = new String(mess, "UTF-8");
							// The JSON reply is the frame text from index 4 up to the first fU.
							content = JsonTool.jsonToMap(mString.substring(4, mString.indexOf("fU")));
							if (iStream != null) {
								iStream.close();
							}

							if (oStream != null) {
								oStream.close();
							}

							if (socket != null) {
								socket.close();
							}
							// Only a reply whose procode is reunbind is accepted; any other reply
							// gives the procode error toast.
							if (StrTool.strEquals("reunbind", content.get("procode"))) {
								int error = Integer.parseInt(content.get("error"));
								// On success the bound user row, the token and its expiry tip are
								// removed locally before success is reported.
								if (error == Constant.SUCCESS) {
									User user = new User();
									user.setTokenName(tknnum);
									user.setUserName(userName);
									userService.delete(user);
									tokenService.deleteTkn(tknnum);
									cleanTknExpTip(tknnum);
									sendMessageInfo("0", R.string.otp_delete_tkn_succ_tip);
								} else {
									// Server errors are grouped into three outcomes: a password
									// error, an inactive or locked user, or a general unbind
									// failure.
									switch (error) {
									case Constant.OTPR_UID_NOTEXIST:
									case Constant.OTPR_PIN_INVALID:
									case Constant.OTP_FAILED_PWD_LENERR:
										sendMessageInfo(ERROR_FLAG, R.string.delete_tkn_pwd_error);
										break;
									case Constant.OTPR_USER_LONG_LOCKED:
									case Constant.OTPR_USER_INACTIVE:
									case Constant.OTPR_USER_TEMP_LOCKED:
										sendMessageInfo(ERROR_FLAG, R.string.act_user_inactive);
										break;
									default:
										sendMessageInfo(ERROR_FLAG, R.string.unbind_token_fail);
										break;
									}
								}
							} else {
								sendMessageInfo(ERROR_FLAG, R.string.procode_err);
							}
						} catch (Exception e) {
							try {
								sendMessageInfo(ERROR_FLAG, R.string.act_socket_error);
							} catch (Exception sendError) {
								CrashHandler.getInstance().saveCrashInfoToFile(sendError.getMessage());
							}
						} finally {
							try {
								if (socket != null) {
									socket.close();
								}
							} catch (IOException e) {
							}
						}
					}
				};
				thread.start();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This runs on the UI thread with the worker's result. It dismisses the wait dialog if there
	 * is one and toasts the arg1 string.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success also closes the password dialog, reopens the tab screen and finishes this
			// one.
			case 0:
				if (StrTool.objNotNull(waitDialog)) {
					waitDialog.dismiss();
				}
				customDialog.dismiss();
				ToastTool.showToast(TokenActivity.this, getResources().getString(msg.arg1));
				startActivity(new Intent(TokenActivity.this, CustomMenuTabActivity.class));
				finish();
				break;
			default:
				if (StrTool.objNotNull(waitDialog)) {
					waitDialog.dismiss();
				}
				ToastTool.showToast(TokenActivity.this, getResources().getString(msg.arg1));
				break;
			}
		}
	};

	/**
	 * 显示token相关信息
	 */
	public void showTknInfo(String tknnum, String tname) {
		Class<?> cls = null;
		int type;
		Bundle bundle = new Bundle();
		bundle.putString("tokenNum", tknnum);
		bundle.putString("tokenName", tname);
		// The static token is read here, so the caller must load it first. Type 0 opens
		// AboutHotpTknActivity, 1 or 25 opens AboutTotpTknActivity, and 2 or 24 opens
		// AboutCrTknActivity.
		if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
			type = token.getType();
		} else {
			OTPMInt rval = new OTPMInt();
			int rtn = OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_TYPE,
					rval);
			if (rtn != 0) {
				DialogUtils.showMsgDialog(TokenActivity.this,
						this.getResources().getString(R.string.act_get_token_info_error));
				return;
			}
			type = rval.value;
		}
		if (type == 0) {
			cls = AboutHotpTknActivity.class;
		} else if (type == 1 || type == 25) {
			cls = AboutTotpTknActivity.class;
		} else if (type == 2 || type == 24) {
			cls = AboutCrTknActivity.class;
		}
		Intent intent = new Intent(TokenActivity.this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 显示token列表
	 */
	private void showData() {
		// Every token is loaded with an always-true condition. An empty or null result becomes an
		// empty list and shows the no-token tip.
		tknList = tokenService.select("1=1");
		if (!StrTool.listNotNull(tknList)) {
			tknList = new ArrayList<Token>();
			selTknDescTv.setText(getResources().getString(R.string.act_no_add_tkn_tip));
		}
		// Each call makes a new adapter instead of updating the old one, so adpat always points to
		// the latest list.
		adpat = new TknLvAdapter(this, tknList);
		lv = (ListView) findViewById(R.id.token_lv);
		lv.setAdapter(adpat);
	}

	/**
	 * 登陆
	 */
	public void otpLogin(String tknNum, String tname) {
		int type;
		Class<?> cls = null;
		Bundle bundle = new Bundle();
		bundle.putString("tokenNum", tknNum);
		bundle.putString("tokenName", tname);
		// mark "1" is passed to the generator screen along with the number and name.
		bundle.putString("mark", "1");

		// The type lookup matches showTknInfo but opens the generator screens: HotpGenActivity,
		// TotpGenActivity or CrOtpSelectActivity.
		if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
			type = token.getType();
		} else {
			OTPMInt rval = new OTPMInt();
			int rtn = OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_TYPE,
					rval);
			if (rtn != 0) {
				DialogUtils.showMsgDialog(TokenActivity.this,
						this.getResources().getString(R.string.act_get_token_info_error));
				return;
			}
			type = rval.value;
		}

		if (type == 0) {
			cls = HotpGenActivity.class;
		} else if (type == 1 || type == 25) {
			cls = TotpGenActivity.class;
		} else if (type == 2 || type == 24) {
			cls = CrOtpSelectActivity.class;
		}

		Intent intent = new Intent(TokenActivity.this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 返回按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts the home screen instead of finishing, so this activity stays in its task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按返回键，模拟Home键
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// The list is rebuilt on every resume, so renames, deletions or additions made elsewhere
		// show on return.
		initView();
		super.onResume();
	}
}
