/*
 * Hosts an X5 WebView that loads a portal page and gives that page a JavaScript bridge named WXWK
 * for WeChat or Alipay payment, WeChat login, screenshots, launcher-alias switching, APK download,
 * install and delete, and analytics events. Startup runs onCreate, then a phone-state permission
 * check, then initSDK, which builds initParam, initialises AppLog and the WebView, and posts
 * SDK_INIT so mainHandler loads DEFAULT_URL with the channel and initParam. Native results reach
 * the page through javascript: URLs, and Alipay results return to the main thread through
 * mainHandler. Bridge calls act only while onPortalPage holds, and payment amounts pass between
 * the bridge, the handler and _sendInfo through static fields.
 */
package com.tencent.tmgp.shlm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.bytedance.hume.readapk.HumeSDK;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Used by regToWx both to create the WeChat API object and to register the app, and again each
     * time the refresh broadcast arrives.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Refreshed from HumeSDK on every LoadDefaultUrl call and concatenated right after the
     * trailing "chId=" of DEFAULT_URL, so an empty channel yields "chId=&...".
     */
    public static String tt_channel="";
    //h5端数据
    private String ch;
    /**
     * Query string assembled once in initSDK and read when mainHandler handles SDK_INIT; it stays
     * null until initSDK has run.
     */
    private String initParam;
    /**
     * The URL deliberately ends in "chId=" so the channel can be appended; its host is also what
     * onPageStarted compares against to decide whether the bridge responds.
     */
    private static final String DEFAULT_URL = "https://portal.example/portal/index.html#/?gameId=116&from=ocean&chId=";
    /**
     * SDK_INIT and PAY_FLAG are the only message codes mainHandler acts on; any other code only
     * shows an "unknown message" toast.
     */
    private static final int SDK_INIT = 0;
    private static final int PAY_FLAG = 1;
    /**
     * Static so the bridge, the download listener and LoadDefaultUrl can reach it; onCreate
     * assigns it from the layout, so it must run before any of them.
     */
    public static WebView webView;
    public static Button btn1;
    public static IWXAPI api;
    private ProgressBar myProgressBar;
    Handler mainHandler;// 声明处理事件的handler
    /**
     * startWaiting dismisses the previous dialog before creating a new one, so at most one waiting
     * dialog is tracked here at a time.
     */
    public static ProgressDialog mAutoLoginWaitingDlg; // 等待对话框
    public SharedPreferences gsp;
    /**
     * A FULL_WAKE_LOCK created in onCreate; it is acquired when the saved screen-on preference is
     * true and released in onDestroy only if still held.
     */
    public PowerManager.WakeLock powerlock;
    /**
     * Set by the bridge's pay or pay3 from the second '&' field of md5Param, then appended to the
     * "pay_app_ali" event when Alipay reports success.
     */
    public static int payMoney=0;
    //上报所有金额
    public static Integer finalReportMoney;

    //沉浸式相关
    final int uiFlag19 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Applied only on API 14 to 18; from API 19 doAdapter uses the fuller uiFlag19 set instead.
     */
    private final int uiFlag14 = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    //appLog相关
    private final String TAG = "APPLOG";

    private final String h5gamecnApp_TAG = "h5gamecnApp_TAG";

    //已下载的apk路径
    public String alreadyPath="";
    /**
     * Filled by getPhoneImei during initSDK; it stays empty when READ_PHONE_STATE is not granted,
     * and multi-SIM identifiers are joined with '_'.
     */
    public String reallyImei = ""; //电话imei
    //当前页面是否为门户页，JS桥只响应门户页
    private volatile boolean onPortalPage = false;
    /**
     * Kept so onDestroy can unregister it; it is null when initSDK never ran, which is why
     * onDestroy checks before unregistering.
     */
    private BroadcastReceiver wxReceiver;

    /**
     * Creates the shared api object and registers the app with WeChat; checkWx, _wxPay and
     * _wxLogin dereference api, so this must run first, which initSDK ensures.
     */
    private void regToWx(){
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // 将该app注册到微信
        api.registerApp(APP_ID);

        // 将应用的appId注册到微信
        registerReceiver(wxReceiver = new BroadcastReceiver() {
            // Registers the app again on every refresh broadcast so the registration stays current
            // while the activity lives.
            @Override public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(APP_ID);
                Log.d(TAG, "onReceive:");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Builds DEFAULT_URL + channel + "&" + webStr; with channel "c1" and webStr "vc=5" the page
     * loaded is "...chId=c1&vc=5". _logOut passes "?out=1", giving "...chId=c1&?out=1".
     */
    public void LoadDefaultUrl(String webStr) {

        // Read on every call rather than cached, so each reload reflects what HumeSDK currently
        // returns.
        tt_channel = HumeSDK.getChannel(this);
        Log.d(h5gamecnApp_TAG, "LoadDefaultUrl tt_channel: " + tt_channel);

        try {
            // Posting defers loadUrl onto the WebView's message queue, so callers such as the
            // handler do not load the page synchronously.
            webView.post(new Runnable() {
                public void run() {
                    Log.d(h5gamecnApp_TAG, "LoadDefaultUrl: "+DEFAULT_URL+tt_channel +"&"+webStr);
                    webView.loadUrl(DEFAULT_URL+tt_channel +"&"+webStr);
                    Log.d(h5gamecnApp_TAG, "app getUserUniqueID:" + AppLog.getUserUniqueID());
                    Log.d(h5gamecnApp_TAG, "app getSsid:" + AppLog.getSsid());
                }
            });
        }  catch (Exception e) {
            // This catch only covers failures of post itself; exceptions thrown later inside run
            // are not caught here.
            sendResult("异常："+e.getMessage());
        }
    }

    @SuppressLint({"HandlerLeak", "InvalidWakeLockTag"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FileDownloader must be set up before downLoad calls FileDownloader.getImpl, so it
        // happens first in onCreate.
        FileDownloader.setup(this);

        webView= this.findViewById(R.id.myView);

        webView.setBackgroundColor(Color.TRANSPARENT);

        final PowerManager powerManager= (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created before _setScreenOn can be called, because _setScreenOn acquires or releases
        // this lock.
        powerlock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");

        // The preference defaults to true, so on a fresh install the wake lock is acquired and
        // "true" is written back; a stored false leaves the lock untouched.
        Boolean init_if_on = _getScreenOn();
        if (init_if_on) {
            _setScreenOn(init_if_on);
        }

        //创建系统消息处理器
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_INIT:
                        Log.d(TAG, "载入页面："+initParam);
                        LoadDefaultUrl(initParam);
                        break;
                    case PAY_FLAG:
                        @SuppressWarnings("unchecked")
                        Map<String, String> payResult = (Map<String, String>) msg.obj;
                        // msg.obj is the map returned by PayTask.payV2, carrying at least
                        // "result", "resultStatus" and "memo" keys as read here.
                        Log.d(h5gamecnApp_TAG, "支付宝支付: " + payResult.get("result").toString());
                        String resultStatus = payResult.get("resultStatus");
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // Builds ps as "money&ali&<payMoney>", so _sendInfo sees slist[1] =
                            // "ali" and slist[2] = the amount; any other status shows the memo
                            // text instead.
                            _sendInfo("pay_app_ali", "money&ali&"+payMoney);
                        } else {
                            showToastTips(payResult.get("memo"));
                        }
                        break;
                    default:
                        showToastTips("未知消息：" + msg.what);
                        break;
                }
            }
        };

        //初始化X5
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            // Both X5 callbacks are empty, so nothing waits for X5 initialisation before the page
            // is loaded.
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean b) {
            }
        });

        Log.d(TAG, "初始化");

        // Only READ_PHONE_STATE is requested here; it feeds the IMEI lookup in initSDK.
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // Both the granted and the denied branch call initSDK, so startup always continues; on
        // denial the IMEI methods return an empty string.
        PermissionsUtils.getInstance().chekPermissions(this, permissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissons() {
                Log.d(TAG, "权限通过");
                initSDK();
            }

            @Override
            public void forbitPermissons() {
                initSDK();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionsUtils fire the passPermissons or forbitPermissons callback
        // that chekPermissions registered.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Parses as a float and truncates toward zero: "12.9" gives 12, "-1.5" gives -1; a non-numeric
     * string throws NumberFormatException to the caller.
     */
    private int strToInt(String number){
        return Float.valueOf(number).intValue();
    }


    /**
     * Reports an event with an empty payload; initSDK uses it for "init".
     */
    protected void _sendInfo(String event){
        _sendInfo(event,"");
    }

    //h5端传参上报
    protected void _sendInfo(String event, String ps){
        // Only "register", "createRole" and "pay_app_ali" produce analytics calls; "init",
        // "level", "login" and unknown events just log.
        Log.d(h5gamecnApp_TAG, "数据上报：" + event + "====" + ps);
        switch (event){
            case "init":
                break;
            case "register":
                // Registration is always reported with method "wechat" and success true, whatever
                // ps holds.
                GameReportHelper.onEventRegister("wechat", true);

                break;
            case "level":
                break;
            case "createRole":
                // Sends a create_gamerole event whose gamerole_id is the raw ps string.
                _sendMy("create_gamerole", new String[][]{{"gamerole_id",ps}});
                break;
            case "login":
                break;

            case "pay_app_ali":

                // Expects ps shaped "money&<channel>&<amount>"; for "money&ali&600", slist[1] is
                // "ali" and m is 600.
                String[] slist = ps.split("&");
                Log.d(h5gamecnApp_TAG, "_sendInfo slist:" + slist.toString());
                // strToInt truncates a fractional amount, so "600.7" is reported as 600.
                Integer m = strToInt(slist[2]);
                Log.d(h5gamecnApp_TAG, "_sendInfo m:" + m);
                String money = String.valueOf(m);
                Log.d(h5gamecnApp_TAG, "_sendInfo money:" + m/100);
                Log.d(h5gamecnApp_TAG, "==支付宝上报 _sendInfo==");

                Log.d(h5gamecnApp_TAG, "==支付宝上报 _sendInfo==finalReportMoney:"+finalReportMoney);

                // A purchase is reported only when pay3 parsed a positive reportMoney; after plain
                // pay it is null, and a reportMoney under 100 yields 0, so nothing is sent.
                if(finalReportMoney != null && finalReportMoney>0){
                    // money carries the raw amount while the last argument is finalReportMoney,
                    // the reportMoney divided by 100 in pay3.
                    GameReportHelper.onEventPurchase("Pay", "yuanbao", money, 1, slist[1], "CNY", true, finalReportMoney);
                }
                break;
            default:
                break;

        }
    }
    /**
     * Each varargs row supplies a key at [0] and a value at [1]; {{"gamerole_id","42"}} becomes
     * {"gamerole_id":"42"}. A row shorter than two entries throws, which the catch turns into a
     * toast.
     */
    protected void _sendMy(String eventName, String[]... ars) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < ars.length; i++) {
                // A repeated key overwrites the earlier value, since JSONObject.put replaces
                // existing entries.
                jsonObject.put(ars[i][0], ars[i][1]);
            }
            AppLog.onEventV3(eventName, jsonObject);
        } catch (Exception e) {
            showToastTips("异常：" + e.getMessage());
        }
    }

    /**
     * Runs from the permission callback; the WebView is configured, with its bridge and clients,
     * before SDK_INIT is queued, so the first page load already has them.
     */
    public void initSDK() {

        // Must precede any WeChat call, since checkWx and the pay and login paths use api.
        regToWx();

        // Returns null when the APK carries no channel block; then makeParamStr stays "" and no
        // "init" event is sent.
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(this.getApplicationContext());
        String makeParamStr = "";
        //首次进入抽取channel参数参与载入

        if (channelInfo != null) {
            ch = channelInfo.getChannel();
            // Extras become "key=value&" pairs so "vc=" can be appended directly after them.
            makeParamStr = makeParam(channelInfo.getExtraInfo());
            _sendInfo("init");
        }

        getPhoneImei();
        Log.d(h5gamecnApp_TAG, "reallyImei: "+reallyImei);
        // With extras {a=1} and version code 5 this yields
        // "a=1&vc=5&uniId=<uuid>&isChangeIcon=no&reallyImei=" when IMEI is unavailable.
        initParam = makeParamStr+"vc="+getVersionCode() + "&uniId="+ getOnlyId()+"&isChangeIcon="+getIsChangeIcon()+"&reallyImei="+reallyImei;
        Log.d(h5gamecnApp_TAG, "initSDK initParam:"+initParam);

        //TT初始化
        ttInit();

        //webView初始化配置
        initWebView();

        // The message is handled after initSDK returns, so LoadDefaultUrl reads the fully built
        // initParam.
        mainHandler.sendEmptyMessage(SDK_INIT);
    }

    public void ttInit() {

        // Overwrites the channel read from the APK, so AppLog is always initialised with "ocean".
        ch = "ocean";
        Log.d(h5gamecnApp_TAG, "ttInit channel:" + ch);

        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", ch);

        config.setUriConfig(0);
        //开启 ABTest 相关
        config.setEnablePlay(true);
        config.setAbEnable(true);
        config.setAutoStart(true);


        // AppLog must be initialised before GameReportHelper or AppLog.onEventV3 calls in
        // _sendInfo and _sendMy report anything.
        AppLog.init(this, config);
    }

    /**
     * Sends a fixed registration and a fixed purchase of "600—testsvv" with amount 6 through the
     * same helpers _sendInfo uses.
     */
    public void testReportData(){
        Log.d(h5gamecnApp_TAG, "==开始测试数据上报==");

        String wx_ali = "wechat";
        String cp_money = "600—testsvv";
        GameReportHelper.onEventRegister(wx_ali, true);

        String cp_ch = "wx_channel";
        String code = "CNY";
        int wx_ali_num = 6;
        GameReportHelper.onEventPurchase("Pay", "yuanbao", cp_money, 1, cp_ch, code, true, wx_ali_num);


        Log.d(h5gamecnApp_TAG, "==结束测试数据上报==");

    }

    /**
     * Concatenates entries in the map's iteration order; {a=1, b=2} may give "a=1&b=2&", and an
     * empty map gives "".
     */
    private String makeParam(Map<String, String> extra) {
        String str = "";
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            // Keys and values are appended as-is, without URL encoding.
            str = str + entry.getKey() + "=" + entry.getValue() + "&";
        }
        return str;
    }

    /**
     * Shows a toast and returns false when WeChat is not installed, so callers can stop early.
     */
    protected boolean checkWx() {
        if (!api.isWXAppInstalled()) {
            showToastTips("请先安装微信");
            return false;
        }
        return true;
    }

    /**
     * payInfo must be a JSON object with string fields appid, partnerid, prepayid, noncestr,
     * timestamp, package and sign; a missing one throws JSONException and no request is sent.
     */
    public void _wxPay(String payInfo) {
        Log.d(h5gamecnApp_TAG, "==开始调用微信支付 _wxPay==");
        if (!checkWx()) {
            return;
        }

        try {

            // Parsing inside the try turns malformed JSON into a toast instead of an uncaught
            // exception.
            JSONObject payParam = new JSONObject(payInfo);
            PayReq request = new PayReq();
            request.appId = payParam.getString("appid");
            request.partnerId = payParam.getString("partnerid");
            request.prepayId = payParam.getString("prepayid");
            request.nonceStr = payParam.getString("noncestr");
            request.timeStamp = payParam.getString("timestamp");
            request.packageValue = payParam.getString("package");
            request.sign = payParam.getString("sign");

            // The payment outcome is not handled here; onResp below only logs what it receives.
            api.sendReq(request);
        } catch (Exception e) {
            showToastTips("异常：" + e.getMessage());
        }
    }

    /**
     * Only logs the response; it updates no payment state.
     */
    public void onResp(BaseResp resp) {
        Log.d(TAG,"resp:"+resp.toString());
        //resp是返回的内容
    }

    //调用支付宝支付方法
    public void _aliPay(String orderInfo) {
        // PayTask.payV2 blocks until the user finishes paying, so it runs on a new thread and the
        // result is handed back through mainHandler.
        Log.d(h5gamecnApp_TAG, "==开始调用ali支付 _aliPay==");

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MainActivity.this);
                // The second argument true lets the SDK show its loading UI while the order is
                // processed.
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // Posting the result as PAY_FLAG moves the toast and the analytics report onto the
                // main thread.
                Message msg = new Message();
                msg.what = PAY_FLAG;
                msg.obj = result;
                mainHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Registered under the name "WXWK"; every method first checks onPortalPage and returns
     * silently when the current page's host differs from DEFAULT_URL's.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * md5Param is "<type>&<amount>": "ali&600" sets payMoney to 600 and starts Alipay,
         * "wx&600" starts WeChat Pay, and any other type only sets payMoney. finalReportMoney is
         * cleared, so a later Alipay success reports no purchase.
         */
        @JavascriptInterface
        public void pay(String md5Param, String payInfo) {
            if (!onPortalPage) {
                return;
            }

            String[] slist = md5Param.split("&");

            // Parsed before the type is checked, so a missing second field throws before any
            // payment starts.
            payMoney = strToInt(slist[1]);
            finalReportMoney = null;

            Log.d(h5gamecnApp_TAG, "拉起支付pay：" + md5Param + "====" + payInfo);
            switch (slist[0]) {
                case "ali":
                    _aliPay(payInfo);
                    break;
                case "wx":
                    _wxPay(payInfo);
                    break;
                default:
                    break;
            }


        }
        /**
         * Same as pay but also parses reportJson such as {"reportMoney":650}; 650/100 uses integer
         * division and gives 6, while 99 gives 0, which _sendInfo will not report.
         */
        @JavascriptInterface
        public void pay3(String md5Param, String payInfo, String reportJson) {
            if (!onPortalPage) {
                return;
            }

            // The type and amount come from md5Param exactly as in pay.
            String[] slist = md5Param.split("&");

            payMoney = strToInt(slist[1]);

            Log.d(h5gamecnApp_TAG, "拉起支付pay3：" + md5Param + "====" + payInfo);

            JSONObject reportParam;
            try {
                reportParam = new JSONObject(reportJson);
                // getInt throws JSONException when reportMoney is missing or not numeric, which
                // lands in the catch below.
                finalReportMoney = reportParam.getInt("reportMoney")/100;

                Log.d(h5gamecnApp_TAG, "pay3 finalReportMoney: "+ finalReportMoney);
            } catch (JSONException e) {
                Log.d(h5gamecnApp_TAG, "pay3: "+e.getMessage());
                // On a parse error the report amount is cleared, but the payment below still
                // starts.
                finalReportMoney = null;
                Toast.makeText(MainActivity.this,"ReportMoney 异常"+e.getMessage(),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            switch (slist[0]) {
                case "ali":
                    _aliPay(payInfo);
                    break;
                case "wx":
                    _wxPay(payInfo);
                    break;
                default:
                    break;
            }


        }

        /**
         * Starts WeChat login; a code later delivered to onNewIntent with type "loginCode" is
         * passed back to the page through loginCallback.
         */
        @JavascriptInterface
        public void logIn() {
            if (!onPortalPage) {
                return;
            }
            Log.d(h5gamecnApp_TAG, "==h5开始调用微信登陆==");
            _wxLogin();
        }

        /**
         * Reloads the portal with "?out=1" appended via _logOut.
         */
        @JavascriptInterface
        public void logOut() {
            if (!onPortalPage) {
                return;
            }
            _logOut();
        }

        @JavascriptInterface
        public void quit() {
            if (!onPortalPage) {
                return;
            }
            quitApp();
        }

        /**
         * Saves a screenshot once the storage permissions are granted.
         */
        @JavascriptInterface
        public void caputureImage() {
            if (!onPortalPage) {
                return;
            }
            captureScreen();
        }

        /**
         * Passes the event straight to _sendInfo, so the page decides what gets reported.
         */
        @JavascriptInterface
        public void sendInfo(String event, String ps) {
            if (!onPortalPage) {
                return;
            }
            _sendInfo(event,ps);
        }

        /**
         * Switches the launcher entry to the NewActivity1 alias.
         */
        @JavascriptInterface
        public void changeIcon() {
            if (!onPortalPage) {
                return;
            }
            Log.d(h5gamecnApp_TAG, "==切换 changeIcon==");
            setAlias1();
        }

        /**
         * apkTitle becomes the file name under tmpdir1; downLoad rejects titles whose path
         * resolves outside that directory.
         */
        @JavascriptInterface
        public void updateApk(String url,String apkTitle) {
            if (!onPortalPage) {
                return;
            }
            Log.d(h5gamecnApp_TAG, "updateApk: "+apkTitle);
            downLoad(url,apkTitle);
        }

        /**
         * Removes both the APK and its partial download for the given title.
         */
        @JavascriptInterface
        public void deleteLocalApk(String apkTitle) {
            if (!onPortalPage) {
                return;
            }
            Log.d(h5gamecnApp_TAG, "deleteLocalApk apkName: "+apkTitle);
            doDeleteLocalApk(apkTitle);
        }

        /**
         * Installs whatever the last completed download stored in alreadyPath; before any download
         * it is "" and installAPK shows the failure toast.
         */
        @JavascriptInterface
        public void h5InstallApk() {
            if (!onPortalPage) {
                return;
            }

            Log.d(TAG, "h5InstallApk: "+alreadyPath);
            installAPK(MainActivity.this,alreadyPath);
        }

        /**
         * Switches the launcher entry back to DefaultAlias.
         */
        @JavascriptInterface
        public void changeToDefault() {
            if (!onPortalPage) {
                return;
            }
            Log.d(h5gamecnApp_TAG, "==默认 changeToDefault==");
            setDefaultAlias();
        }

    }

    /**
     * Returns null when the package manager cannot find this activity; getVersionCode calls
     * toString on the result inside its try, so a null there leaves the version code at 0.
     */
    private static ActivityInfo getActivityInfo(Activity activity) {
        PackageManager packageManager=activity.getPackageManager();
        try {
            return packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces a name-based (MD5, version 3) UUID from the UTF-8 bytes of ANDROID_ID, so the same
     * ANDROID_ID always maps to the same uniId across launches.
     */
    @TargetApi(3)
    public String getOnlyId() {
        //Settings.Secure获取安卓id
        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUuid;
        try {
            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
        } catch (UnsupportedEncodingException ignore) {
            // UTF-8 support is required of every Java platform, so this wrapper only rethrows a
            // checked exception the API declares.
            throw new RuntimeException(ignore);
        }
        return deviceUuid.toString();
    }


    /**
     * Draws each character independently from the 62 letters and digits using java.util.Random;
     * length 0 returns "".
     */
    public String getRandomString(int length)
    {
        String str="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            int number=random.nextInt(str.length());
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of val's bytes in the platform default charset,
     * or the literal "Error" after a toast if hashing fails.
     */
    public String getMD5(String val) {

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());
            byte[] m = md5.digest();//加密
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < m.length; i++) {
                // Java bytes are signed, so negatives are shifted into 0–255: byte -1 becomes 255
                // and prints as "ff".
                int b = m[i];
                if (b < 0) {
                    b += 256;
                }
                if (b < 16) {
                    strBuf.append("0");
                }
                // Values under 16 get a leading "0" first, so byte 10 prints as "0a" and every
                // byte takes exactly two characters.
                strBuf.append(Integer.toHexString(b));
            }

            return strBuf.toString();
        } catch (Exception e) {
            Toast.makeText(this, "MD5加密出现错误：" + e.getMessage(), Toast.LENGTH_SHORT).show();

        }
        return "Error";
    }

    /**
     * Reloads the portal with the logout flag appended after the channel.
     */
    public void _logOut() {
        LoadDefaultUrl("?out=1");
    }

    /**
     * Places code inside a single-quoted JavaScript string literal and calls the page's
     * loginCallback function.
     */
    public void loginCallback(String code){
        webView.loadUrl("javascript:loginCallback('"+code+"')");
    }

    /**
     * Returns the installed package's versionCode, or 0 when any step in the try throws.
     */
    protected int getVersionCode() {
        int versionCode = 0;
        try {
            //获取软件版本号
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d(h5gamecnApp_TAG, "getVersionCode: "+packageInfo.packageName);
            Log.d(h5gamecnApp_TAG, "getVersionCode appName: "+getActivityInfo(this).toString());
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public void showToastTips(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a plain alert dialog with the message and no buttons.
     */
    public void sendResult(String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(message);
        dlg.show();
    }

    /**
     * Also assigns gsp, which _setScreenOn uses, so _getScreenOn must run before _setScreenOn.
     */
    public Boolean _getScreenOn() {
        gsp = getSharedPreferences("screenOn",Activity.MODE_PRIVATE);
        // A missing key reads as true, so keeping the screen on is the default.
        Boolean ifOn = gsp.getBoolean("ifOn",true);
        return ifOn;
    }

    /**
     * Persists the choice, then acquires or releases the wake lock to match it.
     */
    public void _setScreenOn(Boolean ifOn) {
        SharedPreferences.Editor ed = gsp.edit();
        ed.putBoolean("ifOn",ifOn);
        // commit writes synchronously, so the value is stored before the lock changes.
        ed.commit();
        if (ifOn) {
            powerlock.acquire();
        } else {
            powerlock.release();
        }
    }

    /**
     * Posts to the UI thread and dismisses only a dialog that exists and is showing, so calling it
     * with none open does nothing.
     */
    public void stopWaiting() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAutoLoginWaitingDlg != null
                        && mAutoLoginWaitingDlg.isShowing()) {
                    mAutoLoginWaitingDlg.dismiss();
                }
            }
        });
    }

    /**
     * Runs on the UI thread so the dialog is created there whatever thread calls it.
     */
    public void startWaiting(final String tStr) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called while already on the UI thread, so runOnUiThread runs the dismissal
                // immediately and the old dialog is gone before the new one is created.
                stopWaiting(); //确保消除所有等待动作
                mAutoLoginWaitingDlg = new ProgressDialog(MainActivity.this);
                mAutoLoginWaitingDlg.setTitle(tStr);
                mAutoLoginWaitingDlg.show();
            }
        });
    }

    /**
     * Enables remote debugging of WebView contents only on API 19 and above.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setWebContentsDebuggingEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Configures caching, JavaScript, storage, the URL and progress clients, downloads and the
     * WXWK bridge; initSDK calls it before the first page load.
     */
    private void initWebView() {

        WebSettings webSettings = webView.getSettings();


        // LOAD_DEFAULT uses the cache when entries are valid and the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //设置可以访问文件
        webSettings.setAllowFileAccess(true);
        //设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        // 设置允许JS弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //解决在5.0以上其他网站上进行音频播放
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        //启用localStorage皆可以存储对象,默认是关闭。
        webSettings.setDomStorageEnabled(true);
        
        //缓存大小8M
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);

        //设置缓存路径
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        // The app cache lives in the app's private cache directory, capped at 8 MB by the line
        // above.
        webSettings.setAppCachePath(appCachePath);

        //开启缓存
        webSettings.setAppCacheEnabled(true);

        // WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站标题、加载进度等
        // WebViewClient就是帮助WebView去处理一些页面控制和请求通知

        WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView view, String url) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    // 当拦截到微信时，直接启动微信
                    if (url.startsWith("weixin://wap/pay?")) {
                        // Opening through ACTION_VIEW hands the payment link to whichever
                        // installed app handles the weixin scheme.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }
                // Returning false lets the WebView perform the normal load for http and https
                // URLs.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recomputed at the start of every load; a page on DEFAULT_URL's host turns the
                // bridge on, while any other host, or a URL without a host, turns it off.
                onPortalPage = Uri.parse(DEFAULT_URL).getHost().equals(Uri.parse(url).getHost());
            }
        });

        //setWebChromeClient//进度条更新
        myProgressBar = this.findViewById(R.id.myProgressBar);
        // Hides the bar at 100 percent; at any lower value it makes the bar visible again if
        // hidden and sets the new progress.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    myProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == myProgressBar.getVisibility()) {
                        myProgressBar.setVisibility(View.VISIBLE);
                    }
                    myProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Page-initiated downloads are handed to an external app through ACTION_VIEW instead of
        // being saved by the WebView.
        webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        //JS桥
        JavaScriptInterface jsi = new JavaScriptInterface(this);
        // Pages call these methods as WXWK.pay(...) and so on; each call is filtered by
        // onPortalPage.
        webView.addJavascriptInterface(jsi, "WXWK");//添加js监听 这样html就能调用客户端
    }

    /**
     * Copies the window's decor view into a JPEG at quality 60 named by the current millisecond
     * under rxsc2Capture on external storage, then asks the media scanner to index it.
     */
    public void captureScreen(){
        // Both permissions must pass; a refusal shows a toast asking the user to take the
        // screenshot by hand.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
        PermissionsUtils.getInstance().chekPermissions(this, permissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissons() {
                View dView = getWindow().getDecorView();
                // The drawing cache must be enabled and built before getDrawingCache returns a
                // bitmap of the current screen.
                dView.setDrawingCacheEnabled(true);
                dView.buildDrawingCache();
                //获取截屏图像
                Bitmap bitmap = dView.getDrawingCache();
                String picName = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"rxsc2Capture";
                File picStorage = new File(picName);
                if (!picStorage.exists()){
                    picStorage.mkdir();
                }
                // A millisecond timestamp keeps successive screenshots from overwriting each
                // other.
                String fileName = System.currentTimeMillis() +".jpg";
                File filePath = new File(picStorage,fileName);
                try (FileOutputStream fStream = new FileOutputStream(filePath)) {
                    //将bitmap对象以包装流包装进行IO操作
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fStream);
                    //写入并刷新
                    fStream.flush();
                    fStream.close();
                    Uri uri = Uri.fromFile(filePath);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                    // The scan broadcast is sent either way, but the success toast appears only
                    // when compress reported success.
                    if (compressed){
                        showToastTips("截图已保存到相册");
                    }
                }catch (Exception e){
                    showToastTips(e.getMessage());
                }
            }

            @Override
            public void forbitPermissons() {
                showToastTips("未获取到权限，截图失败，请手动截图");
            }
        });
    }

    /**
     * System.exit ends the whole process, not only this activity.
     */
    public void quitApp() {
        finish();
        // After this call no further code in the process runs.
        System.exit(0);
    }

    /**
     * Starting at 0 means the first back press is always more than 2000 ms after it, so it always
     * shows the prompt.
     */
    private long firstTime = 0;
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();

        // Example: a press at t=10000 shows the toast and stores 10000; a press at 11500 is 1500
        // ms later and quits; one at 13000 would show the toast again.
        if (secondTime - firstTime > 2000) { //如果两次按键时间间隔大于2秒，则提示再按一次退出
            showToastTips("再按一次退出程序");
            firstTime = secondTime;//更新firstTime
        } else { //两次按键小于2秒时，退出应用
            quitApp();
        }
    }

    /**
     * 沉浸式
     */
    public void doAdapter() {
        //判断设备,进行适配使用不同的沉浸式
        if (!hasNotchInHuawei(this)  //华为
                && !hasNotchInOppo(this) //Oppo
                && !hasNotchInVivo(this)) { //Vivo
            // Runs only when none of the three notch checks is true; on notched devices the else
            // branch clears FLAG_FULLSCREEN instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag19);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(uiFlag14);
            }
        } else {
            //刘海屏设备取消全屏显示
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 华为刘海屏判断
     */
    public static boolean hasNotchInHuawei(Context context) {
        // Any reflection failure, such as the class being absent, is caught and reported as no
        // notch.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // Loaded by name through reflection because the class is not on the compile classpath.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (get != null) {
                ret = (boolean) get.invoke(HwNotchSizeUtil);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * oppo刘海屏判断
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static boolean hasNotchInOppo(Context context) {
        // Reports a notch when the package manager lists this system feature name.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * vivo刘海屏判断
     */
    public static boolean hasNotchInVivo(Context context) {
        // Invokes the first declared method named isFeatureSupport, matched case-insensitively,
        // with a fixed mask; no match or any failure leaves the result false.
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            for (Method method : ftFeature.getDeclaredMethods()) {
                if (method == null) {
                    continue;
                }
                // The loop stops after the first matching method, so only one call is made.
                if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                    ret = (boolean) method.invoke(ftFeature, 0x00000020);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // doAdapter runs on each gain of focus, on every resume and on every system UI visibility
        // change, so the immersive flags are set again after each of these.
        if (hasFocus) {
            doAdapter();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(h5gamecnApp_TAG, "onNewIntent: "+intent.toString());

        // Storing the new intent makes later getIntent calls return it instead of the one that
        // first started the activity.
        this.setIntent(intent);
        // Prefixing "" turns a missing extra into the string "null", so the switch never receives
        // null, which would throw.
        String type = "" + intent.getStringExtra("type");
        switch (type) {
            case "loginCode":
                // The p0 extra is passed unchanged to the page's loginCallback.
                String code = intent.getStringExtra("p0");
                loginCallback(code);
                break;
            default:
                break;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onResume() {
        super.onResume();
        //在每次获得焦点的时候判断设备类型，根据不同设备调用不同的沉浸式
        doAdapter();
        // 监听系统可见区域改变
        final View decorView = getWindow().getDecorView();
        // Setting the listener replaces any earlier one, so resuming repeatedly keeps a single
        // listener.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                doAdapter();
            }
        });

        Log.d(h5gamecnApp_TAG, "onResume api:"+api);
        // AppLog.onResume here pairs with AppLog.onPause in onPause, so each visible period of the
        // activity is reported.
        AppLog.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with AppLog.onResume in onResume.
        AppLog.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases what the activity acquired: the waiting dialog, the wake lock and the WeChat
        // broadcast receiver.
        super.onDestroy();
        if (mAutoLoginWaitingDlg != null) {
            mAutoLoginWaitingDlg.cancel();
        }
        // Checking isHeld first avoids releasing a lock that _setScreenOn never acquired or
        // already released.
        if (powerlock.isHeld()) {
            powerlock.release();
        }
        // Skipped when initSDK never ran, since then no receiver was registered.
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: "+requestCode+", resultCode: "+resultCode+", data: "+data.toString());
    }

    /**
     * Sends an auth request with scope snsapi_userinfo and state "none" after confirming WeChat is
     * installed.
     */
    protected void _wxLogin() {
        Log.d(h5gamecnApp_TAG, "==_wxLogin==");
        if (!checkWx()) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks WeChat for access to the user's profile information as well as
        // login.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Returns "yes" only when NewActivity1 is explicitly enabled; the default, never-set state
     * reads as "no". The DefaultAlias state is only logged.
     */
    public String getIsChangeIcon(){
        PackageManager pmm = getPackageManager();
        int defaultAliasState = pmm.getComponentEnabledSetting(new ComponentName(this, getPackageName() + ".DefaultAlias"));

        Log.d(h5gamecnApp_TAG, "getName DefaultAlias:" + defaultAliasState);

        int newActivity1State = pmm.getComponentEnabledSetting(new ComponentName(this, getPackageName() + ".NewActivity1"));
        Log.d(h5gamecnApp_TAG, "getName NewActivity1:" + newActivity1State);

        // COMPONENT_ENABLED_STATE_DEFAULT differs from ENABLED, so an alias left at its manifest
        // setting counts as not switched.
        if(newActivity1State==PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
            return "yes";
        }else{
            return "no";
        }
    }

    /**
     * Enables DefaultAlias before disabling NewActivity1, so at every step at least one of the two
     * components is enabled.
     */
    public void setDefaultAlias(){
        Toast.makeText(this,"已切换到默认别名，大概10秒后生效",Toast.LENGTH_SHORT).show();
        PackageManager pm = getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(new ComponentName(this, getPackageName() + ".DefaultAlias"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, getPackageName() + ".NewActivity1"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables DefaultAlias, then enables NewActivity1, the reverse order of setDefaultAlias.
     */
    public void setAlias1() {
        Toast.makeText(this,"正在更新，大概10秒后生效",Toast.LENGTH_SHORT).show();

        PackageManager pm = getPackageManager();
        // Both calls pass DONT_KILL_APP so the current session keeps running.
        pm.setComponentEnabledSetting(new ComponentName(this, getPackageName() + ".DefaultAlias"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, getPackageName() + ".NewActivity1"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    /**
     * Maps a title to <save root>/tmpdir1/<title>.apk: "game" gives ".../tmpdir1/game.apk", while
     * "../x" resolves outside tmpdir1 and returns null. An IOException while resolving also yields
     * null.
     */
    private String getLocalApkPath(String apkTitle) {
        String baseDir = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "tmpdir1";
        String apkPath = baseDir + File.separator + apkTitle + ".apk";
        try {
            String basePath = new File(baseDir).getCanonicalPath() + File.separator;
            // Comparing canonical paths resolves "..", ".", and symbolic links before the prefix
            // check; the trailing separator stops "tmpdir10" from matching "tmpdir1".
            if (new File(apkPath).getCanonicalPath().startsWith(basePath)) {
                return apkPath;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // downLoad and doDeleteLocalApk both treat null as a rejected title and stop.
        return null;
    }

    /**
     * Downloads url to the title's path; progress is pushed to the page's apkSendProgress as
     * "soFar/total", completion stores the path and calls apkSendFinish('yes'), and errors are
     * only logged.
     */
    public void downLoad(String url,String apkTitle){

        String finalPath = getLocalApkPath(apkTitle);
        // A rejected title ends the call before any download task is created.
        if (finalPath == null) {
            Log.d(h5gamecnApp_TAG, "downLoad invalid apkTitle: " + apkTitle);
            return;
        }
        Log.d(h5gamecnApp_TAG, "开始下载downLoad:"+url );
        Log.d(h5gamecnApp_TAG, "finalPath:"+finalPath );
        FileDownloader
                .getImpl()
                .create(url)
                .setPath(finalPath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                        // 下载进度
                        Log.d(h5gamecnApp_TAG, "progress: "+soFarBytes+"/"+totalBytes);


                        // Example: 524288 of 1048576 bytes sends "524288/1048576" to the page.
                        String tishi = soFarBytes+"/"+totalBytes;
                        webView.loadUrl("javascript:apkSendProgress('"+tishi+"')");

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Only logged, so the page receives no failure notice from this listener.
                        Log.d(TAG, "error: "+e.toString());
                    }

                    //完成下载，通知app更改状态
                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        // 下载完成
                        Log.d(h5gamecnApp_TAG, "completed getTargetFilePath:"+task.getTargetFilePath());

                        // Overwritten by each completed download; h5InstallApk installs whatever
                        // path is stored here last.
                        alreadyPath = task.getPath();

                        //通知h5
                        webView.loadUrl("javascript:apkSendFinish('"+"yes"+"')");
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }


    /**
     * Opens the file for installation if it exists; otherwise shows a "download failed" toast.
     */
    private void installAPK(Context context, String llsApkFilePath) {
        File file = new File(llsApkFilePath);
        // An empty path, as before any download completes, names no existing file and takes the
        // toast branch.
        if (file.exists()) {
            openFile(file, context);
        } else {
            Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show();
        }

    }

    //android获取一个用于打开文件的intent
    public void openFile(File file, Context context) {
        // Builds an ACTION_VIEW intent for the file and starts it in a new task.
        Log.d(h5gamecnApp_TAG, "openFile: "+file);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities
            Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must be "<package>.provider", matching this string, or getUriForFile
            // throws.
            intent.setDataAndType(apkUri, context.getContentResolver().getType(apkUri));
        } else {
            // Below API 24 a plain file URI is used, typed from its extension by getMIMEType.
            intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when no installed app handles the intent; the user sees a toast instead of a
            // crash.
            Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }

    }

    //android获取一个用于打开文件的url格式
    public String getMIMEType(File f) {
        // Takes the text after the last dot, lowercased: "game.APK" gives "apk"; a name without a
        // dot gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
        String type = "";
        String fName = f.getName();
        /* 取得扩展名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1,
                fName.length()).toLowerCase();

        /* 按扩展名的类型决定MimeType */
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);

        // Returns null when MimeTypeMap knows no type for the extension.
        return type;
    }

    /**
     * Deletes the APK and FileDownloader's temporary partial file for that path; File.delete
     * returns false instead of throwing when a file is absent.
     */
    public void doDeleteLocalApk(String apkTitle) {
        String llsApkFilePath = getLocalApkPath(apkTitle);
        if (llsApkFilePath == null) {
            Log.d(h5gamecnApp_TAG, "doDeleteLocalApk invalid apkTitle: " + apkTitle);
            return;
        }
        Log.d(h5gamecnApp_TAG, "doDeleteLocalApk llsApkFilePath: " + llsApkFilePath);
        Toast.makeText(this,"删除成功！",Toast.LENGTH_SHORT).show();
        //删除app安装包和缓存
        new File(llsApkFilePath).delete();
        // The temp path is where an unfinished download keeps its data, so removing it stops a
        // later download from resuming old bytes.
        new File(FileDownloadUtils.getTempPath(llsApkFilePath)).delete();
    }

    //获取手机imei
    public void getPhoneImei(){
        // Chooses the lookup by API level: below 23 uses getPhoneImei_low, 23 to 25
        // getPhoneImei_middle, and 26 and above getPhoneImei_hight.
        Log.d(h5gamecnApp_TAG, "getPhoneImei: Build.VERSION.SDK_INT:"+ Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // API 23
            reallyImei = getPhoneImei_low();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //23-26
            reallyImei = getPhoneImei_middle();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26
            reallyImei = getPhoneImei_hight();
        }
    }
    //API23以下的设备，取到IMEI号
    public String getPhoneImei_low(){
        String imei="";
        // Each lookup method returns "" without READ_PHONE_STATE, so a denied permission yields an
        // empty reallyImei.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_low: 没有权限==");
            return imei;
        }
        TelephonyManager imeim = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        imei = imeim.getDeviceId();

        Log.d(h5gamecnApp_TAG, "getPhoneImei_low: imei:"+ imei);
        return imei;
    }
    //允许API23-26以下的设备，取到IMEI号。API 23 表示 Android SDK 23
    @TargetApi(23)
    public String getPhoneImei_middle(){
        String imei="";
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_middle: 没有权限==");
            return imei;
        }
        TelephonyManager imeim = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Loops over every SIM slot and joins their ids with '_': two slots give "A_B"; a null id
        // is appended as the text "null".
        for (int i = 0; i < imeim.getPhoneCount(); i++) {
            imei += imeim.getDeviceId(i);
            // The separator goes between entries only, so a single slot yields no underscore.
            if(i<imeim.getPhoneCount()-1){
                imei += "_";
            }
        }

        Log.d(h5gamecnApp_TAG, "getPhoneImei_middle: imei:"+ imei);

        return imei;
    }

    //允许API26以上的设备，取到IMEI号。API 26 表示 Android SDK 26
    @TargetApi(26)
    public String getPhoneImei_hight(){
        //权限处理
        String imei = "";
        // Same permission guard as the lower-API variants.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(h5gamecnApp_TAG, "==getPhoneImei_hight: 没有权限==");
            return imei;
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        for (int i = 0; i < manager.getPhoneCount(); i++) {
            // getImei(slot) is the API 26 replacement for getDeviceId(slot) used in the middle
            // variant.
            imei += manager.getImei(i);
            if(i<manager.getPhoneCount()-1){
                imei += "_";
            }
        }

        Log.d(h5gamecnApp_TAG, "getPhoneImei_hight: imei:"+ imei);

        return imei;
    }

}
