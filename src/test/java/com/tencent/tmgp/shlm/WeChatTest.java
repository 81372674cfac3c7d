/*
 * Checks WeChat login and payment through the bridge with and without WeChat installed, and the
 * login code's path back through WXEntryActivity to the page. Registering a package named
 * com.tencent.mm counts as installing it. The started activities are then inspected as the
 * requests WeChat would receive.
 */
package com.tencent.tmgp.shlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.tencent.tmgp.shlm.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void withoutWeChatLoginAndPayAskToInstallIt() {
        AppHost.start(true);
        AppHost.bridge().logIn();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        // The reset makes the next assertion see the toast from pay, not the one left by logIn.
        ShadowToast.reset();
        AppHost.bridge().pay("wx&600", "{}");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payRequestCarriesTheOrderAndBadOrderShowsError() {
        installWeChat();
        AppHost.start(true);
        // Order fields are expected to map onto the request's extras: prepayid to prepayId,
        // partnerid to partnerId, package to packageValue.
        AppHost.bridge().pay("wx&600", "{\"appid\":\"A\",\"partnerid\":\"P\",\"prepayid\":\"PP\",\"noncestr\":\"N\","
                + "\"timestamp\":\"T\",\"package\":\"Sign=WXPay\",\"sign\":\"S\"}");
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("PP", request.getStringExtra("prepayId"));
        assertEquals("P", request.getStringExtra("partnerId"));
        assertEquals("S", request.getStringExtra("sign"));
        assertEquals("Sign=WXPay", request.getStringExtra("packageValue"));
        // An order with only appid is expected to fail with a toast that starts with the error
        // prefix.
        AppHost.bridge().pay("wx&600", "{\"appid\":\"A\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
    }

    @Test
    public void loginCodeComesBackToThePage() {
        installWeChat();
        ActivityController<MainActivity> main = AppHost.start(true);
        AppHost.bridge().logIn();
        assertEquals("snsapi_userinfo", shadowOf(app).getNextStartedActivity().getStringExtra("scope"));

        // The answer carries errCode 0 and the code; WXEntryActivity forwards it and finishes.
        Intent answer = new Intent(app, WXEntryActivity.class).putExtra("errCode", 0).putExtra("code", "C0DE");
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
        // Delivering the forwarded intent to the running MainActivity makes the page receive
        // loginCallback with the code.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("javascript:loginCallback('C0DE')", AppHost.loadedUrl());

        String before = AppHost.loadedUrl();
        // A non-zero errCode must start nothing and leave the page unchanged.
        Robolectric.buildActivity(WXEntryActivity.class, answer.putExtra("errCode", -2)).create();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, AppHost.loadedUrl());
    }
}
