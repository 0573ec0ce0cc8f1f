/*
 * Three empty Robolectric shadows bound by @Implements to TabHost, TabHost.TabSpec and
 * TabActivity. Having no methods of their own, they replace nothing, so the framework code of
 * those classes runs on top of what ShadowViewGroup and ShadowActivityGroup supply.
 */
package com.zenlevex.otp;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows only record tabs; these (named in robolectric.properties)
 * let the framework's TabHost run, so the main tabs have their tab views.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }
}
