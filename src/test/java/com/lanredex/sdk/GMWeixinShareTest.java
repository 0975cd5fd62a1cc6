/*
 * Checks that GMWeixinAPI.Share hands a bitmap to the WeChat app, reading the request back from
 * the started intent with the WeChat open SDK's own request class. A package is installed under
 * WeChat's package name and signed with the SDK's WX_APP_SIGNATURE value so the SDK sees the app
 * as present. A Bitmap shadow keeps PNG output small.
 */
package com.lanredex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.lanredex.SdkTestBase;
import com.pellalix.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.OutputStream;
import java.lang.reflect.Field;

@Config(shadows = GMWeixinShareTest.AndroidPng.class)
public class GMWeixinShareTest extends SdkTestBase {
    /** Android's PNG ignores the quality; Robolectric's stores 100 uncompressed, too big for a WeChat thumbnail. */
    @Implements(Bitmap.class)
    public static class AndroidPng extends ShadowLegacyBitmap {
        /**
         * Passes quality 0 for PNG only; other formats keep the caller's quality.
         */
        @Implementation
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream out) {
            return super.compress(format, format == Bitmap.CompressFormat.PNG ? 0 : quality, out);
        }
    }

    @Test
    public void shareHandsTheImageToWeChatForTheFlagsScene() throws Exception {
        waitForConfig();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The signature value sits in a private static field of the SDK's internal class, so it is
        // read by reflection.
        Field sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sign.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) sign.get(null))};
        shadowOf(a.getPackageManager()).installPackage(weChat);
        // Each pair maps a Share flag to the expected scene: 1 to session, 2 to timeline, 3 to
        // favourite. Flag 9, outside 1 to 3, also maps to timeline.
        int[][] flagScene = {{1, SendMessageToWX.Req.WXSceneSession}, {2, SendMessageToWX.Req.WXSceneTimeline},
                {3, SendMessageToWX.Req.WXSceneFavorite}, {9, SendMessageToWX.Req.WXSceneTimeline}};
        for (int[] c : flagScene) {
            // Each case gets a fresh 300x300 bitmap, because Share is expected to recycle the one
            // it is given.
            Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            new GMWeixinAPI(a).Share(image, c[0]);
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
            assertEquals(c[1], req.scene);
            assertTrue(req.message.mediaObject instanceof WXImageObject);
            assertTrue(image.isRecycled());
        }
    }
}
