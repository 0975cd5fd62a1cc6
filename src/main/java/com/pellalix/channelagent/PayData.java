/*
 * Carries a payment result to the listener's onPay, pairing the session details and any error with
 * the PayRequest that started the payment. All fields start null, and setters store values as
 * given.
 */
package com.pellalix.channelagent;

/**
 * sdk支付回调之后返回的信息对象，该对象主要用于传递sdk需要的相关信息
 *
 */
public class PayData {
    private String sessionId;
    private String timeStamp;
    private String userData;
    /**
     * Holds the same request object that was passed in, so changes made through either reference
     * are seen by both.
     */
    private PayRequest payRequest;
    private String error;

    public void SetSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String GetSessionId() {
        return sessionId;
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

    public void SetUserData(String data) {
        this.userData = data;
    }

    public String GetUserData() {
        return userData;
    }

    public void SetPayRequest(PayRequest data) {
        this.payRequest = data;
    }

    public PayRequest GetPayRequest() {
        return payRequest;
    }
};
