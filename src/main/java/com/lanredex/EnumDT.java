package com.lanredex;

/**
 * SDK enums; each index is the number stored locally (Users.RegType) and sent to the platform.
 */
public class EnumDT {
    //用户类型
    public enum ENUserType {
        /**
         * The numbers are stored in Users.RegType and sent to the platform, so changing or reusing
         * one breaks existing rows.
         */
        UserLogin(1), Guest(2), Facebook(3), Wechat(4);

        public final int index;

        ENUserType(int index) {
            this.index = index;
        }
    }

    //支付方式
    public enum ENPayTypeId {
        Googleplay(1), TokenPay(2);

        public final int index;

        ENPayTypeId(int index) {
            this.index = index;
        }
    }
}
