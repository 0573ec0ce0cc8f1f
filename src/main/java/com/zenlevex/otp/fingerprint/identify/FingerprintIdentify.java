/*
 * Wraps the platform fingerprint API. startIdentify resets the attempt count and listener and
 * starts one authentication; each non-matching finger uses one attempt, and the last attempt
 * cancels listening and reports onFailed. mCancellationSignal is the shared marker of an
 * authentication in progress: authenticate sets it, and success, cancel, error and a throwing call
 * clear it. resumeIdentify and the error callback both test it, and platform exceptions go to the
 * exception listener and count as failure.
 */
package com.zenlevex.otp.fingerprint.identify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyExceptionListener;
import com.zenlevex.otp.fingerprint.exception.FingerprintIdentifyListener;

/**
 * 指纹识别 over the platform FingerprintManager. It keeps listening after a non-matching finger
 * until maxAvailableTimes are used up, then reports onFailed.
 */
@SuppressWarnings("deprecation")
public class FingerprintIdentify {
	private final FingerprintIdentifyExceptionListener mExceptionListener;
	private FingerprintManager mManager;
	private CancellationSignal mCancellationSignal;
	private FingerprintIdentifyListener mListener;
	private int mMaxAvailableTimes;
	private int mFailedTimes;

	public FingerprintIdentify(Context context, FingerprintIdentifyExceptionListener exceptionListener) {
		mExceptionListener = exceptionListener;
		try {
			// If this throws, mManager stays null, and the enable checks then read it as no
			// hardware.
			mManager = context.getSystemService(FingerprintManager.class);
		} catch (Throwable e) {
			onException(e);
		}
	}

	private void onException(Throwable e) {
		if (mExceptionListener != null) {
			mExceptionListener.onCatchException(e);
		}
	}

	public boolean isHardwareEnable() {
		try {
			return mManager != null && mManager.isHardwareDetected();
		} catch (Throwable e) {
			onException(e);
			return false;
		}
	}

	public boolean isRegisteredFingerprint() {
		try {
			return mManager != null && mManager.hasEnrolledFingerprints();
		} catch (Throwable e) {
			onException(e);
			return false;
		}
	}

	public boolean isFingerprintEnable() {
		return isHardwareEnable() && isRegisteredFingerprint();
	}

	public void startIdentify(int maxAvailableTimes, FingerprintIdentifyListener listener) {
		mMaxAvailableTimes = maxAvailableTimes;
		mFailedTimes = 0;
		mListener = listener;
		if (!isFingerprintEnable()) {
			// Without hardware or an enrolled finger the listener hears onFailed at once, nothing
			// starts, and mCancellationSignal stays null.
			listener.onFailed();
			return;
		}
		authenticate();
	}

	/** Listens again, keeping the attempts already used. */
	public void resumeIdentify() {
		// This does nothing before the first startIdentify, while a session is still listening, or
		// once the attempts are used up. With max 5 and 2 failures it listens again with 3 left.
		if (mListener != null && mCancellationSignal == null && mFailedTimes < mMaxAvailableTimes) {
			authenticate();
		}
	}

	public void cancelIdentify() {
		if (mCancellationSignal != null) {
			CancellationSignal signal = mCancellationSignal;
			// The field is cleared before cancel, so the error the platform reports for this
			// cancel finds null and stays silent.
			mCancellationSignal = null;
			signal.cancel();
		}
	}

	private void authenticate() {
		mCancellationSignal = new CancellationSignal();
		try {
			// No crypto object and a null handler are passed, so the platform delivers callbacks
			// on the main looper.
			mManager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
					mCancellationSignal = null;
					mListener.onSucceed();
				}

				@Override
				public void onAuthenticationFailed() {
					mFailedTimes++;
					// With max 3, the first two misses report onNotMatch(2) and onNotMatch(1), and
					// the third cancels and reports onFailed.
					if (mFailedTimes >= mMaxAvailableTimes) {
						cancelIdentify();
						mListener.onFailed();
					} else {
						mListener.onNotMatch(mMaxAvailableTimes - mFailedTimes);
					}
				}

				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					// An error after our own cancel is expected; any other one (e.g. lockout) ends it,
					// and uses up the attempts so that resumeIdentify does not start it again.
					if (mCancellationSignal != null) {
						mCancellationSignal = null;
						mFailedTimes = mMaxAvailableTimes;
						mListener.onFailed();
					}
				}
			}, null);
		} catch (Throwable e) {
			mCancellationSignal = null;
			// Using up the attempts keeps resumeIdentify from retrying an authentication that
			// could not start.
			mFailedTimes = mMaxAvailableTimes;
			onException(e);
			mListener.onFailed();
		}
	}
}
