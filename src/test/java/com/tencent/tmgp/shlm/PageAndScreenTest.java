/*
 * Checks MainActivity's page-facing behaviour after a normal start: logout, back press,
 * screenshots with and without storage permission, launcher icon switching, the loading progress
 * bar, how links and downloads are routed, and immersive mode with a wake lock. Tests act either
 * through the JavaScript bridge or by calling the WebView's clients directly, as page loading
 * would.
 */
package com.tencent.tmgp.shlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageAndScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logOutReloadsThePortal() {
        AppHost.start(true);
        AppHost.bridge().logOut();
        // The reload only shows after the main looper runs.
        shadowOf(app.getMainLooper()).idle();
        // On logout the portal URL gets &?out=1 instead of the device parameters.
        assertEquals(StartTest.PORTAL + "&?out=1", AppHost.loadedUrl());
    }

    @Test
    public void firstBackPressAsksAgain() {
        MainActivity activity = AppHost.start(true).get();
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A single press only warns, and the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void captureSavesJpegWhenAllowed() {
        // Granting both permissions first lets the capture run without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        AppHost.start(true);
        AppHost.bridge().caputureImage();
        // The screenshot is expected as exactly one non-empty .jpg in rxsc2Capture on external
        // storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "rxsc2Capture").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        assertEquals("截图已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureRefusedWritesNothing() {
        MainActivity activity = AppHost.start(true).get();
        AppHost.bridge().caputureImage();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying both requested permissions must give the manual-screenshot toast and create no
        // capture folder.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获取到权限，截图失败，请手动截图", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "rxsc2Capture").exists());
    }

    @Test
    public void changeIconSwitchesTheLauncherAlias() {
        PackageManager pm = app.getPackageManager();
        // changeIcon disables the default alias and enables the new one, and changeToDefault
        // reverses that.
        ComponentName defaultAlias = new ComponentName(app, "com.tencent.tmgp.shlm.DefaultAlias");
        ComponentName newAlias = new ComponentName(app, "com.tencent.tmgp.shlm.NewActivity1");
        AppHost.start(true);
        AppHost.bridge().changeIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(defaultAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(newAlias));
        // A fresh start after changeIcon must report isChangeIcon=yes in the portal URL.
        AppHost.start(true);
        assertTrue(AppHost.loadedUrl().contains("&isChangeIcon=yes&"));
        AppHost.bridge().changeToDefault();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(defaultAlias));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(newAlias));
        //跳到其他网站后，该网页调用JS桥无效
        WebView view = AppHost.systemWebView();
        // Pretends the WebView has moved to another site, so the changeIcon call below must leave
        // the default alias enabled.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://other.example/", null);
        AppHost.bridge().changeIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(defaultAlias));
    }

    @Test
    public void progressBarFollowsLoading() {
        MainActivity activity = AppHost.start(true).get();
        ProgressBar bar = activity.findViewById(R.id.myProgressBar);
        WebView view = AppHost.systemWebView();
        // Progress 100 hides the bar; any lower value, such as 42, shows it with that value.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 42);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(42, bar.getProgress());
    }

    @Test
    public void linksAndDownloadsGoWhereTheyBelong() {
        AppHost.start(true);
        WebView view = AppHost.systemWebView();
        // weixin links are handed to the system as an activity instead of being loaded.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(app).getNextStartedActivity().getDataString());
        // The custom game scheme is consumed but loaded into the WebView itself, while https links
        // return false, so the WebView loads them as usual.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "game://room/7"));
        assertEquals("game://room/7", AppHost.loadedUrl());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://portal.example/a"));
        // Downloads are opened outside the app with ACTION_VIEW on the download URL.
        shadowOf(view).getDownloadListener().onDownloadStart("https://portal.example/f.zip", "", "", "", 1);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://portal.example/f.zip", download.getDataString());
    }

    @Test
    public void resumeGoesImmersiveAndKeepsScreenOn() {
        ActivityController<MainActivity> controller = AppHost.start(true);
        // Pause and resume so the resume path runs again after setup; destroying must release the
        // wake lock.
        controller.pause().resume();
        assertEquals(0x1706, controller.get().getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
