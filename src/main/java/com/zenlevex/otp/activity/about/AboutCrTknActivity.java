/*
 * Shows the details of one challenge-response token picked on the token list screen. onCreate
 * registers the activity with the App instance and then calls initView. initView finds the token
 * by the tokenNum extra and takes its OTP length, interval and expiry, either from the stored
 * record or from the native OTP library. It then writes these, with the token's name, number and a
 * fixed type label, into the layout's text views. Nothing is reloaded after creation, so the
 * screen keeps the values read then.
 */
package com.zenlevex.otp.activity.about;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.main.App;
import com.zenlevex.otp.activity.main.BaseActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.DateTool;
import com.zenlevex.otp.utils.StrTool;
import com.zenlevex.otp.utils.ToastTool;

public class AboutCrTknActivity extends BaseActivity
{    
    
    TextView tknView,validateView,titleView,tkntypeView,tknlenView,tknintervalView;
    
    private ITokenService tokenService=TokenFactory.getTokenInstance(this);
    
    /**
     * Set by initView, and stays null when no record matches the token number.
     */
    Token token=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        App.getInstance().addActiveList(this);
        
        initView();
    }

    private void initView()
    {
        setContentView(R.layout.about_token_cr_page);
        tknView=(TextView)findViewById(R.id.tkn_num);
        validateView=(TextView)findViewById(R.id.tkn_validate);
        titleView=(TextView)findViewById(R.id.tkn_info_title_tv);
        tkntypeView=(TextView)findViewById(R.id.tkn_type);
        tknlenView=(TextView)findViewById(R.id.tkn_length);
        tknintervalView=(TextView)findViewById(R.id.tkn_interval);
        String tknum = getIntent().getExtras().getString("tokenNum");
        // The number is quoted and escaped as an SQL literal before it is joined into the where
        // clause. String.valueOf first turns a missing extra into the text null.
        String sql = "token=" + DatabaseUtils.sqlEscapeString(String.valueOf(tknum));
        token=tokenService.findTkn(sql);
        // With no matching record a toast is shown and the views keep their layout defaults; the
        // activity stays open.
        if (!StrTool.objNotNull(token))
        {
            ToastTool.showToast(AboutCrTknActivity.this,getResources().getString(R.string.act_get_token_info_error));
            return ;
        }
        
        int otplen=0,expiretime=0,intervaltime=0;
        String typestr=getResources().getString(R.string.about_tokne_type_cr);

        // Records with the old status carry their attributes in their own fields. Any other status
        // reads them from the native store, keyed by the activation code and password.
        if(token.getStatus()==Constant.OTPTOKEN_OLD_STATUS){
            otplen=token.getOtpLen();
            intervaltime=token.getIntervaltime();
            expiretime=token.getValiddate();
        }else{
            //read token attr
            String uid=token.getActCode();
            String pwd=token.getActPwd();
            OTPMInt result=new OTPMInt();
            // One OTPMInt is shared by the three calls, so each value is copied out right after
            // its call, before the next call overwrites it.
            OTPMobileAPI.getTokenAttr(uid, pwd, Constant.OTPM_TOKEN_ATTR_OTPLEN, result);
            otplen=result.value;
            OTPMobileAPI.getTokenAttr(uid, pwd, Constant.OTPM_TOKEN_ATTR_INTERVAL, result);
            intervaltime=result.value;         
            OTPMobileAPI.getTokenAttr(uid, pwd, Constant.OTPM_TOKEN_ATTR_EXPIRE, result);
            expiretime=result.value;
        }
                
        tknView.setText(token.getToken());
        validateView.setText(DateTool.dateToStr(expiretime, true));
        titleView.setText(token.getTknname());
        tknlenView.setText(String.valueOf(otplen));
        tknintervalView.setText(String.valueOf(intervaltime));
        tkntypeView.setText(typestr);
    }

    @Override
    public void back(View v)
    {
        // Closes this screen, returning to the previous one in the back stack.
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
