/*
 * Binds a list of Token objects to list rows, writing each token's name and serial into two
 * TextViews of the row layout. The public constructor fixes the default layout and serial view,
 * subclasses pass their own through the protected one, and getView reuses a recycled row when it
 * is given one.
 */
package com.zenlevex.otp.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;

import java.util.List;

/**
 * 令牌列表: each row shows the token's name and serial.
 */
public class TknLvAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<Token> list;
	private final int rowLayout;
	private final int serialId;

	public TknLvAdapter(Context context, List<Token> list) {
		this(context, list, R.layout.token_item, R.id.otp_token_no);
	}

	/** Rows of rowLayout, the serial in the TextView serialId. */
	protected TknLvAdapter(Context context, List<Token> list, int rowLayout, int serialId) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.rowLayout = rowLayout;
		this.serialId = serialId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here instead of throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated without being attached to the parent, because the list view adds
			// the returned row itself.
			convertView = inflater.inflate(rowLayout, parent, false);
		}
		Token token = list.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(token.getTknname());
		((TextView) convertView.findViewById(serialId)).setText(token.getToken());
		return convertView;
	}
}
