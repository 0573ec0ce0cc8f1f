/*
 * UI tests for the token screens, comparing each shown code with one computed independently from
 * the token's seed at the app's clock, which is device time plus the configured drift. Tokens are
 * stored directly, the main tabs are opened, and then the screens are driven by tapping rows,
 * calling click handlers and reading or setting private fields by reflection. Time-based codes are
 * checked just before and just after the screen is read, so a period boundary falling between them
 * does not fail the test. Also covered: HOTP counter storage, refusing bad challenges and
 * transaction data, renaming, expiry warnings, token info, old-format tokens whose seed is stored
 * encrypted, and countdown workers that must not restart after their screen closes.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.AboutCrTknActivity;
import com.zenlevex.otp.activity.about.AboutHotpTknActivity;
import com.zenlevex.otp.activity.about.AboutTotpTknActivity;
import com.zenlevex.otp.activity.about.TokenInfoActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.token.ChallengeTknLoginActivity;
import com.zenlevex.otp.activity.token.CommonOTPActivity;
import com.zenlevex.otp.activity.token.CrOtpSelectActivity;
import com.zenlevex.otp.activity.token.HotpGenActivity;
import com.zenlevex.otp.activity.token.SetChallengeCodeActivity;
import com.zenlevex.otp.activity.token.SetTransDataActivity;
import com.zenlevex.otp.activity.token.TokenActivity;
import com.zenlevex.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.activity.token.TransSignOtpGenActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.initseed.impl.InitSeedServiceImpl;
import com.zenlevex.otp.utils.DateTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.LongFunction;

import otpstub.Codes;

/** The token screens: TOTP, HOTP, challenge-response, the list, rename, expiry notice, info, old tokens. */
public class TokenScreensTest extends TokenJobs {
    /**
     * Three days and 17 seconds, 259217 s, written to the config so the app's clock differs
     * clearly from the device's.
     */
    private static final long DRIFT = 3 * 86400 + 17;

    private void setDrift(long seconds) {
        // The config table holds a single row, which is read, given the drift, and written back.
        IConfigService configs = ConfigFactory.getConfigInstance(app);
        OtpConfig config = configs.find("1=1");
        config.setGmtDrift(seconds);
        configs.updateGmtDrift(config);
    }

    private static long now() {
        // The app's clock as these tests expect it: device seconds plus `DRIFT`; it matches only
        // after `setDrift(DRIFT)`.
        return System.currentTimeMillis() / 1000 + DRIFT;
    }

    /** The shown code is the expected one at the app's time, taken just before or just after. */
    private static void assertCodeAt(long before, LongFunction<String> expected, String shown) {
        long after = now();
        // The code may roll over while the screen is opened, so the value at either end of that
        // window is accepted.
        assertTrue(shown, shown.equals(expected.apply(before)) || shown.equals(expected.apply(after)));
    }

    // ---- TOTP and HOTP screens (a single token: the OTP tab shows its screen)

    @Test
    public void totpTabShowsTheRfc6238CodeAtDevicePlusDriftTimeAndCountsDown() throws Exception {
        install();
        // Kind 5 opens the TOTP screen with a 30 s period and 8 digits.
        store(5, "4000001", "Mail", days(400), 0);
        setDrift(DRIFT);
        long before = now();
        TotpGenActivity totp = (TotpGenActivity) tab(tabs(), R.string.menu_otp);
        assertCodeAt(before, t -> Codes.totp(seed("4000001"), t, 30, 8), text(totp, R.id.totp_tkn));
        assertEquals("Mail", text(totp, R.id.common_first_title_tv));
        Object ring = totp.findViewById(R.id.totp_countdown_view);
        // The countdown ring has to reach its 30 s total and be counting before its next tick can
        // be compared.
        waitFor(() -> field(ring, "total") == 30 && field(ring, "current") > 0);
        int first = field(ring, "current");
        waitFor(() -> field(ring, "current") != first);
        // Each tick lowers `current` by exactly one.
        assertEquals(first - 1, field(ring, "current"));
    }

    private static Object get(Object target, String name) {
        try {
            // Checked reflection errors become an `AssertionError`, so this can be called inside
            // `waitFor` lambdas.
            return getField(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int field(Object target, String name) {
        return (Integer) get(target, name);
    }

    @Test
    public void hotpTabShowsRfc4226CodesAndStoresTheAdvancedCounter() throws Exception {
        install();
        store(1, "4000002", "Door", days(400), 70);
        HotpGenActivity hotp = (HotpGenActivity) tab(tabs(), R.string.menu_otp);
        // Opening the screen shows the code for the stored counter, 70, and stores the next one,
        // 71.
        assertEquals(Codes.hotp(seed("4000002"), 70, 8), text(hotp, R.id.vpn_login_otp));
        assertEquals(71, stored("4000002").getAuthnum());
        click(hotp, R.id.vpn_login_otp); // too early: the 15 s countdown runs
        // The tap during the countdown leaves the code unchanged.
        assertEquals(Codes.hotp(seed("4000002"), 70, 8), text(hotp, R.id.vpn_login_otp));
        waitFor(() -> { // the countdown is cut short
            // The field is reset on every poll until the countdown thread allows clicks again.
            put(hotp, "time", 0);
            return (Boolean) get(hotp, "canclick");
        });
        click(hotp, R.id.vpn_login_otp);
        assertEquals(Codes.hotp(seed("4000002"), 71, 8), text(hotp, R.id.vpn_login_otp));
        // A second code moves the stored counter on to 72.
        assertEquals(72, stored("4000002").getAuthnum());
    }

    private static void put(Object target, String name, Object value) {
        try {
            // Only fields declared on the runtime class itself are found.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- challenge-response menu

    @Test
    public void challengeResponseMenuGivesTimeChallengeAndSigningCodes() throws Exception {
        install();
        // Kind 6 opens the challenge-response menu, whose codes all use a 60 s period and 6
        // digits.
        store(6, "5000001", "Pay", days(400), 0);
        setDrift(DRIFT);
        byte[] seed = seed("5000001");
        CrOtpSelectActivity menu = (CrOtpSelectActivity) tab(tabs(), R.string.menu_otp);
        long before = now();
        unguard();
        menu.timeCodeRl(null);
        CommonOTPActivity time = follow(menu, CommonOTPActivity.class);
        assertCodeAt(before, t -> Codes.totp(seed, t, 60, 6), text(time, R.id.common_tkn));
        // The shortest and longest accepted challenges: the 4-digit one is typed and the 8-digit
        // one comes through the scanner.
        for (String challenge : new String[]{"1234", "87654321"}) {
            unguard();
            menu.challengeCodeRl(null);
            SetChallengeCodeActivity set = follow(menu, SetChallengeCodeActivity.class);
            if (challenge.length() == 4) {
                type(set, R.id.challenge_code, challenge);
            } else { // the second challenge is scanned
                unguard();
                set.scan(null);
                scan(set, challenge);
                assertEquals(challenge, text(set, R.id.challenge_code));
            }
            before = now();
            set.genCrOtp(null);
            ChallengeTknLoginActivity cr = follow(set, ChallengeTknLoginActivity.class);
            assertCodeAt(before, t -> Codes.cr(seed, challenge, t, 60, 6), text(cr, R.id.challenge_tkn));
        }
        // The two transactions differ only in the amount, so each one must get its own signing
        // code.
        for (String data : new String[]{"PAY 100 TO 42", "PAY 900 TO 42"}) {
            unguard();
            menu.transSignCodeRl(null);
            SetTransDataActivity set = follow(menu, SetTransDataActivity.class);
            type(set, R.id.trans_data, data);
            before = now();
            set.genSignOtp(null);
            TransSignOtpGenActivity sign = follow(set, TransSignOtpGenActivity.class);
            assertCodeAt(before, t -> Codes.sign(seed, data, t, 60, 6), text(sign, R.id.sign_tkn));
        }
    }

    @Test
    public void anIntervalEndQueuedAsTheTimeCodeScreenClosesStartsNoNewCountdown() throws Exception {
        install();
        store(6, "5000003", "Pay", days(400), 0);
        ActivityController<CommonOTPActivity> screen = Robolectric.buildActivity(CommonOTPActivity.class,
                new Intent(app, CommonOTPActivity.class).putExtra("tokenNum", "5000003")).setup();
        Object worker = get(screen.get(), "myThread");
        Handler handler = (Handler) get(screen.get(), "handler");
        // Setting the app's last-code time to zero makes the worker see a whole period gone and
        // post message 1 to the handler.
        App.getInstance().curTime = 0; // a whole interval since the last code: the worker ends it
        // Polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !handler.hasMessages(1); i++) {
            Thread.sleep(50);
        }
        assertTrue(handler.hasMessages(1));
        screen.pause().stop().destroy();
        // Destroyed while message 1 is still queued, then idled so the message is delivered to a
        // closed screen.
        idle();
        // The same worker object means handling the message started no new countdown.
        assertSame(worker, get(screen.get(), "myThread"));
    }

    @Test
    public void challengesOfTheWrongLengthAndEmptyTransactionDataAreRefused() throws Exception {
        // Token 5000002 is never stored; these inputs are refused before any lookup of it.
        Intent intent = new Intent(app, SetChallengeCodeActivity.class).putExtra("tokenNum", "5000002");
        SetChallengeCodeActivity set = start(SetChallengeCodeActivity.class, intent);
        // Empty, 3 digits and 9 digits; 4 and 8 digits are accepted, as the menu test shows.
        String[] inputs = {"", "123", "123456789"};
        int[] refusals = {R.string.act_challenge_code_is_not_null, R.string.act_challenge_code_length_tip,
                R.string.act_challenge_code_length_tip};
        for (int i = 0; i < inputs.length; i++) {
            type(set, R.id.challenge_code, inputs[i]);
            set.genCrOtp(null);
            // These refusals show their dialog at once, with no background work to wait for.
            assertEquals(string(refusals[i]), message());
            ok();
        }
        SetTransDataActivity data = start(SetTransDataActivity.class,
                new Intent(app, SetTransDataActivity.class).putExtra("tokenNum", "5000002"));
        data.genSignOtp(null);
        assertEquals(string(R.string.act_trans_data_is_not_null), message());
        // Neither screen opened a code screen.
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    // ---- token list, rename, expiry notice, token info

    private static int row(ListView list, String serial) {
        // Searches the adapter for the serial; a missing serial fails the test instead of
        // returning -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Token) list.getAdapter().getItem(i)).getToken().equals(serial)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + serial);
    }

    private static void tapRow(ListView list, String serial) throws Exception {
        unguard();
        int i = row(list, serial);
        // The row's view comes from the adapter, because item clicks need a view and off-screen
        // rows have none.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** A long press on the token's row opens its menu; the item is chosen. */
    private static void menu(TokenActivity list, String serial, int item) throws Exception {
        ListView lv = list.findViewById(R.id.token_lv);
        int i = row(lv, serial);
        // The long-click listener is called directly with the row's view, which opens the token
        // menu dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
        click(latestDialog().findViewById(item));
    }

    private static void rename(Dialog dialog, String name) throws Exception {
        type(dialog, R.id.new_token_name, name);
        click(dialog.findViewById(R.id.btn_save));
    }

    /**
     * Sets the text of a field inside a dialog rather than an activity.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void tokenListOpensEachTokensScreen() throws Exception {
        install();
        store(1, "6000001", "Door", days(400), 5);
        store(4, "6000002", "Mail", days(400), 0);
        // Kind 12 also opens the challenge-response menu.
        store(12, "6000003", "Pay", days(400), 0);
        TokenActivity list = (TokenActivity) tab(tabs(), R.string.menu_otp);
        ListView lv = list.findViewById(R.id.token_lv);
        assertEquals(3, lv.getAdapter().getCount());
        String[] serials = {"6000001", "6000002", "6000003"};
        // Screens and names match the serials at the same index.
        Class<?>[] screens = {HotpGenActivity.class, TotpGenActivity.class, CrOtpSelectActivity.class};
        String[] names = {"Door", "Mail", "Pay"};
        for (int i = 0; i < serials.length; i++) {
            tapRow(lv, serials[i]);
            Activity screen = follow(list, screens[i].asSubclass(Activity.class));
            assertEquals(names[i], text(screen, R.id.common_first_title_tv));
        }
    }

    @Test
    public void renamingFromTheListRefusesAnEmptyOrTakenName() throws Exception {
        install();
        store(4, "6000004", "Mail", days(400), 0);
        store(4, "6000005", "Bank", days(400), 0);
        TokenActivity list = (TokenActivity) tab(tabs(), R.string.menu_otp);
        menu(list, "6000004", R.id.modifyTkn);
        Dialog dialog = latestDialog();
        // An empty name and a name another token already has are each refused with a toast, and
        // the stored name stays as it was.
        rename(dialog, "");
        assertEquals(string(R.string.act_input_new_tkn_name), latestToast());
        rename(dialog, "Bank");
        assertEquals(string(R.string.act_tkn_name_is_exist), latestToast());
        assertEquals("Mail", stored("6000004").getTknname());
        rename(dialog, "Work mail");
        assertEquals(string(R.string.act_modify_success), latestToast());
        assertEquals("Work mail", stored("6000004").getTknname());
        ListView lv = list.findViewById(R.id.token_lv);
        // The list's own row shows the new name without being reloaded.
        assertEquals("Work mail", ((Token) lv.getAdapter().getItem(row(lv, "6000004"))).getTknname());
    }

    @Test
    public void renamingTwiceOnATokensOwnScreenKeepsTheLatestName() throws Exception {
        install();
        // Each kind matches the screen and the long-press area at the same index.
        int[] exts = {1, 4, 6};
        Class<?>[] screens = {HotpGenActivity.class, TotpGenActivity.class, CrOtpSelectActivity.class};
        int[] areas = {R.id.hotp_content_rl, R.id.totp_content_rl, R.id.crotp_layout};
        for (int i = 0; i < exts.length; i++) {
            // Serials 7000000, 7000001 and 7000002.
            String serial = "700000" + i;
            store(exts[i], serial, "T" + i, days(400), 0);
            Intent intent = new Intent(app, screens[i]).putExtra("tokenNum", serial)
                    .putExtra("tokenName", "T" + i).putExtra("mark", "0");
            Activity screen = start(screens[i].asSubclass(Activity.class), intent);
            for (String name : new String[]{"First" + i, "Second" + i}) {
                // A long press on the token's area opens the same menu as the list; renaming twice
                // checks that the second rename goes through the updated name.
                screen.findViewById(areas[i]).performLongClick();
                latestDialog().findViewById(R.id.modifyTkn).performClick();
                rename(latestDialog(), name);
                assertEquals(name, stored(serial).getTknname());
                assertEquals(name, text(screen, R.id.common_first_title_tv));
            }
        }
    }

    @Test
    public void theListWarnsOnceADayOfExpiryWithin30DaysAndDoesNotOpenExpiredTokens() throws Exception {
        install();
        // One token expires in 11 days, inside the 30-day warning window; the other expired
        // yesterday.
        store(4, "6000006", "Soon", days(11), 0);
        store(4, "6000007", "Gone", days(-1), 0);
        TokenActivity list = (TokenActivity) tab(tabs(), R.string.menu_otp);
        ListView lv = list.findViewById(R.id.token_lv);
        tapRow(lv, "6000006");
        // Seconds left: expiry day × 86400 + `EPOCH_2010` − now. The warning rounds up to whole
        // days, so 10 days 3 h (874800 s) gives (874800 + 86399) / 86400 = 11.
        long left = days(11) * 86400L + Codes.EPOCH_2010 - System.currentTimeMillis() / 1000;
        assertEquals("Soon " + string(R.string.act_tkn_expire_have) + ((left + 86399) / 86400)
                + string(R.string.act_days_after_expire) + "\n", message());
        // The warning holds back the screen until it is confirmed; after that the TOTP screen
        // opens.
        assertNull(shadowOf(list).getNextStartedActivity());
        ok();
        follow(list, TotpGenActivity.class);
        // A second tap on the same day opens the screen without warning again.
        tapRow(lv, "6000006");
        follow(list, TotpGenActivity.class);
        tapRow(lv, "6000007");
        // An expired token shows only the replace notice and never opens.
        assertEquals(string(R.string.act_tkn_expire_replace_tip), message());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void tokenInfoShowsLengthIntervalAndExpiry() throws Exception {
        install();
        int expiry = days(400);
        // The expiry as the info screens format it: the day count turned into seconds from
        // `EPOCH_2010`.
        String shownExpiry = DateTool.dateToStr(expiry * 86400L + Codes.EPOCH_2010, true);
        // Kinds 5, 1 and 7 give a TOTP token, a HOTP token with counter 33, and a
        // challenge-response token.
        store(5, "6000008", "Mail", expiry, 0);
        store(1, "6000009", "Door", expiry, 33);
        store(7, "6000010", "Pay", expiry, 0);
        CustomMenuTabActivity tabs = tabs();
        Activity settings = tab(tabs, R.string.menu_set);
        click(settings, R.id.token_info_rl);
        TokenInfoActivity info = follow(settings, TokenInfoActivity.class);
        ListView lv = info.findViewById(R.id.token_lv);
        tapRow(lv, "6000008");
        AboutTotpTknActivity totp = follow(info, AboutTotpTknActivity.class);
        assertEquals("8", text(totp, R.id.tkn_length));
        assertEquals("30", text(totp, R.id.tkn_interval));
        assertEquals(shownExpiry, text(totp, R.id.tkn_validate));
        tapRow(lv, "6000009");
        AboutHotpTknActivity hotp = follow(info, AboutHotpTknActivity.class);
        assertEquals("8", text(hotp, R.id.tkn_length));
        assertEquals("33", text(hotp, R.id.tkn_authnum));
        assertEquals(shownExpiry, text(hotp, R.id.tkn_validate));
        TokenActivity list = (TokenActivity) tab(tabs, R.string.menu_otp);
        // The challenge-response token's info is opened from the list's long-press menu instead of
        // the settings page.
        menu(list, "6000010", R.id.showTokenInfo);
        AboutCrTknActivity cr = follow(list, AboutCrTknActivity.class);
        assertEquals("8", text(cr, R.id.tkn_length));
        assertEquals("60", text(cr, R.id.tkn_interval));
        assertEquals(shownExpiry, text(cr, R.id.tkn_validate));
    }

    // ---- tokens of the old kind: seed in pubkey, codes through FTOTPMobileAlg

    private void storeOld(String serial, String name, int type, int interval, byte[] seed) {
        // Builds a token in the old format: status, kind, 6 digits, period and OCRA suites are
        // stored directly, and `validdate` is absolute seconds rather than a day count. The seed
        // is encrypted with the safe pin plus serial and the device id, and stored in `pubkey`.
        Token t = new Token();
        t.setToken(serial);
        t.setTknname(name);
        t.setStatus(Constant.OTPTOKEN_OLD_STATUS);
        t.setType(type);
        t.setOtpLen(6);
        t.setIntervaltime(interval);
        t.setValiddate((int) (System.currentTimeMillis() / 1000 + 400 * 86400L));
        t.setCrsuite("OCRA-1:HOTP-SHA1-8:QN08-T1M");
        t.setSignsuite("OCRA-1:HOTP-SHA1-6:QA20-T30S");
        t.setPubkey(new InitSeedServiceImpl().encryptSeed(OtpHelper.getSafePin(app) + serial,
                OtpHelper.getUdid(app), Codes.hex(seed)));
        tokens().insert(t);
    }

    @Test
    public void oldTokensShowCodesFromTheirEncryptedSeed() throws Exception {
        install();
        setDrift(DRIFT);
        byte[] totpSeed = Codes.manualSeed("1000000001");
        byte[] crSeed = Codes.manualSeed("1000000002");
        // Kind 1 with a 30 s period opens the TOTP screen; kind 2 opens the challenge-response
        // menu.
        storeOld("8000001", "Old mail", 1, 30, totpSeed);
        storeOld("8000002", "Old pay", 2, 60, crSeed);
        TokenActivity list = (TokenActivity) tab(tabs(), R.string.menu_otp);
        ListView lv = list.findViewById(R.id.token_lv);
        long before = now();
        tapRow(lv, "8000001");
        TotpGenActivity totp = follow(list, TotpGenActivity.class);
        // Six digits with a 30 s period, as stored, rather than the 8 digits new TOTP tokens show.
        assertCodeAt(before, t -> Codes.totp(totpSeed, t, 30, 6), text(totp, R.id.totp_tkn));
        tapRow(lv, "8000002");
        CrOtpSelectActivity menu = follow(list, CrOtpSelectActivity.class);
        unguard();
        menu.challengeCodeRl(null);
        SetChallengeCodeActivity set = follow(menu, SetChallengeCodeActivity.class);
        type(set, R.id.challenge_code, "5555");
        before = now();
        set.genCrOtp(null);
        ChallengeTknLoginActivity cr = follow(set, ChallengeTknLoginActivity.class);
        // 8 digits with a one-minute step, as the stored challenge suite names them.
        assertCodeAt(before, t -> Codes.cr(crSeed, "5555", t, 60, 8), text(cr, R.id.challenge_tkn));
        unguard();
        menu.transSignCodeRl(null);
        SetTransDataActivity data = follow(menu, SetTransDataActivity.class);
        type(data, R.id.trans_data, "PAY 5");
        before = now();
        data.genSignOtp(null);
        TransSignOtpGenActivity sign = follow(data, TransSignOtpGenActivity.class);
        // The signing code is computed the same way as a challenge code, but with the signing
        // suite's 6 digits and 30 s step.
        assertCodeAt(before, t -> Codes.cr(crSeed, "PAY 5", t, 30, 6), text(sign, R.id.sign_tkn));
    }

    @Test
    public void anOldCounterTokensTimeCodeUsesTheNextCountAtEachRefresh() throws Exception {
        install();
        storeOld("8000004", "Old door", 0, 30, Codes.manualSeed("1000000004"));
        // Kind 0 is a counter token shown through the time-code screen.
        start(CommonOTPActivity.class, new Intent(app, CommonOTPActivity.class).putExtra("tokenNum", "8000004"));
        // Opening the screen uses a count and stores 1.
        assertEquals(1, stored("8000004").getAuthnum());
        App.getInstance().curTime = 0; // a whole interval since the last code: the screen refreshes
        // The refresh takes the next count, leaving 2 stored.
        waitFor(() -> stored("8000004").getAuthnum() == 2);
    }

    @Test
    public void aSingleOldTokenOpensItsOwnScreenInTheOtpTab() throws Exception {
        install();
        storeOld("8000003", "Old only", 1, 30, Codes.manualSeed("1000000003"));
        // With only one token stored, the OTP tab is that token's TOTP screen itself rather than
        // the list.
        assertTrue(tab(tabs(), R.string.menu_otp) instanceof TotpGenActivity);
    }
}
