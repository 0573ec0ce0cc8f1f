/*
 * Detects a change in the device's enrolled fingerprints by comparing a saved signature, the
 * sorted list of enrolled fingerprint ids, with the current one. The signature is saved after a
 * match and checked before a later one. When it differs, disableFingerprintLoginAndSwitchToPin
 * moves the safe's lock type from fingerprint to PIN, forgets the signature and hands over to the
 * PIN login screen.
 */
package com.zenlevex.otp.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.LoginByPinActivity;
import com.zenlevex.otp.entity.OtpSafe;
import com.zenlevex.otp.service.safe.ISafeService;
import com.zenlevex.otp.service.safe.SafeFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 指纹变更检测: remembers which fingerprints were enrolled at the last match, so that a finger added
 * or removed since then turns fingerprint login off.
 */
@SuppressWarnings("deprecation")
public class FingerprintEnrollmentHelper {
	private static final String PREFS = "fingerprint";
	private static final String KEY = "enrollment";

	/**
	 * The signature is the sorted id list's toString: ids 7 and 3 give "[3, 7]". Sorting makes it
	 * independent of the order the platform returns them in, and with no FingerprintManager it is
	 * "[]".
	 */
	private static String currentSignature(Context context) {
		FingerprintManager manager = context.getSystemService(FingerprintManager.class);
		List<Integer> ids = new ArrayList<Integer>();
		if (manager != null) {
			for (Fingerprint fingerprint : manager.getEnrolledFingerprints()) {
				ids.add(fingerprint.getBiometricId());
			}
		}
		Collections.sort(ids);
		return ids.toString();
	}

	/** False while nothing has been saved. */
	public static boolean hasFingerprintEnrollmentChangedSinceLastSave(Context context) {
		String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
		// A device that has lost its fingerprint service reads "[]" here, so it counts as changed
		// whenever a non-empty signature was saved.
		return saved != null && !saved.equals(currentSignature(context));
	}

	public static void saveCurrentEnrollmentSignature(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(KEY, currentSignature(context));
		// commit writes synchronously, so the signature is stored before the caller continues.
		editor.commit();
	}

	/** Fingerprint lock (3) becomes PIN lock (1) and the PIN login screen takes over. */
	public static void disableFingerprintLoginAndSwitchToPin(Activity activity) {
		ISafeService safeService = SafeFactory.getSafeInstance(activity);
		// Only a row with fingerprint lock is rewritten, so a PIN or gesture setting is left as it
		// is.
		OtpSafe safe = safeService.find("1=1");
		if (StrTool.objNotNull(safe) && safe.getSafetype() == 3) {
			safe.setSafetype(1);
			safeService.updateSafeObj(safe);
		}
		// Removing the signature makes the next check report no change until a new save.
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
		ToastTool.showToast(activity, activity.getResources().getString(R.string.fingerprint_changed_use_pin));
		activity.startActivity(new Intent(activity, LoginByPinActivity.class));
		// Finishing this activity keeps Back from returning to the fingerprint screen.
		activity.finish();
	}
}
