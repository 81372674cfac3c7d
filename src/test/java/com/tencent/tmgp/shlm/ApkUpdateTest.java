/*
 * Checks the page's APK update calls against a local HTTP server: downloading with progress and
 * finish calls back to the page, refusing a bad title or a missing file, installing through the
 * file provider, and deleting. Robolectric's bindService is pointed at a FileDownloader service
 * binder that is kept in a static field. download() starts the bridge call, then polls the
 * WebView's last loaded URL and records every distinct javascript call until the finish call or an
 * error line under APPLOG appears.
 */
package com.tencent.tmgp.shlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    /**
     * Built only while null, so later tests in the same class reuse one binder.
     */
    private static IBinder downloadService;
    /**
     * 64 KiB filled with 7s in setUp; the written file must match it byte for byte.
     */
    private static final byte[] APK = new byte[64 * 1024];
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final List<String> pageCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(APK, (byte) 7);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path except /game.apk answers 404 with no body, which is how the missing-file
            // case fails.
            if (!exchange.getRequestURI().getPath().equals("/game.apk")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Sends the first 32 KiB, flushes, waits 300 ms and then sends the rest, so the
                // download stays in progress long enough for progress calls.
                body.write(APK, 0, APK.length / 2);
                body.flush();
                Thread.sleep(300);
                body.write(APK, APK.length / 2, APK.length / 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        //Android的部分：绑定FileDownloader的下载服务
        Intent bind = new Intent(app, SeparateProcessService.class);
        if (downloadService == null) {
            downloadService = Robolectric.buildService(SeparateProcessService.class, bind).create().get().onBind(bind);
        }
        // From here on, any bindService to that service component gets this binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class), downloadService);
        AppHost.start(true);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File apk(String title) {
        // Downloads are expected under the library's default save root in tmpdir1, for example
        // title game gives tmpdir1/game.apk.
        return new File(FileDownloadUtils.getDefaultSaveRootPath(), "tmpdir1/" + title + ".apk");
    }

    private void download(String path, String title) throws Exception {
        AppHost.bridge().updateApk(url(path), title);
        AppHost.idleUntil(() -> {
            String loaded = AppHost.loadedUrl();
            // The same last URL is read on every poll, so only new values are recorded.
            if (!pageCalls.contains(loaded)) {
                pageCalls.add(loaded);
            }
            return loaded.equals("javascript:apkSendFinish('yes')")
                    || ShadowLog.getLogsForTag("APPLOG").stream().anyMatch(item -> item.msg.startsWith("error: "));
        });
    }

    @Test
    public void downloadReportsProgressAndFinish() throws Exception {
        download("/game.apk", "game");
        assertArrayEquals(APK, Files.readAllBytes(apk("game").toPath()));
        // Progress is expected as soFar/total and total may be negative, for example
        // apkSendProgress('32768/65536').
        assertTrue(pageCalls.toString(), pageCalls.stream().anyMatch(call -> call.matches("javascript:apkSendProgress\\('\\d+/-?\\d+'\\)")));
        assertEquals("javascript:apkSendFinish('yes')", pageCalls.get(pageCalls.size() - 1));
    }

    @Test
    public void badTitleOrMissingFileDownloadsNothing() throws Exception {
        // A title containing ../ must not escape tmpdir1. This call is not awaited; the download
        // below supplies the waiting.
        AppHost.bridge().updateApk(url("/game.apk"), "../x");
        download("/missing.apk", "gone");
        assertFalse(pageCalls.contains("javascript:apkSendFinish('yes')"));
        // The escaped path would put x.apk directly in the save root.
        assertFalse(new File(FileDownloadUtils.getDefaultSaveRootPath(), "x.apk").exists());
        assertFalse(apk("gone").exists());
    }

    @Test
    public void installOpensTheDownloadedApkThroughTheProvider() throws Exception {
        // Installing before any download is expected to show the download-failed toast.
        AppHost.bridge().h5InstallApk();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        download("/game.apk", "game");
        AppHost.bridge().h5InstallApk();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is expected as a content URI from the app's provider, with read permission
        // granted.
        assertTrue(install.getData().toString().startsWith("content://com.tencent.tmgp.shlm.provider/"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteRemovesApkAndTempFile() throws Exception {
        download("/game.apk", "game");
        // Creates the library's temp file for the APK, to check that deleting removes it as well.
        File temp = new File(FileDownloadUtils.getTempPath(apk("game").getPath()));
        temp.createNewFile();
        AppHost.bridge().deleteLocalApk("game");
        assertFalse(apk("game").exists());
        assertFalse(temp.exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
    }
}
