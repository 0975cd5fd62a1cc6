/*
 * Adapts the channel Accessor interface to the SDKApp library. Login and Pay hop onto
 * MainActivity's UI thread before calling SDKApp, and login success goes back through
 * Accessor.Singleton().LoginCallBack. Pay turns a PayRequest into an SDK item code, chosen from
 * the money amount and, for some amounts, from the last character of the order ID. It also takes
 * zone and role fields from the UserInfo stored by OnUserInfoGet, so that call must come before
 * Pay. Logout reports straight back without calling the SDK.
 */
package com.pellalix.channelagent.ekiplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.SDKApp;
import com.pellalix.MainActivity;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.LoginData;
import com.pellalix.channelagent.PayRequest;
import com.pellalix.channelagent.UserInfo;

public class MainAgent extends Accessor {

    private static final String TAG = "TAG";
    private String userId;
    private String userSign;
    private UserInfo userInfo;
    EnumDT.ENUserType enUserType;

    @Override
    public void Login() {

        MainActivity.Get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKApp.Login(MainActivity.Get(), "1", new GMInterface.LoginCallback() {
                    @Override
                    public void onSuccess(String accountId, String token, EnumDT.ENUserType enUserType) {
                        Log.e(TAG, "login success----------------------");

                        LoginData loginData = new LoginData();
                        loginData.SetAccountId(accountId);
                        loginData.SetToken(token);
                        loginData.SetTimeStamp(String.valueOf(System.currentTimeMillis()));
                        loginData.AddCustomMap("CurrencyType", "2");
                        Accessor.Singleton().LoginCallBack(loginData);
                    }

                });
                Log.e(TAG, "login Failed----------------------");
            }
        });

    }

    @Override
    public void Init() {
    }

    @Override
    public void Logout() {

        MainActivity.Get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logout is reported with "0" on the UI thread, and no SDK call is made.
                Accessor.Singleton().LogoutCallBack("0");
            }
        });

    }

    @Override
    public void OnUserInfoGet(UserInfo userInfo) {
        // Kept for Pay, which reads the zone ID, role ID, role name and level from it.
        this.userInfo = userInfo;
    }

    @Override
    public void Pay(PayRequest payRequest) {
        Log.e(TAG, "Pay----------------------");
        Log.e(TAG, "currencyName = " + payRequest.GetCurrencyName());
        String ItemCode = String.valueOf(payRequest.GetCurrencyAmount());//金額

        // Maps the money amount to an item code, and for amounts 4 and 19 the last order-ID
        // character also decides. For an order ID ending in 3, amount 4 gives clzj_gp_ekiplay_yk
        // and amount 19 keeps the currency-amount string set above. For one ending in 2, amount 4
        // keeps that string and amount 19 gives clzj_gp_ekiplay_yjk. Any other ending gives the
        // _300 or _980 code. Amounts not listed fall back to the currency amount as a string.
        switch (payRequest.GetMoneyAmount()) {
            case 0:
                ItemCode = "clzj_gp_ekiplay_60";
                break;
            case 4:
                if (getOrderIdType(payRequest).equals("3")) {
                    ItemCode = "clzj_gp_ekiplay_yk";
                } else if (!getOrderIdType(payRequest).equals("2")) {
                    ItemCode = "clzj_gp_ekiplay_300";
                }
                break;
            case 9:
                ItemCode = "clzj_gp_ekiplay_600";
                break;
            case 19:
                if (getOrderIdType(payRequest).equals("2")) {
                    ItemCode = "clzj_gp_ekiplay_yjk";
                } else if (!getOrderIdType(payRequest).equals("3")) {
                    ItemCode = "clzj_gp_ekiplay_980";
                }
                break;
            case 32:
                ItemCode = "clzj_gp_ekiplay_1980";
                break;
            case 54:
                ItemCode = "clzj_gp_ekiplay_3280";
                break;
            case 69:
                ItemCode = "clzj_gp_ekiplay_4880";
                break;
            case 99:
                ItemCode = "clzj_gp_ekiplay_6480";
                break;
            default:
                ItemCode = String.valueOf(payRequest.GetCurrencyAmount());
                break;

        }

        String GameOrderSN = payRequest.GetOrderId();//訂單ID
        String ServerId = String.valueOf(userInfo.GetZoneId());//區服
        String RoleId = String.valueOf(userInfo.GetRoleId());//角色ID
        String RoleName = userInfo.GetRoleName();//角色名
        int RoleLevel = userInfo.GeteRoleLevel();//角色等級
        String moneyAmount = String.valueOf(payRequest.GetMoneyAmount());//金額
        Log.e("GameOrderSN",GameOrderSN);
        Log.e("ItemCode",ItemCode);
        Log.e("ServerId",ServerId);
        Log.e("RoleId",RoleId);
        Log.e("RoleName",RoleName);
        Log.e("moneyAmount",moneyAmount);
        // The SDK call runs later inside a Runnable, so the item code, which the switch reassigns,
        // is copied to a final local; the other locals are assigned once and captured as they are.
        final String finalItemCode = ItemCode;
        MainActivity.Get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both callbacks only log, so no payment result is reported to the Accessor from
                // here.
                SDKApp.Payment(MainActivity.Get(), GameOrderSN, finalItemCode, ServerId, RoleId, RoleName, RoleLevel, new GMInterface.PayCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Log.e(TAG, "Pay Success----------------------");
                    }

                    @Override
                    public void onError(String s) {
                        Log.e(TAG, "Pay Failed----------------------");
                    }

                }, 8, 5000L, 0);

            }
        });


    }

    @Override
    public void Charge(String currencyName, String uuid, int price) {
    }

    @Override
    public boolean SDKHasUpdateVoid() {
        return false;
    }

    /**
     * Runs doExit before the superclass decides the return value.
     */
    @Override
    protected boolean onExitPressed() {
        doExit();
        return super.onExitPressed();
    }

    @Override
    public void OnBehaviourTrigger(String key) {
        super.OnBehaviourTrigger(key);

        switch (key) {
            case "SelectServer":

                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String AgentId() {
        return "en1";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // The token app's pay result (and Facebook's) reaches the game's activity; the SDK needs it.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKApp.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the last character of the order ID as a one-character string, so "A1233" gives "3".
     * An empty order ID makes substring(-1) throw StringIndexOutOfBoundsException.
     */
    public String getOrderIdType (PayRequest payRequest){
        String orderId = payRequest.GetOrderId();
        int orderLength = orderId.length();
        return orderId.substring(orderLength-1);
    }
}
