/*
 * Shows the device clock next to a corrected clock, both refreshed about once a second, and lets
 * the user correct the stored drift with an SNTP query. TimeThread formats both times on a
 * background thread and hands them to mHandler, which writes the labels on the main thread. The
 * corrected time is the device time plus a drift in whole seconds. A tap on the sync button
 * disables it, opens a wait dialog and starts SyncThread, which asks a primary and then a spare
 * server, keeps the rounded offset in memory, writes it through the config service and reports
 * through sendMessageInfo. Two toggles save auto-set preferences through QueryHelper, and the
 * second is shown only while the first is on.
 */
package com.zenlevex.otp.activity.setting.time;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.setting.SntpClient;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.utils.StrTool;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSetOnlineActivity extends BaseActivity{
    private Button syncTimeBtn;
    TextView currTimeTv,standardTimeTv;
    /**
     * Built while the activity object is constructed, so it receives the activity before onCreate
     * has run.
     */
    private IConfigService configService = ConfigFactory.getConfigInstance(this);
    private Dialog waitDialog = null;

    private String currTimeText ="";
    private String standardTime ="";
    AlertDialog.Builder tipDialog = null;
    /**
     * Written by SyncThread and read by TimeThread on each tick; true means driftTime holds the
     * offset from the last sync on this screen, and a failed sync sets it back to false.
     */
    volatile boolean isSync = false;
    /**
     * Server time minus device time in whole seconds, so it is positive when the device clock runs
     * behind.
     */
    private volatile long driftTime = 0;
    /**
     * Cleared in onDestroy so that a sync result posted afterwards shows no dialog.
     */
    private boolean isActivityRun = true;
    private TimeThread timeThread;
    private RelativeLayout layout_autoSet,layout_isWifi;
    private ToggleButton toggle_autoSet,toggle_isWifi;
    private QueryHelper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        // Must come before initView, which reads the saved toggle states through helper.
        helper = QueryHelper.initInstance(this);
        initView();
        setListeners();
    }
    private void initView() {
        setContentView(R.layout.time_setting_online_page);
        layout_autoSet = (RelativeLayout) findViewById(R.id.layout_auto_set);
        layout_isWifi = (RelativeLayout) findViewById(R.id.layout_is_wifi_set);
        toggle_autoSet = (ToggleButton) findViewById(R.id.toggle_auto_set);
        toggle_isWifi = (ToggleButton) findViewById(R.id.toggle_is_wifi_set);
        boolean autoSet = helper.getAutoSet();
        toggle_autoSet.setChecked(autoSet);
        boolean isWifiSet = helper.getIsWifiSet();
        toggle_isWifi.setChecked(isWifiSet);
        // The Wi-Fi row is shown only while auto-set is on, the same rule the toggle listener
        // applies later.
        if(autoSet){
            layout_isWifi.setVisibility(View.VISIBLE);
        }else{
            layout_isWifi.setVisibility(View.GONE);
        }
        currTimeTv = (TextView) findViewById( R.id.now_time_view);
        standardTimeTv = (TextView) findViewById( R.id.standard_time_view);
        syncTimeBtn = (Button) findViewById(R.id.sync_time_btn);
        // Started here and stopped only by the interrupt in onDestroy.
        timeThread = new TimeThread();
        timeThread.start();
    }


    private void setListeners(){
        toggle_autoSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.setAutoSet(isChecked);
                if(isChecked){
                    layout_isWifi.setVisibility(View.VISIBLE);
                    // Turning auto-set on resets the stored Wi-Fi option to false.
                    helper.setIsWifiSet(false);
                }else{
                    layout_isWifi.setVisibility(View.GONE);
                    // If the Wi-Fi toggle was on, unchecking it fires its own listener, which
                    // stores false.
                    toggle_isWifi.setChecked(false);
                }
            }
        });
        toggle_isWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.setIsWifiSet(isChecked);
            }
        });
        View.OnClickListener btnOnClickevent = new View.OnClickListener() {
            public void onClick(View v) {
                // A new builder is made on each tap. Its OK button is the only place that makes
                // the sync button clickable again, so the button stays disabled until the result
                // dialog is confirmed, even when the wait dialog is cancelled.
                tipDialog = new AlertDialog.Builder(TimeSetOnlineActivity.this).setTitle(R.string.act_tip)
                        .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                syncTimeBtn.setClickable(true);
                            }
                        });
                if (v == syncTimeBtn)
                {
                    // Disabled before the thread starts, so a second tap can not start a parallel
                    // sync.
                    syncTimeBtn.setClickable(false);
                    showInProgressDialog();
                    new SyncThread().start();
                }
            }
        };
        syncTimeBtn.setOnClickListener(btnOnClickevent);
    }
    /**
     * Repeats the steps of the sync button listener set in setListeners.
     */
    public void onClick(final View v)
    {
        tipDialog = new AlertDialog.Builder(TimeSetOnlineActivity.this).setTitle(R.string.act_tip)
                .setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        syncTimeBtn.setClickable(true);
                    }
                });
        if (v == syncTimeBtn)
        {
            syncTimeBtn.setClickable(false);
            showInProgressDialog();
            new SyncThread().start();
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                standardTimeTv.setText(standardTime);
                currTimeTv.setText(currTimeText);
            }
            super.handleMessage(msg);
        }

    };
    private void sendMessageInfo(String flag,final String message)
    {
        // Posted to the main thread because SyncThread calls this from its own thread, and dialogs
        // have to be shown on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isActivityRun){
                    // waitDialog is the dialog opened by the tap that started this sync.
                    waitDialog.dismiss();
                    tipDialog.setMessage(message);
                    tipDialog.show();
                    tipDialog.setCancelable(false);
                }
            }
        });
    }

    class TimeThread extends Thread {
        @Override
        public void run() {
            try{
                // Each pass sleeps one second. An interrupt during the sleep throws, and the catch
                // ends the loop.
                do {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                    long currTime = System.currentTimeMillis();
                    currTimeText = simpleDateFormat.format(new Date(currTime));
                    long  standard = 0;
                    // After a successful sync on this screen, the in-memory drift is used. Until
                    // then, the drift is read again through OtpHelper on every tick; only the
                    // sync writes driftTime, so a read racing a sync can not overwrite it.
                    if(isSync) {
                        standard = driftTime;
                    }else{
                        standard = OtpHelper.getDriftTime(TimeSetOnlineActivity.this);
                    }
                    // The drift is in seconds: a device time of 12:00:00 with drift 3 shows
                    // 12:00:03, and with drift -2 it shows 11:59:58.
                    standard = currTime + standard*1000;
                    standardTime = simpleDateFormat.format(new Date(standard));
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                    Thread.sleep(1000);
                } while (!interrupted());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    };


    class SyncThread extends Thread
    {
        @Override
        public void run()
        {

            /* 重置driftTime */
            SntpClient client = new SntpClient();
            long now = 0;
            if (client.requestTime(Constant.TIME_SERVER_IP, Constant.TIME_SERVER_CONN_TIMEOUT)) {
                // Adds the time that has passed on the monotonic elapsedRealtime clock since the
                // client's reference point to the server reading, which gives the server time now
                // rather than the server time when the reply arrived.
                now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                isSync = true;
            }else{
                // The spare server is tried only after the primary fails.
                if(client.requestTime(Constant.TIME_SERVER_IP_SPARE, Constant.TIME_SERVER_CONN_TIMEOUT)){
                    now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                    isSync = true;
                }else{
                    // Clearing isSync also sends TimeThread back to reading the drift through
                    // OtpHelper.
                    isSync = false;
                }
            }
            try
            {
                if(isSync){
                    long time = System.currentTimeMillis();
                    // Rounds the offset to whole seconds. A now - time of 2600 ms gives 3 and
                    // -1400 ms gives -1; Math.round rounds halves upward, so -1500 ms gives -1.
                    driftTime= Math.round((now-time)/1000.0);
                    // The first matching config row takes the new drift. With no row, the drift is
                    // kept only in memory for this screen, and success is still reported.
                    OtpConfig config = configService.find("1=1");
                    if(StrTool.objNotNull(config)) {
                        config.setGmtDrift(driftTime);
                        configService.updateGmtDrift(config);
                    }
                    sendMessageInfo("1",getResources().getString(R.string.timesync_success));
                }else{
                    sendMessageInfo("0",getResources().getString(R.string.timesync_error));
                }
            }
            catch (Exception e)
            {
                // Closes the wait dialog and frees the button, as a failed sync does.
                sendMessageInfo("0",getResources().getString(R.string.timesync_error));
            }
        }
    }

    /**
     * 显示正在同步的对话框
     */
    private void showInProgressDialog() {
        // The dialog is indeterminate and cancelable. Cancelling only closes it: SyncThread keeps
        // running and dismisses it again when it reports.
        waitDialog = ProgressDialog
                .show(TimeSetOnlineActivity.this, getString(R.string.timesync_now_title), getString(R.string.timesync_now_details), true, true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the handler is cleared, so a result posted after this point by a SyncThread
        // that is still running is skipped by the check in sendMessageInfo.
        isActivityRun = false;
        // Ends the clock thread (its sleep throws) and drops the label updates it queued.
        timeThread.interrupt();
        mHandler.removeCallbacksAndMessages(null);
    }
}
