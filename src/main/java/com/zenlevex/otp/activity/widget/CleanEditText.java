/*
 * onTextChanged switches the right compound drawable between the clear icon and nothing, but only
 * while hasFocus, which onFocusChange keeps current. onTouchEvent checks whether a finger release
 * falls inside that icon's padding and empties the field if it does. Every release also removes
 * the icon, so it returns only on the next text change while focused.
 */
package com.zenlevex.otp.activity.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;

/**
 * EditText that shows a clear icon while focused and not empty.
 */
@SuppressLint("AppCompatCustomView")
public class CleanEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Mirrors the view's focus. It is set only by onFocusChange.
     */
    private boolean hasFocus = false;
    private Drawable imgDel;
    private Context context;
    /**
     * X position of the last release, measured from the view's left edge.
     */
    private int xUp = 0;

    public CleanEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CleanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CleanEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        setGravity(Gravity.START);
        setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        // Loaded once and reused each time the icon is shown.
        imgDel = context.getResources().getDrawable(R.drawable.clear_content);
        try {
            // The field starts with no drawables, so the icon first appears after a text change
            // while focused.
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            addListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addListeners() {
        try {
            setOnFocusChangeListener(this);
            addTextChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While unfocused, text changes leave the drawables as they are.
        if (hasFocus) {
            if (TextUtils.isEmpty(s)) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, imgDel, null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                xUp = (int) event.getX();
                // Only a release on the shown icon (the right compound padding) clears the text.
                if (getCompoundDrawables()[2] != null && getWidth() - xUp <= getCompoundPaddingRight()) {
                    if (!TextUtils.isEmpty(getText().toString())) {
                        setText("");
                    }
                }
                // Runs on every release, whether or not the text was cleared.
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The event still reaches EditText, so cursor placement and focus keep working.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            // Only records the focus. Losing focus does not hide an icon already shown.
            this.hasFocus = hasFocus;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
