/*
 * A test screen that exercises the SDK by hand. onCreate inflates the layout, init writes package,
 * key hash, user, stored code and config details into the Content text box, and BtnEventInit wires
 * buttons for login, payment, dialogs and the floating menu button. SDK results come back through
 * callbacks and are shown either in a GMDialog or, through AddLog, in the text box. Activity
 * results are passed on to SDKApp.
 */
package com.lanredex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanredex.AppConfig;
import com.lanredex.AppData;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.SDKApp;
import com.lanredex.comm;
import com.lanredex.module.FloatMenuButton;
import com.lanredex.module.dialog.GMDialog;
import com.lanredex.sdk.Users;

public class ControlActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set before setContentView, because Res.layout and every later Res.Id
        // lookup resolve resource names through it.
        mContext = ControlActivity.this;
        setContentView(Res.layout(mContext,"activity_control"));
        // init runs before the buttons are wired, so the startup log is requested before any SDK
        // action can be started from this screen.
        init();
        BtnEventInit();
    }

    private Context mContext;

    private void BtnEventInit() {
        ((Button) findViewById(Res.Id(mContext,"GMLogin"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only onSuccess is overridden here, and it just shows the returned user id in a
                // dialog.
                SDKApp.Login(mContext, "1", new GMInterface.LoginCallback() {
                    @Override
                    public void onSuccess(String UserId, String UserKey, EnumDT.ENUserType type) {
                        GMDialog.init(mContext).task(UserId + "登錄成功");
                    }
                });
            }
        });

        ((Button) findViewById(Res.Id(mContext, "GMPay"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All payment arguments are fixed test values, and the PayCallback shows either
                // the order id or the error message in a dialog.
                SDKApp.Payment(mContext,
                        "CP2019010911311254DX",//進行支付
                        "hzw_gp_ekiplay60",
                        "1",
                        "1066",
                        "中文名字",
                        50,
                        new GMInterface.PayCallback() {
                            @Override
                            public void onSuccess(String OrderID) {
                                GMDialog.init(mContext).task("支付成功，接收到的订单号：" + OrderID);
                            }

                            @Override
                            public void onError(String errorMsg) {
                                GMDialog.init(mContext).task(errorMsg);
                            }
                        },
                        8,
                        5000L,
                        0
                );
            }
        });

        //顯示對話框
        ((Button) findViewById(Res.Id(mContext, "btnDialog"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GMDialog.init(mContext).tip("測試1");
                GMDialog.init(mContext).tip("測試2");
            }
        });

        ((Button) findViewById(Res.Id(mContext, "GMShare"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ((Button) findViewById(Res.Id(mContext, "btnFloat"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatMenuButton.init(mContext).show();
            }
        });


    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SDKApp sees every activity result before the base class handles it.
        SDKApp.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {

        //取廣告id
        comm.getAdID(mContext, new GMInterface.AdIdCallback() {
            @Override
            public void onResult(Object AdId) {
                AddLog("","AdID=" + AdId.toString());
            }
        });

        String s ="";

        // Lines are joined with CRLF, starting with the package name and the key hash that
        // comm.getKeyHash returns.
        s += String.format("PackName=%s\r\nfbs=%s\r\n", mContext.getPackageName(), comm.getKeyHash(mContext));
        s += "UserKey=" + new Users(mContext).getLoginUserKey() + "\r\n";

        AppData app=new AppData(mContext);
        String giftcode= app.get("giftcode");
        String promoCode = app.get("promoCode");

        s += "giftcode=" + giftcode + "\r\n";
        s += "promoCode=" + promoCode + "\r\n";

        AppConfig appConfig = new AppConfig(mContext);
        s += appConfig.printConfig();

        AddLog("初始化", s);

    }

    private void AddLog(String title , String msg) {
        // The EditText is changed only inside the callback posted through comm.postMainThread, so
        // AddLog can be called from the ad-id callback as well as from onCreate.
        comm.postMainThread(new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                EditText editText = (EditText) findViewById(Res.Id(mContext,"Content"));
                String s = editText.getText().toString() + "\n";
                s += msg;
                // The title goes in front of the whole existing text and the message goes at the
                // end. With old text A, title T and message M, the box becomes T, A, M on three
                // lines, so repeated calls stack their titles at the top.
                editText.setText(title + "\n" + s);
            }
        });
    }
}
