package com.zenlevex.otp.activity.setting.password;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.data.SQLiteHelper;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;
import com.zenlevex.otp.view.CustomDialog;
import com.zenlevex.otp.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置手势密码: the pattern is drawn twice, saved, and becomes the safe password (digits 1-9 row by
 * row) that wraps the token keys.
 */
public class CreateGesturePasswordActivity extends BaseActivity {
	private LockPatternView mLockPatternView;
	private TextView mHeadTextView;
	private List<LockPatternView.Cell> mChosenPattern;
	private ISafeService safeService;

	private final Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		setContentView(R.layout.gesturepassword_create);
		safeService = SafeFactory.getSafeInstance(this);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setTactileFeedbackEnabled(true);
		mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternCleared() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				patternDrawn(pattern);
			}
		});
	}

	private void patternDrawn(List<LockPatternView.Cell> pattern) {
		if (pattern.size() < 4) {
			wrong(R.string.act_hpwd_length_error);
			return;
		}
		if (mChosenPattern == null) {
			mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
			mHeadTextView.setText(R.string.gesture_draw_again);
			mLockPatternView.clearPattern();
		} else if (!mChosenPattern.equals(pattern)) {
			mChosenPattern = null;
			wrong(R.string.gesture_not_same);
		} else {
			save(pattern);
		}
	}

	private void wrong(int resId) {
		mHeadTextView.setText(resId);
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
	}

	private void save(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			sb.append(cell.getRow() * 3 + cell.getColumn() + 1);
		}
		String digits = sb.toString();
		SQLiteDatabase db = SQLiteHelper.getInstance(this).getReadableDatabase();
		try {
			db.beginTransaction();
			OtpSafe safeObj = safeService.find("1=1");
			String oldPin = StrTool.objNotNull(safeObj)
					? OtpHelper.decryptProtecte(this, App.getInstance().safePwdTempConstant)
					: OtpHelper.getRadomPin(this);
			OtpHelper.encryptTknPubkey(oldPin, digits, this); //使用手势密码重新加密种子
			App.getInstance().safePwdTempConstant = OtpHelper.encryProtecte(this, digits);
			if (!StrTool.objNotNull(safeObj)) {
				safeObj = new OtpSafe();
			}
			safeObj.setSafetype(2); //表示设置了手势密码
			safeObj.setSafepwd(digits);
			safeObj.setChecksumkey(OtpHelper.getSafePwdSha1(digits, this));
			safeObj.setQuestion("");
			safeObj.setAnswer("");
			if (safeObj.getId() != 0) {
				safeService.updateSafeObj(safeObj);
			} else {
				safeService.save(safeObj);
			}
			App.getInstance().getLockPatternUtils().saveLockPattern(pattern);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			ToastTool.showToast(this, getResources().getString(R.string.act_set_pin_error));
			return;
		} finally {
			db.endTransaction();
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null && "1".equals(extras.getString("forward_mark"))) {
			// 忘记手势密码后重设: back to the main tabs afterwards, as after a PIN reset
			SharedPreferences.Editor editor = getSharedPreferences("closemark", Context.MODE_PRIVATE).edit();
			editor.putInt("closemark", 3);
			editor.commit();
		}
		ToastTool.showToast(this, getResources().getString(R.string.gesture_saved));
		CustomDialog dialog = new CustomDialog(this, CustomDialog.AlertType.DIALOG_HAND_PWD);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
