/*
 * Sets up every Robolectric test of the app and gives it short helpers for driving activities the
 * way a user would. Before each test it clears the app's static singletons and saved activity
 * references, rebuilds the database helper on that test's Application, and routes one SDK-sandbox
 * feature flag off. Tests start screens with start() or launch(), act through click() and type(),
 * and check results with text(), latestToast() and latestDialog(). Work that runs on background
 * threads and posts back to the main looper is observed through waitFor(), which pumps the looper
 * between polls.
 */
package com.zenlevex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.LoginByFingerprintActivity;
import com.zenlevex.otp.activity.main.MainActivity;
import com.zenlevex.otp.activity.setting.password.CreateFingerActivity;
import com.zenlevex.otp.activity.setting.password.SafeOpenHandPwdActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.setting.password.SetOpenHandPwdActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.data.SQLiteHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as its host: a fresh application per test, with the app's
 * process-wide singletons cleared so each test starts from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set again by freshInstall before every test, so it is never carried over from an earlier
     * test; subclasses use it for preferences, strings and service factories.
     */
    protected Application app;

    /**
     * JUnit runs this before each subclass test. The flag is wrapped first, then the singletons
     * are cleared and rebuilt, then the UI guards and static activity references are reset.
     */
    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalActivityManager (the main tabs) starts activities through ActivityThread, which asks
        // the SDK sandbox about them when this flag is on; Robolectric's host has no SDK sandbox.
        FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        // A proxy installed by an earlier test is left as it is, so proxies never wrap one
        // another.
        if (!Proxy.isProxyClass(flags.getClass())) {
            // The proxy returns false for sandboxActivitySdkBasedContext without calling the
            // original object; every other flag call goes to the saved object. It casts each
            // result to Boolean, so it relies on every FeatureFlags method returning boolean.
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                    FeatureFlags.class.getClassLoader(), new Class<?>[]{FeatureFlags.class},
                    (proxy, method, args) -> !method.getName().equals("sandboxActivitySdkBasedContext")
                            && (Boolean) method.invoke(flags, args)));
        }
        // Nulling both singletons makes the next access build new ones on this test's Application,
        // instead of reusing helpers tied to the previous test's context and database.
        setStatic(SQLiteHelper.class, "instance", null);
        setStatic(QueryHelper.class, "helper", null);
        QueryHelper.initInstance(app); // as App.onCreate does, now on this test's database
        // Without this reset, a click time left by the previous test could make the double-tap
        // guard swallow this test's first tap.
        setStatic(ButtonUtil.class, "lastClickTime", 0L);
        // These static references point at activities from earlier tests. Clearing them keeps a
        // finished activity from being reached through them.
        SafePinCodeActivity.pinActivity = null;
        SafeOpenHandPwdActivity.safeActivity = null;
        SetOpenHandPwdActivity.hPwdActivity = null;
        CreateFingerActivity.fingerActivity = null;
        LoginByFingerprintActivity.loginActivity = null;
    }

    /**
     * Looks only at fields declared on cls itself, not on its superclasses, and throws
     * NoSuchFieldException if the name is absent. Passing null as the target means the field must
     * be static.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks up the field on the object's runtime class only, so a field declared in a superclass
     * is not found.
     */
    protected static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Runs the tasks that are due on the main looper now, so posted UI updates, lifecycle steps
     * and toasts take effect before the next assertion.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (background threads post back to it). */
    protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Wall-clock deadline of 15 s. Polls are 50 ms apart, so a condition that becomes true
        // after about 120 ms returns on the third or fourth check.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so the condition is always tried
            // at least once, even when the thread was slow to get here.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible. The
        // idle() that follows runs whatever those callbacks posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** Starts the activity that from asked for, which must be of class expected. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // This takes the intent off the shadow's queue, so a second follow on the same activity
        // sees the next started activity, not the same one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        // Compares class names because the intent names its target only by component.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /** A tap, as a user makes it: not within the app's 800 ms double-tap guard. */
    protected static void click(View view) throws Exception {
        // The reset happens on every call, so two click() calls in a row both get through the
        // guard.
        setStatic(ButtonUtil.class, "lastClickTime", 0L);
        // performClick calls the listener at once; idle() then runs anything the listener posted,
        // such as dialogs or toasts.
        view.performClick();
        idle();
    }

    protected static void click(Activity activity, int id) throws Exception {
        click(activity.findViewById(id));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Assumes the view with this id is a TextView (EditText qualifies) and exists; otherwise the
     * cast or the call throws.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        // Runs the looper first so a toast that was posted but not yet shown is counted.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    /**
     * Launches the app from its MAIN/LAUNCHER intent. Where the device reports root, the warning
     * screen is passed with "continue".
     */
    protected MainActivity launch() throws Exception {
        // The package manager resolves the manifest's MAIN/LAUNCHER activity, so MainActivity
        // receives the same intent a home-screen start would give it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = start(MainActivity.class, intent);
        View rootCheck = main.findViewById(R.id.root_cb);
        // The warning is handled only when its checkbox is actually shown and MainActivity has not
        // already started another screen. peekNextStartedActivity leaves the queue untouched, so a
        // later follow() still sees that screen.
        if (rootCheck != null && rootCheck.isShown() && shadowOf(main).peekNextStartedActivity() == null) {
            // continu is the activity's own handler for that screen, called directly with the
            // checkbox view.
            main.continu(rootCheck);
            idle();
        }
        return main;
    }
}
