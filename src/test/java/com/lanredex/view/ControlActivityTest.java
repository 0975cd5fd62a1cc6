/*
 * Opens ControlActivity, the screen that lists the app's facts, once the config is stored, and
 * checks its text and its dialog and float buttons.
 */
package com.lanredex.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.TextView;

import com.lanredex.AppData;
import com.lanredex.Res;
import com.lanredex.SdkTestBase;
import com.lanredex.comm;
import com.lanredex.sdk.Users;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ControlActivityTest extends SdkTestBase {
    private Activity open() {
        waitForConfig();
        return Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    /**
     * The Content text lists PackName, fbs (the key hash), UserKey, giftcode and promoCode in that
     * order, joined by CR LF. It also contains APIDomain under SERVER. AdID comes last, once the
     * device id is known, which is why the wait looks for AdID.
     */
    @Test
    public void opensWithTheAppFactsThenTheAdId() {
        waitForConfig();
        ContentValues user = new ContentValues();
        user.put("UserName", "player1");
        user.put("UserKey", "key1");
        Users.init().Save(user);
        AppData.init().set("giftcode", "G1");
        AppData.init().set("promoCode", "P1");
        Activity a = open();
        TextView content = a.findViewById(Res.Id(a, "Content"));
        waitFor(() -> content.getText().toString().contains("AdID="));
        String text = content.getText().toString();
        assertTrue(text, text.contains("PackName=" + a.getPackageName() + "\r\nfbs=" + comm.getKeyHash(a)
                + "\r\nUserKey=key1\r\ngiftcode=G1\r\npromoCode=P1\r\n"));
        assertTrue(text.contains("APIDomain=" + SERVER + "/api\r\n"));
        assertTrue(text.endsWith("\nAdID=" + comm.getDeviceId(a)));
    }

    @Test
    public void dialogButtonShowsTwoTipsAndFloatButtonShowsTheButton() {
        Activity a = open();
        a.findViewById(Res.Id(a, "btnDialog")).performClick();
        // Both tips must have been toasted; their order is not checked.
        waitFor(() -> ShadowToast.showedToast("測試1") && ShadowToast.showedToast("測試2"));
        a.findViewById(Res.Id(a, "btnFloat")).performClick();
        // The float button counts as shown once any window of the activity holds btnMain.
        waitFor(() -> ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews().stream()
                .anyMatch(w -> w.findViewById(Res.Id(a, "btnMain")) != null));
    }
}
