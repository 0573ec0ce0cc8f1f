/*
 * Robolectric tests of the first-run flow and the main navigation, built on AppTestBase helpers
 * that launch, follow started activities, click and read views. intro() launches MainActivity and
 * follows it to the intro screen; tabs() continues from there by accepting the privacy dialog and
 * pressing activate. Each test therefore replays these steps from a fresh install. Further tests
 * check the two clearable edit-text widgets' clear icon and that each settings row starts its own
 * screen.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.about.TokenInfoActivity;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.introduct.ScrollLayoutActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.main.MainActivity;
import com.zenlevex.otp.activity.setting.SettingActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SetLockTimeActivity;
import com.zenlevex.otp.activity.setting.push.ServerInfoActivity;
import com.zenlevex.otp.activity.setting.time.TimeSetActivity;
import com.zenlevex.otp.activity.widget.CleanEditText;
import com.zenlevex.otp.activity.widget.ClearEditText;

import org.junit.Test;

public class StartTest extends AppTestBase {

    private ScrollLayoutActivity intro() throws Exception {
        MainActivity main = launch();
        return follow(main, ScrollLayoutActivity.class);
    }

    @Test
    public void freshInstallShowsIntroWithUdidAndAsksForPrivacyConsent() throws Exception {
        ScrollLayoutActivity intro = intro();
        String udid = OtpHelper.getUdid(app);
        assertEquals(20, udid.length());
        // Spaces are removed and only the end is compared, so grouping spaces or a leading label
        // on screen do not break the match with the 20-character UDID.
        String shown = text(intro, R.id.init_udid).replace(" ", "");
        assertTrue(shown, shown.endsWith(udid));
        Dialog privacy = latestDialog();
        assertTrue(privacy.isShowing());
        assertNotNull(privacy.findViewById(R.id.btn_privacy_ok));
    }

    private CustomMenuTabActivity tabs() throws Exception {
        ScrollLayoutActivity intro = intro();
        click(latestDialog().findViewById(R.id.btn_privacy_ok));
        // Accepting must be persisted as app_privacy in the OTPMobile preferences before
        // activation is tried.
        assertTrue(app.getSharedPreferences("OTPMobile", 0).getBoolean("app_privacy", false));
        click(intro, R.id.btn_activate);
        return follow(intro, CustomMenuTabActivity.class);
    }

    /**
     * Takes the pager child at the current item's index, which relies on the children being in
     * page order.
     */
    private static View page(CustomMenuTabActivity tabs) {
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        return pager.getChildAt(pager.getCurrentItem());
    }

    @Test
    public void acceptingPrivacyAndActivatingOpensTheTabsOnTheAddPage() throws Exception {
        CustomMenuTabActivity tabs = tabs();
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(page(tabs).findViewById(R.id.bt_test));
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        CustomMenuTabActivity tabs = tabs();
        TabHost host = tabs.getTabHost();
        int[] pageViews = {R.id.bt_test, R.id.token_lv, R.id.safe_rl};
        // Walks the tabs from last to first, so every click moves the pager away from the page it
        // was on, and tab 0, current at start, is checked only after leaving it.
        for (int i = pageViews.length - 1; i >= 0; i--) {
            click(host.getTabWidget().getChildAt(i));
            assertEquals(i, ((ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
            assertNotNull("tab " + i, page(tabs).findViewById(pageViews[i]));
        }
    }

    @Test
    public void clearIconClearsTheFieldAndATapWhereItIsHiddenDoesNot() {
        // The same touch scenario runs on both widget classes, since both must behave alike.
        for (EditText field : new EditText[]{new CleanEditText(app), new ClearEditText(app)}) {
            // The right padding is part of what the widgets use to place the icon at the right
            // edge.
            field.setPadding(0, 0, 20, 0);
            // The widgets install their own focus listener; calling it directly plays the focus
            // gain that shows the icon, which a field with no window would not get.
            field.getOnFocusChangeListener().onFocusChange(field, true);
            field.setText("abc"); // the icon shows
            // A width of 400 puts x=395 inside the icon area at the right edge and x=10 well clear
            // of it.
            field.layout(0, 0, 400, 100);
            release(field, 10); // moves the cursor; the icon hides
            // A tap at the icon's position while the icon is hidden must leave the text alone.
            release(field, 395);
            assertEquals("abc", field.getText().toString());
            // Changing the text shows the icon again, so the same tap now clears the field.
            field.setText("abcd");
            release(field, 395);
            assertEquals("", field.getText().toString());
        }
    }

    /**
     * Only ACTION_UP is sent, at mid-height y=50, because that is the event the widgets act on.
     */
    private static void release(EditText field, float x) {
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 50, 0));
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        SettingActivity settings = start(SettingActivity.class);
        int[] rows = {R.id.safe_rl, R.id.lock_time_rl, R.id.time_rl, R.id.server_rl, R.id.token_info_rl};
        Class<?>[] screens = {SafeOpenHandPwdActivity.class, SetLockTimeActivity.class, TimeSetActivity.class,
                ServerInfoActivity.class, TokenInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            // Each click must start exactly the expected screen; reading the next started intent
            // also removes it, so rows are checked one by one in order.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
