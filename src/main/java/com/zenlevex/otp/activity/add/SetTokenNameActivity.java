/*
 * Lets the user name the token whose number arrives in the "tokenNum" extra, after activation. The
 * field is prefilled with that number. ok rejects an empty name, and a changed name that another
 * token already uses, then saves the name. If the "isSetPIN" extra is true, ok stores that flag in
 * the "setPin" preferences and opens SafePinCodeActivity for a first PIN when getOtpSafeType
 * returns Constant.number_0; otherwise it goes to CustomMenuTabActivity. Back leads to either the
 * tab screen or AddActivity, depending on helper.getIsTabAddTkn().
 */
package com.zenlevex.otp.activity.add;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.AddFilter;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.activity.main.CustomMenuTabActivity;
import com.zenlevex.otp.activity.setting.password.SafePinCodeActivity;
import com.zenlevex.otp.activity.widget.ButtonUtil;
import com.zenlevex.otp.data.QueryHelper;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.view.DialogUtils;

/**
 *  手工激活完成设置令牌名称的界面，扫码激活完成设置令牌名称的界面
 *  
 **/
public class SetTokenNameActivity extends BaseActivity{

    private static final String wear_path = "/wear_only";
    private static final int keycounter = 10;
    private static final int keylength = 24;
    /**
     * The token number that identifies the row to rename; saveTknName uses it as the key.
     */
    private String tknnum = "";
    private String tknName = "";
    private EditText tknNameEt;
    private Button btnok;
    private ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private QueryHelper helper;

    /**
     * 是否设置PIN的标记
     */
    private boolean isSetPIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        this.initView();
    }

    private void initView(){
        this.setContentView(R.layout.set_token_name);
        this.helper = QueryHelper.initInstance(this);
        this.tknNameEt = (EditText) this.findViewById(R.id.token_name);
        this.btnok = (Button) this.findViewById(R.id.btn_ok);
        // The starting intent must carry extras with a non-null "tokenNum"; "isSetPIN" defaults to
        // false when it is absent.
        Bundle bundle = this.getIntent().getExtras();
        this.tknnum = bundle.getString("tokenNum");
        this.isSetPIN = getIntent().getExtras().getBoolean("isSetPIN",false);
        this.tknNameEt.setText(this.tknnum);
        this.tknNameEt.setSelection(this.tknnum.length());
        // Token names are limited to 32 characters, and a tip is shown when the limit is reached.
        AddFilter.lengthFilter(this, this.tknNameEt, 32, getResources().getString(R.string.act_tkn_name_length_tip));
    }

    public void ok(View view){
        if (ButtonUtil.isFastClick()) {
            return;
        }
        this.tknName = this.tknNameEt.getText().toString();
        if(!StrTool.strNotNull(this.tknName)){
            DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_input_tkn_name));
            return;
        }
        // The uniqueness lookup runs only when the name differs from the token number, so keeping
        // the default name skips it.
        if(!StrTool.strEquals(tknnum, tknName)){
            // Single quotes are doubled so that the typed name stays inside the SQL string
            // literal.
            String where = "tknname='" + this.tknName.replace("'", "''") + "'";
            if(StrTool.objNotNull(this.tokenService.findTkn(where))){
                DialogUtils.showMsgDialog(this, getResources().getString(R.string.act_tkn_name_is_exist));
                return;
            }
        }
        this.tokenService.saveTknName(this.tknName, this.tknnum);
        if(!this.isSetPIN){
            Intent intent = new Intent(SetTokenNameActivity.this,CustomMenuTabActivity.class);
            startActivity(intent);
            finish();
        }else{
            //保存设置PIN标记
            SharedPreferences.Editor editor = getSharedPreferences("setPin",MODE_PRIVATE).edit();
            editor.putBoolean("pinState",this.isSetPIN);
            editor.commit();
            // A safe type equal to Constant.number_0 sends the user to set a first PIN, with
            // "firstSetPin" set to true; any other value goes straight to the tab screen.
            int otpSafeType = QueryHelper.initInstance(this).getOtpSafeType();
            if (otpSafeType == Constant.number_0) {
                Intent intent = new Intent(SetTokenNameActivity.this,SafePinCodeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("firstSetPin", true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(SetTokenNameActivity.this,CustomMenuTabActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key gets special handling; any other key goes straight to the default
        // handling.
        switch (keyCode) {
            //点击返回按钮
            case KeyEvent.KEYCODE_BACK :
                // A value of 1 returns to the tab screen; any other value reopens AddActivity.
                if(this.helper.getIsTabAddTkn() == 1) {
                    Intent intent = new Intent(SetTokenNameActivity.this,CustomMenuTabActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(SetTokenNameActivity.this,AddActivity.class));
                }
                finish();
                break;
        }
        // The default handling still runs for back, after this screen has already called finish().
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
