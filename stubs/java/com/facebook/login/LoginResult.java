// Stand-in for the Facebook SDK's LoginResult (the Facebook sign-in service is not available
// here): what a successful sign-in hands back.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
