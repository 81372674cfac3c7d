/*
 * Launches MainActivity the way the device and a user would, answers its permission request, and
 * pretends the portal page has started loading, because the bridge ignores calls from other pages.
 * Tests then reach the WebView, its last loaded URL and the bridge object registered as WXWK
 * through MainActivity.webView, so start must run first.
 */
package com.tencent.tmgp.shlm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

//测试与启动器共用：扮演设备和用户启动MainActivity
public class AppHost {

    public static ActivityController<MainActivity> start(boolean allowPhoneState) {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the uniId in the portal URL predictable; StartTest derives it
        // from the same string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-android-id");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Read before granting, so the answer below goes to whatever request setup made, if there
        // was one.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (allowPhoneState) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        if (request != null) {
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allowPhoneState ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        shadowOf(Looper.getMainLooper()).idle();
        //扮演网页：门户页开始加载
        shadowOf(systemWebView()).getWebViewClient().onPageStarted(systemWebView(), loadedUrl(), null);
        // Clears activities started during launch, so tests see only those that their own calls
        // start.
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    //后台线程（支付、下载）要真实时间，主线程消息要推进Looper
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms each, about 10 s. It returns quietly on timeout, so
        // the caller's assertions report the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static android.webkit.WebView systemWebView() {
        return (android.webkit.WebView) MainActivity.webView.getView();
    }

    public static String loadedUrl() {
        return shadowOf(systemWebView()).getLastLoadedUrl();
    }

    public static MainActivity.JavaScriptInterface bridge() {
        return (MainActivity.JavaScriptInterface) shadowOf(systemWebView()).getJavascriptInterface("WXWK");
    }
}
