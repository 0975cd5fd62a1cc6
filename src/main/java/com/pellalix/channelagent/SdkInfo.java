/*
 * Holds display switches a channel sets for the main logic, read through Accessor.GetSdkInfo,
 * which returns the live instance. The int switches start at 0, readiness starts true and the zone
 * id starts null.
 */
package com.pellalix.channelagent;

/**
 * 主逻辑根据这些信息判断是否显示相关操作按钮
 *
 */
public class SdkInfo {

    private int facebookShow = 0;
    private int morePayShow = 0;
    private int facebookEffectShow = 0;
    private int evalShow = 0;
    /**
     * Starts as true, so the zone id counts as ready unless a channel sets it to false.
     */
    private boolean isZoneIdReady = true;
    /**
     * Stays null unless the channel sets it.
     */
    private String zoneIdInInitQuery = null;

    public void SetFacebookShow(int isLinked) {
        facebookShow = isLinked;
    }

    public int GetFacebookShow() {
        return facebookShow;
    }

    public void SetMorePayShow(int isMore) {
        morePayShow = isMore;
    }

    public int GetMorePayShow() {
        return morePayShow;
    }

    public void SetFacebookEffectShow(int isEffect) {
        facebookEffectShow = isEffect;
    }

    public int GetFacebookEffectShow() {
        return facebookEffectShow;
    }

    public void SetEvalShow(int isShow) {
        evalShow = isShow;
    }

    public int GetEvalShow() {
        return evalShow;
    }

    public void SetSDKInfoZoneId(String zoneId) {
        zoneIdInInitQuery = zoneId;
    }

    public String GetSDKInfoZoneId() {
        return zoneIdInInitQuery;
    }

    public void SetSDKInfoReady(boolean isReady) {
        isZoneIdReady = isReady;
    }

    public boolean GetSDKInfoReady() {
        return isZoneIdReady;
    }
}
