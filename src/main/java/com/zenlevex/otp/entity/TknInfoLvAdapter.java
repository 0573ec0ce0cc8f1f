/*
 * Reuses the token list adapter with the info row layout, so the serial goes into otp_token_num
 * instead of otp_token_no.
 */
package com.zenlevex.otp.entity;

import android.content.Context;

import com.zenlevex.otp.activity.R;

import java.util.List;

/**
 * 令牌信息列表: the token list's rows, with the serial in otp_token_num.
 */
public class TknInfoLvAdapter extends TknLvAdapter {

	public TknInfoLvAdapter(Context context, List<Token> list) {
		super(context, list, R.layout.token_info_item, R.id.otp_token_num);
	}
}
