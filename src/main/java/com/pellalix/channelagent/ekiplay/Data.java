/*
 * An immutable event carrying a login's user id, sign and user type. All three are set once in the
 * constructor and only read afterwards.
 */
package com.pellalix.channelagent.ekiplay;

import com.lanredex.EnumDT;

/**
 * The EventBus event LoginActivity posts when the SDK login succeeds.
 */
public class Data {
    private final String userId;
    private final String userSign;
    private final EnumDT.ENUserType userType;

    /**
     * Values are stored as given, nulls included.
     */
    public Data(String userId, String userSign, EnumDT.ENUserType userType) {
        this.userId = userId;
        this.userSign = userSign;
        this.userType = userType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserSign() {
        return userSign;
    }

    public EnumDT.ENUserType getUserType() {
        return userType;
    }
}
