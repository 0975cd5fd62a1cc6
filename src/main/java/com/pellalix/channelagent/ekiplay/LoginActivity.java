/*
 * Starts the SDK login as soon as the activity is created. On success it passes the result on as a
 * Data event on the default EventBus and, when a user ID is present, as a LoginData record handed
 * to the Accessor singleton. It then closes with result code 102.
 */
package com.pellalix.channelagent.ekiplay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.SDKApp;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.LoginData;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    /**
     * Only a success callback is supplied, so the activity stays open until the SDK reports a
     * successful login.
     */
    private void init() {
        Log.e("Login","Login------------------------");
        SDKApp.Login(this, "1", new GMInterface.LoginCallback() {
            @Override
            public void onSuccess(String userId, String userSign, EnumDT.ENUserType enUserType) {
                EventBus.getDefault().post(new Data(userId,userSign,enUserType));
                setResult(102);
                LoginData loginData = new LoginData();
                // A null user ID still posts the event and sets the result, but no LoginData
                // reaches the Accessor.
                if(userId != null){
                    loginData.SetAccountId(userId);
                    Log.e("AccountId---------",loginData.GetAccountId());
                    loginData.SetTimeStamp(String.valueOf(System.currentTimeMillis()) );
                    loginData.SetToken(userSign);
                    Accessor.Singleton().LoginCallBack(loginData);

                }
                Log.e("userId---------","userId: " + userId +" userSign: " + userSign +" enUserType:" + enUserType );
                Log.e("loginData---------","" + loginData );

                finish();
            }
        });
    }
}
