/*
 * Encrypts and decrypts with AES one 16-byte block at a time, each block on its own with no
 * chaining, so equal plaintext blocks give equal ciphertext blocks. Encryption always adds 1 to 16
 * padding bytes, each holding the pad count, and decryption drops as many bytes as its final byte
 * names.
 */
package com.zenlevex.otp.alg.wrapper;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import com.zenlevex.otp.alg.base.params.KeyParameter;
import com.zenlevex.otp.alg.util.AlgHelper;

public class OTPAes {

	/**
	 * 进行AES加密
	 * 
	 * @param keybtArr
	 *            密钥
	 * @param source
	 *            明文
	 * @return 密文
	 */
	public static byte[] aesEncrypt(byte[] keybtArr, byte[] source) {
		KeyParameter aesKey = new KeyParameter(keybtArr);
		BlockCipher engine = new AESEngine();
		engine.init(true, aesKey);

		int bsize = engine.getBlockSize();
		byte[] btpadText = new byte[bsize];
		int secrettextlen = 0;
		int i;
		int prod;
		int j;
		int extraText;
		// Input that fills whole blocks still gets a full extra block of sixteen bytes valued 16,
		// so 32 input bytes give 48 output bytes.
		if (source.length % bsize == 0) {
			prod = source.length / bsize;
			secrettextlen = source.length + bsize;
			extraText = 0;
			for (j = extraText; j < bsize; j++) {
				btpadText[j] = (byte) bsize;
			}
		} else {
			prod = (source.length) / bsize;
			// Rounds up to whole blocks: with 20 input bytes, prod is 1 and the output is 32
			// bytes, where the 4 leftover bytes start the last block and 12 bytes of value 12 fill
			// it.
			secrettextlen = (source.length + bsize - 1) / bsize * bsize;

			extraText = source.length - prod * bsize;
			i = prod * bsize;
			for (j = 0; j < extraText; j++) {
				btpadText[j] = source[i++];
			}
			int nLenup = bsize - extraText;
			for (; j < bsize; j++) {
				btpadText[j] = (byte) nLenup;
			}
		}

		// proc
		byte[] btSecretText;
		btSecretText = new byte[secrettextlen];

		int offset = 0;
		for (i = 0; i < prod; i++) {
			offset = i * bsize;
			engine.processBlock(source, offset, btSecretText, offset);
		}

		offset = prod * bsize;

		// final
		engine.processBlock(btpadText, 0, btSecretText, offset);

		// res
		return btSecretText;
	}

	/**
	 * 进行AES解密
	 * 
	 * @param keybtArr
	 *            密钥
	 * @param secrettext
	 *            密文
	 * @return 明文
	 */
	public static byte[] aesDecrypt(byte[] keybtArr, byte[] secrettext) {
		KeyParameter aesKey = new KeyParameter(keybtArr);
		BlockCipher engine = new AESEngine();
		engine.init(false, aesKey);

		int bsize = engine.getBlockSize();
		int secrettextlen = secrettext.length;
		// A length that is not a whole number of blocks cannot come from aesEncrypt, so null is
		// returned instead of decrypting a partial block.
		if (secrettextlen % bsize != 0) {
			return null;
		}

		// process
		byte[] plaintext;
		plaintext = new byte[secrettextlen];

		int offset = 0;
		for (int i = 0; i < secrettextlen / bsize; i++) {
			offset = i * bsize;
			engine.processBlock(secrettext, offset, plaintext, offset);
		}

		// The last decrypted byte is the pad length; a value outside 1 to 16 makes the method
		// return null rather than cut the wrong amount.
		byte btDecLen = plaintext[secrettextlen - 1];
		if (btDecLen < 1 || btDecLen > bsize) {
			return null;
		}
		int plainlen = secrettextlen - btDecLen;
		byte[] btResArr = new byte[plainlen];

		System.arraycopy(plaintext, 0, btResArr, 0, plainlen);
		// res
		return btResArr;
	}

	public static void main(String args[]) {
		// The 48 hex digits give a 24-byte key and the 40-digit input gives 20 bytes, so the
		// printout shows 32 ciphertext bytes and then 20 recovered bytes.
		String key = "303132333435363738393031323334353637383930313233";
		String intext = "3031323334353637383930313233343536373839";
		byte[] keybtArr = AlgHelper.hexStringToBytes(key);
		byte[] intextbtarr = AlgHelper.hexStringToBytes(intext);
		byte[] outbtarr;
		outbtarr = OTPAes.aesEncrypt(keybtArr, intextbtarr);
		System.out.println(outbtarr.length);
		for (int i = 0; i < outbtarr.length; i++) {
			System.out.print(outbtarr[i]);
			System.out.print(" ");
		}
		System.out.println();
		byte[] tarr;
		tarr = OTPAes.aesDecrypt(keybtArr, outbtarr);
		System.out.println(tarr.length);
		for (int i = 0; i < tarr.length; i++) {
			System.out.print(tarr[i]);
			System.out.print(" ");
		}
		System.out.println();
	}
}
