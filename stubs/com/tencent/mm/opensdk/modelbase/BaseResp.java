// Stand-in for the WeChat OpenSDK (a sign-in and payment service, not rebuilt here): members this app calls only.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
    }
}
