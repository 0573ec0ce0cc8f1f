/*
 * Helpers that drive the app's screens the way a user does for the security job tests: reaching
 * the main tabs and the security hub, tapping by visible text, typing PINs, drawing on the lock
 * grid and answering prompts. Other helpers reset the session fields a real restart would clear
 * and fake time passing by moving stored lock and leave times back. Leaving the app is faked by
 * flipping the process importance around a pause/stop and a restart/resume of one controller. A
 * shared old HOTP token, built from SERIAL and SEED, lets tests check that its codes survive every
 * change to the safe PIN.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.introduct.ScrollLayoutActivity;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.LoginByPinActivity;
import com.zenlevex.otp.activity.main.MainActivity;
import com.zenlevex.otp.activity.setting.SettingActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SafeQuestionActivity;
import com.zenlevex.otp.activity.token.HotpGenActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.service.initseed.impl.InitSeedServiceImpl;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.view.LockPatternView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Timer;

import otpstub.Codes;

/** Screens and user steps shared by the security job tests (SecurityJobsTest). */
abstract class SecurityJobsBase extends AppTestBase {
    /**
     * Serial of the token that addOldToken inserts and that assertShowsItsCode opens through its
     * tokenNum extra.
     */
    static final String SERIAL = "2000000001";
    /**
     * Raw 20-byte HOTP seed; addOldToken stores it wrapped, while assertShowsItsCode computes the
     * expected code from these bytes directly, so a failed unwrap shows up as a code mismatch.
     */
    static final byte[] SEED = "12345678901234567890".getBytes();

    /** Fresh install to the main tabs: intro, privacy consent, activate. */
    CustomMenuTabActivity tabs() throws Exception {
        // A fresh launch leads to the intro pages; the privacy dialog showing over them is
        // accepted first, then activate leads on to the tabs.
        ScrollLayoutActivity intro = follow(launch(), ScrollLayoutActivity.class);
        click(latestDialog().findViewById(R.id.btn_privacy_ok));
        click(intro, R.id.btn_activate);
        return follow(intro, CustomMenuTabActivity.class);
    }

    SettingActivity settings(CustomMenuTabActivity tabs) throws Exception {
        // The tabs host their pages through the LocalActivityManager in the field "manager", keyed
        // by menu label, so the settings page is found under the menu_set string once the tabs
        // have created it.
        return (SettingActivity) ((LocalActivityManager) getField(tabs, "manager")).getActivity(string(R.string.menu_set));
    }

    /** The security hub, opened from the settings tab. */
    SafeOpenHandPwdActivity hub(CustomMenuTabActivity tabs) throws Exception {
        SettingActivity settings = settings(tabs);
        // The safe_rl row on the settings page is what opens the security hub.
        click(settings, R.id.safe_rl);
        return follow(settings, SafeOpenHandPwdActivity.class);
    }

    /** Taps the row or button showing the text, as the user does (its XML onClick). */
    void tap(Activity activity, int textId) throws Exception {
        // Searches only the activity's own window (dialogs have their own) for a shown TextView
        // whose text equals the string exactly.
        View view = withText(activity.getWindow().getDecorView(), string(textId));
        assertNotNull("no view shows " + string(textId), view);
        // The matched text often sits inside a row whose layout sets the onClick, so parents are
        // climbed until one has a listener; the text view itself is clicked when it has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /**
     * Depth-first in child order, returning the first match; views that are not shown, including
     * those under a hidden parent, never match, so text on a background tab or page is skipped.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void typeIn(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Both helpers assume the id names a TextView (EditText included) inside the dialog; any other
     * view type fails with a cast exception.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String retriesLeft(int left) {
        // The tip holds a $times placeholder; retriesLeft(4) puts 4 there, the count the app
        // reports after the first of five allowed wrong entries.
        return string(R.string.act_pwd_retry_times_tip).replace("$times", String.valueOf(left));
    }

    /** The PIN page of the hub with a PIN typed twice and created: the set-question prompt shows. */
    SafePinCodeActivity newPin(SafeOpenHandPwdActivity hub, String pin) throws Exception {
        // Both fields get the same PIN so creation passes the match check; the PIN must also pass
        // the length rule (three digits are refused, four accepted).
        tap(hub, R.string.safe_pin);
        SafePinCodeActivity page = follow(hub, SafePinCodeActivity.class);
        type(page, R.id.set_first_pin, pin);
        type(page, R.id.set_confirm_pin, pin);
        click(page, R.id.createPin);
        return page;
    }

    /** Answers the set-question prompt (a box and OK) with the box unticked. */
    static void declineQuestion(int boxId, int okId) throws Exception {
        // The box is unticked explicitly because OK with it left as it comes leads to the question
        // screen, as the question tests rely on; unticked, OK leads back instead.
        Dialog prompt = latestDialog();
        ((CheckBox) prompt.findViewById(boxId)).setChecked(false);
        click(prompt.findViewById(okId));
    }

    /** Creates a PIN from the hub without a question: back at the hub. */
    SafeOpenHandPwdActivity createPin(SafeOpenHandPwdActivity hub, String pin) throws Exception {
        SafePinCodeActivity page = newPin(hub, pin);
        declineQuestion(R.id.is_set_safe, R.id.btn_set_safe_ques);
        return follow(page, SafeOpenHandPwdActivity.class);
    }

    /** Picks the question at position (0 = none chosen), types the answer and saves. */
    void saveQuestion(SafeQuestionActivity screen, int position, String answer) throws Exception {
        ((Spinner) screen.findViewById(R.id.safe_questions)).setSelection(position);
        // Lets the spinner's selection reach its listener before the answer is typed.
        idle();
        type(screen, R.id.safe_question_answer, answer);
        tap(screen, R.string.btn_save);
    }

    /** The next start of the app: a new process holds no unlocked session. */
    MainActivity restart() throws Exception {
        // The test process keeps the same App instance that a real restart would recreate, so
        // every field carrying an unlocked session or a pending set-up step is cleared by hand.
        App session = App.getInstance();
        session.safePwdTempConstant = "";
        session.safeRadTempConstant = "";
        session.isLocked = false;
        session.firstLogin = false;
        session.setSafeQuesFlag = false;
        session.modifySuccConstant = 0;
        // The leave flag stored through QueryHelper is reset too, so a leave recorded earlier does
        // not carry into the new launch.
        QueryHelper.initInstance(app).setIsLeave(false);
        // Earlier starts are dropped so the launch's own start is the next one queued.
        drainStarted();
        return launch();
    }

    void drainStarted() {
        // Each call removes one queued intent; the loop ends at the first null, leaving the queue
        // empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // forget what was started before
        }
    }

    static void wrongPin(LoginByPinActivity login) throws Exception {
        // Relies on 0000 never being a PIN the tests set.
        type(login, R.id.loginPin, "0000");
        click(login, R.id.pin_login_btn);
    }

    /** The lock countdown shows the lock life (or a second less, if the clock passed a second meanwhile). */
    void assertCountdown(Activity screen, int value, int unitId) {
        // The expected text is the lock tip, the number and the unit text joined with nothing
        // between; for 60 seconds both tip+60+unit and tip+59+unit pass, since the countdown may
        // tick once before the check.
        String shown = text(screen, R.id.lock_time_show);
        String tip = string(R.string.act_safe_pwd_temp_lock);
        assertTrue(shown, shown.equals(tip + value + string(unitId)) || shown.equals(tip + (value - 1) + string(unitId)));
    }

    /** Moves the PIN lock's start back past its life, as if the lock time had gone by. */
    void lockTimePasses() {
        // Shifts every row's stored start back by its life plus one: a lock started at T with life
        // L now starts at T-L-1, so its end already lies in the past. Tests then advance the main
        // looper so the countdown on screen runs out too.
        SQLiteHelper.getInstance(app).getWritableDatabase()
                .execSQL("update otpconfig set passwordLockTime = passwordLockTime - passwordLockLife - 1");
    }

    /** An old-kind token (status 0, HOTP): its seed wrapped with the current safe PIN and the serial. */
    void addOldToken() throws Exception {
        // Counter 7 and length 6; the screen must show the six-digit HOTP of SEED at whatever
        // counter is stored when the check runs.
        Token token = new Token();
        token.setToken(SERIAL);
        token.setTknname("old");
        token.setOtpLen(6);
        token.setAuthnum(7);
        token.setStatus(Constant.OTPTOKEN_OLD_STATUS);
        // The seed goes in as hex, encrypted with the current safe PIN joined to the serial plus
        // the device udid, so checking its code after a PIN change shows the seed is still
        // recovered under the new PIN.
        token.setPubkey(new InitSeedServiceImpl().encryptSeed(OtpHelper.getSafePin(app) + SERIAL,
                OtpHelper.getUdid(app), Codes.hex(SEED)));
        TokenFactory.getTokenInstance(app).insert(token);
    }

    /** The old token's screen shows the code of its current counter (and uses that value up). */
    void assertShowsItsCode() throws Exception {
        // Read before the screen opens, so the expected code uses the counter the screen will
        // show; findTkn with "1=1" takes the one token the tests add.
        int counter = TokenFactory.getTokenInstance(app).findTkn("1=1").getAuthnum();
        // tokenNum and tokenName name the token addOldToken inserted.
        Intent intent = new Intent(app, HotpGenActivity.class)
                .putExtra("tokenNum", SERIAL).putExtra("tokenName", "old").putExtra("mark", "1");
        // The screen's timer is cancelled right after start so no scheduled run changes the code
        // while it is read.
        HotpGenActivity screen = start(HotpGenActivity.class, intent);
        ((Timer) getField(screen, "timer")).cancel();
        assertEquals(Codes.hotp(SEED, counter, 6), text(screen, R.id.vpn_login_otp));
    }

    /** Draws through cells 1-9 (row by row): down at the first, moves through the rest, up at the last. */
    static void draw(LockPatternView grid, int... cells) {
        // Needs a laid-out grid; with width 0 every touch would land on the padding corner.
        assertTrue(grid.getWidth() > 0);
        // Cell size comes from the padded area; a 300 px wide grid with no padding gives w = 100.
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float h = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            // i runs one past the last index so the final event, the UP, repeats the last cell:
            // for {1, 4, 7, 8} it is DOWN at 1, MOVE at 4, 7 and 8, then UP at 8.
            int cell = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Cells run 1 to 9 row by row, so index c = cell - 1 has column c % 3 and row c / 3;
            // cell 5 (index 4) lands at (1.5w, 1.5h) from the padding corner, its centre. All
            // events share one timestamp.
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    grid.getPaddingLeft() + (cell % 3 + 0.5f) * w, grid.getPaddingTop() + (cell / 3 + 0.5f) * h, 0);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets whatever the grid posts after the UP run before the caller checks the result.
        idle();
    }

    /** The main tabs, as a screen the user leaves and comes back to. */
    static ActivityController<CustomMenuTabActivity> mainTabs() {
        // A fresh controller already created, started, resumed and made visible, ready for the
        // lifecycle steps leaveAndReturn drives.
        return Robolectric.buildActivity(CustomMenuTabActivity.class).setup();
    }

    /** Leaves the app from screen for the given seconds and comes back; returns what the return started. */
    Intent leaveAndReturn(ActivityController<? extends Activity> screen, int seconds) {
        // Order matters: earlier starts are drained so the result comes only from the return, the
        // process is marked background before pause/stop and foreground before restart/resume, and
        // the leave time is moved back in between. Returns null if the return started nothing.
        drainStarted();
        inBackground(true);
        screen.pause().stop();
        awayFor(seconds);
        inBackground(false);
        screen.restart().resume();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Marks the app's process as in the background or in front. */
    private void inBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // CACHED stands for background and FOREGROUND for in front; the list holds only this one
        // process, so any check of the running processes finds just this entry.
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /** Moves the recorded leave time back, as if the user had been away that long. */
    void awayFor(int seconds) {
        // The leave time is kept in milliseconds under "starttime"; 120 seconds moves it back by
        // 120000. The long literal keeps the product in long arithmetic.
        SharedPreferences prefs = app.getSharedPreferences("timeoutcheck", 0);
        prefs.edit().putLong("starttime", prefs.getLong("starttime", 0) - seconds * 1000L).commit();
    }

    static void assertStarted(Class<?> expected, Intent intent) {
        // Compares the class name of the intent's component; an intent without an explicit
        // component fails with a null error here.
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
