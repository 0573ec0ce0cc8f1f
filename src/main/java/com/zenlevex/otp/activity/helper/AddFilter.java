package com.zenlevex.otp.activity.helper;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.zenlevex.otp.utils.ToastTool;

/**
 * @Description: Add the button the edittext restrictions
 * @ClassName: AddFilter 
 */
public class AddFilter implements InputFilter{
	/**
	 * @param mContext:Context
	 * @param editText:enter the box
	 * @param max_length:maximum length
	 * @param err_msg:error message
	 */
	public static void lengthFilter(final Context mContext,EditText editText,final int max_length,final String err_msg){
		// setFilters replaces every filter already on the EditText, so calling this and
		// setEditTextInhibitInputSpace on one field keeps only the last one.
		editText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(max_length) {
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				CharSequence s = "";
				/*
				 * Special treatment for Chinese languages and numbers
				 * Chinese represents two letters
				 */
				int destNum = getCharacterNum(dest.toString()) - getCharacterNum(dest.subSequence(dstart, dend).toString());
				int sourceNum = getCharacterNum(source.toString());
				// The count is weighted: dest "ab" (2) plus source "中文" (2 chars + 2 wide = 4)
				// makes 6. With max_length 5, the whole insertion is rejected and err_msg is
				// shown. The range dstart..dend of dest that source replaces is not counted.
				if(destNum+sourceNum > max_length){
					s = "";
					ToastTool.showToast(mContext, err_msg);
				} else {
					s = source;
				}
				return s;
			}

		}
		});
	}
	/**
	 * @param mContext:content
	 * @param editText:enter the box
	 * @Description: Blocks entering a single space into the EditText
	 */
	public static void setEditTextInhibitInputSpace(Context mContext,EditText editText){
		editText.setFilters(new InputFilter[] { new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Only an insertion that is exactly one space is dropped. Pasted text such as "a
				// b" is kept, and returning null keeps source as typed.
				if (" ".equals(source.toString())) {
					return "";
				}
				return null;
			}
		} });
	}
	/**
	 * @Description: Special treatment for Chinese languages and numbers
	 * Chinese represents two letters
	 * The numbers and Chinese characters
	 * @param res
	 * @return
	 */
	public static int getCharacterNum(String res) {
		if(res != null && !("").equals(res)) {
			return res.length() + getChineseNum(res);
		}
		return 0;
	}
	/**
	 * @Description: Counts characters that do not fit in a single byte
	 * @param s
	 * @return
	 */
	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// A character that changes when cast to a byte is a wide (e.g. Chinese) character
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Returning null accepts all input unchanged.
		return null;
	}

}
