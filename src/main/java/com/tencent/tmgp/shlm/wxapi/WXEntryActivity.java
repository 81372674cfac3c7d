/*
 * Receives WeChat's callback intent, lets the shared API object in MainActivity dispatch it to
 * onReq or onResp, and closes itself straight away. A successful login is forwarded to
 * MainActivity as an intent with type loginCode and the code in p0.
 */
package com.tencent.tmgp.shlm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tmgp.shlm.MainActivity;

//微信回调入口：登录成功后把code交给MainActivity
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled logins and other response types start nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", "loginCode");
            intent.putExtra("p0", ((SendAuth.Resp) resp).code);
            startActivity(intent);
        }
    }
}
