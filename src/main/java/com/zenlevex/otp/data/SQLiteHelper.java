/*
 * Creates and upgrades the app's SQLite database, which holds four tables: config, tokens,
 * safe-mode settings and users. Each select method returns a raw Cursor over a fixed column list.
 * For a fresh database, onCreate builds the current schema directly. For an older version,
 * onUpgrade runs one asset script per version step, in order, and recreates the user table after
 * every step. A shared instance is available through getInstance, though the constructor is public
 * too.
 */
package com.zenlevex.otp.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SQLiteHelper extends SQLiteOpenHelper {
    private Context mContext;
    /**
     * Built once from the first context given to getInstance; no locking.
     */
    private static SQLiteHelper instance;

    public SQLiteHelper(Context context) {
        // The database name and version come from DB; raising DB.DB_VERSION is what makes
        // onUpgrade run on existing installs.
        super(context, DB.DATABASE_NAME, null, DB.DB_VERSION);
        this.mContext = context;
    }

    public static SQLiteHelper getInstance(Context context) {
        if (instance == null)
            instance = new SQLiteHelper(context);
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet. New installs get this schema directly
     * and never run the upgrade scripts, so every column added by a script also has to appear
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 系统配置表
        db.execSQL("CREATE TABLE IF NOT EXISTS otpconfig("
                + "id integer primary key autoincrement,"
                + "version varchar(16),"
                + "copyRight varchar(256),"
                + "udid varchar(128),"
                + "gmtDrift int,"
                + "succSyncTime int,"
                + "initpin varchar(128), "
                + "isroot int,"
                + "autocalibration int,"
                + "iswificalibration int, "
                + "passwordRetry int,"
                + "passwordCurrentRetry int,"
                + "passwordLockTime int,"
                + "passwordLockLife int,"
                + "passwordLockTimes int,"
                + "lockCustom int,"
                + "answerRetry int,"
                + "answerCurrentRetry int, "
                + "answerLockTime int, "
                + "checkpwdtime int)"
        );
        // OTPTOKEN
        db.execSQL("CREATE TABLE IF NOT EXISTS otptoken("
                + "id integer primary key autoincrement,"
                + "token varchar(64),"
                + "pubkey varchar(128),"
                + "type int,"
                + "otpLen int,"
                + "aigID int,"
                + "authnum int,"
                + "validdate int,"
                + "intervaltime int,"
                + "begintime int,"
                + "tknname varchar(128),"
                + "crsuite varchar(64),"
                + "signsuite varchar(64),"
                + "cvssuite varchar(64),"
                + "actCode varchar(256),"
                + "actPwd varchar(64),"
                + "status int)"
        );
        //创建安全设置表
        db.execSQL("CREATE TABLE IF NOT EXISTS otpsafe("
                + "id integer primary key autoincrement,"
                + "safetype int,"
                + "safepwd varchar(64),"
                + "question varchar(128),"
                + "answer varchar(128),"
                + "checksumkey varchar(128))"
        );
        //创建用户表
        db.execSQL("CREATE TABLE IF NOT EXISTS otpuser("
                + "id integer primary key autoincrement,"
                + "userName varchar(128),"
                + "tokenName varchar(128))"
        );
    }

    // 数据库升级
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 判断更新的版本号
        if (newVersion > oldVersion) {
            // 进行版本差循环，进行多次更新
            for (int i = 0; i < newVersion - oldVersion; i++) {
                // Each pass upgrades one version. For example, old 2 and new 4 run upgrade2_3.sql
                // and then upgrade3_4.sql.
                int versionTmp = oldVersion + i;
                // 升级脚本位于assets/upgrade目录下
                executeAssetsSQL(db, "upgrade" + versionTmp + "_" + (versionTmp + 1) + ".sql");
            }
        }
    }

    // 执行assets里面的sql文件
    private void executeAssetsSQL(SQLiteDatabase db, String name) {
        BufferedReader br = null;
        try {
            // Scripts are read from assets/upgrade/ under the name built in onUpgrade.
            br = new BufferedReader(new InputStreamReader(mContext.getAssets().open("upgrade/" + name)));
            String line = null;
            StringBuffer buffer = new StringBuffer();
            // 一行一行读出
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so each line's last token runs straight into
                // the next line's first unless the script adds spaces.
                buffer.append(line);
            }
            String allSql = buffer.toString();
            // Statements are split on ";", so a semicolon inside a string literal in a script
            // would cut that statement.
            String[] allsqls = allSql.split(";");
            for (int i = 0; i < allsqls.length - 1; i++) {
                db.execSQL(allsqls[i]);
            }

            // Creates the user table after every upgrade step; IF NOT EXISTS makes the repeats
            // harmless.
            db.execSQL("CREATE TABLE IF NOT EXISTS otpuser("
                    + "id integer primary key autoincrement,"
                    + "userName varchar(128),"
                    + "tokenName varchar(128))"
            );

        } catch (Exception e) {
            // A missing script or a failed statement fails the whole upgrade: SQLiteOpenHelper
            // rolls it back and keeps the old version, so the next open tries again.
            Log.e("db-error", e.toString());
            throw new SQLException("upgrade failed: " + name, e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                Log.e("db-error", e.toString());
            }
        }
    }

    /**
     * Runs one statement on the writable database; no arguments can be bound and nothing is
     * returned.
     */
    public void ExecuteSQL(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * 查询OTP token表 查出的结果集，只包含字段id、token、pubkey、type、otpLen、aigID、
     * authnum、validdate、
     * intervaltime、begintime、tknname、crsuite、signsuite、cvssuite、actCode、actPwd、status
     */
    public Cursor selectOtpToken(String where) throws SQLException {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{"id", "token", "pubkey", "type", "otpLen", "aigID",
                "authnum", "validdate", "intervaltime", "begintime", "tknname", "crsuite",
                "signsuite", "cvssuite", "actCode", "actPwd", "status"};
        // The where text goes in as the selection with no bound arguments; null selects every row.
        // The caller must close the returned Cursor.
        return db.query("otptoken", columns, where, null, null, null, null);
    }

    /**
     * 查询OTP user表 查出的结果集，只包含字段userName、tokenName
     */
    public Cursor selectOtpUser(String where) throws SQLException {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{"userName", "tokenName"};
        // Unlike the other selects, this leaves out the id column.
        return db.query("otpuser", columns, where, null, null, null, null);
    }

    /**
     * 查询OTP safe表 查出的结果集，只包含字段 id、safetype、safepwd、question、answer、checksumkey
     */
    public Cursor selectOtpSafe(String where) throws SQLException {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{"id", "safetype", "safepwd", "question", "answer", "checksumkey"};
        // Column order here sets the indexes callers read from the Cursor.
        return db.query("otpsafe", columns, where, null, null, null, null);
    }

    /**
     * 查询OTP config表 查出的结果集包含字段 id、version、copyRight、udid、gmtDrift、succSyncTime、
     * initpin、autocalibration、iswificalibration、isroot、passwordRetry、passwordCurrentRetry、
     * passwordLockTime、passwordLockLife、passwordLockTimes、lockCustom等等
     */
    public Cursor selectOtpConfig(String where) throws SQLException {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[]{"id", "version", "copyRight", "udid",
                "gmtDrift", "succSyncTime", "initpin", "autocalibration", "iswificalibration", "isroot",
                "passwordRetry", "passwordCurrentRetry", "passwordLockTime", "passwordLockLife", "passwordLockTimes",
                "lockCustom", "answerRetry", "answerCurrentRetry", "answerLockTime", "checkpwdtime"};
        // Includes the answer and checkpwdtime columns as well; checkpwdtime is the one
        // QueryHelper's timeout reads.
        return db.query("otpconfig", columns, where, null, null, null, null);
    }

    /**
     * 检查表格是否存在
     **/
    public boolean tabIsExist(String tabname) {
        // Returns false for a null name, for a failed query and when no table has that name.
        boolean result = false;
        if (tabname == null) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            // The name is trimmed and bound as a parameter, and matched only against entries of
            // type 'table'.
            cursor = db.rawQuery(sql, new String[]{tabname.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Closes the database after the check, so callers have to get it again through
                // getReadableDatabase or getWritableDatabase.
                db.close();
            }
        }

        return result;
    }
}
