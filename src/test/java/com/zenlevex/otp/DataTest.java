/*
 * Checks the data layer directly against each test's fresh database: the config row's defaults and
 * answer fields, token and user rows kept through the service factories, the safe row that gives
 * QueryHelper its lock type, a database upgrade that has no script, and two CustomDialog variants.
 * The services take raw SQL WHERE fragments such as "1=1" or "token='1002'", so the tests pass
 * conditions in exactly that form. Values are written through one service and read back through
 * another path (find, QueryHelper or a raw cursor) to show that both paths agree.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.MainActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.IUserService;
import com.zenlevex.otp.service.user.UserFactory;
import com.zenlevex.otp.view.CustomDialog;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Config, safe, token and user rows through the services and QueryHelper. */
public class DataTest extends AppTestBase {

    /**
     * An OtpConfig saved with only its udid set shows the defaults the stored row gets.
     * updateAnswerConf then changes the answer retry count, which reads back as 2.
     */
    @Test
    public void freshConfigRowAllowsFiveRetriesAndSixtySecondLocks() {
        IConfigService configs = ConfigFactory.getConfigInstance(app);
        OtpConfig fresh = new OtpConfig();
        fresh.setUdid("12345678901234567890");
        configs.save(fresh);
        OtpConfig row = configs.find("1=1");
        assertEquals(5, row.getPasswordRetry());
        assertEquals(5, row.getPasswordCurrentRetry());
        assertEquals(60, row.getPasswordLockLife());
        assertEquals(60, QueryHelper.initInstance(app).getCheckPwdTime());
        row.setAnswerCurrentRetry(2);
        row.setAnswerLockTime(1700000000L);
        configs.updateAnswerConf(row);
        assertEquals(2, configs.find("1=1").getAnswerCurrentRetry());
        // Only the column names are needed, so the cursor is closed right after the check that no
        // column is named int.
        Cursor c = SQLiteHelper.getInstance(app).getReadableDatabase().rawQuery("select * from otpconfig", null);
        assertFalse(Arrays.asList(c.getColumnNames()).contains("int"));
        c.close();
    }

    /**
     * The activation code is derived from the serial, so "1001" gets "code-1001". This lets each
     * stored field be matched after it is read back.
     */
    private static Token token(String serial, String name) {
        Token t = new Token();
        t.setToken(serial);
        t.setTknname(name);
        t.setActCode("code-" + serial);
        t.setActPwd(Constant.initpin);
        t.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);
        return t;
    }

    @Test
    public void tokensAreStoredRenamedCountedAndDeletedByCondition() {
        ITokenService tokens = TokenFactory.getTokenInstance(app);
        tokens.insert(token("1001", "first"));
        // The apostrophe in the name checks that insert keeps a quote. The name reads back
        // unchanged as o'second.
        tokens.insert(token("1002", "o'second"));
        Token second = tokens.findTkn("token='1002'");
        assertEquals("o'second", second.getTknname());
        assertEquals("code-1002", second.getActCode());
        assertEquals(Constant.OTPTOEKN_NOT_KEY_STATUS, second.getStatus());
        second.setTknname("renamed");
        tokens.updateTknName(second);
        // The count is passed as text with a leading space, " 7", yet getAuthnum reads back the
        // integer 7.
        tokens.updateAuthnum("1002", " " + 7);
        second = tokens.findTkn("token='1002'");
        assertEquals("renamed", second.getTknname());
        assertEquals(7, second.getAuthnum());
        // QueryHelper reports 1 while token rows exist.
        assertEquals(1, QueryHelper.initInstance(app).getIsTabAddTkn());
        tokens.delete("token='1001'");
        assertNull(tokens.findTkn("token='1001'"));
        assertNotNull(tokens.findTkn("token='1002'"));
        // "1=1" matches every row, so this removes all tokens, and select then returns an empty
        // list.
        tokens.delete("1=1");
        assertTrue(tokens.select("1=1").isEmpty());
    }

    @Test
    public void usersAreFoundByTokenAndDeletedByCondition() {
        IUserService users = UserFactory.getUserInstance(app);
        // Two rows for one user and two rows on token 1002, so the user lookup by token and the
        // token lookup by user each return two values.
        for (String[] row : new String[][]{{"alice", "1001"}, {"alice", "1002"}, {"bob", "1002"}}) {
            User user = new User();
            user.setUserName(row[0]);
            user.setTokenName(row[1]);
            users.insert(user);
        }
        // List equality checks order too, so results must come back in insertion order.
        assertEquals(Arrays.asList("alice", "bob"), users.select("tokenName='1002'"));
        assertEquals(Arrays.asList("1001", "1002"), users.selectTokenByUser("userName='alice'"));
        // Removes both rows of that user, leaving the single row of the other user.
        users.deleteAll("userName='alice'");
        List<String> left = users.select("1=1");
        assertEquals(Arrays.asList("bob"), left);
    }

    @Test
    public void safeRowGivesTheLockType() {
        ISafeService safes = SafeFactory.getSafeInstance(app);
        QueryHelper helper = QueryHelper.initInstance(app);
        // With no safe row stored, the lock type reads as 0.
        assertEquals(0, helper.getOtpSafeType());
        OtpSafe safe = new OtpSafe();
        safe.setSafetype(1);
        safe.setSafepwd("1234");
        safes.save(safe);
        safe = safes.find("1=1");
        // A question never set on save reads back as an empty string, not null.
        assertEquals("", safe.getQuestion());
        assertEquals(1, helper.getOtpSafeType());
        safe.setSafetype(2);
        safes.updateSafeObj(safe);
        assertEquals(2, helper.getOtpSafeType());
        // delete takes no condition and removes the safe row, so the type falls back to 0.
        safes.delete();
        assertEquals(0, helper.getOtpSafeType());
    }

    @Test
    public void upgradeWithoutItsScriptKeepsTheOldVersion() {
        // Creates the database file at version 2 before the app's helper opens it, as an older
        // install would have it.
        SQLiteDatabase old = app.openOrCreateDatabase("otpmobile.db", 0, null);
        old.setVersion(2);
        old.close();
        try {
            // Opening for writing starts the upgrade from version 2, which must end in
            // SQLException.
            SQLiteHelper.getInstance(app).getWritableDatabase();
            fail("upgrade 2_3 has no script");
        } catch (SQLException expected) {
        }
        // SQLiteOpenHelper records the new version only after the upgrade succeeds, so reopening
        // still reads 2.
        old = app.openOrCreateDatabase("otpmobile.db", 0, null);
        assertEquals(2, old.getVersion());
        old.close();
    }

    @Test
    public void waitingDialogShowsItsMessageAndAnAnswerWithNoSafeRecordIsWrong() throws Exception {
        // launch() provides a running activity that the dialogs can attach to.
        MainActivity main = launch();
        CustomDialog waiting = new CustomDialog(main, CustomDialog.AlertType.DIALOG_WAITING);
        waiting.setMessage("wait");
        waiting.show();
        assertEquals("wait", ((TextView) waiting.findViewById(R.id.msg)).getText().toString());
        // No safe row exists in this database, so any answer typed into this dialog is rejected
        // with the wrong-answer toast.
        CustomDialog check = new CustomDialog(main, CustomDialog.AlertType.DIALOG_MODIFY_QUES);
        check.show();
        ((TextView) check.findViewById(R.id.check_safe_ques_answer)).setText("rex");
        click(check.findViewById(R.id.mbtnOk));
        assertEquals(string(R.string.act_answer_is_error), latestToast());
    }
}
