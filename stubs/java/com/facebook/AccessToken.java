// Stand-in for the Facebook SDK's AccessToken (the Facebook sign-in service is not available
// here): the signed-in Facebook user's id and token.
package com.facebook;

public class AccessToken {
    private final String userId;
    private final String token;

    public AccessToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
