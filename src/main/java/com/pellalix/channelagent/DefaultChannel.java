/*
 * Fallback channel used when no channel class can be resolved, so most operations do nothing.
 * Login reports an error with placeholder account entries through the asynchronous login callback.
 * The back key raises an exit request while still letting the activity handle the key.
 */
package com.pellalix.channelagent;

/**
 * 默认的渠道，用于找不到渠道的时候，生成的默认渠道
 *
 */
final class DefaultChannel extends Accessor {
    @Override
    public String AgentId() {
        return "dev";
    }

    @Override
    public void Init() {
    }

    @Override
    public void Login() {
        LoginData data = new LoginData();
        data.SetError(null);
        data.SetError("No channel implementation");
        data.AddCustomMap("Token2", " DefaultChannel Token2");
        data.AddCustomMap("AccountType", " DefaultChannel AccountType");
        data.AddCustomMap("FcmFlag", " DefaultChannel FcmFlag");
        data.AddCustomMap("CurrencyType", "0");
        LoginCallBack(data);
    }

    @Override
    public boolean onExitPressed() {
        // Returns false after requesting exit, so MainActivity still passes the back key to the
        // superclass.
        doExit();
        return false;
    }

    @Override
    public void Logout() {
    }

    @Override
    public void Charge(String productId, String websiteId, int count) {
    }

    @Override
    public void Pay(PayRequest data) {
    }

    @Override
    public void OnUserInfoGet(UserInfo data) {
    }

    @Override
    public boolean SDKHasUpdateVoid() {
        return false;
    }

    @Override
    public void FacebookActive(String isSuccess) {
    }
};
