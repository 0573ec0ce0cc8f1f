/*
 * Tests the app's time calibration: online sync against a local SNTP server with a settable
 * offset, manual time entry, the start-up sync that the calibration toggles and the network type
 * control, and the drift the TOTP screen applies. The drift under test is the GMT drift, in
 * seconds, stored on the config row. Every activity opened is recorded, and after each test it is
 * driven through to destroy, the SNTP server is stopped and any leftover app thread is
 * interrupted. This matters because the time screens run clock threads that would otherwise
 * outlive the test and disturb the next one.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.setting.SettingActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetOfflineActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetOnlineActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetOnlineNowActivity;
import com.zenlevex.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpConfig;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.config.ConfigFactory;
import com.zenlevex.otp.service.config.IConfigService;
import com.zenlevex.otp.service.token.TokenFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import otpstub.Codes;
import otpstub.SntpServer;

/** Online and manual time setting, the start-up sync, and the drift the TOTP screen uses. */
public class TimeJobsTest extends AppTestBase {
    /**
     * Filled by open(), so the teardown can destroy every screen a test built.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set only by tests that need a time server; a test that leaves it null makes every sync fail.
     */
    private SntpServer sntp;

    @After
    public void endScreensAndClocks() throws Exception {
        if (sntp != null) {
            sntp.stop();
        }
        for (ActivityController<?> c : opened) {
            // Pause, stop and destroy play leaving the screen, which is what ends their clock
            // threads.
            c.pause().stop().destroy();
        }
        // The screens' clock threads stop on destroy; a thread still running (a sync in flight)
        // is interrupted here.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // The teardown thread itself is excluded so it never interrupts itself. The break
                // stops after the first app frame, so each thread is interrupted and joined at
                // most once.
                if (t != Thread.currentThread() && e.getClassName().startsWith("com.zenlevex.otp.activity.")) {
                    t.interrupt();
                    t.join(3000);
                    break;
                }
            }
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, and the idle that follows runs what those posted
        // before the activity is handed back.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    private <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Opens the screen with the very intent the source started, so its extras reach the new
        // activity.
        return open(expected, intent);
    }

    /** The time screen's rows carry no id: the one showing the text. */
    private static View row(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching here is case-insensitive containment, so the first match in tree order is
        // taken; get(0) throws if no view shows the text.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private TimeSetActivity timeScreen() throws Exception {
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.time_rl);
        return next(settings, TimeSetActivity.class);
    }

    private long drift() {
        // The condition 1=1 selects the config row without a key; the drift it carries is in
        // seconds.
        return ConfigFactory.getConfigInstance(app).find("1=1").getGmtDrift();
    }

    private static long millis(String shown) throws Exception {
        // The same pattern the time screens display, so parsing works only at whole-second
        // precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shown).getTime();
    }

    private static long shownDrift(Activity online) throws Exception {
        // The gap between the two shown clocks in seconds; for a standard time of 10:00:00 and a
        // current time of 08:00:00 it gives 7200.
        return (millis(text(online, R.id.standard_time_view)) - millis(text(online, R.id.now_time_view))) / 1000;
    }

    /** Presses sync and returns the message of the result dialog, once the sync thread posted it. */
    private static String sync(TimeSetOnlineActivity online) throws Exception {
        click(online, R.id.sync_time_btn);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The progress dialog shown during the sync is itself an AlertDialog, so it is
            // excluded until the result dialog replaces it.
            return !(d instanceof ProgressDialog) && d.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void onlineSyncFromTheSettingsTabStoresTheServerOffsetAndMovesStandardTime() throws Exception {
        launch(); // the install's config row
        // Answers 7200 seconds ahead, the value the stored drift and the shown clocks must take
        // after the sync.
        sntp = SntpServer.start(123, 7200);
        TimeSetActivity time = timeScreen();
        click(row(time, R.string.time_online));
        TimeSetOnlineActivity online = next(time, TimeSetOnlineActivity.class);
        // Waits for the screen's clock thread to fill in the standard time, so the later
        // comparison has text to parse.
        waitFor(() -> !text(online, R.id.standard_time_view).isEmpty());
        assertEquals(0, drift());

        assertEquals(string(R.string.timesync_success), sync(online));
        assertEquals(7200, drift());
        waitFor(() -> {
            // shownDrift throws checked exceptions, which the lambda cannot pass on, so they are
            // wrapped in an AssertionError.
            try {
                return shownDrift(online) == 7200;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void syncWithNoServerAnsweringKeepsTheOldDrift() throws Exception {
        launch();
        IConfigService configs = ConfigFactory.getConfigInstance(app);
        OtpConfig config = configs.find("1=1");
        // Seeds a known drift, so a failed sync can be seen to leave it unchanged; no SNTP server
        // is started in this test.
        config.setGmtDrift(42);
        configs.updateGmtDrift(config);
        TimeSetOnlineActivity online = open(TimeSetOnlineActivity.class);

        assertEquals(string(R.string.timesync_error), sync(online));
        assertEquals(42, drift());
        // Lets the screen's clock thread post its refresh before the shown clocks are compared.
        idle();
        assertEquals(42, shownDrift(online));
    }

    @Test
    public void leavingTheOnlineTimeScreensEndsTheirClockThreads() throws Exception {
        launch();
        open(TimeSetOnlineActivity.class);
        open(TimeSetOnlineNowActivity.class);
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().contains(".TimeSetOnline")));
    }

    /**
     * Mobile data is always connected; Wi-Fi is connected or disconnected as asked, and the active
     * network is Wi-Fi only when it is connected.
     */
    private void network(boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wlan = ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wlan);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wlan : mobile);
    }

    /** A launch that must not sync: no sync thread was started, none has changed the drift. */
    private void launchWithoutSync(long drift) throws Exception {
        launch();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The start-up sync runs as MainActivity's SetThread, so no live thread of that class
            // means no sync was started.
            assertFalse(t.getClass().getName().endsWith("MainActivity$SetThread"));
        }
        assertEquals(drift, drift());
    }

    @Test
    public void calibrationTogglesAreStoredAndDriveTheStartupSync() throws Exception {
        sntp = SntpServer.start(123, 300);
        network(false);
        // Auto-set is off on a fresh install, so the first launch must not sync even with a server
        // answering 300.
        launchWithoutSync(0);
        QueryHelper helper = QueryHelper.initInstance(app);
        TimeSetOnlineActivity online = open(TimeSetOnlineActivity.class);
        // The Wi-Fi-only row stays hidden until auto-set is turned on.
        assertEquals(View.GONE, online.findViewById(R.id.layout_is_wifi_set).getVisibility());

        click(online, R.id.toggle_auto_set);
        assertTrue(helper.getAutoSet());
        assertFalse(helper.getIsWifiSet());
        assertEquals(View.VISIBLE, online.findViewById(R.id.layout_is_wifi_set).getVisibility());
        // With Wi-Fi-only off, a launch on mobile data syncs, moving the drift to the server's
        // 300.
        launch(); // on mobile data
        waitFor(() -> drift() == 300);

        click(online, R.id.toggle_is_wifi_set);
        assertTrue(helper.getIsWifiSet());
        // The new offset of 600 makes any sync visible; on mobile data with Wi-Fi-only set, the
        // drift must stay at 300.
        sntp.setOffsetSeconds(600);
        launchWithoutSync(300); // Wi-Fi only, on mobile data
        network(true);
        launch();
        waitFor(() -> drift() == 600);

        // Turning auto-set off clears Wi-Fi-only as well, and later launches keep 600 even though
        // the server now answers 900.
        click(online, R.id.toggle_auto_set);
        assertFalse(helper.getAutoSet());
        assertFalse(helper.getIsWifiSet());
        sntp.setOffsetSeconds(900);
        launchWithoutSync(600);
    }

    @Test
    public void manualTimeSetsTheDriftAndMalformedTimesAreRefused() throws Exception {
        launch();
        TimeSetActivity time = timeScreen();
        click(row(time, R.string.time_offline));
        TimeSetOfflineActivity offline = next(time, TimeSetOfflineActivity.class);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The entered time is now+3600 cut to whole seconds, and the app reads its clock between
        // before and after. The drift therefore lies in [3600-(after-before), 3600]; for before
        // 1000 and after 1001 it is 3599 or 3600.
        long before = System.currentTimeMillis() / 1000;
        type(offline, R.id.offline_time, format.format(new Date((before + 3600) * 1000)));
        click(offline, R.id.set_offling_time);
        long after = System.currentTimeMillis() / 1000;
        assertEquals(string(R.string.act_set_gmt_time_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        long drift = drift();
        assertTrue("drift " + drift, drift <= 3600 && drift >= 3600 - (after - before));

        // An empty field gets its own message; a time without seconds and an impossible date both
        // get the format error, so a lenient parse that rolled 30 February over into March would
        // fail this test.
        String[][] refused = {{"", string(R.string.act_input_gmt_time)},
                {"2024-01-01 10:00", string(R.string.act_input_gmt_time_error)},
                {"2024-02-30 10:00:00", string(R.string.act_input_gmt_time_error)}};
        for (String[] bad : refused) {
            type(offline, R.id.offline_time, bad[0]);
            click(offline, R.id.set_offling_time);
            assertEquals(bad[0], bad[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A refused entry must leave the drift from the accepted entry untouched.
            assertEquals(drift, drift());
        }
    }

    @Test
    public void totpShownAfterASyncUsesTheNewDrift() throws Exception {
        launch();
        sntp = SntpServer.start(123, 3600);
        // Syncs to a one-hour offset first, so the drift the TOTP screen applies is known to be
        // 3600.
        assertEquals(string(R.string.timesync_success), sync(open(TimeSetOnlineActivity.class)));
        assertEquals(3600, drift());

        long now = System.currentTimeMillis() / 1000;
        String factor = "1234567890", serial = "2000000001";
        Token token = new Token();
        token.setToken(serial);
        token.setTknname("time");
        // Builds an offline activation code for a token whose expiry lies 365 days past the
        // current day count, with the PIN set to Constant.initpin.
        token.setActCode(Codes.offlineQr('2', false, 2, Codes.expiryDays(now) + 365, 0, factor, serial, "",
                Constant.initpin));
        token.setActPwd(Constant.initpin);
        token.setStatus(Constant.OTPTOEKN_NOT_KEY_STATUS);
        TokenFactory.getTokenInstance(app).insert(token);
        Intent intent = new Intent(app, TotpGenActivity.class)
                .putExtra("tokenNum", serial).putExtra("tokenName", "time").putExtra("mark", "1");

        long before = System.currentTimeMillis() / 1000;
        TotpGenActivity totp = open(TotpGenActivity.class, intent);
        long after = System.currentTimeMillis() / 1000;
        byte[] seed = Codes.seed(factor, serial, Constant.initpin);
        String shown = text(totp, R.id.totp_tkn);
        // The expected code uses a 60-second step and 6 digits at now plus the drift. Both bounds
        // are accepted because a step boundary can pass while the screen opens.
        assertTrue(shown, shown.equals(Codes.totp(seed, before + 3600, 60, 6))
                || shown.equals(Codes.totp(seed, after + 3600, 60, 6)));
        // The code for the undrifted time must differ, which catches a screen that ignores the
        // stored drift.
        assertNotEquals(Codes.totp(seed, before, 60, 6), shown);
    }
}
