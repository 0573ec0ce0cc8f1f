/*
 * Drives the app's push-server features end to end through its screens, against a local
 * PushServer, and an ActivationServer where needed, on loopback ports: setting the server address,
 * account bind with an SMS code, registration, unbind, scan login, push login and online
 * activation. A new server is started before each test and stopped after it. Tests point the app
 * at that server through the "pushInfo" preferences, or through an address suffix in a scanned
 * code. Network calls run on background threads and report back on the main looper, so results are
 * awaited with waitFor and awaitAlert rather than read at once. Helpers find buttons by their
 * visible text, hand scan results back to the Add page, and seed token and user rows that match
 * the server's records.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.add.AddActivity;
import com.zenlevex.otp.activity.add.LoginActivity;
import com.zenlevex.otp.activity.add.SetActPwdActivity;
import com.zenlevex.otp.activity.add.SetTokenNameActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.MainActivity;
import com.zenlevex.otp.activity.push.PushLoginActivity;
import com.zenlevex.otp.activity.setting.push.ServerInfoActivity;
import com.zenlevex.otp.activity.token.TokenActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.entity.User;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.service.user.UserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import otpstub.ActivationServer;
import otpstub.Codes;
import otpstub.PushServer;

/**
 * Push-server jobs against the stand-ins: server address, account bind, registration, unbind,
 * scan login, push login and online activation.
 */
public class PushJobsTest extends AppTestBase {
    /**
     * Started anew for every test. Tests always read its port from push.port() and never assume a
     * fixed one.
     */
    private PushServer push;
    /**
     * Set only by the online-activation tests, so it stays null elsewhere; stopServers checks for
     * that.
     */
    private ActivationServer act;

    @Before
    public void startPushServer() throws Exception {
        push = PushServer.start(0);
    }

    @After
    public void stopServers() {
        push.stop();
        if (act != null) {
            act.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    private SharedPreferences pushInfo() {
        // The app reads the push server's address from this private preferences file, under the
        // keys puship and pushport.
        return app.getSharedPreferences("pushInfo", 0);
    }

    private void pointAtPush() {
        // commit() writes synchronously, so the address is stored before the next screen reads it.
        pushInfo().edit().putString("puship", "127.0.0.1").putInt("pushport", push.port()).commit();
    }

    /** The view showing text (a layout row without an id, as the user sees it). */
    private View byText(Activity activity, int stringId) {
        // Searches the whole window from the decor view down, so rows and buttons without an id
        // can still be found.
        View found = find(activity.getWindow().getDecorView(), string(stringId));
        assertNotNull("no view reads " + string(stringId), found);
        return found;
    }

    /**
     * Depth-first and in child order. It returns the first TextView (buttons included) whose text
     * equals the string exactly, or null if none does. contentEquals also works for styled text.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Add page -> "Scan a QR code"; the camera screen hands back text. */
    private AddActivity scan(String text) throws Exception {
        // Opens the Add page and taps its scan entry, then answers the activity it started for a
        // result with RESULT_OK and a "scanner" extra holding text, as the camera screen would.
        AddActivity add = start(AddActivity.class);
        click(byText(add, R.string.add_scan));
        // This consumes the started-for-result entry, so the next scan() call sees only its own
        // request.
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("scanner", text));
        idle();
        return add;
    }

    /** A server other than the stand-in: it answers one request with reply; returns its port. */
    private static int answerOnce(String reply) throws Exception {
        // A backlog of 1 on loopback only. The socket is bound here, so its port is valid and a
        // connection can queue before the thread calls accept.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets close after one exchange, so any later connection is refused. An I/O
            // failure just ends the thread, and the app sees a closed connection instead of a
            // reply.
            try (server; Socket c = server.accept()) {
                PushServer.readFrame(c.getInputStream());
                c.getOutputStream().write(PushServer.frame(reply));
            } catch (IOException e) {
            }
        }).start();
        return server.getLocalPort();
    }

    /**
     * This may be an alert that was already dismissed, so callers check isShowing.
     */
    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert with this message on screen and returns it. */
    private AlertDialog awaitAlert(int stringId) throws InterruptedException {
        String want = string(stringId);
        // Requiring isShowing keeps an earlier, dismissed alert with the same message from
        // matching at once.
        waitFor(() -> alert() != null && alert().isShowing()
                && want.contentEquals(shadowOf(alert()).getMessage()));
        return alert();
    }

    private static void ok(AlertDialog dialog) throws Exception {
        // Goes through click(), so the double-tap guard is reset and the press is never swallowed.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private Token token(String serial) {
        // The condition is built by concatenation, so the serial must not contain a quote.
        return TokenFactory.getTokenInstance(app).findTkn("token='" + serial + "'");
    }

    private User userOf(String serial) {
        return UserFactory.getUserInstance(app).selectUser("tokenName='" + serial + "'");
    }

    /** A token the server issued to user, stored with its user as the account bind stores it. */
    private String bound(String user, int ext) {
        // The server issues a token to user for this device's udid. The phone then gets the
        // matching token row (key status, initial pin, the server's QR as activation code) and
        // user row, so both sides agree without going through the bind screens. ext is passed on
        // to issueToken unchanged.
        String serial = push.issueToken(user, OtpHelper.getUdid(app), ext, null);
        Token t = new Token();
        t.setToken(serial);
        t.setTknname(serial);
        t.setActCode(push.token(serial).qr());
        t.setActPwd(Constant.initpin);
        t.setStatus(Constant.OTPTOKEN_KEY_STATUS);
        TokenFactory.getTokenInstance(app).insert(t);
        User u = new User();
        u.setUserName(user);
        u.setTokenName(serial);
        UserFactory.getUserInstance(app).insert(u);
        return serial;
    }

    // ------------------------------------------------------------------ push server address

    @Test
    public void serverFormRefusesBadAddressAndAsksBeforeChangingASetServer() throws Exception {
        // Each refused save keeps nothing: 256 is outside an address octet, and both 99999999999
        // (beyond int) and 65536 (above 65535) give the port-range toast.
        ServerInfoActivity form = start(ServerInfoActivity.class);
        View save = byText(form, R.string.btn_save);
        type(form, R.id.serverIP, "127.0.0.256");
        type(form, R.id.port, "8081");
        click(save);
        assertEquals(string(R.string.push_ip_format_error), latestToast());
        type(form, R.id.serverIP, "127.0.0.1");
        type(form, R.id.port, "99999999999");
        click(save);
        assertEquals(string(R.string.port_range), latestToast());
        type(form, R.id.port, "65536");
        click(save);
        assertEquals(string(R.string.port_range), latestToast());
        assertNull(pushInfo().getString("puship", null));

        // Once the form holds a valid address, the first save is stored with no question asked,
        // because no server was set before.
        type(form, R.id.port, String.valueOf(push.port()));
        click(save);
        assertEquals(string(R.string.set_push_server_info_success), latestToast());
        assertEquals(push.port(), pushInfo().getInt("pushport", 0));

        // A server is now set, so a different address needs confirmation first; until OK is
        // pressed, the old address stays.
        type(form, R.id.serverIP, "10.0.0.1");
        type(form, R.id.port, "9000");
        click(save);
        AlertDialog ask = alert();
        assertEquals(string(R.string.act_pushserver_tip), shadowOf(ask).getMessage().toString());
        assertEquals("127.0.0.1", pushInfo().getString("puship", null));
        ok(ask);
        assertEquals("10.0.0.1", pushInfo().getString("puship", null));
        assertEquals(9000, pushInfo().getInt("pushport", 0));
        assertEquals(string(R.string.modify_push_server_info_success), latestToast());

        // The scanned code lacks a port, so it is refused with the unparsed-data alert and the
        // saved address is left as it was.
        click(byText(form, R.string.btn_scan)); // a code without its port
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("scanner", "{\"serverip\":\"10.0.0.3\",\"action\":2}"));
        awaitAlert(R.string.act_not_parsed_date);
        assertEquals("10.0.0.1", pushInfo().getString("puship", null));
    }

    @Test
    public void serverQrSetsTheServerAndAsksBeforeReplacingIt() throws Exception {
        // With no server set, a server-address code is saved directly and only reports success.
        scan("{\"serverip\":\"127.0.0.1\",\"port\":" + push.port() + ",\"action\":2}");
        awaitAlert(R.string.set_push_server_info_success);
        assertEquals("127.0.0.1", pushInfo().getString("puship", null));
        assertEquals(push.port(), pushInfo().getInt("pushport", 0));

        // Replacing a set server by code also asks first. The port stays the old one until OK,
        // then both values change.
        scan("{\"serverip\":\"10.0.0.2\",\"port\":8081,\"action\":2}");
        AlertDialog ask = awaitAlert(R.string.act_pushserver_tip);
        assertEquals(push.port(), pushInfo().getInt("pushport", 0));
        ok(ask);
        awaitAlert(R.string.modify_push_server_info_success);
        assertEquals("10.0.0.2", pushInfo().getString("puship", null));
        assertEquals(8081, pushInfo().getInt("pushport", 0));
    }

    // ------------------------------------------------------------------ account-bind activation

    private LoginActivity accountPage() throws Exception {
        // Because a server is already set, key activation contacts it in the background and then
        // opens the login page. That is why this waits for the started activity instead of reading
        // it at once.
        pointAtPush();
        AddActivity add = start(AddActivity.class);
        click(byText(add, R.string.add_key));
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        return follow(add, LoginActivity.class);
    }

    /** No server set yet: key activation asks how to set it; the user types it in the form. */
    private LoginActivity accountPageThroughServerForm() throws Exception {
        // With no puship stored, key activation shows a dialog asking how to set the server.
        // Choosing handGroupID and confirming opens the form, and saving there leads on to the
        // login page once the server answers.
        AddActivity add = start(AddActivity.class);
        click(byText(add, R.string.add_key));
        Dialog way = latestDialog();
        click(way.findViewById(R.id.handGroupID));
        click(way.findViewById(R.id.btn_choose_way));
        ServerInfoActivity form = follow(add, ServerInfoActivity.class);
        type(form, R.id.serverIP, "127.0.0.1");
        type(form, R.id.port, String.valueOf(push.port()));
        click(byText(form, R.string.btn_save));
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        return follow(form, LoginActivity.class);
    }

    private void requestSms(LoginActivity login, String user, String pwd) throws Exception {
        type(login, R.id.userName, user);
        type(login, R.id.password, pwd);
        click(login, R.id.btn_smsCode);
    }

    /**
     * Fills the password and SMS code, presses OK and returns the alert whose message is expected,
     * so the caller can dismiss it.
     */
    private AlertDialog bind(LoginActivity login, String pwd, String sms, int message) throws Exception {
        type(login, R.id.password, pwd);
        type(login, R.id.smsCode, sms);
        click(login, R.id.btn_ok);
        return awaitAlert(message);
    }

    @Test
    public void accountBindStoresTheIssuedTokenWithItsUserAndNamesIt() throws Exception {
        push.addUser("alice", "pw1");
        ShadowBuild.setModel("荣耀 X10"); // sent in getauthtype: the frame counts UTF-8 bytes
        LoginActivity login = accountPageThroughServerForm();
        // The login page shows only the SMS and user-password inputs here; the OTP, AD-password
        // and custom-password groups stay hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_ll).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.userpwd).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.otp_ll).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.adpwd_ll).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.custom_pwd_ll).getVisibility());

        requestSms(login, "alice", "pw1");
        ok(awaitAlert(R.string.getSMSCode_success));
        setField(login, "mCurrentProgress", 0); // ends the 60 s countdown thread
        // push.smsCode gives the code the server issued for this user, so this bind uses the right
        // one.
        ok(bind(login, "pw1", push.smsCode("alice"), R.string.act_active_success));

        // The successful bind issued exactly one token on the server. Its serial is then checked
        // in the phone's rows.
        String serial = push.tokensOf("alice").iterator().next();
        assertEquals(Constant.OTPTOKEN_KEY_STATUS, token(serial).getStatus());
        assertEquals("alice", userOf(serial).getUserName());
        // After success, the login page opens the naming screen prefilled with the serial. Saving
        // a new name stores it and goes on to the main tabs.
        SetTokenNameActivity name = follow(login, SetTokenNameActivity.class);
        assertEquals(serial, text(name, R.id.token_name));
        type(name, R.id.token_name, "Work");
        click(name, R.id.btn_ok);
        assertEquals("Work", token(serial).getTknname());
        follow(name, CustomMenuTabActivity.class);
    }

    @Test
    public void accountBindShowsTheServersErrorForWrongPasswordOrSmsCode() throws Exception {
        push.addUser("alice", "pw1");
        LoginActivity login = accountPage();
        // A wrong password is refused at the SMS request, before any code is sent.
        requestSms(login, "alice", "nope");
        ok(awaitAlert(R.string.getSMSCode_err));
        requestSms(login, "alice", "pw1");
        ok(awaitAlert(R.string.getSMSCode_success));
        setField(login, "mCurrentProgress", 0);
        String sms = push.smsCode("alice");
        // A valid SMS code with a wrong password gets the user-or-password error.
        ok(bind(login, "nope", sms, R.string.act_userName_or_pwd_error));
        // The ternary always picks a six-digit code different from the real one: if the real code
        // is 111111 it sends 222222, otherwise 111111. This gives the expired-code error.
        ok(bind(login, "pw1", sms.equals("111111") ? "222222" : "111111", R.string.smscodeexpire));
        // No refused attempt issued a token on the server or stored one on the phone.
        assertTrue(push.tokensOf("alice").isEmpty());
        assertTrue(TokenFactory.getTokenInstance(app).select("1=1").isEmpty());
    }

    @Test
    public void keyActivationDropsItsWaitDialogWhenTheServerAnswersAnotherCommand() throws Exception {
        // The one-shot server replies with a procode the key-activation request does not expect.
        // The test passes once the wait dialog is gone, rather than staying on screen.
        pushInfo().edit().putString("puship", "127.0.0.1").putInt("pushport", answerOnce("{\"procode\":\"other\"}")).commit();
        click(byText(start(AddActivity.class), R.string.add_key));
        Dialog wait = latestDialog();
        waitFor(() -> !wait.isShowing());
    }

    @Test
    public void rebindingAUserWhoseRegistrationFailsShowsTheErrorThenActivates() throws Exception {
        // A user row for the same user on another serial already exists, so the bind goes down the
        // rebind path and shows the update_user_bind_token toast.
        User old = new User();
        old.setUserName("alice");
        old.setTokenName("3600215900001");
        UserFactory.getUserInstance(app).insert(old);
        LoginActivity login = accountPage();
        // Expiry is set 30 days from now: 30 × 86400 seconds added to the current Unix time,
        // converted by Codes.expiryDays.
        int days = Codes.expiryDays(System.currentTimeMillis() / 1000 + 30L * 86400);
        String qr = Codes.offlineQr('2', false, 4, days, 0, "4711471147", "3600215900016", "", Constant.initpin);
        // the registration server named in the reply is not reachable
        setField(login, "port", answerOnce("{\"procode\":\"rebind\",\"error\":\"0\",\"data\":\"" + qr + "#127.0.0.1:1\"}"));
        type(login, R.id.userName, "alice");
        // The registration failure is shown first. Dismissing it still leads to the rebind toast
        // and then to a successful activation.
        ok(bind(login, "pw1", "123456", R.string.act_socket_error));
        assertEquals(string(R.string.update_user_bind_token), latestToast());
        awaitAlert(R.string.act_active_success);
        // The existing user is now tied to the serial carried in the reply's code.
        assertEquals("alice", userOf("3600215900016").getUserName());
    }

    /**
     * Writes an instance field found on the runtime class only, whatever its access modifier.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    // ------------------------------------------------------------------ registration

    @Test
    public void offlineQrWithServerAddressRegistersTheTokenWithThePushServer() throws Exception {
        int days = Codes.expiryDays(System.currentTimeMillis() / 1000 + 30L * 86400);
        String qr = Codes.offlineQr('2', false, 4, days, 0, "4711471147", "3600215900014", "", Constant.initpin);
        scan(qr + "#127.0.0.1:" + push.port());
        awaitAlert(R.string.act_active_success);
        assertNotNull(token("3600215900014"));
        assertEquals(push.port(), pushInfo().getInt("pushport", 0));
        PushServer.Registration r = push.registration("3600215900014");
        assertNotNull(r);
        // The registration records the device type and push type exactly as the app sent them.
        assertEquals("0", r.devicetype());
        assertEquals("1", r.pushtype());
    }

    // ------------------------------------------------------------------ unbind

    private TokenActivity deleteFromList(String serial) throws Exception {
        // Expects serial in the first list row. It long-presses that row, picks delete in the menu
        // dialog and confirms the alert; the unbind password dialog is then the latest dialog.
        TokenActivity list = start(TokenActivity.class);
        ListView lv = list.findViewById(R.id.token_lv);
        View row = lv.getChildAt(0);
        assertEquals(serial, ((TextView) row.findViewById(R.id.otp_token_no)).getText().toString());
        // Calling the listener directly, with position 0 and id 0, skips touch handling.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
        click(latestDialog().findViewById(R.id.delete_token));
        ok(alert());
        return list;
    }

    private static void unbindWith(Dialog d, String pwd) throws Exception {
        ((TextView) d.findViewById(R.id.password)).setText(pwd);
        click(d.findViewById(R.id.btn_unbind));
    }

    @Test
    public void unbindWithTheUsersPasswordMakesServerAndPhoneForgetTheToken() throws Exception {
        push.addUser("bob", "pw2");
        String serial = bound("bob", 4);
        pointAtPush();
        TokenActivity list = deleteFromList(serial);
        Dialog password = latestDialog();

        // A wrong password is refused by the server. The token stays on both sides, and the dialog
        // stays open for another try.
        unbindWith(password, "wrong");
        String refused = string(R.string.delete_tkn_pwd_error);
        waitFor(() -> refused.equals(latestToast()));
        assertTrue(push.isBound("bob", serial));
        assertNotNull(token(serial));
        assertNotNull(userOf(serial));
        assertTrue(password.isShowing());

        // The right password makes the server unbind and drop the token, the phone delete its
        // token and user rows, and the list go on to the main tabs.
        unbindWith(password, "pw2");
        String done = string(R.string.otp_delete_tkn_succ_tip);
        waitFor(() -> done.equals(latestToast()));
        assertFalse(push.isBound("bob", serial));
        assertNull(push.token(serial));
        assertNull(token(serial));
        assertNull(userOf(serial));
        follow(list, CustomMenuTabActivity.class);
    }

    // ------------------------------------------------------------------ scan-to-login

    @Test
    public void scanLoginSendsTheChosenUsersOtpAndTheServerAccepts() throws Exception {
        push.addUser("bob", "pw2").addUser("carol", "pw3");
        bound("bob", 4);
        bound("carol", 0);
        // A session whose lifetime (60) outlasts the test. The expired case below uses 0.
        String session = push.newScanSession(60);
        scan(session + "#127.0.0.1:" + push.port());
        ok(awaitAlert(R.string.scan_login_whether_allow));
        // After the allow prompt, the app lists the bound users in their insertion order, so index
        // 1 is the second user bound.
        waitFor(() -> alert().isShowing() && alert().getListView() != null);
        assertEquals("carol", alert().getListView().getAdapter().getItem(1));
        shadowOf(alert()).clickOnItem(1);   // carol, an event token
        awaitAlert(R.string.sweep_login_success);
        // The server recorded the login as accepted.
        assertEquals(PushServer.OK, push.scanResult(session));
    }

    @Test
    public void expiredScanLoginShowsItsMessage() throws Exception {
        push.addUser("bob", "pw2");
        bound("bob", 4);
        pointAtPush();
        String session = push.newScanSession(0);
        // This code carries no address, so the app sends the answer to the server stored by
        // pointAtPush.
        scan(session);
        ok(awaitAlert(R.string.scan_login_whether_allow));
        awaitAlert(R.string.sweep_login_expire);
        assertEquals(PushServer.SCAN_EXPIRED, push.scanResult(session));
    }

    // ------------------------------------------------------------------ push login

    /** The push provider delivers a login request; the user opens the app from its notification. */
    private PushLoginActivity pushArrives(String runid, String serial) throws Exception {
        // An explicit broadcast to the app's own package, carrying the run id, the token serial
        // and the text shown to the user.
        app.sendBroadcast(new Intent("com.zenlevex.otp.activity.PUSH").setPackage(app.getPackageName())
                .putExtra("runid", runid).putExtra("token", serial).putExtra("systeminfo", "VPN login from 10.1.2.3"));
        idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The app's receiver posts the login request as notification 999. Its content intent must
        // open MainActivity.
        Notification note = shadowOf(nm).getNotification(999);
        assertNotNull(note);
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // a returning user without a lock (intro seen, privacy accepted) opens the app
        app.getSharedPreferences("isfirst", 0).edit().putBoolean("first", false).putBoolean("firstInit", false).commit();
        app.getSharedPreferences("OTPMobile", 0).edit().putBoolean("app_privacy", true).commit();
        // MainActivity passes the request on to the push-login page instead of showing its own
        // content.
        PushLoginActivity page = follow(launch(), PushLoginActivity.class);
        assertEquals("VPN login from 10.1.2.3", text(page, R.id.pushInfo));
        return page;
    }

    @Test
    public void approvingAPushLoginSendsYesWithTheTokensOtp() throws Exception {
        push.addUser("bob", "pw2");
        String serial = bound("bob", 0);
        pointAtPush();
        // The server creates a pending login and returns its run id, which the app must answer.
        String runid = push.newLogin();
        PushLoginActivity page = pushArrives(runid, serial);
        click(page, R.id.pushok);
        // Blocks for up to 15000 ms until the server receives the app's answer for this run id.
        PushServer.LoginAnswer a = push.awaitLogin(runid, 15000);
        assertEquals("y", a.loginpermit());
        assertEquals("0", a.error());
        assertNull(a.otp()); // SecurityAlg's digest name is blank, so the OTP is left out
        waitFor(() -> page.isFinishing());
        // Approving used the token once, so its count goes from 0 to 1.
        assertEquals(1, token(serial).getAuthnum());
    }

    @Test
    public void refusingAPushLoginSendsNo() throws Exception {
        push.addUser("bob", "pw2");
        String serial = bound("bob", 4);
        pointAtPush();
        String runid = push.newLogin();
        // Refusing sends "n" as loginpermit.
        click(pushArrives(runid, serial), R.id.pushno);
        assertEquals("n", push.awaitLogin(runid, 15000).loginpermit());
    }

    // ------------------------------------------------------------------ online activation

    @Test
    public void onlineQrDownloadsAndStoresTheTokenAndAUsedCodeShowsItsStatus() throws Exception {
        act = ActivationServer.start(0);
        // issue returns a QR code. Its tkid is the text between "tkid=" and the first '@', so
        // "...tkid=AB12@..." gives AB12; the +5 skips the five characters of "tkid=".
        String qr = act.issue(null, null, 4);
        String tkid = qr.substring(qr.indexOf("tkid=") + 5, qr.indexOf('@'));
        AddActivity add = scan(qr);
        ok(awaitAlert(R.string.act_active_success));
        String serial = act.token(tkid).serial();
        assertNotNull(token(serial));
        // A token downloaded online is stored with not-key status. The naming screen then opens
        // prefilled with its serial.
        assertEquals(Constant.OTPTOEKN_NOT_KEY_STATUS, token(serial).getStatus());
        assertEquals(serial, text(follow(add, SetTokenNameActivity.class), R.id.token_name));

        // The same code scanned again is refused with the used-code error.
        scan(qr);
        awaitAlert(R.string.act_online_active_err3);
        // A code whose tkid the server never issued gets a different error.
        scan(Codes.onlineQr('2', false, "9999999999", act.url()));
        awaitAlert(R.string.act_online_active_err1);
    }

    @Test
    public void onlineReactivationOfAStoredTokenWithAPasswordEndsItsWaitAndPrompt() throws Exception {
        act = ActivationServer.start(0);
        // Fixing rnd makes the serial the server issues equal to the token stored below, as the
        // final password check shows. The activation therefore meets an existing token and asks
        // before replacing it.
        setField(act, "rnd", new SecureRandom() {   // every digit it draws is the lowest
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        Token old = new Token();
        old.setToken("1000000000000");
        old.setTknname("Old");
        TokenFactory.getTokenInstance(app).insert(old);
        // The code is handed straight to the password page as its "acmsg" extra, with 135790 as
        // the activation password.
        Intent intent = new Intent(app, SetActPwdActivity.class).putExtra("acmsg", act.issue("2000000001", "135790", 4));
        SetActPwdActivity pwd = start(SetActPwdActivity.class, intent);
        type(pwd, R.id.et_active_pwd, "135790");
        click(byText(pwd, R.string.btn_activate));
        // Read right after the click, so the same dialog object can be checked once the flow ends.
        Dialog wait = (Dialog) getField(pwd, "waitDialog");
        AlertDialog prompt = awaitAlert(R.string.act_active_tkn_tip);
        // Confirming the prompt lets the activation overwrite the stored token.
        ok(prompt);
        awaitAlert(R.string.act_active_success);
        // Both the wait dialog and the prompt must close after success, not stay on screen.
        waitFor(() -> !wait.isShowing() && !prompt.isShowing());
        // The stored token now holds the password that was typed.
        assertEquals("135790", token("1000000000000").getActPwd());
    }
}
