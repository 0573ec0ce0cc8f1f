/*
 * Shows a transaction-signing one-time code for a stored token and counts down to its renewal.
 * initView finds the token named by the "tokenNum" extra, builds the first code from the
 * "transdata" extra with obtSignOtp, sets the window length and starts a MyThread on a background
 * thread. That thread ticks once a second, posting message 2 on each tick and message 1 when the
 * window ends. The handler answers message 1 by making a new code, resetting the countdown and
 * starting a fresh MyThread. The thread and handler share mCurrentProgress and mTotalProgress, and
 * App.getInstance().curTime records when the last code was made.
 */
package com.zenlevex.otp.activity.token;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.alg.mobilealg.FTOTPMobileAlg;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.initseed.IInitSeedService;
import com.zenlevex.otp.service.initseed.InitSeedFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.DialogUtils;

public class TransSignOtpGenActivity extends BaseActivity {

    /**
     * Shared by all instances and used here only to decrypt the stored seed of old-status tokens.
     */
    private static IInitSeedService initSeedService = InitSeedFactory.getInitSeedInstance();

    private RelativeLayout contentRl;
    TextView titleTv;
    private TasksCompletedView mTasksView;
    /**
     * Seconds left in the current window. MyThread counts it down and the handler resets it.
     */
    private int mCurrentProgress;

    /**
     * Holds the most recent countdown runnable, so onDestroy can stop the one currently running.
     */
    private MyThread myThread;

    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private IConfigService configService = ConfigFactory.getConfigInstance(this);

    /**
     * Transaction data signed into every code. While it is empty, obtSignOtp returns an empty
     * string.
     */
    private String transdata = "";

    TextView signView;

    /**
     * The current code. An empty value makes each message 2 try to generate it again.
     */
    private String otp = "";

    Token token = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        initView();
    }

    private void initView() {
        setContentView(R.layout.trans_sign_otp_view);
        contentRl = (RelativeLayout) findViewById(R.id.trs_otp_content_rl);
        titleTv = (TextView) findViewById(R.id.common_first_title_tv);
        mTasksView = (TasksCompletedView) findViewById(R.id.signotp_countdown_view);

        transdata = getIntent().getExtras().getString("transdata");

        String tokenStr = getIntent().getExtras().getString("tokenNum");
        // String.valueOf turns a missing extra into the text null, and sqlEscapeString wraps the
        // value in single quotes and doubles any quote inside it, giving a condition such as
        // token='abc'.
        String tokenCdt = "token=" + DatabaseUtils.sqlEscapeString(String.valueOf(tokenStr));
        token = tokenService.findTkn(tokenCdt);
        // If the lookup fails, the activity stays open with no code and no countdown thread.
        if (!StrTool.objNotNull(token)) {
            ToastTool.showToast(this, getResources().getString(R.string.act_get_token_info_error));
            return;
        }

        titleTv.setText(token.getTknname());

        otp = obtSignOtp();
        signView = (TextView) findViewById(R.id.sign_tkn);
        signView.setText(otp);
        signView.setTextSize(45);

        // Old-status tokens store their interval in the record, while other tokens ask the mobile
        // API for it. A nonzero API result shows an error dialog and returns before any countdown
        // starts.
        if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
            this.mTotalProgress = token.getIntervaltime();
        } else {
            OTPMInt rt = new OTPMInt();
            int res = OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL, rt);
            if (res != 0) {
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_get_token_info_error));
                return;
            } else  {
                this.mTotalProgress = rt.value;
            }
        }
        // Drifted seconds within the current minute, read from the formatted time after its last
        // colon. This needs DateTool's text to end in two-digit seconds.
        long timeStamp = System.currentTimeMillis() / 1000 + OtpHelper.getDriftTime(this);
        String timeStr = DateTool.dateLongToStr(timeStamp * 1000);
        int secondNum = Integer.parseInt(timeStr.substring(timeStr.lastIndexOf(":") + 1));

        // Seconds left in the current window. With an interval of 30, second 45 gives
        // 30-45%30=15 and second 10 gives 30-10=20.
        if (secondNum >= this.mTotalProgress) {
            this.mCurrentProgress = this.mTotalProgress - secondNum % this.mTotalProgress;
        } else {
            this.mCurrentProgress =  this.mTotalProgress - secondNum;
        }

        myThread = new MyThread();
        new Thread(myThread).start();

        // A long press anywhere in the content area copies the code.
        contentRl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyCrOtp();
                return true;
            }
        });
    }

    /**
     * Signs transdata at the current second plus the configured GMT drift. Old-status tokens
     * decrypt the stored pubkey seed with the safe PIN followed by the token number and the device
     * UDID, then call genCROTP with the token's sign suite. Other tokens call gensignOTP with the
     * activation code and password. With no token or no transdata it returns "" and leaves
     * App.curTime unchanged.
     */
    private String obtSignOtp(){
        String res = "";

        // The condition 1=1 selects a config row with no filter. With no config the drift stays 0.
        OtpConfig otpConfig = configService.find("1=1");
        long gmtDrift = 0;
        if(StrTool.objNotNull(otpConfig)){
            gmtDrift = otpConfig.getGmtDrift();
        }
        if (StrTool.objNotNull(this.token)
                && StrTool.strNotNull(this.transdata)) {
            if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                String seed = this.token.getPubkey();

                if (StrTool.strNotNull(seed)) {
                    String safePin = OtpHelper.getSafePin(this);
                    // This local String hides the Token field only inside this block, so the
                    // getSignsuite call further down still uses the field.
                    String token = this.token.getToken();
                    String ks = safePin + token;

                    String udid = OtpHelper.getUdid(this);
                    seed = initSeedService.decryptSeed(ks, udid, seed);
                }

                FTOTPMobileAlg alg = new FTOTPMobileAlg();

                long curtime = System.currentTimeMillis() / 1000;
                curtime += gmtDrift;
                int time = (int) curtime;
                res = alg.genCROTP(seed.getBytes(), time, token.getSignsuite(), transdata);
            } else {
                OTPMString rs = new OTPMString();
                long curtime = System.currentTimeMillis() / 1000;
                curtime += gmtDrift;
                int time = (int) curtime;
                // The code comes back through the OTPMString holder, not through the return value.
                OTPMobileAPI.gensignOTP(this.token.getActCode(), this.token.getActPwd(), time, transdata, rs);
                res = rs.value;
            }

            // Undrifted time at which this code was made. MyThread compares the clock with it to
            // force a new code once more than a full interval has passed.
            App.getInstance().curTime = (int)(System.currentTimeMillis() / 1000);
        }

        return res;
    }

    public void copyCrOtp() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text shown on screen rather than the otp field, though the two normally
        // match.
        clipboardManager.setText(signView.getText().toString());

        ToastTool.showToast(TransSignOtpGenActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Window length in seconds. It stays 60 until initView replaces it with the token's interval,
     * and it also bounds MyThread's loop.
     */
    private int mTotalProgress = 60;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler replaces myThread every cycle, so this stops the latest countdown. That
        // thread exits after its current one-second sleep. Dropping the queued messages keeps a
        // queued window end from starting a new countdown.
        if (myThread != null) {
            myThread.setStopFlag(1);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Created during activity construction, so it handles messages on the main thread, where the
     * views can be touched. Message 2 only regenerates while the code is empty.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    otp = obtSignOtp();
                    signView.setText(otp);
                    signView.setTextSize(45);

                    if (token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                        // The new window starts now, so the countdown resets to the full interval
                        // instead of the aligned remainder used at start.
                        mCurrentProgress = token.getIntervaltime();
                    } else {
                        OTPMInt rt = new OTPMInt();
                        int res = OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL, rt);
                        if (res != 0) {
                            DialogUtils.showMsgDialog(TransSignOtpGenActivity.this, getResources().getString(R.string.act_get_token_info_error));
                            // Returns without starting a thread, so the countdown stops until the
                            // activity is opened again.
                            return;
                        } else  {
                            mCurrentProgress = rt.value;
                        }
                    }
                    myThread = new MyThread();
                    new Thread(myThread).start();
                    break;
                case 2:
                    if (!StrTool.strNotNull(otp)) {
                        otp = obtSignOtp();
                        signView.setText(otp);
                        signView.setTextSize(45);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each pass sends message 2, decreases the count, redraws the ring and sleeps one second. When
     * the count reaches 0, it sends message 1 and exits so that the handler can start the next
     * countdown. For example, a 30-second interval that starts at 15 ticks 15 times and then sends
     * message 1.
     */
    public class MyThread implements Runnable {
        /**
         * Volatile so that a stop set from the main thread is seen by the loop on the worker
         * thread.
         */
        private volatile int stopFlag = 0;

        public int getStopFlag() {
            return stopFlag;
        }

        public void setStopFlag(int stopFlag) {
            this.stopFlag = stopFlag;
        }

        @Override
        public void run() {
            while (mCurrentProgress <= mTotalProgress && stopFlag != 1) {

                int curTime = (int)(System.currentTimeMillis() / 1000);
                // Covers long sleeps and clock jumps. With an interval of 30 and a code made at
                // second 100, reaching second 131 forces a new code at once.
                if (curTime - App.getInstance().curTime > mTotalProgress) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    break;
                }

                if (mCurrentProgress != 0) {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);

                    mCurrentProgress--;
                    // Called from this worker thread, not from the main thread.
                    mTasksView.setProgress(mCurrentProgress, mTotalProgress);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    break;
                }
            }
        }
    }
}
