/*
 * Shows a login one-time password for one stored token and refreshes it on a countdown. initView
 * passes the "tokenNum" extra to setOtp, which loads the token and generates the first code, then
 * reads the interval length, aligns the countdown to the drift-corrected clock and starts a
 * MyThread worker. Each second the worker posts message 2, which retries an empty code, or message
 * 1 once the countdown hits zero or more than an interval has passed since the last generation;
 * the handler then regenerates, resets the countdown and starts a fresh worker. genLoginOtp picks
 * counter- or time-based generation per token.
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
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMString;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.DialogUtils;

public class CommonOTPActivity extends BaseActivity {
    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    TextView titleTv;
    TextView commonView;
    private RelativeLayout contentRl;
    Token token = null;
    private String otp = "";
    // 进度条的当前进度
    private int mCurrentProgress;
    //动态库进度条
    private TasksCompletedView mTasksView;
    private MyThread myThread;
    //默认60秒刷新，后续根据获取的时间来更新
    private int mTotalProgress = 60;

    /**
     * Bound to the looper of the thread that creates the activity; message 1 ends an interval and
     * message 2 is the per-second tick from the worker.
     */
    final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    otp = genLoginOtp();
                    commonView.setText(otp);
                    commonView.setTextSize(45.0F);
                    // The full interval comes from the stored record for old-status tokens and
                    // from OTPMobileAPI otherwise; on a failed lookup a dialog appears and no new
                    // worker starts, so refreshing stops.
                    if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                        mCurrentProgress = token.getIntervaltime();
                    } else {
                        OTPMInt ot = new OTPMInt();
                        if (OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_INTERVAL, ot) != 0) {
                            DialogUtils.showMsgDialog(CommonOTPActivity.this, getResources().getString(R.string.act_get_token_info_error));
                            return;
                        }
                        mCurrentProgress = ot.value;
                    }
                    myThread = new MyThread();
                    new Thread(myThread).start();
                    break;
                case 2:
                    // Message 2 regenerates only while the shown code is empty, then falls through
                    // to default, which does nothing.
                    if(!StrTool.strNotNull(otp)){
                        otp = genLoginOtp();
                        commonView.setText(otp);
                        commonView.setTextSize(45.0F);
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
        setContentView(R.layout.common_login_otp_view);

        contentRl = (RelativeLayout)findViewById(R.id.comm_otp_content_rl);
        mTasksView = (TasksCompletedView)findViewById(R.id.common_otp_countdown_view);
        titleTv = (TextView) findViewById(R.id.common_first_title_tv);
        commonView = (TextView) findViewById(R.id.common_tkn);

        // tokenNum comes from the launching intent's extras, which must be present.
        String tokenNum = this.getIntent().getExtras().getString("tokenNum");
        setOtp(tokenNum);
        // setOtp has already shown a toast for a missing token, so this just returns without
        // starting a countdown.
        if(!StrTool.objNotNull(token)) {
            return;
        }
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
        long curTime = System.currentTimeMillis() / 1000 + OtpHelper.getDriftTime(this);
        String dateStr = DateTool.dateLongToStr(curTime * 1000);
        int sec = Integer.parseInt(dateStr.substring(dateStr.lastIndexOf(":") + 1));
        // With a 30-second interval and the clock at second 45, 30 - 45 % 30 gives 15 seconds
        // left; at second 20 it gives 30 - 20 = 10.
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
                copyCommonOtp();
                return true;
            }
        });
    }

    /**
     * Looks up the token by its number, escaped as an SQL literal, then shows its name and the
     * first code. Leaves token null on a miss, which initView checks.
     */
    private void setOtp(String tokenNum){
        String conditon = "token=" + DatabaseUtils.sqlEscapeString(String.valueOf(tokenNum));
        token = tokenService.findTkn(conditon);
        if(!StrTool.objNotNull(token)) {
            ToastTool.showToast(CommonOTPActivity.this, getResources().getString(R.string.act_get_token_info_error));
            return;
        }
        titleTv.setText(token.getTknname());
        otp = genLoginOtp();
        commonView.setText(otp);
        commonView.setTextSize(45.0F);
    }

    /**
     * Old-status tokens get their code from OtpHelper.genOldLoginOtp. Other tokens ask
     * OTPMobileAPI for their type: type 0 reads the counter attribute and generates a
     * counter-based code, any other type generates a time-based code from epoch seconds plus the
     * config drift (zero without a config row). A failed attribute lookup shows a dialog and
     * returns empty; any exception also returns empty, and App.curTime is updated only when a code
     * path completes.
     */
    private String genLoginOtp(){
        try{
            String otp="";
            if(token.getStatus() == Constant.OTPTOKEN_OLD_STATUS){
                otp = OtpHelper.genOldLoginOtp(this, token);
                // For type 0 old tokens, every generation adds one to the stored auth number and to
                // the loaded token, so the next refresh uses the next count. This includes the
                // end-of-interval refresh and empty-result retries.
                if(token.getType() == 0) {
                    // The database gets the new count as text before the loaded token is changed;
                    // with authnum 5 both become 6.
                    tokenService.updateAuthnum(token.getToken(), "" + (token.getAuthnum() + 1));
                    token.setAuthnum(token.getAuthnum() + 1);
                }
            } else {
                OTPMInt ot = new OTPMInt();
                // A non-zero return means the lookup failed.
                if (OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_TYPE, ot) != 0) {
                    DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_get_token_info_error));
                    return "";
                }
                int type = ot.value;
                OTPMString otpString = new OTPMString();
                if (type == 0) {//HOTP
                    // ot is reused, so after this call ot.value holds the counter instead of the
                    // type.
                    if (OTPMobileAPI.getTokenAttr(token.getActCode(), token.getActPwd(), Constant.OTPM_TOKEN_ATTR_COUNTER, ot) != 0) {
                        DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_get_token_info_error));
                        return "";
                    }
                    OTPMobileAPI.genHOTP(token.getActCode(), token.getActPwd(), ot.value, otpString);
                } else {//TOTP
                    OtpConfig config = ConfigFactory.getConfigInstance(this).find("1=1");
                    long drift = 0;
                    if(StrTool.objNotNull(config)) {
                        drift = config.getGmtDrift();
                    }
                    // Epoch seconds plus drift, narrowed to int.
                    int timeSec = (int) (System.currentTimeMillis() / 1000 + drift);
                    OTPMobileAPI.genTOTP(token.getActCode(), token.getActPwd(), timeSec, otpString);
                }
                otp = otpString.value;
            }
            //记录每次生成时间
            App.getInstance().curTime = (int) (System.currentTimeMillis() / 1000);
            return otp;
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Copies the text on screen, which may be empty if generation failed.
     */
    public void copyCommonOtp(){
        ClipboardManager cmb = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(commonView.getText().toString());
        ToastTool.showToast(CommonOTPActivity.this, getResources().getString(R.string.otp_copy_otp_succ_tip));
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
        // Stops the worker before tearing down. It may still finish its current one-second sleep.
        // Queued messages are dropped, so a queued interval end starts no new worker.
        if (myThread != null) {
            myThread.setStopFlag(1);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * One countdown pass per worker; after posting message 1 it ends and the handler creates the
     * next.
     */
    public class MyThread implements Runnable {
        /**
         * Volatile so the stop set by onDestroy on the UI thread reaches the loop.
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
                // More than one interval since the last generation, for example after the device
                // slept, forces a regeneration: last code at second 2000, 30-second interval, now
                // 2031 gives 31 > 30.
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
                    mTasksView.setProgress(mCurrentProgress, mTotalProgress);
                    try {
                        // Paces the loop at roughly one tick per second; an interruption is
                        // printed and the loop keeps going.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
