/*
 * Receives WeChat callbacks by handing the incoming intent to the WeChat API held by a
 * GMWeixinAPI, which dispatches to onReq or onResp. Requests are ignored, and each response is
 * passed to GMWeixinAPI.LoginCallback.
 */
package com.pellalix.channelagent.ekiplay.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.lanredex.sdk.GMWeixinAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    private GMWeixinAPI _gmwxAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        _gmwxAPI = new GMWeixinAPI(this);
        _gmwxAPI.getWXAPI().handleIntent(getIntent(), this);
    }
    

    public void onReq(BaseReq req) {
    	
    }

    public void onResp(BaseResp resp) {
    	_gmwxAPI.LoginCallback(resp);
    }
}
