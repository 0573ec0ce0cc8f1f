/*
 * Shows a challenge-response one-time password for one stored token and refreshes it on a
 * countdown. initView loads the token named by the "tokenNum" extra, generates the first code from
 * the "challengeCode" extra, reads the interval length, aligns the countdown to the
 * drift-corrected clock and starts a MyThread worker. Each second the worker posts message 2,
 * which retries an empty code, or message 1 once the countdown hits zero or more than an interval
 * has passed since the last generation. The handler then regenerates, resets the countdown and
 * starts a fresh worker; mCurrentProgress and App.curTime are shared by both threads.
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

public class ChallengeTknLoginActivity extends BaseActivity {
    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private static IInitSeedService initSeedService = InitSeedFactory.getInitSeedInstance();
    private IConfigService configService = ConfigFactory.getConfigInstance(this);
    /**
     * Empty until initView reads the extra; obtCrOtp returns an empty code while it stays empty.
     */
    private String challengeCode="";
    /**
     * Last generated code; an empty string marks a failed generation, which each tick's message 2
     * retries.
     */
    private String otp = "";
    TextView titleTv;
    TextView crView;
    private RelativeLayout contentRl;
    Token token = null;
    // 进度条的当前进度
    private int mCurrentProgress;
    //动态库进度条
    private TasksCompletedView mTasksView;
    private MyThread myThread;
    //默认60秒刷新，后续根据获取的时间来更新
    private int mTotalProgress = 60;

    /**
     * Runs on the looper of the thread that builds the activity, so the worker's messages update
     * views there: 1 ends an interval, 2 is a per-second tick.
     */
    final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    otp = obtCrOtp();
                    crView.setText(otp);
                    crView.setTextSize(45.0F);
                    // Old-status tokens keep their interval in the stored record; other tokens ask
                    // OTPMobileAPI, and if that fails a dialog is shown and no new worker starts,
                    // so the countdown stops.
                    if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                        mCurrentProgress = token.getIntervaltime();
                    } else {
                        OTPMInt ot = new OTPMInt();
                        if (OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL, ot) != 0) {
                            DialogUtils.showMsgDialog(ChallengeTknLoginActivity.this, getResources().getString(R.string.act_get_token_info_error));
                            return;
                        }
                        mCurrentProgress = ot.value;
                    }
                    myThread = new MyThread();
                    new Thread(myThread).start();
                    break;
                case 2:
                    // Only regenerates when the last attempt gave an empty code; a shown code is
                    // left alone until the interval ends.
                    if(!StrTool.strNotNull(otp)){
                        otp = obtCrOtp();
                        crView.setText(otp);
                        crView.setTextSize(45.0F);
                    }
                default: break;
            }
            super.handleMessage(msg);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        initView();
    }

    /**
     * 描述：初始化控件
     */
    private void initView() {
        setContentView(R.layout.challenge_tkn_view);

        contentRl = (RelativeLayout)findViewById(R.id.crotp_content_rl);
        titleTv = (TextView) findViewById(R.id.common_first_title_tv);
        mTasksView = (TasksCompletedView)findViewById(R.id.challenge_countdown_view);

        // Both extras are read without a null check on getExtras, so the launching intent must
        // carry them.
        challengeCode = this.getIntent().getExtras().getString("challengeCode");
        String tokenNum = this.getIntent().getExtras().getString("tokenNum");
        // The token number is escaped as an SQL string literal before going into the where clause;
        // a null extra becomes the text "null".
        String conditon = "token=" + DatabaseUtils.sqlEscapeString(String.valueOf(tokenNum));
        token = tokenService.findTkn(conditon);
        // With no matching token the method returns before crView is found and before any worker
        // starts, leaving the screen without a countdown.
        if(!StrTool.objNotNull(token)) {
            ToastTool.showToast(ChallengeTknLoginActivity.this, getResources().getString(R.string.act_get_token_info_error));
            return;
        }
        titleTv.setText(token.getTknname());
        otp = obtCrOtp();
        crView = (TextView) findViewById(R.id.challenge_tkn);
        crView.setText(otp);
        crView.setTextSize(45.0F);
        //第一次mTotalProgress未设置
        if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
            //原令牌
            mTotalProgress = token.getIntervaltime();
        } else {
            OTPMInt ot = new OTPMInt();
            if (OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL, ot) != 0) {
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_get_token_info_error));
                return;
            }
            mTotalProgress = ot.value;
        }
        // The drift-corrected wall clock sets the starting countdown phase. With a 60-second
        // interval and sec 45, 15 seconds remain. With a 30-second interval and sec 50, the result
        // is 30 - 50 % 30 = 10.
        long curTime = System.currentTimeMillis() / 1000 + OtpHelper.getDriftTime(this);
        String dateStr = DateTool.dateLongToStr(curTime * 1000);
        // Takes the seconds field as the text after the last colon of the formatted time.
        int sec = Integer.parseInt(dateStr.substring(dateStr.lastIndexOf(":") + 1));
        if(sec >= mTotalProgress){
            mCurrentProgress = mTotalProgress - sec % mTotalProgress;
        } else {
            mCurrentProgress = mTotalProgress - sec;
        }
        myThread = new MyThread();
        new Thread(myThread).start();
        contentRl.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // Long press copies whatever the code view currently shows.
                copyCrOtp();
                return true;
            }
        });
    }
    /**
     * Builds the code from the drift in the stored config row (zero when there is none) and the
     * current epoch seconds. Old-status tokens decrypt their stored seed with the safe PIN joined
     * to the token number and the device UDID, then run FTOTPMobileAlg with the token's suite;
     * other tokens hand their activation code and password to OTPMobileAPI. Returns an empty
     * string when the token or challenge is missing or anything throws, and only a completed path
     * updates App.curTime, which the worker measures against.
     */
    private String obtCrOtp(){
        try {
            OtpConfig config = configService.find("1=1");
            long drift = 0;
            if(StrTool.objNotNull(config)) {
                drift = config.getGmtDrift();
            }
            if (StrTool.objNotNull(token) && StrTool.strNotNull(challengeCode)) {
                String challengeotp = "";
                if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                    String seed = token.getPubkey();
                    // An empty or null seed skips decryption; a null seed then throws on getBytes
                    // and the catch yields an empty code.
                    if(StrTool.strNotNull(seed)){
                        String pin = OtpHelper.getSafePin(this)+token.getToken();
                        String udid = OtpHelper.getUdid(this);
                        seed = initSeedService.decryptSeed(pin, udid, seed);
                    }
                    FTOTPMobileAlg otpAlg = new FTOTPMobileAlg();
                    int timeSec = (int) (System.currentTimeMillis() / 1000 + drift);
                    challengeotp = otpAlg.genCROTP(seed.getBytes(), timeSec, token.getCrsuite(), challengeCode);
                } else {
                    int timeSec = (int) (System.currentTimeMillis() / 1000 + drift);
                    OTPMString otpString = new OTPMString();
                    // otpString.value becomes the code whatever genCROTP returns.
                    OTPMobileAPI.genCROTP(token.getActCode(), token.getActPwd(), timeSec, challengeCode, otpString);
                    challengeotp = otpString.value;
                }
                //记录每次生成时间
                App.getInstance().curTime = (int) (System.currentTimeMillis() / 1000);
                return challengeotp;
            }
            return "";
        } catch(Exception e){
            return "";
        }
    }

    public void copyCrOtp(){
        ClipboardManager cmb = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(crView.getText().toString());
        ToastTool.showToast(ChallengeTknLoginActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
    }

    @Override
    public void back(View v) {
        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (myThread != null) {
            // The worker reads the flag at the top of each loop pass, so it exits after finishing
            // any current one-second sleep.
            myThread.setStopFlag(1);
        }
        // A queued interval end must not start a new worker after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Counts down one interval and then ends; the handler's message 1 starts the next worker, so
     * each worker covers a single interval.
     */
    public class MyThread implements Runnable {
        /**
         * Volatile so a stop set on the UI thread is seen by the worker loop.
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
                int curTime = ((int) (System.currentTimeMillis() / 1000));
                // Catches gaps such as the device sleeping: with a 60-second interval, a code
                // generated at second 1000 and a check at 1061 gives 61 > 60, so a new code is
                // requested at once.
                if( curTime- App.getInstance().curTime > mTotalProgress){
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    break;
                }
                //减到0秒置为0
                if(mCurrentProgress == 0) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    break;
                } else {
                    //更新当前otp
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    //更新其他倒计时
                    mCurrentProgress--;
                    // Redraws with the remaining and total seconds; with a 30-second interval and
                    // 10 left, the view gets (9, 30).
                    mTasksView.setProgress(mCurrentProgress, mTotalProgress);
                    try {
                        // One tick per second; an interrupted sleep is printed and the loop
                        // carries on.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
