/*
 * Shows an alert titled act_important with a single OK button that just dismisses it. The
 * isFinishing check keeps the dialog off a window that is going away.
 */
package com.zenlevex.otp.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenlevex.otp.activity.R;

/**
 * 提示对话框
 */
public class DialogUtils {

	/** A message with an OK button; nothing is shown once the activity is finishing. */
	public static void showMsgDialog(Activity activity, String msg) {
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.act_important).setMessage(msg)
				.setPositiveButton(R.string.btn_OK, null).show();
	}
}
