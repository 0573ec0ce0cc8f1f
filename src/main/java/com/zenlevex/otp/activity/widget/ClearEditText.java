/*
 * Text field with the same clear-icon behaviour as CleanEditText: onTextChanged shows the icon
 * while the field is focused and not empty, and a release on it empties the field. It also refuses
 * paste through its context menu. onFocusChange keeps hasFocus current for the text watcher, and
 * each release in onTouchEvent hides the icon again.
 */
package com.zenlevex.otp.activity.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.utils.StrTool;

/**
 * 带有删除按钮的
 */

@SuppressLint("AppCompatCustomView")
public class ClearEditText extends EditText implements
        TextWatcher, View.OnFocusChangeListener {

    private boolean hasFocus = false;
    private Drawable imgDel;
    private Context context;
    /**
     * X position of the last release, measured from the view's left edge.
     */
    private int xUp = 0;
    /**
     * Platform id of the Paste context-menu item, matched in onTextContextMenuItem.
     */
    private static final int ID_PASTE = android.R.id.paste;

    public ClearEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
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
                // The right compound padding, while the icon shows; a release inside it clears
                // any text.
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

    /**
     * Returns false without calling EditText for the Paste item and for the item whose resource
     * name is android:id/clipboard, so the text stays unchanged. Every other item, such as copy or
     * select all, is handled by EditText as usual.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String resName = getResources().getResourceName(id);
        if (id == ID_PASTE) {
            return false;
        } else if (StrTool.strEquals(resName, "android:id/clipboard")) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
