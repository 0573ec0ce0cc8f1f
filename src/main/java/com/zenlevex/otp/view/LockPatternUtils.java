/*
 * Stores a drawn pattern only as the hex SHA-1 of its cell sequence in private preferences. A
 * later pattern is checked by hashing it the same way and comparing the two strings.
 */
package com.zenlevex.otp.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlevex.otp.alg.util.AlgHelper;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

import java.util.List;

/**
 * 手势密码存取: keeps the SHA-1 of the saved pattern; checkPattern accepts exactly that pattern.
 */
public class LockPatternUtils {
	private static final String PREFS = "lockpattern";
	private static final String KEY = "pattern";
	private final SharedPreferences preferences;

	public LockPatternUtils(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		preferences.edit().putString(KEY, hash(pattern)).commit();
	}

	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = preferences.getString(KEY, null);
		// With no saved pattern, a null pattern or an empty one the check fails, so an empty draw
		// never matches.
		return saved != null && pattern != null && !pattern.isEmpty() && saved.equals(hash(pattern));
	}

	private static String hash(List<LockPatternView.Cell> pattern) {
		byte[] in = new byte[pattern.size()];
		for (int i = 0; i < in.length; i++) {
			// Each cell becomes one byte, row * 3 + column, from 0 to 8. The top row drawn left to
			// right gives 0, 1, 2, so order matters and a reversed stroke hashes differently.
			in[i] = (byte) (pattern.get(i).getRow() * 3 + pattern.get(i).getColumn());
		}
		Digest digest = new SHA1Digest();
		byte[] out = new byte[digest.getDigestSize()];
		digest.update(in, 0, in.length);
		digest.doFinal(out, 0);
		return AlgHelper.bytesToHexs(out);
	}
}
