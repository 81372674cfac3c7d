/*
 * Starts the app with phone state allowed and prints the loaded URL; it asserts nothing.
 */
package com.tencent.tmgp.shlm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//启动器（不是测试）：像桌面图标一样启动应用，允许读取手机状态，打印网页加载的地址
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppHost.start(true);
        System.out.println("Loaded URL: " + AppHost.loadedUrl());
    }
}
