/*
 * Drives the page's Alipay calls through the JavaScript bridge and checks the toasts and the
 * analytics events read back from the AppLog tag. PayTask answers cancelled unless a test switches
 * it to paid. That switch is static, so the After step resets it. Each test waits with
 * AppHost.idleUntil until the payment result has been handled.
 */
package com.tencent.tmgp.shlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AliPayReportTest {

    private MainActivity.JavaScriptInterface page;

    @Before
    public void startApp() {
        AppHost.start(true);
        page = AppHost.bridge();
    }

    @After
    public void unpaid() {
        PayTask.answerPaidForTest(false);
    }

    private static List<String> events() {
        // Drops the init line logged at launch, so only events sent afterwards are compared.
        return ShadowLog.getLogsForTag("AppLog").stream().map(item -> item.msg)
                .filter(msg -> !msg.startsWith("init ")).collect(Collectors.toList());
    }

    /**
     * The result handler logs a line starting with the Alipay payment text under this tag, which
     * marks the point where waiting can stop.
     */
    private static boolean payResultHandled() {
        return ShadowLog.getLogsForTag("h5gamecnApp_TAG").stream().anyMatch(item -> item.msg.startsWith("支付宝支付"));
    }

    @Test
    public void unpaidOrderShowsMemoAndReportsNothing() throws Exception {
        page.pay("ali&600", "order");
        AppHost.idleUntil(AliPayReportTest::payResultHandled);
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), events());
    }

    @Test
    public void paidOrderReportsTheReportMoneyOnce() throws Exception {
        PayTask.answerPaidForTest(true);
        page.pay3("ali&600", "order", "{\"reportMoney\":600}");
        AppHost.idleUntil(AliPayReportTest::payResultHandled);
        assertEquals(1, events().size());
        String purchase = events().get(0);
        assertTrue(purchase, purchase.startsWith("purchase "));
        // reportMoney 600 is expected to arrive as currency_amount 6, a hundredth of the value,
        // while content_id carries 600 as text.
        assertTrue(purchase, purchase.contains("\"currency_amount\":6"));
        assertTrue(purchase, purchase.contains("\"content_id\":\"600\""));
        assertTrue(purchase, purchase.contains("\"payment_channel\":\"ali\""));
    }

    @Test
    public void paidOrderWithoutReportMoneyReportsNothing() throws Exception {
        PayTask.answerPaidForTest(true);
        page.pay3("ali&600", "order", "{\"reportMoney\":0}");
        AppHost.idleUntil(AliPayReportTest::payResultHandled);
        assertEquals(List.of(), events());
    }

    @Test
    public void badReportJsonShowsToastAndStillPays() throws Exception {
        // The bad-JSON toast is checked before any waiting, so it appears during the call itself;
        // payment still goes ahead and ends with the cancel memo.
        page.pay3("ali&600", "order", "not json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ReportMoney 异常"));
        AppHost.idleUntil(AliPayReportTest::payResultHandled);
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageEventsReachAnalytics() {
        page.sendInfo("register", "");
        page.sendInfo("createRole", "R1");
        page.sendInfo("levelUp", "9");
        // Only register and createRole produce events, and levelUp sends nothing.
        assertEquals(List.of("register {\"method\":\"wechat\",\"is_success\":true}",
                "create_gamerole {\"gamerole_id\":\"R1\"}"), events());
    }
}
