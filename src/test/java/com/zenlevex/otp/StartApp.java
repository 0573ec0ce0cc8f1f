/*
 * Drives the app's real launch path under Robolectric with native graphics and records where it
 * ends up. It starts local push, activation and SNTP servers, then resolves the package's launch
 * intent and keeps building whichever activity the previous screen started, for at most five hops.
 * The last screen's view tree and any dialog still showing are printed as text and drawn into one
 * bitmap, which is written as a PNG. The servers are stopped once the image is written.
 */
package com.zenlevex.otp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import otpstub.ActivationServer;
import otpstub.PushServer;
import otpstub.SntpServer;

/**
 * Starts the app as its host does: the stand-in servers first, then the application and the
 * manifest's MAIN/LAUNCHER activity, following the screens it opens. Writes target/start.png and
 * prints the texts of the screen it reaches. Run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Both ports come from system properties with fixed defaults, so a run can move them with
        // -Dpush.port or -Dactivation.port.
        PushServer push = PushServer.start(Integer.getInteger("push.port", 8091));
        ActivationServer activation = ActivationServer.start(Integer.getInteger("activation.port", 8090));
        // The second argument is the offset in seconds the server adds to its answers; 0 means a
        // sync from this run leaves the app's drift at zero.
        SntpServer sntp = SntpServer.start(123, 0);
        System.out.println("push server 127.0.0.1:" + push.port() + ", activation server " + activation.url()
                + ", SNTP 127.0.0.1:" + sntp.port());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Stops as soon as a screen starts nothing, and after five hops at most, so screens that
        // keep redirecting cannot loop forever.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, intent).setup().get();
            // Drains the main looper so work posted during setup, such as a delayed start of the
            // next screen, has run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each hop sees only what the
            // newest screen started.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View root = screen.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size, so it matches what setup measured for
        // the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // Centres the dialog over the screen; for a 1080x1920 root and a 900x600 dialog the
            // offset is (90, 660).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath());
        push.stop();
        activation.stop();
        sntp.stop();
    }

    /**
     * Walks the tree depth first and prints every non-empty TextView, including subclasses such as
     * buttons and edit fields. A view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
