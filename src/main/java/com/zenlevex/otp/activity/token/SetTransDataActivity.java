package com.zenlevex.otp.activity.token;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.DialogUtils;

/**
 * 输入交易数据, then shows its signing code in TransSignOtpGenActivity.
 */
public class SetTransDataActivity extends BaseActivity {
	private EditText transDataEt;
	private String tknnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActiveList(this);
		setContentView(R.layout.set_trans_data);
		transDataEt = (EditText) findViewById(R.id.trans_data);
		Bundle b = getIntent().getExtras();
		tknnum = b.getString("tokenNum");
		((TextView) findViewById(R.id.common_first_title_tv)).setText(b.getString("tokenName"));
	}

	public void genSignOtp(View v) {
		String transdata = transDataEt.getText().toString();
		if (!StrTool.strNotNull(transdata)) {
			DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_trans_data_is_not_null));
			return;
		}
		Intent intent = new Intent(this, TransSignOtpGenActivity.class);
		intent.putExtra("tokenNum", tknnum);
		intent.putExtra("transdata", transdata);
		startActivity(intent);
		finish();
	}
}
