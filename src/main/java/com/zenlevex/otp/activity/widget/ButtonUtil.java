/*
 * Debounces clicks across the whole process: isFastClick returns true for a call less than 800 ms
 * after the last accepted one. A separate static flag holds a touch-delay switch.
 */
package com.zenlevex.otp.activity.widget;

public class ButtonUtil {
    public static Boolean mOpenTouchEventDelay = false;
    private static long lastClickTime;
    private static int MIN_CLICK_DELAY_TIME = 800;

    public static boolean isFastClick() {
        synchronized (ButtonUtil.class) {
            long time = System.currentTimeMillis();
            // A call is accepted after 800 ms or when the clock moved back. Only accepted calls
            // move lastClickTime.
            if ((time - lastClickTime) >= MIN_CLICK_DELAY_TIME || (time - lastClickTime) <= 0) {
                lastClickTime = time;
                return false;
            }
            return true;
        }
    }

    public static void openTouchDelay(boolean isOpen) {
        mOpenTouchEventDelay = isOpen;
    }
}
