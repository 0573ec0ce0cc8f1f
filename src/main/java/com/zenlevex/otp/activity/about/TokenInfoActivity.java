/*
 * Lists every stored token and opens a detail screen for the tapped token's type. initView queries
 * all records (the where clause 1=1 matches every row), shows a hint only when the list is empty,
 * and binds the list to TknInfoLvAdapter. The click listener reads the tapped row's name and token
 * number back from its text views, reloads the record by that number and resolves its type. It
 * then hands the two strings to showTknInfo, which picks the activity and passes them on as
 * extras.
 */
package com.zenlevex.otp.activity.about;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.TknInfoLvAdapter;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Description: Token信息LIst列表
 */
public class TokenInfoActivity extends BaseActivity {

    TknInfoLvAdapter adpat;
    private ListView lv;
    private TextView tknNameTv, tokenTv, selTInfoDescTv;
    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    /**
     * After initView this is not null, because a null or empty query result is replaced with an
     * empty list before it reaches the adapter.
     */
    private List<Token> tknList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);

        initView();
    }

    private void initView() {
        setContentView(R.layout.token_info_list);
        selTInfoDescTv = (TextView) findViewById(R.id.sel_tkn_info_desc);
        tknList = tokenService.select("1=1");
        if (!StrTool.listNotNull(tknList)) {
            // The hint text is set only in this branch; when tokens exist the hint view is hidden
            // instead.
            tknList = new ArrayList<Token>();
            selTInfoDescTv.setText(getResources().getString(R.string.act_no_add_tkn_tip));
        } else {
            selTInfoDescTv.setVisibility(View.GONE);
        }

        adpat = new TknInfoLvAdapter(this, tknList);
        lv = (ListView) findViewById(R.id.token_lv);
        lv.setAdapter(adpat);
        lv.setOnItemClickListener(itemListener);

    }

    //点击后token详细详情的listener
    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The token number is taken from the row's displayed text, so the adapter must put it
            // in the otp_token_num view. It is trimmed before the lookup.
            tknNameTv = (TextView) v.findViewById(R.id.name);
            String name = tknNameTv.getText().toString().trim();
            tokenTv = (TextView) v.findViewById(R.id.otp_token_num);
            String tokenNum = tokenTv.getText().toString().trim();


            // The number is escaped as a quoted SQL literal before it is joined into the where
            // clause.
            String sql = "token=" + DatabaseUtils.sqlEscapeString(tokenNum);
            Token tkn = tokenService.findTkn(sql);
            // If the record has gone, a toast is shown and no detail screen opens.
            if (!StrTool.objNotNull(tkn))
            {
                ToastTool.showToast(TokenInfoActivity.this,getResources().getString(R.string.act_get_token_info_error));
                return ;
            }
            
            // New tokens keep their type in the native store, not in the type column.
            int type = tkn.getType();
            // For old-status records the stored type is used as is. Otherwise the native library
            // is asked, using the record's activation code and password.
            if (tkn.getStatus() != Constant.OTPTOKEN_OLD_STATUS) {
                OTPMInt rval = new OTPMInt();
                OTPMobileAPI.getTokenAttr(tkn.getActCode(), tkn.getActPwd(), Constant.OTPM_TOKEN_ATTR_TYPE, rval);
                type = rval.value;
            }
            showTknInfo(tokenNum, name, type);
        }
    };

    public void showTknInfo(String tokenNum, String tokenName, int tknType) {
        // Both extras are set, but the three detail screens shown read only tokenNum.
        Bundle b = new Bundle();
        b.putString("tokenNum", tokenNum);
        b.putString("tokenName", tokenName);
        Intent it = null;
        // token type codes: 0 HOTP, 1/25 TOTP, 2/24 challenge-response
        if (tknType == 0)
        {
            it = new Intent(this, AboutHotpTknActivity.class);
        }
        else if (tknType == 1 || tknType == 25)
        {
            it = new Intent(this, AboutTotpTknActivity.class);
        }
        else if (tknType == 2 || tknType == 24)
        {
            it = new Intent(this, AboutCrTknActivity.class);
        }
        // A type code outside the listed ones leaves the intent null, so the tap does nothing.
        if (it == null)
        {
            return;
        }
        it.putExtras(b);
        startActivity(it);
    }

    @Override
    public void back(View v) {
        // Closes the list screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
