/*
 * Checks the portal URL built at start: the channel from the APK's ZIP comment, then vc, uniId,
 * isChangeIcon and reallyImei. The IMEI appears only when phone state is allowed.
 */
package com.tencent.tmgp.shlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final String PORTAL = "https://portal.example/portal/index.html#/?gameId=116&from=ocean&chId=";
    /**
     * The expected uniId is a name-based UUID of the ANDROID_ID string that AppHost sets.
     */
    static final String UNI_ID = UUID.nameUUIDFromBytes("device-android-id".getBytes(StandardCharsets.UTF_8)).toString();

    @Test
    public void allowedStartLoadsThePortalWithDeviceParameters() {
        Context app = RuntimeEnvironment.getApplication();
        // Gives slot 0 an IMEI so the allowed start can read it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "860000000000001");
        AppHost.start(true);
        assertEquals(PORTAL + "&vc=1&uniId=" + UNI_ID + "&isChangeIcon=no&reallyImei=860000000000001", AppHost.loadedUrl());
        assertNotNull(AppHost.bridge());
    }

    @Test
    public void refusedStartStillLoadsThePortal() {
        AppHost.start(false);
        assertEquals(PORTAL + "&vc=1&uniId=" + UNI_ID + "&isChangeIcon=no&reallyImei=", AppHost.loadedUrl());
    }

    @Test
    public void channelWrittenIntoTheApkGoesIntoTheUrl() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // channel goes right after chId, and every other key, here sub, follows as its own
            // parameter.
            zip.setComment("{\"channel\":\"toutiao\",\"sub\":\"a1\"}");
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        AppHost.start(true);
        // No IMEI is set here, so reallyImei is expected as the text null, unlike the empty value
        // after a refused start.
        assertEquals(PORTAL + "toutiao&sub=a1&vc=1&uniId=" + UNI_ID + "&isChangeIcon=no&reallyImei=null", AppHost.loadedUrl());
    }
}
