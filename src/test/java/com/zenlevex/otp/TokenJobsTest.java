/*
 * Shared test steps for activating and using tokens: bring the app through first start, store
 * tokens the way activation stores them, read and confirm alert dialogs, and feed a generated QR
 * code to the scanner as a camera frame. `TokenJobs` holds these steps, and `TokenJobsTest` uses
 * them to check offline QR activation, activation passwords and manual activation codes against
 * values computed independently by `Codes`. Most steps must come in order. `install` runs before
 * anything reads the tabs. `unguard` runs before a tap that would fall inside the button guard.
 * `scan` expects the activity to have just asked for the scanner.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.AddActivity;
import com.zenlevex.otp.activity.add.CaptureActivity;
import com.zenlevex.otp.activity.add.HandActiveActivity;
import com.zenlevex.otp.activity.add.SetActPwdActivity;
import com.zenlevex.otp.activity.add.SetTokenNameActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.introduct.ScrollLayoutActivity;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Timer;

import otpstub.Codes;

/** What the token tests share: the start, stored tokens, dialogs and the scanner. */
abstract class TokenJobs extends AppTestBase {
    /**
     * One factor feeds both `store` and `seed`, so the codes a test expects always come from the
     * same key material the stored activation code carries.
     */
    static final String FACTOR = "4711081512";
    /**
     * The activation password given to tokens that need none; `store` saves it as the token's
     * password, as plain activation does.
     */
    static final String AP0 = Constant.initpin;

    /** The code screens' countdown threads and timers stop, as leaving the screens would stop them. */
    @After
    public void stopCountdowns() throws Exception {
        // Walks every activity the app keeps in its active list; only fields declared on the
        // activity's own class are looked at, not inherited ones.
        for (Activity a : App.getInstance().getActiveList()) {
            for (Field f : a.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object v = f.get(a);
                if (v instanceof Timer) {
                    ((Timer) v).cancel();
                } else if (v != null && f.getName().equals("myThread")) {
                    // A non-null `myThread` must have a `setStopFlag(int)` method, or the
                    // reflective lookup throws and fails the test in teardown.
                    v.getClass().getMethod("setStopFlag", int.class).invoke(v, 1);
                }
            }
        }
    }

    // ---- the start: fresh install, intro, privacy, the main tabs

    protected CustomMenuTabActivity install() throws Exception {
        // The privacy dialog on the intro screen has to be accepted before the activate button
        // leads on to the main tabs.
        ScrollLayoutActivity intro = follow(launch(), ScrollLayoutActivity.class);
        click(latestDialog().findViewById(R.id.btn_privacy_ok));
        click(intro, R.id.btn_activate);
        return follow(intro, CustomMenuTabActivity.class);
    }

    /** The main tabs as the app opens them once tokens are stored. */
    protected CustomMenuTabActivity tabs() {
        return start(CustomMenuTabActivity.class);
    }

    protected Activity tab(CustomMenuTabActivity tabs, int label) throws Exception {
        // The tab host's activity manager keys each tab's activity by its label text, so a tab is
        // found by the same string resource that labels it.
        return ((LocalActivityManager) getField(tabs, "manager")).getActivity(string(label));
    }

    // ---- tokens, as the activation screens store them

    protected ITokenService tokens() {
        return TokenFactory.getTokenInstance(app);
    }

    protected Token stored(String serial) {
        // The serial is pasted into a where-clause; the tests use digit-only serials, and they
        // expect null when no token is stored.
        return tokens().findTkn("token='" + serial + "'");
    }

    protected static int days(int fromToday) {
        // Offsets today's expiry day count, so `days(400)` lies 400 days ahead and `days(-1)` is
        // already past.
        return Codes.expiryDays(System.currentTimeMillis() / 1000) + fromToday;
    }

    /**
     * `ext` selects the token kind. In these tests 1 opens the HOTP screen, 4 and 5 the TOTP
     * screen, and 6, 7 and 12 the challenge-response menu. `counter` becomes both the code's
     * counter and the stored `authnum`.
     */
    protected void store(int ext, String serial, String name, int validDays, int counter) {
        Token t = new Token();
        t.setToken(serial);
        t.setTknname(name);
        // Version '2', no activation password, and an empty device id, so the code is not bound to
        // this device.
        t.setActCode(Codes.offlineQr('2', false, ext, validDays, counter, FACTOR, serial, "", AP0));
        t.setActPwd(AP0);
        t.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);
        t.setAuthnum(counter);
        tokens().insert(t);
    }

    /**
     * The key the app derives for a token made by `store` or by activation with the same serial
     * and password.
     */
    protected static byte[] seed(String serial) {
        return Codes.seed(FACTOR, serial, AP0);
    }

    // ---- taps, dialogs, the scanner

    protected static void unguard() throws Exception {
        // `ButtonUtil` drops a tap that comes too soon after the last one; setting `lastClickTime`
        // to zero lets the next tap through.
        setStatic(ButtonUtil.class, "lastClickTime", 0L);
    }

    protected static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no dialog exists or it is closed, so `waitForMessage` simply keeps polling
        // until the expected text shows.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    protected void waitForMessage(int res) throws InterruptedException {
        // Activation finishes off the main thread, so the result dialog is polled for rather than
        // read at once.
        waitFor(() -> string(res).equals(message()));
    }

    protected static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's listener posted, such as opening the next screen.
        idle();
    }

    /** The scanner that from just asked for sees text in its camera; its result goes back to from. */
    protected void scan(Activity from, String text) throws Exception {
        // Takes the pending scanner request that `from` started for a result; with none pending
        // this fails.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        // The camera permission is granted before the scanner starts, so it opens the camera
        // instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = start(CaptureActivity.class, request);
        Camera camera = (Camera) getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is as wide as the preview is high: a square that fills the frame top to bottom.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // Sized as a YUV 4:2:0 preview frame: a full luma plane, then half as much chroma. A
        // 640x480 preview gives 460800 bytes, with the square 480 wide starting at x0 = 80.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 makes the chroma neutral; the luma plane is overwritten by the loop below.
        Arrays.fill(frame, (byte) 128);
        int x0 = (size.width - size.height) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels outside the centred square, and light modules inside it, get luma 255;
                // dark modules get 0.
                boolean dark = x >= x0 && x < x0 + size.height && qr.get(x - x0, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded frame makes the scanner finish; if it does not, the frame was not read.
        assertTrue(capture.isFinishing());
        // The scanner's result code and intent are handed to `from` by hand, as the scanner's
        // result reaching it would.
        shadowOf(from).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    protected void scanOnAddTab(AddActivity add, String text) throws Exception {
        unguard();
        // Taps the scan row on the add tab, which starts the scanner for a result that `scan` then
        // answers.
        add.scanRl(null);
        scan(add, text);
    }
}

/** Activating tokens: by a scanned QR, with an activation password, by a manual code. */
public class TokenJobsTest extends TokenJobs {

    // ---- scan a QR and activate offline

    @Test
    public void scanningAnOfflineQrOnTheAddTabStoresTheTokenAndSavesItsName() throws Exception {
        AddActivity add = (AddActivity) tab(install(), R.string.menu_add);
        // Bound to this device's id, so the device check passes.
        String qr = Codes.offlineQr('2', false, 4, days(400), 0, FACTOR, "2000001", OtpHelper.getUdid(app), AP0);
        scanOnAddTab(add, qr);
        waitForMessage(R.string.act_active_success);
        Token t = stored("2000001");
        // The scanned text is stored unchanged as the activation code, with the default password,
        // since none was asked for.
        assertEquals(qr, t.getActCode());
        assertEquals(AP0, t.getActPwd());
        ok();
        // Confirming success opens the naming screen with the serial already filled in.
        SetTokenNameActivity name = follow(add, SetTokenNameActivity.class);
        assertEquals("2000001", text(name, R.id.token_name));
        ((EditText) name.findViewById(R.id.token_name)).getText().replace(0, 7, "Office VPN, Berlin branch 2"); // the selected name
        click(name, R.id.btn_ok);
        assertEquals("Office VPN, Berlin branch 2", stored("2000001").getTknname());
        // Saving the name returns to the main tabs.
        assertEquals(CustomMenuTabActivity.class.getName(),
                shadowOf(name).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedQrsForAnotherDeviceWithABadCheckDigitOrAnUnsupportedVersionAreRefused() throws Exception {
        AddActivity add = (AddActivity) tab(install(), R.string.menu_add);
        String other = Codes.offlineQr('2', false, 4, days(400), 0, FACTOR, "2000002", "11112222333344445555", AP0);
        String good = Codes.offlineQr('1', false, 4, days(400), 0, FACTOR, "2000002", "", AP0);
        // Raises the last digit by one modulo 10 ('3' becomes '4', '9' becomes '0'), so the check
        // digit no longer matches.
        String badCheck = good.substring(0, good.length() - 1) + (char) ('0' + (good.charAt(good.length() - 1) - '0' + 1) % 10);
        // Only the leading version character changes, to 3.
        String version3 = "3" + good.substring(1);
        String[] qrs = {other, badCheck, version3, good + "#x"};
        // Each refusal matches the QR at the same index; trailing text is refused with the same
        // message as a bad check digit.
        int[] refusals = {R.string.act_offline_act_udid_err, R.string.act_not_parsed_date, R.string.act_not_support_version,
                R.string.act_not_parsed_date};
        for (int i = 0; i < qrs.length; i++) {
            scanOnAddTab(add, qrs[i]);
            waitForMessage(refusals[i]);
            ok();
        }
        // No refused code stores anything.
        assertNull(stored("2000002"));
    }

    // ---- activation password

    @Test
    public void aQrNeedingAnActivationPasswordActivatesWithItAndRefusesAWrongOne() throws Exception {
        AddActivity add = (AddActivity) tab(install(), R.string.menu_add);
        // Needs the activation password "135790" and starts the counter at 40.
        String qr = Codes.offlineQr('2', true, 0, days(400), 40, FACTOR, "2000003", "", "135790");
        scanOnAddTab(add, qr);
        waitForMessage(R.string.act_need_active_pwd);
        ok();
        SetActPwdActivity pwd = follow(add, SetActPwdActivity.class);
        type(pwd, R.id.et_active_pwd, "111111");
        unguard();
        pwd.activeTkn(null);
        // A wrong password is refused without storing, and the screen stays open for another try.
        waitForMessage(R.string.act_not_parsed_date_or_actpwd_error);
        ok();
        assertNull(stored("2000003"));
        type(pwd, R.id.et_active_pwd, "135790");
        unguard();
        pwd.activeTkn(null);
        waitForMessage(R.string.act_active_success);
        assertEquals("135790", stored("2000003").getActPwd());
        // The counter from the QR becomes the stored `authnum`.
        assertEquals(40, stored("2000003").getAuthnum());
        ok();
        assertEquals("2000003", text(follow(pwd, SetTokenNameActivity.class), R.id.token_name));
    }

    @Test
    public void reactivatingAStoredSerialWithANewPasswordReplacesItsKey() throws Exception {
        install();
        store(4, "2000004", "Bank", days(400), 0);
        // The factor and password differ from the stored token's, so its key really changes.
        String qr = Codes.offlineQr('2', true, 5, days(500), 0, "9999900000", "2000004", "", "246802");
        Intent intent = new Intent(app, SetActPwdActivity.class).putExtra("acmsg", qr);
        SetActPwdActivity pwd = start(SetActPwdActivity.class, intent);
        type(pwd, R.id.et_active_pwd, "246802");
        unguard();
        pwd.activeTkn(null);
        // A serial that is already stored gets a warning first; success follows only after it is
        // confirmed.
        waitForMessage(R.string.act_active_tkn_tip);
        ok();
        waitForMessage(R.string.act_active_success);
        Token t = stored("2000004");
        assertEquals(qr, t.getActCode());
        assertEquals("246802", t.getActPwd());
        // The token is replaced, not added a second time.
        assertEquals(1, tokens().select("1=1").size());
    }

    @Test
    public void leavingThePasswordScreenWhileItActivatesShowsNoDialogForIt() throws Exception {
        install();
        String qr = Codes.offlineQr('2', true, 4, days(400), 0, FACTOR, "2000005", "", "135790");
        // Built through a controller so the lifecycle can be driven while activation is still
        // running.
        ActivityController<SetActPwdActivity> c = Robolectric.buildActivity(SetActPwdActivity.class,
                new Intent(app, SetActPwdActivity.class).putExtra("acmsg", qr)).setup();
        type(c.get(), R.id.et_active_pwd, "135790");
        unguard();
        c.get().activeTkn(null);
        c.get().back(null);
        // The screen is gone before the background activation ends.
        c.pause().stop().destroy();
        // Waits until the token is stored; the sleep and idle then let any result dialog post
        // before the check.
        waitFor(() -> stored("2000005") != null);
        Thread.sleep(300);
        idle();
        assertEquals("", message());
    }

    // ---- manual activation

    private HandActiveActivity manual(String serial, String ap, String code) throws Exception {
        // Opens the manual activation screen from the add tab and fills serial, password and code.
        AddActivity add = (AddActivity) tab(install(), R.string.menu_add);
        unguard();
        add.handActivateRl(null);
        HandActiveActivity hand = follow(add, HandActiveActivity.class);
        type(hand, R.id.act_token, serial);
        type(hand, R.id.act_pwd, ap);
        type(hand, R.id.act_code, code);
        return hand;
    }

    @Test
    public void manualActivationWithSerialPasswordAndCodeStoresTheToken() throws Exception {
        // Arguments are the kind, factor, expiry day, counter, password, serial and an empty
        // device id.
        String code = Codes.manualCode(3, FACTOR, days(300), 0, "8642", "3000001", "");
        HandActiveActivity hand = manual("3000001", "8642", code);
        // The field groups digits in fives: a space follows every group of five except at the end,
        // so "1234567890123" shows as "12345 67890 123".
        assertEquals(code.replaceAll("(\\d{5})(?!$)", "$1 "), text(hand, R.id.act_code));
        click(hand, R.id.btn_sure);
        waitForMessage(R.string.act_active_success);
        Token t = stored("3000001");
        assertEquals(code, t.getActCode());
        assertEquals("8642", t.getActPwd());
        ok();
        SetTokenNameActivity name = follow(hand, SetTokenNameActivity.class);
        type(name, R.id.token_name, "VPN");
        click(name, R.id.btn_ok);
        assertEquals("VPN", stored("3000001").getTknname());
    }

    @Test
    public void manualCodesOfTheWrongLengthOrFailingTheChecksAreRefused() throws Exception {
        String code = Codes.manualCode(3, FACTOR, 9000, 0, "8642", "3000002", "");
        // One digit short is caught at once with a toast, before any check against the key.
        HandActiveActivity hand = manual("3000002", "8642", code.substring(1));
        click(hand, R.id.btn_sure);
        assertEquals(string(R.string.act_act_code_lenth_tip), latestToast());
        // With the length right, a wrong password fails the code's checks and shows a dialog
        // instead.
        type(hand, R.id.act_pwd, "8643");
        type(hand, R.id.act_code, code);
        click(hand, R.id.btn_sure);
        waitForMessage(R.string.act_actCode_error);
        ok();
        type(hand, R.id.act_pwd, "8642");
        // The correct password with another serial fails the same way.
        type(hand, R.id.act_token, "3000003");
        click(hand, R.id.btn_sure);
        waitForMessage(R.string.act_actCode_error);
        assertTrue(tokens().select("1=1").isEmpty());
    }
}
