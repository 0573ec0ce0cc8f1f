/*
 * Writes a settings switch change through the shared QueryHelper, choosing which setting by
 * matching settingName against two string resources. Turning auto calibration on shows the
 * wifi-only row and stores wifi-only as off; turning it off hides that row and unchecks the wifi
 * toggle.
 */
package com.zenlevex.otp.activity.setting.toggle;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.data.QueryHelper;

/**
 *方法描述：Switch监听
 */
public class ToggleListener implements CompoundButton.OnCheckedChangeListener{

    private Context context;
    private String settingName;
    private QueryHelper helper;
    private RelativeLayout layout_isWifi;
    private ToggleButton toggle_isWifi;

    public ToggleListener(Context context, String settingName, RelativeLayout isWifiLayout, ToggleButton isWifiToggle){
        this.context = context;
        this.settingName = settingName;
        helper = QueryHelper.initInstance(context);
        layout_isWifi = isWifiLayout;
        toggle_isWifi = isWifiToggle;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isOnOff) {
        String autoSet = context.getResources().getString(R.string.set_time_auto_calibration);
        String onlyWifi = context.getResources().getString(R.string.set_time_wifi);
        // The setting is chosen by comparing against localized resource text, so settingName must
        // be that same resource string; any other name changes nothing.
        if(autoSet.equals(settingName)){
            helper.setAutoSet(isOnOff);
            if(isOnOff){
                layout_isWifi.setVisibility(View.VISIBLE);
                // Wifi-only is stored as off whenever auto calibration is switched on, whatever
                // the wifi toggle shows.
                helper.setIsWifiSet(false);
            } else{
                layout_isWifi.setVisibility(View.GONE);
                toggle_isWifi.setChecked(false);
            }
        } else if(onlyWifi.equals(settingName)){
            helper.setIsWifiSet(isOnOff);
        }
    }
}
