/*
 * Carries a channel login's account id, token, timestamp and error text, plus free key/value
 * extras. Setters fill it and getters read it back with no checks.
 */
package com.pellalix.channelagent;

import java.util.HashMap;
import java.util.Map;

/**
 * 渠道登录之后返回给主逻辑的帐号信息
 *
 */
public class LoginData {
    /**
     * The four string fields stay null until their setters run.
     */
    private String accountId;
    private String token;
    private String timeStamp;
    private String error;
    private Map<String, String> customMap = new HashMap<String, String>();

    public void SetAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String GetAccountId() {
        return accountId;
    }

    public void SetToken(String token) {
        this.token = token;
    }

    public String GetToken() {
        return token;
    }

    public void SetTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String GetTimeStamp() {
        return timeStamp;
    }

    public void SetError(String error) {
        this.error = error;
    }

    public String GetError() {
        return error;
    }

    /**
     * Adding a key that already exists replaces its earlier value.
     */
    public void AddCustomMap(String key, String value) {
        customMap.put(key, value);
    }

    /**
     * Returns null for a key that was never added.
     */
    public String GetCustomMap(String key) {
        return customMap.get(key);
    }
}
