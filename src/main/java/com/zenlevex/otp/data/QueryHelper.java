/*
 * Reads and writes app settings for a one-time-password app through three service objects: the
 * token service, the safe-mode service and the config service. All of them live in static fields
 * filled by the first initInstance call, so every instance method depends on that call having run
 * first. Each config getter and setter loads the config row with the always-true condition "1=1",
 * then reads a column or updates it by that row's id. A private preferences file holds the time
 * the app was last marked as started, and timeOutCheck compares it with the current time to set
 * the app's lock flag. Static helpers check the device maker, an installed package and a system
 * property.
 */
package com.zenlevex.otp.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.StrTool;

import java.lang.reflect.Method;
import java.util.List;

public class QueryHelper {
    // 单例模式
    private QueryHelper() {
    }

    /**
     * Stays as the context passed to the first initInstance call; later calls do not replace it.
     */
    private static Context contx;
    public static QueryHelper helper;
    private static ITokenService tokenService;
    private static ISafeService safeService;
    private static IConfigService confServ;
    /**
     * Opened as the private "timeoutcheck" preferences file; holds only the "starttime" key
     * written by saveStartTime.
     */
    private static SharedPreferences pref;

    /**
     * Lazy singleton: only the first call creates the services and preferences. Later calls return
     * the same helper and ignore their context argument. There is no locking, so two threads
     * making the first call together could each build a set of services.
     */
    public static QueryHelper initInstance(Context contx) {
        if (helper == null) {
            helper = new QueryHelper();
            QueryHelper.contx = contx;
            tokenService = TokenFactory.getTokenInstance(contx);
            safeService = SafeFactory.getSafeInstance(contx);
            confServ = ConfigFactory.getConfigInstance(contx);
            pref = contx.getSharedPreferences("timeoutcheck", Context.MODE_PRIVATE);
        }
        return helper;
    }

    // 获取安全模式类型
    public int getOtpSafeType() {
        // With no safe row stored, the safe type is reported as 0.
        OtpSafe safe = safeService.find("1=1");
        if (StrTool.objNotNull(safe)) {
            return safe.getSafetype();
        }
        return 0;
    }

    // 获取otp token是否已经添加
    public int getIsTabAddTkn() {
        // 查询TOKEN库，如果有otp token或者已经设置过安全模式，则算已经添加token
        List<Token> listTkn = tokenService.select("1=1");
        // A token list with entries or any safe-mode row counts as "added", so 1 comes back even
        // when the token table is empty.
        OtpSafe safe = safeService.find("1=1");
        if (StrTool.listNotNull(listTkn) || StrTool.objNotNull(safe)) {
            return 1;
        }
        return 0;
    }

    // 设置是否root检测标志
    public void setIsRootFlag(int isroot) {
        // Only updates an existing config row; with no row, the flag is not saved and no row is
        // created.
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            confServ.updateIsRootFlag(config.getId(), isroot);
        }
    }

    // 获取root检测标志
    public int getIsRootFlag() {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            return config.getIsroot();
        }
        return 0;
    }

    //自动校准按钮
    public boolean getAutoSet() {
        OtpConfig config = confServ.find("1=1");
        // The column holds an int, and only the value 1 counts as enabled; 0, 2 or a missing row
        // all give false.
        if (StrTool.objNotNull(config) && config.getAutocalibration() == 1) {
            return true;
        }
        return false;
    }

    //wifi校准按钮
    public boolean getIsWifiSet() {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config) && config.getIswificalibration() == 1) {
            return true;
        }
        return false;
    }

    //锁定自定义按钮
    public boolean getIsCustomSet() {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config) && config.getLockCustom() == 1) {
            return true;
        }
        return false;
    }

    // 设置自动校准flag
    public void setAutoSet(boolean isChecked) {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            // The boolean is stored as 1 or 0 to match the getters, which test for 1.
            confServ.updateAutoSet(config.getId(), isChecked ? 1 : 0);
        }
    }

    //设置wifi校准flag
    public void setIsWifiSet(boolean isChecked) {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            confServ.updateIsWifiSet(config.getId(), isChecked ? 1 : 0);
        }
    }

    //获取超时检测秒数
    public int getCheckPwdTime() {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            return config.getCheckpwdtime();
        }
        // With no config row the timeout defaults to 60 seconds.
        return 60;
    }

    //设置超时检测秒数
    public void setCheckPwdTime(int checkpwdtime) {
        OtpConfig config = confServ.find("1=1");
        if (StrTool.objNotNull(config)) {
            confServ.updateCheckPwdTime(config.getId(), checkpwdtime);
        }
    }

    /**
     * Sets App.isLocked once the time since saveStartTime reaches the configured number of
     * seconds. It never clears the flag.
     */
    public void timeOutCheck() {
        long endTime = System.currentTimeMillis();
        Log.e("QueryHelper", "endtime: " + endTime);
        Log.e("QueryHelper", "startTime: " + getStartTime());
        Log.e("QueryHelper", "result: " + (endTime - getStartTime()));

        int checkTime = helper.getCheckPwdTime();
        // Seconds are turned into milliseconds before comparing. For example, with checkpwdtime 60
        // and starttime 1,000,000, a check at 1,061,000 finds 61,000 ≥ 60,000 and locks. If
        // saveStartTime was never called, starttime is 0, so the elapsed time is the whole epoch
        // time and the app locks.
        if ((endTime - getStartTime()) >= checkTime * 1000) {
            App.getInstance().isLocked = true;
        }
    }

    public void saveStartTime() {
        // commit() writes the file synchronously, so a getStartTime call right afterwards sees the
        // new value.
        pref.edit().putLong("starttime", System.currentTimeMillis()).commit();
    }

    public long getStartTime() {
        // Returns 0 when no start time has been saved.
        return pref.getLong("starttime", 0);
    }

    /**
     * True only if a running process has the same name as this app's package and has
     * IMPORTANCE_FOREGROUND. Processes that are visible but not in the foreground give false.
     */
    public boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager)
                contx.getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = contx.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        // getRunningAppProcesses may return null, and that case counts as not in the foreground.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) &&
                    appProcess.importance ==
                            ActivityManager.RunningAppProcessInfo.
                                    IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-instance flag; since callers share the one helper from initInstance, they share this
     * value.
     */
    private boolean isLeave = false;

    public boolean getIsLeave() {
        return isLeave;
    }

    public void setIsLeave(boolean isLeave) {
        this.isLeave = isLeave;
    }

    /**
     * On devices whose Build.MANUFACTURER matches the compared name (case ignored), the package
     * check and the property check must both pass. On any other maker, the package check alone
     * decides.
     */
    public static boolean isSupportPush(Context context)  {
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (isInstallHWService(context) && isSupportEMUIAPI())
                return true;
        } else {
            if (isInstallHWService(context))
                return true;
        }
        return false;
    }

    public static Boolean isInstallHWService(Context context) {

        PackageManager packageManager = context.getPackageManager();

        Boolean isInstall = false;
        // Flag 0 asks for basic package info only; the loop returns as soon as one package name
        // matches the literal.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (null == packageInfos) {
            return false;
        }
        for (int i = 0; i < packageInfos.size(); i++) {
            if ("com.huawei.hwid".equals(packageInfos.get(i).packageName)) {
                return true;
            }
        }
        return isInstall;
    }


    public static boolean isSupportEMUIAPI() {
        try {
            // SystemProperties is a hidden platform class, so it is loaded and its get(String)
            // method is called through reflection.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            Method get = systemProperties.getDeclaredMethod("get",
                    String.class);
            // A missing property comes back as an empty string. Integer.valueOf then throws, the
            // catch block logs it and the method returns false; for example "9" gives false and
            // "10" gives true.
            int value = Integer.valueOf((String) get.invoke(systemProperties, "ro.build.hw_emui_api_level"));
            Log.e("isSupportHSMVersion", "isSupportHSMVersion: " + value);
            return value > 9;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
