/*
 * Holds the fields a channel fills in to report a currency query result through the listener's
 * onCharge. Every string field starts empty except the error, which stays null until set, so
 * callers can tell an unset error from an empty one. Extra values go into an ordered list of
 * dynamic parameters.
 */
package com.pellalix.channelagent;

import java.util.ArrayList;

/**
 * Sdk查询货币时返回的信息对象，该对象主要用于传递Sdk需要的相关信息
 *
 */
public class ChargeData {
    /**
     * Setters store whatever they are given, including null, so these empty defaults last only
     * until overwritten.
     */
    private String sessionId = "";
    private String sessionType = "";
    private String openId = "";
    private String openKey = "";
    private String payToken = "";
    private String pf = "";
    private String pfKey = "";
    private String url = "";
    private String timeStamp = "";
    private String orderId = "";
    private String productId = "";
    private String error;
    /**
     * Keeps insertion order and accepts duplicates.
     */
    private ArrayList<String> dynamicParams = new ArrayList<String>();

    public void SetSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String GetSessionId() {
        return sessionId;
    }

    public void SetSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String GetSessionType() {
        return sessionType;
    }

    public void SetOpenId(String openId) {
        this.openId = openId;
    }

    public String GetOpenId() {
        return openId;
    }

    public void SetOpenKey(String openKey) {
        this.openKey = openKey;
    }

    public String GetOpenKey() {
        return openKey;
    }

    public void SetPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String GetPayToken() {
        return payToken;
    }

    public void SetPf(String pf) {
        this.pf = pf;
    }

    public String GetPf() {
        return pf;
    }

    public void SetPfKey(String pfKey) {
        this.pfKey = pfKey;
    }

    public String GetPfKey() {
        return pfKey;
    }

    public void SetUrl(String url) {
        this.url = url;
    }

    public String GetUrl() {
        return url;
    }

    public void SetTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String GetTimeStamp() {
        return timeStamp;
    }

    public void SetOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String GetOrderId() {
        return orderId;
    }

    public void SetProductId(String productId) {
        this.productId = productId;
    }

    public String GetProductId() {
        return productId;
    }

    public void SetError(String error) {
        this.error = error;
    }

    public String GetError() {
        return error;
    }

    public void AddDynamicParams(String data) {
        this.dynamicParams.add(data);
    }

    /**
     * Returns a new array in insertion order, so changing it does not affect the stored list. With
     * no parameters, the array is empty, not null.
     */
    public String[] GetDynamicParams() {
        String[] result = new String[dynamicParams.size()];
        dynamicParams.toArray(result);
        return result;
    }
}
