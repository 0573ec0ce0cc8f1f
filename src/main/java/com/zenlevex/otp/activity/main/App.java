/*
 * Holds app-wide state for the activities. onCreate stores the singleton, builds the lock helper
 * and database helper, and registers a receiver for screen off and on. The public flags isLocked,
 * firstLogin, setSafeQuesFlag and safePwdTempConstant are read and written by BaseActivity to
 * decide whether to show a lock screen. Activities added through addActiveList are finished
 * together by exitApp.
 */
package com.zenlevex.otp.activity.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.view.LockPatternUtils;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {
    /**
     * Set only in onCreate, so getInstance returns null before the Application is created.
     */
    private static App mInstance;
    private LockPatternUtils mLockPatternUtils;

    // 屏幕锁定标识
    public boolean isLocked = false;
    // 首次进入
    public boolean firstLogin = false;
    // 时间计数器
    public int curTime = 0;
    // 是否设置安全问题的标志
    public boolean setSafeQuesFlag = false;

    //数据库查询类
    private QueryHelper helper;
    LockScreenReceiver receiver;
    IntentFilter filter;

    private List<Activity> activeList = new LinkedList<Activity>();
    public static App getInstance() {
        return mInstance;
    }

    public String safePwdTempConstant = "";
    public int modifySuccConstant = 0;
    public String safeRadTempConstant = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mLockPatternUtils = new LockPatternUtils(this);
        helper = QueryHelper.initInstance(this);
        receiver = new LockScreenReceiver();
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);
    }

    /**
     * Returns true only when an entry in the running process list has this process's pid and a
     * name equal to the package name, which means the code runs in the app's main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void initPush(){
        if (shouldInit()) {
            String manufacturer = Build.MANUFACTURER;
        }
    }

    public LockPatternUtils getLockPatternUtils() {
        return mLockPatternUtils;
    }


    public void addActiveList(Activity activity) {
        activeList.add(activity);
    }

    /**
     * Each non-null activity in the list is finished, and any exception is only printed. The
     * finally block then calls System.exit(0), so the process ends even if finishing fails.
     */
    public void exitApp() {
        try {
            for (Activity a : activeList){
                if (a != null){
                    a.finish();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            System.exit(0);
        }


    }
    public List<Activity> getActiveList() {
        return activeList;
    }

    /**
     * 程序退出时销毁广播事件
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // The receiver registered in onCreate is unregistered here.
        unregisterReceiver(receiver);
    }

    /**
     * 广播监听锁屏开屏事件
     */
    class LockScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QueryHelper helper = QueryHelper.initInstance(App.this);
            // A safe type of 0 means no lock is configured, and then both screen branches do
            // nothing; BaseActivity treats 1, 2 and 3 as PIN, gesture and fingerprint.
            final int lockPatternEnable = helper.getOtpSafeType();
            String action = intent.getAction();
            //锁屏
            if (Intent.ACTION_SCREEN_OFF.equals(action) && lockPatternEnable != 0) {
                // The start time is saved only on the first screen-off while the leave flag is
                // clear, so repeated screen-offs do not restart the timer.
                if (helper.getIsLeave() == false) {
                    helper.setIsLeave(true);
                    helper.saveStartTime();
                }
            }
            //解屏
            else if (Intent.ACTION_SCREEN_ON.equals(action) && lockPatternEnable != 0) {
                // Screen-on clears the leave flag and runs the timeout check once for each leave
                // recorded.
                if (helper.getIsLeave()) {
                    helper.setIsLeave(false);
                    helper.timeOutCheck();
                }
            }
            else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            }
        }
    }
    public int isPush = 0;
}
