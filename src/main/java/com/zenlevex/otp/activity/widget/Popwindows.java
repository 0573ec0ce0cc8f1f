/*
 * Builds a bottom-sheet popup offering alternative login actions, showing only the rows that fit
 * the given login type. The constructor inflates the layout, hides the irrelevant text and icon
 * pairs, then routes the option clicks to the caller's listener. Cancel and taps above the content
 * panel dismiss the window. Window sizing, background and animation are set only when a listener
 * is supplied.
 */
package com.zenlevex.otp.activity.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.utils.StrTool;

/**
 * Each option is a text view paired with an icon, and the two are always hidden together so no
 * orphaned icon remains.
 */
public class Popwindows extends PopupWindow {

    private View mView;
    private TextView login_fingerprint, forget_hpwd, loginByPin, cancel, forget_PIN;
    private ImageView fingerprint_iv, forgethpwd_iv, pin_iv, forgetPIN_iv;
    private Activity mContext;

    public Popwindows(Activity context, View.OnClickListener itemsOnClick, String loginType) {
        super(context);
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = inflater.inflate(R.layout.popupwindows_page, null);
        loginByPin = (TextView) mView.findViewById(R.id.loginPin);
        login_fingerprint = (TextView) mView.findViewById(R.id.login_fingerprint);
        forget_PIN = (TextView) mView.findViewById(R.id.forget_pin);
        forget_hpwd = (TextView) mView.findViewById(R.id.forget_hpwd);
        cancel = (TextView) mView.findViewById(R.id.cancel);
        pin_iv = (ImageView) mView.findViewById(R.id.pin_IV);
        fingerprint_iv = (ImageView) mView.findViewById(R.id.fingerprint_iv);
        forgetPIN_iv = (ImageView) mView.findViewById(R.id.forgetPIN_iv);
        forgethpwd_iv = (ImageView) mView.findViewById(R.id.forgethpwd_iv);

        // A loginType matching none of the three constants hides nothing, so every option row
        // stays visible.
        if (StrTool.strEquals(Constant.LOGIN_BY_PIN, loginType)) {
            // goto pin login
            login_fingerprint.setVisibility(View.GONE);
            fingerprint_iv.setVisibility(View.GONE);
            forget_PIN.setVisibility(View.GONE);
            forgetPIN_iv.setVisibility(View.GONE);
            forget_hpwd.setVisibility(View.GONE);
            forgethpwd_iv.setVisibility(View.GONE);
        } else if (StrTool.strEquals(Constant.LOGIN_BY_FINGERPRINT, loginType)) {
            loginByPin.setVisibility(View.GONE);
            pin_iv.setVisibility(View.GONE);
            // The fingerprint row is kept only when getOtpSafeType returns 3; any other value
            // hides it alongside the PIN row.
            if (QueryHelper.initInstance(mContext).getOtpSafeType() != 3) {
                login_fingerprint.setVisibility(View.GONE);
                fingerprint_iv.setVisibility(View.GONE);
            }
            forget_hpwd.setVisibility(View.GONE);
            forgethpwd_iv.setVisibility(View.GONE);
        } else if (StrTool.strEquals(Constant.LOGIN_BY_HPWD, loginType)) {
            loginByPin.setVisibility(View.GONE);
            pin_iv.setVisibility(View.GONE);
            login_fingerprint.setVisibility(View.GONE);
            fingerprint_iv.setVisibility(View.GONE);
            forget_PIN.setVisibility(View.GONE);
            forgetPIN_iv.setVisibility(View.GONE);
        }
        // When itemsOnClick is null, none of the setup below runs, so no listeners, content view
        // or window attributes are applied.
        if (StrTool.objNotNull(itemsOnClick)) {
            loginByPin.setOnClickListener(itemsOnClick);
            login_fingerprint.setOnClickListener(itemsOnClick);
            forget_PIN.setOnClickListener(itemsOnClick);
            forget_hpwd.setOnClickListener(itemsOnClick);

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The root view covers the whole popup area, and this listener decides dismissal by
            // comparing the touch position with the panel's top edge.
            mView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    // For example, if pop_layout's top is 400 and the finger lifts at y = 120, the
                    // touch fell above the panel and the popup closes.
                    int height = mView.findViewById(R.id.pop_layout).getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height) {
                            dismiss();
                        }
                    }
                    // Returning true consumes every touch event, including those inside the panel
                    // area that do not dismiss.
                    return true;
                }
            });

            this.setContentView(mView);
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable together with outside-touchable lets touches outside the window close it
            // and gives the popup key focus.
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            // A semi-opaque black ARGB fill; a background drawable is also what lets outside
            // touches reach the window.
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            this.setBackgroundDrawable(dw);
            this.setAnimationStyle(R.style.AnimBottom);

            // 软键盘不会挡着popupwindow
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

}
