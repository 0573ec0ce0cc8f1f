/*
 * Shows the introduction screen once the app starts. It picks a layout by locale and shows the
 * udid in groups of five digits when there is one. It records that the first launch is done and,
 * when privacy has not yet been confirmed, opens a privacy dialog that cannot be dismissed. The
 * activate button sets App.firstLogin and opens CustomMenuTabActivity. The scroll layout reports
 * page changes through OnViewChange, which only updates the tracked page index.
 */
package com.zenlevex.otp.activity.introduct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.CustomDialog;

public class ScrollLayoutActivity extends Activity implements OnViewChangeListener, ScrollListener {
    private ScrollLayout mScrollLayout;

    private Button initActBtn;
    private Boolean flag = true;
    private int count;
    private int currentItem;
    private TextView udidtv;
    private String udidStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // The privacy flag lives in the "OTPMobile" preferences under "app_privacy" and defaults
        // to false, so a fresh install always gets the dialog; setCancelable(false) stops back or
        // an outside touch from skipping it.
        SharedPreferences mSharedPreferences = getSharedPreferences("OTPMobile", Activity.MODE_PRIVATE);
        boolean isConfirmPrivacy = mSharedPreferences.getBoolean("app_privacy",false);
        if (!isConfirmPrivacy){
            CustomDialog dialog = new CustomDialog(this,CustomDialog.AlertType.DIALOG_PRIVACY,this);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void initView() {
        Resources resource=this.getResources();
        String country = getResources().getConfiguration().locale.getCountry();
        // Only the country codes CN and TW choose R.layout.main; every other locale gets main_uk.
        // setContentView must run before the findViewById calls below so that they resolve against
        // the chosen layout.
        if ("CN".equals(country)||"TW".equals(country)){
            setContentView(R.layout.main);
        } else {
            setContentView(R.layout.main_uk);
        }

        mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
        udidtv = findViewById(R.id.init_udid);
        String tip = resource.getString(R.string.main_init_udid_tip);
        udidStr = OtpHelper.getUdid(this);
        if (StrTool.strNotNull(udidStr)) {
            udidtv.setVisibility(View.VISIBLE);
            // 每5位数字插入一个空格，便于阅读
            String formattedUdid = udidStr.replaceAll("\\d{5}(?!$)", "$0 ");
            tip = tip + "\n" + formattedUdid;
            udidtv.setText(tip);
        } else {
            udidtv.setVisibility(View.GONE);
        }
        // firstInit is written as false every time the view is built, and commit() writes it
        // synchronously before the activity continues.
        SharedPreferences mPreferences = getSharedPreferences
                ("isfirst", this.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("firstInit", false);
        editor.commit();

        initActBtn = (Button) findViewById(R.id.btn_activate);
        initActBtn.setOnClickListener(onClick);

        // count is taken after setContentView, so it is the number of pages in the layout and the
        // upper bound that setcurrentPoint accepts.
        count = mScrollLayout.getChildCount();
        currentItem = 0;
        mScrollLayout.SetOnViewChangeListener(this);
    }

    @Override
    public void OnViewChange(int viewIndex) {
        setcurrentPoint(viewIndex);
    }

    private void setcurrentPoint(int curPoint) {
        // Indices outside 0..count-1 and repeats of the current page are ignored. Otherwise only
        // currentItem changes; no view is updated here.
        if (curPoint < 0 || curPoint > count - 1 || currentItem == curPoint) {
            return;
        }
        currentItem = curPoint;
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_activate: {
                    // firstLogin must be set before the next screen resumes, because
                    // BaseActivity.onResume skips forcing the lock while it is true.
                    App.getInstance().firstLogin = true;
                    startActivity(new Intent(getApplicationContext(), CustomMenuTabActivity.class));
                    mScrollLayout.setVisibility(View.GONE);
                    // finish() removes this screen, so back on the next screen cannot return to
                    // the introduction.
                    finish();
                }
                break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    AlertDialog.Builder alertDialog;
    private AlertDialog alertDia;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showPermissions() {

    }
}
