/*
 * End-to-end tests of the app's protection settings, each starting from a fresh install at the
 * main tabs. A test sets a protection up through the settings screens, then restarts or leaves and
 * returns. It then checks that the right lock screen appears, that wrong entries count down
 * retries and lock out, and that changing or turning the protection off lands in the expected
 * state. Stored state is read back through QueryHelper and SafeFactory, and the old token's code
 * is rechecked after each change of PIN or gesture.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.LockScreenCheckPinActivity;
import com.zenlevex.otp.activity.main.LoginByFingerprintActivity;
import com.zenlevex.otp.activity.main.LoginByPinActivity;
import com.zenlevex.otp.activity.main.UnlockGesturePasswordActivity;
import com.zenlevex.otp.activity.setting.SettingActivity;
import com.zenlevex.otp.activity.setting.password.CheckAnserActivity;
import com.zenlevex.otp.activity.setting.password.CreateFingerActivity;
import com.zenlevex.otp.activity.setting.password.CreateGesturePasswordActivity;
import com.zenlevex.otp.activity.setting.password.ResetPinActivity;
import com.zenlevex.otp.activity.setting.password.SafeModifyPinActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SafeQuestionActivity;
import com.zenlevex.otp.activity.setting.password.SetLockTimeActivity;
import com.zenlevex.otp.activity.setting.password.SetOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SetUnLockActivity;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.view.LockPatternView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** PIN, gesture, fingerprint, security question, re-lock and lockout, from the settings tab or the start. */
public class SecurityJobsTest extends SecurityJobsBase {
    /**
     * Cells 1 to 9 row by row: L_SHAPE runs down the left column and on to 8, while Z_SHAPE is the
     * top row, the diagonal through 5 and the bottom row. The two differ, so each serves as the
     * wrong pattern for the other.
     */
    private static final int[] L_SHAPE = {1, 4, 7, 8};
    private static final int[] Z_SHAPE = {1, 2, 3, 5, 7, 8, 9};

    /**
     * The stored protection type; the tests expect 0 once PIN and gesture are off, and 1 while
     * only the PIN remains after fingerprint is off.
     */
    private int safeType() {
        return QueryHelper.initInstance(app).getOtpSafeType();
    }

    /**
     * The single safe record, read with a match-all condition.
     */
    private OtpSafe safe() {
        return SafeFactory.getSafeInstance(app).find("1=1");
    }

    /**
     * Position 0 of the array is the none-chosen entry, so real questions start at 1.
     */
    private String question(int position) {
        return app.getResources().getStringArray(R.array.questions)[position];
    }

    @Test
    public void pinCreatedInSettingsIsAskedAtNextStartWithRetriesAndLockout() throws Exception {
        // PIN creation: length and match checks, then the lock at the next start with its retries,
        // one-minute lockout and release.
        SafeOpenHandPwdActivity hub = hub(tabs());
        tap(hub, R.string.safe_pin);
        SafePinCodeActivity page = follow(hub, SafePinCodeActivity.class);
        // A three-digit PIN is refused for its length.
        type(page, R.id.set_first_pin, "123");
        type(page, R.id.set_confirm_pin, "123");
        click(page, R.id.createPin);
        assertEquals(string(R.string.act_input_new_pin_len_err), latestToast());
        // Four digits pass the length rule but differ from the confirmation.
        type(page, R.id.set_first_pin, "1234");
        type(page, R.id.set_confirm_pin, "1243");
        click(page, R.id.createPin);
        assertEquals(string(R.string.act_two_pin_not_consistent), latestToast());
        // Only the confirmation is retyped; the first field still holds 1234.
        type(page, R.id.set_confirm_pin, "1234");
        click(page, R.id.createPin);
        // Creation shows the set-question prompt; declining it returns to the hub, which then
        // shows the PIN as on.
        assertTrue(latestDialog().isShowing());
        declineQuestion(R.id.is_set_safe, R.id.btn_set_safe_ques);
        hub = follow(page, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_open), text(hub, R.id.pin_tv));

        // With a PIN set, the next start opens the PIN login.
        LoginByPinActivity login = follow(restart(), LoginByPinActivity.class);
        // Five tries in all: wrong entries 1 to 4 report 4, 3, 2 and 1 left, and the fifth locks.
        for (int left = 4; left >= 1; left--) {
            wrongPin(login);
            assertEquals(retriesLeft(left), latestToast());
        }
        wrongPin(login);
        // The first lockout is one minute, shown in the tip as 1 plus the minute unit, while the
        // countdown counts it as 60 seconds.
        assertEquals(string(R.string.act_pwd_error_limit_tip).replace("$minutes", "1" + string(R.string.set_minute)),
                latestToast());
        assertTrue(login.findViewById(R.id.lock_time_show).isShown());
        assertCountdown(login, 60, R.string.act_second_retry);
        // While locked, the login button takes no clicks.
        assertFalse(login.findViewById(R.id.pin_login_btn).isClickable());
        // The lock start is moved back, then 63 seconds of looper time let the 60-second countdown
        // run out with a margin and make the button clickable again.
        lockTimePasses();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
        assertTrue(login.findViewById(R.id.pin_login_btn).isClickable());
        // The right PIN after the lockout leads into the tabs.
        type(login, R.id.loginPin, "1234");
        click(login, R.id.pin_login_btn);
        follow(login, CustomMenuTabActivity.class);
    }

    @Test
    public void changingAndDisablingThePinKeepsOldTokenCodes() throws Exception {
        SafeOpenHandPwdActivity hub = hub(tabs());
        // The token is added before any PIN exists; its code must hold through creating, changing
        // and removing the PIN.
        addOldToken();
        assertShowsItsCode();
        hub = createPin(hub, "1234");
        assertShowsItsCode();

        tap(hub, R.string.safe_pin);
        SafePinCodeActivity page = follow(hub, SafePinCodeActivity.class);
        tap(page, R.string.pin_modify);
        Dialog check = latestDialog();
        // A wrong old PIN in the check dialog costs a retry, and the count shows inside the dialog
        // rather than as a toast.
        typeIn(check, R.id.check_old_pin, "9999");
        click(check.findViewById(R.id.btn_check_pin));
        assertEquals(retriesLeft(4), text(check, R.id.message_info));
        // Retyping in the same dialog: the right PIN leads to the modify page.
        typeIn(check, R.id.check_old_pin, "1234");
        click(check.findViewById(R.id.btn_check_pin));
        SafeModifyPinActivity modify = follow(page, SafeModifyPinActivity.class);
        type(modify, R.id.new_pin, "5678");
        type(modify, R.id.conf_new_pin, "5678");
        click(modify, R.id.modifyPin);
        declineQuestion(R.id.is_set_safe, R.id.btn_set_safe_ques);
        page = follow(modify, SafePinCodeActivity.class);
        // The stored checksum key is the form getSafePwdSha1 gives for the new PIN.
        assertEquals(OtpHelper.getSafePwdSha1("5678", app), safe().getChecksumkey());
        assertShowsItsCode();

        // Disabling asks for the current PIN in the same check dialog; afterwards the hub shows
        // off and the type is 0.
        tap(page, R.string.pin_disable);
        check = latestDialog();
        typeIn(check, R.id.check_old_pin, "5678");
        click(check.findViewById(R.id.btn_check_pin));
        hub = follow(page, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_off), text(hub, R.id.pin_tv));
        assertEquals(0, safeType());
        assertShowsItsCode();
    }

    /** Draws a new gesture twice on the create screen and declines the question prompt. */
    private void createGesture(CreateGesturePasswordActivity create, int... cells) throws Exception {
        // After the first draw the screen asks for the same pattern again; the matching second
        // draw ends in the question prompt, declined with the gesture prompt's own ids.
        LockPatternView grid = create.findViewById(R.id.gesturepwd_create_lockview);
        draw(grid, cells);
        assertEquals(string(R.string.gesture_draw_again), text(create, R.id.gesturepwd_create_text));
        draw(grid, cells);
        declineQuestion(R.id.cb_set, R.id.btnOk_hand_pwd);
    }

    private static LockPatternView grid(UnlockGesturePasswordActivity unlock) {
        return unlock.findViewById(R.id.gesturepwd_unlock_lockview);
    }

    @Test
    public void gestureIsCreatedUnlocksTheStartAndReturnsAndIsChangedAndDisabled() throws Exception {
        SafeOpenHandPwdActivity hub = hub(tabs());
        addOldToken();
        tap(hub, R.string.safe_gesture);
        CreateGesturePasswordActivity create = follow(hub, CreateGesturePasswordActivity.class);
        LockPatternView grid = create.findViewById(R.id.gesturepwd_create_lockview);
        // Three cells are too few, while the four-cell L is long enough.
        draw(grid, 1, 2, 3);
        assertEquals(string(R.string.act_hpwd_length_error), text(create, R.id.gesturepwd_create_text));
        // The first draw sets L and the Z that follows does not match, which starts creation over,
        // so the next draw counts as a first draw again.
        draw(grid, L_SHAPE);
        draw(grid, Z_SHAPE);
        assertEquals(string(R.string.gesture_not_same), text(create, R.id.gesturepwd_create_text));
        createGesture(create, L_SHAPE);
        hub = follow(create, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_open), text(hub, R.id.hand_tv));
        assertShowsItsCode();
        // The lock time defaults to 60 seconds (the lock time setting shows 60), so a 60-second
        // absence from the tabs brings up the gesture lock on return.
        Intent lock = leaveAndReturn(mainTabs(), 60);
        assertStarted(UnlockGesturePasswordActivity.class, lock);
        assertEquals("5", lock.getStringExtra("checkpwd_mark"));
        UnlockGesturePasswordActivity unlock = start(UnlockGesturePasswordActivity.class, lock);
        draw(grid(unlock), L_SHAPE);
        // The right pattern finishes the unlock screen, leaving the tabs behind it.
        assertTrue(unlock.isFinishing());

        // At a fresh start the gesture screen comes first; one wrong pattern leaves 4 tries.
        unlock = follow(restart(), UnlockGesturePasswordActivity.class);
        draw(grid(unlock), Z_SHAPE);
        assertEquals(retriesLeft(4), latestToast());
        draw(grid(unlock), L_SHAPE);
        assertEquals(string(R.string.act_unlock_success), latestToast());

        hub = hub(follow(unlock, CustomMenuTabActivity.class));
        tap(hub, R.string.safe_gesture);
        SetOpenHandPwdActivity gesture = follow(hub, SetOpenHandPwdActivity.class);
        // Changing takes the old pattern first, then a new one drawn twice.
        tap(gesture, R.string.gesture_modify);
        unlock = follow(gesture, UnlockGesturePasswordActivity.class);
        draw(grid(unlock), L_SHAPE);
        create = follow(unlock, CreateGesturePasswordActivity.class);
        createGesture(create, Z_SHAPE);
        gesture = follow(create, SetOpenHandPwdActivity.class);
        assertShowsItsCode();

        // After the change L is wrong and Z is right; a wrong draw on the disable path also costs
        // a try.
        tap(gesture, R.string.gesture_disable);
        unlock = follow(gesture, UnlockGesturePasswordActivity.class);
        draw(grid(unlock), L_SHAPE);
        assertEquals(retriesLeft(4), latestToast());
        draw(grid(unlock), Z_SHAPE);
        hub = follow(unlock, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_off), text(hub, R.id.hand_tv));
        // Type 0, since no PIN was ever set in this test.
        assertEquals(0, safeType());
        assertShowsItsCode();
    }

    @Test
    public void fingerprintTurnedOnUnlocksTheStartFallsBackToThePinYieldsToAChangedEnrollmentAndTurnsOff() throws Exception {
        // Shadow sensor with hardware present and one enrolled fingerprint; the enrolled count is
        // raised later to fake a changed enrollment.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Fingerprint needs a PIN already set, and turning it on asks for that PIN in the check
        // dialog.
        SafeOpenHandPwdActivity hub = createPin(hub(tabs()), "1234");
        tap(hub, R.string.safe_fingerprint);
        Dialog check = latestDialog();
        typeIn(check, R.id.check_old_pin, "1234");
        click(check.findViewById(R.id.btn_check_pin));
        CreateFingerActivity finger = follow(hub, CreateFingerActivity.class);
        tap(finger, R.string.fp_turn_on);
        // Turning on waits for one authentication; a success switches it on and returns to the
        // hub.
        sensor.authenticationSucceeds();
        idle();
        hub = follow(finger, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_open), text(hub, R.id.fingerprint_tv));
        // On return after the 60-second default absence, the fingerprint login is started.
        assertStarted(LoginByFingerprintActivity.class,
                leaveAndReturn(mainTabs(), 60));

        LoginByFingerprintActivity login = follow(restart(), LoginByFingerprintActivity.class);
        sensor.authenticationSucceeds();
        idle();
        follow(login, CustomMenuTabActivity.class);

        login = follow(restart(), LoginByFingerprintActivity.class);
        // Misses 1 to 4 each show the recognition error; the fifth gives up on the fingerprint and
        // falls back to the PIN login.
        for (int miss = 1; miss < 5; miss++) {
            sensor.authenticationFails();
            assertEquals(string(R.string.fingerprint_recognition_error), latestToast());
        }
        sensor.authenticationFails();
        assertEquals(string(R.string.act_check_fingerprint_error), latestToast());
        follow(login, LoginByPinActivity.class);

        // Two enrolled fingerprints instead of one: the next start sees the change, tells the user
        // to use the PIN, turns the fingerprint off and leaves type 1 with the PIN still in force.
        sensor.setDefaultFingerprints(2);
        login = follow(restart(), LoginByFingerprintActivity.class);
        assertEquals(string(R.string.fingerprint_changed_use_pin), latestToast());
        assertEquals(1, safeType());
        LoginByPinActivity pin = follow(login, LoginByPinActivity.class);
        type(pin, R.id.loginPin, "1234");
        click(pin, R.id.pin_login_btn);

        hub = hub(follow(pin, CustomMenuTabActivity.class));
        assertEquals(string(R.string.set_off), text(hub, R.id.fingerprint_tv));
        // Turning it on again works as the first time did.
        tap(hub, R.string.safe_fingerprint);
        check = latestDialog();
        typeIn(check, R.id.check_old_pin, "1234");
        click(check.findViewById(R.id.btn_check_pin));
        finger = follow(hub, CreateFingerActivity.class);
        tap(finger, R.string.fp_turn_on);
        sensor.authenticationSucceeds();
        idle();
        hub = follow(finger, SafeOpenHandPwdActivity.class);
        tap(hub, R.string.safe_fingerprint);
        finger = follow(hub, CreateFingerActivity.class);
        // Turning off asks for the PIN, and the type stays 1 since the PIN remains.
        tap(finger, R.string.fp_turn_off);
        check = latestDialog();
        typeIn(check, R.id.check_old_pin, "1234");
        click(check.findViewById(R.id.btn_check_pin));
        hub = follow(finger, SafeOpenHandPwdActivity.class);
        assertEquals(string(R.string.set_off), text(hub, R.id.fingerprint_tv));
        assertEquals(1, safeType());
    }

    @Test
    public void securityQuestionIsSetAfterThePinAndModifiedWithItsAnswer() throws Exception {
        SafeOpenHandPwdActivity hub = hub(tabs());
        SafePinCodeActivity page = newPin(hub, "1234");
        // OK with the box left as it comes goes to the question screen instead of back.
        click(latestDialog().findViewById(R.id.btn_set_safe_ques));
        SafeQuestionActivity question = follow(page, SafeQuestionActivity.class);
        // Position 0 means no question chosen and is refused even with an answer.
        saveQuestion(question, 0, "rex");
        assertEquals(string(R.string.set_question_select), latestMessage());
        // An answer of a single space counts as empty.
        saveQuestion(question, 3, " ");
        assertEquals(string(R.string.act_answer_is_not_null), latestMessage());
        saveQuestion(question, 3, "rex");
        hub = follow(question, SafeOpenHandPwdActivity.class);
        // The stored question is the text of the chosen array entry.
        assertEquals(question(3), safe().getQuestion());

        tap(hub, R.string.safe_pin);
        page = follow(hub, SafePinCodeActivity.class);
        // Changing the question first asks for the current answer in a dialog that shows the
        // question.
        tap(page, R.string.ques_modify);
        Dialog check = latestDialog();
        assertEquals(question(3), text(check, R.id.check_safe_ques_name));
        typeIn(check, R.id.check_safe_ques_answer, "cat");
        click(check.findViewById(R.id.mbtnOk));
        assertEquals(string(R.string.act_answer_is_error), latestToast());
        typeIn(check, R.id.check_safe_ques_answer, "rex");
        click(check.findViewById(R.id.mbtnOk));
        question = follow(page, SafeQuestionActivity.class);
        saveQuestion(question, 1, "hill school");
        follow(question, SafePinCodeActivity.class);
        assertEquals(question(1), safe().getQuestion());
        // The answer is stored in the form encryptSafePwd gives, not as typed.
        assertEquals(OtpHelper.encryptSafePwd("hill school", app), safe().getAnswer());
    }

    /** On the PIN login screen: "more", then "forgot PIN" in the popup. */
    private CheckAnserActivity forgotPin(LoginByPinActivity login) throws Exception {
        // The forgot-PIN entry lives in a popup opened by "more", reached through the latest popup
        // window the app showed.
        click(login, R.id.more);
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.forget_pin));
        return follow(login, CheckAnserActivity.class);
    }

    private void answer(CheckAnserActivity screen, String answer) throws Exception {
        type(screen, R.id.check_answer, answer);
        tap(screen, R.string.btn_OK);
    }

    @Test
    public void forgottenPinIsResetWithTheAnswerWrongAnswersLockAndAForgottenAnswerWipes() throws Exception {
        SafeOpenHandPwdActivity hub = hub(tabs());
        addOldToken();
        SafePinCodeActivity page = newPin(hub, "1234");
        click(latestDialog().findViewById(R.id.btn_set_safe_ques));
        // Question 2 is set right after the PIN is created.
        saveQuestion(follow(page, SafeQuestionActivity.class), 2, "Li");

        LoginByPinActivity login = follow(restart(), LoginByPinActivity.class);
        CheckAnserActivity check = forgotPin(login);
        assertEquals(question(2), text(check, R.id.check_question));
        // Wrong answers 1 to 4 each report an error; the fifth locks answering.
        for (int wrong = 1; wrong < 5; wrong++) {
            answer(check, "Wang");
            assertEquals(string(R.string.act_answer_is_error), latestToast());
        }
        answer(check, "Wang");
        assertEquals(string(R.string.act_answer_err_lock_tip), latestToast());
        // While locked, even the right answer is refused with the lock tip.
        answer(check, "Li");
        assertEquals(string(R.string.act_answer_err_lock_tip), latestToast());
        // Moving answerLockTime back by Constant.ANSWER_LOCK_TIME, passed as a bound argument,
        // makes the lock count as over, so the next answer is checked.
        SQLiteHelper.getInstance(app).getWritableDatabase().execSQL(
                "update otpconfig set answerLockTime = answerLockTime - ?", new Object[]{Constant.ANSWER_LOCK_TIME});
        answer(check, "Li");
        ResetPinActivity reset = follow(check, ResetPinActivity.class);
        // Reset takes the new PIN twice, then offers the question prompt again and the question is
        // set anew.
        type(reset, R.id.re_new_pin, "4321");
        type(reset, R.id.re_conf_new_pin, "4321");
        click(reset, R.id.resetPin);
        click(latestDialog().findViewById(R.id.btn_set_safe_ques));
        SafeQuestionActivity question = follow(reset, SafeQuestionActivity.class);
        saveQuestion(question, 2, "Li");
        follow(question, CustomMenuTabActivity.class);
        // The old token still yields its code under the reset PIN.
        assertShowsItsCode();

        login = follow(restart(), LoginByPinActivity.class);
        type(login, R.id.loginPin, "4321");
        click(login, R.id.pin_login_btn);
        follow(login, CustomMenuTabActivity.class);

        // Forgetting the answer and confirming wipes everything: type 0, no tokens left, and the
        // next start goes straight to the tabs.
        check = forgotPin(follow(restart(), LoginByPinActivity.class));
        tap(check, R.string.forget_answer);
        click(latestDialog().findViewById(R.id.btn_go_on));
        follow(check, CustomMenuTabActivity.class);
        assertEquals(0, safeType());
        assertNull(OtpHelper.tokenList(app));
        follow(restart(), CustomMenuTabActivity.class);
    }

    @Test
    public void forgottenGestureIsDrawnAnewAfterTheRightAnswer() throws Exception {
        SafeOpenHandPwdActivity hub = hub(tabs());
        addOldToken();
        tap(hub, R.string.safe_gesture);
        CreateGesturePasswordActivity create = follow(hub, CreateGesturePasswordActivity.class);
        draw(create.findViewById(R.id.gesturepwd_create_lockview), L_SHAPE);
        draw(create.findViewById(R.id.gesturepwd_create_lockview), L_SHAPE);
        // OK with the box as it comes leads to the question screen.
        click(latestDialog().findViewById(R.id.btnOk_hand_pwd));
        SafeQuestionActivity question = follow(create, SafeQuestionActivity.class);
        saveQuestion(question, 1, "hill school");
        follow(question, SafeOpenHandPwdActivity.class);

        UnlockGesturePasswordActivity unlock = follow(restart(), UnlockGesturePasswordActivity.class);
        // The forgot entry sits in the popup opened by moreTV.
        click(unlock, R.id.moreTV);
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.forget_hpwd));
        CheckAnserActivity check = follow(unlock, CheckAnserActivity.class);
        // The right answer leads straight to drawing a new gesture; the new Z then unlocks the
        // next start.
        answer(check, "hill school");
        create = follow(check, CreateGesturePasswordActivity.class);
        createGesture(create, Z_SHAPE);
        follow(create, CustomMenuTabActivity.class);
        assertShowsItsCode();

        unlock = follow(restart(), UnlockGesturePasswordActivity.class);
        draw(grid(unlock), Z_SHAPE);
        follow(unlock, CustomMenuTabActivity.class);
    }

    @Test
    public void returnAfterTheAutoLockTimeoutShowsTheLockScreenAndAShorterAbsenceDoesNot() throws Exception {
        CustomMenuTabActivity tabs = tabs();
        createPin(hub(tabs), "1234");
        SettingActivity settings = settings(tabs);
        click(settings, R.id.lock_time_rl);
        SetLockTimeActivity lockTime = follow(settings, SetLockTimeActivity.class);
        // The lock time shows its default of 60.
        assertEquals("60", text(lockTime, R.id.lock_time_et));
        // 601 is refused with the range message; 120 is then saved, and the screen closes.
        type(lockTime, R.id.lock_time_et, "601");
        tap(lockTime, R.string.btn_save);
        assertEquals(string(R.string.set_checkpwd_time_len), latestMessage());
        type(lockTime, R.id.lock_time_et, "120");
        tap(lockTime, R.string.btn_save);
        assertEquals(string(R.string.set_lock_success), latestToast());
        assertTrue(lockTime.isFinishing());

        // One controller for both absences: 115 seconds is short of the 120-second lock time and
        // starts nothing, while 120 seconds reaches it and starts the PIN lock screen.
        ActivityController<CustomMenuTabActivity> screen = mainTabs();
        assertNull(leaveAndReturn(screen, 115));
        Intent lock = leaveAndReturn(screen, 120);
        assertStarted(LockScreenCheckPinActivity.class, lock);
        // The tabs are paused as they would be behind the lock screen.
        screen.pause();
        LockScreenCheckPinActivity pin = start(LockScreenCheckPinActivity.class, lock);
        type(pin, R.id.lock_screen_pin_et, "1234");
        tap(pin, R.string.btn_unlock);
        assertTrue(pin.isFinishing());
        // Starts from the unlock are dropped; resuming the tabs afterwards must start nothing,
        // since the session is unlocked.
        drainStarted();
        screen.resume();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Second path: the screen turning off and on with 120 seconds between, instead of the
        // process going to the background, also brings up the lock screen on resume.
        screen.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        awayFor(120);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        screen.resume();
        idle();
        assertStarted(LockScreenCheckPinActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private SetUnLockActivity policy(SafeOpenHandPwdActivity hub) throws Exception {
        tap(hub, R.string.safe_pin);
        SafePinCodeActivity page = follow(hub, SafePinCodeActivity.class);
        tap(page, R.string.lock_policy);
        return follow(page, SetUnLockActivity.class);
    }

    /**
     * Fills $minutes with the number and the unit text, for example lockedFor("30",
     * R.string.set_seconds) for the custom 30-second lock.
     */
    private String lockedFor(String time, int unit) {
        return string(R.string.act_pwd_error_limit_tip).replace("$minutes", time + string(unit));
    }

    @Test
    public void customLockoutPolicyRulesTheNextWrongPinsAndTurningItOffRestoresTheEscalatingDefault() throws Exception {
        // The custom policy page sits under the PIN page of the hub.
        SetUnLockActivity policy = policy(createPin(hub(tabs()), "1234"));
        click(policy, R.id.toggle_custom_set);
        // Zero allowed attempts is refused.
        type(policy, R.id.set_max_time, "0");
        type(policy, R.id.set_lock_otp, "30");
        click(policy, R.id.set_lock_btn);
        assertEquals(string(R.string.act_setunlock_maxtimes_tip), latestMessage());
        type(policy, R.id.set_max_time, "2");
        // 86401 seconds, one more than a day, is refused; 30 is then accepted.
        type(policy, R.id.set_lock_otp, "86401");
        click(policy, R.id.set_lock_btn);
        assertEquals(string(R.string.act_setunlock_lockseconds_tip), latestMessage());
        type(policy, R.id.set_lock_otp, "30");
        click(policy, R.id.set_lock_btn);
        assertEquals(string(R.string.set_lock_success), latestToast());

        // With 2 attempts allowed, the first wrong PIN leaves 1 and the second locks for 30
        // seconds.
        LoginByPinActivity login = follow(restart(), LoginByPinActivity.class);
        wrongPin(login);
        assertEquals(retriesLeft(1), latestToast());
        wrongPin(login);
        assertEquals(lockedFor("30", R.string.set_seconds), latestToast());
        assertCountdown(login, 30, R.string.act_second_retry);
        // The lock start is moved back, and 33 seconds of looper time pass the 30-second
        // countdown.
        lockTimePasses();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
        type(login, R.id.loginPin, "1234");
        click(login, R.id.pin_login_btn);

        // The saved values show again when the policy page reopens; toggling custom off restores
        // the default.
        policy = policy(hub(follow(login, CustomMenuTabActivity.class)));
        assertEquals("2", text(policy, R.id.set_max_time));
        assertEquals("30", text(policy, R.id.set_lock_otp));
        click(policy, R.id.toggle_custom_set);
        login = follow(restart(), LoginByPinActivity.class);
        // Default rule again: four counted misses, then a one-minute lock on the fifth.
        for (int left = 4; left >= 1; left--) {
            wrongPin(login);
            assertEquals(retriesLeft(left), latestToast());
        }
        wrongPin(login);
        assertEquals(lockedFor("1", R.string.set_minute), latestToast());
        lockTimePasses();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63));
        // After the first lock runs out, five more misses lock again, this time for 5 minutes, and
        // the countdown now shows minutes.
        for (int wrong = 1; wrong <= 5; wrong++) {
            wrongPin(login);
        }
        assertEquals(lockedFor("5", R.string.set_minute), latestToast());
        assertCountdown(login, 5, R.string.act_minutes_retry);
    }
}
