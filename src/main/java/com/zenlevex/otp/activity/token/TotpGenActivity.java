/*
 * Shows the one-time password for one stored token, counts down the seconds left in its validity
 * window, and regenerates the code when the window ends. initView loads the token named by the
 * intent, generates the first code, works out the interval and the seconds remaining, and starts a
 * MyThread countdown. Each tick, the countdown thread posts messages to handler on the UI thread,
 * which regenerates the code and starts a fresh countdown when a window ends. Long press opens an
 * operations menu or copies the code. Deletion either happens locally or goes through a socket
 * unbind on a worker thread, and its result comes back through sendMessageInfo to the same
 * handler.
 */
package com.zenlevex.otp.activity.token;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.zenlevex.otp.activity.about.AboutTotpTknActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.log.CrashHandler;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.push.MessageHandler;
import com.zenlevex.otp.push.json.JsonTool;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TknNameListener;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.service.user.UserListener;
import com.zenlevex.otp.utils.DateTool;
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

public class TotpGenActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so it is shared by every instance of this screen. It is replaced by each findTkn
	 * lookup, and handler case 1 reads it when it regenerates the code.
	 */
	private static Token token = new Token();    // 令牌信息

    private TasksCompletedView mTasksView; // 可过渡的view
	/**
	 * Seconds left in the current window. It is written on the UI thread by initView and handler
	 * case 1, and decremented once per second by the countdown thread.
	 */
	private int mCurrentProgress;
	private TextView tOtpView; // 显示口令
	private TextView titleTv;
	private AlertDialog dialog;
	private MyThread myThread; // 倒计时线程
	private String tokenName;
    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private CustomDialog customDialog;

    private String otp = "";
    /**
     * Window length in seconds; initView always replaces the default of 60 with the token's own
     * interval.
     */
    private int mTotalProgress = 60;
    private String tknnum;
    private String mark;
    private RelativeLayout contentRl;
    private TextView showInfoTv;
    private IUserService userService = UserFactory.getUserInstance(this);
    private String udid;
    private ProgressDialog waitDialog = null;
    private String userName;
    private String password;
    /**
     * Status string passed to sendMessageInfo for failures; when parsed it gives a value that
     * matches none of handler's numbered cases, so the default branch shows the toast and keeps
     * the screen open.
     */
    private String ERROR_FLAG = "-1";
    private TextView copy_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        App.getInstance().addActiveList(this);

        initView();
	}

	private void initView() {
		setContentView(R.layout.totp_tkn_view);
		
		contentRl = (RelativeLayout) findViewById(R.id.totp_content_rl);
        mTasksView = (TasksCompletedView) findViewById(R.id.totp_countdown_view);
		ImageView backBtn = (ImageView) findViewById(R.id.back_iv);
		TextView copyTv = (TextView) findViewById(R.id.copy_tv);
		tOtpView = (TextView) findViewById(R.id.totp_tkn);
		showInfoTv = (TextView) findViewById(R.id.showInfo);
		copy_tv = (TextView) findViewById(R.id.copy_tv);
        titleTv= (TextView) findViewById(R.id.common_first_title_tv);

        // The intent is expected to carry tokenNum, mark and tokenName; mark decides below whether
        // this screen acts as a launcher page or as a page opened from a list.
        tknnum = getIntent().getExtras().getString("tokenNum");
        mark = getIntent().getExtras().getString("mark");
		tokenName = getIntent().getExtras().getString("tokenName");
		titleTv.setText(tokenName);

        String condition = "token='" + tknnum + "'";
        // The token must be loaded before genLoginOtp runs, because code generation and the
        // interval lookup both read its status and activation data.
        token = tokenService.findTkn(condition);
        otp = genLoginOtp();
        tOtpView.setText(otp);
        tOtpView.setTextSize(45);

		// Old-status tokens keep their interval in the stored record; other tokens ask
		// OTPMobileAPI for the interval attribute using the activation code and password.
		if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) { //状态为 OTPTOKEN_OLD_STATUS
			mTotalProgress = token.getIntervaltime();
		} else { // 其它状态
			OTPMInt intervalTime = new OTPMInt();
			OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL,
					intervalTime);

			mTotalProgress = intervalTime.value;
		}
		
		// Takes the drift-adjusted clock, formats it, and keeps the text after the last colon as
		// the seconds value. For a 30 s interval at second 47, the result is 30 - 47 % 30 = 13
		// seconds left. For a 60 s interval at second 47, it is 60 - 47 = 13. When the seconds
		// value is below the interval, both branches give the same result.
		String time = DateTool.dateLongToStr((System.currentTimeMillis() / 1000 + OtpHelper.getDriftTime(this)) * 1000);
		String second = time.substring(time.lastIndexOf(":") + 1);
		int tmpSecond = Integer.parseInt(second);
		if (tmpSecond >= mTotalProgress)
			mCurrentProgress = mTotalProgress - tmpSecond % mTotalProgress;
		else 
			mCurrentProgress = mTotalProgress - tmpSecond;

		// The thread starts only after mCurrentProgress and mTotalProgress are set, because its
		// loop condition reads both on its first pass.
		myThread = new MyThread();
		new Thread(myThread).start();

		// With mark "0", there is no back arrow and a long press opens the four-item menu;
		// otherwise a long press copies the code directly.
		if ("0".equals(mark)) { // mark为0时隐藏返回按钮，长按显示操作菜单
			backBtn.setVisibility(View.GONE);
			copyTv.setText(R.string.show_mobile_tip);
			contentRl.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					shaowDialog();
					return true;
				}
			});
		} else {
            // 长按时候
			contentRl.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) { // 复制动态口令
					copyTOtp();
					return true;
				}
			});
		}
		
	}


    // 生成令牌
	private String genLoginOtp () {
		// Any exception yields an empty string; handler case 2 sees the empty code and retries the
		// generation on every countdown tick.
		try{
			String otp = "";
			if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS){
				otp = OtpHelper.genOldLoginOtp(this, token);

				// For type 0 tokens, the use count is raised both in storage and in the in-memory
				// token, so every generation, including each regenerate at the end of a window,
				// advances it by one.
				if(token.getType() == 0) {
					tokenService.updateAuthnum(token.getToken(),
                            (token.getAuthnum() + 1) + ""); // 更新次数
					token.setAuthnum(token.getAuthnum() + 1);
				}

			}else{
			    // 1. generate time otp
                IConfigService configService = ConfigFactory
                        .getConfigInstance(TotpGenActivity.this);
                OTPMString otpResult = new OTPMString();
                // get gmt drift anyway
                OtpConfig otpConfig = configService.find("1=1");
                long gmtDrift = 0;
                if (StrTool.objNotNull(otpConfig))
                    gmtDrift = otpConfig.getGmtDrift();
                // Current time in whole seconds plus the drift, narrowed to int, is the time input
                // passed to genTOTP.
                int curTime = (int) (System.currentTimeMillis() / 1000 + gmtDrift);
                OTPMobileAPI.genTOTP(token.getActCode(), token.getActPwd(), curTime, otpResult);

                Log.d("genTOTP", String.valueOf(curTime));

                otp = otpResult.value;
			}
            // Records the plain device time of this generation without drift. MyThread compares
            // against this value to notice that a whole interval has passed, for example after the
            // thread was held up.
            App.getInstance().curTime = (int) (System.currentTimeMillis() / 1000);
			return otp;
		} catch (Exception e) {
			return "";
		}
	}

    // 复制动态口令方法
	public void copyTOtp() {
		// Copies whatever text is displayed, so it copies an empty string when the last generation
		// failed.
		ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(tOtpView.getText().toString());
        ToastTool.showToast(TotpGenActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
	}

	@Override
	public void back(View v) {
		this.finish();
	}

    // back事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With mark "0", Back sends the user to the home screen instead of finishing, so this
		// activity stays alive behind it.
		if ("0".equals(mark)) { // 回到桌面
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
		} else {
            if (keyCode == KeyEvent.KEYCODE_BACK) { // finish掉当前界面
                finish();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
		// Reached only after finish() in the Back branch for marks other than "0"; returning true
		// consumes the key.
		return true;	
	}

    protected void onResume() {
        super.onResume();
    }

    /** 
     * 退出时，终止线程
     */
    protected void onDestroy() {
        // The countdown loop checks this flag on every pass, so a sleeping thread exits within
        // about a second.
        myThread.setStopFlag(1);
        handler.removeCallbacksAndMessages(null); // a queued regenerate message starts no new thread
        super.onDestroy();
    }
  
    @SuppressWarnings("deprecation")
	private void shaowDialog() {
    	// The inflated menu is put on the dialog window after show(), then the window is centred
    	// and sized to half the screen width, for example 540 px on a 1080 px wide display.
    	dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);  
        final View view = inflater.inflate(R.layout.dialog_operate, null);  
        
        TextView modifyTknTv = (TextView)view.findViewById(R.id.modifyTkn);
		TextView showTokenInfoTv = (TextView)view.findViewById(R.id.showTokenInfo);
		TextView deleteTokenTv = (TextView)view.findViewById(R.id.delete_token);
		TextView copyOtpTv = (TextView)view.findViewById(R.id.copy_otp);
		
		modifyTknTv.setOnClickListener(this);
		showTokenInfoTv.setOnClickListener(this);
		deleteTokenTv.setOnClickListener(this);
		copyOtpTv.setOnClickListener(this);
		
		dialog.show();
		dialog.getWindow().setContentView(view);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.width = (int) (width * 0.5f);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(params);
    }  
  
    @SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
    	// All four menu items route here, and dialog is only created by shaowDialog, so the menu
    	// is dismissed before the chosen action runs.
    	dialog.dismiss();
		switch(v.getId()) {
			case (R.id.modifyTkn):// 修改令牌名称
                CustomDialog modifyNameDialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_MODIFY_TKN_NAME,
						tokenName, listener);
				modifyNameDialog.show();
				break;
			case (R.id.showTokenInfo):// 令牌信息
                String tokenCondition = "token='" + tknnum + "'";
                // Reloads the token so the info screen is opened only if the record still exists;
                // a missing record shows an error toast instead.
                token = tokenService.findTkn(tokenCondition);
                if (!StrTool.objNotNull(token)) {
                    ToastTool.showToast(this, getResources().getString(R.string.act_get_token_info_error));
                    return;
                }
				showTknInfo(tknnum, tokenName);
				break;
			case (R.id.delete_token): // 删除令牌
				// The "$token" placeholder in the confirmation text is replaced with the token
				// number.
				String token_delete = getResources().getString(R.string.otp_list_delete_tip)
						.replace("$token", tknnum);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.act_important)
						.setMessage(token_delete);
				builder.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

                                // search user name from db.
                                String condition = "tokenName='" + tknnum + "'";
                                // Bound user names are looked up by the tokenName column equal to
                                // the token number.
                                List<String> userNames = userService.select(condition);

                                // get token info.
                                String tokenTmpCondition = "token='" + tknnum + "'";
                                token = tokenService.findTkn(tokenTmpCondition);

                                // key type && exists user name
                                if (token.getStatus() == Constant.OTPTOKEN_KEY_STATUS && StrTool.listNotNull(userNames)) {
                                    // Only the first bound user name is used for the unbind
                                    // request.
                                    userName = userNames.get(0);
                                    customDialog = new CustomDialog(TotpGenActivity.this,
                                            CustomDialog.AlertType.DIALOG_DELETE_TOKEN, userListener);
                                    customDialog.show();
                                } else {
                                    // 本地删除
                                    tokenService.deleteTkn(tknnum);
                                    cleanTknExpTip(tknnum);
                                    startActivity(new Intent(TotpGenActivity.this, CustomMenuTabActivity.class));
                                    finish();
                                }
							}
						});
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				break;

			case (R.id.copy_otp):// 复制口令
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(tOtpView.getText().toString());
				ToastTool.showToast(this, getResources().getString(R.string.otp_copy_otp_succ_tip));
				break;
		}
	}

    private UserListener userListener = new UserListener() {
        @Override
        public void refreshActivity(User user, String action) {

            // Shows a non-cancellable progress dialog. It stores the password and device udid in
            // fields that the socket thread reads, then posts message 0 so the network work starts
            // off the UI thread.
            waitDialog = ProgressDialog.show(TotpGenActivity.this, getResources()
                            .getString(R.string.act_just_a_moment),
                    getResources().getString(R.string.act_verifying),
                    true);

            password = user.getPassword();
            udid = OtpHelper.getUdid(TotpGenActivity.this);
            msHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Only message 0 is handled. It runs the unbind exchange on a new thread so socket I/O never
     * blocks the UI thread.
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

                                SharedPreferences psp = getSharedPreferences("pushInfo", Context.MODE_PRIVATE);

                                // The push server host and port come from the pushInfo
                                // preferences; any failure to build the address or connect ends in
                                // the catch block with the socket error toast.
                                String puship = psp.getString("puship", null);
                                int pushport = psp.getInt("pushport", 0);

                                socket = new Socket();
                                InetSocketAddress isa = new InetSocketAddress(
                                        puship, pushport);
                                // The connect attempt times out after 10 seconds.
                                socket.connect(isa, 10000);

                                OutputStream output = socket.getOutputStream();

                                // send to server
                                Map<String, String> paramsMap = new HashMap<String, String>();

                                paramsMap.put("procode", "unbind");
                                paramsMap.put("username", userName);
                                paramsMap.put("pwd", password);
                                paramsMap.put("token", tknnum);
                                paramsMap.put("udid", udid);

                                String sendMsg = JsonTool.MapToJson(paramsMap);
                                // The send buffer is the UTF-8 payload length plus six bytes,
                                // which MessageHandler.getSendByte fills together with the
                                // payload.
                                byte[] sendByte = new byte[sendMsg.getBytes("UTF-8").length + 6];
                                MessageHandler.getSendByte(sendMsg, sendByte);
                                output.write(sendByte);
                                output.flush();

                                InputStream input = socket.getInputStream();

                                // get server info
                                byte frame[] = MessageHandler.readFrame(input);

                                String str = new String(frame, "UTF-8");
                                // Skips the first four characters of the reply and stops before
                                // the first "fU". If that marker is absent, indexOf gives -1 and
                                // substring throws, which lands in the socket-error branch.
                                str = str.substring(4, str.indexOf("fU"));
                                Map<String, String> m = JsonTool.jsonToMap(str);

                                if (input != null)
                                    input.close();
                                if (output != null)
                                    output.close();
                                if (socket != null)
                                    socket.close();

                                // Only a reply whose procode is "reunbind" is accepted; any other
                                // reply reports a protocol error and stops.
                                if (!StrTool.strEquals("reunbind", m.get("procode"))) {

                                    sendMessageInfo(ERROR_FLAG,
                                            R.string.procode_err);

                                    return;
                                }

                                // A missing or non-numeric error field throws here and is reported
                                // as a socket error.
                                int errorCode = Integer.parseInt(m.get("error"));

                                // On success, the user binding, the token and its expiry tip are
                                // removed, and status "0" makes handler case 0 close the dialogs
                                // and return to the tab screen.
                                if (errorCode == Constant.SUCCESS) {

                                    // 删除令牌和用户名
                                    User user = new User();

                                    user.setTokenName(tknnum);
                                    user.setUserName(userName);
                                    userService.delete(user);

                                    tokenService.deleteTkn(tknnum);
                                    cleanTknExpTip(tknnum);

                                    sendMessageInfo("0", R.string.otp_delete_tkn_succ_tip);
                                } else if (errorCode == Constant.OTPR_PIN_INVALID
                                        || errorCode == Constant.OTPR_UID_NOTEXIST
                                        || errorCode == Constant.OTP_FAILED_PWD_LENERR) {
                                    // Password-type failures and unknown-user failures share one
                                    // message. Inactive or locked users get another message, and
                                    // every other code gets a generic unbind failure.
                                    sendMessageInfo(ERROR_FLAG,
                                            R.string.delete_tkn_pwd_error);
                                } else if (errorCode == Constant.OTPR_USER_INACTIVE
                                        || errorCode == Constant.OTPR_USER_TEMP_LOCKED
                                        || errorCode == Constant.OTPR_USER_LONG_LOCKED) {
                                    sendMessageInfo(ERROR_FLAG,
                                            R.string.act_user_inactive);
                                } else {
                                    // other error.
                                    sendMessageInfo(ERROR_FLAG,
                                            R.string.unbind_token_fail);
                                }

                            } catch (Exception e) {

                                // If posting the error itself fails, the message is written to the
                                // crash log file instead.
                                try {
                                    sendMessageInfo(ERROR_FLAG,
                                            R.string.act_socket_error);
                                } catch (Exception sendError) {
                                    CrashHandler.getInstance().saveCrashInfoToFile(sendError.getMessage());
                                }
                            } finally {
                                // Closes the socket again on every path, including the early
                                // procode return and any exception thrown before the close calls
                                // above; closing an already closed socket has no effect.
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
     * Opens the token details screen, passing the same tokenNum and tokenName extras that this
     * screen reads.
     */
    public void showTknInfo(String tknnum, String tknname) {
        Bundle mbundle = new Bundle();
        mbundle.putString("tokenNum", tknnum);
        mbundle.putString("tokenName", tknname);
        Intent intent = new Intent(this,
                AboutTotpTknActivity.class);
        intent.putExtras(mbundle);
        startActivity(intent);
    }

    public void cleanTknExpTip(String tknnum) {

        // The preference key joins OtpHelper.getStartTime and the token number with a hyphen; only
        // that one entry is removed from tknExptimeInfo.
        String deleteKey = OtpHelper.getStartTime(this) + "-" + tknnum;

        SharedPreferences psp = getSharedPreferences("tknExptimeInfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = psp.edit();
        ed.remove(deleteKey);
        // commit writes synchronously; this runs both on the UI thread for local deletes and on
        // the socket thread after a successful unbind.
        ed.commit();
    }

    private TknNameListener listener = new TknNameListener() {

        @Override
        public void refreshActivity(Token token) {
            // Saves the new name, then reloads the record so the title and tokenName show the
            // stored value, and the next rename dialog starts from it.
            tokenService.updateTknName(token);
            ToastTool.showToast(TotpGenActivity.this,
                    getResources().getString(R.string.act_modify_success));

            String tokenCondition = "token='" + tknnum + "'";
            Token updatedToken = tokenService.findTkn(tokenCondition);
            if (!StrTool.objNotNull(updatedToken)) {
                ToastTool.showToast(TotpGenActivity.this,
                        getResources().getString(R.string.act_get_token_info_error));
                return;
            }
            titleTv.setText(updatedToken.getTknname());
            tokenName = updatedToken.getTknname();
        }

    };

    /**
     * Turns a status string into the message's what code and carries the string resource in arg1.
     * This lets the socket thread hand results to handler, which runs on the UI thread.
     */
    private void sendMessageInfo(String status, int msgStrId) {
        int what = StrTool.parseInt(status);
        Message msg = new Message();
        msg.arg1 = msgStrId;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Created on the UI thread with no explicit looper, so every case runs there. Case 0 handles a
     * finished deletion, case 1 an ended window, case 2 a countdown tick, and the default branch
     * an error toast.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 删除令牌时
                case 0:
                    // dismiss dialogs.
                    if (StrTool.objNotNull(waitDialog)) {
                        waitDialog.dismiss();
                    }
                    // Case 0 is only sent after a successful server unbind, which is started from
                    // customDialog, so that dialog exists here.
                    customDialog.dismiss();

                    ToastTool.showToast(TotpGenActivity.this,
                            getResources().getString(msg.arg1));
                    startActivity(new Intent(TotpGenActivity.this,
                            CustomMenuTabActivity.class));
                    finish();
                    break;

                // 时间用完的数据
                case 1:
                    // Regenerates the code and resets the countdown to a full interval rather than
                    // re-aligning it to the clock's seconds. It then starts a new countdown,
                    // because the previous thread broke out right after posting this message.
                    otp = genLoginOtp();
                    tOtpView.setText(otp);
                    tOtpView.setTextSize(45);
                    if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) { // 原来的 版本
                        mCurrentProgress = token.getIntervaltime();
                    } else {
                        OTPMInt intervalTime = new OTPMInt();
                        OTPMobileAPI.getTokenAttr(token.getActCode(),
                                token.getActPwd(),
                                Constant.OTPM_TOKEN_ATTR_INTERVAL,
                                intervalTime);
                        mCurrentProgress = intervalTime.value;
                    }
                    myThread = new MyThread();
                    new Thread(myThread).start();
                    break;

                // 口令
                case 2:
                    // Only acts when the last generation produced an empty code; a normal tick
                    // leaves the displayed code unchanged.
                    if (!StrTool.strNotNull(otp)) {
                        otp = genLoginOtp();
                        tOtpView.setText(otp);
                        tOtpView.setTextSize(45);
                    }
                    break;

                default:

                    // dismiss dialogs.
                    if (StrTool.objNotNull(waitDialog)) {
                        waitDialog.dismiss();
                    }

                    ToastTool.showToast(TotpGenActivity.this,
                            getResources().getString(msg.arg1));

                    break;
            }
        }
    };

	/**
	 * Runs the countdown on a plain background thread. Exactly one instance runs per window: each
	 * one ends by posting message 1 and breaking, and handler then starts the next.
	 */
	public class MyThread implements Runnable {  // 倒计时线程
        private volatile int stopFlag =0;

        public int getStopFlag() {
            return stopFlag;
        }

        public void setStopFlag(int stopFlag) {
            this.stopFlag = stopFlag;
        }

        public void run() {
            // Runs while time remains in the window and onDestroy has not set the stop flag.
            while (mCurrentProgress <= mTotalProgress && stopFlag!=1) { // 倒计时，直到进度用完或线程被停止
                int curTime = (int) (System.currentTimeMillis() / 1000);

                // If more than one interval has passed since the last generation, regeneration is
                // requested at once; for example, generated at second 100 with a 60 s interval, a
                // check at second 161 sees 61 > 60.
                if (curTime-App.getInstance().curTime > mTotalProgress ) { // 距上次生成口令已超过一个周期
                    Message msg = new Message();
                    msg.what = 1; // 发送用完的数据 重新生成令牌
                    handler.sendMessage(msg);
                    break;
                }
                if (mCurrentProgress != 0) {
                    Message msg = new Message();
                    msg.what = 2; // 发送
                    handler.sendMessage(msg);
                    // Decrements before updating the ring, so with 13 seconds left the view
                    // receives 12 of 30 and the thread then sleeps one second.
                    mCurrentProgress--;
                    mTasksView.setProgress(mCurrentProgress, mTotalProgress); // 递减调用自定义view
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the count reaches zero, a regenerate request is posted and the loop
                    // ends so that handler can start the next countdown.
                    Message msg = new Message();
                    msg.what = 1; // 发送用完的数据 重新生成令牌
                    handler.sendMessage(msg);
                    break;
                }
            }
        }
    }
}
