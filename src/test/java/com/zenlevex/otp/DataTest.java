package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Config, safe, token and user rows through the services and QueryHelper. */
public class DataTest extends AppTestBase {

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
        Cursor c = SQLiteHelper.getInstance(app).getReadableDatabase().rawQuery("select * from otpconfig", null);
        assertFalse(Arrays.asList(c.getColumnNames()).contains("int"));
        c.close();
    }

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
        tokens.insert(token("1002", "o'second"));
        Token second = tokens.findTkn("token='1002'");
        assertEquals("o'second", second.getTknname());
        assertEquals("code-1002", second.getActCode());
        assertEquals(Constant.OTPTOEKN_NOT_KEY_STATUS, second.getStatus());
        second.setTknname("renamed");
        tokens.updateTknName(second);
        tokens.updateAuthnum("1002", " " + 7);
        second = tokens.findTkn("token='1002'");
        assertEquals("renamed", second.getTknname());
        assertEquals(7, second.getAuthnum());
        assertEquals(1, QueryHelper.initInstance(app).getIsTabAddTkn());
        tokens.delete("token='1001'");
        assertNull(tokens.findTkn("token='1001'"));
        assertNotNull(tokens.findTkn("token='1002'"));
        tokens.delete("1=1");
        assertTrue(tokens.select("1=1").isEmpty());
    }

    @Test
    public void usersAreFoundByTokenAndDeletedByCondition() {
        IUserService users = UserFactory.getUserInstance(app);
        for (String[] row : new String[][]{{"alice", "1001"}, {"alice", "1002"}, {"bob", "1002"}}) {
            User user = new User();
            user.setUserName(row[0]);
            user.setTokenName(row[1]);
            users.insert(user);
        }
        assertEquals(Arrays.asList("alice", "bob"), users.select("tokenName='1002'"));
        assertEquals(Arrays.asList("1001", "1002"), users.selectTokenByUser("userName='alice'"));
        users.deleteAll("userName='alice'");
        List<String> left = users.select("1=1");
        assertEquals(Arrays.asList("bob"), left);
    }

    @Test
    public void safeRowGivesTheLockType() {
        ISafeService safes = SafeFactory.getSafeInstance(app);
        QueryHelper helper = QueryHelper.initInstance(app);
        assertEquals(0, helper.getOtpSafeType());
        OtpSafe safe = new OtpSafe();
        safe.setSafetype(1);
        safe.setSafepwd("1234");
        safes.save(safe);
        safe = safes.find("1=1");
        assertEquals("", safe.getQuestion());
        assertEquals(1, helper.getOtpSafeType());
        safe.setSafetype(2);
        safes.updateSafeObj(safe);
        assertEquals(2, helper.getOtpSafeType());
        safes.delete();
        assertEquals(0, helper.getOtpSafeType());
    }
}
